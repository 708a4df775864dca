package tv.huan.mobile.xiaoyou.cast;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.content.pm.SigningInfo;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.service.quicksettings.TileService;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import com.tencent.mtt.hippy.modules.PromiseImpl;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowTileService;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.security.CodeSigner;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.huan.mobile.xiaoyou.cast.mirror.control.MirrorControlService;
import tv.huan.mobile.xiaoyou.cast.shortcut.MirrorQuickSettingsTileService;
import tv.huan.mobile.xiaoyou.cast.shortcut.QuickEntriesWidgetProvider;

/** The run command's device steps: what the phone around the app holds or answers. */
public final class DeviceSteps {
    /** Calls still pending when their step ended, printed once they settle. */
    static final Map<String, PromiseImpl> pending = new LinkedHashMap<>();
    private static View widget;
    private static MirrorControlService accessibility;

    private DeviceSteps() {
    }

    /** The phone at the run's start: its network is validated (as on Wi-Fi); the installed app is signed by the build's key. */
    static void phone(Application app) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        SigningInfo signed = new SigningInfo();
        shadowOf(signed).setSignatures(new Signature[]{new Signature("build key".getBytes())});
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signed;
        // A back camera, its sensor turned 90 degrees as on most phones.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
    }

    /** The phone's hardware HEVC encoder, as MediaCodecList lists it (before the app first asks). */
    static void encoders() {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("c2.phone.hevc.encoder").setIsEncoder(true).setIsHardwareAccelerated(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, 1920, 1080)).setIsEncoder(true)
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                        .build())
                .build());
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
                // The network's own address (its link properties), as the phone's IP stack reports it.
                ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
                LinkProperties link = new LinkProperties();
                link.addLinkAddress(new LinkAddress(InetAddress.getByName(args.get(i)), 24));
                shadowOf(connectivity).setLinkProperties(connectivity.getActiveNetwork(), link);
                break;
            }
            case "permissions": {
                // The system's permission dialog answering the current screen's last request; the
                // screen is paused under the dialog and resumed after the answer.
                boolean grant = "grant".equals(args.get(++i));
                ShadowActivity.PermissionsRequest request = shadowOf(current).getLastRequestedPermission();
                int[] results = new int[request.requestedPermissions.length];
                Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                if (grant) shadowOf(app).grantPermissions(request.requestedPermissions);
                InstrumentationRegistry.getInstrumentation().callActivityOnPause(current);
                current.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                InstrumentationRegistry.getInstrumentation().callActivityOnResume(current);
                break;
            }
            case "frames":
                // paused: screen frames, animations included, run only as time passes in wait.
                ShadowChoreographer.setPaused("paused".equals(args.get(++i)));
                break;
            case "unknown-apps":
                // The phone's "Install unknown apps" setting for this app: allow or deny.
                shadowOf(app.getPackageManager()).setCanRequestPackageInstalls("allow".equals(args.get(++i)));
                break;
            case "installer": {
                // The system's installer reporting the result (success or failure) of the app's last install session.
                PackageInstaller installer = app.getPackageManager().getPackageInstaller();
                int id = installer.getMySessions().stream().mapToInt(PackageInstaller.SessionInfo::getSessionId).max().getAsInt();
                IntentSender status = ((CommittedSession) Shadow.extract(installer.openSession(id))).status;
                int result = "success".equals(args.get(++i)) ? PackageInstaller.STATUS_SUCCESS : PackageInstaller.STATUS_FAILURE;
                status.sendIntent(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, result), null, null);
                break;
            }
            case "accessibility": {
                // The user turns the app's accessibility service on (the system binds it) or off in the system settings.
                boolean on = "on".equals(args.get(++i));
                Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                        on ? new ComponentName(app, MirrorControlService.class).flattenToString() : "");
                if (on) {
                    accessibility = Robolectric.buildService(MirrorControlService.class).create().get();
                    ReflectionHelpers.callInstanceMethod(accessibility, "onServiceConnected");
                } else if (accessibility != null) {
                    accessibility.onUnbind(null);
                }
                break;
            }
            case "tile": {
                // The quick-settings panel: the system starts listening to the app's tile, the user taps it.
                MirrorQuickSettingsTileService tile = Robolectric.setupService(MirrorQuickSettingsTileService.class);
                tile.onStartListening();
                tile.onClick();
                break;
            }
            case "widget": {
                // The launcher's widget host: places the app's widget once, then taps one of its views or saves it as PNG.
                if (widget == null) widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(
                        shadowOf(AppWidgetManager.getInstance(app)).createWidget(QuickEntriesWidgetProvider.class, R.layout.widget_quick_entries));
                String what = args.get(++i);
                if ("click".equals(what)) {
                    widget.findViewById(app.getResources().getIdentifier(args.get(++i), "id", app.getPackageName())).performClick();
                } else {
                    widget.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(160, View.MeasureSpec.EXACTLY));
                    widget.layout(0, 0, 720, 160);
                    Bitmap bitmap = Bitmap.createBitmap(720, 160, Bitmap.Config.ARGB_8888);
                    widget.draw(new Canvas(bitmap));
                    try (OutputStream out = new FileOutputStream(args.get(++i))) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                }
                break;
            }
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
                if (!call.getValue().isRejected()) CallResults.remember(call.getValue().getValue());
                it.remove();
            }
        }
    }

    /**
     * The platform's package parser, which Robolectric lacks: reads an APK file's package and version
     * with aapt, and its signer from the file's JAR signature; an unsigned APK counts as signed by the
     * key the installed app is signed with (the build's own key).
     */
    @Implements(value = android.app.ApplicationPackageManager.class, isInAndroidSdk = false)
    public static class ArchiveParser extends ShadowApplicationPackageManager {
        private static final Pattern BADGING = Pattern.compile("package: name='([^']*)' versionCode='([^']*)' versionName='([^']*)'");

        @Implementation
        protected PackageInfo getPackageArchiveInfo(String path, int flags) {
            try {
                Matcher m = BADGING.matcher(new String(new ProcessBuilder("aapt", "dump", "badging", path).start().getInputStream().readAllBytes()));
                if (!m.find()) return null;
                PackageInfo info = new PackageInfo();
                info.packageName = m.group(1);
                info.setLongVersionCode(Long.parseLong(m.group(2)));
                info.versionName = m.group(3);
                Signature[] signers = signers(path);
                if (signers.length == 0) signers = getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).signingInfo.getApkContentsSigners();
                info.signingInfo = new SigningInfo();
                shadowOf(info.signingInfo).setSignatures(signers);
                return info;
            } catch (Exception e) {
                return null;
            }
        }

        /** The certificates that sign the APK's manifest (JAR signature), none if unsigned. */
        private static Signature[] signers(String path) throws Exception {
            try (JarFile jar = new JarFile(path, true)) {
                JarEntry manifest = jar.getJarEntry("AndroidManifest.xml");
                try (InputStream in = jar.getInputStream(manifest)) {
                    in.readAllBytes();
                }
                CodeSigner[] signers = manifest.getCodeSigners();
                if (signers == null) return new Signature[0];
                return new Signature[]{new Signature(signers[0].getSignerCertPath().getCertificates().get(0).getEncoded())};
            }
        }
    }

    /** The quick-settings panel collapses and sends the tile's PendingIntent (Robolectric shadows only the Intent form). */
    @Implements(value = TileService.class, isInAndroidSdk = false)
    public static class TilePanel extends ShadowTileService {
        @Implementation
        protected void startActivityAndCollapse(PendingIntent pendingIntent) throws PendingIntent.CanceledException {
            pendingIntent.send();
        }
    }

    /** The screen performs each gesture an accessibility service dispatches (Robolectric records it) and reports it completed. */
    @Implements(value = AccessibilityService.class, isInAndroidSdk = false)
    public static class GestureScreen extends ShadowAccessibilityService {
        @Implementation
        protected boolean dispatchGesture(GestureDescription gesture, AccessibilityService.GestureResultCallback callback, Handler handler) {
            boolean started = super.dispatchGesture(gesture, callback, handler);
            System.out.println("[run] gesture " + getGesturesDispatched().size() + " dispatched: " + gesture.getStroke(0).getDuration() + " ms");
            if (started && callback != null) new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(gesture));
            return started;
        }
    }

    /** A committed install session waits for the installer step's result (Robolectric reports one at once, without a status). */
    @Implements(value = PackageInstaller.Session.class, isInAndroidSdk = false)
    public static class CommittedSession extends ShadowPackageInstaller.ShadowSession {
        IntentSender status;

        @Implementation
        @Override
        protected void commit(IntentSender statusReceiver) {
            status = statusReceiver;
        }
    }
}
