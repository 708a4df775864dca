/*
 * Stores generated bitmaps as PNG files in an app-private directory, one file per UUID, addressed
 * by a "canvas2d:"-prefixed id, and keeps that directory within an age limit and a size limit.
 * writeBitmap encodes to a temporary file, and commitPng renames it into place under LOCK, records
 * a lease for the caller and prunes. The static leases map is guarded by LOCK and shared by every
 * instance; it shields leased files from pruning. release drops a lease and restarts the file's
 * age, so a file becomes prunable only once all its leases are released.
 */
package canvas2d;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

public final class Canvas2DFileCache {
	/**
	 * Lease ids held on one file; the file counts as leased while this set is non-empty.
	 */
	public static final class LeaseSet {
		public final HashSet<String> leases = new HashSet<String>();

		public final HashSet<String> getLeases() {
			return leases;
		}
	}

	/**
	 * Oldest modification first. Comparing instead of subtracting keeps a large long difference
	 * from being cut to a wrong int sign.
	 */
	public static final class LastModifiedComparator implements Comparator<File> {
		@Override
		public final int compare(File first, File second) {
			long firstTime = first.lastModified();
			long secondTime = second.lastModified();
			return firstTime == secondTime ? 0 : firstTime < secondTime ? -1 : 1;
		}
	}

	public static final class Companion {
		public Companion() {
		}

	}

	public static final Companion Companion = new Companion();
	/**
	 * Checks the id part of a fileId and every leaseId: 8-4-4-4-12 hex groups, either case.
	 */
	public static final kotlin.text.Regex UUID_PATTERN = new kotlin.text.Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$");
	/**
	 * Only names matching this are counted or deleted by prune, so in-progress ".part" files are
	 * never touched.
	 */
	public static final kotlin.text.Regex PNG_FILE_PATTERN = new kotlin.text.Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}\\.png$");
	/**
	 * Static, so commits, releases, evictions and pruning are serialized across every instance.
	 */
	public static final Object LOCK = new Object();
	// Absolute file path to the leases currently holding that file
	public static final HashMap<String, LeaseSet> leases = new HashMap<String, LeaseSet>();

	public final File directory;
	public final long maxAgeMs;
	public final long maxBytes;

	/**
	 * Limits of zero or below raise IllegalArgumentException; otherwise the directory is created
	 * and files already in it are pruned against the current time.
	 */
	public Canvas2DFileCache(Context context, long maxAgeMs, long maxBytes) throws AssetException {
		this.maxAgeMs = maxAgeMs;
		this.maxBytes = maxBytes;
		directory = new File(context.getApplicationContext().getFilesDir(), "canvas2d/generated");
		if (maxAgeMs <= 0 || maxBytes <= 0) {
			throw new IllegalArgumentException("Canvas2D file limits must be positive");
		}
		ensureDirectory();
		cleanup$default(this, 0L, 1, null);
	}

	/**
	 * Cancellation is checked before the write, after it, and around the commit. On any failure
	 * the destination and its leases are removed. The temporary file is deleted in every case;
	 * after a successful rename that delete finds nothing.
	 */
	public final Canvas2DManagedFile writeBitmap(Bitmap bitmap, CancellationToken token) throws AssetException {
		if (bitmap.isRecycled()) {
			throw new AssetException("WRITE_FAILED", "cannot write a recycled bitmap", null, null, 12, null);
		}
		ensureDirectory();
		token.throwIfCancelled();
		String generatedId = UUID.randomUUID().toString();
		String fileId = "canvas2d:" + generatedId;
		File destination = fileFor(fileId);
		// The PNG is written to a temporary file first and renamed into place on commit
		File temporary = new File(directory, generatedId + "." + UUID.randomUUID() + ".part");
		try {
			try (FileOutputStream stream = new FileOutputStream(temporary)) {
				if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
					throw new AssetException("WRITE_FAILED", "PNG encoding failed", null, null, 12, null);
				}
				stream.flush();
				// Forces the encoded bytes to storage before the rename publishes the file.
				stream.getFD().sync();
			}
			token.throwIfCancelled();
			String leaseId = UUID.randomUUID().toString();
			return (Canvas2DManagedFile) token.runUnlessCancelled(() -> commitPng(temporary, destination, leaseId, this, fileId));
		} catch (AssetException exception) {
			evict(destination);
			throw exception;
		} catch (OutOfMemoryError exception) {
			evict(destination);
			throw new AssetException("OUT_OF_MEMORY", "not enough memory to encode PNG", null, exception, 4, null);
		} catch (Throwable exception) {
			evict(destination);
			throw new AssetException("WRITE_FAILED", "PNG file write failed", null, exception, 4, null);
		} finally {
			temporary.delete();
		}
	}

	/**
	 * Both ids are validated before any state changes. A leaseId not in the file's set changes
	 * nothing; a file with no entry just gets its timestamp refreshed.
	 */
	public final void release(String fileId, String leaseId) throws AssetException {
		extractFileId(fileId);
		if (!UUID_PATTERN.matches(leaseId)) {
			throw new AssetException("INVALID_PARAMS", "leaseId is invalid", null, null, 12, null);
		}
		File file = fileFor(fileId);
		synchronized (LOCK) {
			HashMap<String, LeaseSet> map = leases;
			LeaseSet lease = map.get(file.getAbsolutePath());
			if (lease != null) {
				if (lease.getLeases().remove(leaseId) && lease.getLeases().isEmpty()) {
					// The file's age counts from its last release
					if (file.isFile()) {
						file.setLastModified(System.currentTimeMillis());
					}
					// The two-argument remove deletes the entry only if it still maps to this same
					// set.
					map.remove(file.getAbsolutePath(), lease);
				}
			} else if (file.isFile()) {
				file.setLastModified(System.currentTimeMillis());
			}
		}
	}

	/**
	 * prune does not lock, so callers outside LOCK go through here.
	 */
	public final void cleanup(long now) throws AssetException {
		synchronized (LOCK) {
			prune(now);
		}
	}

	/**
	 * Example: maxBytes 100, unleased A(40, oldest), B(50), C(30) and leased D(20): total 140,
	 * deleting A leaves 100, which is no longer over the limit, so B and C stay. Leased files
	 * count toward the total but are never deleted, so the total can stay above the limit.
	 */
	public final void prune(long now) throws AssetException {
		List<File> entries;
		ensureDirectory();
		File[] pngs = directory.listFiles();
		List<File> list = null;
		// A null listing, such as from an I/O error, is treated as an empty directory.
		if (pngs != null) {
			ArrayList<File> destination = new ArrayList<File>();
			for (File candidate : pngs) {
				if (candidate.isFile()) {
					kotlin.text.Regex regex = PNG_FILE_PATTERN;
					String name = candidate.getName();
					if (regex.matches(name)) {
						destination.add(candidate);
					}
				}
			}
			entries = destination;
		} else {
			entries = null;
		}
		List<File> files = entries;
		if (files == null) {
			files = kotlin.collections.CollectionsKt.emptyList();
		}
		// Unleased files past the age limit are removed first
		long expiredBefore = now - maxAgeMs;
		ArrayList<File> destination2 = new ArrayList<File>();
		for (File candidate : files) {
			// The comparison is inclusive, so a file exactly maxAgeMs old expires.
			if (!isLeased(candidate) && candidate.lastModified() <= expiredBefore) {
				destination2.add(candidate);
			}
		}
		for (File candidate : destination2) {
			candidate.delete();
		}
		// Listed again so the size total counts only files that survived the age pass.
		File[] pngs2 = directory.listFiles();
		if (pngs2 != null) {
			ArrayList<File> destination3 = new ArrayList<File>();
			for (File candidateA : pngs2) {
				if (candidateA.isFile()) {
					kotlin.text.Regex regex = PNG_FILE_PATTERN;
					String name2 = candidateA.getName();
					if (regex.matches(name2)) {
						destination3.add(candidateA);
					}
				}
			}
			list = destination3;
		}
		List<File> files2 = list;
		if (files2 == null) {
			files2 = kotlin.collections.CollectionsKt.emptyList();
		}
		long total2 = 0;
		for (File file : files2) {
			total2 += file.length();
		}
		// Then the oldest unleased files go until the total size fits the limit
		if (total2 > maxBytes) {
			ArrayList<File> destination4 = new ArrayList<File>();
			for (File candidate : files2) {
				if (!isLeased(candidate)) {
					destination4.add(candidate);
				}
			}
			List<File> sorted = (List<File>) kotlin.collections.CollectionsKt.sortedWith(destination4, new LastModifiedComparator());
			for (File candidate : sorted) {
				if (total2 > maxBytes) {
					long length = candidate.length();
					// The size is subtracted only on a successful delete, so a file that fails to
					// delete still counts.
					if (candidate.delete()) {
						total2 -= length;
					}
				}
			}
		}
	}

	/**
	 * Because the id must match the UUID pattern, the name holds no path separator and stays
	 * inside the directory.
	 */
	public final File fileFor(String fileId) throws AssetException {
		String fileName = extractFileId(fileId) + ".png";
		return new File(directory, fileName);
	}

	/**
	 * The prefix is checked first: "other:x" gives INVALID_FILE_OWNER, while "canvas2d:x" gives
	 * INVALID_PARAMS.
	 */
	public final String extractFileId(String fileId) throws AssetException {
		if (!fileId.startsWith("canvas2d:")) {
			throw new AssetException("INVALID_FILE_OWNER", "fileId is not owned by Canvas2DModule", null, null, 12, null);
		}
		String remainder = kotlin.text.StringsKt.removePrefix(fileId, "canvas2d:");
		if (!UUID_PATTERN.matches(remainder)) {
			throw new AssetException("INVALID_PARAMS", "fileId is invalid", null, null, 12, null);
		}
		return remainder;
	}

	/**
	 * Drops every lease on the path, not just one.
	 */
	public final void evict(File file) {
		synchronized (LOCK) {
			leases.remove(file.getAbsolutePath());
			file.delete();
		}
	}

	public final void ensureDirectory() throws AssetException {
		if (directory.exists() || directory.mkdirs() || directory.isDirectory()) {
			return;
		}
		throw new AssetException("WRITE_FAILED", "canvas generated directory is unavailable", null, null, 12, null);
	}

	/**
	 * True only for a non-empty lease set; it reads the map unlocked, and prune reaches it under
	 * LOCK.
	 */
	public final boolean isLeased(File file) {
		LeaseSet lease = leases.get(file.getAbsolutePath());
		Collection leases = lease != null ? lease.getLeases() : null;
		return !(leases != null ? leases.isEmpty() : true);
	}

	/**
	 * Bit 2 swaps maxAgeMs for 604800000, bit 4 swaps maxBytes for 209715200; other values pass
	 * through.
	 */
	public Canvas2DFileCache(Context context, long maxAgeMs, long maxBytes, int mask, kotlin.jvm.internal.DefaultConstructorMarker marker) throws AssetException {
		this(context, (mask & 2) != 0 ? 604800000L : maxAgeMs, (mask & 4) != 0 ? 209715200L : maxBytes);
	}

	/**
	 * Bit 1 substitutes the current time for now.
	 */
	public static void cleanup$default(Canvas2DFileCache instance, long now, int mask, Object pending) throws AssetException {
		if ((mask & 1) != 0) {
			now = System.currentTimeMillis();
		}
		instance.cleanup(now);
	}

	/**
	 * An empty temporary file or a failed rename raises WRITE_FAILED. The lease is added before
	 * prune runs, so the new file cannot be deleted by the prune it triggers.
	 */
	public static final Canvas2DManagedFile commitPng(File temporary, File destination, String leaseId, Canvas2DFileCache this$0, String fileId) {
		try {
			synchronized (LOCK) {
				if (temporary.length() <= 0 || !temporary.renameTo(destination)) {
					throw new AssetException("WRITE_FAILED", "PNG file commit failed", null, null, 12, null);
				}
				LeaseSet lease = leases.get(destination.getAbsolutePath());
				if (lease == null) {
					lease = new LeaseSet();
					leases.put(destination.getAbsolutePath(), lease);
				}
				lease.getLeases().add(leaseId);
				this$0.prune(System.currentTimeMillis());
				String absolutePath = destination.getAbsolutePath();
				String uri = Uri.fromFile(destination).toString();
				Canvas2DManagedFile managedFile = new Canvas2DManagedFile(fileId, absolutePath, uri, leaseId, destination.length());
				return managedFile;
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	// Lets checked exceptions leave the commit lambda unchanged
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
