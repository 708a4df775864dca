/*
 * Runs the APK update flow in Robolectric. setUp stores consent, gives the installed package
 * SIGNER's certificate, allows installs and marks the active network as validated. offer builds an
 * APK with aapt, starts update_server.py on it, and registers the PackageInfo that the package
 * manager returns for the download path. Building GateActivity starts the check, and the tests
 * poll with SystemProviders.await on the prompt dialog and on the transaction stored by
 * UpdateStateStore. The signature test calls ApkUpdateVerifier directly, with no server.
 */
package tv.huan.mobile.xiaoyou.cast.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.huan.mobile.xiaoyou.cast.ui.common.SystemProviders.await;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.update.ApkUpdateTransaction;
import app.update.ApkUpdateVerifier;
import app.update.UpdateCandidate;
import app.update.UpdateStateStore;
import app.update.UpdateStatus;
import tv.huan.mobile.xiaoyou.cast.App;
import tv.huan.mobile.xiaoyou.cast.DeviceSteps;
import tv.huan.mobile.xiaoyou.cast.ui.common.GateActivity;
import tv.huan.mobile.xiaoyou.cast.ui.common.SystemProviders;

/**
 * The update job against the stand-in update server (stubs/servers/update_server.py), which
 * answers from an APK built here with aapt. Robolectric's package manager cannot parse APKs, so
 * each test registers what the platform's parser would read from the downloaded file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceSteps.CommittedSession.class)
public class ApkUpdateTest {
    /**
     * Certificate of the running app; an offered archive registered with the same Signature passes
     * the signer comparison.
     */
    private static final Signature SIGNER = new Signature("3082010a0282010100aa");
    private final App app = (App) RuntimeEnvironment.getApplication();
    private final ShadowPackageManager pm = shadowOf(app.getPackageManager());
    private Process server;
    private final List<String> serverLog = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        SystemProviders.install();
        app.updateAgreedPolicy(true);
        // Robolectric's package info for the app has no signing info until it is set here.
        pm.getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signedBy(SIGNER);
        pm.setCanRequestPackageInstalls(true);
        // A validated network, which the download's CONNECTED constraint waits for.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Attaches the internet and validated capabilities to the active network.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // JSSE reads the trust store properties when it builds its default context, so they are
        // set before any HTTPS request to the server.
        System.setProperty("javax.net.ssl.trustStore", new File("stubs/servers/update-trust.p12").getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    @After
    public void tearDown() {
        // Kills the Python server, if this test started one.
        if (server != null) server.destroy();
    }

    private static SigningInfo signedBy(Signature signer) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(new Signature[]{signer});
        return info;
    }

    /** Builds an APK with aapt and starts the stand-in offering it; the archive is registered as signed by signer. */
    private void offer(String pkg, int versionCode, Signature signer) throws Exception {
        File dir = Files.createTempDirectory("apk").toFile();
        File manifest = new File(dir, "AndroidManifest.xml");
        Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + pkg
                + "\" android:versionCode=\"" + versionCode + "\" android:versionName=\"v" + versionCode + "\"><application/></manifest>");
        File apk = new File(dir, "update.apk");
        // Packages the manifest against framework resources into update.apk; a non-zero exit fails
        // the test.
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
        assertEquals(0, aapt.waitFor());
        server = new ProcessBuilder("python3", "stubs/servers/update_server.py", "--apk", apk.getPath()).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // The server's first output line carries the port as its second space-separated word.
        String port = out.readLine().split(" ")[1];
        // Drains the rest of the server's output into serverLog on its own thread;
        // noNewerApkEndsQuietly polls serverLog for the request line.
        new Thread(() -> out.lines().forEach(serverLog::add)).start();
        // Points the metadata URL at the port the server reported.
        System.setProperty("apk.update.metadata.url", "https://updates.service.example:" + port + "/api/v1/apks/updateinfo");

        PackageInfo archive = new PackageInfo();
        archive.packageName = pkg;
        archive.setLongVersionCode(versionCode);
        archive.versionName = "v" + versionCode;
        archive.signingInfo = signedBy(signer);
        pm.setPackageArchiveInfo(new File(app.getFilesDir(), "app-update/" + versionCode + ".apk").getPath(), archive);
    }

    private static AlertDialog prompt() {
        // Only the latest dialog counts, and only while it is showing and has a positive button;
        // otherwise this returns null.
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && d.isShowing() && ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE) != null ? (AlertDialog) d : null;
    }

    private ApkUpdateTransaction stored() {
        // A new store each call, reading the persisted current transaction; null when there is
        // none.
        return new UpdateStateStore(app).getCurrent();
    }

    @Test
    public void newerApkIsOfferedDownloadedVerifiedAndInstalled() throws Exception {
        // 212 is offered as an update, while the 211 offer in noNewerApkEndsQuietly is not.
        offer(app.getPackageName(), 212, SIGNER);
        // Building the gate activity with consent stored starts the update check.
        Robolectric.buildActivity(GateActivity.class).setup();
        await(() -> prompt() != null);
        assertEquals(UpdateStatus.AVAILABLE, stored().state);
        prompt().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        await(() -> stored() != null && stored().state == UpdateStatus.INSTALLING);
        // The stored total equals the size of the downloaded file.
        assertEquals(new File(app.getFilesDir(), "app-update/212.apk").length(), stored().totalBytes);
        // The system reports the session's result through the app's status PendingIntent.
        Intent status = new Intent(app, ApkUpdateInstallReceiver.class).setAction("tv.huan.mobile.xiaoyou.cast.action.APK_UPDATE_INSTALL_STATUS");
        // FLAG_NO_CREATE gives null until the app has created the same broadcast with the session
        // id as its request code, so this waits for the install session to exist.
        int flags = PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE;
        await(() -> PendingIntent.getBroadcast(app, stored().installSessionId, status, flags) != null);
        PendingIntent.getBroadcast(app, stored().installSessionId, status, flags)
                .send(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        await(() -> stored().state == UpdateStatus.SUCCESS);
    }

    @Test
    public void noNewerApkEndsQuietly() throws Exception {
        offer(app.getPackageName(), 211, SIGNER);
        Robolectric.buildActivity(GateActivity.class).setup();
        // Waits until the server has logged the metadata POST, then gives the app 500 ms of wall
        // time to handle the response.
        await(() -> serverLog.stream().anyMatch(line -> line.contains("POST /api/v1/apks/updateinfo")));
        Thread.sleep(500);
        await(() -> true);
        // The version is not newer: no transaction is stored and no prompt is shown.
        assertNull(stored());
        assertNull(prompt());
    }

    @Test
    public void apkOfAnotherPackageIsRefused() throws Exception {
        // Same version and signer, but a different package name.
        offer("com.example.other", 212, SIGNER);
        Robolectric.buildActivity(GateActivity.class).setup();
        await(() -> prompt() != null);
        prompt().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> stored().state == UpdateStatus.FAILED);
        assertEquals("PACKAGE_MISMATCH", stored().lastError);
        // The downloaded file is deleted after the mismatch.
        assertTrue(!new File(app.getFilesDir(), "app-update/212.apk").exists());
    }

    @Test
    public void apkSignedByAnotherKeyIsRefused() throws Exception {
        // The file's one byte is never parsed; the package manager returns the info registered for
        // its path.
        File apk = new File(app.getFilesDir(), "other.apk");
        Files.write(apk.toPath(), new byte[]{1});
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.setLongVersionCode(212);
        archive.signingInfo = signedBy(new Signature("3082010a0282010100bb"));
        pm.setPackageArchiveInfo(apk.getPath(), archive);
        UpdateCandidate candidate = new UpdateCandidate(212, "v212", "https://updates.service.example/a.apk", "", "yingyongbao");
        // Only the signature differs from SIGNER (ending bb instead of aa), and the verifier
        // reports SIGNATURE_MISMATCH.
        assertEquals("SIGNATURE_MISMATCH", new ApkUpdateVerifier(app).verify(apk, candidate).getErrorCode());
    }
}
