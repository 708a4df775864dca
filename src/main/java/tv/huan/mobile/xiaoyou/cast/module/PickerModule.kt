package tv.huan.mobile.xiaoyou.cast.module

import android.content.Intent
import app.media.PickedItem
import app.media2.appContext
import com.tencent.mtt.hippy.HippyEngineContext
import com.tencent.mtt.hippy.annotation.HippyMethod
import com.tencent.mtt.hippy.annotation.HippyNativeModule
import com.tencent.mtt.hippy.common.HippyArray
import com.tencent.mtt.hippy.common.HippyMap
import com.tencent.mtt.hippy.modules.Promise
import com.tencent.mtt.hippy.modules.nativemodules.HippyNativeModuleBase
import tv.huan.mobile.xiaoyou.cast.ui.picker.PickerProxyActivity

/**
 * Picks photos, videos or files with the system picker through PickerProxyActivity, which reports
 * the copied items back through the Companion.
 */
@HippyNativeModule(name = "PickerModule")
class PickerModule(context: HippyEngineContext) : HippyNativeModuleBase(context) {
    companion object {
        /** The promise of the pick the proxy activity is serving. */
        private var pending: Promise? = null

        @Synchronized
        private fun take(): Promise? = pending.also { pending = null }

        fun resolveItems(items: List<PickedItem>) {
            val array = HippyArray()
            for (item in items) {
                array.pushMap(HippyMap().apply {
                    pushString("type", item.type)
                    pushString("path", item.path)
                    pushString("thumbPath", item.thumbPath)
                    pushString("name", item.name)
                    pushLong("size", item.size)
                    pushInt("width", item.width)
                    pushInt("height", item.height)
                    pushLong("durationMs", item.durationMs)
                    pushString("mimeType", item.mimeType)
                })
            }
            take()?.resolve(array)
        }

        fun resolveEmpty() {
            take()?.resolve(HippyArray())
        }

        fun rejectWith(code: String, message: String) {
            take()?.reject(HippyMap().apply {
                pushString("code", code)
                pushString("message", message)
            })
        }
    }

    /** params: mode (media, file), mediaType (image, video, all), selectionLimit, mimeTypes. */
    @HippyMethod(name = "pick")
    fun pick(params: HippyMap?, promise: Promise) {
        synchronized(Companion) { pending = promise }
        val context = appContext()
        val intent = Intent(context, PickerProxyActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        params?.getString("mode")?.let { intent.putExtra(PickerProxyActivity.EXTRA_MODE, it) }
        params?.getString("mediaType")?.let { intent.putExtra(PickerProxyActivity.EXTRA_MEDIA_TYPE, it) }
        if (params?.containsKey("selectionLimit") == true) {
            intent.putExtra(PickerProxyActivity.EXTRA_SELECTION_LIMIT, params.getInt("selectionLimit"))
        }
        params?.getArray("mimeTypes")?.let { types ->
            intent.putExtra(PickerProxyActivity.EXTRA_MIME_TYPES, Array(types.size()) { types.getString(it) })
        }
        context.startActivity(intent)
    }
}
