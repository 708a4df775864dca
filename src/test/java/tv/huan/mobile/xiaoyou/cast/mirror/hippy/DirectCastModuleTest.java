/*
 * Tests the DirectCastModule native module through a Hippy engine and through the
 * PrilaNexPhoneActivity screen, against a Python receiver process. Each test gets a fresh engine
 * and cleared projection data. Tests that cast start the receiver on a free port, collect its
 * output into the tv buffer on a daemon thread, and poll with await until the expected text shows
 * up in that log or in the engine's sent events. Consent is given by opening the permission screen
 * and feeding it a granted screen-capture result, and it is needed before startScreenPush can
 * push. The receiver process is destroyed after each test.
 */
package tv.huan.mobile.xiaoyou.cast.mirror.hippy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Looper;
import android.provider.Settings;

import com.tencent.mtt.hippy.HippyEngine;
import com.tencent.mtt.hippy.common.HippyMap;
import com.tencent.mtt.hippy.modules.PromiseImpl;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.load.AppHost;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import projection.ProjectionState;
import tv.huan.mobile.xiaoyou.cast.App;
import tv.huan.mobile.xiaoyou.cast.CastSteps;
import tv.huan.mobile.xiaoyou.cast.R;
import tv.huan.mobile.xiaoyou.cast.mirror.hippy.screen.PrilaNexPermissionActivity;
import tv.huan.mobile.xiaoyou.cast.ui.screen.PrilaNexPhoneActivity;

/** The direct cast module and its test screen, against the TV receiver stand-in (stubs/servers/cast_receiver.py). */
@RunWith(RobolectricTestRunner.class)
public class DirectCastModuleTest {
    private final App app = (App) RuntimeEnvironment.getApplication();
    /**
     * A StringBuffer, because the reader thread appends to it while the test thread searches it.
     */
    private final StringBuffer tv = new StringBuffer();
    private HippyEngine engine;
    private Process receiver;
    private int port;

    @Before
    public void setUp() {
        app.updateAgreedPolicy(true);
        // A new engine per test, so the events checked by sent() come only from the current test.
        engine = HippyEngine.create(new AppHost(null).createEngineInitParams());
        engine.initEngine((status, msg) -> { });
        // Cleared at the start of every test, so a test that needs consent must obtain it itself
        // through consent().
        ProjectionState.setData(null);
        CastSteps.phone();
    }

    @After
    public void tearDown() {
        // receiver stays null in tests that never start one.
        if (receiver != null) receiver.destroy();
    }

    private void startReceiver(String... options) throws Exception {
        // Binding port 0 yields a free port. The socket is closed at once so the receiver process
        // can bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        String[] base = {"python3", "stubs/servers/cast_receiver.py", "--port", String.valueOf(port), "--fallback-port", "0", "--no-wake"};
        String[] cmd = new String[base.length + options.length];
        System.arraycopy(base, 0, cmd, 0, base.length);
        // Options given by the caller are placed after the base arguments.
        System.arraycopy(options, 0, cmd, base.length, options.length);
        // stderr is merged into stdout, so the single reader thread sees all of the receiver's
        // output.
        receiver = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(receiver.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) tv.append(line).append('\n');
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        // Blocks until the receiver prints "listening". After 5 s it fails the test and shows the
        // log so far.
        await(() -> tv.indexOf("listening") >= 0, 5000);
    }

    /** Lets the main looper, time and background work go on, running started services as the system would. */
    private void await(BooleanSupplier done, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // The condition is checked before each pass. Each pass sleeps 10 ms of real time for
        // background threads, advances the main looper by 10 ms, then lets CastSteps run any
        // services that were started.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            CastSteps.followServices(app);
        }
        // Checked once more after the loop, so a condition met during the last pass still counts.
        // On failure the message carries the receiver log.
        assertTrue("timed out; receiver log:\n" + tv, done.getAsBoolean());
    }

    private PromiseImpl call(String method, String args) throws InterruptedException {
        // callNative returns at once; await keeps the looper going until the promise settles or 5
        // s pass.
        PromiseImpl promise = engine.callNative("DirectCastModule", method, args);
        await(promise::isSettled, 5000);
        return promise;
    }

    private boolean sent(String event) {
        // Matches on each event's string form, so any event whose text contains the fragment
        // counts.
        return engine.getSentEvents().stream().anyMatch(e -> e.toString().contains(event));
    }

    /** requestPermission: the consent screen opens and the system's grant resolves the call. */
    private void consent() throws Exception {
        PromiseImpl promise = engine.callNative("DirectCastModule", "requestPermission", "[]");
        // The module starts the consent screen. Its intent is taken from the application's started
        // activities, and the screen is built with it.
        Intent started = shadowOf(app).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(PrilaNexPermissionActivity.class, started).setup().get();
        // The screen receives RESULT_OK with CastSteps' granted data for the capture request, as
        // if the user had agreed.
        shadowOf(screen).receiveResult(app.getSystemService(MediaProjectionManager.class).createScreenCaptureIntent(),
                Activity.RESULT_OK, CastSteps.grantedData());
        await(promise::isSettled, 2000);
        assertEquals(true, promise.getValue());
    }

    @Test
    public void castsTheScreenToTheReceiver() throws Exception {
        startReceiver();
        consent();
        call("startScreenPush", "[{\"targetHost\":\"127.0.0.1:" + port + "\"}]");
        // Waits for the receiver to report its first video key frame, a 1920x1080 SPS, a first
        // audio packet of 3840 bytes, and that it is receiving video.
        await(() -> tv.indexOf("video key frame #1 size=") >= 0 && tv.indexOf("sps=1920x1080") >= 0
                && tv.indexOf("audio packet #1 type=1 size=3840") >= 0 && tv.indexOf("receiving video") >= 0, 10000);
        assertEquals("connected", call("getCastStatus", "[]").getValue());

        // -90 is the same turn as 270: the picture is sent upright-tall.
        call("updateScreenPushParams", "[{\"v_rotation\":-90,\"v_stretch_fill\":true}]");
        // The turned picture shows up as a later SPS with width and height swapped.
        await(() -> tv.indexOf("sps=1080x1920") >= 0, 5000);

        call("stopScreenPush", "[]");
        // The stop is checked on both sides: the engine sent onStopPushFromUserManual, and the
        // receiver closed the video link.
        await(() -> sent("onStopPushFromUserManual") && tv.indexOf("video link closed") >= 0, 5000);
        assertEquals(false, call("isScreenPushing", "[]").getValue());
        // The summary's TV figures come from the receiver's health reports.
        StringBuilder report = new StringBuilder();
        ShadowLog.getLogsForTag("CastSummaryReport").forEach(item -> report.append(item.msg).append('\n'));
        // The regex fails the test if the summary log reports any of average receive kbps, average
        // render fps or total video bytes as zero.
        assertTrue(report.toString(), report.indexOf("tv_metrics") >= 0 && !report.toString()
                .matches("(?s).*(avg_recv_kbps\\)\": \"0\\.00|avg_render_fps\\)\": \"0\\.00|接收视频总大小 \\(total_video_bytes\\)\": \"0 ).*"));
    }

    @Test
    public void p2pCastRetriesTheConnectAndNegotiatesWithTheGroupOwner() throws Exception {
        // The owner's address comes bare, so negotiation takes the code's port; the LAN host is a dead port.
        startReceiver("--port", "27181");
        consent();
        // A peer named TV is announced, then a fail step with argument 2 is given. The await below
        // then expects a connect_request failure=2 event followed by a success, so the module must
        // try the connect again.
        CastSteps.p2p(app, List.of("p2p", "peer", "TV", "02:11:22:33:44:55"), 0);
        CastSteps.p2p(app, List.of("p2p", "fail", "2"), 0);
        call("startScreenPush", "[{\"targetHost\":\"127.0.0.1:9\",\"enableP2p\":true,\"enableAudio\":false}]");
        await(() -> sent("connect_request | failure=2") && sent("connect_request | success"), 5000);
        CastSteps.p2p(app, List.of("p2p", "group", "127.0.0.1"), 0);
        await(() -> tv.indexOf("video key frame #1") >= 0, 10000);
        call("stopScreenPush", "[]");
    }

    @Test
    public void startWithoutConsentIsRejected() throws Exception {
        // No consent() here. With the projection data cleared in setUp, the call is rejected with
        // this message.
        PromiseImpl promise = call("startScreenPush", "[{\"targetHost\":\"127.0.0.1\"}]");
        assertTrue(promise.isRejected());
        assertEquals("Please call requestPermission first", promise.getValue());
    }

    @Test
    public void startWithoutTargetHostResolvesCodeMinusOne() throws Exception {
        // A missing targetHost resolves rather than rejects, with code -1 and the reason. It does
        // so even without consent, so this check comes first.
        PromiseImpl promise = call("startScreenPush", "[{\"enableAudio\":false}]");
        assertFalse(promise.isRejected());
        assertEquals("{\"code\":-1,\"message\":\"targetHost is null\"}", promise.getValue().toString());
    }

    @Test
    public void refusingReceiverEndsTheCastWithTheError() throws Exception {
        startReceiver("--refuse");
        consent();
        call("startScreenPush", "[{\"targetHost\":\"127.0.0.1:" + port + "\",\"enableAudio\":false}]");
        // Waits up to 20 s for the negotiation failure event that carries the receiver's
        // rejection.
        await(() -> sent("信令协商失败: TV rejected"), 20000);
        // The error is logged just before the session winds down to idle.
        await(() -> "idle".equals(engine.callNative("DirectCastModule", "getCastStatus", "[]").getValue()), 5000);
        // Splitting on the request path gives one more piece than there are matches, so exactly 10
        // POST /cast/request lines must be in the log before the module gives up.
        assertTrue(tv.toString(), tv.toString().split("POST /cast/request").length - 1 == 10);
    }

    @Test
    public void wakeUpSendsStartEsToThePrimaryPort() throws Exception {
        // The wake command is expected on UDP port 52358 of the given IP, not on port 27181 named
        // in the call. receive waits up to 3 s, then throws.
        try (DatagramSocket tvPort = new DatagramSocket(52358, InetAddress.getByName("127.0.0.1"))) {
            tvPort.setSoTimeout(3000);
            PromiseImpl promise = call("wakeUpTv", "[{\"ip\":\"127.0.0.1\",\"port\":27181,\"deviceId\":\"tv-1\",\"phoneIp\":\"10.0.0.2\"}]");
            assertTrue(promise.toString(), !promise.isRejected());
            DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
            tvPort.receive(packet);
            JSONObject command = new JSONObject(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
            assertEquals("start_es", command.getString("action"));
            assertEquals("tv-1", command.getJSONObject("args").getString("deviceId"));
        }
    }

    @Test
    public void pcManifestIsRead() throws Exception {
        try (MockWebServer pc = new MockWebServer()) {
            // A single canned manifest. The module must fetch /manifest and return name,
            // signalingPort and available from capabilities.cast as one flat map.
            pc.enqueue(new MockResponse().setBody("{\"name\":\"Study PC\",\"platform\":\"windows\",\"bindIp\":\"127.0.0.1\","
                    + "\"capabilities\":{\"cast\":{\"available\":true,\"signalingPort\":27190,\"signalingPath\":\"/cast/request\"}}}"));
            pc.start();
            PromiseImpl promise = call("getPcManifest", "[{\"ip\":\"127.0.0.1\",\"port\":" + pc.getPort() + "}]");
            HippyMap manifest = (HippyMap) promise.getValue();
            assertEquals("/manifest", pc.takeRequest().getPath());
            assertEquals("Study PC", manifest.getString("name"));
            assertEquals(27190, manifest.getInt("signalingPort"));
            assertEquals(true, manifest.getBoolean("available"));
        }
    }

    @Test
    public void pcManifestNeedsAnAddress() throws Exception {
        // An empty ip is rejected before any request is made.
        PromiseImpl promise = call("getPcManifest", "[{\"ip\":\"\"}]");
        assertTrue(promise.isRejected());
        assertEquals("ip 不能为空", promise.getValue());
    }

    @Test
    public void pcSearchReportsOnlyCastReceivers() throws Exception {
        // The search starts first, then the nsd steps report two services found and one lost. Only
        // the service whose pkg is tv.huan.xiaoyou.cast.pc yields onPcDeviceFound, with platform
        // pc, and its loss yields onPcDeviceLost.
        call("searchPcDevices", "[]");
        CastSteps.nsd(app, List.of("nsd", "found", "_dradelor._udp", "Study PC", "127.0.0.1", "27190", "pkg=tv.huan.xiaoyou.cast.pc"), 0);
        CastSteps.nsd(app, List.of("nsd", "found", "_dradelor._udp", "Printer", "127.0.0.1", "631", "pkg=com.other"), 0);
        CastSteps.nsd(app, List.of("nsd", "lost", "_dradelor._udp", "Study PC"), 0);
        String events = engine.getSentEvents().toString();
        assertTrue(events, events.contains("onPcDeviceFound {\"name\":\"Study PC\",\"ip\":\"127.0.0.1\",\"port\":27190,\"platform\":\"pc\"}"));
        assertTrue(events, !events.contains("Printer") && events.contains("onPcDeviceLost {\"name\":\"Study PC\""));
    }

    @Test
    public void remoteControlStatusReadsTheSystemSettings() throws Exception {
        // The accessibility list holds the app's MirrorControlService after another service, so it
        // must be found among the colon-separated entries. The input-method list holds only
        // another app's IME.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.other/.Svc:" + app.getPackageName() + "/.mirror.control.MirrorControlService");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_INPUT_METHODS, "com.other/.Ime");
        HippyMap status = (HippyMap) call("getRemoteControlStatus", "[]").getValue();
        assertEquals(true, status.getBoolean("accessibilityEnabled"));
        assertEquals(false, status.getBoolean("imeEnabled"));
    }

    @Test
    public void testScreenCastsFromItsButton() throws Exception {
        startReceiver();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The screen takes the receiver address from the TARGET_HOST extra.
        Intent intent = new Intent(app, PrilaNexPhoneActivity.class).putExtra("TARGET_HOST", "127.0.0.1:" + port);
        Activity screen = Robolectric.buildActivity(PrilaNexPhoneActivity.class, intent).setup().get();
        screen.findViewById(R.id.start_button).performClick();
        shadowOf(screen).receiveResult(app.getSystemService(MediaProjectionManager.class).createScreenCaptureIntent(),
                Activity.RESULT_OK, CastSteps.grantedData());
        // On this path the receiver must log the key frame as arriving over UDP.
        await(() -> tv.indexOf("(udp): video key frame #1") >= 0, 10000);
        screen.findViewById(R.id.stop_button).performClick();
        // The stop button must make the receiver close its control link.
        await(() -> tv.indexOf("control link closed") >= 0, 5000);
    }

    @Test
    public void castStartedRightAfterAStopGoesOn() throws Exception {
        startReceiver();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Intent intent = new Intent(app, PrilaNexPhoneActivity.class).putExtra("TARGET_HOST", "127.0.0.1:" + port);
        Activity screen = Robolectric.buildActivity(PrilaNexPhoneActivity.class, intent).setup().get();
        // The same capture intent serves both starts.
        Intent capture = app.getSystemService(MediaProjectionManager.class).createScreenCaptureIntent();
        screen.findViewById(R.id.start_button).performClick();
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, CastSteps.grantedData());
        await(() -> tv.toString().contains("video key frame #1 ")
                && "connected".equals(engine.callNative("DirectCastModule", "getCastStatus", "[]").getValue()), 10000);

        // The second start comes before the first session's stop has been reported.
        screen.findViewById(R.id.stop_button).performClick();
        screen.findViewById(R.id.start_button).performClick();
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, CastSteps.grantedData());
        // Two first key frames mean two sessions reached the receiver, and the status must read
        // connected again after the second start.
        await(() -> tv.toString().split("video key frame #1 ").length - 1 == 2
                && "connected".equals(engine.callNative("DirectCastModule", "getCastStatus", "[]").getValue()), 10000);
        screen.findViewById(R.id.stop_button).performClick();
        // Both sessions must end with the receiver closing a control link.
        await(() -> tv.toString().split("control link closed").length - 1 == 2, 5000);
    }
}
