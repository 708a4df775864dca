package canvas2d;

import kotlin.ranges.IntRange;
import kotlin.text.Charsets;
import kotlin.text.Regex;
import kotlin.text.StringsKt;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import okhttp3.OkHttpClient;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class AssetCache {
    public static final Companion companion = new Companion(null);
    public static final Object instanceLock = new Object();
    public static final HashMap<String, AssetCache> instances = new HashMap<String, AssetCache>();
    public static final AtomicInteger threadCounter = new AtomicInteger();
    public static final ThreadPoolExecutor downloadPool = new ThreadPoolExecutor(
        4,
        4,
        0L,
        TimeUnit.MILLISECONDS,
        new ArrayBlockingQueue<Runnable>(64),
        AssetCache::newDownloadThread,
        new ThreadPoolExecutor.AbortPolicy()
    );
    public static final Set<Integer> redirectCodes = SetsKt.setOf(new Integer[]{301, 302, 303, 307, 308});
    public static final IntRange successRange = new IntRange(200, 299);
    public static final Regex sha256Pattern = new Regex("^[0-9a-fA-F]{64}$");
    public static final Regex assetFilePattern = new Regex("^[0-9a-f]{64}\\.asset$");
    public final File cacheDir;
    public final UriFetcher fetcher;
    public final Clock clock;
    public final RemoteAssetCacheConfig config;
    public final Executor downloadExecutor;
    public final Object lock;
    public final HashMap<String, DownloadFlight> flightsByKey;
    public final HashMap<String, Integer> refCounts;
    public final HashSet<String> readyKeys;
    public final HashSet<String> verifiedKeys;
    public final HashSet<String> pendingPartFiles;

    public AssetCache(File cacheDir, UriFetcher uriFetcher, Clock clock, RemoteAssetCacheConfig remoteAssetCacheConfig, Executor executor) {
        this.cacheDir = cacheDir;
        this.fetcher = uriFetcher;
        this.clock = clock;
        this.config = remoteAssetCacheConfig;
        this.downloadExecutor = executor;
        this.lock = new Object();
        this.flightsByKey = new HashMap<String, DownloadFlight>();
        this.refCounts = new HashMap<String, Integer>();
        this.readyKeys = new HashSet<String>();
        this.verifiedKeys = new HashSet<String>();
        this.pendingPartFiles = new HashSet<String>();
    }

    public AssetCache(File file, UriFetcher uriFetcher, Clock clock, RemoteAssetCacheConfig remoteAssetCacheConfig, Executor executor, int mask, DefaultConstructorMarker marker) {
        this(file, uriFetcher, (mask & 4) != 0 ? Clock.Companion.systemClock : clock, (mask & 8) != 0 ? new RemoteAssetCacheConfig(0L, 0L, 0L, 0, 15, null) : remoteAssetCacheConfig, (mask & 16) != 0 ? downloadPool : executor);
    }

    public static final Unit finishAsset$lambda$3(AssetCache assetCache, String key, File file) {
        assetCache.markReady(key, file);
        return Unit.INSTANCE;
    }

    public static final Unit releaseAsset$lambda$5(AssetCache assetCache, String key, File file) {
        assetCache.release(key, file);
        return Unit.INSTANCE;
    }

    public static final void submitDownload$lambda$18(AssetCache assetCache, DownloadFlight downloadFlight) {
        assetCache.runDownloadFlight(downloadFlight);
    }

    public static final CharSequence toHex$lambda$6(byte value) {
        String format = String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(value)}, 1));
        return format;
    }

    public static final Unit awaitFlight$lambda$24(AssetCache assetCache) {
        synchronized (assetCache.lock) {
            assetCache.lock.notifyAll();
        }
        return Unit.INSTANCE;
    }

    public static final Thread newDownloadThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "canvas2d-asset-" + threadCounter.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }

    public static final HashMap<String, AssetCache> getInstances() {
        return instances;
    }

    public static final Object getInstanceLock() {
        return instanceLock;
    }

    // Wait condition: done once the key is no longer ready or no longer referenced.
    public static final boolean shouldWait(AssetCache assetCache, String key) {
        return !assetCache.readyKeys.contains(key) || !assetCache.hasReferences(key);
    }

    public static final boolean isReplaced(AssetCache assetCache, String key, DownloadFlight downloadFlight) {
        return assetCache.flightsByKey.get(key) != downloadFlight;
    }

    public static final Unit cancelSubscriptionTask(AssetCache assetCache, DownloadSubscription downloadSubscription) {
        assetCache.cancelSubscription(downloadSubscription);
        return Unit.INSTANCE;
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public Companion() {
        }

        public final AssetCache obtain(File cacheDir, OkHttpClient httpClient) {
            String path;
            try {
                path = cacheDir.getCanonicalPath();
            }
            catch (Throwable failure) {
                path = cacheDir.getAbsolutePath();
            }
            AssetCache assetCache;
            synchronized (AssetCache.getInstanceLock()) {
                Map<String, AssetCache> instances = AssetCache.getInstances();
                AssetCache existing = instances.get(path);
                if (existing == null) {
                    AssetCache created = new AssetCache(cacheDir, new RemoteAssetLoader(httpClient), null, null, null, 28, null);
                    instances.put(path, created);
                    existing = created;
                }
                assetCache = existing;
            }
            return assetCache;
        }
    }

    public static final class DownloadFlight {
        public final String key;
        public final URI uri;
        public final String expectedSha256;
        public final CancellationToken2 cancellation;
        public int subscriberCount;
        public boolean cancelling;
        public boolean done;
        public File resultFile;
        public AssetException error;

        public DownloadFlight(String key, URI uri, String expectedSha256, CancellationToken2 cancellation, int subscriberCount, boolean cancelling, boolean done, File resultFile, AssetException error) {
            this.key = key;
            this.uri = uri;
            this.expectedSha256 = expectedSha256;
            this.cancellation = cancellation;
            this.subscriberCount = subscriberCount;
            this.cancelling = cancelling;
            this.done = done;
            this.resultFile = resultFile;
            this.error = error;
        }

        public DownloadFlight(String key, URI uri, String expectedSha256, CancellationToken2 cancellation, int subscriberCount, boolean cancelling, boolean done, File resultFile, AssetException error, int mask, DefaultConstructorMarker marker) {
            this(key, uri, expectedSha256, (mask & 8) != 0 ? new CancellationToken2() : cancellation, (mask & 16) != 0 ? 0 : subscriberCount, (mask & 32) != 0 ? false : cancelling, (mask & 64) != 0 ? false : done, (mask & 128) != 0 ? null : resultFile, (mask & 256) != 0 ? null : error);
        }

        public final CancellationToken2 getCancellation() {
            return this.cancellation;
        }

        public final String getKey() {
            return this.key;
        }

        public final URI getUri() {
            return this.uri;
        }

        public final String getExpectedSha256() {
            return this.expectedSha256;
        }

        public final boolean isCancelling() {
            return this.cancelling;
        }

        public final boolean isDone() {
            return this.done;
        }

        public final File getResultFile() {
            return this.resultFile;
        }

        public final AssetException getError() {
            return this.error;
        }

        public final int getSubscriberCount() {
            return this.subscriberCount;
        }

        public final void setSubscriberCount(int subscriberCount) {
            this.subscriberCount = subscriberCount;
        }

        public final void setCancelling(boolean cancelling) {
            this.cancelling = cancelling;
        }

        public final void setDone(boolean done) {
            this.done = done;
        }

        public final void setResultFile(File file) {
            this.resultFile = file;
        }

        public final void setError(AssetException assetException) {
            this.error = assetException;
        }

        @Override
        public String toString() {
            return "DownloadFlight(key=" + this.key + ", uri=" + this.uri + ", expectedSha256=" + this.expectedSha256 + ", cancellation=" + this.cancellation + ", subscriberCount=" + this.subscriberCount + ", cancelling=" + this.cancelling + ", done=" + this.done + ", resultFile=" + this.resultFile + ", error=" + this.error + ')';
        }

        @Override
        public int hashCode() {
            int hash = ((this.key.hashCode() * 31) + this.uri.hashCode()) * 31;
            String sha256 = this.expectedSha256;
            int hashBeforeFile = (((((((hash + (sha256 == null ? 0 : sha256.hashCode())) * 31) + this.cancellation.hashCode()) * 31) + Integer.hashCode(this.subscriberCount)) * 31 + Boolean.hashCode(this.cancelling)) * 31 + Boolean.hashCode(this.done)) * 31;
            File file = this.resultFile;
            int hashBeforeError = (hashBeforeFile + (file == null ? 0 : file.hashCode())) * 31;
            AssetException assetException = this.error;
            return hashBeforeError + (assetException != null ? assetException.hashCode() : 0);
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof DownloadFlight)) {
                return false;
            }
            DownloadFlight downloadFlight = (DownloadFlight) other;
            if (!Intrinsics.areEqual(this.key, downloadFlight.key) || !Intrinsics.areEqual(this.uri, downloadFlight.uri) || !Intrinsics.areEqual(this.expectedSha256, downloadFlight.expectedSha256) || !Intrinsics.areEqual(this.cancellation, downloadFlight.cancellation) || this.subscriberCount != downloadFlight.subscriberCount || this.cancelling != downloadFlight.cancelling || this.done != downloadFlight.done || !Intrinsics.areEqual(this.resultFile, downloadFlight.resultFile) || !Intrinsics.areEqual(this.error, downloadFlight.error)) {
                return false;
            }
            return true;
        }
    }

    public static final class DownloadSubscription {
        public final DownloadFlight flight;
        public boolean active;
        public boolean cancelled;

        public DownloadSubscription(DownloadFlight downloadFlight, boolean active, boolean cancelled) {
            this.flight = downloadFlight;
            this.active = active;
            this.cancelled = cancelled;
        }

        public DownloadSubscription(DownloadFlight downloadFlight, boolean active, boolean cancelled, int mask, DefaultConstructorMarker marker) {
            this(downloadFlight, (mask & 2) != 0 ? true : active, (mask & 4) != 0 ? false : cancelled);
        }

        public final DownloadFlight getFlight() {
            return this.flight;
        }

        public final boolean isActive() {
            return this.active;
        }

        public final void setActive(boolean active) {
            this.active = active;
        }

        public final boolean isCancelled() {
            return this.cancelled;
        }

        public final void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }

        @Override
        public String toString() {
            return "DownloadSubscription(flight=" + this.flight + ", active=" + this.active + ", cancelled=" + this.cancelled + ')';
        }

        @Override
        public int hashCode() {
            return ((this.flight.hashCode() * 31) + Boolean.hashCode(this.active)) * 31 + Boolean.hashCode(this.cancelled);
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof DownloadSubscription)) {
                return false;
            }
            DownloadSubscription downloadSubscription = (DownloadSubscription) other;
            if (!Intrinsics.areEqual(this.flight, downloadSubscription.flight) || this.active != downloadSubscription.active || this.cancelled != downloadSubscription.cancelled) {
                return false;
            }
            return true;
        }
    }

    public final CachedFileHandle awaitSubscription(DownloadSubscription downloadSubscription) throws AssetException {
        CachedFileHandle handle;
        synchronized (this.lock) {
            while (!downloadSubscription.getFlight().isDone() && !downloadSubscription.isCancelled()) {
                try {
                    this.lock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    cancelSubscription(downloadSubscription);
                    throw AssetErrors.cancelled("image download wait was interrupted", e);
                }
            }
            if (downloadSubscription.isCancelled()) {
                throw AssetErrors.cancelledError$default(null, null, 3, null);
            }
            AssetException error = downloadSubscription.getFlight().getError();
            if (error != null) {
                throw error;
            }
            File resultFile = downloadSubscription.getFlight().getResultFile();
            if (resultFile == null) {
                throw AssetErrors.downloadFailedError$default("image download completed without a cache file", null, 2, null);
            }
            if (!isValidCacheFile(resultFile)) {
                releaseSubscription(downloadSubscription);
                throw AssetErrors.downloadFailedError$default("image cache file became unavailable", null, 2, null);
            }
            handle = createHandle(downloadSubscription.getFlight().getKey(), resultFile);
            releaseSubscription(downloadSubscription);
        }
        return handle;
    }

    public final void awaitFlight(CancellationToken cancellationToken, Function0<Boolean> condition) throws IOException, AssetException {
        Closeable registration = cancellationToken.register(() -> awaitFlight$lambda$24(this));
        try {
            synchronized (this.lock) {
                while (!condition.invoke()) {
                    cancellationToken.throwIfCancelled();
                    try {
                        this.lock.wait();
                    }
                    catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw AssetErrors.cancelled("image download wait was interrupted", e);
                    }
                }
            }
        }
        finally {
            registration.close();
        }
    }

    public final void markReady(String key, File file) {
        synchronized (this.lock) {
            this.readyKeys.add(key);
            this.verifiedKeys.remove(key);
            removeIfUnreferenced(key, file);
            this.lock.notifyAll();
        }
    }

    public final void cancelSubscription(DownloadSubscription downloadSubscription) {
        boolean cancelling;
        synchronized (this.lock) {
            if (!downloadSubscription.isActive()) {
                cancelling = false;
            }
            else {
                downloadSubscription.setCancelled(true);
                releaseSubscription(downloadSubscription);
                cancelling = markCancelling(downloadSubscription.getFlight());
            }
        }
        if (cancelling) {
            downloadSubscription.getFlight().getCancellation().close();
        }
    }

    public final void removeIfUnreferenced(String key, File file) {
        if (!this.readyKeys.contains(key)) {
            return;
        }
        if (!hasReferences(key) && (!file.exists() || file.delete())) {
            this.readyKeys.remove(key);
            this.verifiedKeys.remove(key);
        }
    }

    public final File createPartFile(String key) throws IOException {
        File file;
        synchronized (this.lock) {
            do {
                file = new File(this.cacheDir, key + '.' + UUID.randomUUID() + ".part");
            } while (!file.createNewFile());
            this.pendingPartFiles.add(file.getAbsolutePath());
        }
        return file;
    }

    public final void runDownloadFlight(DownloadFlight downloadFlight) {
        File file = null;
        AssetException error;
        try {
            file = fetchFile(downloadFlight);
            error = null;
        }
        catch (AssetException e) {
            error = e;
        }
        catch (OutOfMemoryError oom) {
            error = AssetErrors.outOfMemory(oom);
        }
        catch (Throwable failure) {
            error = downloadFlight.getCancellation().isClosed() ? AssetErrors.cancelledError$default(null, null, 3, null) : AssetErrors.downloadFailed("image download failed", failure);
        }
        synchronized (this.lock) {
            downloadFlight.setResultFile(file);
            downloadFlight.setError(error);
            downloadFlight.setDone(true);
            if (downloadFlight.getSubscriberCount() == 0) {
                this.flightsByKey.remove(downloadFlight.getKey(), downloadFlight);
                removeIfUnreferenced(downloadFlight.getKey(), assetFile(downloadFlight.getKey()));
                cleanupCache(this.clock.nowMillis());
            }
            this.lock.notifyAll();
        }
    }

    public final void release(String key, File file) {
        synchronized (this.lock) {
            Integer count = this.refCounts.get(key);
            int remaining = (count != null ? count.intValue() : 0) - 1;
            if (remaining > 0) {
                this.refCounts.put(key, Integer.valueOf(remaining));
            }
            else {
                this.refCounts.remove(key);
                removeIfUnreferenced(key, file);
                if (!this.readyKeys.contains(key) && file.exists()) {
                    touch(file);
                }
            }
            cleanupCache(this.clock.nowMillis());
            this.lock.notifyAll();
        }
    }

    public final void closeSubscription(DownloadSubscription downloadSubscription) {
        boolean cancelling;
        synchronized (this.lock) {
            if (!downloadSubscription.isActive()) {
                cancelling = false;
            }
            else {
                releaseSubscription(downloadSubscription);
                cancelling = markCancelling(downloadSubscription.getFlight());
            }
        }
        if (cancelling) {
            downloadSubscription.getFlight().getCancellation().close();
        }
    }

    public final File fetchFile(DownloadFlight downloadFlight) throws IOException, NoSuchAlgorithmException, AssetException {
        downloadFlight.getCancellation().throwIfClosed();
        File assetFile = assetFile(downloadFlight.getKey());
        if (isValidCacheFile(assetFile)) {
            if (!isReady(downloadFlight.getKey())) {
                if (downloadFlight.getExpectedSha256() != null) {
                    if (!StringsKt.equals(checksumOf(assetFile, downloadFlight.getCancellation()), downloadFlight.getExpectedSha256(), true)) {
                        synchronized (this.lock) {
                            this.verifiedKeys.remove(downloadFlight.getKey());
                            Integer count = this.refCounts.get(downloadFlight.getKey());
                            if ((count != null ? count.intValue() : 0) > 0) {
                                this.readyKeys.add(downloadFlight.getKey());
                                throw AssetErrors.downloadFailedError$default("cached image checksum does not match", null, 2, null);
                            }
                            if (assetFile.exists() && !assetFile.delete()) {
                                throw AssetErrors.downloadFailedError$default("invalid canvas asset cache cannot be removed", null, 2, null);
                            }
                        }
                    }
                    else {
                        synchronized (this.lock) {
                            downloadFlight.getCancellation().throwIfClosed();
                            if (!this.readyKeys.contains(downloadFlight.getKey()) && isValidCacheFile(assetFile)) {
                                if (downloadFlight.getExpectedSha256() != null) {
                                    this.verifiedKeys.add(downloadFlight.getKey());
                                }
                                touch(assetFile);
                                return assetFile;
                            }
                        }
                    }
                }
                else {
                    synchronized (this.lock) {
                        downloadFlight.getCancellation().throwIfClosed();
                        if (!this.readyKeys.contains(downloadFlight.getKey()) && isValidCacheFile(assetFile)) {
                            touch(assetFile);
                            return assetFile;
                        }
                    }
                }
            }
        }
        return downloadWithRedirects(downloadFlight);
    }

    public final File downloadWithRedirects(DownloadFlight downloadFlight) throws IOException, NoSuchAlgorithmException, AssetException {
        URI currentUri = downloadFlight.getUri();
        int maxAttempts = this.config.getMaxRedirects() + 1;
        for (int attempt = 0; attempt < maxAttempts; attempt++) {
            downloadFlight.getCancellation().throwIfClosed();
            StreamSource streamSourceOpen;
            try {
                streamSourceOpen = this.fetcher.open(currentUri, downloadFlight.getCancellation());
            }
            catch (AssetException e) {
                throw e;
            }
            catch (OutOfMemoryError oom) {
                throw AssetErrors.outOfMemory(oom);
            }
            catch (Throwable failure) {
                downloadFlight.getCancellation().throwIfClosed();
                throw AssetErrors.downloadFailed("image download failed", failure);
            }
            try (StreamSource response = streamSourceOpen) {
                if (!redirectCodes.contains(response.getStatusCode())) {
                    IntRange httpStatusRange = successRange;
                    int first = httpStatusRange.getFirst();
                    int last = httpStatusRange.getLast();
                    int statusCode = response.getStatusCode();
                    if (first > statusCode || statusCode > last) {
                        throw AssetErrors.downloadFailedError$default("image download returned HTTP " + response.getStatusCode(), null, 2, null);
                    }
                    if (response.getContentLength() > this.config.getMaxAssetBytes()) {
                        throw AssetErrors.downloadFailedError$default("image exceeds the 30 MiB limit", null, 2, null);
                    }
                    InputStream body = response.openStream();
                    if (body == null) {
                        throw AssetErrors.downloadFailedError$default("image download has no response body", null, 2, null);
                    }
                    return downloadBody(downloadFlight, body);
                }
                if (attempt >= this.config.getMaxRedirects()) {
                    throw AssetErrors.downloadFailedError$default("image redirect limit exceeded", null, 2, null);
                }
                String location = response.getLocation();
                if (location == null) {
                    throw AssetErrors.downloadFailedError$default("image redirect has no location", null, 2, null);
                }
                try {
                    currentUri = ImageUriValidator.INSTANCE.resolveRedirect(currentUri, location);
                }
                catch (AssetException e) {
                    throw AssetErrors.downloadFailed("image redirect URI is invalid", e);
                }
            }
        }
        throw AssetErrors.downloadFailedError$default("image redirect limit exceeded", null, 2, null);
    }

    public final File downloadBody(DownloadFlight downloadFlight, InputStream inputStream) throws IOException, NoSuchAlgorithmException, AssetException {
        File file = createPartFile(downloadFlight.getKey());
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            long total = 0;
            try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                while (true) {
                    downloadFlight.getCancellation().throwIfClosed();
                    int read = inputStream.read(buffer);
                    if (read < 0) {
                        break;
                    }
                    total += (long) read;
                    if (total > this.config.getMaxAssetBytes()) {
                        throw AssetErrors.downloadFailedError$default("image exceeds the 30 MiB limit", null, 2, null);
                    }
                    messageDigest.update(buffer, 0, read);
                    fileOutputStream.write(buffer, 0, read);
                }
                fileOutputStream.flush();
                fileOutputStream.getFD().sync();
            }
            if (total <= 0) {
                throw AssetErrors.downloadFailedError$default("image download is empty", null, 2, null);
            }
            byte[] digest = messageDigest.digest();
            String hex = toHex(digest);
            if (downloadFlight.getExpectedSha256() != null && !Intrinsics.areEqual(hex, downloadFlight.getExpectedSha256())) {
                throw AssetErrors.downloadFailedError$default("image checksum does not match", null, 2, null);
            }
            File committed;
            downloadFlight.getCancellation().throwIfClosed();
            synchronized (this.lock) {
                downloadFlight.getCancellation().throwIfClosed();
                committed = assetFile(downloadFlight.getKey());
                if (committed.exists()) {
                    throw AssetErrors.downloadFailedError$default("canvas asset cache target already exists", null, 2, null);
                }
                if (!file.renameTo(committed)) {
                    throw AssetErrors.downloadFailedError$default("image cache commit failed", null, 2, null);
                }
                this.pendingPartFiles.remove(file.getAbsolutePath());
                if (downloadFlight.getExpectedSha256() != null) {
                    this.verifiedKeys.add(downloadFlight.getKey());
                }
                this.readyKeys.remove(downloadFlight.getKey());
                touch(committed);
                cleanupCache(this.clock.nowMillis());
            }
            return committed;
        }
        finally {
            // The part file is always forgotten; it only still exists if the commit did not happen.
            synchronized (this.lock) {
                this.pendingPartFiles.remove(file.getAbsolutePath());
                if (file.exists()) {
                    file.delete();
                }
            }
        }
    }

    public final CachedFileHandle createHandle(String key, File file) {
        Integer count = this.refCounts.get(key);
        this.refCounts.put(key, Integer.valueOf((count != null ? count.intValue() : 0) + 1));
        touch(file);
        return new CachedFileHandle(file, () -> finishAsset$lambda$3(this, key, file), () -> releaseAsset$lambda$5(this, key, file));
    }

    public final void releaseSubscription(DownloadSubscription downloadSubscription) {
        if (!downloadSubscription.isActive()) {
            return;
        }
        downloadSubscription.setActive(false);
        DownloadFlight flight = downloadSubscription.getFlight();
        flight.setSubscriberCount(flight.getSubscriberCount() - 1);
        if (flight.isDone() && flight.getSubscriberCount() == 0) {
            this.flightsByKey.remove(flight.getKey(), flight);
            removeIfUnreferenced(flight.getKey(), assetFile(flight.getKey()));
            cleanupCache(this.clock.nowMillis());
        }
        this.lock.notifyAll();
    }

    public final void touch(File file) {
        file.setLastModified(this.clock.nowMillis());
    }

    public final void cleanupCache(long now) {
        File[] files = this.cacheDir.listFiles();
        if (files == null) {
            return;
        }
        ArrayList<File> partFiles = new ArrayList<File>();
        for (File file : files) {
            if (file.isFile()) {
                String name = file.getName();
                if (name.endsWith(".part")) {
                    partFiles.add(file);
                }
            }
        }
        ArrayList<File> abandonedPartFiles = new ArrayList<File>();
        for (File file : partFiles) {
            if (!this.pendingPartFiles.contains(file.getAbsolutePath())) {
                abandonedPartFiles.add(file);
            }
        }
        for (File file : abandonedPartFiles) {
            file.delete();
        }
        ArrayList<File> assetFiles = new ArrayList<File>();
        for (File file : files) {
            if (file.isFile()) {
                String name = file.getName();
                if (assetFilePattern.matches(name)) {
                    assetFiles.add(file);
                }
            }
        }
        for (File file : assetFiles) {
            String name = file.getName();
            String key = StringsKt.removeSuffix(name, ".asset");
            if (this.readyKeys.contains(key) && !hasReferences(key) && file.delete()) {
                this.readyKeys.remove(key);
                this.verifiedKeys.remove(key);
            }
        }
        ArrayList<File> existingFiles = new ArrayList<File>();
        for (File file : assetFiles) {
            if (file.exists()) {
                existingFiles.add(file);
            }
        }
        for (File file : existingFiles) {
            String name = file.getName();
            String key = StringsKt.removeSuffix(name, ".asset");
            if (now - file.lastModified() > this.config.getTtlMillis() && !hasReferences(key) && file.delete()) {
                this.verifiedKeys.remove(key);
            }
        }
        ArrayList<File> remainingFiles = new ArrayList<File>();
        for (File file : existingFiles) {
            if (file.exists()) {
                remainingFiles.add(file);
            }
        }
        long totalBytes = 0;
        for (File file : remainingFiles) {
            totalBytes += file.length();
        }
        if (totalBytes > this.config.getCapacityBytes()) {
            // Evict oldest files first until the cache fits its capacity again.
            ModifiedTimeComparator byModifiedTime = new ModifiedTimeComparator();
            for (File file : (List<File>) CollectionsKt.sortedWith(remainingFiles, new NameTieBreakComparator(byModifiedTime))) {
                if (totalBytes <= this.config.getCapacityBytes()) {
                    return;
                }
                String name = file.getName();
                String key = StringsKt.removeSuffix(name, ".asset");
                if (!hasReferences(key)) {
                    long length = file.length();
                    if (file.delete()) {
                        this.verifiedKeys.remove(key);
                        totalBytes -= length;
                    }
                }
            }
        }
    }

    public final boolean isReady(String key) {
        boolean contains;
        synchronized (this.lock) {
            contains = this.readyKeys.contains(key);
        }
        return contains;
    }

    public final void ensureDirectory() throws AssetException {
        if (this.cacheDir.isDirectory() || this.cacheDir.mkdirs() || this.cacheDir.isDirectory()) {
            return;
        }
        throw AssetErrors.downloadFailedError$default("canvas asset cache is unavailable", null, 2, null);
    }

    public final File assetFile(String key) {
        return new File(this.cacheDir, key + ".asset");
    }

    public final String normalizeSha256(String sha256) throws AssetException {
        if (sha256 == null) {
            return null;
        }
        if (sha256Pattern.matches(sha256)) {
            String lowerCase = sha256.toLowerCase(Locale.ROOT);
            return lowerCase;
        }
        throw new AssetException("INVALID_DOCUMENT", "image sha256 must contain 64 hexadecimal characters", null, null, 12, null);
    }

    public final String cacheKey(String uri, String sha256) throws IOException, NoSuchAlgorithmException {
        byte[] bytes = ("canvas2d-remote-v1\u0000" + uri + '\u0000' + (sha256 == null ? "" : sha256)).getBytes(Charsets.UTF_8);
        return sha256Hex(bytes);
    }

    public final String checksumOf(File file, CancellationToken2 cancellation) throws IOException, NoSuchAlgorithmException, AssetException {
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream fileInputStream = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            while (true) {
                cancellation.throwIfClosed();
                int read = fileInputStream.read(buffer);
                if (read < 0) {
                    break;
                }
                messageDigest.update(buffer, 0, read);
            }
        }
        byte[] digest = messageDigest.digest();
        return toHex(digest);
    }

    public final String sha256Hex(byte[] bytes) throws IOException, NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
        return toHex(digest);
    }

    public final String toHex(byte[] bytes) throws IOException {
        return ArraysKt.joinToString(bytes, "", "", "", -1, "...", value -> toHex$lambda$6((Byte) value));
    }

    public final boolean hasReferences(String key) {
        Integer count = this.refCounts.get(key);
        return (count != null ? count.intValue() : 0) > 0 || this.flightsByKey.containsKey(key);
    }

    public final boolean markCancelling(DownloadFlight downloadFlight) {
        if (!downloadFlight.isDone() && !downloadFlight.isCancelling() && downloadFlight.getSubscriberCount() == 0) {
            downloadFlight.setCancelling(true);
            return true;
        }
        return false;
    }

    public final void submitDownload(DownloadFlight downloadFlight) {
        try {
            this.downloadExecutor.execute(() -> submitDownload$lambda$18(this, downloadFlight));
        } catch (Throwable failure) {
            synchronized (this.lock) {
                downloadFlight.setError(failure instanceof OutOfMemoryError ? AssetErrors.outOfMemory((OutOfMemoryError) failure) : AssetErrors.downloadFailed("image download executor is unavailable", failure));
                downloadFlight.setDone(true);
                if (downloadFlight.getSubscriberCount() == 0) {
                    this.flightsByKey.remove(downloadFlight.getKey(), downloadFlight);
                    removeIfUnreferenced(downloadFlight.getKey(), assetFile(downloadFlight.getKey()));
                    cleanupCache(this.clock.nowMillis());
                }
                this.lock.notifyAll();
            }
        }
    }

    public final DownloadSubscription subscribe(DownloadFlight downloadFlight) {
        DownloadSubscription downloadSubscription = new DownloadSubscription(downloadFlight, false, false, 6, null);
        downloadFlight.setSubscriberCount(downloadFlight.getSubscriberCount() + 1);
        return downloadSubscription;
    }

    public final CachedFileHandle open(Canvas2DImageSource source, CancellationToken token) throws IOException, NoSuchAlgorithmException, AssetException {
        token.throwIfCancelled();
        URI httpsUri = ImageUriValidator.INSTANCE.parseHttpsUri(source.getUri());
        String sha256 = normalizeSha256(source.getSha256());
        ensureDirectory();
        String key = cacheKey(source.getUri(), sha256);
        while (true) {
            token.throwIfCancelled();
            boolean startDownload = false;
            boolean waitForRelease = false;
            CachedFileHandle handle = null;
            DownloadFlight cancelledFlight = null;
            DownloadSubscription downloadSubscription = null;
            synchronized (this.lock) {
                cleanupCache(this.clock.nowMillis());
                File assetFile = assetFile(key);
                if (this.readyKeys.contains(key)) {
                    if (hasReferences(key)) {
                        waitForRelease = true;
                    }
                    else {
                        if (assetFile.exists() && !assetFile.delete()) {
                            throw AssetErrors.downloadFailedError$default("invalid canvas asset cache cannot be removed", null, 2, null);
                        }
                        this.readyKeys.remove(key);
                        this.verifiedKeys.remove(key);
                    }
                }
                if (!waitForRelease) {
                    if (isValidCacheFile(assetFile) && (sha256 == null || this.verifiedKeys.contains(key))) {
                        handle = createHandle(key, assetFile);
                    }
                    else {
                        if (assetFile.exists() && !isValidCacheFile(assetFile)) {
                            if (hasReferences(key)) {
                                this.readyKeys.add(key);
                                waitForRelease = true;
                            }
                            else {
                                if (!assetFile.delete()) {
                                    throw AssetErrors.downloadFailedError$default("invalid canvas asset cache cannot be removed", null, 2, null);
                                }
                                this.verifiedKeys.remove(key);
                            }
                        }
                        if (!waitForRelease) {
                            DownloadFlight existing = this.flightsByKey.get(key);
                            if (existing != null && (existing.isCancelling() || existing.getCancellation().isClosed()) && !existing.isDone()) {
                                // A cancelled flight is still running; wait until it is replaced.
                                cancelledFlight = existing;
                            }
                            else if (existing != null) {
                                downloadSubscription = subscribe(existing);
                            }
                            else {
                                DownloadFlight newFlight = new DownloadFlight(key, httpsUri, sha256, null, 0, false, false, null, null, 504, null);
                                this.flightsByKey.put(key, newFlight);
                                downloadSubscription = subscribe(newFlight);
                                startDownload = true;
                            }
                        }
                    }
                }
            }
            if (handle != null) {
                try {
                    token.throwIfCancelled();
                    return handle;
                } catch (Throwable failure) {
                    handle.close();
                    throw failure;
                }
            }
            if (waitForRelease) {
                awaitFlight(token, () -> shouldWait(this, key));
                continue;
            }
            if (cancelledFlight != null) {
                final DownloadFlight replacedFlight = cancelledFlight;
                awaitFlight(token, () -> isReplaced(this, key, replacedFlight));
                continue;
            }
            if (downloadSubscription == null) {
                throw new IllegalStateException("Required value was null.");
            }
            final DownloadSubscription subscription = downloadSubscription;
            Closeable registration = token.register(() -> cancelSubscriptionTask(this, subscription));
            CachedFileHandle result;
            try {
                if (startDownload) {
                    submitDownload(subscription.getFlight());
                }
                result = awaitSubscription(subscription);
                registration.close();
                try {
                    token.throwIfCancelled();
                }
                catch (Throwable failure) {
                    result.close();
                    throw failure;
                }
            } finally {
                registration.close();
                closeSubscription(subscription);
            }
            return result;
        }
    }

    public final boolean isValidCacheFile(File file) {
        if (file.isFile()) {
            long maxBytes = this.config.getMaxAssetBytes();
            long length = file.length();
            if (1L <= length && length <= maxBytes) {
                return true;
            }
        }
        return false;
    }
}
