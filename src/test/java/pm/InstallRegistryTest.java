/*
 * Installs a zipped package twice through InstallRegistry and checks the stored AppRecord, the
 * files laid out on disk, the listener events and a rejected install. install() builds an
 * InstallTask whose listener writes ok or the error code into a one-slot array. It then polls the
 * main looper until that slot is filled. Records are read on a separate thread through the package
 * database's DAO.
 */
package pm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dradelor.sdk.core.pm.db.AppRecord;
import dradelor.sdk.core.pm.db.EsPackageDB;
import install.InstallException;
import install.InstallTask;
import install.TaskListener;
import tv.huan.mobile.xiaoyou.cast.App;

@RunWith(RobolectricTestRunner.class)
public class InstallRegistryTest {
    private final App app = (App) RuntimeEnvironment.getApplication();
    /**
     * Package events in order of arrival, filled by the listener the test registers.
     */
    private final List<String> events = new ArrayList<>();

    @Test
    public void installsAPackageThenReplacesItAndRefusesABadMd5() throws Exception {
        app.updateAgreedPolicy(true);
        InstallRegistry.getInstance().addListener(new PackageListener() {
            @Override
            public void onPackageChanged(String pkg) {
                events.add("changed " + pkg);
            }

            @Override
            public void onPackageAdded(String pkg) {
                events.add("added " + pkg);
            }
        });
        // A unique name for each run, so no existing record or install directory matches it.
        String pkg = "es.test.pkg" + System.nanoTime();
        File zip = v1Package();

        assertEquals("ok", install(zip, pkg, null));
        AppRecord first = record(pkg);
        assertEquals("1.0", first.versionName);
        // The installed tree contains dist/index.js, though the archive holds only
        // index.android.js and vendor.android.js.
        assertTrue(new File(first.appCodePath, "dist/index.js").isFile());
        // The first install goes into a directory numbered 1 under the package name; the second,
        // below, goes into 2.
        assertTrue(first.appCodePath.endsWith(pkg + "/1"));

        assertEquals("ok", install(zip, pkg, null));
        assertTrue(record(pkg).appCodePath.endsWith(pkg + "/2"));
        // The first install reports added, and the replacement reports changed.
        assertEquals(List.of("added " + pkg, "changed " + pkg), events);

        // With this md5 set, the install fails with error code 111 instead of ok.
        assertEquals("111", install(zip, pkg, "00000000000000000000000000000000"));
    }

    private String install(File zip, String pkg, String md5) throws InterruptedException {
        String[] result = new String[1];
        InstallTask task = ((InstallTask.InstallTaskBuilder) InstallTask.builder().setUri(Uri.fromFile(zip)).setPackageName(pkg)
                .setAppName("test").setVersionName("1.0").setVersionCode(1).setMd5(md5)
                .setListener(new TaskListener() {
                    @Override
                    public void onSuccess() {
                        result[0] = "ok";
                    }

                    @Override
                    public void onError(InstallException e) {
                        result[0] = String.valueOf(e.getCode());
                    }
                })).build();
        InstallRegistry.getInstance().install(task);
        // Polls up to 500 times at 20 ms, about 10 seconds, idling the main looper each time so
        // callbacks posted there run; a null return means neither callback came.
        for (int i = 0; i < 500 && result[0] == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result[0];
    }

    private static AppRecord record(String pkg) throws Exception {
        // The DAO lookup runs on a new single-thread executor, and get() waits for its result, so
        // the query is not made on the test thread.
        return Executors.newSingleThreadExecutor()
                .submit(() -> EsPackageDB.getInstance().getRecordDao().get(pkg)).get();
    }

    private File v1Package() throws Exception {
        File zip = new File(app.getCacheDir(), "pkg.rpk");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Each entry's content is just a JS comment carrying its own name.
            for (String name : new String[]{"vendor.android.js", "index.android.js"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(("// " + name).getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return zip;
    }
}
