/*
 * Gives script a few runtime hooks: a reflection call described by JSON, a check whether a native
 * module method exists, property reads with defaults, and a switch for automatic log upload kept
 * in a static field that other code can read. Only the annotated methods are reachable from
 * script; the four property getters carry no HippyMethod annotation.
 */
package com.jalrevio.sdk.core.extend.module;

import dradelor.bridge.PromiseBuilder;

import reflect.ReflectInvoker;

import com.talterio.toolkit.utils.PropertyUtils;
import com.talterio.toolkit.utils.log.L;
import com.tencent.mtt.hippy.HippyEngineContext;
import com.tencent.mtt.hippy.annotation.HippyMethod;
import com.tencent.mtt.hippy.annotation.HippyNativeModule;
import com.tencent.mtt.hippy.common.HippyMap;
import com.tencent.mtt.hippy.modules.Promise;
import com.tencent.mtt.hippy.modules.nativemodules.HippyNativeModuleBase;

import org.json.JSONObject;

@HippyNativeModule(name = "EnvModule")
public class EnvModule extends HippyNativeModuleBase {
    /**
     * Static and volatile so that a change made on the bridge thread is seen by readers on other
     * threads; it defaults to on.
     */
    public static volatile boolean AUTO_UPLOAD_LOG = true;

    public EnvModule(HippyEngineContext context) {
        super(context);
    }

    /**
     * The whole map is handed to ReflectInvoker as JSON, and its result goes back under "data". On
     * failure the promise rejects with the message under "message", or the text "null" when the
     * exception has none.
     */
    @HippyMethod(name = "callReflect")
    public void callReflect(HippyMap arg, Promise promise) {
        try {
            JSONObject args = arg.toJSONObject();
            ReflectInvoker invoker = new ReflectInvoker(args);
            Object result = invoker.invoke();
            PromiseBuilder.create(promise)
                    .put("data", result)
                    .resolve();
        } catch (Exception e) {
            L.logW("call reft", e);
            PromiseBuilder.create(promise)
                    .put("message", String.valueOf(e.getMessage()))
                    .reject();
        }
    }

    /**
     * Expects exactly "Module.method": "AppModule.startApp" splits into two parts and is looked
     * up, while "a.b.c" or a name without a dot resolves false. Any exception during the lookup
     * also resolves false.
     */
    @HippyMethod(name = "canIUse")
    public void canIUse(String api, Promise promise) {
        boolean canIUse = false;
        try {
            String[] t = api.split("\\.");
            if (t.length == 2) {
                String moduleName = t[0];
                String method = t[1];
                canIUse = mContext.getModuleManager().getModuleInfo(moduleName).findMethod(method) != null;
            }
        } catch (Throwable ignore) {
        }
        PromiseBuilder.create(promise)
                .resolveWith(canIUse);
    }

    public void getPropBoolean(String key, boolean defaultValue, Promise promise) {
        promise.resolve(PropertyUtils.getBoolean(key, defaultValue));
    }

    public void getPropInt(String key, int defaultValue, Promise promise) {
        promise.resolve(PropertyUtils.getInt(key, defaultValue));
    }

    public void getPropLong(String key, long defaultValue, Promise promise) {
        promise.resolve(PropertyUtils.getLong(key, defaultValue));
    }

    public void getPropString(String key, String defaultValue, Promise promise) {
        promise.resolve(PropertyUtils.getString(key, defaultValue));
    }

    @HippyMethod(name = "setAppEnv")
    public void setAppEnv(HippyMap appEnv, Promise promise) {
        // Only the "autoUploadLog" key is read; other keys are ignored, and an absent key leaves
        // the flag unchanged.
        if (appEnv.containsKey("autoUploadLog")) {
            AUTO_UPLOAD_LOG = appEnv.getBoolean("autoUploadLog");
        }
        PromiseBuilder.create(promise).resolve();
    }
}
