package tv.huan.mobile.xiaoyou.cast.ui.view;

import static org.junit.Assert.assertEquals;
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
import android.view.View;
import android.widget.FrameLayout;

import com.tencent.mtt.hippy.HippyEngine;
import com.tencent.mtt.hippy.modules.PromiseImpl;

import org.junit.After;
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
import java.time.Duration;
import java.util.Map;

import app.load.AppHost;
import app.mirror.ActiveStateNotifier;
import app.mirror.PreviewSurfaceController;
import app.mirror.ProjectionManager;
import tv.huan.mobile.xiaoyou.cast.App;
import tv.huan.mobile.xiaoyou.cast.CastSteps;
import tv.huan.mobile.xiaoyou.cast.PushSteps;
import tv.huan.mobile.xiaoyou.cast.mirror.ScreenProjectionService;
import tv.huan.mobile.xiaoyou.cast.ui.screen.RequestProjectionPermissionActivity;

/** StreamPreview hands its surface to the running screen push as its preview, and sizes itself 16:9 unless cropped. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PushSteps.ParcelledResultReceiver.class)
public class StreamPreviewTest {
    private final App app = (App) RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        ActiveStateNotifier.INSTANCE.setActive(false);
        ProjectionManager.Companion.getInstance().stopProjection();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static void settle(PromiseImpl promise) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15_000; !promise.isSettled() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue(promise.toString(), promise.isSettled());
    }

    /** The preview target of the bound ScreenProjectionService. */
    private PreviewSurfaceController capturer() {
        Object bound = ReflectionHelpers.getField(Shadow.extract(ShadowInstrumentation.getInstrumentation()), "realBoundServices");
        Map<ComponentName, Object> records = ReflectionHelpers.getField(bound, "records");
        ScreenProjectionService service = ReflectionHelpers.getField(records.get(new ComponentName(app, ScreenProjectionService.class)), "service");
        return service.capturer;
    }

    @Test
    public void itsSurfaceBecomesThePreviewOfTheRunningPush() throws Exception {
        System.setProperty("zlmediakit.http.port", String.valueOf(freePort()));
        int rtsp = freePort();
        System.setProperty("zlmediakit.rtsp.port", String.valueOf(rtsp));
        app.updateAgreedPolicy(true);
        HippyEngine engine = HippyEngine.create(new AppHost(null).createEngineInitParams());
        engine.initEngine((status, msg) -> { });
        PromiseImpl consent = engine.callNative("ScreenPushModule", "requestPermission", "[]");
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(RequestProjectionPermissionActivity.class, started).setup().get();
        shadowOf(screen).receiveResult(screen.getSystemService(MediaProjectionManager.class).createScreenCaptureIntent(),
                Activity.RESULT_OK, CastSteps.grantedData());
        settle(consent);
        settle(engine.callNative("ScreenPushModule", "startScreenPush", "[{\"app\":\"live\",\"stream\":\"p1\",\"port\":" + rtsp + "}]"));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        StreamPreview preview = new StreamPreview(activity, null);
        FrameLayout parent = new FrameLayout(activity);
        activity.setContentView(parent);
        parent.addView(preview);
        preview.onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
        shadowOf(Looper.getMainLooper()).idle();

        PreviewSurfaceController capturer = capturer();
        assertEquals(640, capturer.target.getWidth());
        assertEquals(360, capturer.target.getHeight());
        assertNotNull(capturer.surface);

        parent.removeView(preview);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(preview.surface);
    }

    @Test
    public void heightIsSixteenByNineUnlessCroppedWithAParentHeight() {
        StreamPreview preview = new StreamPreview(Robolectric.buildActivity(Activity.class).setup().get(), null);
        int width = View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY);
        int height = View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST);

        preview.measure(width, height);
        assertEquals(607, preview.getMeasuredHeight());

        ActiveStateNotifier.INSTANCE.setActive(true);
        preview.measure(width, height);
        assertEquals(2000, preview.getMeasuredHeight());
    }
}
