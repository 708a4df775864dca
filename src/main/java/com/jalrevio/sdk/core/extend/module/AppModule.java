/*
 * Exposes app-level operations to Hippy script: listing launcher apps, checking install state and
 * installer, starting activities, services or broadcasts from argument arrays, and switching the
 * host window's keyboard adjust mode. The keyboard calls run on the UI thread and share two
 * fields: the original soft input mode and a weak reference to the activity it was read from.
 * applySoftInputMode fills these fields on first use, and restoreSoftInputMode writes the saved
 * mode back and clears both. destroy restores any pending mode, so the window does not keep a
 * script-chosen mode after the module goes away.
 */
package com.jalrevio.sdk.core.extend.module;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import dradelor.bridge.EsIntentLauncher;
import dradelor.bridge.PromiseBuilder;

import com.jalrevio.sdk.core.utils.EsIntent;
import com.talterio.toolkit.utils.AppUtils;
import com.talterio.toolkit.utils.IntentUtils;
import com.talterio.toolkit.utils.ThreadUtils;
import com.talterio.toolkit.utils.Utils;
import com.talterio.toolkit.utils.log.L;
import com.tencent.mtt.hippy.HippyEngineContext;
import com.tencent.mtt.hippy.annotation.HippyMethod;
import com.tencent.mtt.hippy.annotation.HippyNativeModule;
import com.tencent.mtt.hippy.common.HippyArray;
import com.tencent.mtt.hippy.common.HippyMap;
import com.tencent.mtt.hippy.modules.Promise;
import com.tencent.mtt.hippy.modules.nativemodules.HippyNativeModuleBase;

import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

@HippyNativeModule(name = "AppModule")
public class AppModule extends HippyNativeModuleBase {
    /**
     * Holds the activity whose mode is saved, weakly so the module does not keep a finished
     * activity alive.
     */
    public WeakReference activityRef;
    /**
     * Holds the soft input mode from before any change; null means nothing is saved and no restore
     * is pending.
     */
    public Integer savedSoftInputMode;

    public AppModule(HippyEngineContext context) {
        super(context);
    }

    /**
     * Builds a map of label, package name, version code, version name and system flag. Any lookup
     * failure is logged and the map filled so far is returned, so an unknown package yields an
     * empty map rather than an error.
     */
    public final HippyMap getAppInfo(PackageManager pm, String pkg) {
        HippyMap appInfo = new HippyMap();
        try {
            ApplicationInfo applicationInfo = pm.getApplicationInfo(pkg, 0);
            appInfo.pushString("name", applicationInfo.loadLabel(pm).toString());
            appInfo.pushString("packageName", pkg);
            PackageInfo packageInfo = pm.getPackageInfo(pkg, 0);
            if (packageInfo != null) {
                appInfo.pushInt("versionCode", packageInfo.versionCode);
                appInfo.pushString("versionName", packageInfo.versionName);
                // Updated system apps count as system apps too, so a preinstalled app the user has
                // updated still reports true.
                boolean isSystemApp = (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                        || (applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
                appInfo.pushBoolean("isSystemApp", isSystemApp);
            }
        } catch (Exception e) {
            L.logWF("getAppInfo", e);
        }
        return appInfo;
    }

    /**
     * Only the first call saves the mode, so a later restore returns to the original and not to an
     * intermediate mode set by an earlier call.
     */
    public final void applySoftInputMode(Activity activity, int targetMode) {
        Activity knownActivity = activityRef == null ? null : (Activity) activityRef.get();
        // A save taken from another activity, or from one already collected, is restored and
        // cleared first, so the new activity's own mode is captured below.
        if (savedSoftInputMode != null && knownActivity != activity) {
            restoreSoftInputMode();
        }
        if (savedSoftInputMode == null) {
            savedSoftInputMode = activity.getWindow().getAttributes().softInputMode;
            activityRef = new WeakReference<>(activity);
        }
        // Built from the saved mode, not the current one, so the adjust bits never pile up.
        // Example: saved 0x22 (state hidden | adjust pan) with target ADJUST_RESIZE 0x10 gives
        // 0x22 & ~0xf0 = 0x02, then 0x02 | 0x10 = 0x12.
        int originAdjust = savedSoftInputMode & ~WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST;
        int adjust = originAdjust | targetMode;
        activity.getWindow().setSoftInputMode(adjust);
    }

    @Override
    public void destroy() {
        // Restoring touches the window, so it is posted to the UI thread before the base destroy
        // runs.
        ThreadUtils.runOnUiThread(this::restoreSoftInputMode);
        super.destroy();
    }

    /**
     * The mode string tells the launcher how to send the intent; the callers here pass "start",
     * "startservice" or "broadcast". The application context is used, never an activity.
     */
    public final void launchIntent(String launchMode, HippyArray list) throws URISyntaxException {
        EsIntentLauncher launcher = new EsIntentLauncher();
        EsIntent esIntent = launcher.createIntent(launchMode, toStringList(list));
        launcher.launch(Utils.getApp(), esIntent);
    }

    /**
     * Walks the base contexts of the root view's context until it finds an Activity. Returns null
     * when there is no root view or the chain ends without one. The self-equality check stops a
     * wrapper whose base is itself from looping forever.
     */
    public final Activity getCurrentActivity() {
        View rootView = mContext.getRootView();
        Context context = rootView == null ? null : rootView.getContext();
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            Context baseContext = ((ContextWrapper) context).getBaseContext();
            if (baseContext == context) {
                break;
            }
            context = baseContext;
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    /**
     * Each element of list is read as an inner array whose entries become one String[], so
     * [["a","b"],["c"]] becomes two arrays of lengths 2 and 1. A null list gives an empty result.
     */
    public final List toStringList(HippyArray list) {
        List result = new ArrayList();
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                HippyArray lstStr = list.getArray(i);
                String[] items = new String[lstStr.size()];
                for (int j = 0; j < items.length; j++) {
                    items[j] = lstStr.getString(j);
                }
                result.add(items);
            }
        }
        return result;
    }

    /**
     * Queries activities with MAIN and LAUNCHER, so a package with several launcher activities
     * appears once per activity in the resolved array.
     */
    @HippyMethod(name = "getAppList")
    public void getAppList(Promise promise) {
        PackageManager pm = Utils.getApp().getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.GET_SIGNATURES);
        HippyArray appList = new HippyArray();
        for (ResolveInfo resolveInfo : list) {
            HippyMap app = getAppInfo(pm, resolveInfo.activityInfo.packageName);
            appList.pushMap(app);
        }
        PromiseBuilder.create(promise).resolveWith(appList);
    }

    /**
     * An empty name means the host app itself. Android R and later use getInstallSourceInfo, and
     * older releases use the older call. A failure and a null or empty result all resolve with
     * "pkg" set to an empty string, so this promise is never rejected.
     */
    @HippyMethod(name = "getInstallerPackageName")
    public void getInstallerPackageName(String packageName, Promise promise) {
        String installer = null;
        try {
            if (TextUtils.isEmpty(packageName)) {
                packageName = AppUtils.getAppPackageName();
            }
            PackageManager pm = Utils.getApp().getPackageManager();
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                installer = pm.getInstallSourceInfo(packageName).getInstallingPackageName();
            } else {
                installer = pm.getInstallerPackageName(packageName);
            }
        } catch (Throwable tr) {
            L.logW("get installer package", tr);
        }
        if (TextUtils.isEmpty(installer)) {
            installer = "";
        }
        PromiseBuilder.create(promise)
                .put("pkg", installer)
                .resolve();
    }

    public final void restoreSoftInputMode() {
        Activity activity = activityRef == null ? null : (Activity) activityRef.get();
        Integer mode = savedSoftInputMode;
        activityRef = null;
        savedSoftInputMode = null;
        if (activity != null && mode != null && !activity.isDestroyed()) {
            // Window.setSoftInputMode ignores 0 (unspecified), so the saved mode goes back through
            // the window attributes.
            WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
            attrs.softInputMode = mode;
            activity.getWindow().setAttributes(attrs);
        }
    }

    /**
     * Work is posted to the UI thread because it reads and writes window attributes and the shared
     * saved-mode fields; the promise is settled from there. Enabling rejects when no live activity
     * is found. If the throwable carries no message, the reject text falls back to the action plus
     * " failed".
     */
    public final void setKeyboardMode(boolean enable, int mode, String action, Promise promise) {
        ThreadUtils.runOnUiThread(() -> {
            try {
                if (enable) {
                    Activity activity = getCurrentActivity();
                    if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                        PromiseBuilder.create(promise)
                                .rejectWith("host Activity is unavailable");
                        return;
                    }
                    applySoftInputMode(activity, mode);
                } else {
                    restoreSoftInputMode();
                }
                PromiseBuilder.create(promise).resolve();
            } catch (Throwable tr) {
                L.logE(action, tr);
                String message = tr.getMessage();
                if (TextUtils.isEmpty(message)) {
                    message = action + " failed";
                }
                PromiseBuilder.create(promise)
                        .rejectWith(message);
            }
        });
    }

    /**
     * Any failure during the check resolves as false instead of rejecting.
     */
    @HippyMethod(name = "isAppInstalled")
    public void isAppInstalled(String packageName, Promise promise) {
        boolean installed = false;
        try {
            installed = AppUtils.isAppInstalled(packageName);
        } catch (Throwable tr) {
            L.logE("check app", tr);
        }
        PromiseBuilder.create(promise)
                .resolveWith(installed);
    }

    @HippyMethod(name = "sendBroadcast")
    public void sendBroadcast(HippyArray args, Promise promise) {
        try {
            launchIntent("broadcast", args);
            PromiseBuilder.create(promise).resolve();
        } catch (Throwable tr) {
            PromiseBuilder.create(promise).rejectWith(tr.getMessage());
            L.logW("send broadcast", tr);
        }
    }

    /**
     * ADJUST_NOTHING makes the window neither resize nor pan when the keyboard shows.
     */
    @HippyMethod(name = "setKeyboardManualMode")
    public void setKeyboardManualMode(boolean enable, Promise promise) {
        setKeyboardMode(enable, WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING,
                "set keyboard manual mode", promise);
    }

    @HippyMethod(name = "setKeyboardResizeMode")
    public void setKeyboardResizeMode(boolean enable, Promise promise) {
        setKeyboardMode(enable, WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
                "set keyboard resize mode", promise);
    }

    @HippyMethod(name = "startApp")
    public void startApp(HippyArray args, Promise promise) {
        try {
            launchIntent("start", args);
            PromiseBuilder.create(promise).resolve();
        } catch (Throwable tr) {
            PromiseBuilder.create(promise).rejectWith(tr.getMessage());
            L.logE("launch native app", tr);
        }
    }

    @HippyMethod(name = "startAppWithPackage")
    public void startAppWithPackage(String packageName, Promise promise) {
        try {
            Intent intent = IntentUtils.getLaunchAppIntent(packageName);
            // NEW_TASK is required because the activity is started from the application context
            // rather than from an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Utils.getApp().startActivity(intent);
            PromiseBuilder.create(promise).resolve();
        } catch (Throwable tr) {
            PromiseBuilder.create(promise).rejectWith(tr.getMessage());
            L.logEF("launch native app", tr);
        }
    }

    @HippyMethod(name = "startService")
    public void startService(HippyArray args, Promise promise) {
        try {
            launchIntent("startservice", args);
            PromiseBuilder.create(promise).resolve();
        } catch (Throwable tr) {
            PromiseBuilder.create(promise).rejectWith(tr.getMessage());
            L.logW("start service", tr);
        }
    }
}
