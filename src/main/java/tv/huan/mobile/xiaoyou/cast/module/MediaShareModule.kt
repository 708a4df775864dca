/*
 * Exposes the share store's pending, claim and release operations to Hippy scripts, resolving each
 * promise with what the store returns.
 */
package tv.huan.mobile.xiaoyou.cast.module

import com.tencent.mtt.hippy.HippyEngineContext
import com.tencent.mtt.hippy.annotation.HippyMethod
import com.tencent.mtt.hippy.annotation.HippyNativeModule
import com.tencent.mtt.hippy.modules.Promise
import com.tencent.mtt.hippy.modules.nativemodules.HippyNativeModuleBase
import share.ShareComponents

@HippyNativeModule(name = "MediaShareModule")
class MediaShareModule(context: HippyEngineContext) : HippyNativeModuleBase(context) {

    @HippyMethod(name = "getPending")
    fun getPending(promise: Promise) {
        // Resolves null when nothing is pending. Otherwise the entry is converted with
        // ShareComponents.toMap before it crosses the bridge.
        promise.resolve(ShareComponents.store().pending()?.let(ShareComponents::toMap))
    }

    @HippyMethod(name = "claim")
    fun claim(requestId: String, promise: Promise) {
        promise.resolve(ShareComponents.store().claim(requestId))
    }

    @HippyMethod(name = "release")
    fun release(requestId: String, promise: Promise) {
        promise.resolve(ShareComponents.store().release(requestId))
    }
}
