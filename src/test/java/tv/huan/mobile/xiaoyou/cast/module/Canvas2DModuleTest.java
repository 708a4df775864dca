/*
 * Drives Canvas2DModule.renderToFile, cancel and releaseFile through a HippyEngine with the JSON
 * argument arrays JS sends, and checks the rendered PNG pixel by pixel. Documents come from the
 * static helpers: png and font write assets to disk, image and text build node objects, and
 * document wraps the nodes into a 1920x1080 schema-version-1 document. Before each test a Python
 * image server is started on the host folder and set as the JVM's https proxy with its trust
 * store, so https asset URIs are answered from that folder; tearDown stops it. Renders go through
 * render, which also waits for Canvas2DModule.activeExport to clear.
 */
package tv.huan.mobile.xiaoyou.cast.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.tencent.mtt.hippy.HippyEngine;
import com.tencent.mtt.hippy.common.HippyArray;
import com.tencent.mtt.hippy.common.HippyMap;
import com.tencent.mtt.hippy.modules.PromiseImpl;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import app.load.AppHost;
import tv.huan.mobile.xiaoyou.cast.App;

/** Canvas2DModule called as JS calls it; https assets come from the image host stand-in (stubs/servers/image_server.py) as https proxy. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Canvas2DModuleTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private HippyEngine engine;
    private Process server;
    private File host;

    @Before
    public void setUp() throws Exception {
        ((App) RuntimeEnvironment.getApplication()).updateAgreedPolicy(true);
        engine = HippyEngine.create(new AppHost(null).createEngineInitParams());
        engine.initEngine((status, msg) -> { });
        host = tmp.newFolder("host");
        // The server gets the host folder as its only argument, and redirectErrorStream merges its
        // stderr into the stream read below.
        server = new ProcessBuilder("python3", "stubs/servers/image_server.py", host.getPath()).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // Blocks until the server prints its first line and takes that line's second
        // space-separated word as the proxy port, so setUp cannot continue before the server
        // writes it.
        System.setProperty("https.proxyPort", out.readLine().split(" ")[1]);
        // Drains the rest of the output on a background thread so the process never stalls on a
        // full pipe.
        new Thread(() -> out.lines().forEach(line -> { })).start();
        System.setProperty("https.proxyHost", "127.0.0.1");
        // Makes the server's certificate store the JVM's default TLS trust store, so https
        // connections through the proxy accept its certificate.
        System.setProperty("javax.net.ssl.trustStore", new File("stubs/servers/image-trust.p12").getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    @After
    public void tearDown() {
        server.destroy();
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    /** A solid PNG in dir; returns its file: URI. */
    static String png(File dir, String name, int color) throws Exception {
        File file = new File(dir, name);
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.toURI().toString().replace("file:/", "file:///");
    }

    /** A TrueType font (Robolectric's native runtime carries it) in dir. */
    static File font(File dir, String name) throws Exception {
        File file = new File(dir, name);
        // Files.copy without options throws if the target exists, so each name can be used once
        // per folder.
        try (java.io.InputStream in = Canvas2DModuleTest.class.getResourceAsStream("/fonts/ArbutusSlab-Regular.ttf")) {
            Files.copy(in, file.toPath());
        }
        return file;
    }

    /**
     * Builds a 400x300 image node at (x, 100) with cover fit, a rect clip and only translateX
     * varied in its transform; interactive is true only for sourceType CUSTOM.
     */
    static JSONObject image(String id, String uri, String sourceType, int x, double translateX) throws Exception {
        return new JSONObject("{\"type\":\"image\",\"zIndex\":0,\"visible\":true,\"frame\":{\"x\":" + x + ",\"y\":100,\"width\":400,\"height\":300},"
                + "\"fit\":\"cover\",\"clip\":{\"type\":\"rect\"},\"transform\":{\"translateX\":" + translateX + ",\"translateY\":0,\"scale\":1,\"rotation\":0}}")
                .put("id", id).put("sourceType", sourceType).put("interactive", sourceType.equals("CUSTOM")).put("source", new JSONObject().put("uri", uri));
    }

    static JSONObject text(String id, String fontUri) throws Exception {
        JSONObject font = new JSONObject("{\"fallback\":\"systemSans\",\"size\":64}");
        // Without a uri, the font names only the systemSans fallback at size 64.
        if (fontUri != null) font.put("uri", fontUri);
        return new JSONObject("{\"type\":\"text\",\"zIndex\":1,\"visible\":true,\"frame\":{\"x\":100,\"y\":700,\"width\":1200,\"height\":200},"
                + "\"content\":\"Hello\",\"color\":\"#FFFFFF\",\"align\":\"left\",\"direction\":\"horizontal\",\"letterSpacing\":0,\"lineHeight\":80,\"clipToFrame\":true}")
                .put("id", id).put("font", font);
    }

    static String document(JSONObject... nodes) throws Exception {
        JSONObject doc = new JSONObject("{\"schemaVersion\":1,\"documentId\":\"d1\",\"revision\":1,\"logicalSize\":{\"width\":1920,\"height\":1080},\"backgroundColor\":\"#000000\"}");
        // JSONObject.append creates the nodes array on its first call, so a document built with no
        // nodes has no nodes key.
        for (JSONObject node : nodes) doc.append("nodes", node);
        return doc.toString();
    }

    private PromiseImpl render(String requestId, String documentJson) throws Exception {
        PromiseImpl promise = engine.callNative("Canvas2DModule", "renderToFile", new org.json.JSONArray().put(new JSONObject().put("requestId", requestId).put("documentJson", documentJson)).toString());
        promise.await(10, TimeUnit.SECONDS);
        // The export's slot is freed just after its promise settles.
        for (int i = 0; i < 100 && Canvas2DModule.activeExport.get() != null; i++) Thread.sleep(10);
        return promise;
    }

    private static String code(PromiseImpl promise) {
        assertTrue(promise.toString(), promise.isRejected());
        return ((HippyMap) promise.getValue()).getString("code");
    }

    private static HippyMap result(PromiseImpl promise) {
        // Success is read from the prefix of the promise's toString, which also serves as the
        // failure message.
        assertTrue(promise.toString(), promise.toString().startsWith("resolved"));
        return (HippyMap) promise.getValue();
    }

    @Test
    public void rendersTwoImagesAndATextIntoA1920x1080PngThenReleasesIt() throws Exception {
        File dir = tmp.newFolder("images");
        String font = "file://" + font(dir, "slab.ttf").getPath();
        // Red spans x 100 to 500 and blue spans x 1000 to 1400, both at y 100 to 400, so pixels
        // (300, 250) and (1200, 250) fall inside each image.
        HippyMap out = result(render("r1", document(image("red", png(dir, "red.png", Color.RED), "PRESET", 100, 0),
                image("blue", png(dir, "blue.png", Color.BLUE), "CUSTOM", 1000, 0), text("t", font))));
        assertEquals("r1", out.getString("requestId"));
        assertEquals("image/png", out.getString("mimeType"));
        assertEquals(0, ((HippyArray) out.get("warnings")).size());
        // The first metrics entry is the CUSTOM image, not the PRESET one listed before it.
        assertEquals("blue", ((HippyArray) out.get("nodeMetrics")).getMap(0).getString("nodeId"));
        Bitmap drawn = BitmapFactory.decodeFile(out.getString("path"));
        assertEquals(1920, drawn.getWidth());
        assertEquals(1080, drawn.getHeight());
        assertEquals(Color.RED, drawn.getPixel(300, 250));
        assertEquals(Color.BLUE, drawn.getPixel(1200, 250));
        assertEquals(Files.size(Path.of(out.getString("path"))), out.getLong("bytes"));

        // Releasing needs both the fileId and the leaseId from the result's ownership map; a
        // leaseId that does not match is rejected as INVALID_PARAMS.
        String release = "[{\"fileId\":\"" + out.getString("fileId") + "\",\"leaseId\":\"" + out.getMap("ownership").getString("leaseId") + "\"}]";
        assertTrue(result(engine.callNative("Canvas2DModule", "releaseFile", release)).getBoolean("released"));
        assertEquals("INVALID_PARAMS", code(engine.callNative("Canvas2DModule", "releaseFile", "[{\"fileId\":\"" + out.getString("fileId") + "\",\"leaseId\":\"x\"}]")));
    }

    @Test
    public void loadsHttpsImagesAndFontsAndCancelsASlowOne() throws Exception {
        // Both assets go into the served host folder and are requested under
        // images.service.example, so they reach the module only through the proxy set in setUp.
        png(host, "photo.png", Color.GREEN);
        font(host, "serif.ttf");
        HippyMap out = result(render("h1", document(image("photo", "https://images.service.example/photo.png", "CUSTOM", 100, 0),
                text("t", "https://images.service.example/serif.ttf"))));
        assertEquals(0, ((HippyArray) out.get("warnings")).size());
        assertEquals(Color.GREEN, BitmapFactory.decodeFile(out.getString("path")).getPixel(300, 250));

        String slowJson = document(image("slow", "https://images.service.example/photo.png?rate=20", "CUSTOM", 100, 0));
        // Called directly rather than through render, so nothing waits on it; the document is
        // passed as a quoted JSON string and must still be running when c2 is sent.
        PromiseImpl slow = engine.callNative("Canvas2DModule", "renderToFile", "[{\"requestId\":\"c1\",\"documentJson\":" + JSONObject.quote(slowJson) + "}]");
        assertEquals("BUSY", code(render("c2", slowJson)));
        engine.callNative("Canvas2DModule", "cancel", "[{\"requestId\":\"c1\"}]");
        // await returns true once the cancelled render settles within ten seconds.
        assertTrue(slow.await(10, TimeUnit.SECONDS));
        assertEquals("CANCELLED", code(slow));
    }

    @Test
    public void rejectsWithTheCodesOfTheDocumentRules() throws Exception {
        File dir = tmp.newFolder("images");
        String red = png(dir, "red.png", Color.RED);
        // Each case changes one field of an otherwise valid document: schema version 2, node type
        // video, a plain http URI, and fit stretch.
        assertEquals("UNSUPPORTED_SCHEMA", code(render("a", document(image("i", red, "CUSTOM", 0, 0)).replace("\"schemaVersion\":1", "\"schemaVersion\":2"))));
        assertEquals("UNSUPPORTED_NODE_TYPE", code(render("b", document(image("i", red, "CUSTOM", 0, 0).put("type", "video")))));
        assertEquals("INVALID_URI", code(render("c", document(image("i", "http://images.service.example/a.png", "CUSTOM", 0, 0)))));
        assertEquals("INVALID_DOCUMENT", code(render("d", document(image("i", red, "CUSTOM", 0, 0).put("fit", "stretch")))));
        // An arguments object without requestId is rejected as INVALID_PARAMS.
        assertEquals("INVALID_PARAMS", code(engine.callNative("Canvas2DModule", "renderToFile", "[{\"documentJson\":\"{}\"}]")));
        Files.writeString(dir.toPath().resolve("note.png"), "not an image");
        // Text bytes under an image name fail decoding, and the rejection's userInfo names the
        // failing node.
        PromiseImpl broken = render("e", document(image("i", "file://" + dir.getPath() + "/note.png", "CUSTOM", 0, 0)));
        assertEquals("IMAGE_DECODE_FAILED", code(broken));
        assertEquals("i", ((HippyMap) broken.getValue()).getMap("userInfo").getString("nodeId"));
        // A file that does not exist gets the same IMAGE_DECODE_FAILED code.
        assertEquals("IMAGE_DECODE_FAILED", code(render("g", document(image("i", "file://" + dir.getPath() + "/none.png", "CUSTOM", 0, 0)))));
    }

    @Test
    public void fontsThatCannotLoadFallBackToSansWithAWarningEach() throws Exception {
        File dir = tmp.newFolder("fonts");
        String notAFont = png(dir, "fake.ttf", Color.RED);
        // One font URI is absent from the served folder and the other points to a PNG named .ttf;
        // the render still resolves, with one FONT_FALLBACK warning per node, missing first.
        HippyArray warnings = (HippyArray) result(render("f", document(text("missing", "https://images.service.example/none.ttf"),
                text("fake", notAFont).put("zIndex", 2)))).get("warnings");
        assertEquals(2, warnings.size());
        assertEquals("FONT_FALLBACK", warnings.getMap(0).getString("code"));
        assertEquals("missing", warnings.getMap(0).getString("nodeId"));
        assertEquals("fake", warnings.getMap(1).getString("nodeId"));
    }

    @Test
    public void anImageMovedOffTheCanvasIsClampedBackWithAWarning() throws Exception {
        File dir = tmp.newFolder("images");
        HippyMap out = result(render("m", document(image("far", png(dir, "red.png", Color.RED), "CUSTOM", 100, 5000))));
        assertEquals("TRANSFORM_CLAMPED", ((HippyArray) out.get("warnings")).getMap(0).getString("code"));
        // Unclamped, the left edge would sit at 100 + 5000 = 5100, past the 1920 width; the
        // clamped 1660 puts it at 1760.
        double translateX = ((HippyArray) out.get("nodeMetrics")).getMap(0).getMap("resolvedTransform").getDouble("translateX");
        // The 400 px wide image at x 100 keeps 160 px on the canvas: its left edge at 1920 - 160.
        assertEquals(1920 - 160 - 100, translateX, 0.01);
    }
}
