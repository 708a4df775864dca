package app.filetransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;

/** How managed files are kept: leased files stay, unleased ones go by age and by total size. */
public class FileTransferManagerTest {
    private static final long DAY = 86_400_000L;
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static ManagedFile publish(FileTransferManager files, int size, long modified) throws Exception {
        File staging = files.createStagingFile();
        Files.write(staging.toPath(), new byte[size]);
        ManagedFile file = files.publish(staging, "a.png", "image/png", new CancelSignal());
        new File(file.path).setLastModified(modified);
        return file;
    }

    @Test
    public void unleasedFilesAreEvictedOldestFirstBeyondTheTotalSize() throws Exception {
        long now = System.currentTimeMillis();
        FileTransferManager files = new FileTransferManager(tmp.newFolder(), 7 * DAY, 250L);
        ManagedFile a = publish(files, 100, now);
        ManagedFile b = publish(files, 100, now);
        ManagedFile leased = publish(files, 100, now - 5 * DAY);
        files.releaseLease(a.fileId, a.leaseId);
        files.releaseLease(b.fileId, b.leaseId);
        new File(a.path).setLastModified(now - 3 * DAY);
        new File(b.path).setLastModified(now - 2 * DAY);
        files.prune(now);
        // 300 bytes over 250: the oldest unleased file goes, the leased one stays though older.
        assertFalse(new File(a.path).exists());
        assertTrue(new File(b.path).exists() && new File(leased.path).exists());
    }

    @Test
    public void releaseRestartsTheAgeTimerAndLeasedFilesNeverExpire() throws Exception {
        long now = System.currentTimeMillis();
        FileTransferManager files = new FileTransferManager(tmp.newFolder(), 7 * DAY, 1000L);
        ManagedFile file = publish(files, 10, now - 8 * DAY);
        ManagedFile leased = publish(files, 10, now - 8 * DAY);
        try {
            files.releaseLease("canvas2d:" + file.fileId.substring(13), file.leaseId);
            fail("released a file of another owner");
        } catch (DownloadException e) {
            assertEquals("INVALID_FILE_OWNER", e.code);
        }
        files.releaseLease(file.fileId, file.leaseId);
        files.prune(now);
        assertTrue(new File(file.path).exists());
        files.prune(now + 8 * DAY);
        assertFalse(new File(file.path).exists());
        assertTrue(new File(leased.path).exists());
    }
}
