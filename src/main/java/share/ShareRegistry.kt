package share

import android.content.Context
import com.talterio.toolkit.utils.Utils
import com.tencent.mtt.hippy.common.HippyMap
import java.util.UUID

/** The text share store: the one shared text waiting for the JS app, kept in preferences. */
class ShareRegistry private constructor() {
    /** A stored text share. */
    class TextShare(val requestId: String, val text: String) {
        fun key(): String = requestId
    }

    private val prefs get() = Utils.getApp().getSharedPreferences("share_text", Context.MODE_PRIVATE)

    /** Stores text as the pending share, in place of any before it. */
    @Synchronized
    fun saveText(text: String) {
        prefs.edit().putString("id", UUID.randomUUID().toString()).putString("text", text).commit()
    }

    @Synchronized
    fun last(): TextShare? {
        val id = prefs.getString("id", null) ?: return null
        return TextShare(id, prefs.getString("text", "")!!)
    }

    @Synchronized
    fun pending(): TextShare? = last()

    /** Removes the share with this key: true when it was the stored one. */
    @Synchronized
    fun remove(key: String): Boolean {
        if (last()?.key() != key) return false
        prefs.edit().clear().commit()
        return true
    }

    /** The JS app is done with the share. */
    @Synchronized
    fun finish(requestId: String): Boolean = remove(requestId)

    companion object {
        private val instance = ShareRegistry()

        fun getInstance(): ShareRegistry = instance

        fun store(): ShareRegistry = instance

        fun repo(): ShareRegistry = instance

        fun toMap(rec: TextShare): HippyMap =
            HippyMap().apply {
                pushString("requestId", rec.requestId)
                pushString("text", rec.text)
            }
    }
}
