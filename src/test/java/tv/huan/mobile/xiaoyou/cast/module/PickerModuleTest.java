/*
 * Tests the picker module's pick through callNative. Each call makes the module start
 * PickerProxyActivity, which pick builds from the started intent as the system would. MediaSteps
 * then answers that screen with comma-separated file paths or "cancel". settle pumps the main
 * looper until the promise settles. The tests check copies in the cache picker folder, per-item
 * metadata, the selection limit, cancellation, unreadable sources and recreation of the activity.
 */
package tv.huan.mobile.xiaoyou.cast.module;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import app.load.AppHost;
import tv.huan.mobile.xiaoyou.cast.App;
import tv.huan.mobile.xiaoyou.cast.MediaSteps;
import tv.huan.mobile.xiaoyou.cast.ui.picker.PickerProxyActivity;

/** PickerModule called as JS calls it; the system picker answers PickerProxyActivity's request. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PickerModuleTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final App app = (App) RuntimeEnvironment.getApplication();
    private HippyEngine engine;
    /**
     * Controller for the screen started by the latest pick; answers and recreation both go through
     * it.
     */
    private ActivityController<PickerProxyActivity> screen;

    @Before
    public void setUp() {
        app.updateAgreedPolicy(true);
        engine = HippyEngine.create(new AppHost(null).createEngineInitParams());
        engine.initEngine((status, msg) -> { });
    }

    /** The JS call; the picker screen it starts, as the system starts it. */
    private PromiseImpl pick(String args) {
        PromiseImpl promise = engine.callNative("PickerModule", "pick", args);
        // Takes the intent the module just started, so pick has to be called once for each screen
        // it expects.
        Intent started = shadowOf(app).getNextStartedActivity();
        // setup runs the lifecycle through resume, so the screen has already issued its own picker
        // request before the test answers it.
        screen = Robolectric.buildActivity(PickerProxyActivity.class, started).setup();
        return promise;
    }

    private static void settle(PromiseImpl promise) throws InterruptedException {
        // Polls every 10 ms for up to 5 s, then idles once more so main-thread work posted as the
        // promise settled also runs.
        for (long end = System.currentTimeMillis() + 5000; !promise.isSettled() && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private File image(String name, int w, int h) throws Exception {
        File file = tmp.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Lossless PNG of real pixels, so the width and height can be read back from the copy.
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void pickOfTwoImagesResolvesBothCopied() throws Exception {
        File a = image("a.png", 40, 30), b = image("b.png", 64, 64);
        // selectionLimit 0 still returns both picks, so zero sets no cap.
        PromiseImpl promise = pick("[{\"mode\":\"media\",\"mediaType\":\"image\",\"selectionLimit\":0}]");
        // File.toString is the path, so this answers with "pathA,pathB".
        MediaSteps.answerPicker(screen.get(), a + "," + b);
        settle(promise);
        HippyArray items = (HippyArray) promise.getValue();
        assertEquals(promise.toString(), 2, items.size());
        File[] sources = {a, b};
        for (int i = 0; i < 2; i++) {
            HippyMap item = items.getMap(i);
            File copy = new File(item.getString("path"));
            // Each result is a copy under cacheDir/picker, not the source file, yet it must match
            // the source byte for byte.
            assertTrue(copy.getPath().startsWith(new File(app.getCacheDir(), "picker").getPath()));
            assertArrayEquals(Files.readAllBytes(sources[i].toPath()), Files.readAllBytes(copy.toPath()));
            assertEquals(sources[i].length(), item.getLong("size"));
            assertEquals(sources[i].getName(), item.getString("name"));
            assertEquals("image", item.getString("type"));
            assertEquals("image/png", item.getString("mimeType"));
        }
        // The first item's 40x30 size comes from the bitmap written by image.
        assertEquals(40, items.getMap(0).getInt("width"));
        assertEquals(30, items.getMap(0).getInt("height"));
    }

    @Test
    public void cancelledPickResolvesEmpty() throws Exception {
        PromiseImpl promise = pick("[{\"mode\":\"file\"}]");
        MediaSteps.answerPicker(screen.get(), "cancel");
        settle(promise);
        // A cancelled pick resolves with an empty array rather than rejecting.
        assertEquals("resolved: []", promise.toString());
    }

    @Test
    public void fileModeReportsEveryItemAsFile() throws Exception {
        File a = image("a.png", 8, 8);
        PromiseImpl promise = pick("[{\"mode\":\"file\",\"mimeTypes\":[\"image/png\"]}]");
        // The mimeTypes option reaches the system picker as EXTRA_MIME_TYPES on the intent the
        // screen starts for a result.
        assertArrayEquals(new String[]{"image/png"}, shadowOf(screen.get()).peekNextStartedActivityForResult().intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        MediaSteps.answerPicker(screen.get(), a.getPath());
        settle(promise);
        assertEquals("file", ((HippyArray) promise.getValue()).getMap(0).getString("type"));
    }

    @Test
    public void selectionLimitKeepsTheFirstPicks() throws Exception {
        File a = image("a.png", 8, 8), b = image("b.png", 8, 8), c = image("c.png", 8, 8);
        PromiseImpl promise = pick("[{\"selectionLimit\":2}]");
        MediaSteps.answerPicker(screen.get(), a + "," + b + "," + c);
        settle(promise);
        HippyArray items = (HippyArray) promise.getValue();
        assertEquals(2, items.size());
        // Three picks with a limit of 2 keep a and b in picked order, so the second name is b.png.
        assertEquals("b.png", items.getMap(1).getString("name"));
    }

    @Test
    public void unreadablePickRejectsExportFailed() throws Exception {
        PromiseImpl promise = pick("[{}]");
        // This file is never created, so exporting the pick fails with EXPORT_FAILED.
        MediaSteps.answerPicker(screen.get(), new File(tmp.getRoot(), "gone.png").getPath());
        settle(promise);
        assertTrue(promise.isRejected());
        assertEquals("EXPORT_FAILED", ((HippyMap) promise.getValue()).getString("code"));
    }

    @Test
    public void recreatedHostRejectsInterrupted() {
        PromiseImpl promise = pick("[{}]");
        // Recreating the host screen rejects the pending pick with INTERRUPTED at once, with no
        // settle needed.
        screen.recreate();
        assertTrue(promise.isRejected());
        assertEquals("INTERRUPTED", ((HippyMap) promise.getValue()).getString("code"));
    }
}
