/*
 * Drives the DLNA native module through the Hippy engine's callNative, the route JS calls take,
 * against renderer processes that each test launches with python3 and that are discovered over
 * loopback. A test starts one or more named renderers and runs search to collect onDlnaDeviceFind
 * events. It then calls checkDeviceOnline, play or stop with a found id and checks the promise,
 * the sent events and the renderers' own output. Every renderer name carries a per-instance
 * suffix, and events drops device payloads without it, so renderers from other runs are ignored.
 * The engine is destroyed and every started renderer process is stopped after each test.
 */
package tv.huan.mobile.xiaoyou.cast.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.tencent.mtt.hippy.HippyEngine;
import com.tencent.mtt.hippy.common.HippyMap;
import com.tencent.mtt.hippy.modules.PromiseImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.zip.CRC32;

import app.load.AppHost;
import tv.huan.mobile.xiaoyou.cast.App;

/** DlnaModule called as JS calls it, against stand-in renderers (stubs/servers/dlna_renderer.py) found over loopback. */
@RunWith(RobolectricTestRunner.class)
public class DlnaModuleTest {
    private final App app = (App) RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance per test method, so each test gets its own nanoTime suffix, for
     * example "Living Room 123456789".
     */
    private final String suffix = " " + System.nanoTime();
    private final List<Process> renderers = new ArrayList<>();
    /**
     * Synchronized because the reader threads from startRenderer append to it while the test
     * thread reads it in assertions.
     */
    private final List<String> rendererLog = Collections.synchronizedList(new ArrayList<>());
    private HippyEngine engine;

    @Before
    public void setUp() {
        app.updateAgreedPolicy(true);
        engine = HippyEngine.create(new AppHost(null).createEngineInitParams());
        engine.initEngine((status, msg) -> { });
    }

    @After
    public void tearDown() {
        engine.destroyEngine();
        // Renderers a test has already stopped are in this list too, so destroy also runs on
        // processes that have exited.
        renderers.forEach(Process::destroy);
    }

    private Process startRenderer(String name) throws Exception {
        // Stderr is merged into stdout so one reader sees both the startup line and every later
        // log line.
        Process renderer = new ProcessBuilder("python3", "stubs/servers/dlna_renderer.py", "--name", name + suffix).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(renderer.getInputStream()));
        // Blocks until the renderer prints its first line, so discovery never starts before the
        // renderer has reported its port.
        assertTrue(out.readLine().startsWith("port "));
        // The remaining output is drained on a background thread into rendererLog, which feeds
        // assertions and keeps the pipe from filling and stalling the renderer.
        new Thread(() -> out.lines().forEach(rendererLog::add)).start();
        renderers.add(renderer);
        return renderer;
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 10 s and idles the main looper each round so work the module
        // posts there can run; on timeout it returns quietly and the caller's assertion fails
        // instead.
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private PromiseImpl call(String method, String args) throws InterruptedException {
        PromiseImpl promise = engine.callNative("DlnaModule", method, args);
        // Returns once the promise is resolved or rejected, or after the 10 s limit with the
        // promise still unsettled.
        waitFor(promise::isSettled);
        return promise;
    }

    /** The payloads of this test's renderers in the events of that name. */
    private List<HippyMap> events(String name) {
        // Payloads without friendlyName, such as player events, pass the filter; device payloads
        // must end with this test's suffix.
        return engine.getSentEvents().stream().filter(e -> e.name.equals(name)).map(e -> (HippyMap) e.params)
                .filter(m -> !m.containsKey("friendlyName") || m.getString("friendlyName").endsWith(suffix)).collect(Collectors.toList());
    }

    /** Searches until this test's renderers are all found; returns their find events. */
    private List<HippyMap> search() throws InterruptedException {
        // Devices arrive as events rather than through the promise, so the promise is ignored;
        // timeoutMs bounds the search window at 1500 ms.
        engine.callNative("DlnaModule", "searchDevice", "[{\"timeoutMs\":1500}]");
        // Waits for at least one find event per started renderer; with no renderers started it
        // returns at once.
        waitFor(() -> events("onDlnaDeviceFind").size() >= renderers.size());
        return events("onDlnaDeviceFind");
    }

    private List<String> playerEvents(String id) {
        // Event names for one device in arrival order, for example ["stop", "play"].
        return events("onDlnaPlayerEvent").stream().filter(m -> m.getString("id").equals(id)).map(m -> m.getString("eventName")).collect(Collectors.toList());
    }

    @Test
    public void searchDeviceFindsEachRendererOnceAndReleasesTheMulticastLock() throws Exception {
        startRenderer("Living Room");
        startRenderer("Bedroom");
        List<HippyMap> found = search();
        ShadowWifiManager wifi = shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE));
        // Right after the renderers are found, the search is still inside its 1500 ms window and
        // holds exactly one multicast lock, which must drop to zero once the window ends.
        assertEquals(1, wifi.getActiveLockCount());
        waitFor(() -> wifi.getActiveLockCount() == 0);
        assertEquals(0, wifi.getActiveLockCount());

        // Sorting removes any dependence on discovery order, and exactly two names also proves
        // that no renderer was reported twice.
        assertEquals(List.of("Bedroom" + suffix, "Living Room" + suffix),
                found.stream().map(m -> m.getString("friendlyName")).sorted().collect(Collectors.toList()));
        for (HippyMap device : found) {
            // The id must be the lowercase hex CRC32 of the UDN's bytes; Long.toHexString drops
            // leading zeros, so a checksum of 0x0a1b2c3d gives "a1b2c3d".
            CRC32 crc = new CRC32();
            crc.update(device.getString("udn").getBytes());
            assertEquals(Long.toHexString(crc.getValue()), device.getString("id"));
        }
    }

    @Test
    public void checkDeviceOnlineIsTrueWhileTheRendererRunsAndFalseAfterItStops() throws Exception {
        Process renderer = startRenderer("Living Room");
        String id = search().get(0).getString("id");
        String args = "[{\"deviceId\":\"" + id + "\"}]";
        // The whole JSON text is compared, so the key order, id before online, is part of what is
        // checked.
        assertEquals("{\"id\":\"" + id + "\",\"online\":true}", call("checkDeviceOnline", args).getValue().toString());
        renderer.destroy();
        // Waiting for the process to exit ensures the second check runs against a renderer that is
        // really gone.
        renderer.waitFor();
        assertEquals("{\"id\":\"" + id + "\",\"online\":false}", call("checkDeviceOnline", args).getValue().toString());
    }

    @Test
    public void playThenStopDrivesTheRendererAndReportsEachStateChangeOnce() throws Exception {
        startRenderer("Living Room");
        String id = search().get(0).getString("id");
        // The title holds an ampersand, a character that XML text has to escape, and play still
        // must not reject.
        PromiseImpl play = call("play", "[{\"deviceId\":\"" + id + "\",\"url\":\"http://media.example/a.mp4\",\"title\":\"A & B\"}]");
        assertFalse(play.toString(), play.isRejected());
        waitFor(() -> playerEvents(id).contains("play"));
        // The renderer's own log shows that it reached PLAYING with the given URI, not only that
        // the module emitted an event.
        assertTrue(rendererLog.toString(), rendererLog.stream().anyMatch(l -> l.contains("Play: state PLAYING uri=http://media.example/a.mp4")));
        // The subscription's first event (no media) reports stop; SetAVTransportURI's STOPPED is no change.
        assertEquals(List.of("stop", "play"), playerEvents(id));

        assertFalse(call("stop", "[{\"deviceId\":\"" + id + "\"}]").isRejected());
        // The stop call resolves before its event arrives, so the test waits for the third player
        // event.
        waitFor(() -> playerEvents(id).size() == 3);
        assertEquals(List.of("stop", "play", "stop"), playerEvents(id));
    }

    @Test
    public void stopRejectsWhenTheRendererRefuses() throws Exception {
        startRenderer("Bedroom");
        // The renderer named Bedroom refuses Stop here, and the rejection value must carry its
        // HTTP 500 status.
        String id = search().get(0).getString("id");
        PromiseImpl stop = call("stop", "[{\"deviceId\":\"" + id + "\"}]");
        assertTrue(stop.isRejected());
        assertTrue(stop.toString(), stop.getValue().toString().contains("HTTP 500"));
    }

    @Test
    public void playRejectsAnUnknownDeviceAndABlankUrl() throws Exception {
        // No search has run, so id 1234 is unknown; the second call uses the same id yet gets "url
        // is blank", so a whitespace-only url is refused before the device lookup.
        assertEquals("not find device with id 1234", call("play", "[{\"deviceId\":\"1234\",\"url\":\"http://media.example/a.mp4\"}]").getValue());
        assertEquals("url is blank", call("play", "[{\"deviceId\":\"1234\",\"url\":\" \"}]").getValue());
    }
}
