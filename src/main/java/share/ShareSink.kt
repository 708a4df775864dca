package share

import android.content.Context
import com.talterio.toolkit.utils.Utils
import oc.MediaItem
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.UUID

/**
 * The media share store: imports copy into a token's folder and commit it as the one open plan,
 * which the JS app reads, claims and releases. The plan is kept in preferences, so it outlives
 * the process.
 */
class ShareSink {
    /** The import whose commit is taken; a newer import replaces it. */
    private var active: ShareToken? = null

    private val prefs get() = Utils.getApp().getSharedPreferences("share_media", Context.MODE_PRIVATE)

    @Synchronized
    fun newToken(): ShareToken {
        val id = UUID.randomUUID().toString()
        val dir = File(Utils.getApp().cacheDir, "share/$id")
        dir.mkdirs()
        return ShareToken(id, dir).also { active = it }
    }

    @Synchronized
    fun cancel(token: ShareToken) {
        if (active === token) active = null
        token.dir.deleteRecursively()
    }

    /** Makes the token's items the open plan, closing the one before; null when the token is no longer the active import. */
    @Synchronized
    fun commit(token: ShareToken, items: List<MediaItem>): SharePlan? {
        if (active !== token) {
            token.dir.deleteRecursively()
            return null
        }
        active = null
        currentPlan()?.let { closePlan(it.planId) }
        return SharePlan(token.id, token.dir, items, false).also { save(it) }
    }

    @Synchronized
    fun rollback(id: String) {
        closePlan(id)
    }

    @Synchronized
    fun currentPlan(): SharePlan? = prefs.getString("plan", null)?.let { read(JSONObject(it)) }

    /** Drops the plan with this id and its copies. */
    @Synchronized
    fun closePlan(planId: String): Boolean {
        val plan = currentPlan()?.takeIf { it.planId == planId } ?: return false
        plan.dir.deleteRecursively()
        prefs.edit().remove("plan").commit()
        return true
    }

    /** The open plan while the JS app has not claimed it. */
    @Synchronized
    fun pending(): SharePlan? = currentPlan()?.takeUnless { it.claimed }

    /** The JS app takes the pending plan: true when requestId is it. */
    @Synchronized
    fun claim(requestId: String): Boolean {
        val plan = pending()?.takeIf { it.planId == requestId } ?: return false
        save(SharePlan(plan.planId, plan.dir, plan.items, true))
        return true
    }

    /** The JS app is done with the plan: its copies are removed. */
    @Synchronized
    fun release(requestId: String): Boolean = closePlan(requestId)

    private fun save(plan: SharePlan) {
        val items = JSONArray()
        plan.items.forEach {
            items.put(
                JSONObject()
                    .put("mediaType", it.mediaType).put("localPath", it.localPath).put("previewUrl", it.previewUrl)
                    .put("fileName", it.fileName).put("fileSize", it.fileSize).put("width", it.width)
                    .put("height", it.height).put("duration", it.duration).put("mime", it.mime),
            )
        }
        val json = JSONObject().put("id", plan.planId).put("dir", plan.dir.path).put("claimed", plan.claimed).put("items", items)
        prefs.edit().putString("plan", json.toString()).commit()
    }

    private fun read(json: JSONObject): SharePlan {
        val items = json.getJSONArray("items")
        return SharePlan(
            json.getString("id"),
            File(json.getString("dir")),
            (0 until items.length()).map {
                val o = items.getJSONObject(it)
                MediaItem(
                    o.getString("mediaType"), o.getString("localPath"), o.getString("previewUrl"), o.getString("fileName"),
                    o.getLong("fileSize"), o.getInt("width"), o.getInt("height"), o.getLong("duration"), o.getString("mime"),
                )
            },
            json.getBoolean("claimed"),
        )
    }
}
