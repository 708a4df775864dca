/*
 * Gathers device facts for logging and for script. The constructor logs a JSON snapshot once for
 * each module instance. getDeviceInfoJson builds that snapshot from the device id, the screen size
 * and every public field of Build, with Build.VERSION nested under "version". getSystemInfo
 * returns that same JSON, while getDeviceInfo returns channel data plus the id, screen size, and
 * adb and root flags.
 */
package com.jalrevio.sdk.core.extend.module;

import android.os.Build;

import dradelor.bridge.DeviceIdProvider;
import dradelor.bridge.PromiseBuilder;

import com.talterio.toolkit.utils.DeviceUtils;
import com.talterio.toolkit.utils.ScreenUtils;
import com.talterio.toolkit.utils.log.L;
import com.tencent.mtt.hippy.HippyEngineContext;
import com.tencent.mtt.hippy.annotation.HippyMethod;
import com.tencent.mtt.hippy.annotation.HippyNativeModule;
import com.tencent.mtt.hippy.common.HippyMap;
import com.tencent.mtt.hippy.modules.Promise;
import com.tencent.mtt.hippy.modules.nativemodules.HippyNativeModuleBase;

import java.lang.reflect.Field;

import org.json.JSONObject;

import runtime.ChannelInfo;

@HippyNativeModule(name = "DeviceInfoModule")
public class DeviceInfoModule extends HippyNativeModuleBase {

    public DeviceInfoModule(HippyEngineContext context) {
        super(context);
        logDeviceInfo();
    }

    /**
     * Reads each public field of cls as a static value and stores it as a string under the field
     * name. Array fields are joined with a trailing comma inside brackets, so {"a","b"} becomes
     * "[a,b,]". An exception on any field is logged and ends the loop, leaving only the earlier
     * fields in jsd.
     */
    public final void putStaticFields(JSONObject jsd, Class cls) {
        try {
            Field[] buildS = cls.getFields();
            for (Field field : buildS) {
                field.setAccessible(true);
                String v;
                // The text of an array type contains "[", which is how array fields are told apart
                // from scalar ones here.
                if (field.getGenericType().toString().contains("[")) {
                    Object[] o = (Object[]) field.get(null);
                    StringBuilder b = new StringBuilder("[");
                    for (Object o1 : o) {
                        b.append(o1).append(",");
                    }
                    b.append("]");
                    v = b.toString();
                } else {
                    v = String.valueOf(field.get(null));
                }
                jsd.put(field.getName(), v);
            }
        } catch (Exception e) {
            L.logW("get device info", e);
        }
    }

    public final JSONObject getDeviceInfoJson() {
        JSONObject info = new JSONObject();
        try {
            info.put("id", DeviceIdProvider.getDeviceId());
            info.put("sw", ScreenUtils.getScreenWidth());
            info.put("sh", ScreenUtils.getScreenHeight());
            putStaticFields(info, Build.class);
            JSONObject version = new JSONObject();
            // The object is added while still empty and then filled in place by the next call, so
            // the version fields end up under "version".
            info.putOpt("version", version);
            putStaticFields(version, Build.VERSION.class);
        } catch (Exception e) {
            L.logW("get device info", e);
        }
        return info;
    }

    public final void logDeviceInfo() {
        L.logI("device: " + getDeviceInfoJson());
    }

    @HippyMethod(name = "getDeviceInfo")
    public void getDeviceInfo(Promise promise) {
        HippyMap channel = ChannelInfo.getChannelMap();
        PromiseBuilder.create(promise)
                .putAll(channel)
                .put("android_id", DeviceIdProvider.getDeviceId())
                .put("width", ScreenUtils.getScreenWidth())
                .put("height", ScreenUtils.getScreenHeight())
                .put("adb_enable", DeviceUtils.isAdbEnabled())
                .put("root", DeviceUtils.isDeviceRooted())
                .resolve();
    }

    @HippyMethod(name = "getSystemInfo")
    public void getSystemInfo(Promise promise) {
        // Returns the same snapshot the constructor logs, flattened into the promise result.
        JSONObject info = getDeviceInfoJson();
        PromiseBuilder.create(promise)
                .putJson(info)
                .resolve();
    }
}
