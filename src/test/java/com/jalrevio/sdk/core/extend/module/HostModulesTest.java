/*
 * Calls the host's native modules the way the JS side does, by module name, method and a JSON
 * argument string, through a Hippy engine built from AppHost's init params. Results are checked
 * against Robolectric shadows of the package manager, clipboard, Wi-Fi, settings, window and
 * toast. call() idles the main looper after each call so that posted work can settle the promise,
 * and resolved() also requires that the promise was fulfilled. host() creates a live activity and
 * loads a module into it for the calls that need a host activity. Tests without it check what each
 * module does when there is no host.
 */
package com.jalrevio.sdk.core.extend.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.TextView;

import com.tencent.mtt.hippy.HippyEngine;
import com.tencent.mtt.hippy.common.HippyArray;
import com.tencent.mtt.hippy.common.HippyMap;
import com.tencent.mtt.hippy.modules.PromiseImpl;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;

import app.load.AppHost;
import tv.huan.mobile.xiaoyou.cast.App;
import tv.huan.mobile.xiaoyou.cast.ui.common.BasePermissionActivity;

/** The device and host modules, called as JS calls them: through the engine AppHost sets up. */
@RunWith(RobolectricTestRunner.class)
public class HostModulesTest {
    /**
     * Package name of the fake app that install() registers.
     */
    private static final String PKG = "com.example.remote";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final App app = (App) RuntimeEnvironment.getApplication();
    private HippyEngine engine;

    @Before
    public void setUp() {
        // The agreed-policy flag is set on the application before the engine is created, in every
        // test.
        app.updateAgreedPolicy(true);
        engine = HippyEngine.create(new AppHost(null).createEngineInitParams());
        // The init callback's status is not checked; the calls in each test show whether the
        // engine works.
        engine.initEngine((status, msg) -> { });
    }

    private PromiseImpl call(String module, String method, String args) {
        PromiseImpl promise = engine.callNative(module, method, args);
        // Runs the work queued on the main looper, so a module that answers from a posted task has
        // settled the promise before it is returned; a promise still pending after this is
        // returned unsettled.
        shadowOf(Looper.getMainLooper()).idle();
        return promise;
    }

    private Object resolved(String module, String method, String args) {
        PromiseImpl promise = call(module, method, args);
        // Fails with the promise's own text when it is pending or rejected, so the rejection value
        // shows in the report.
        assertTrue(promise.toString(), promise.isSettled() && !promise.isRejected());
        return promise.getValue();
    }

    /** A live host activity holding the loaded module's root view. */
    private BasePermissionActivity host() throws Exception {
        // setup() takes the activity through create, start and resume, so it is live when the
        // module loads into it.
        BasePermissionActivity activity = Robolectric.buildActivity(BasePermissionActivity.class).setup().get();
        File bundle = tmp.newFile("index.js");
        // The bundle only needs to exist as a file; its content is a single JS comment.
        Files.writeString(bundle.toPath(), "//");
        HippyEngine.ModuleLoadParams load = new HippyEngine.ModuleLoadParams();
        load.context = activity;
        load.jsFilePath = bundle.getPath();
        load.componentName = "EsApp";
        // Loading with AppHost's listener is what makes this activity the host that the
        // host-dependent modules find.
        engine.loadModule(load, new app.load.HostModuleListener(new AppHost(null)));
        return activity;
    }

    private void install() {
        PackageInfo info = new PackageInfo();
        info.packageName = PKG;
        info.versionName = "3.1";
        info.versionCode = 31;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PKG;
        info.applicationInfo.nonLocalizedLabel = "Remote";
        shadowOf(app.getPackageManager()).installPackage(info);
        // Records an installer for the package, which getInstallerPackageName reports.
        shadowOf(app.getPackageManager()).setInstallSourceInfo(PKG, "com.android.vending", "com.android.vending");
        ComponentName main = new ComponentName(PKG, PKG + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        // A MAIN/LAUNCHER filter on the Main activity lets startAppWithPackage resolve a launch
        // target for the package.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    @Test
    public void appModuleListsAnInstalledAppAndStartsIt() {
        install();
        // getAppList resolves to an array of maps; the first is the package installed above, with
        // its label and version code.
        HippyMap listed = ((HippyArray) resolved("AppModule", "getAppList", "[]")).getMap(0);
        assertEquals("Remote", listed.getString("name"));
        assertEquals(31, listed.getInt("versionCode"));
        assertEquals(true, resolved("AppModule", "isAppInstalled", "[\"" + PKG + "\"]"));
        assertEquals("com.android.vending", ((HippyMap) resolved("AppModule", "getInstallerPackageName", "[\"" + PKG + "\"]")).getString("pkg"));
        resolved("AppModule", "startAppWithPackage", "[\"" + PKG + "\"]");
        // The launch is read back from the application's queue of started activities.
        assertEquals(PKG + ".Main", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void appModuleLaunchesTheEsIntentInItsMode() {
        // startApp takes an array of key/value pairs. The component uses the short form, whose
        // leading dot is relative to the package, and from is passed on as a string extra.
        resolved("AppModule", "startApp", "[[[\"component\",\"" + PKG + "/.Main\"],[\"from\",\"tv\"]]]");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("tv", started.getStringExtra("from"));
        // The started intent carries FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        resolved("AppModule", "sendBroadcast", "[[[\"action\",\"a.PING\"],[\"package\",\"" + PKG + "\"]]]");
        assertEquals("a.PING", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // startService also accepts an intent URI, and the URI's action becomes the service
        // intent's action.
        resolved("AppModule", "startService", "[[[\"uri\",\"intent:#Intent;action=a.SYNC;package=" + PKG + ";end\"]]]");
        assertEquals("a.SYNC", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void appModuleRejectsWhatCannotStart() {
        // An intent URI without the closing end is rejected rather than started.
        PromiseImpl badUri = call("AppModule", "startApp", "[[[\"uri\",\"intent:#Intent;action=x\"]]]");
        assertTrue(badUri.toString(), badUri.isRejected());
        PromiseImpl absent = call("AppModule", "startAppWithPackage", "[\"no.such.app\"]");
        assertTrue(absent.isRejected());
        // With no host activity loaded, the promise is settled with this message.
        PromiseImpl noHost = call("AppModule", "setKeyboardResizeMode", "[true]");
        assertEquals("host Activity is unavailable", noHost.getValue());
    }

    @Test
    public void keyboardModeIsRestoredOnDestroy() throws Exception {
        BasePermissionActivity activity = host();
        int before = activity.getWindow().getAttributes().softInputMode;
        // Only the adjust bits, masked with SOFT_INPUT_MASK_ADJUST, are checked after the call.
        resolved("AppModule", "setKeyboardResizeMode", "[true]");
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
                activity.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);
        // Destroying the engine puts back the whole soft input mode the window had before the
        // call.
        engine.destroyEngine();
        assertEquals(before, activity.getWindow().getAttributes().softInputMode);
    }

    @Test
    public void clipboardRoundTrip() {
        resolved("ClipboardModule", "setString", "[\"tv code 42\"]");
        // getString returns the text that setString stored.
        assertEquals("tv code 42", resolved("ClipboardModule", "getString", "[]"));
    }

    @Test
    public void deviceInfoReportsScreenIdAndChannel() {
        // The expected width and height are the default display's real size in pixels.
        Point size = new Point();
        ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(size);
        // A known Android ID is written to secure settings, so the module's android_id can be
        // checked exactly.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        HippyMap info = (HippyMap) resolved("DeviceInfoModule", "getDeviceInfo", "[]");
        assertEquals(size.x, info.getInt("width"));
        assertEquals(size.y, info.getInt("height"));
        assertEquals("a1b2c3d4e5f60718", info.getString("android_id"));
        // Only the presence of a channel key is checked, not its value; root is expected to be
        // false under Robolectric.
        assertTrue(info.containsKey("channel"));
        assertFalse(info.getBoolean("root"));
        HippyMap system = (HippyMap) resolved("DeviceInfoModule", "getSystemInfo", "[]");
        // getSystemInfo's sw is expected to equal the same real width.
        assertEquals(size.x, system.getInt("sw"));
        assertTrue(system.getMap("version") != null);
    }

    @Test
    public void envModuleAnswersFromTheRegistry() {
        // canIUse takes Module.method and answers true only for a registered module that has that
        // method; an unknown method, an unknown module or a name without a module part all give
        // false.
        assertEquals(true, resolved("EnvModule", "canIUse", "[\"ClipboardModule.getString\"]"));
        assertEquals(false, resolved("EnvModule", "canIUse", "[\"ClipboardModule.getNumber\"]"));
        assertEquals(false, resolved("EnvModule", "canIUse", "[\"NoModule.getString\"]"));
        assertEquals(false, resolved("EnvModule", "canIUse", "[\"getString\"]"));
        // callReflect invokes a static method given its class name, method name, parameter type
        // names and arguments: Integer.toHexString(255) gives ff in the data field.
        HippyMap reflected = (HippyMap) resolved("EnvModule", "callReflect",
                "[{\"className\":\"java.lang.Integer\",\"methodName\":\"toHexString\",\"paramTypes\":[\"int\"],\"args\":[255]}]");
        assertEquals("ff", reflected.getString("data"));
        resolved("EnvModule", "setAppEnv", "[{\"autoUploadLog\":false}]");
        // setAppEnv writes a static flag, so the value set here stays in place for later tests in
        // the same JVM.
        assertFalse(EnvModule.AUTO_UPLOAD_LOG);
    }

    @Test
    public void envModuleRejectsAFailedReflection() {
        // When the class cannot be loaded, the promise is rejected with a map whose message is the
        // class name.
        PromiseImpl promise = call("EnvModule", "callReflect", "[{\"className\":\"no.Such\",\"methodName\":\"x\"}]");
        assertTrue(promise.isRejected());
        assertEquals("no.Such", ((HippyMap) promise.getValue()).getString("message"));
    }

    @Test
    public void networkInfoReadsTheWifiState() throws Exception {
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("Living Room");
        // The shadow Wi-Fi info supplies the SSID and the address that the two calls below report.
        shadowOf(wifi).setInetAddress(InetAddress.getByName("192.168.31.7"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        assertEquals("Living Room", ((HippyMap) resolved("NetworkInfoModule", "getConnectedWifi", "[]")).getString("ssid"));
        assertEquals("192.168.31.7", ((HippyMap) resolved("NetworkInfoModule", "getLocalIPAddress", "[]")).getString("localip"));
        // openWifiSettings starts the system Wi-Fi settings screen.
        resolved("NetworkInfoModule", "openWifiSettings", "[]");
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void permissionRequestIsAnsweredThroughTheHost() throws Exception {
        BasePermissionActivity activity = host();
        String[] asked = {Manifest.permission.ACCESS_FINE_LOCATION};
        PromiseImpl promise = call("PermissionModule", "requestPermissions", "[[\"" + asked[0] + "\"]]");
        // The request stays pending until the host activity delivers the permission result.
        assertFalse(promise.isSettled());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The result is fed in with the request code the module used, as read from the shadow.
        activity.onRequestPermissionsResult(request.requestCode, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(PackageManager.PERMISSION_GRANTED, ((HippyArray) promise.getValue()).getInt(0));
        // getPermissionsStatus reads the app's actual grant state, which the callback above did
        // not change, so it reports denied.
        assertEquals(PackageManager.PERMISSION_DENIED,
                ((HippyArray) resolved("PermissionModule", "getPermissionsStatus", "[[\"" + asked[0] + "\"]]")).getInt(0));
    }

    @Test
    public void permissionCallsRejectWithoutAHost() {
        // Without a host, the request is settled at once with this message.
        assertEquals("PermissionHelper not found", call("PermissionModule", "requestPermissions", "[[\"a\"]]").getValue());
        resolved("PermissionModule", "openAppSettings", "[]");
        // openAppSettings needs no host: it opens a screen for the app's package URI.
        assertEquals("package:" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void toastIsAnOverlayOnTheLiveActivity() throws Exception {
        BasePermissionActivity activity = host();
        // The looper is not idled here, so the overlay is inspected while it is still attached.
        engine.callNative("ToastModule", "showToastLong", "[\"Connected\"]");
        TextView overlay = (TextView) ToastModule.toastRef.get();
        assertEquals("Connected", overlay.getText().toString());
        // The overlay is a TextView added to the host's decor view.
        assertEquals(activity.getWindow().getDecorView(), overlay.getParent());
        shadowOf(Looper.getMainLooper()).idle();
        // Running the queued main-looper work removes the overlay, and no system toast is shown.
        assertEquals(null, overlay.getParent());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void toastFallsBackToASystemToast() {
        // Without a host activity, showToast falls back to a system Toast.
        resolved("ToastModule", "showToast", "[\"Saved\"]");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        resolved("ToastModule", "showToastShort", "[\"\"]");
        // An empty text shows no toast, so the count stays at the one from showToast.
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
