/*
 * Mounts XyCanvas2DView through a real engine built from AppHost's init params, then checks
 * drawing, gestures and the events the view sends. setUp loads a module into an activity's content
 * view and builds a one-node document holding a blue image. Each test mounts the view with that
 * document and an optional active node, waits for its onLoad, drives touches through ViewSteps,
 * and reads the events the engine recorded. Pixels come from drawing the view into a bitmap, which
 * needs native graphics.
 */
package tv.huan.mobile.xiaoyou.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.tencent.mtt.hippy.HippyEngine;
import com.tencent.mtt.hippy.common.HippyMap;

import org.json.JSONObject;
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
import java.io.FileOutputStream;
import java.nio.file.Files;

import app.load.AppHost;
import preview.XyCanvas2DView;
import tv.huan.mobile.xiaoyou.cast.ui.common.BasePermissionActivity;

/** XyCanvas2DView mounted and touched as JS and the user do, through the engine AppHost sets up. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Canvas2DViewTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private HippyEngine engine;
    private String document;

    @Before
    public void setUp() throws Exception {
        ((App) RuntimeEnvironment.getApplication()).updateAgreedPolicy(true);
        engine = HippyEngine.create(new AppHost(null).createEngineInitParams());
        engine.initEngine((status, msg) -> { });
        BasePermissionActivity activity = Robolectric.buildActivity(BasePermissionActivity.class).setup().get();
        File bundle = tmp.newFile("index.js");
        // The bundle holds only a JS comment: the module load gets a real file, while the tests
        // create views themselves.
        Files.writeString(bundle.toPath(), "//");
        HippyEngine.ModuleLoadParams load = new HippyEngine.ModuleLoadParams();
        load.context = activity;
        load.jsFilePath = bundle.getPath();
        load.componentName = "EsApp";
        ViewGroup root = engine.loadModule(load, new app.load.HostModuleListener(new AppHost(null)));
        activity.setContentView(root);
        // A blue CUSTOM image filling the middle of the canvas on a black background.
        File image = tmp.newFile("blue.png");
        Bitmap blue = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(image)) {
            blue.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // In the 1920x1080 logical space this frame (480,270 to 1440,810) covers the middle half
        // on each axis. So the view's centre is blue, and the background shows just inside the
        // canvas's left edge.
        JSONObject node = new JSONObject("{\"id\":\"img\",\"type\":\"image\",\"zIndex\":0,\"visible\":true,\"frame\":{\"x\":480,\"y\":270,\"width\":960,\"height\":540},"
                + "\"sourceType\":\"CUSTOM\",\"fit\":\"cover\",\"clip\":{\"type\":\"rect\"},\"transform\":{\"translateX\":0,\"translateY\":0,\"scale\":1,\"rotation\":0},\"interactive\":true}")
                .put("source", new JSONObject().put("uri", "file://" + image.getPath()));
        // Revision 2 lets the barrier test load the same document as revision 3.
        document = new JSONObject("{\"schemaVersion\":1,\"documentId\":\"d\",\"revision\":2,\"logicalSize\":{\"width\":1920,\"height\":1080},\"backgroundColor\":\"#000000\"}")
                .put("nodes", new org.json.JSONArray().put(node)).toString();
    }

    private XyCanvas2DView mount(String activeNodeId) throws Exception {
        // documentJson is passed as a string inside the props JSON, not as a nested object.
        JSONObject props = new JSONObject().put("documentJson", document);
        if (activeNodeId != null) props.put("activeNodeId", activeNodeId);
        View view = engine.createView("XyCanvas2DView", props.toString());
        event(view, "onLoad");
        return (XyCanvas2DView) view;
    }

    /** Waits up to 10 s for the view's last event of that name. */
    private HippyMap event(View view, String name) throws Exception {
        // 1000 polls of 10 ms make the 10 s limit. Every recorded event is scanned each round, so
        // the latest match wins. The method returns at once if any such event was already sent.
        for (int i = 0; i < 1000; i++) {
            HippyMap found = null;
            for (HippyEngine.SentEvent e : engine.getSentEvents()) {
                if (e.viewId == view.getId() && e.name.equals(name)) found = (HippyMap) e.params;
            }
            if (found != null) return found;
            ViewSteps.idle(10);
        }
        throw new AssertionError("no " + name + " from view " + view.getId() + ": " + engine.getSentEvents());
    }

    private static int pixel(View view, int x, int y) {
        // A fresh bitmap of the view's own size is drawn each call, so the read reflects the
        // current state.
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        return shot.getPixel(x, y);
    }

    @Test
    public void drawsTheDocumentAndAPinchThenADragMoveTheActiveImage() throws Exception {
        XyCanvas2DView view = mount("img");
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
        assertEquals(Color.BLUE, pixel(view, (int) cx, (int) cy));
        // offsetX() is where the drawn canvas starts inside the view. Ten pixels right of it is
        // the black background, left of the image.
        assertEquals(Color.BLACK, pixel(view, (int) (view.offsetX() + 10), (int) cy));

        // A pinch by a factor of 2 on the active image ends in an END phase with scale about 2.
        ViewSteps.pinch(view, cx, cy, 2);
        HippyMap pinched = event(view, "onTransformChange");
        assertEquals("END", pinched.getString("phase"));
        assertEquals(2.0, pinched.getMap("transform").getDouble("scale"), 0.05);

        ViewSteps.drag(view, cx, cy, cx + 30, cy, 10);
        HippyMap dragged = event(view, "onTransformChange");
        // The drag moves 30 view pixels; translateX is expected in document units, 30 divided by
        // the view's scale. The scale from the pinch must stay near 2.
        assertEquals(30 / view.scale(), dragged.getMap("transform").getDouble("translateX"), 1.0);
        assertEquals(2.0, dragged.getMap("transform").getDouble("scale"), 0.05);
    }

    @Test
    public void aPressOnAnImageThatIsNotActiveOnlyReportsItsNode() throws Exception {
        XyCanvas2DView view = mount(null);
        // A drag that starts and ends at the same point with 0 steps acts as a plain press.
        ViewSteps.drag(view, view.getWidth() / 2f, view.getHeight() / 2f, view.getWidth() / 2f, view.getHeight() / 2f, 0);
        assertEquals("img", event(view, "onNodePress").getString("nodeId"));
        // With no active node, a press reports the node but never changes its transform.
        assertFalse(engine.getSentEvents().toString().contains("onTransformChange"));
    }

    @Test
    public void anInteractionBarrierBlocksGesturesUntilTheNextDocumentLoads() throws Exception {
        XyCanvas2DView view = mount("img");
        view.setInteractionBarrierId("b1");
        ViewSteps.pinch(view, view.getWidth() / 2f, view.getHeight() / 2f, 2);
        assertFalse(engine.getSentEvents().toString().contains("onTransformChange"));
        // Loading a later revision releases the barrier and reports its id. The second pinch then
        // goes through.
        view.setDocumentJson(document.replace("\"revision\":2", "\"revision\":3"));
        assertEquals("b1", event(view, "onInteractionBarrierRelease").getString("interactionBarrierId"));
        ViewSteps.pinch(view, view.getWidth() / 2f, view.getHeight() / 2f, 2);
        assertTrue(engine.getSentEvents().toString().contains("onTransformChange"));
    }
}
