/*
 * Lets Hippy script fetch the pending text share from ShareRegistry's repository and acknowledge
 * it by request id. Both calls run on the caller's thread and resolve immediately.
 */
package tv.huan.mobile.xiaoyou.cast.module

import com.tencent.mtt.hippy.HippyEngineContext
import com.tencent.mtt.hippy.annotation.HippyMethod
import com.tencent.mtt.hippy.annotation.HippyNativeModule
import com.tencent.mtt.hippy.modules.Promise
import com.tencent.mtt.hippy.modules.nativemodules.HippyNativeModuleBase
import share.ShareRegistry

// 文本分享：拉取待处理的文本分享，并回执完成。
@HippyNativeModule(name = "TextShareModule")
class TextShareModule(context: HippyEngineContext) : HippyNativeModuleBase(context) {

    @HippyMethod(name = "getPending")
    fun getPending(promise: Promise) {
        val rec = ShareRegistry.repo().pending()
        // Resolves null when nothing is pending.
        promise.resolve(rec?.let { ShareRegistry.toMap(it) })
    }

    @HippyMethod(name = "finish")
    fun finish(requestId: String, promise: Promise) {
        promise.resolve(ShareRegistry.repo().finish(requestId))
    }
}
