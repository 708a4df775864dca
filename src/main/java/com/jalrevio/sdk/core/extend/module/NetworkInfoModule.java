/*
 * Answers network queries from script (connected Wi-Fi name, local IP address, network type) and
 * opens the system network settings. Each query calls NetworkUtils, resolves with one named value,
 * and logs and rejects on an exception. openWifiSettings picks a context through getContext, then
 * tries a fixed list of settings screens from most to least specific. It reports failure through
 * rejectWithCode as a code plus a message.
 */
package com.jalrevio.sdk.core.extend.module;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import dradelor.bridge.PromiseBuilder;

import com.talterio.toolkit.utils.NetworkUtils;
import com.talterio.toolkit.utils.Utils;
import com.talterio.toolkit.utils.log.L;
import com.tencent.mtt.hippy.HippyEngineContext;
import com.tencent.mtt.hippy.annotation.HippyMethod;
import com.tencent.mtt.hippy.annotation.HippyNativeModule;
import com.tencent.mtt.hippy.modules.Promise;
import com.tencent.mtt.hippy.modules.nativemodules.HippyNativeModuleBase;
import com.tencent.renderer.NativeRenderContext;

@HippyNativeModule(name = "NetworkInfoModule")
public class NetworkInfoModule extends HippyNativeModuleBase {

    public NetworkInfoModule(HippyEngineContext context) {
        super(context);
    }

    /**
     * Prefers the context of the Hippy root view, unwrapping NativeRenderContext to its base
     * context. It falls back to the application when there is no root view or the view has no
     * context. Getting the real base matters because openWifiSettings adds NEW_TASK only for
     * contexts that are not an Activity.
     */
    public final Context getContext() {
        Context context = null;
        View rootView = mContext.getRootView();
        if (rootView != null) {
            context = rootView.getContext();
            if (context instanceof NativeRenderContext) {
                context = ((NativeRenderContext) context).getBaseContext();
            }
        }
        return context != null ? context : Utils.getApp();
    }

    /**
     * Rejects with a map holding "code" and "message", so script can branch on the code instead of
     * parsing text.
     */
    public final void rejectWithCode(Promise promise, String code, String message) {
        PromiseBuilder.create(promise)
                .put("code", code)
                .put("message", message)
                .reject();
    }

    @HippyMethod(name = "getConnectedWifi")
    public void getConnectedWifi(Promise promise) {
        try {
            PromiseBuilder.create(promise)
                    .put("ssid", NetworkUtils.getSSID())
                    .resolve();
        } catch (Exception e) {
            L.logEF("wifi", e);
            PromiseBuilder.create(promise)
                    .rejectWith(e.getMessage());
        }
    }

    @HippyMethod(name = "getLocalIPAddress")
    public void getLocalIPAddress(Promise promise) {
        try {
           PromiseBuilder.create(promise)
                   .put("localip", NetworkUtils.getIPAddress(true))
                   .resolve();
        } catch (Exception e) {
            L.logEF("getLocalIPAddress", e);
            PromiseBuilder.create(promise)
                    .rejectWith(e.getMessage());
        }
    }

    @HippyMethod(name = "getNetworkType")
    public void getNetworkType(Promise promise) {
        try {
            // The enum constant's name is sent, so script receives its identifier as a string.
            NetworkUtils.NetworkType networkType = NetworkUtils.getNetworkType();
            PromiseBuilder.create(promise)
                    .put("networkType", networkType.name())
                    .resolve();
        } catch (Exception e) {
            L.logEF("isWifiEnable", e);
            PromiseBuilder.create(promise)
                    .rejectWith(e.getMessage());
        }
    }

    @HippyMethod(name = "openWifiSettings")
    public void openWifiSettings(Promise promise) {
        Context context = getContext();
        if (context == null) {
            rejectWithCode(
                    promise,
                    "OPEN_WIFI_SETTINGS_FAILED",
                    "Unable to access the application context."
            );
            return;
        }

        // Tried in this order: the Wi-Fi page, then the wireless page, then the main settings
        // page. The first that starts wins, and the result still reports "wifi" as the
        // destination.
        String[] actions = {
                Settings.ACTION_WIFI_SETTINGS,
                Settings.ACTION_WIRELESS_SETTINGS,
                Settings.ACTION_SETTINGS
        };

        // Stays true while every failure is ActivityNotFoundException; any other exception sets it
        // false, and this picks between the two codes below. Example: all three pages missing
        // gives UNAVAILABLE, while one other exception plus two missing pages gives FAILED.
        boolean canUseSystemSettings = true;
        for (String action : actions) {
            Intent intent = new Intent(action);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            try {
                context.startActivity(intent);
                PromiseBuilder.create(promise)
                        .put("opened", Boolean.TRUE)
                        .put("destination", "wifi")
                        .resolve();
                return;
            } catch (ActivityNotFoundException ignored) {
                // Try the next compatible settings page.
            } catch (Exception e) {
                L.logEF("openWifiSettings", e);
                canUseSystemSettings = false;
            }
        }

        // Reached only when none of the three pages could be started.
        if (canUseSystemSettings) {
            rejectWithCode(
                    promise,
                    "OPEN_WIFI_SETTINGS_UNAVAILABLE",
                    "No system network settings page is available."
            );
        } else {
            rejectWithCode(
                    promise,
                    "OPEN_WIFI_SETTINGS_FAILED",
                    "Failed to open system network settings."
            );
        }
    }
}
