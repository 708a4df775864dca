/*
 * Drives AlbumModule.saveImage through a fresh HippyEngine, sending the same JSON argument array
 * JS sends, then checks the settled promise and the MediaStore writes that Robolectric's content
 * resolver records. Each engine is built from AppHost's init params after
 * updateAgreedPolicy(true). Every call goes through save, which waits up to ten seconds. One test
 * saves a generated PNG and inspects both the returned map and the insert and update statements.
 * The other covers a missing path and a file whose bytes are not an image.
 */
package tv.huan.mobile.xiaoyou.cast.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import com.tencent.mtt.hippy.HippyEngine;
import com.tencent.mtt.hippy.common.HippyMap;
import com.tencent.mtt.hippy.modules.PromiseImpl;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import app.load.AppHost;
import tv.huan.mobile.xiaoyou.cast.App;

/** AlbumModule called as JS calls it: saving a local image into the system gallery (MediaStore). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumModuleTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final App app = (App) RuntimeEnvironment.getApplication();
    private HippyEngine engine;

    @Before
    public void setUp() {
        app.updateAgreedPolicy(true);
        engine = HippyEngine.create(new AppHost(null).createEngineInitParams());
        engine.initEngine((status, msg) -> { });
    }

    /**
     * Sends one JSON object inside an array built by string concatenation, so requestId, path and
     * fileName must hold no quote or backslash, or the arguments stop being valid JSON.
     */
    private PromiseImpl save(String requestId, String path, String fileName) throws Exception {
        PromiseImpl promise = engine.callNative("AlbumModule", "saveImage",
                "[{\"requestId\":\"" + requestId + "\",\"path\":\"" + path + "\",\"fileName\":\"" + fileName + "\"}]");
        // The boolean from await is ignored, so a call still pending after ten seconds reaches the
        // assertions unsettled.
        promise.await(10, TimeUnit.SECONDS);
        return promise;
    }

    @Test
    public void savesAnImageIntoThePicturesOfTheGallery() throws Exception {
        // The .asset extension carries no type, yet the save is expected to report image/png and
        // name the file my cat.png, so the type must come from the bytes.
        File png = tmp.newFile("download.asset");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        HippyMap saved = (HippyMap) save("s1", png.getPath(), "my cat").getValue();
        assertTrue(saved.getBoolean("saved"));
        assertTrue(saved.getString("uri"), saved.getString("uri").startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/"));
        assertEquals("my cat.png", saved.getString("fileName"));
        assertEquals("image/png", saved.getString("mimeType"));
        assertEquals(png.length(), saved.getLong("size"));
        // The first recorded insert is the gallery row and its relative path must be Pictures; the
        // first recorded update must set IS_PENDING to 0.
        ContentValues row = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("Pictures", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals(0, (int) shadowOf(app.getContentResolver()).getUpdateStatements().get(0).getContentValues().getAsInteger(MediaStore.MediaColumns.IS_PENDING));
    }

    @Test
    public void rejectsAMissingFileAndAFileThatIsNoImage() throws Exception {
        PromiseImpl missing = save("s2", tmp.getRoot() + "/none.png", "x");
        assertEquals("FILE_NOT_FOUND", ((HippyMap) missing.getValue()).getString("code"));
        // An image name is not enough: plain text saved as note.png is rejected as
        // UNSUPPORTED_MEDIA_TYPE.
        File text = tmp.newFile("note.png");
        Files.writeString(text.toPath(), "not an image");
        PromiseImpl notImage = save("s3", text.getPath(), "x");
        assertTrue(notImage.isRejected());
        assertEquals("UNSUPPORTED_MEDIA_TYPE", ((HippyMap) notImage.getValue()).getString("code"));
    }
}
