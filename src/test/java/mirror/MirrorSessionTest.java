package mirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.os.Looper;

import com.tencent.mtt.hippy.HippyEngine;
import com.tencent.mtt.hippy.common.HippyArray;
import com.tencent.mtt.hippy.common.HippyMap;
import com.tencent.mtt.hippy.modules.PromiseImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.load.AppHost;
import tv.huan.mobile.xiaoyou.cast.App;
import tv.huan.mobile.xiaoyou.cast.CastSteps;
import tv.huan.mobile.xiaoyou.cast.ui.screen.RequestProjectionPermissionActivity;

/**
 * P2pMirrorModule and TvMirrorModule as JS calls them, against the signalling server and TV peer
 * stand-ins (stubs/servers): consent, start, the states up to streaming with the TV peer playing
 * the stream through the tunnel, getState, stop; the errors of a missing URL, a stale session and
 * a TV that never answers.
 */
@RunWith(RobolectricTestRunner.class)
public class MirrorSessionTest {
    private final App app = (App) RuntimeEnvironment.getApplication();
    /**
     * Reader threads of the TV peer process write to this list while the test thread reads it,
     * hence a copy-on-write list.
     */
    private final List<String> tvLines = new CopyOnWriteArrayList<>();
    /**
     * Every process started in a test, destroyed in tearDown.
     */
    private final List<Process> servers = new CopyOnWriteArrayList<>();
    private HippyEngine engine;
    /**
     * WebSocket URL of the signalling server for device tv1, built once the server has reported
     * its port.
     */
    private String url;

    @Before
    public void setUp() throws Exception {
        // The media server stand-in is one per test JVM, shared with ScreenPushTest (its web API
        // port); the tunnel carries RTSP port 8554 only.
        if (System.getProperty("zlmediakit.http.port") == null) {
            // A port the OS reports as free becomes the media server's HTTP port; the property is
            // set only once, so later tests in the same JVM reuse it.
            try (ServerSocket free = new ServerSocket(0)) {
                System.setProperty("zlmediakit.http.port", String.valueOf(free.getLocalPort()));
            }
        }
        System.setProperty("zlmediakit.rtsp.port", "8554");
        app.updateAgreedPolicy(true);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties link = new LinkProperties();
        link.addLinkAddress(new LinkAddress(InetAddress.getByName("192.168.1.20"), 24));
        shadowOf(connectivity).setLinkProperties(connectivity.getActiveNetwork(), link);
        engine = HippyEngine.create(new AppHost(null).createEngineInitParams());
        engine.initEngine((status, msg) -> { });
        // The signal server is started with port 0, and its first output line must hold the chosen
        // port as its second space-separated word; a line of the form word 40123 gives 40123.
        String port = server(new ArrayList<>(), "signal_server.py", "--port", "0").get(0).split(" ")[1];
        url = "ws://127.0.0.1:" + port + "/signal/tv1";
        // The TV peer connects to the same URL, and its output goes to tvLines for the tests to
        // inspect.
        server(tvLines, "tv_peer.py", url);
    }

    @After
    public void tearDown() {
        for (Process server : servers) server.destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts a stand-in server; its output lines go to [lines] (the first is waited for). */
    private List<String> server(List<String> lines, String... command) throws Exception {
        String[] full = new String[command.length + 1];
        // Each command runs as a python3 script in stubs/servers, with stderr merged into the
        // output read below.
        full[0] = "python3";
        System.arraycopy(command, 0, full, 1, command.length);
        Process process = new ProcessBuilder(full).directory(new File("stubs/servers")).redirectErrorStream(true).start();
        servers.add(process);
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        // Blocks until the first line arrives, so the caller continues only once the server has
        // printed; the line is null if the process exits first.
        lines.add(out.readLine());
        Thread reader = new Thread(() -> {
            try {
                // The rest of the output is copied in the background until the stream ends.
                for (String line; (line = out.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {
            }
        });
        // A daemon thread, so a process that keeps its output open cannot keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
        return lines;
    }

    private PromiseImpl call(String module, String method, String args) throws InterruptedException {
        PromiseImpl promise = engine.callNative(module, method, args);
        until(promise::isSettled, method + " " + promise);
        return promise;
    }

    private void until(java.util.function.BooleanSupplier condition, String what) throws InterruptedException {
        // The deadline is 20 seconds of wall time. Each pass sleeps 10 ms and also advances the
        // looper's clock by 10 ms, so timers posted on the main looper move with real time.
        for (long end = System.currentTimeMillis() + 20_000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            CastSteps.followServices(app);
        }
        // Checked once more after the loop, so a condition that turns true on the last pass still
        // passes.
        assertTrue(what, condition.getAsBoolean());
    }

    /** The system's capture dialog grants the consent screen that a call opened. */
    private PromiseImpl consent(String module, String method, String args) throws InterruptedException {
        PromiseImpl promise = engine.callNative(module, method, args);
        // The condition idles the looper itself, so the consent activity's start has been queued
        // before it is peeked.
        until(() -> { shadowOf(Looper.getMainLooper()).idle(); return shadowOf(app).peekNextStartedActivity() != null; }, "consent screen");
        Intent started = shadowOf(app).getNextStartedActivity();
        // The consent screen is built from the very intent the module started.
        Activity screen = Robolectric.buildActivity(RequestProjectionPermissionActivity.class, started).setup().get();
        // The result arrives as if from the capture dialog, with RESULT_OK and the granted data
        // from CastSteps.
        shadowOf(screen).receiveResult(screen.getSystemService(MediaProjectionManager.class).createScreenCaptureIntent(),
                Activity.RESULT_OK, CastSteps.grantedData());
        until(promise::isSettled, method + " " + promise);
        return promise;
    }

    private boolean tvGot(String text) {
        return tvLines.stream().anyMatch(line -> line.contains(text));
    }

    private boolean sent(String event, String text) {
        // Matches the exact event name and a substring of the params' string form, such as
        // "state":"STREAMING".
        return engine.getSentEvents().stream().anyMatch(e -> e.name.equals(event) && String.valueOf(e.params).contains(text));
    }

    /** The states of the pending analytics records of one attempt, in order. */
    private List<String> records(String attempt) throws InterruptedException {
        HippyArray all = (HippyArray) call("TvMirrorModule", "getPendingAnalytics", "[]").getValue();
        List<String> states = new ArrayList<>();
        for (int i = 0; i < all.size(); i++) {
            HippyMap record = (HippyMap) all.get(i);
            // Records of other attempts are skipped, and the order of getPendingAnalytics is kept.
            if (record.getString("attemptId").equals(attempt)) states.add(record.getString("state"));
        }
        return states;
    }

    @Test
    public void p2pSessionStreamsToTheTvPeerAndStops() throws Exception {
        // prepare opens the consent screen; consent() grants it, and the promise resolves with
        // granted true.
        HippyMap prepared = (HippyMap) consent("P2pMirrorModule", "prepare", "[{\"ownerId\":\"home\",\"audioEnabled\":false}]").getValue();
        assertEquals(true, prepared.get("granted"));

        PromiseImpl start = call("P2pMirrorModule", "start", "[{\"ownerId\":\"home\",\"profile\":{\"fps\":30,\"codec\":\"h264\"},"
                + "\"deviceId\":\"tv1\",\"traceId\":\"t1\",\"signalingUrl\":\"" + url + "\"}]");
        HippyMap started = (HippyMap) start.getValue();
        // start resolves while signalling is still under way; later states arrive as
        // onP2pMirrorEvent events.
        assertEquals("SIGNALING", started.getString("state"));

        until(() -> sent("onP2pMirrorEvent", "\"state\":\"STREAMING\""), "streaming event");
        // The regex needs a count starting with a digit from 1 to 9, so a line reporting 0 media
        // packets does not count.
        until(() -> tvLines.stream().anyMatch(line -> line.matches(".* [1-9][0-9]* media packets")), "media at the TV: " + tvLines);
        assertTrue(sent("onP2pMirrorEvent", "\"state\":\"CONNECTING\""));
        // getState is polled until it shows streaming with uplinkBytes above zero; an interrupt
        // counts as not yet.
        until(() -> { try {
            HippyMap state = (HippyMap) call("P2pMirrorModule", "getState", "[]").getValue();
            return state.getString("state").equals("STREAMING") && state.getLong("uplinkBytes") > 0;
        } catch (InterruptedException e) { return false; } }, "getState counts the bytes sent");

        // A stop from a different owner for the same session is refused with STALE_SESSION, and
        // the session keeps running, as the next stop shows.
        PromiseImpl foreign = call("P2pMirrorModule", "stop", "[{\"ownerId\":\"other\",\"sessionId\":\"" + started.getString("sessionId") + "\"}]");
        assertEquals("STALE_SESSION", ((HippyMap) foreign.getValue()).getString("code"));
        String stop = "[{\"ownerId\":\"home\",\"sessionId\":\"" + started.getString("sessionId") + "\",\"reason\":\"USER_STOPPED\"}]";
        HippyMap stopped = (HippyMap) call("P2pMirrorModule", "stop", stop).getValue();
        assertEquals("STOPPED", stopped.getString("state"));
        until(() -> tvGot("tunnel closed"), "tunnel closed at the TV");

        // Stopping the same session a second time is refused as stale.
        PromiseImpl stale = call("P2pMirrorModule", "stop", stop);
        assertEquals("STALE_SESSION", ((HippyMap) stale.getValue()).getString("code"));
    }

    @Test
    public void startWithoutSignalingUrlRejects() throws Exception {
        // With no signalingUrl in the request, both start and startScreenPush reject with
        // SIGNAL_LIMIT.
        PromiseImpl start = call("P2pMirrorModule", "start", "[{\"ownerId\":\"home\",\"profile\":{},\"deviceId\":\"tv1\",\"traceId\":\"t1\"}]");
        assertTrue(start.isRejected());
        assertEquals("SIGNAL_LIMIT", ((HippyMap) start.getValue()).getString("code"));
        PromiseImpl push = call("TvMirrorModule", "startScreenPush", "[{\"deviceId\":\"tv1\",\"deviceIp\":\"192.168.1.30\",\"devicePort\":9000,\"phoneIp\":\"192.168.1.20\"}]");
        assertEquals("SIGNAL_LIMIT", ((HippyMap) push.getValue()).getString("code"));
    }

    @Test
    public void tvScreenPushStreamsWithAnalyticsAndStops() throws Exception {
        // requestPermission resolves true once the consent screen is granted.
        assertEquals(true, consent("TvMirrorModule", "requestPermission", "[]").getValue());

        // Unlike P2P start, startScreenPush resolves here already in the streaming state, and its
        // sessionId is the attempt id used in the analytics records.
        PromiseImpl push = call("TvMirrorModule", "startScreenPush", "[{\"deviceId\":\"tv1\",\"deviceIp\":\"192.168.1.30\","
                + "\"devicePort\":9000,\"phoneIp\":\"192.168.1.20\",\"signalingUrl\":\"" + url + "\",\"v_stretch_fill\":true}]");
        HippyMap streaming = (HippyMap) push.getValue();
        assertEquals("STREAMING", streaming.getString("state"));
        String attempt = streaming.getString("sessionId");
        assertEquals(true, call("TvMirrorModule", "isScreenPushing", "[]").getValue());
        // The v_stretch_fill flag sent with the push is reported back by getDisplayState as mode
        // stretch.
        assertEquals("stretch", ((HippyMap) call("TvMirrorModule", "getDisplayState", "[]").getValue()).getString("mode"));
        // The TV peer is expected to log an RTSP 200 reply received through the tunnel.
        until(() -> tvGot("rtsp RTSP/1.0 200"), "the TV plays through the tunnel: " + tvLines);

        // One pending record for each state of this attempt, oldest first.
        assertEquals("[SIGNALING, CONNECTING, STREAMING]", records(attempt).toString());
        assertTrue(sent("onP2pMirrorAnalytics", "\"seq\":3"));
        // Acknowledging seq 2 is expected to drop the records up to and including it: with seq 1
        // to 3 on SIGNALING, CONNECTING and STREAMING, only STREAMING is left.
        call("TvMirrorModule", "acknowledgeAnalytics", "[{\"attemptId\":\"" + attempt + "\",\"seq\":2}]");
        assertEquals("[STREAMING]", records(attempt).toString());

        HippyMap stopped = (HippyMap) call("TvMirrorModule", "stop", "[{\"sessionId\":\"" + attempt + "\"}]").getValue();
        assertEquals("STOPPED", stopped.getString("state"));
        // A stop without a reason is reported as USER_STOPPED.
        assertEquals("USER_STOPPED", stopped.getString("reason"));
        assertEquals(false, call("TvMirrorModule", "isScreenPushing", "[]").getValue());
    }

    @Test
    public void screenPushWithNoTvAnsweringRejectsAndLeavesTheCaptureOff() throws Exception {
        // No TV peer listens on tv2, so signalling cannot complete.
        PromiseImpl push = call("TvMirrorModule", "startScreenPush", "[{\"deviceId\":\"tv2\",\"phoneIp\":\"192.168.1.20\","
                + "\"signalingUrl\":\"" + url.replace("tv1", "tv2") + "\"}]");
        assertTrue(push.isRejected());
        assertEquals("SIGNAL_FAILED", ((HippyMap) push.getValue()).getString("code"));
        HippyArray records = (HippyArray) call("TvMirrorModule", "getPendingAnalytics", "[]").getValue();
        // The newest record names this attempt, whose records are expected to be SIGNALING
        // followed by FAILED.
        HippyMap last = (HippyMap) records.get(records.size() - 1);
        assertEquals("[SIGNALING, FAILED]", records(last.getString("attemptId")).toString());
        // Capture is off after the failure.
        assertEquals(false, call("TvMirrorModule", "isScreenPushing", "[]").getValue());
    }
}
