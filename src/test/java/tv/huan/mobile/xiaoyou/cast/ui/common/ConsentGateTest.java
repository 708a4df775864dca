/*
 * Checks the start-up consent gate. GateActivity shows a UserPolicyDialog before anything loads:
 * the server's policy when the agreement server answers with code 200, the bundled one when the
 * fetch fails or returns an error code. Agreeing stores consent, switches the app's policyHandler
 * to AcceptedInitializer and loads the activity; later starts skip the dialog. Disagreeing exits
 * with status 0 and stores nothing. The server address comes from the cast.agreement.url system
 * property, which each server test sets and clears.
 */
package tv.huan.mobile.xiaoyou.cast.ui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tv.huan.mobile.xiaoyou.cast.ui.common.SystemProviders.await;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import app.bootstrap.AcceptedInitializer;
import app.policy.UserPolicyDialog;
import tv.huan.mobile.xiaoyou.cast.App;
import tv.huan.mobile.xiaoyou.cast.R;

@RunWith(RobolectricTestRunner.class)
public class ConsentGateTest {
    private final App app = (App) RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        SystemProviders.install();
    }

    private static Dialog policyDialog() {
        // Yields the latest dialog only while it is a showing UserPolicyDialog, else null, so
        // await keeps polling until the gate has finished its fetch.
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof UserPolicyDialog && d.isShowing() ? d : null;
    }

    /** No agreement server is set, so the fetch fails and the bundled policy is shown. */
    @Test
    public void firstStartShowsBundledPolicyAndAgreeLoadsApp() throws Exception {
        GateActivity activity = Robolectric.buildActivity(GateActivity.class).setup().get();
        await(() -> policyDialog() != null);
        Dialog dialog = policyDialog();
        assertEquals("用户协议与隐私政策", ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        assertFalse(activity.loaded);

        dialog.findViewById(R.id.btn_agree).performClick();
        await(() -> activity.loaded);
        assertTrue(app.isAgreedPolicy());
        assertTrue(app.policyHandler instanceof AcceptedInitializer);

        // A second gate loads without any new dialog; the latest dialog is still the first one.
        GateActivity second = Robolectric.buildActivity(GateActivity.class).setup().get();
        await(() -> second.loaded);
        assertTrue(ShadowDialog.getLatestDialog() == dialog);
    }

    /** The agreement server answers: its policy is shown instead of the bundled one. */
    @Test
    public void remotePolicyIsShownWhenTheServerAnswers() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            // Code 200 with a result makes the dialog use the served title.
            startWithAgreementServerAnswering(server, "{\"code\":200,\"message\":\"ok\",\"result\":{\"title\":\"Served policy\",\"message\":\"m\",\"agreementUrlList\":[]}}");
            assertEquals("Served policy", ((TextView) policyDialog().findViewById(R.id.tv_title)).getText().toString());
            // The gate appends "=" and the package name to the configured address, which ends in
            // "?packageName".
            assertEquals("/agreement?packageName=es.xiaoyou.cast.mobile", server.takeRequest().getPath());
        }
    }

    /** The agreement server answers with an error code: the bundled policy is shown instead. */
    @Test
    public void bundledPolicyIsShownWhenTheServerAnswersAnError() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            // An error code is treated like a failed fetch.
            startWithAgreementServerAnswering(server, "{\"code\":400,\"message\":\"packageName missing\"}");
            assertEquals("用户协议与隐私政策", ((TextView) policyDialog().findViewById(R.id.tv_title)).getText().toString());
        }
    }

    /** Starts the gate with the agreement server answering body, and waits for the policy dialog. */
    private void startWithAgreementServerAnswering(MockWebServer server, String body) throws Exception {
        server.enqueue(new MockResponse().setBody(body));
        // Cleared in finally, so later tests see no server and fall back to the bundled policy.
        System.setProperty("cast.agreement.url", server.url("/agreement").toString() + "?packageName");
        try {
            Robolectric.buildActivity(GateActivity.class).setup();
            await(() -> policyDialog() != null);
        } finally {
            System.clearProperty("cast.agreement.url");
        }
    }

    @Test
    public void disagreeExitsWithoutConsent() throws Exception {
        GateActivity activity = Robolectric.buildActivity(GateActivity.class).setup().get();
        await(() -> policyDialog() != null);
        SecurityManager before = System.getSecurityManager();
        // This manager allows everything but turns System.exit into a SecurityException carrying
        // the status, so the click returns to the test instead of ending the JVM; finally restores
        // the old manager.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(java.security.Permission perm) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        String exit = null;
        try {
            policyDialog().findViewById(R.id.btn_disagree).performClick();
        } catch (SecurityException e) {
            exit = e.getMessage();
        } finally {
            System.setSecurityManager(before);
        }
        // Status 0 is recorded, no consent is stored, and the activity never loaded.
        assertEquals("exit 0", exit);
        assertFalse(app.isAgreedPolicy());
        assertFalse(activity.loaded);
    }
}
