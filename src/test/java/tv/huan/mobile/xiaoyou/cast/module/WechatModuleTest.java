/*
 * Drives WechatModule through HippyEngine.callNative with JSON argument arrays, just as script
 * code calls it, and checks the promise text and the last event the engine sent back. WechatSteps
 * installs WeChat in the test environment and feeds back its replies as an error code plus a
 * message. Each share therefore follows request, dispatch, reply, then event. Shares hold a single
 * pending slot, so a test that dispatches must reply before the next share is accepted. Every test
 * gets a fresh engine in setUp, and tearDown destroys it.
 */
package tv.huan.mobile.xiaoyou.cast.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.content.pm.CrossProfileApps;
import android.os.Looper;
import android.os.Process;
import android.os.UserHandle;
import android.os.UserManager;

import androidx.core.content.FileProvider;

import com.tencent.mtt.hippy.HippyEngine;
import com.tencent.mtt.hippy.modules.PromiseImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCrossProfileApps;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Map;

import app.load.AppHost;
import tv.huan.mobile.xiaoyou.cast.App;
import tv.huan.mobile.xiaoyou.cast.WechatSteps;
import tv.huan.mobile.xiaoyou.cast.ui.screen.HomeActivity;

/** WechatModule called as JS calls it, with the stand-in WeChat of the run command answering. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = WechatSteps.WechatApp.class)
public class WechatModuleTest {
    /**
     * Cast to App because the tests call updateAgreedPolicy and use its files and cache folders as
     * share sources.
     */
    private final App app = (App) RuntimeEnvironment.getApplication();
    /**
     * lastEvent reads this engine's sent events, so a new engine per test means only that test's
     * replies are seen.
     */
    private HippyEngine engine;

    @Before
    public void setUp() {
        // FileProvider keeps its roots from the first test; each test has its own data folder.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        app.updateAgreedPolicy(true);
        engine = HippyEngine.create(new AppHost(null).createEngineInitParams());
        // The init callback ignores status and message; a failed init would show up later as an
        // unsettled promise in call.
        engine.initEngine((status, msg) -> { });
    }

    @After
    public void tearDown() {
        engine.destroyEngine();
    }

    /**
     * Invokes the module method and then drains the main looper, so work posted there can settle
     * the promise. A method whose answer comes from anywhere but the looper fails the assertion
     * here. The promise's text reads "resolved: ..." or "rejected: ...", and that is what the
     * tests compare.
     */
    private PromiseImpl call(String method, String args) {
        PromiseImpl promise = engine.callNative("WechatModule", method, args);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(promise.isSettled());
        return promise;
    }

    /**
     * Builds the one-element argument array with scene session; id and path are spliced in
     * unescaped, so they must hold no quotes or backslashes.
     */
    private String share(String id, String path) {
        return call("shareImage", "[{\"requestId\":\"" + id + "\",\"path\":\"" + path + "\",\"scene\":\"session\"}]").toString();
    }

    /**
     * Writes a 900 by 600 solid-colour PNG, far under maxImageBytes, and returns its path; the
     * folder chosen decides whether the module may read it.
     */
    private String png(String name, File dir) throws Exception {
        File file = new File(dir, name);
        Bitmap bitmap = Bitmap.createBitmap(900, 600, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    private String lastEvent() {
        List<HippyEngine.SentEvent> events = engine.getSentEvents();
        // Gives "name json" for the newest event, or an empty string when none was sent, so
        // contains checks fail rather than throw.
        return events.isEmpty() ? "" : events.get(events.size() - 1).toString();
    }

    @Test
    public void installedOnlyWithWechat() {
        // install takes effect without a new engine, so the module checks for WeChat on each call
        // rather than once.
        assertEquals("resolved: false", call("isWechatInstalled", "[]").toString());
        WechatSteps.install(app);
        assertEquals("resolved: true", call("isWechatInstalled", "[]").toString());
    }

    @Test
    public void capabilitiesListTheLimits() {
        // maxImageBytes is 26214400 bytes, maxThumbBytes 65536, and only one share may wait for a
        // reply at a time.
        assertTrue(call("getCapabilities", "[{}]").toString().contains("\"limits\":{\"maxImageBytes\":26214400,\"maxThumbBytes\":65536,\"maxPendingShares\":1}"));
    }

    @Test
    public void sharedImageReplyReachesJs() throws Exception {
        WechatSteps.install(app);
        // Resolving only means the share was handed to WeChat; the outcome arrives later as
        // onWechatShareResp with the same requestId and scene.
        assertEquals("resolved: {\"requestId\":\"r1\",\"scene\":\"session\",\"dispatched\":true}", share("r1", png("a.png", app.getFilesDir())));
        // errCode 0 maps to result success, with no message field.
        WechatSteps.reply(app, 0, "");
        assertEquals("onWechatShareResp {\"requestId\":\"r1\",\"scene\":\"session\",\"result\":\"success\",\"errCode\":0}", lastEvent());
    }

    @Test
    public void cancelledShareAndOtherErrors() throws Exception {
        WechatSteps.install(app);
        // The cache folder is accepted as a source as well as the files folder.
        share("r2", png("b.png", app.getCacheDir()));
        // -2 is told apart as cancel without a message, while -3 falls to failed and gains a fixed
        // message.
        WechatSteps.reply(app, -2, "");
        assertEquals("onWechatShareResp {\"requestId\":\"r2\",\"scene\":\"session\",\"result\":\"cancel\",\"errCode\":-2}", lastEvent());
        share("r3", png("c.png", app.getFilesDir()));
        WechatSteps.reply(app, -3, "");
        assertEquals("onWechatShareResp {\"requestId\":\"r3\",\"scene\":\"session\",\"result\":\"failed\",\"errCode\":-3,\"message\":\"WeChat share failed\"}", lastEvent());
    }

    @Test
    public void oneShareAtATime() throws Exception {
        WechatSteps.install(app);
        String path = png("d.png", app.getFilesDir());
        share("r4", path);
        // While r4 awaits its reply the slot is taken, so r5 is rejected with SHARE_BUSY instead
        // of being queued; the reply frees the slot for r6.
        assertTrue(share("r5", path).contains("\"code\":\"SHARE_BUSY\""));
        WechatSteps.reply(app, 0, "");
        assertTrue(share("r6", path).contains("\"dispatched\":true"));
        WechatSteps.reply(app, 0, "");
        assertTrue(lastEvent().contains("\"requestId\":\"r6\""));
    }

    @Test
    public void badImagesRejectWithTheirCodes() throws Exception {
        WechatSteps.install(app);
        File big = new File(app.getFilesDir(), "big.png");
        try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
            // One byte over maxImageBytes; the size check refuses it even though the content is
            // not a picture.
            file.setLength(26214401L);
        }
        assertTrue(share("r7", big.getPath()).contains("\"code\":\"IMAGE_TOO_LARGE\""));
        // A missing file inside the files folder gives FILE_NOT_FOUND.
        assertTrue(share("r8", app.getFilesDir() + "/none.png").contains("\"code\":\"FILE_NOT_FOUND\""));
        // A real PNG in the JVM temp folder, outside the app's own folders, is refused as
        // FILE_NOT_READABLE; nanoTime keeps the folder name new.
        File outside = new File(System.getProperty("java.io.tmpdir"), "wechat-test-" + System.nanoTime());
        assertTrue(outside.mkdirs());
        assertTrue(share("r9", png("e.png", outside)).contains("\"code\":\"FILE_NOT_READABLE\""));
        // A relative path is refused as INVALID_PARAMS.
        assertTrue(call("shareImage", "[{\"requestId\":\"r10\",\"path\":\"x.png\",\"scene\":\"session\"}]").toString().contains("\"code\":\"INVALID_PARAMS\""));
        // none of them stays pending
        assertTrue(share("r11", png("f.png", app.getFilesDir())).contains("\"dispatched\":true"));
        WechatSteps.reply(app, 0, "");
    }

    @Test
    public void notInstalledRejects() {
        // Installation is checked before the path, so even a path the app does not own gets
        // WECHAT_NOT_INSTALLED.
        assertTrue(share("r12", "/sdcard/a.png").contains("\"code\":\"WECHAT_NOT_INSTALLED\""));
        // launchMiniProgram rejects with a plain message, while the chooser variant carries the
        // code.
        assertEquals("rejected: wechat not installed", call("launchMiniProgram", "[{\"userName\":\"gh_1\"}]").toString());
        assertTrue(call("launchMiniProgramWithChooser", "[{\"appId\":\"wx1\",\"path\":\"p\",\"query\":\"q\"}]").toString().contains("WECHAT_NOT_INSTALLED"));
    }

    @Test
    public void miniProgramReplyReachesJs() {
        WechatSteps.install(app);
        // userName is required; without it the rejection text starts with "userName".
        assertTrue(call("launchMiniProgram", "[{\"path\":\"pages/index\"}]").toString().startsWith("rejected: userName"));
        assertEquals("resolved: {}", call("launchMiniProgram", "[{\"userName\":\"gh_1\",\"path\":\"pages/index\",\"query\":\"id=3\",\"miniProgramType\":0}]").toString());
        // The reply's message is passed to JS as extMsg in onWechatMiniProgramResp.
        WechatSteps.reply(app, 0, "done");
        assertEquals("onWechatMiniProgramResp {\"extMsg\":\"done\"}", lastEvent());
    }

    @Test
    public void loginReturnWithNoListenerReopensTheAppInTheOwner() {
        WechatSteps.install(app);
        call("launchMiniProgram", "[{\"userName\":\"gh_1\"}]");
        // Destroying the engine leaves no JS listener for the reply to the pending mini program
        // launch.
        engine.destroyEngine();
        // This process runs in a secondary user (10) from which the owner (0) can be reached.
        ShadowProcess.setUid(UserHandle.getUid(10, Process.myUid()));
        shadowOf(app.getSystemService(UserManager.class)).setIsSystemUser(false);
        CrossProfileApps profiles = app.getSystemService(CrossProfileApps.class);
        shadowOf(profiles).addTargetUserProfile(UserHandle.getUserHandleForUid(1000));
        // With no listener, the message from=xy_login makes the module reopen HomeActivity. This
        // user is not the system user, so it goes through CrossProfileApps to the owner. Uid 1000
        // belongs to user 0.
        WechatSteps.reply(app, 0, "from=xy_login");
        ShadowCrossProfileApps.StartedMainActivity started = shadowOf(profiles).peekNextStartedMainActivity();
        assertEquals(HomeActivity.class.getName(), started.getComponentName().getClassName());
        assertEquals(UserHandle.getUserHandleForUid(1000), started.getUserHandle());
    }

    @Test
    public void chooserOpensTheWeixinLink() {
        WechatSteps.install(app);
        // The chooser launch needs a query; leaving it out is INVALID_PARAMS.
        assertTrue(call("launchMiniProgramWithChooser", "[{\"appId\":\"wx1\",\"path\":\"pages/a\"}]").toString().contains("INVALID_PARAMS"));
        assertEquals("resolved: {}", call("launchMiniProgramWithChooser", "[{\"appId\":\"wx1\",\"path\":\"pages/a\",\"query\":\"id=3\"}]").toString());
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The link carries appid, path and query, with only the query percent-encoded: id=3
        // becomes id%3D3, while the slash in the path stays.
        assertEquals("weixin://dl/business/?appid=wx1&path=pages/a&query=id%3D3",
                chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getData().toString());
    }
}
