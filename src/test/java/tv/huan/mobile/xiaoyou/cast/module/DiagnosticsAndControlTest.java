package tv.huan.mobile.xiaoyou.cast.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.huan.mobile.xiaoyou.cast.ui.common.SystemProviders.await;

import android.content.ComponentName;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tencent.mtt.hippy.HippyEngine;
import com.tencent.mtt.hippy.common.HippyMap;
import com.tencent.mtt.hippy.modules.PromiseImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.ServerSocket;

import app.load.AppHost;
import dradelor.sdk.core.pm.db.AppRecord;
import dradelor.sdk.core.pm.db.EsPackageDB;
import tv.huan.mobile.xiaoyou.cast.App;
import tv.huan.mobile.xiaoyou.cast.DeviceSteps;
import tv.huan.mobile.xiaoyou.cast.R;
import tv.huan.mobile.xiaoyou.cast.mirror.control.MirrorControlService;
import tv.huan.mobile.xiaoyou.cast.mirror.diagnostics.NetworkDiagnosticsActivity;
import tv.huan.mobile.xiaoyou.cast.ui.common.SystemProviders;
import tv.huan.mobile.xiaoyou.cast.ui.screen.DebugActivity;

/** Network diagnostics, swipes through the accessibility service, and the debug screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceSteps.GestureScreen.class)
public class DiagnosticsAndControlTest {
    private final App app = (App) RuntimeEnvironment.getApplication();
    private HippyEngine engine;

    @Before
    public void setUp() throws Exception {
        SystemProviders.install();
        app.updateAgreedPolicy(true);
        engine = HippyEngine.create(new AppHost(null).createEngineInitParams());
        engine.initEngine((status, msg) -> { });
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.9"));
        shadowOf((WifiManager) app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
    }

    private PromiseImpl call(String module, String method, String args) throws Exception {
        PromiseImpl promise = engine.callNative(module, method, args);
        // No timeout is set here; how long it waits is up to SystemProviders.await.
        await(promise::isSettled);
        return promise;
    }

    @Test
    public void diagnosticsPassWhenTheTvListens() throws Exception {
        // In mode rust the report names port 27181, so a listener bound there makes the port check
        // pass; the socket closes when the block ends.
        try (ServerSocket tv = new ServerSocket(27181, 8, InetAddress.getByName("127.0.0.1"))) {
            String report = (String) call("NetworkDiagnosticsModule", "runNetworkDiagnostics", "[{\"ip\":\"127.0.0.1\",\"mode\":\"rust\",\"quickMode\":true}]").getValue();
            assertTrue(report, report.contains("[PASS] 同一网段") && report.contains("[PASS] 投屏端口: 127.0.0.1:27181"));
        }
        // The quick run is expected to emit exactly three onDiagnosticsItem events.
        long items = engine.getSentEvents().stream().filter(e -> e.name.equals("onDiagnosticsItem")).count();
        assertEquals(3, items);
    }

    @Test
    public void diagnosticsReportAClosedPortWithItsHint() throws Exception {
        // Without a mode the reported port is 52358, and with nothing listening there the report
        // shows the 500 ms failure with its hint.
        PromiseImpl run = call("NetworkDiagnosticsModule", "runNetworkDiagnostics", "[{\"ip\":\"127.0.0.1\",\"quickMode\":true}]");
        assertTrue(String.valueOf(run.getValue()), String.valueOf(run.getValue()).contains("[FAIL] 投屏端口: 127.0.0.1:52358 无法连接 (500 ms) - 请确认电视端投屏应用已打开"));
        // An empty ip rejects the promise.
        assertTrue(call("NetworkDiagnosticsModule", "runNetworkDiagnostics", "[{\"ip\":\"\"}]").isRejected());
    }

    @Test
    public void diagnosticsPageShowsTheChecksForTheAddress() throws Exception {
        call("NetworkDiagnosticsModule", "openDiagnosticsPage", "[{\"ip\":\"127.0.0.1\"}]");
        // openDiagnosticsPage only starts an activity, so the page is built here from the recorded
        // intent.
        Intent started = shadowOf(app).getNextStartedActivity();
        NetworkDiagnosticsActivity page = Robolectric.buildActivity(NetworkDiagnosticsActivity.class, started).setup().get();
        assertEquals("网络诊断：127.0.0.1", ((TextView) page.findViewById(R.id.diagnostics_title)).getText().toString());
        // The item list is read only after the share button becomes enabled.
        await(() -> page.findViewById(R.id.diagnostics_share).isEnabled());
        assertTrue(((TextView) page.findViewById(R.id.diagnostics_items)).getText().toString().contains("投屏端口"));
    }

    @Test
    public void swipesRunInSupportedAppsOnly() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(app, MirrorControlService.class).flattenToString());
        MirrorControlService service = Robolectric.buildService(MirrorControlService.class).create().get();
        // onServiceConnected is invoked by reflection, and after it the module reports
        // accessibilityReady.
        ReflectionHelpers.callInstanceMethod(service, "onServiceConnected");
        assertEquals(true, ((HippyMap) call("MirrorControlModule", "getPcControlState", "[]").getValue()).get("accessibilityReady"));
        call("MirrorControlModule", "setPcControlEnabled", "[{\"enabled\":true}]");
        call("MirrorControlModule", "setSupportedApps", "[{\"apps\":[{\"packageName\":\"com.example.reader\",\"swipeDurationMs\":200}]}]");
        PromiseImpl swipe = call("MirrorControlModule", "swipe", "[{\"sessionId\":\"s\",\"requestId\":\"r1\",\"expectedPackageName\":\"com.example.reader\",\"direction\":\"up\",\"repeatCount\":1}]");
        assertEquals("completed", ((HippyMap) swipe.getValue()).get("status"));
        // One swipe with repeatCount 1 is expected to dispatch two gestures on the service.
        assertEquals(2, shadowOf(service).getGesturesDispatched().size());
        // A package outside the supported list gets APP_NOT_SUPPORTED, and direction left gets
        // INVALID_ARGUMENT even for a supported package.
        PromiseImpl other = call("MirrorControlModule", "swipe", "[{\"sessionId\":\"s\",\"requestId\":\"r2\",\"expectedPackageName\":\"com.other\",\"direction\":\"up\"}]");
        assertEquals("APP_NOT_SUPPORTED", ((HippyMap) other.getValue()).get("code"));
        assertEquals("INVALID_ARGUMENT", ((HippyMap) call("MirrorControlModule", "swipe", "[{\"sessionId\":\"s\",\"requestId\":\"r3\",\"expectedPackageName\":\"com.example.reader\",\"direction\":\"left\"}]").getValue()).get("code"));
    }

    @Test
    public void debugScreenListsInstalledPackages() throws Exception {
        AppRecord record = new AppRecord();
        record.packageName = "es.example.app";
        record.appName = "Example";
        record.versionName = "1.2";
        // The insert runs on a worker thread and get() blocks until it finishes, so the row exists
        // before the activity is created.
        java.util.concurrent.Executors.newSingleThreadExecutor().submit(() -> EsPackageDB.getInstance().getRecordDao().insertRecords(record)).get();
        DebugActivity debug = Robolectric.buildActivity(DebugActivity.class).setup().get();
        ViewGroup rows = debug.findViewById(R.id.contentLayout);
        await(() -> {
            for (int i = 0; i < rows.getChildCount(); i++) {
                // A row reads as appName, packageName, then v plus versionName in parentheses.
                if (((TextView) rows.getChildAt(i)).getText().toString().equals("Example es.example.app (v1.2)")) return true;
            }
            return false;
        });
    }
}
