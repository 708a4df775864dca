/*
 * Bridges JavaScript logging to the app's L logger. Each log method builds "[VUE] ", then the tag,
 * a space and the message, and calls the L method of the same name. The two upload methods forward
 * to LogFacade with the fixed source "VUE".
 */
package tv.huan.mobile.xiaoyou.cast.module;

import com.talterio.toolkit.utils.log.L;
import com.tencent.mtt.hippy.HippyEngineContext;
import com.tencent.mtt.hippy.annotation.HippyMethod;
import com.tencent.mtt.hippy.annotation.HippyNativeModule;
import com.tencent.mtt.hippy.modules.nativemodules.HippyNativeModuleBase;

import app.media2.LogFacade;

@HippyNativeModule(name = HLogModule.NAME)
public final class HLogModule extends HippyNativeModuleBase {

    public static final String NAME = "HLogModule";
    public static final Companion Companion = new Companion();

    public HLogModule(HippyEngineContext context) {
        super(context);
    }

    @HippyMethod(name = "logE")
    public final void logE(String tag, String message) {
        // For example, tag "Player" and message "ready" log "[VUE] Player ready". A null tag or
        // message is concatenated as the text "null".
        L.logE("[VUE] " + tag + " " + message);
    }

    @HippyMethod(name = "logEF")
    public final void logEF(String tag, String message) {
        L.logEF("[VUE] " + tag + " " + message);
    }

    @HippyMethod(name = "logW")
    public final void logW(String tag, String message) {
        L.logW("[VUE] " + tag + " " + message);
    }

    @HippyMethod(name = "logWF")
    public final void logWF(String tag, String message) {
        L.logWF("[VUE] " + tag + " " + message);
    }

    @HippyMethod(name = "logI")
    public final void logI(String tag, String message) {
        L.logI("[VUE] " + tag + " " + message);
    }

    @HippyMethod(name = "logIF")
    public final void logIF(String tag, String message) {
        L.logIF("[VUE] " + tag + " " + message);
    }

    @HippyMethod(name = "logD")
    public final void logD(String tag, String message) {
        L.logD("[VUE] " + tag + " " + message);
    }

    @HippyMethod(name = "logDF")
    public final void logDF(String tag, String message) {
        L.logDF("[VUE] " + tag + " " + message);
    }

    @HippyMethod(name = "uploadLog")
    public final void uploadLog() {
        // Calls the same LogFacade.uploadLog as uploadLogWithSourceId, with "" in the sourceId
        // position.
        LogFacade.uploadLog("VUE", "");
    }

    @HippyMethod(name = "uploadLogWithSourceId")
    public final void uploadLogWithSourceId(String sourceId) {
        LogFacade.uploadLog("VUE", sourceId);
    }

    public static final class Companion {
        public Companion() {
        }
    }
}
