/*
 * Manages one download directory in which files are first written as `.part` staging files and
 * then published as `<uuid>.asset` files. `createStagingFile` creates and tracks a staging file,
 * and `publish` renames it to its asset name and attaches a new lease to it. `discardStagingFile`
 * abandons a staging file instead, and `releaseLease` later drops the lease. Every prune first
 * deletes untracked `.part` files, then deletes expired unleased assets, then evicts the oldest
 * unleased assets while the total size is over the cap. `lock`, `leasesByPath` and `stagingFiles`
 * are static, so all instances share them, and the methods that change them do so under `lock`.
 */
package app.filetransfer;

import kotlin.collections.CollectionsKt;
import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public final class FileTransferManager
{
    public static final Companion Companion = new Companion(null);
    /**
     * Accepts hex digits in either case; lease ids and the asset part of file ids must match it.
     */
    public static final Regex uuidPattern = new Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$");

    /**
     * Only directory entries matching this count as assets during pruning, so other names are
     * neither aged out nor added to the size total.
     */
    public static final Regex assetNamePattern = new Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}\\.asset$");

    public static final Object lock = new Object();

    /**
     * Keyed by absolute path; a path is present only while it has at least one lease, since
     * `releaseLease` removes the entry once it empties.
     */
    public static final HashMap<String, LeaseSet> leasesByPath = new HashMap<>();

    /**
     * Absolute paths of staging files still in use; `pruneStorage` deletes any `.part` file
     * missing from this set.
     */
    public static final HashSet<String> stagingFiles = new HashSet<>();

    public final File directory;
    public final long maxAgeMillis;
    public final long maxTotalBytes;

    public FileTransferManager(File downloadDir, long maxAgeMillis, long maxTotalBytes)
            throws DownloadException
    {
        this.directory = downloadDir;
        this.maxAgeMillis = maxAgeMillis;
        this.maxTotalBytes = maxTotalBytes;
        // Both limits must be strictly positive; on success the directory is created and pruned
        // once with the current time.
        if (maxAgeMillis > 0 && maxTotalBytes > 0) {
            ensureDirectory();
            pruneWithDefault(this, 0L, 1, null);
        } else {
            throw new IllegalArgumentException("FileTransfer file limits must be positive");
        }
    }

    // Defaults: files older than 7 days, at most 200 MiB in total.
    public FileTransferManager(File downloadDir, long maxAgeMillis, long maxTotalBytes, int defaults, DefaultConstructorMarker marker)
            throws DownloadException
    {
        // Bit 2 selects 604800000 ms and bit 4 selects 209715200 bytes; for example, `defaults =
        // 6` replaces both passed limits.
        this(downloadDir, (defaults & 2) != 0 ? 604800000L : maxAgeMillis, (defaults & 4) != 0 ? 209715200L : maxTotalBytes);
    }

    public static final ManagedFile commitFile(File stagingFile, File target, String leaseId, FileTransferManager fileTransferManager, String fileId, String uri, String fileName, String mimeType) {
        try {
            // Rename, untracking, lease registration and pruning happen under one lock. This keeps
            // a concurrent prune from seeing the file as untracked or unleased in between.
            synchronized (lock) {
                if (!stagingFile.isFile() || !stagingFile.renameTo(target)) {
                    throw new DownloadException("WRITE_FAILED", "download file commit failed", null, 4, null);
                }
                stagingFiles.remove(stagingFile.getAbsolutePath());
                String targetPath = target.getAbsolutePath();
                LeaseSet leaseSet = leasesByPath.get(targetPath);
                if (leaseSet == null) {
                    leaseSet = new LeaseSet();
                    leasesByPath.put(targetPath, leaseSet);
                }
                leaseSet.getLeases().add(leaseId);
                // The new asset is already leased at this point, so this prune can age out or
                // evict other files but never the one just committed.
                fileTransferManager.pruneStorage(System.currentTimeMillis());
                return new ManagedFile(fileId, target.getAbsolutePath(), uri, leaseId, target.length(), fileName, mimeType);
            }
        } catch (Throwable throwable) {
            // Rethrows the original throwable unchanged, so a `DownloadException` reaches the
            // caller as is instead of being wrapped.
            throw sneakyThrow(throwable);
        }
    }

    public static void pruneWithDefault(FileTransferManager manager, long time, int i, Object obj)
            throws DownloadException
    {
        // Bit 1 of `i` replaces `time` with the current clock; `obj` is never read.
        if ((i & 1) != 0) {
            time = System.currentTimeMillis();
        }
        manager.prune(time);
    }

    public final ManagedFile publish(File stagingFile, String fileName, String mimeType, WriteToken token)
            throws URISyntaxException, DownloadException
    {
        // Accepts only a `.part` file whose parent is this directory; `isStagingFile` does not
        // consult the tracked set.
        if (!isStagingFile(stagingFile)) {
            throw new DownloadException("WRITE_FAILED", "download staging file is invalid", null, 4, null);
        } else if (stagingFile.length() <= 0L) {
            throw new DownloadException("WRITE_FAILED", "download file is empty", null, 4, null);
        } else {
            // Generates separate random UUIDs for the asset name and for the lease. `fileId`
            // becomes `filetransfer:<asset uuid>`, which `resolveFile` maps back to `<asset
            // uuid>.asset`.
            String assetId = UUID.randomUUID().toString();
            String fileId = "filetransfer:" + assetId;
            File target = new File(directory, (assetId + ".asset"));
            String uri = new URI("file", "", target.getAbsolutePath(), null).toASCIIString();
            String leaseId = UUID.randomUUID().toString();
            // The commit is handed to `token.run` as a lambda, and the result is cast back to
            // `ManagedFile`.
            return (ManagedFile) token.run(() -> commitFile(stagingFile, target, leaseId, this, fileId, uri, fileName, mimeType));
        }
    }

    public final File createStagingFile()
            throws DownloadException
    {
        ensureDirectory();
        try {
            File file;
            synchronized (lock) {
                // Retries with a fresh random name whenever `createNewFile` reports that the name
                // already exists.
                do {
                    file = new File(directory, (UUID.randomUUID() + ".part"));
                } while (!file.createNewFile());
                // Tracking the path before returning keeps a concurrent prune from deleting the
                // new file as an orphan.
                stagingFiles.add(file.getAbsolutePath());
            }
            return file;
        } catch (Throwable e) {
            throw new DownloadException("WRITE_FAILED", "download staging file could not be created", e);
        }
    }

    /**
     * A null file is a no-op. The path is always untracked, but the file is deleted only if it is
     * a `.part` file directly in this directory.
     */
    public final void discardStagingFile(File file) {
        if (file == null) {
            return;
        }
        synchronized (lock) {
            stagingFiles.remove(file.getAbsolutePath());
            if (isStagingFile(file)) {
                file.delete();
            }
        }
    }

    public final void ensureDirectory()
            throws DownloadException
    {
        if (!directory.isDirectory()) {
            // Re-checking `isDirectory` after `mkdirs` fails treats a directory created
            // concurrently by someone else as success.
            if (!directory.mkdirs() && !directory.isDirectory()) {
                throw new DownloadException("WRITE_FAILED", "download directory is unavailable", null, 4, null);
            }
        }
    }

    public final File resolveFile(String fileId)
            throws DownloadException
    {
        // `extractFileId` limits the name to a validated UUID, so the resolved file always lies
        // directly in this directory.
        return new File(directory, (extractFileId(fileId) + ".asset"));
    }

    /**
     * Reads the shared map without taking `lock`; within this class it is called from
     * `pruneStorage`, which runs under `lock` from both `prune` and `commitFile`.
     */
    public final boolean isLeased(File file) {
        LeaseSet leaseSet = leasesByPath.get(file.getAbsolutePath());
        if (leaseSet != null) {
            Collection<String> leases = leaseSet.getLeases();
            if (leases != null && !leases.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    public final boolean isStagingFile(File file) {
        File parentFile = file.getParentFile();
        // A file with no parent yields null here, which never equals the directory path, so the
        // result is false.
        if (Objects.equals(parentFile != null ? parentFile.getAbsolutePath() : null, directory.getAbsolutePath())) {
            if (StringsKt.endsWith(file.getName(), ".part", false)) {
                return true;
            }
        }
        return false;
    }

    public final void releaseLease(String fileId, String leaseId)
            throws DownloadException
    {
        // The file id is validated before the lease id, so a bad file id raises its own error
        // first.
        File file = resolveFile(fileId);
        if (!uuidPattern.matches(leaseId)) {
            throw new DownloadException("INVALID_PARAMS", "leaseId is invalid", null, 4, null);
        }
        synchronized (lock) {
            LeaseSet leaseSet = leasesByPath.get(file.getAbsolutePath());
            if (leaseSet != null) {
                // Nothing changes if the lease id is not in the set or other leases remain; only
                // removing the last lease touches the file and drops the map entry.
                if (leaseSet.getLeases().remove(leaseId) && leaseSet.getLeases().isEmpty()) {
                    // Last lease released: restart the age timer for this file.
                    if (file.isFile()) {
                        file.setLastModified(System.currentTimeMillis());
                    }
                    leasesByPath.remove(file.getAbsolutePath(), leaseSet);
                }
                return;
            }
            // A file with no lease entry still has its modification time reset to now, which
            // postpones its expiry.
            if (file.isFile()) {
                file.setLastModified(System.currentTimeMillis());
            }
        }
    }

    public final void prune(long now)
            throws DownloadException
    {
        synchronized (lock) {
            pruneStorage(now);
        }
    }

    /**
     * Expects `lock` to be held, as it is when called from `prune` and `commitFile`.
     */
    public final void pruneStorage(long now)
            throws DownloadException
    {
        ensureDirectory();
        File[] listFiles = directory.listFiles();
        // `listFiles` returns null on an I/O error, which is treated as an empty directory.
        if (listFiles == null) {
            listFiles = new File[0];
        }
        ArrayList<File> partFiles = new ArrayList<>();
        for (File file : listFiles) {
            if (file.isFile() && StringsKt.endsWith(file.getName(), ".part", false)) {
                partFiles.add(file);
            }
        }
        // Staging files that are no longer tracked are leftovers.
        ArrayList<File> orphanedParts = new ArrayList<>();
        for (File file : partFiles) {
            if (!stagingFiles.contains(file.getAbsolutePath())) {
                orphanedParts.add(file);
            }
        }
        for (File file : orphanedParts) {
            file.delete();
        }
        // Lists the directory again so the asset pass sees the directory after the orphan
        // deletion.
        File[] filesAfterPartCleanup = directory.listFiles();
        if (filesAfterPartCleanup == null) {
            filesAfterPartCleanup = new File[0];
        }
        ArrayList<File> assetFiles = new ArrayList<>();
        for (File file : filesAfterPartCleanup) {
            if (file.isFile() && assetNamePattern.matches(file.getName())) {
                assetFiles.add(file);
            }
        }
        // For example, with `now` = 1,000,000 and `maxAgeMillis` = 600,000, any unleased asset
        // modified at or before 400,000 is deleted; the comparison is inclusive.
        long expiryTime = now - maxAgeMillis;
        ArrayList<File> expiredFiles = new ArrayList<>();
        for (File file : assetFiles) {
            if (!isLeased(file) && file.lastModified() <= expiryTime) {
                expiredFiles.add(file);
            }
        }
        for (File file : expiredFiles) {
            file.delete();
        }
        ArrayList<File> remainingFiles = new ArrayList<>();
        // The `exists` check drops the assets that were just expired, so only survivors count
        // toward the size total.
        for (File file : assetFiles) {
            if (file.exists()) {
                remainingFiles.add(file);
            }
        }
        long totalBytes = 0L;
        // Leased files add to the total but are never evicted, so the total can stay above
        // `maxTotalBytes` after this pass.
        for (File file : remainingFiles) {
            totalBytes += file.length();
        }
        if (totalBytes > maxTotalBytes) {
            // Evict unleased files, oldest first, until the size limit is met.
            Collection<File> unleasedFiles = new ArrayList<>();
            for (File file : remainingFiles) {
                if (!isLeased(file)) {
                    unleasedFiles.add(file);
                }
            }
            List<File> sortedFiles = CollectionsKt.sortedWith(unleasedFiles,
                    new NameTieBreakComparator(new ModifiedTimeComparator()));
            for (File file : sortedFiles) {
                // With a cap of 100 bytes, A (oldest, 60 bytes) and B (50 bytes) total 110, so A
                // is deleted and eviction stops at 50. If a delete fails, the total is unchanged
                // and the next file is tried.
                if (totalBytes > maxTotalBytes) {
                    long length = file.length();
                    if (file.delete()) {
                        totalBytes -= length;
                    }
                }
            }
        }
    }

    public final String extractFileId(String fileId)
            throws DownloadException
    {
        // The prefix match is case-sensitive. Ids without it fail as `INVALID_FILE_OWNER`, and a
        // malformed UUID after it fails as `INVALID_PARAMS`.
        if (!StringsKt.startsWith(fileId, "filetransfer:", false)) {
            throw new DownloadException("INVALID_FILE_OWNER", "fileId is not owned by FileTransferModule", null, 4, null);
        } else {
            String assetId = StringsKt.removePrefix(fileId, "filetransfer:");
            if (!uuidPattern.matches(assetId)) {
                throw new DownloadException("INVALID_PARAMS", "fileId is invalid", null, 4, null);
            } else {
                return assetId;
            }
        }
    }

    // Rethrows any throwable without declaring it, so checked exceptions can leave the commit block.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public Companion() {
        }
    }

    public static final class LeaseSet {
        public final HashSet<String> leases = new HashSet<>();

        public final HashSet<String> getLeases() {
            return leases;
        }
    }

    /**
     * Orders by modification time ascending, so the oldest files come first for eviction.
     */
    public static final class ModifiedTimeComparator implements Comparator<File> {
        @Override
        public final int compare(File left, File right) {
            return ComparisonsKt.compareValues(left.lastModified(), right.lastModified());
        }
    }

    public static final class NameTieBreakComparator implements Comparator<File> {
        public final Comparator<File> primary;

        public NameTieBreakComparator(Comparator<File> primary) {
            this.primary = primary;
        }

        @Override
        public final int compare(File left, File right) {
            int result = primary.compare(left, right);
            if (result != 0) {
                return result;
            }
            // Equal timestamps fall back to comparing file names, which gives the eviction order a
            // deterministic tie-break.
            return ComparisonsKt.compareValues(left.getName(), right.getName());
        }
    }
}
