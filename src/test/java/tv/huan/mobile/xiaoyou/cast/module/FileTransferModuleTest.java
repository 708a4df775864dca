/*
 * Drives the file-transfer module's download, cancel and releaseFile through callNative against an
 * image server that each test launches with python3 and uses as the JVM's HTTPS proxy. Requests to
 * the images host therefore reach files written into a temporary folder. setUp starts the server,
 * reads its port from the first output line, and points the https proxy and trust store properties
 * at it; tearDown stops the server and clears the proxy properties. Tests write real PNG and JPEG
 * bitmaps, download them and compare bytes, size and MIME type, then check the error codes for
 * busy, cancelled and refused requests.
 */
package tv.huan.mobile.xiaoyou.cast.module;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.tencent.mtt.hippy.HippyEngine;
import com.tencent.mtt.hippy.common.HippyMap;
import com.tencent.mtt.hippy.modules.PromiseImpl;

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
import java.util.concurrent.TimeUnit;

import app.load.AppHost;
import tv.huan.mobile.xiaoyou.cast.App;

/** FileTransferModule called as JS calls it, against the image host stand-in (stubs/servers/image_server.py) as https proxy. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileTransferModuleTest {
    /**
     * TemporaryFolder gives each test a fresh directory and deletes it afterwards.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final App app = (App) RuntimeEnvironment.getApplication();
    private HippyEngine engine;
    private Process server;
    private File images;

    @Before
    public void setUp() throws Exception {
        app.updateAgreedPolicy(true);
        engine = HippyEngine.create(new AppHost(null).createEngineInitParams());
        engine.initEngine((status, msg) -> { });
        images = tmp.newFolder("images");
        // The server is given the images folder, so files written by image are what it serves.
        server = new ProcessBuilder("python3", "stubs/servers/image_server.py", images.getPath()).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // The first output line has the form "port 54321"; its second token becomes
        // https.proxyPort.
        System.setProperty("https.proxyPort", out.readLine().split(" ")[1]);
        // Later output is read and discarded so the server never blocks on a full pipe.
        new Thread(() -> out.lines().forEach(line -> { })).start();
        System.setProperty("https.proxyHost", "127.0.0.1");
        // The trust store lets TLS handshakes succeed with the certificate that the proxy
        // presents.
        System.setProperty("javax.net.ssl.trustStore", new File("stubs/servers/image-trust.p12").getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    @After
    public void tearDown() {
        server.destroy();
        // The proxy settings are cleared so later tests in the same JVM connect directly.
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    private byte[] image(String name, Bitmap.CompressFormat format) throws Exception {
        File file = new File(images, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 40x30 bitmap; PNG is lossless and ignores the quality of 90, which only affects
            // JPEG.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(format, 90, out);
        }
        // The bytes on disk are exactly what the server will serve, so a download can be compared
        // byte for byte.
        return Files.readAllBytes(file.toPath());
    }

    private PromiseImpl call(String method, String args) throws Exception {
        PromiseImpl promise = engine.callNative("FileTransferModule", method, args);
        // The boolean from await is ignored, so a timeout shows up later as an unsettled promise
        // in the assertions.
        promise.await(10, TimeUnit.SECONDS);
        return promise;
    }

    private static String code(PromiseImpl promise) {
        // The rejection is asserted first, with the promise's text as the failure message, before
        // the code field of its map is read.
        assertTrue(promise.toString(), promise.isRejected());
        return ((HippyMap) promise.getValue()).getString("code");
    }

    @Test
    public void downloadsPngAndRedirectedJpegIntoManagedFilesThenReleasesOne() throws Exception {
        byte[] png = image("cat.png", Bitmap.CompressFormat.PNG);
        byte[] jpeg = image("dog.jpg", Bitmap.CompressFormat.JPEG);
        // The wildcard expectedMimeType accepts any image subtype, and the reported type is the
        // concrete image/png.
        HippyMap cat = (HippyMap) call("download", "[{\"requestId\":\"r1\",\"url\":\"https://images.service.example/cat.png\",\"expectedMimeType\":\"image/*\"}]").getValue();
        assertEquals("image/png", cat.getString("mimeType"));
        assertEquals("cat.png", cat.getString("fileName"));
        assertEquals(png.length, cat.getLong("size"));
        assertArrayEquals(png, Files.readAllBytes(new File(cat.getString("path")).toPath()));
        // The path a redirects to /dog.jpg, and the reported fileName and mimeType follow the
        // redirect target; maxBytes of 100000 is above the JPEG's size.
        HippyMap dog = (HippyMap) call("download", "[{\"requestId\":\"r2\",\"url\":\"https://images.service.example/a?redirect=/dog.jpg\",\"maxBytes\":100000}]").getValue();
        assertEquals("image/jpeg", dog.getString("mimeType"));
        assertEquals("dog.jpg", dog.getString("fileName"));
        assertEquals(jpeg.length, dog.getLong("size"));

        // A release needs both the fileId and the leaseId from the download's ownership map.
        String leaseId = cat.getMap("ownership").getString("leaseId");
        HippyMap released = (HippyMap) call("releaseFile", "[{\"fileId\":\"" + cat.getString("fileId") + "\",\"leaseId\":\"" + leaseId + "\"}]").getValue();
        assertTrue(released.getBoolean("released"));
        // A fileId that this download never issued is refused with INVALID_FILE_OWNER, even when
        // it is given a valid lease.
        assertEquals("INVALID_FILE_OWNER", code(call("releaseFile", "[{\"fileId\":\"canvas2d:x\",\"leaseId\":\"" + leaseId + "\"}]")));
    }

    @Test
    public void cancelStopsARunningDownloadAndFreesItsRequestId() throws Exception {
        image("slow.png", Bitmap.CompressFormat.PNG);
        // Started without waiting, so this download is still in flight when the next two calls
        // arrive.
        PromiseImpl slow = engine.callNative("FileTransferModule", "download", "[{\"requestId\":\"c1\",\"url\":\"https://images.service.example/slow.png?rate=50\"}]");
        // A second download that reuses a running requestId is rejected with BUSY.
        assertEquals("BUSY", code(call("download", "[{\"requestId\":\"c1\",\"url\":\"https://images.service.example/slow.png\"}]")));
        engine.callNative("FileTransferModule", "cancel", "[{\"requestId\":\"c1\"}]");
        // Cancel is sent without waiting on its own promise; the slow download must then settle
        // within 10 s, rejected with CANCELLED.
        assertTrue(slow.await(10, TimeUnit.SECONDS));
        assertEquals("CANCELLED", code(slow));
        // The same requestId now resolves, which shows that the cancelled download released it.
        assertTrue(call("download", "[{\"requestId\":\"c1\",\"url\":\"https://images.service.example/slow.png\"}]").toString().startsWith("resolved"));
    }

    @Test
    public void rejectsRequestsTheContractRefusesBeforeFetching() throws Exception {
        // Plain http and an explicit non-default port are both refused with INVALID_URI.
        assertEquals("INVALID_URI", code(call("download", "[{\"requestId\":\"r\",\"url\":\"http://images.service.example/cat.png\"}]")));
        assertEquals("INVALID_URI", code(call("download", "[{\"requestId\":\"r\",\"url\":\"https://images.service.example:8443/cat.png\"}]")));
        // A Host header or a fractional maxBytes is refused with INVALID_PARAMS.
        assertEquals("INVALID_PARAMS", code(call("download", "[{\"requestId\":\"r\",\"url\":\"https://images.service.example/a.png\",\"headers\":{\"Host\":\"x\"}}]")));
        assertEquals("INVALID_PARAMS", code(call("download", "[{\"requestId\":\"r\",\"url\":\"https://images.service.example/a.png\",\"maxBytes\":1.5}]")));
    }
}
