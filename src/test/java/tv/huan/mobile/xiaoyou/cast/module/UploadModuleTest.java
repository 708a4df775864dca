/*
 * Exercises the upload module's three modes through callNative against a MockWebServer. The
 * default cloud mode splits the file into chunks, sends each with a PUT to its own URL and
 * collects the ETags; the webdav and multipart modes POST the file as a form part. Each test
 * writes 250 seeded random bytes to photo.jpg, then enqueues responses in the order requests will
 * arrive. It calls upload and checks the resolved or rejected map, the recorded requests and the
 * progress events. cancelsMidWay keeps a request unanswered so it can cancel the upload by taskId.
 */
package tv.huan.mobile.xiaoyou.cast.module;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tencent.mtt.hippy.HippyEngine;
import com.tencent.mtt.hippy.common.HippyArray;
import com.tencent.mtt.hippy.common.HippyMap;
import com.tencent.mtt.hippy.modules.PromiseImpl;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import app.load.AppHost;
import tv.huan.mobile.xiaoyou.cast.App;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

/** UploadModule called as JS calls it, through the engine AppHost sets up, against a MockWebServer. */
@RunWith(RobolectricTestRunner.class)
public class UploadModuleTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final MockWebServer server = new MockWebServer();
    private HippyEngine engine;
    private File file;
    private byte[] bytes;

    @Before
    public void setUp() throws Exception {
        server.start();
        ((App) RuntimeEnvironment.getApplication()).updateAgreedPolicy(true);
        engine = HippyEngine.create(new AppHost(null).createEngineInitParams());
        engine.initEngine((status, msg) -> { });
        bytes = new byte[250];
        // Seed 1 gives the same bytes on every run; with a chunk size of 100, the 250 bytes split
        // into 100, 100 and 50.
        new Random(1).nextBytes(bytes);
        file = tmp.newFile("photo.jpg");
        Files.write(file.toPath(), bytes);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private PromiseImpl upload(JSONObject options) throws Exception {
        PromiseImpl promise = engine.callNative("UploadModule", "upload", new JSONArray().put(options).toString());
        // await returns false on timeout, so a hung upload fails here with "settles".
        assertTrue("settles", promise.await(10, TimeUnit.SECONDS));
        return promise;
    }

    private JSONObject cloud(int chunkSize, int urls) throws Exception {
        JSONArray list = new JSONArray();
        // URLs are numbered from 1, so cloud(100, 3) gives one URL per chunk, ending partNumber=1,
        // 2 and 3.
        for (int i = 1; i <= urls; i++) list.put(server.url("/obj?partNumber=" + i).toString());
        return new JSONObject().put("taskId", "t").put("filePath", file.getPath()).put("chunkSize", chunkSize).put("uploadUrls", list);
    }

    private static MockResponse etag(String etag) {
        return new MockResponse().setHeader("ETag", etag);
    }

    private static String code(PromiseImpl promise) {
        assertTrue(promise.toString(), promise.isRejected());
        return ((HippyMap) promise.getValue()).getString("code");
    }

    @Test
    public void cloudUploadPutsEachChunkAndResolvesTheirEtags() throws Exception {
        // Responses are served in order, so chunk n receives ETag "en", with its quotes kept.
        for (String tag : new String[]{"\"e1\"", "\"e2\"", "\"e3\""}) server.enqueue(etag(tag));
        PromiseImpl promise = upload(cloud(100, 3));
        assertFalse(promise.toString(), promise.isRejected());
        HippyArray parts = ((HippyMap) promise.getValue()).getArray("parts");
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        for (int i = 0; i < 3; i++) {
            RecordedRequest request = server.takeRequest();
            assertEquals("PUT", request.getMethod());
            assertEquals("/obj?partNumber=" + (i + 1), request.getPath());
            // The chunk bodies joined in order must equal the file, so chunks neither overlap nor
            // skip bytes.
            request.getBody().copyTo(sent);
            assertEquals(i + 1, parts.getMap(i).getInt("partNumber"));
            assertEquals("\"e" + (i + 1) + "\"", parts.getMap(i).getString("etag"));
        }
        assertArrayEquals(bytes, sent.toByteArray());
        List<HippyEngine.SentEvent> events = engine.getSentEvents();
        // The final sent event must be progress showing all 250 bytes and 100 percent.
        HippyMap last = (HippyMap) events.get(events.size() - 1).params;
        assertEquals("onUploadProgress", events.get(events.size() - 1).name);
        assertEquals(250L, last.getLong("loaded"));
        assertEquals(100, last.getInt("percent"));
    }

    @Test
    public void aFailedChunkIsRetried() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(etag("a"));
        // A chunk size of 300 covers all 250 bytes in one chunk; chunkRetry 2 lets it recover from
        // the 500, making two requests in all.
        PromiseImpl promise = upload(cloud(300, 1).put("chunkRetry", 2));
        assertEquals("a", ((HippyMap) promise.getValue()).getArray("parts").getMap(0).getString("etag"));
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void aChunkFailingEveryTryRejectsWithThePartsDone() throws Exception {
        server.enqueue(etag("a"));
        for (int i = 0; i < 3; i++) server.enqueue(new MockResponse().setResponseCode(503));
        // Chunk 1 succeeds and chunk 2 fails three times, four requests in all; the rejection
        // still carries the one part that was done.
        PromiseImpl promise = upload(cloud(200, 2));
        assertEquals("CHUNK_FAILED", code(promise));
        HippyArray parts = ((HippyMap) promise.getValue()).getArray("parts");
        assertEquals(1, parts.size());
        assertEquals(4, server.getRequestCount());
    }

    @Test
    public void aChunkAnsweredWithoutEtagRejects() throws Exception {
        server.enqueue(new MockResponse());
        // A success response without an ETag header rejects with ETAG_MISSING.
        assertEquals("ETAG_MISSING", code(upload(cloud(300, 1).put("chunkRetry", 1))));
    }

    @Test
    public void donePartsAreNotSentAgain() throws Exception {
        server.enqueue(etag("b"));
        JSONArray done = new JSONArray().put(new JSONObject().put("partNumber", 1).put("etag", "a"));
        // Part 1 is marked done with ETag a, so only part 2 is sent, and the result lists both
        // parts in part order.
        PromiseImpl promise = upload(cloud(200, 2).put("doneParts", done));
        HippyArray parts = ((HippyMap) promise.getValue()).getArray("parts");
        assertEquals("a", parts.getMap(0).getString("etag"));
        assertEquals("b", parts.getMap(1).getString("etag"));
        assertEquals("/obj?partNumber=2", server.takeRequest().getPath());
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void fewerUrlsThanChunksRejects() throws Exception {
        // 250 bytes at 100 per chunk need 3 URLs; with only 2 given, the upload rejects with
        // URLS_INSUFFICIENT.
        assertEquals("URLS_INSUFFICIENT", code(upload(cloud(100, 2))));
    }

    @Test
    public void aMissingFileRejects() throws Exception {
        // A path that does not exist rejects with FILE_NOT_FOUND.
        assertEquals("FILE_NOT_FOUND", code(upload(cloud(100, 3).put("filePath", tmp.getRoot() + "/none.bin"))));
    }

    @Test
    public void webdavUploadPostsTheFileAsAFormPart() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(201));
        PromiseImpl promise = upload(new JSONObject().put("mode", "webdav").put("taskId", "w").put("filePath", file.getPath())
                .put("url", server.url("/dav").toString()).put("headers", new JSONObject().put("Authorization", "Basic x")));
        // The result's statusCode is the server's own 201.
        assertEquals(201, ((HippyMap) promise.getValue()).getInt("statusCode"));
        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("Basic x", request.getHeader("Authorization"));
        // The form part is named file, and its filename is the last segment of filePath.
        assertTrue(request.getBody().readUtf8().contains("name=\"file\"; filename=\"photo.jpg\""));
    }

    private JSONObject multipart() throws Exception {
        return new JSONObject().put("mode", "multipart").put("taskId", "m").put("filePath", file.getPath())
                .put("url", server.url("/form").toString()).put("fieldName", "image").put("mimeType", "image/jpeg")
                .put("headers", new JSONObject().put("X-Token", "k"));
    }

    @Test
    public void multipartUploadResolvesStatusAndBody() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"ok\":true}"));
        HippyMap result = (HippyMap) upload(multipart()).getValue();
        assertEquals(200, result.getInt("statusCode"));
        assertEquals("{\"ok\":true}", result.getString("body"));
        RecordedRequest request = server.takeRequest();
        assertEquals("k", request.getHeader("X-Token"));
        String body = request.getBody().readUtf8();
        assertTrue(body.contains("name=\"image\"; filename=\"photo.jpg\"") && body.contains("Content-Type: image/jpeg"));
    }

    @Test
    public void aMultipartAnswerOver64KiBRejects() throws Exception {
        // 65,537 bytes is one byte over 64 KiB (65,536), so the answer is refused.
        server.enqueue(new MockResponse().setBody("x".repeat(65_537)));
        assertEquals("RESPONSE_TOO_LARGE", code(upload(multipart())));
    }

    @Test
    public void aMultipartUploadWithoutFieldNameRejects() throws Exception {
        // A whitespace-only fieldName counts as missing.
        assertEquals("INVALID_PARAMS", code(upload(multipart().put("fieldName", " "))));
    }

    private void cancelsMidWay(JSONObject options) throws Exception {
        // NO_RESPONSE keeps the connection open without answering, so the upload stays in flight.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        PromiseImpl promise = engine.callNative("UploadModule", "upload", new JSONArray().put(options).toString());
        // Blocks until the request arrives, so cancel is sent only while the upload is mid-way.
        server.takeRequest();
        engine.callNative("UploadModule", "cancel", "[{\"taskId\":\"" + options.getString("taskId") + "\"}]");
        // After the cancel, the promise must settle within 5 s, rejected with CANCELLED.
        assertTrue(promise.await(5, TimeUnit.SECONDS));
        assertEquals("CANCELLED", code(promise));
    }

    @Test
    public void cancelRejectsACloudUploadMidWay() throws Exception {
        cancelsMidWay(cloud(300, 1));
    }

    @Test
    public void cancelRejectsAMultipartUploadMidWay() throws Exception {
        cancelsMidWay(multipart());
    }
}
