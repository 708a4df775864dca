/*
 * Tests the scan module's scan through callNative. scan builds ScanActivity from the intent the
 * module started, and tests first control the camera and its permission through Robolectric
 * shadows. A ZXing-encoded QR bitmap fed as camera frames through MediaSteps must resolve the
 * promise with its text and finish the screen. Other tests check the codes for a denied
 * permission, a back press and a camera that fails to open, and that rotation keeps the scan
 * pending.
 */
package tv.huan.mobile.xiaoyou.cast.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.tencent.mtt.hippy.HippyEngine;
import com.tencent.mtt.hippy.common.HippyMap;
import com.tencent.mtt.hippy.modules.PromiseImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

import app.load.AppHost;
import tv.huan.mobile.xiaoyou.cast.App;
import tv.huan.mobile.xiaoyou.cast.MediaSteps;
import tv.huan.mobile.xiaoyou.cast.ui.scan.ScanActivity;

/** ScanModule called as JS calls it; ScanActivity scans frames of the phone's back camera. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanModuleTest {
    private final App app = (App) RuntimeEnvironment.getApplication();
    private HippyEngine engine;
    private ActivityController<ScanActivity> screen;

    @Before
    public void setUp() {
        app.updateAgreedPolicy(true);
        engine = HippyEngine.create(new AppHost(null).createEngineInitParams());
        engine.initEngine((status, msg) -> { });
    }

    /** The JS call; the scanner screen it starts, as the system starts it. */
    private PromiseImpl scan() {
        PromiseImpl promise = engine.callNative("ScanModule", "scan", "[]");
        // setup runs the lifecycle through resume, so the permission check and camera opening
        // happen inside this call.
        screen = Robolectric.buildActivity(ScanActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        return promise;
    }

    /**
     * Registers camera 0 with a 90-degree orientation; tests that skip this have no camera to
     * open.
     */
    private static void backCamera() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
    }

    private static void settle(PromiseImpl promise) throws InterruptedException {
        // Polls every 10 ms for up to 5 s, with no final idle pass.
        for (long end = System.currentTimeMillis() + 5000; !promise.isSettled() && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String code(PromiseImpl promise) {
        assertTrue(promise.toString(), promise.isRejected());
        return ((HippyMap) promise.getValue()).getString("code");
    }

    @Test
    public void scanOfQrFrameResolvesItsText() throws Exception {
        backCamera();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        PromiseImpl promise = scan();
        // A 120x120 module matrix, drawn below as black pixels for set bits and white otherwise.
        BitMatrix bits = new QRCodeWriter().encode("tv:living-room", BarcodeFormat.QR_CODE, 120, 120);
        Bitmap qr = Bitmap.createBitmap(bits.getWidth(), bits.getHeight(), Bitmap.Config.ARGB_8888);
        for (int y = 0; y < bits.getHeight(); y++) {
            for (int x = 0; x < bits.getWidth(); x++) qr.setPixel(x, y, bits.get(x, y) ? Color.BLACK : Color.WHITE);
        }
        MediaSteps.showFrames(screen.get(), qr);
        // The promise is already resolved when showFrames returns, so no settle is needed.
        assertEquals("resolved: tv:living-room", promise.toString());
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void deniedCameraRejectsPermissionDenied() {
        PromiseImpl promise = scan();
        // Delivers a denial of the camera permission, as the system would after its prompt.
        screen.get().onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("PERMISSION_DENIED", code(promise));
    }

    @Test
    public void backPressRejectsCancelled() {
        PromiseImpl promise = scan();
        screen.get().onBackPressed();
        // The rest of the lifecycle runs after the back press, and the CANCELLED rejection is
        // checked once the screen is destroyed.
        screen.pause().stop().destroy();
        assertEquals("CANCELLED", code(promise));
    }

    @Test
    public void cameraThatFailsToOpenRejectsScanFailed() throws Exception {
        // Permission is granted but backCamera is not called, so no camera is registered and
        // opening it fails with SCAN_FAILED.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        PromiseImpl promise = scan();
        settle(promise);
        assertEquals("SCAN_FAILED", code(promise));
    }

    @Test
    public void rotationKeepsTheScanPending() {
        backCamera();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        PromiseImpl promise = scan();
        // With a camera and permission present, recreating the screen leaves the promise pending
        // instead of rejecting it.
        screen.recreate();
        assertEquals("pending", promise.toString());
    }
}
