package tv.huan.mobile.xiaoyou.cast;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.tencent.mtt.hippy.modules.PromiseImpl;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The run command's device steps: what the phone around the app holds or answers. */
final class DeviceSteps {
    /** Calls still pending when their step ended, printed once they settle. */
    static final Map<String, PromiseImpl> pending = new LinkedHashMap<>();

    private DeviceSteps() {
    }

    /** Runs the step at args[i]; returns the index of its last argument. */
    static int run(Application app, Activity current, List<String> args, int i) throws Exception {
        switch (args.get(i)) {
            case "install": {
                // Another app on the phone: its package, label, installer and one launcher activity.
                String pkg = args.get(++i);
                PackageInfo info = new PackageInfo();
                info.packageName = pkg;
                info.versionName = "1.0";
                info.versionCode = 1;
                info.applicationInfo = new ApplicationInfo();
                info.applicationInfo.packageName = pkg;
                info.applicationInfo.nonLocalizedLabel = args.get(++i);
                shadowOf(app.getPackageManager()).installPackage(info);
                String installer = args.get(++i);
                shadowOf(app.getPackageManager()).setInstallSourceInfo(pkg, installer, installer);
                ComponentName main = new ComponentName(pkg, pkg + ".MainActivity");
                IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
                filter.addCategory(Intent.CATEGORY_LAUNCHER);
                shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
                shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
                break;
            }
            case "wifi": {
                WifiInfo wifi = ShadowWifiInfo.newInstance();
                shadowOf(wifi).setSSID(args.get(++i));
                shadowOf(wifi).setInetAddress(InetAddress.getByName(args.get(++i)));
                shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
                shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                        ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
                break;
            }
            case "permissions": {
                // The system's permission dialog answering the current screen's last request.
                boolean grant = "grant".equals(args.get(++i));
                ShadowActivity.PermissionsRequest request = shadowOf(current).getLastRequestedPermission();
                int[] results = new int[request.requestedPermissions.length];
                Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                if (grant) shadowOf(app).grantPermissions(request.requestedPermissions);
                current.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                break;
            }
            case "frames":
                // paused: screen frames, animations included, run only as time passes in wait.
                ShadowChoreographer.setPaused("paused".equals(args.get(++i)));
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + args.get(i));
        }
        return i;
    }

    static void printSettled() {
        for (Iterator<Map.Entry<String, PromiseImpl>> it = pending.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, PromiseImpl> call = it.next();
            if (call.getValue().isSettled()) {
                System.out.println("[call] " + call.getKey() + " " + call.getValue());
                it.remove();
            }
        }
    }
}
