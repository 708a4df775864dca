/*
 * Checks the log module and the analytics module through callNative, with the log SDK's upload
 * gateway pointed at a MockWebServer. The dispatcher answers the device-config request with the
 * current task JSON and the presign request with a URL back on the same server. Every other
 * request gets code 200, so an upload shows up as a file request to /bucket/f1 followed by a
 * metadata request. next reads recorded requests in arrival order until one matches. Tests change
 * task before starting a salvage, and toggle consent to see trackEvent resolve true and then
 * false.
 */
package tv.huan.mobile.xiaoyou.cast.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.huan.mobile.xiaoyou.cast.ui.common.SystemProviders.await;

import android.os.Looper;

import com.tencent.mtt.hippy.HippyEngine;
import com.tencent.mtt.hippy.modules.PromiseImpl;
import com.umeng.analytics.MobclickAgent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.load.AppHost;
import dradelor.sdk.huan.log.HLog;
import dradelor.sdk.huan.log.upload.UpLoadHelper;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import tv.huan.mobile.xiaoyou.cast.App;
import tv.huan.mobile.xiaoyou.cast.ui.common.SystemProviders;

/** HLogModule and UmengModule, called as JS calls them, against a log server on MockWebServer. */
@RunWith(RobolectricTestRunner.class)
public class LogAndAnalyticsModulesTest {
    private final App app = (App) RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    /**
     * Device config that the log SDK receives; the default turns upload off, and the salvage test
     * replaces it before starting.
     */
    private String task = "{\"upload\":false}";
    private HippyEngine engine;

    @Before
    public void setUp() throws Exception {
        SystemProviders.install();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                // task is read when each request arrives, so a value that a test sets later is
                // what the SDK sees.
                if (path.contains("/getDeviceConfig")) return new MockResponse().setBody("{\"result\":" + task + "}");
                // The presigned URL points back to this server at /bucket/f1 with fileName f1, so
                // the file body lands where next("/bucket/f1") looks for it.
                if (path.contains("/getPreSignUrl")) return new MockResponse().setBody("{\"result\":{\"url\":\"" + server.url("/bucket/f1") + "\",\"fileName\":\"f1\"}}");
                return new MockResponse().setBody("{\"code\":200}");
            }
        });
        server.start();
        app.updateAgreedPolicy(true);
        // Waits until HLog reports its initialisation complete, which follows the consent set just
        // above.
        await(HLog::hadInitComplete);
        UpLoadHelper.setBaseUrl(server.url("/gateway").toString());
        engine = HippyEngine.create(new AppHost(null).createEngineInitParams());
        engine.initEngine((status, msg) -> { });
    }

    @After
    public void tearDown() throws Exception {
        // Moves the base URL away from this server, which is shut down on the next line.
        UpLoadHelper.setBaseUrl("http://127.0.0.1:9/gateway");
        server.shutdown();
    }

    private PromiseImpl call(String module, String method, String args) {
        PromiseImpl promise = engine.callNative(module, method, args);
        // Only one idle pass on the main looper: main-thread posts from the call run, but work on
        // other threads is not waited for.
        shadowOf(Looper.getMainLooper()).idle();
        return promise;
    }

    private RecordedRequest next(String pathPart) throws InterruptedException {
        // Each takeRequest waits up to 10 s; requests that do not match are dropped, so a later
        // call cannot find a request that an earlier call skipped, and a null ends the loop with
        // the assertion error.
        for (RecordedRequest r; (r = server.takeRequest(10, TimeUnit.SECONDS)) != null; ) {
            if (r.getPath().contains(pathPart)) return r;
        }
        throw new AssertionError("no request to " + pathPart);
    }

    /** A JS log line reaches the HLog file, and uploadLog sends that file with its metadata. */
    @Test
    public void jsLogLinesAreUploaded() throws Exception {
        call("HLogModule", "logI", "[\"page\",\"hello from js\"]");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // uploads are at least 1 s apart
        call("HLogModule", "uploadLogWithSourceId", "[\"src-1\"]");
        // A line logged from JS is written with the VUE prefix, then its tag and message.
        assertTrue(next("/bucket/f1").getBody().readUtf8().contains("[VUE] page hello from js"));
        String meta = next("/uploadBucket").getBody().readUtf8();
        // The metadata request carries the file name f1 from presign, the sourceId passed in, and
        // VUE as pageId.
        assertTrue(meta, meta.contains("\"logFileName\":\"f1\"") && meta.contains("\"sourceId\":\"src-1\"") && meta.contains("\"pageId\":\"VUE\""));
    }

    /** A salvage task the server holds: its dates are uploaded and the task reported done. */
    @Test
    public void salvageTaskIsUploadedAndReported() throws Exception {
        // The task asks for an upload of id 7 whose only date is today in yyyy-MM-dd, so today's
        // log file is the one salvaged.
        task = "{\"upload\":true,\"taskStatus\":0,\"id\":7,\"dates\":[\"" + new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()) + "\"]}";
        HLog.i("test", "salvaged line");
        // Flushing writes the line to the log file before the salvage reads that file.
        HLog.flush();
        HLog.detectSalvageTask(true);
        assertTrue(next("/bucket/f1").getBody().readUtf8().contains("salvaged line"));
        // The report must name task 7 with status 1.
        assertTrue(next("/reportTaskResult").getPath().contains("id=7&status=1"));
    }

    /** After consent an event reaches the SDK with only the supported properties and the cohort; without consent it resolves false. */
    @Test
    public void trackEventFollowsConsent() throws Exception {
        // The event list size before the call is the index where this call's event must appear,
        // even if earlier tests added events.
        int before = MobclickAgent.events.size();
        PromiseImpl sent = call("UmengModule", "trackEvent", "[{\"eventName\":\"cast_open\",\"properties\":{\"source\":\"home\",\"other\":1}}]");
        await(sent::isSettled);
        assertEquals(true, sent.getValue());
        Object[] event = MobclickAgent.events.get(before);
        assertEquals("cast_open", event[0]);
        Map<?, ?> properties = (Map<?, ?>) event[1];
        assertEquals("home", properties.get("source"));
        // The unsupported property other is dropped, and installation_cohort is added to the
        // properties.
        assertFalse(properties.containsKey("other"));
        assertNotNull(properties.get("installation_cohort"));

        // Once consent is withdrawn, the same call resolves false rather than rejecting.
        app.updateAgreedPolicy(false);
        PromiseImpl refused = call("UmengModule", "trackEvent", "[{\"eventName\":\"cast_open\",\"properties\":{}}]");
        await(refused::isSettled);
        assertEquals(false, refused.getValue());
    }
}
