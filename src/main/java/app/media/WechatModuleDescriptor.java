/*
 * Builds a new HippyMap on each call that describes WechatModule: its name, contract version 1,
 * four method names, a features map with two share scenes and result settings, and a limits map.
 */
package app.media;

import com.tencent.mtt.hippy.common.HippyArray;
import com.tencent.mtt.hippy.common.HippyMap;

/**
 * Contract descriptor for WechatModule, listing its methods, features and limits.
 */
public abstract class WechatModuleDescriptor {

    public static final HippyMap buildDescriptor() {
        HippyMap result = new HippyMap();

        // Module identity
        result.pushString("moduleName", "WechatModule");
        result.pushInt("contractVersion", 1);

        // Available methods
        HippyArray methods = new HippyArray();
        methods.pushString("launchMiniProgram");
        methods.pushString("isWechatInstalled");
        methods.pushString("shareImage");
        methods.pushString("launchMiniProgramWithChooser");
        result.pushArray("methods", methods);

        // Features
        HippyMap features = new HippyMap();
        HippyArray scenes = new HippyArray();
        scenes.pushString("session");
        scenes.pushString("timeline");
        // The scenes go in the order session, then timeline.
        features.pushArray("shareImageScenes", scenes);
        features.pushString("inputKind", "rawPath");
        features.pushString("resultMode", "sdkCallback");
        features.pushBoolean("cloneChooser", false);
        result.pushMap("features", features);

        // Runtime capability boundaries
        HippyMap limits = new HippyMap();
        // 25 * 1024 * 1024 is 26214400 bytes and 64 * 1024 is 65536; both fit in an int, so
        // pushInt stores them exactly.
        limits.pushInt("maxImageBytes", 25 * 1024 * 1024);
        limits.pushInt("maxThumbBytes", 64 * 1024);
        // Stored as the integer 1 under maxPendingShares; nothing here enforces that limit.
        limits.pushInt("maxPendingShares", 1);
        result.pushMap("limits", limits);

        return result;
    }
}
