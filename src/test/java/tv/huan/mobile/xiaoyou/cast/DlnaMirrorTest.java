/*
 * Drives the DLNA mirror module the way JS would, through the Hippy engine's callNative, against a
 * DLNA renderer that runs as a separate python3 process on loopback. Each renderer reports its
 * port on its first output line, which becomes the device JSON pointing at its description.xml,
 * and a background thread copies its later output into rendererLog for the tests to poll. Every
 * wait advances Robolectric's main looper while real time passes, so both the looper-bound module
 * code and the outside process make progress. A started mirror session opens a consent screen that
 * grantConsent answers, and DlnaMirrorManager is a shared singleton that tearDown stops and waits
 * idle before the next test.
 */
package tv.huan.mobile.xiaoyou.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.tencent.mtt.hippy.HippyEngine;
import com.tencent.mtt.hippy.common.HippyMap;
import com.tencent.mtt.hippy.modules.PromiseImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.load.AppHost;
import webapi.MediaServer;
import tv.huan.mobile.xiaoyou.cast.mirror.dlna.DlnaMirrorManager;
import tv.huan.mobile.xiaoyou.cast.ui.screen.RequestProjectionPermissionActivity;

/** DlnaMirrorModule as JS calls it, mirroring the phone's screen to the renderer stand-in (stubs/servers/dlna_renderer.py). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PushSteps.ParcelledResultReceiver.class)
public class DlnaMirrorTest {
    private final App app = (App) RuntimeEnvironment.getApplication();
    /**
     * Synchronized because the reader thread started in startRenderer appends to it while test
     * lambdas stream over it.
     */
    private final List<String> rendererLog = Collections.synchronizedList(new ArrayList<>());
    /**
     * Null until startRenderer runs, so tearDown destroys it only when a test started one.
     */
    private Process renderer;
    /**
     * Device JSON as the module expects it: an object whose location is the renderer's description
     * URL.
     */
    private String device;
    private HippyEngine engine;

    @Before
    public void setUp() throws Exception {
        app.updateAgreedPolicy(true);
        engine = HippyEngine.create(new AppHost(null).createEngineInitParams());
        engine.initEngine((status, msg) -> { });
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // The media server is one per process, made by an earlier test's app: its config goes into this app's files too.
        new MediaServer();
    }

    @After
    public void tearDown() throws Exception {
        // The manager outlives each test, so the session is stopped and allowed to finish before
        // the engine and renderer go; waitFor returns silently even if it stays busy.
        DlnaMirrorManager.INSTANCE.stopSession(null, "TEST_END");
        waitFor(() -> !DlnaMirrorManager.INSTANCE.isBusy());
        engine.destroyEngine();
        if (renderer != null) renderer.destroy();
    }

    private void startRenderer(String... sink) throws Exception {
        // A nanoTime suffix gives each renderer a distinct name that still starts with "TV ",
        // which the inspect test checks through friendlyName.
        List<String> command = new ArrayList<>(List.of("python3", "stubs/servers/dlna_renderer.py", "--name", "TV " + System.nanoTime()));
        // Each sink MIME type becomes its own "--sink" pair; with none passed, no sink option is
        // sent at all.
        for (String mime : sink) Collections.addAll(command, "--sink", mime);
        renderer = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(renderer.getInputStream()));
        // Blocks until the renderer prints its first line, then takes everything after that line's
        // first five characters as the port.
        String port = out.readLine().substring(5);
        // The remaining output is drained on its own thread so the pipe never fills and the log
        // keeps growing while the test runs.
        new Thread(() -> out.lines().forEach(rendererLog::add)).start();
        device = "{\"location\":\"http://127.0.0.1:" + port + "/description.xml\"}";
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 20 s of wall time, advancing the main looper 20 ms and sleeping 20 ms
        // each pass, so about 1000 passes at most; a timeout does not fail, so callers assert
        // afterwards.
        for (long end = System.currentTimeMillis() + 20_000; !condition.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private PromiseImpl call(String method, String args) throws InterruptedException {
        // The promise is returned whether it resolved or rejected; rejection codes such as
        // DEVICE_REQUIRED are read back through getValue.
        PromiseImpl promise = engine.callNative("DlnaMirrorModule", method, args);
        waitFor(promise::isSettled);
        return promise;
    }

    private HippyMap state() throws InterruptedException {
        return (HippyMap) call("getState", "[]").getValue();
    }

    /** The system's capture dialog grants the consent screen the session opened. */
    private void grantConsent() {
        // Runs the posted work first so the session's request to open the consent screen has been
        // made.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(RequestProjectionPermissionActivity.class.getName(), started.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(RequestProjectionPermissionActivity.class, started).setup().get();
        // The permission screen gets the capture intent's result as RESULT_OK with granted data,
        // as the system dialog would return it.
        shadowOf(screen).receiveResult(screen.getSystemService(MediaProjectionManager.class).createScreenCaptureIntent(),
                Activity.RESULT_OK, CastSteps.grantedData());
        // Lets the screen's handling of the result reach the session before the test checks the
        // phase.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void inspectDeviceReportsTheFormatsTheRendererPlays() throws Exception {
        startRenderer();

        HippyMap info = (HippyMap) call("inspectDevice", "[" + device + "]").getValue();

        assertEquals(false, info.get("unknown"));
        assertEquals(true, info.get("supported"));
        assertEquals(false, info.get("trialRequired"));
        assertTrue(info.getString("friendlyName").startsWith("TV "));
        // Formats come back as a JSON array text, compared whole, so order matters.
        assertEquals("[\"hls\",\"ts\"]", info.get("formats").toString());
    }

    @Test
    public void rendererWithoutAKnownSinkIsUnknownWithTrialFormats() throws Exception {
        // A renderer that advertises only MP4 is reported unknown yet still offered both formats
        // on trial.
        startRenderer("video/mp4");

        HippyMap info = (HippyMap) call("inspectDevice", "[" + device + "]").getValue();

        assertEquals(true, info.get("unknown"));
        assertEquals(false, info.get("supported"));
        assertEquals(true, info.get("trialRequired"));
        assertEquals("[\"hls\",\"ts\"]", info.get("formats").toString());
    }

    @Test
    public void mirrorStreamsTsToTheRendererUntilStopped() throws Exception {
        startRenderer();
        // startMirror resolves before consent is given, already carrying the sessionId later
        // passed to stopMirror.
        HippyMap started = (HippyMap) call("startMirror", "[{\"device\":" + device + ",\"format\":\"ts\",\"quality\":\"720p\"}]").getValue();
        // Consent is granted only once the session has reached the authorizing phase.
        waitFor(() -> "authorizing".equals(DlnaMirrorManager.INSTANCE.getStatus().getString("phase")));
        grantConsent();

        waitFor(() -> "playing".equals(DlnaMirrorManager.INSTANCE.getStatus().getString("phase")));
        HippyMap playing = state();
        assertEquals(playing.toString(), "playing", playing.getString("phase"));
        assertEquals(true, call("isScreenPushing", "[]").getValue());
        // Proof of streaming comes from the renderer's own log that it received valid TS packets
        // at /live.ts.
        waitFor(() -> rendererLog.stream().anyMatch(line -> line.contains("/live.ts, TS packets ok")));
        assertTrue(String.join("\n", rendererLog), rendererLog.stream().anyMatch(line -> line.contains("/live.ts, TS packets ok")));

        // Stopping resolves at once with the session inactive and reason USER_STOP; the renderer's
        // Stop log may arrive later, hence the wait.
        HippyMap stopped = (HippyMap) call("stopMirror", "[{\"sessionId\":\"" + started.getString("sessionId") + "\"}]").getValue();
        assertEquals(false, stopped.get("active"));
        assertEquals("USER_STOP", stopped.getString("reason"));
        waitFor(() -> rendererLog.stream().anyMatch(line -> line.contains("Stop: state STOPPED")));
        assertTrue(rendererLog.stream().anyMatch(line -> line.contains("Stop: state STOPPED")));
    }

    @Test
    public void stopAfterTheRendererWentOffEndsTheSession() throws Exception {
        startRenderer();
        HippyMap started = (HippyMap) call("startMirror", "[{\"device\":" + device + ",\"format\":\"ts\",\"quality\":\"720p\"}]").getValue();
        // Here the test waits for the consent screen to be started rather than for the authorizing
        // phase.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        grantConsent();
        waitFor(() -> "playing".equals(DlnaMirrorManager.INSTANCE.getStatus().getString("phase")));
        renderer.destroy();
        // Waits for the process to exit so the renderer is surely gone before the stop is sent.
        renderer.waitFor();

        // The stop result is not checked; what matters is that the session still settles in the
        // ended phase.
        call("stopMirror", "[{\"sessionId\":\"" + started.getString("sessionId") + "\"}]");
        waitFor(() -> !DlnaMirrorManager.INSTANCE.isBusy());
        assertEquals("ended", state().getString("phase"));
    }

    @Test
    public void startWithoutDeviceOrWithAnUnknownQualityRejects() throws Exception {
        assertEquals("DEVICE_REQUIRED", call("startMirror", "[{\"format\":\"ts\"}]").getValue());
        // An empty device object counts as given, so the unknown quality "4k" is what rejects
        // here.
        assertEquals("INVALID_QUALITY", call("startMirror", "[{\"device\":{},\"quality\":\"4k\"}]").getValue());
    }

    @Test
    public void formatTheRendererDoesNotPlayEndsTheSession() throws Exception {
        // Only MPEG-TS is advertised, so an HLS request ends the session without any consent
        // screen being answered.
        startRenderer("video/mp2t");
        call("startMirror", "[{\"device\":" + device + ",\"format\":\"hls\"}]");

        waitFor(() -> !DlnaMirrorManager.INSTANCE.isBusy());
        assertEquals("UNSUPPORTED_FORMAT", state().getString("reason"));
        assertEquals("ended", state().getString("phase"));
    }
}
