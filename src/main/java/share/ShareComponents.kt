package share

import com.tencent.mtt.hippy.common.HippyArray
import com.tencent.mtt.hippy.common.HippyMap

/** The media share store as its users reach it: the importer's sink, the JS side's store, the text share's plan store. */
object ShareComponents {
    private val sink = ShareSink()

    fun sink(): ShareSink = sink

    fun store(): ShareSink = sink

    fun planStore(): ShareSink = sink

    /** A plan as the JS app reads it: requestId and its items. */
    fun toMap(plan: SharePlan): HippyMap {
        val items = HippyArray()
        plan.items.forEach {
            items.pushMap(
                HippyMap().apply {
                    pushString("mediaType", it.mediaType)
                    pushString("localPath", it.localPath)
                    pushString("previewUrl", it.previewUrl)
                    pushString("fileName", it.fileName)
                    pushLong("fileSize", it.fileSize)
                    pushInt("width", it.width)
                    pushInt("height", it.height)
                    pushLong("duration", it.duration)
                    pushString("mime", it.mime)
                },
            )
        }
        return HippyMap().apply {
            pushString("requestId", plan.planId)
            pushArray("items", items)
        }
    }
}
