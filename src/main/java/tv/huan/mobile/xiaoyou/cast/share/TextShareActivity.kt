/*
 * Decides whether an incoming ACTION_SEND or ACTION_SEND_MULTIPLE intent is a text share or a file
 * share, using ShareHelper.isTextShare with the action, MIME type, stream extra, clip data URIs
 * and text extra. For a file share, it copies the intent, retargets it and forwards it. For a text
 * share, it closes any current plan from ShareComponents.planStore(), saves the text in
 * ShareRegistry, then opens the "general" activity with a deliver action. The activity shows no UI
 * of its own.
 */
package tv.huan.mobile.xiaoyou.cast.share

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.talterio.toolkit.utils.log.L
import navigation.ActivityClassNames
import share.ShareComponents
import share.ShareHelper
import share.ShareRegistry

/**
 * Receives Android share intents.
 *
 * Shared text is stored and delivered to the general activity; shared streams are
 * forwarded to [MediaShareActivity].
 */
class TextShareActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A non-null bundle means the activity is being recreated, so finishing here keeps the
        // same share from being handled twice.
        if (savedInstanceState != null) {
            finish()
            return
        }
        // Every path below ends in finish() through the finally block.
        try {
            // Other actions fall through to the finally block and close without doing anything.
            if (intent?.action != Intent.ACTION_SEND && intent?.action != Intent.ACTION_SEND_MULTIPLE) {
                return
            }
            // True only if at least one clip item carries a URI; a null clipData compares as null
            // == true, which is false.
            val hasClipDataStreamUri = intent.clipData?.let { clipData ->
                (0 until clipData.itemCount).any { clipData.getItemAt(it).uri != null }
            } == true
            val sharedText = intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()
            val hasExtraText = sharedText != null
            val isText = ShareHelper.isTextShare(
                action = intent.action,
                mimeType = intent.type,
                hasStream = intent.hasExtra(Intent.EXTRA_STREAM),
                hasClipDataUri = hasClipDataStreamUri,
                hasExtraText = hasExtraText
            )
            L.logIF(
                "text_share route=${if (isText) "text" else "file"} " +
                    "has_text=$hasExtraText has_stream=${intent.hasExtra(Intent.EXTRA_STREAM)} " +
                    "clip_uri=$hasClipDataStreamUri"
            )
            if (!isText) {
                val media = Intent(intent)
                    .setClass(this, MediaShareActivity::class.java)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                val streams = if (intent.action == Intent.ACTION_SEND_MULTIPLE) {
                    intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM).orEmpty()
                } else {
                    intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)?.let { listOf(it) }.orEmpty()
                }
                // Grant flags also cover clipData URIs, so the streams are copied into a clip. For
                // example, three URIs become a clip with three items. Lists longer than 20 are
                // passed on without a clip.
                if (media.clipData == null && streams.isNotEmpty() && streams.size <= 20) {
                    media.clipData = ClipData.newRawUri("", streams.first()).also { clip ->
                        streams.drop(1).forEach { uri -> clip.addItem(ClipData.Item(uri)) }
                    }
                }
                startActivity(media)
                return
            }
            // The current plan is closed before the text is stored.
            ShareComponents.planStore().currentPlan()?.let { plan ->
                ShareComponents.planStore().closePlan(plan.planId)
            }
            // A missing EXTRA_TEXT is saved as an empty string.
            ShareRegistry.getInstance().saveText(sharedText.orEmpty())
            L.logIF("text_share received")
            // With CLEAR_TOP and SINGLE_TOP, an existing instance of the target is reused and gets
            // this intent through onNewIntent.
            startActivity(
                Intent("tv.huan.mobile.xiaoyou.cast.action.DELIVER_TEXT_SHARE")
                    .setClassName(packageName, ActivityClassNames.classNameFor("general"))
                    .addFlags(
                        Intent.FLAG_ACTIVITY_SINGLE_TOP or
                            Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_CLEAR_TOP
                    )
            )
        } catch (error: Exception) {
            // Only the exception class name is logged; the finally block still finishes the
            // activity.
            L.logIF("text_share receive_failed type=${error.javaClass.simpleName}")
        } finally {
            finish()
        }
    }
}
