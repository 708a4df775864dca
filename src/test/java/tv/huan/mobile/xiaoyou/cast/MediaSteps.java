package tv.huan.mobile.xiaoyou.cast;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import androidx.test.platform.app.InstrumentationRegistry;

import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.Size;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.List;

/**
 * The run command's steps for the system's picker, the camera and the back key: the parts of the
 * phone that the picker and scanner screens talk to.
 */
public final class MediaSteps {
    private MediaSteps() {
    }

    /** Runs the step at args[i]; returns the index of its last argument. */
    static int run(Activity current, List<String> args, int i) throws Exception {
        switch (args.get(i)) {
            case "picker":
                answerPicker(current, args.get(++i));
                break;
            case "camera":
                System.out.println("[run] camera: " + showFrames(current, BitmapFactory.decodeFile(args.get(++i))) + " frames shown");
                break;
            case "back":
                back(current);
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + args.get(i));
        }
        return i;
    }

    /**
     * The system picker answers the screen's last request: "cancel", or the given files
     * (comma separated) as content:// uris of the files' provider (OtherAppFiles).
     */
    public static void answerPicker(Activity current, String files) {
        ShadowActivity.IntentForResult request = shadowOf(current).getNextStartedActivityForResult();
        if ("cancel".equals(files)) {
            shadowOf(current).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
            return;
        }
        Robolectric.buildContentProvider(OtherAppFiles.class).create(OtherAppFiles.AUTHORITY);
        Intent data = new Intent();
        ClipData clip = null;
        for (String path : files.split(",")) {
            Uri uri = new Uri.Builder().scheme("content").authority(OtherAppFiles.AUTHORITY).path(new File(path).getAbsolutePath()).build();
            if (data.getData() == null) {
                data.setData(uri);
                clip = new ClipData("picked", new String[]{"*/*"}, new ClipData.Item(uri));
            } else {
                clip.addItem(new ClipData.Item(uri));
            }
        }
        if (clip.getItemCount() > 1) data.setClipData(clip);
        shadowOf(current).receiveResult(request.intent, Activity.RESULT_OK, data);
    }

    /**
     * The back camera streams what it sees while the user holds the picture inside the scanner's
     * frame: the system gives the preview its surface once the camera is set up, then a frame
     * (NV21, in the sensor's orientation) goes to each preview request until the screen finishes
     * or 10 s pass. Returns the frames shown.
     */
    public static int showFrames(Activity scanner, Bitmap picture) throws InterruptedException {
        BarcodeView view = find(scanner.getWindow().getDecorView(), BarcodeView.class);
        int shown = 0;
        boolean surfaced = false;
        for (long end = System.currentTimeMillis() + 10_000; !scanner.isFinishing() && System.currentTimeMillis() < end; pump(100)) {
            if (view.getPreviewSize() == null) continue;
            if (!surfaced) {
                SurfaceView surface = find(view, SurfaceView.class);
                if (surface != null) {
                    SurfaceHolder holder = surface.getHolder();
                    for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
                        callback.surfaceCreated(holder);
                        callback.surfaceChanged(holder, PixelFormat.RGBX_8888, surface.getWidth(), surface.getHeight());
                    }
                } else {
                    TextureView texture = find(view, TextureView.class);
                    SurfaceTexture st = new SurfaceTexture(0);
                    texture.setSurfaceTexture(st);
                    texture.getSurfaceTextureListener().onSurfaceTextureAvailable(st, texture.getWidth(), texture.getHeight());
                }
                surfaced = true;
                continue;
            }
            if (!view.isPreviewActive()) continue;
            Object manager = ReflectionHelpers.getField(view.getCameraInstance(), "cameraManager");
            Camera camera = ReflectionHelpers.getField(manager, "camera");
            ((ShadowCamera) Shadow.extract(camera)).invokePreviewCallback(
                    frame(picture, view.getPreviewSize(), view.getPreviewFramingRect(), view.getCameraInstance().getCameraRotation()));
            shown++;
        }
        return shown;
    }

    /** The preview frame: a grey scene with the picture fitted into the framing rect, turned back to the sensor's orientation. */
    static byte[] frame(Bitmap picture, Size preview, Rect framing, int rotation) {
        Bitmap scene = Bitmap.createBitmap(preview.width, preview.height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(scene);
        canvas.drawColor(Color.GRAY);
        Matrix fit = new Matrix();
        fit.setRectToRect(new RectF(0, 0, picture.getWidth(), picture.getHeight()), new RectF(framing), Matrix.ScaleToFit.CENTER);
        canvas.drawBitmap(picture, fit, null);
        Matrix turn = new Matrix();
        turn.postRotate(-rotation);
        Bitmap sensor = Bitmap.createBitmap(scene, 0, 0, scene.getWidth(), scene.getHeight(), turn, false);
        int w = sensor.getWidth(), h = sensor.getHeight();
        int[] pixels = new int[w * h];
        sensor.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] nv21 = new byte[w * h * 3 / 2];
        for (int p = 0; p < pixels.length; p++) {
            int c = pixels[p];
            nv21[p] = (byte) ((Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000);
        }
        java.util.Arrays.fill(nv21, w * h, nv21.length, (byte) 128);
        return nv21;
    }

    /** The user presses back; a screen that finishes is then destroyed, as the system does. */
    static void back(Activity current) {
        current.onBackPressed();
        if (current.isFinishing()) {
            Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
            instrumentation.callActivityOnPause(current);
            instrumentation.callActivityOnStop(current);
            instrumentation.callActivityOnDestroy(current);
        }
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int c = 0; c < ((ViewGroup) view).getChildCount(); c++) {
                T found = find(((ViewGroup) view).getChildAt(c), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void pump(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        shadowOf(Looper.getMainLooper()).idle();
        while (System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }
}
