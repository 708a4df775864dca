package app.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.talterio.toolkit.utils.SPUtils;
import com.talterio.toolkit.utils.log.L;
import com.umeng.commonsdk.UMConfigure;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.media2.LogFacade;
import dradelor.sdk.core.pm.db.EsPackageDB;
import dradelor.sdk.huan.log.HLog;
import runtime.ChannelInfo;
import tv.huan.mobile.xiaoyou.cast.App;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
    private final App app = (App) RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        server.start();
        System.setProperty("upload.server.url", server.url("/upload").toString());
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("upload.server.url");
        server.shutdown();
    }

    @Test
    public void withoutConsentOnlyThePendingStageRuns() {
        assertTrue(app.policyHandler instanceof PendingInitializer);
        assertFalse(L.getLog() instanceof LogFacade);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof melviren.CrashHandler);
    }

    @Test
    public void agreeingRunsEveryAcceptedStep() throws Exception {
        app.updateAgreedPolicy(true);

        assertTrue(app.policyHandler instanceof AcceptedInitializer);
        assertTrue(L.getLog() instanceof LogFacade);
        assertTrue(UMConfigure.initialized);
        assertEquals("YINGYONGBAO", ChannelInfo.getInstance().getChannel());
        assertNotNull(Executors.newSingleThreadExecutor().submit(() -> EsPackageDB.getInstance().getRecordDao().getAllPackageNames()).get());
        rtsp.Logger.getInstance().w("RTSP", "joined");
        waitFor(() -> hlogText().contains("app accept init") && hlogText().contains("rtsp_lib RTSP joined")
                && hlogText().contains("build_info") && hlogText().contains("ENCODER_A: "));
    }

    @Test
    public void agreementSwapsStagesOnceAndRevokingKeepsTheRunningOne() {
        app.updateAgreedPolicy(true);
        AppInitializer accepted = app.policyHandler;
        app.updateAgreedPolicy(true);
        assertSame(accepted, app.policyHandler);
        app.updateAgreedPolicy(false);
        assertSame(accepted, app.policyHandler);
        assertFalse(SPUtils.getInstance().getBoolean("isAgreed"));
    }

    @Test
    public void storedConsentChoosesTheAcceptedStage() {
        SPUtils.getInstance().put("isAgreed", true);
        app.initPolicyHandler();
        assertTrue(app.policyHandler instanceof AcceptedInitializer);
    }

    @Test
    public void crashOfAnEarlierRunIsUploadedThenRemoved() throws Exception {
        answer(200);
        File crash = crashFile("java.lang.IllegalStateException: earlier");
        app.updateAgreedPolicy(true);

        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertTrue(request.getBody().readUtf8().contains("name=\"file\"; filename=\"" + crash.getName() + ".zip\""));
        waitFor(() -> !crash.exists());
    }

    @Test
    public void crashFileStaysWhenTheServerRefusesIt() throws Exception {
        answer(500);
        File crash = crashFile("java.lang.IllegalStateException: refused");
        app.updateAgreedPolicy(true);

        server.takeRequest(10, TimeUnit.SECONDS);
        Thread.sleep(500);
        assertTrue(crash.exists());
    }

    @Test
    public void uncaughtExceptionIsSavedForTheNextStart() throws Exception {
        Thread thread = new Thread(() -> { throw new IllegalArgumentException("saved crash"); });
        thread.start();
        thread.join();

        // Counted by content: a background thread left by an earlier test may crash into the same folder.
        int saved = 0;
        for (File file : new File(app.getFilesDir(), "crash").listFiles()) {
            if (new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
                    .contains("java.lang.IllegalArgumentException: saved crash")) saved++;
        }
        assertEquals(1, saved);
    }

    private void answer(int code) {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setResponseCode(code);
            }
        });
    }

    private File crashFile(String trace) throws Exception {
        File dir = new File(app.getFilesDir(), "crash");
        dir.mkdirs();
        File file = new File(dir, "crash_20260101_000000_000.log");
        Files.write(file.toPath(), trace.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String hlogText() {
        StringBuilder sb = new StringBuilder();
        for (String path : HLog.getAllLogFiles()) {
            try {
                sb.append(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
            } catch (Exception ignored) {
            }
        }
        return sb.toString();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(hlogText(), condition.getAsBoolean());
    }
}
