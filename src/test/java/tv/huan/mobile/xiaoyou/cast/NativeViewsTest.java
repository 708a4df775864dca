/*
 * Mounts the JS UI's native views through a Hippy engine built by AppHost, loaded with a one-line
 * bundle so its root view sits in a real activity window. Props go in as JSON through createView,
 * functions through callUIFunction, and the views' replies are found by scanning the engine's sent
 * events. Media URLs point at a MockWebServer that serves files from stubs/servers/media and
 * returns 404 for anything it cannot read. Graphics run in native mode so that images decode and
 * the screen can be drawn into a bitmap and checked pixel by pixel.
 */
package tv.huan.mobile.xiaoyou.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.load.AppHost;
import com.tencent.mtt.hippy.HippyEngine;
import com.tencent.mtt.hippy.common.HippyMap;
import com.tencent.mtt.hippy.modules.PromiseImpl;
import preview.VideoView;
import tv.huan.mobile.xiaoyou.cast.ui.common.BasePermissionActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/** The JS UI's native views, mounted and driven as JS does: through the engine AppHost sets up. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NativeViewsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final MockWebServer media = new MockWebServer();
    private HippyEngine engine;
    private BasePermissionActivity activity;

    @Before
    public void setUp() throws Exception {
        // The media host: the files made for its stand-in, 404 for any other name.
        media.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The leading slash is dropped from the path, so /clip.mp4 is read from
                // stubs/servers/media/clip.mp4.
                Path file = Path.of("stubs/servers/media", request.getRequestUrl().encodedPath().substring(1));
                try {
                    return new MockResponse().setBody(new Buffer().write(Files.readAllBytes(file)));
                } catch (Exception e) {
                    // Any failure to read, a missing file included, becomes a 404 response.
                    return new MockResponse().setResponseCode(404);
                }
            }
        });
        // Started before any test builds a URL, since url() needs the server's port.
        media.start();
        ((App) RuntimeEnvironment.getApplication()).updateAgreedPolicy(true);
        engine = HippyEngine.create(new AppHost(null).createEngineInitParams());
        engine.initEngine((status, msg) -> { });
        activity = Robolectric.buildActivity(BasePermissionActivity.class).setup().get();
        File bundle = tmp.newFile("index.js");
        // The bundle only needs to exist; "//" is a JS comment, so loading it runs nothing.
        Files.writeString(bundle.toPath(), "//");
        HippyEngine.ModuleLoadParams load = new HippyEngine.ModuleLoadParams();
        load.context = activity;
        load.jsFilePath = bundle.getPath();
        load.componentName = "EsApp";
        ViewGroup root = engine.loadModule(load, new app.load.HostModuleListener(new AppHost(null)));
        // Putting the engine's root in the activity gives created views a parent and a window,
        // which the reattach and tint tests rely on.
        activity.setContentView(root);
    }

    @After
    public void tearDown() throws Exception {
        media.shutdown();
    }

    private View mount(String component, String props) throws Exception {
        View view = engine.createView(component, props);
        ViewSteps.idle(50);
        return view;
    }

    private String url(String name) {
        // For example url("clip.mp4") gives the server's base address followed by /clip.mp4.
        return media.url("/" + name).toString();
    }

    /** Waits up to 10 s for the view's event of that name; returns its params text. */
    private String event(View view, String name) throws Exception {
        // Every pass scans all events sent so far, so this returns the first matching event ever
        // sent, not the newest; after 1000 misses it fails, listing the events seen.
        for (int i = 0; i < 1000; i++) {
            for (HippyEngine.SentEvent e : engine.getSentEvents()) {
                // params is turned to text with String.valueOf, so an event without params reads
                // as "null".
                if (e.viewId == view.getId() && e.name.equals(name)) return String.valueOf(e.params);
            }
            ViewSteps.idle(10);
        }
        throw new AssertionError("no " + name + " from view " + view.getId() + ": " + engine.getSentEvents());
    }

    @Test
    public void videoViewLoadsAServedFileAndCanPlay() throws Exception {
        View view = mount("XyVideoView", "{\"src\":\"" + url("clip.mp4") + "\",\"autoplay\":true}");
        event(view, "onLoadStart");
        event(view, "onCanPlay");
        assertTrue(event(view, "onProgress").contains("\"duration\":1"));
    }

    @Test
    public void videoViewReportsAMissingFile() throws Exception {
        View view = mount("XyVideoView", "{\"src\":\"" + url("missing.mp4") + "\"}");
        assertTrue(event(view, "onError").contains("ERROR_CODE_IO_BAD_HTTP_STATUS"));
    }

    @Test
    public void videoRateSnapsToTheNearestSupportedRateAndTheEarlierOnATie() throws Exception {
        VideoView view = (VideoView) mount("XyVideoView", "{\"rate\":0.75}");
        // The test expects a rate of 0.75 to settle on 0.5.
        assertEquals(0.5f, view.playbackRate, 0f);
    }

    @Test
    public void videoFunctionsTakeTheirFirstNumberAndIgnoreOtherArguments() throws Exception {
        View view = mount("XyVideoView", "{}");
        AudioManager audio = activity.getSystemService(AudioManager.class);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        PromiseImpl set = engine.callUIFunction(view.getId(), "setSystemVolume", "[0.5]");
        // The first number is used as a fraction of the stream's maximum: with a maximum of 15,
        // 0.5 gives 7.5, which Math.round makes 8.
        assertEquals(Math.round(0.5f * max), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        PromiseImpl ignored = engine.callUIFunction(view.getId(), "setSystemVolume", "[\"1\"]");
        // A string argument is not taken as a number, so the volume stays where the first call
        // left it.
        assertEquals(Math.round(0.5f * max), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The ignored call must still settle and resolve rather than reject.
        assertTrue(set.isSettled() && ignored.isSettled() && !ignored.isRejected());
    }

    @Test
    public void zoomViewLoadsAnImageAndReportsAPinchClampedAtThreeTimes() throws Exception {
        View view = mount("XyZoomImageView", "{\"src\":\"" + url("photo.png") + "\"}");
        // The pinch waits for onLoad so there is an image to scale.
        event(view, "onLoad");
        ViewSteps.pinch(view, view.getWidth() / 2f, view.getHeight() / 2f, 2);
        // Everything but digits and dots is stripped from the params text before parsing the
        // scale.
        assertTrue(Double.parseDouble(event(view, "onScaleChange").replaceAll("[^0-9.]", "")) > 1);
        ViewSteps.pinch(view, view.getWidth() / 2f, view.getHeight() / 2f, 5);
        // Only the very last event sent is checked, so the pinch past three times must end with a
        // scale change clamped to 3.0.
        HippyEngine.SentEvent last = engine.getSentEvents().get(engine.getSentEvents().size() - 1);
        assertEquals("onScaleChange", last.name);
        assertEquals(3.0, ((HippyMap) last.params).getDouble("scale"), 1e-3);
    }

    @Test
    public void zoomViewReportsAFailedDownload() throws Exception {
        View view = mount("XyZoomImageView", "{\"src\":\"" + url("missing.png") + "\"}");
        assertEquals("{\"message\":\"http 404\"}", event(view, "onError"));
    }

    @Test
    public void zoomViewDetachedWhileLoadingLoadsOnceReattached() throws Exception {
        // createView is used directly, without mount's idle, so the view is detached and
        // reattached while its download is still pending.
        View view = engine.createView("XyZoomImageView", "{\"src\":\"" + url("photo.png") + "\"}");
        ViewGroup parent = (ViewGroup) view.getParent();
        parent.removeView(view);
        parent.addView(view);
        ((preview.ZoomImageView) view).setSrc(url("photo.png"));
        event(view, "onLoad");
    }

    @Test
    public void svgImageReadsABase64DataUrl() throws Exception {
        String svg = new String(Files.readAllBytes(Path.of("stubs/servers/media/icon.svg")));
        // The file's text is Base64-encoded into a data URL, so no request goes to the media
        // server.
        ImageView view = (ImageView) mount("XySvgImage", "{\"src\":\"data:image/svg+xml;base64,"
                + java.util.Base64.getEncoder().encodeToString(svg.getBytes()) + "\"}");
        // Waits up to 500 idle passes for the drawable; a null drawable then fails on the next
        // line.
        for (int i = 0; i < 500 && view.getDrawable() == null; i++) ViewSteps.idle(10);
        assertEquals(48, view.getDrawable().getIntrinsicWidth());
    }

    @Test
    public void svgImageDrawsAServedFileInItsTint() throws Exception {
        ImageView view = (ImageView) mount("XySvgImage", "{\"src\":\"" + url("icon.svg") + "\",\"tintColor\":\"#FF2E7D32\"}");
        for (int i = 0; i < 500 && view.getDrawable() == null; i++) ViewSteps.idle(10);
        // Drawn as the screen draws it: the tint rides on the view's layer.
        View screen = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // The whole window is drawn into the bitmap, so the tint is checked as the screen would
        // show it.
        screen.draw(new Canvas(shot));
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The pixel at the view's centre, in window coordinates, must be exactly the tint colour
        // given in the props.
        assertEquals(0xFF2E7D32, shot.getPixel(at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2));
    }

    @Test
    public void svgImageThatDoesNotParseStaysBlank() throws Exception {
        ImageView view = (ImageView) mount("XySvgImage", "{\"src\":\"" + url("broken.svg") + "\"}");
        // A document that does not parse leaves no drawable even after a long idle.
        ViewSteps.idle(1000);
        assertNull(view.getDrawable());
    }

    @Test
    public void svgBitmapModeRendersSmallDocumentsAtLeast300PixelsASide() throws Exception {
        // With vectorMode false the SVG is rendered to a bitmap, whose width for this small file
        // is expected to be 300.
        ImageView view = (ImageView) mount("XySvgImage", "{\"vectorMode\":false,\"src\":\"" + url("icon.svg") + "\"}");
        for (int i = 0; i < 500 && view.getDrawable() == null; i++) ViewSteps.idle(10);
        assertNotNull(view.getDrawable());
        assertEquals(300, view.getDrawable().getIntrinsicWidth());
    }
}
