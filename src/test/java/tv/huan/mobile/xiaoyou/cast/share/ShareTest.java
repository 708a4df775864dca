/*
 * Follows content shared in from other apps, from the share screens to the modules JS reads.
 * TextShareActivity receives the share intent, keeps text itself and forwards streams to
 * MediaShareActivity. Each screen ends by starting HomeActivity with a deliver action, and the
 * test then reads the stored share through TextShareModule or MediaShareModule. Media imports go
 * through ShareSink tokens: each token owns a folder, only the newest token may commit, and claim
 * followed by release removes the copies. Lower-level tests cover the limits of
 * ShareHelper.mergeUris and FileCopier's refusals.
 */
package tv.huan.mobile.xiaoyou.cast.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.load.AppHost;
import share.FileCopier;
import share.ShareComponents;
import share.ShareException;
import share.ShareHelper;
import share.ShareSink;
import share.ShareToken;
import tv.huan.mobile.xiaoyou.cast.App;
import tv.huan.mobile.xiaoyou.cast.OtherAppFiles;

/** Shares from other apps: text and media through the share screens, then read by JS through the share modules. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest {
    /**
     * HomeActivity receives this action for text shares and DELIVER_MEDIA once the media copies
     * are made.
     */
    private static final String DELIVER_TEXT = "tv.huan.mobile.xiaoyou.cast.action.DELIVER_TEXT_SHARE";
    private static final String DELIVER_MEDIA = "tv.huan.mobile.xiaoyou.cast.action.DELIVER_MEDIA_SHARE";
    /**
     * Holds the source images, which the rule deletes after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final App app = (App) RuntimeEnvironment.getApplication();
    private HippyEngine engine;

    @Before
    public void setUp() {
        app.updateAgreedPolicy(true);
        engine = HippyEngine.create(new AppHost(null).createEngineInitParams());
        engine.initEngine((status, msg) -> { });
        // Registers OtherAppFiles under its authority, so the content URIs made by image resolve
        // to files the way another app's provider would serve them.
        Robolectric.buildContentProvider(OtherAppFiles.class).create(OtherAppFiles.AUTHORITY);
    }

    /**
     * Drains the main looper and demands a resolved promise, using the promise's text as the
     * failure message so a rejection shows its reason. Returns the raw value: a HippyMap, a
     * Boolean or null.
     */
    private Object call(String module, String method, String args) {
        PromiseImpl promise = engine.callNative(module, method, args);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(promise.toString(), promise.isSettled() && !promise.isRejected());
        return promise.getValue();
    }

    /** The activity the share screen started next, after its background work. */
    private Intent next() throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; ) {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        throw new AssertionError("nothing started");
    }

    /**
     * The URI path is the file's absolute path, which OtherAppFiles maps back to the file; the
     * tests also read uris.get(0).getPath() as that file.
     */
    private Uri image(String name, int width, int height) throws Exception {
        File file = tmp.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.parse("content://" + OtherAppFiles.AUTHORITY + file.getAbsolutePath());
    }

    @Test
    public void sharedTextReachesHomeAndJsFinishesIt() throws Exception {
        Robolectric.buildActivity(TextShareActivity.class, new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "https://example.com/a")).setup();
        Intent deliver = next();
        assertEquals(DELIVER_TEXT, deliver.getAction());
        assertEquals("tv.huan.mobile.xiaoyou.cast.ui.screen.HomeActivity", deliver.getComponent().getClassName());
        HippyMap pending = (HippyMap) call("TextShareModule", "getPending", "[]");
        assertEquals("https://example.com/a", pending.getString("text"));
        // finish takes the pending requestId and resolves true; afterwards getPending returns
        // null.
        assertEquals(true, call("TextShareModule", "finish", "[\"" + pending.getString("requestId") + "\"]"));
        assertNull(call("TextShareModule", "getPending", "[]"));
    }

    @Test
    public void sharedImagesAreCopiedWithThumbnailsThenClaimedAndReleased() throws Exception {
        // A 1600x900 image and a 300x200 one; the first item must keep its pixel width and its
        // source byte size.
        ArrayList<Uri> uris = new ArrayList<>(Arrays.asList(image("a.png", 1600, 900), image("b.png", 300, 200)));
        Robolectric.buildActivity(TextShareActivity.class, new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)).setup();
        // The text screen forwards the streams to MediaShareActivity, which the test builds itself
        // from that intent; after copying, it starts Home with DELIVER_MEDIA.
        Robolectric.buildActivity(MediaShareActivity.class, next()).setup();
        assertEquals(DELIVER_MEDIA, next().getAction());
        HippyMap pending = (HippyMap) call("MediaShareModule", "getPending", "[]");
        HippyArray items = pending.getArray("items");
        assertEquals(2, items.size());
        HippyMap first = (HippyMap) items.get(0);
        assertEquals(1600, first.getInt("width"));
        assertEquals(new File(uris.get(0).getPath()).length(), first.getLong("fileSize"));
        // previewUrl is a file URI for a thumbnail that must exist on disk.
        assertTrue(new File(Uri.parse(first.getString("previewUrl")).getPath()).isFile());
        String id = "[\"" + pending.getString("requestId") + "\"]";
        // claim removes the share from getPending but keeps the copies, and release then deletes
        // them, so localPath no longer exists.
        assertEquals(true, call("MediaShareModule", "claim", id));
        assertNull(call("MediaShareModule", "getPending", "[]"));
        assertEquals(true, call("MediaShareModule", "release", id));
        assertFalse(new File(first.getString("localPath")).exists());
    }

    /** A share with neither stream nor text goes to the media screen, which can't read it: the code's toast, nothing stored. */
    @Test
    public void aShareWithNoStreamOrTextIsRefused() throws Exception {
        // An image type with neither EXTRA_STREAM nor EXTRA_TEXT.
        Robolectric.buildActivity(TextShareActivity.class, new Intent(Intent.ACTION_SEND).setType("image/*")).setup();
        Robolectric.buildActivity(MediaShareActivity.class, next()).setup();
        assertEquals("\u65e0\u6cd5\u8bfb\u53d6\u5206\u4eab\u5185\u5bb9\uff0c\u8bf7\u91cd\u65b0\u5206\u4eab", ShadowToast.getTextOfLatestToast());
        assertNull(call("MediaShareModule", "getPending", "[]"));
    }

    /** A new text share closes the open media share and its copies. */
    @Test
    public void sharedTextClosesTheOpenMediaShare() throws Exception {
        ShareSink sink = ShareComponents.INSTANCE.sink();
        ShareToken token = sink.newToken();
        // Committing an empty list makes this token the open media share.
        sink.commit(token, Collections.emptyList());
        Robolectric.buildActivity(TextShareActivity.class, new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "hi")).setup();
        // The text share clears the current plan and deletes the token's folder.
        assertNull(sink.currentPlan());
        assertFalse(token.getDir().exists());
    }

    /** Only the newest import commits; an older one is dropped with its copies. */
    @Test
    public void aReplacedImportDoesNotCommit() {
        ShareSink sink = ShareComponents.INSTANCE.sink();
        ShareToken older = sink.newToken();
        // The second token replaces the older one, so committing the older one returns null and
        // deletes its folder.
        sink.newToken();
        assertNull(sink.commit(older, Collections.emptyList()));
        assertFalse(older.getDir().exists());
    }

    @Test
    public void streamAndClipMustAgreeAndStayWithinTwenty() {
        List<Uri> one = Collections.singletonList(Uri.parse("content://a/1"));
        List<Uri> two = Arrays.asList(Uri.parse("content://a/1"), Uri.parse("content://a/2"));
        // With the flag true and no second list, the first list is taken as it is. A second list
        // that differs, or a second list alone with the flag false, is CONFLICT, and 21 entries
        // exceed the limit of twenty.
        assertEquals(two, ShareHelper.INSTANCE.mergeUris(true, two, null));
        assertRefused("CONFLICT", () -> ShareHelper.INSTANCE.mergeUris(true, one, two));
        assertRefused("CONFLICT", () -> ShareHelper.INSTANCE.mergeUris(false, null, two));
        assertRefused("TOO_MANY", () -> ShareHelper.INSTANCE.mergeUris(true, Collections.nCopies(21, one.get(0)), null));
    }

    @Test
    public void aCopyStopsAtTheSpaceLimitAndAnEmptyFileIsRefused() throws Exception {
        File target = new File(tmp.getRoot(), "copy");
        // 100 bytes against 99 is NO_SPACE and the partial target is removed; an empty source is
        // EMPTY_FILE.
        assertRefused("NO_SPACE", () -> FileCopier.INSTANCE.copy(new ByteArrayInputStream(new byte[100]), target, 99, () -> false));
        assertFalse(target.exists());
        assertRefused("EMPTY_FILE", () -> FileCopier.INSTANCE.copy(new ByteArrayInputStream(new byte[0]), target, 99, () -> false));
    }

    /**
     * Expects a ShareException with this code. Any other exception type fails with a
     * ClassCastException. The AssertionError from fail is an Error, not an Exception, so the catch
     * lets it through.
     */
    private static void assertRefused(String code, Runnable share) {
        try {
            share.run();
            fail("not refused: " + code);
        } catch (Exception e) {
            assertEquals(code, ((ShareException) e).getCode());
        }
    }
}
