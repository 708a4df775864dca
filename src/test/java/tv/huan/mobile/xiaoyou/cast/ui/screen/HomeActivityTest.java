/*
 * Robolectric tests of how HomeActivity loads its app. Each test stores consent, builds the
 * activity, and runs the main looper until loadApp has added either a view or the error text to
 * the content container. The tests then read the installed state from the package's EsPackageDB
 * record, and check the Hippy engine through hippyEngine.engine, its root view and the events it
 * sent. One test points the info and tracking URLs at a MockWebServer. It answers tvinfo with a
 * package descriptor, serves the encrypted zip and collects the reported events.
 * SystemProviders.install runs before each test, and tearDown clears the URLs and stops the
 * server.
 */
package tv.huan.mobile.xiaoyou.cast.ui.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tencent.mtt.hippy.HippyEngine;
import com.tencent.mtt.hippy.modules.PromiseImpl;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import crypto.FileDecryptor;
import dradelor.bridge.BuildInfoCrypto;
import dradelor.sdk.core.pm.db.AppRecord;
import dradelor.sdk.core.pm.db.EsPackageDB;
import io.github.obdania.network.ApiManager;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import tv.huan.mobile.xiaoyou.cast.App;
import tv.huan.mobile.xiaoyou.cast.ui.common.SystemProviders;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /**
     * Package name that the tvinfo request must carry as client.es_package; it is also the key
     * that record() looks up.
     */
    private static final String PKG = "es.xiaoyou.cast.mobile";
    private final App app = (App) RuntimeEnvironment.getApplication();
    private MockWebServer server;
    private String base;
    /**
     * A StringBuffer, because the dispatcher appends from MockWebServer's own thread while the
     * test thread reads. It holds one decoded event JSON per line.
     */
    private final StringBuffer events = new StringBuffer();

    @Before
    public void setUp() throws Exception {
        // Must run before any activity is built, so that WorkManager and the startup initializers
        // are bound to this test's App.
        SystemProviders.install();
    }

    @After
    public void tearDown() throws Exception {
        // Empties the endpoints that the network test set, so they do not outlive this test.
        config.ApiCredentials.INFO_URL = new byte[0];
        config.ApiCredentials.TRACK_URL = new byte[0];
        ApiManager.get().destroy();
        // Only the network test creates a server; the other tests leave it null.
        if (server != null) server.shutdown();
    }

    /** Consent stored, the home screen starts: the bundled package is installed and loaded into the engine. */
    @Test
    public void agreedStartLoadsTheBundledPackage() throws Exception {
        HomeActivity home = launch(new Intent());
        View root = shown(home);
        // A TextView here would be the stack-trace text, so this load succeeded.
        assertFalse(root instanceof TextView);
        AppRecord record = record();
        // The package's index.android.js is installed as dist/index.js under the record's code
        // path; the network test reads the same file back.
        assertTrue(new File(record.appCodePath, "dist/index.js").isFile());
        // The shown view is the engine's root view, so the content came from the engine and not
        // from the layout.
        assertEquals(root, home.hippyEngine.engine.getEngineContext().getRootView());
    }

    /** The info server names a package: the network source downloads, decrypts and installs it; es_open reports it. */
    @Test
    public void networkSourceInstallsTheServersPackage() throws Exception {
        // Key properties for this run: the dispatcher's BuildInfoCrypto and FileDecryptor calls
        // run in the same JVM as the app under test.
        System.setProperty("cast.info.key", "info-key");
        System.setProperty("cast.package.key", "package-key");
        byte[] zip = zip("// network vendor", "// network index");
        // %032x zero-pads the positive BigInteger, so a digest with a leading zero byte still
        // gives 32 hex digits. This is the hash of the plain zip, not of the encrypted bytes
        // served at p.zip.
        String md5 = String.format("%032x", new java.math.BigInteger(1, java.security.MessageDigest.getInstance("MD5").digest(zip)));
        server = new MockWebServer();
        // Routes by path: tvinfo gets the encrypted descriptor, p.zip gets the encrypted package,
        // and any other request is treated as a tracking event.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                try {
                    if (request.getPath().endsWith("v1/client/tvinfo")) {
                        // The tvinfo request body is BuildInfoCrypto ciphertext of a JSON object.
                        JSONObject body = new JSONObject(BuildInfoCrypto.decrypt(request.getBody().readByteArray()));
                        assertEquals(PKG, body.getJSONObject("client").getString("es_package"));
                        String data = new JSONObject().put("code", 200).put("data", new JSONObject()
                                .put("name", PKG).put("tvpackagever", "2.0").put("tvpackagemd5", md5)
                                .put("tvpackage", base + "p.zip")).toString();
                        return new MockResponse().setBody(new Buffer().write(BuildInfoCrypto.encrypt(data)));
                    }
                    if (request.getPath().endsWith("p.zip")) return new MockResponse().setBody(new Buffer().write(packageEncrypted(zip)));
                    // A tracking request is JSON whose body field is Base64 text of the event
                    // JSON; flag 0 is Base64.DEFAULT.
                    String event = new String(Base64.decode(new JSONObject(request.getBody().readUtf8()).getString("body"), 0));
                    events.append(event).append('\n');
                    return new MockResponse().setBody("{}");
                } catch (Exception e) {
                    // A parse or crypto exception becomes a 500 response, with the exception text
                    // as its body.
                    return new MockResponse().setResponseCode(500).setBody(e.toString());
                }
            }
        });
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        base = "http://127.0.0.1:" + server.getPort() + "/";
        // Both endpoints point at this server, so the descriptor, the package download and the
        // events all reach the dispatcher.
        config.ApiCredentials.INFO_URL = base.getBytes();
        config.ApiCredentials.TRACK_URL = base.getBytes();

        HomeActivity home = launch(new Intent());
        AppRecord record = record();
        // 2.0 is the tvpackagever the descriptor named, so the server's package replaced the
        // bundled one.
        assertEquals("2.0", record.versionName);
        assertEquals("// network index", new String(Files.readAllBytes(new File(record.appCodePath, "dist/index.js").toPath())));
        assertNotNull(home.hippyEngine.engine);
        // An earlier test's load may still report its own es_open here: look for this load's.
        boolean reported = false;
        // Polls every 20 ms for up to 5 s, while the dispatcher thread keeps appending to events.
        for (long end = System.currentTimeMillis() + 5000; !reported && System.currentTimeMillis() < end; Thread.sleep(20)) {
            for (String line : events.toString().split("\n")) {
                // Only es_open lines whose data.es_type is network count; |= keeps a match once
                // one is found.
                if (line.contains("es_open")) reported |= "network".equals(new JSONObject(line).getJSONObject("data").getString("es_type"));
            }
        }
        // On failure, the message shows every event collected.
        assertTrue(events.toString(), reported);
    }

    /** When the installed package cannot be run, the stack trace is shown in place of the app. */
    @Test
    public void aFailedLoadShowsTheStackTrace() throws Exception {
        // The first launch installs the package, so record() has a code path to change.
        launch(new Intent());
        // Moving vendor.js aside makes the next load fail; the finally block restores it even when
        // an assertion throws.
        File vendor = new File(record().appCodePath, "dist/vendor.js"), aside = new File(vendor + ".aside");
        assertTrue(vendor.renameTo(aside));
        try {
            // A second launch loads the same installed package, now without its vendor.js.
            View shown = shown(launch(new Intent()));
            assertTrue(shown instanceof TextView);
            assertTrue(((TextView) shown).getText().toString().contains("vendor.js"));
        } finally {
            aside.renameTo(vendor);
        }
    }

    /** JS calls a module the core provider registers, by its JS method names, through the loaded app's engine. */
    @Test
    public void aRegisteredModuleAnswersThroughTheEngine() throws Exception {
        HippyEngine engine = launch(new Intent()).hippyEngine.engine;
        // setString is only checked for not being rejected; getString then proves the value went
        // through.
        assertFalse(engine.callNative("ClipboardModule", "setString", "[\"copied\"]").isRejected());
        PromiseImpl read = engine.callNative("ClipboardModule", "getString", "[]");
        // Waits up to 5 s for getString's promise to settle before reading its value.
        assertTrue(read.await(5, java.util.concurrent.TimeUnit.SECONDS));
        assertEquals("copied", read.getValue());
    }

    /** Once loaded, the activity's pause reaches JS as LifecycleChange and back goes to the engine, which keeps the screen. */
    @Test
    public void lifecycleAndBackGoThroughTheEngine() throws Exception {
        org.robolectric.android.controller.ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class);
        // Consent is stored before setup, as in launch; the controller is built here so that the
        // test can drive pause itself.
        app.updateAgreedPolicy(true);
        HomeActivity home = await(controller.setup().get());
        // Pause only, so the activity stays alive when back is pressed.
        controller.pause();
        home.onBackPressed();
        StringBuilder sent = new StringBuilder();
        for (HippyEngine.SentEvent e : home.hippyEngine.engine.getSentEvents()) sent.append(e).append('\n');
        assertTrue(sent.toString(), sent.toString().contains("LifecycleChange ON_PAUSE"));
        // The engine took the back press, so the activity did not finish.
        assertFalse(home.isFinishing());
    }

    /** Leaving the home screen unloads the app's module from the engine. */
    @Test
    public void destroyUnloadsTheModule() throws Exception {
        org.robolectric.android.controller.ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class);
        app.updateAgreedPolicy(true);
        // The engine reference is taken before the teardown, so its context can still be checked
        // afterwards.
        HippyEngine engine = await(controller.setup().get()).hippyEngine.engine;
        controller.pause().stop().destroy();
        // A null root view means the module was unloaded when the activity was destroyed.
        assertNull(engine.getEngineContext().getRootView());
    }

    /** A shortcut delivered after the load goes to JS as onAppShortcutAction. */
    @Test
    public void aLaterShortcutIsSentToJs() throws Exception {
        HomeActivity home = launch(new Intent());
        // onNewIntent is called directly on the already-loaded activity, with the shortcut action
        // and the extra that carries its name.
        home.onNewIntent(new Intent("tv.huan.mobile.xiaoyou.cast.action.DELIVER_APP_SHORTCUT")
                .putExtra("tv.huan.mobile.xiaoyou.cast.extra.APP_SHORTCUT_ACTION", "scan"));
        HippyEngine.SentEvent last = null;
        // Keeps the last onAppShortcutAction event, in case an earlier one was sent during the
        // load.
        for (HippyEngine.SentEvent e : home.hippyEngine.engine.getSentEvents()) if (e.name.equals("onAppShortcutAction")) last = e;
        assertNotNull(last);
        assertTrue(last.params.toString().contains("scan"));
    }

    private HomeActivity launch(Intent intent) throws Exception {
        app.updateAgreedPolicy(true);
        // setup runs create, start and resume; await then drives the looper until something is
        // shown.
        return await(Robolectric.buildActivity(HomeActivity.class, intent).setup().get());
    }

    /** Runs the main looper until loadApp has put its view (or the error text) into the container. */
    private static HomeActivity await(HomeActivity home) throws Exception {
        // A 10 s wall-time limit. Each round sleeps 10 ms and advances the looper by 10 ms, so
        // results posted from background threads get run.
        for (long end = System.currentTimeMillis() + 10_000; shown(home) == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertNotNull("nothing loaded", shown(home));
        return home;
    }

    /** The installed record, read off the main thread as Room requires. */
    private static AppRecord record() throws Exception {
        // Runs the query on a fresh executor thread and blocks on get(), because the test thread
        // is Robolectric's main thread.
        return java.util.concurrent.Executors.newSingleThreadExecutor().submit(() -> EsPackageDB.getInstance().getRecordDao().get(PKG)).get();
    }

    /** What loadApp put into the container after the layout's own root: the app's view or the error text. */
    private static View shown(HomeActivity home) {
        ViewGroup container = home.findViewById(android.R.id.content);
        // Child 0 is the layout's own root. With two children, index 1 is what loadApp added; with
        // one child, nothing has been added yet and the method returns null.
        return container.getChildCount() > 1 ? container.getChildAt(container.getChildCount() - 1) : null;
    }

    private static byte[] zip(String vendor, String index) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            // vendor.android.js and index.android.js are installed as dist/vendor.js and
            // dist/index.js, as the other tests read them.
            zip.putNextEntry(new ZipEntry("vendor.android.js"));
            zip.write(vendor.getBytes());
            zip.putNextEntry(new ZipEntry("index.android.js"));
            zip.write(index.getBytes());
        }
        return out.toByteArray();
    }

    /** The package cipher is an XOR keystream, so running the app's own decryptor over IV + plain text encrypts. */
    private byte[] packageEncrypted(byte[] plain) throws Exception {
        // A 16-byte IV that is put both in front of the input to the decryptor and in front of the
        // result.
        byte[] iv = new byte[16];
        File in = File.createTempFile("pkg", ".in"), out = File.createTempFile("pkg", ".out");
        ByteArrayOutputStream ivPlain = new ByteArrayOutputStream();
        ivPlain.write(iv);
        ivPlain.write(plain);
        Files.write(in.toPath(), ivPlain.toByteArray());
        // Reads IV plus plain text from in and writes the keystream XOR of the plain text to out.
        FileDecryptor.decrypt(in, out);
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        result.write(iv);
        // The result is the IV followed by the ciphertext, the same layout FileDecryptor takes as
        // input.
        result.write(Files.readAllBytes(out.toPath()));
        return result.toByteArray();
    }
}
