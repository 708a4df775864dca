/*
 * Calls ScreenPushModule through a Hippy engine inside one Robolectric JVM, the way JS would. Each
 * test first answers the consent screen. It then checks the push through the media server's
 * registrations, its HTTP web API reached with PushSteps.http, the projection service's state, and
 * the events sent to JS. Native calls return promises that settle only while the main looper is
 * advanced, so call and consent both idle it. tearDown stops any projection so each test starts
 * without a push.
 */
package tv.huan.mobile.xiaoyou.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.projection.MediaProjectionManager;
import android.os.Looper;
import android.util.Base64;
import android.widget.FrameLayout;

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
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import app.load.AppHost;
import app.mirror.ProjectionManager;
import tv.huan.mobile.xiaoyou.cast.mirror.ScreenProjectionService;
import tv.huan.mobile.xiaoyou.cast.ui.screen.RequestProjectionPermissionActivity;
import tv.huan.mobile.xiaoyou.cast.ui.view.StreamPreview;
import webapi.MediaServer;

/** ScreenPushModule as JS calls it: consent, the push to the phone's media server, its web API, update, stop and a StreamPreview's preview. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PushSteps.ParcelledResultReceiver.class)
public class ScreenPushTest {
    // The one media server stand-in of the test JVM: its web API port is chosen by the first test
    // class that starts it (MirrorSessionTest too); RTSP stays on 8554, the only port the mirror
    // tunnel carries.
    private static final int HTTP_PORT = Integer.getInteger("zlmediakit.http.port", freePort());
    private static final int RTSP_PORT = 8554;
    private final App app = (App) RuntimeEnvironment.getApplication();
    private HippyEngine engine;

    @Before
    public void setUp() {
        // HTTP_PORT reads this property when the class loads, so a port set by an earlier class is
        // reused and written back unchanged.
        System.setProperty("zlmediakit.http.port", String.valueOf(HTTP_PORT));
        System.setProperty("zlmediakit.rtsp.port", String.valueOf(RTSP_PORT));
        app.updateAgreedPolicy(true);
        // Each test gets a fresh engine, so getSentEvents holds only that test's events.
        engine = HippyEngine.create(new AppHost(null).createEngineInitParams());
        engine.initEngine((status, msg) -> { });
    }

    @After
    public void tearDown() {
        // Stops any push a test left running, even after a failed assertion. The idle lets the
        // stop's posted work finish before the next test.
        ProjectionManager.Companion.getInstance().stopProjection();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int freePort() {
        // Port 0 lets the system pick a free port. The socket is closed on return so the media
        // server can bind that port later.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private PromiseImpl call(String method, String args) throws InterruptedException {
        PromiseImpl promise = engine.callNative("ScreenPushModule", method, args);
        // Polls for up to 15 seconds. Each round lets 10 ms of real time pass for the module's
        // background work and advances the looper by the same amount. An unsettled promise then
        // fails the test, with the promise's text in the message.
        for (long end = System.currentTimeMillis() + 15_000; !promise.isSettled() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue(method + " " + promise, promise.isSettled());
        return promise;
    }

    /** The system's capture dialog answers the consent screen that requestPermission opened. */
    private Object consent(boolean grant) throws InterruptedException {
        // The promise stays pending until the permission screen reports back, so its value is read
        // only after the result is delivered.
        PromiseImpl promise = engine.callNative("ScreenPushModule", "requestPermission", "[]");
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(RequestProjectionPermissionActivity.class.getName(), started.getComponent().getClassName());
        // Robolectric only queues activity starts, so the test builds the permission screen itself
        // from the queued intent.
        Activity screen = Robolectric.buildActivity(RequestProjectionPermissionActivity.class, started).setup().get();
        // Answers the capture intent with either RESULT_OK and CastSteps' grant data, or
        // RESULT_CANCELED and no data.
        shadowOf(screen).receiveResult(screen.getSystemService(MediaProjectionManager.class).createScreenCaptureIntent(),
                grant ? Activity.RESULT_OK : Activity.RESULT_CANCELED, grant ? CastSteps.grantedData() : null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        // The value the module resolved with. The tests expect true for a grant and false for a
        // refusal.
        return promise.getValue();
    }

    private JSONObject webApi(String body) throws Exception {
        // Every web API action is a JSON POST to the single generalWebApi endpoint.
        String reply = PushSteps.http("POST", "http://127.0.0.1:" + HTTP_PORT + "/index/api/generalWebApi", body);
        assertTrue(reply, reply.startsWith("200 "));
        // The reply has the form "status body", so a 200 reply's JSON starts at index 4, as in
        // "200 {...}".
        return new JSONObject(reply.substring(4));
    }

    /** Width x height carried by the stream's SPS that GetStreamInfo reports. */
    private String spsSize() throws Exception {
        JSONObject info = webApi("{\"action\":\"GetStreamInfo\"}");
        assertEquals(0, info.getInt("code"));
        ByteBuffer sps = ByteBuffer.wrap(Base64.decode(info.getJSONObject("data").getString("sps"), Base64.NO_WRAP));
        // Reads two big-endian ints from the decoded bytes, at offsets 1 and 5. For example, any
        // first byte followed by 00 00 03 56 00 00 01 E0 gives 854x480.
        return sps.getInt(1) + "x" + sps.getInt(5);
    }

    private static boolean registered(String stream) {
        // Looks the stream up under the rtsp schema, an empty second argument, and app live.
        return MediaServer.getLazyInstance().getValue().isRegistered("rtsp", "", "live", stream);
    }

    @Test
    public void pushRegistersOnTheMediaServerAndUpdatesReachGetStreamInfo() throws Exception {
        assertEquals(true, consent(true));

        // Asks for 854x480, and the SPS check below confirms the stream carries that size.
        PromiseImpl start = call("startScreenPush", "[{\"app\":\"live\",\"stream\":\"s1\",\"port\":" + RTSP_PORT + ",\"v_width\":854,\"v_height\":480}]");

        // A successful start resolves with an empty map.
        assertEquals("{}", start.getValue().toString());
        assertTrue(registered("s1"));
        assertTrue(ScreenProjectionService.isRunning());
        assertEquals(true, call("isScreenPushing", "[]").getValue());
        assertEquals("854x480", spsSize());
        call("updateScreenPushParams", "[{\"v_width\":1280,\"v_height\":720}]");
        // The update takes effect later, so the SPS is polled for up to five seconds before the
        // assertion.
        for (long end = System.currentTimeMillis() + 5000; !spsSize().equals("1280x720") && System.currentTimeMillis() < end; ) Thread.sleep(50);
        assertEquals("1280x720", spsSize());
    }

    @Test
    public void stopScreenPushStopsTheServiceAndTheStream() throws Exception {
        consent(true);
        call("startScreenPush", "[{\"app\":\"live\",\"stream\":\"s2\",\"port\":" + RTSP_PORT + "}]");

        // Only checks that the stop was not rejected. The idle then flushes the service stop.
        assertFalse(call("stopScreenPush", "[]").isRejected());
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(ScreenProjectionService.isRunning());
        assertEquals(false, call("isScreenPushing", "[]").getValue());
        // Unregistration can lag behind the stop, so it is polled for up to three seconds.
        for (long end = System.currentTimeMillis() + 3000; registered("s2") && System.currentTimeMillis() < end; ) Thread.sleep(20);
        assertFalse(registered("s2"));
        // With no stream left, GetStreamInfo answers with code -500.
        assertEquals(-500, webApi("{\"action\":\"GetStreamInfo\"}").getInt("code"));
    }

    @Test
    public void pendingStreamAnswersPendingUntilTheTvStartsIt() throws Exception {
        consent(true);
        call("startScreenPush", "[{\"app\":\"live\",\"stream\":\"s3\",\"port\":" + RTSP_PORT + ",\"pending\":true}]");
        String players = "http://127.0.0.1:" + HTTP_PORT + "/index/api/getMediaPlayerList?schema=rtsp&app=live&stream=s3";

        // Before the TV starts it, the pending stream is unregistered and the player list answers
        // with code 102.
        assertEquals(102, new JSONObject(PushSteps.http("GET", players, null).substring(4)).getInt("code"));
        assertFalse(registered("s3"));

        // StartPendingStream resolves with data true and registers the stream. After that the
        // player list answers with code 0.
        assertEquals(true, webApi("{\"action\":\"StartPendingStream\",\"data\":{\"stream\":\"s3\"}}").get("data"));
        assertTrue(registered("s3"));
        assertEquals(0, new JSONObject(PushSteps.http("GET", players, null).substring(4)).getInt("code"));
        // Reboot, sent over the same web API, answers with code -300.
        assertEquals(-300, webApi("{\"action\":\"Reboot\"}").getInt("code"));
    }

    @Test
    public void systemStopAndVisibilityReachJsAsEvents() throws Exception {
        consent(true);
        call("startScreenPush", "[{\"app\":\"live\",\"stream\":\"s4\",\"port\":" + RTSP_PORT + "}]");

        // CastSteps.run gets a null activity and its own two-token list. hidden is sent before
        // stop, and the events are checked in that same order.
        CastSteps.run(null, Arrays.asList("projection", "hidden"), 0);
        shadowOf(Looper.getMainLooper()).idle();
        CastSteps.run(null, Arrays.asList("projection", "stop"), 0);
        shadowOf(Looper.getMainLooper()).idle();

        // Indexes 0 and 1 depend on setUp's fresh engine and on no earlier event in this test.
        HippyEngine.SentEvent visibility = engine.getSentEvents().get(0);
        assertEquals("onVisibilityChanged", visibility.name);
        assertEquals(false, ((HippyMap) visibility.params).get("visible"));
        assertEquals("onStopPushFromUserManual", engine.getSentEvents().get(1).name);
        assertFalse(ScreenProjectionService.isRunning());
    }

    @Test
    public void withoutConsentOrAppTheStartGetsTheCodesErrors() throws Exception {
        // A refused consent resolves false.
        assertEquals(false, consent(false));

        PromiseImpl start = call("startScreenPush", "[{\"app\":\"live\",\"stream\":\"s5\"}]");
        PromiseImpl noApp = call("startScreenPush", "[{\"stream\":\"s5\"}]");

        // The errors come back as the promise value, a HippyMap holding code and message. Without
        // a grant the code is -1003, and without app the code is -1.
        assertEquals(-1003, ((HippyMap) start.getValue()).get("code"));
        assertEquals("app is null", ((HippyMap) noApp.getValue()).get("message"));
        assertEquals(-1, ((HippyMap) noApp.getValue()).get("code"));
    }

    @Test
    public void aStreamPreviewsSurfaceBecomesThePushsPreview() throws Exception {
        consent(true);
        call("startScreenPush", "[{\"app\":\"live\",\"stream\":\"s6\",\"port\":" + RTSP_PORT + "}]");
        // A plain host activity gives the preview a window and a parent.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        activity.setContentView(parent);
        StreamPreview preview = new StreamPreview(activity, null);
        parent.addView(preview);

        // Called directly, with texture name 0 and a size of 640x360, rather than waiting for a
        // real surface.
        preview.onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
        shadowOf(Looper.getMainLooper()).idle();

        // The service's preview target, reached through the bind that ProjectionManager made.
        Object bound = ReflectionHelpers.getField(Shadow.extract(ShadowInstrumentation.getInstrumentation()), "realBoundServices");
        // The bound service instance is taken from Robolectric's internal bound-service records by
        // field name, keyed by the service's ComponentName.
        Map<ComponentName, Object> records = ReflectionHelpers.getField(bound, "records");
        ScreenProjectionService service = ReflectionHelpers.getField(records.get(new ComponentName(app, ScreenProjectionService.class)), "service");
        // The capture target takes the preview's size, 640x360.
        assertEquals(640, service.capturer.target.getWidth());
        assertEquals(360, service.capturer.target.getHeight());
        assertNotNull(service.capturer.surface);
        // Removing the view from its parent clears its surface.
        parent.removeView(preview);
        assertNull(preview.surface);
    }
}
