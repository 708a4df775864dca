package tv.huan.mobile.xiaoyou.cast.module;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.talterio.toolkit.utils.log.L;
import com.tencent.mtt.hippy.HippyEngineContext;
import com.tencent.mtt.hippy.annotation.HippyMethod;
import com.tencent.mtt.hippy.annotation.HippyNativeModule;
import com.tencent.mtt.hippy.common.HippyArray;
import com.tencent.mtt.hippy.common.HippyMap;
import com.tencent.mtt.hippy.modules.Promise;
import com.tencent.mtt.hippy.modules.nativemodules.HippyNativeModuleBase;

import dradelor.bridge.EventEmitter;
import dradelor.bridge.PromiseBuilder;

import kotlin.Unit;

import app.media.ReadLimitException;
import app.media.HttpClientUtils;
import app.media.TerminalState;
import app.media.UploadInvoker;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.ForwardingSink;
import okio.Okio;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.media2.MirrorKt;

import kotlin.collections.MapsKt;
import kotlin.io.CloseableKt;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Ref;

/**
 * Hippy native module registered under NAME. The tasks map is shared between the Hippy thread,
 * which calls upload, cancel and destroy, and the executor threads that run the uploads.
 */
@HippyNativeModule(name = UploadModule.NAME)
public final class UploadModule extends HippyNativeModuleBase {

    public static final String NAME = "UploadModule";

    /**
     * A single upload task: the OkHttp [Call] in flight (for cancel) and, for multipart,
     * the [TerminalState] guarding its one settlement.
     */
    public static final class UploadTask {
        /**
         * Null for cloud and webdav tasks, which are built through the masked constructor; only
         * multipart tasks carry a TerminalState. Both cancelTask and runCancellable behave
         * differently depending on whether it is present.
         */
        public final TerminalState callback;

        // set when cancelled: stops chunk and progress loops
        public volatile boolean cancelled;

        // the OkHttp call currently executing (null until started)
        public volatile Call call;

        // Cloud chunk state: 1-based partNumber -> etag, pre-seeded from doneParts so the
        // upload skips them. Null until the chunked path seeds it.
        public volatile SortedMap parts;

        public UploadTask(TerminalState callback) {
            this.callback = callback;
        }

        /**
         * Bit 1 of mask discards the given callback, so upload's new UploadTask(null, 1, null)
         * always yields a task with a null callback; marker is unused.
         */
        public UploadTask(TerminalState callback, int mask, DefaultConstructorMarker marker) {
            this((mask & 1) != 0 ? null : callback);
        }

        public final boolean getCancelled() {
            return this.cancelled;
        }

        public final SortedMap getParts() {
            return this.parts;
        }

        public final Call getCall() {
            return this.call;
        }

        public final TerminalState getCallback() {
            return this.callback;
        }

        /**
         * Written by cancelTask on the Hippy thread and read by worker threads; the volatile field
         * makes the write visible to loops that are already running.
         */
        public final void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }

        /**
         * Set once by uploadChunks with the same map it keeps filling, so buildErrorParts later
         * sees every part that finished before a failure.
         */
        public final void setParts(SortedMap parts) {
            this.parts = parts;
        }

        /**
         * Replaced on each chunk attempt, so cancelTask cancels whichever request is current. A
         * cancel that lands between two attempts is caught by the cancelled check at the top of
         * the next attempt.
         */
        public final void setCall(Call call) {
            this.call = call;
        }
    }

    /**
     * Carries a string code that becomes the code field of the rejected promise; runUpload also
     * uses it to choose what gets logged and whether finished parts are attached.
     */
    public static final class UploadException extends Exception {
        public final String code;

        public UploadException(String code, String message) {
            super(message);
            this.code = code;
        }

        public final String getCode() {
            return this.code;
        }
    }

    /**
     * The content being uploaded, abstracted over absolute path vs `content://`.
     */
    public interface UploadSource extends Closeable {
        /** Total content size in bytes (≤0 means unknown). */
        long getSize();

        /** Reads exactly [length] bytes at [offset]. Throws [UploadException] on a short read. */
        byte[] readChunk(long offset, int length) throws IOException, UploadException;
    }

    /**
     * Reads a local path through RandomAccessFile. Size is taken once when the file is opened, so
     * if the file shrinks afterwards readFully throws EOFException, and runUpload reports that as
     * TRANSPORT_ERROR.
     */
    public static final class FileSource implements UploadSource {
        public final RandomAccessFile file;

        public final long size;

        public FileSource(File file) throws FileNotFoundException {
            this.file = new RandomAccessFile(file, "r");
            this.size = file.length();
        }

        @Override
        public long getSize() {
            return this.size;
        }

        @Override
        public byte[] readChunk(long offset, int length) throws IOException {
            byte[] bytes = new byte[length];
            this.file.seek(offset);
            this.file.readFully(bytes, 0, length);
            return bytes;
        }

        @Override
        public void close() throws IOException {
            this.file.close();
        }
    }

    public static final class UriSource implements UploadSource {
        public final ParcelFileDescriptor descriptor;

        public final ParcelFileDescriptor.AutoCloseInputStream stream;

        public final long size;

        public final FileChannel channel;

        public UriSource(Uri uri) throws FileNotFoundException, UploadException {
            // openFileDescriptor throws FileNotFoundException when the provider cannot open the
            // URI; a null result is turned into FILE_NOT_FOUND here, and openSource maps the
            // thrown case to the same code.
            ParcelFileDescriptor descriptor = MirrorKt.appContext(this).getContentResolver().openFileDescriptor(uri, "r");
            if (descriptor == null) {
                throw new UploadException("FILE_NOT_FOUND", "cannot open: " + uri);
            }
            this.descriptor = descriptor;
            this.stream = new ParcelFileDescriptor.AutoCloseInputStream(this.descriptor);
            this.channel = this.stream.getChannel();
            // getStatSize is -1 when the descriptor is not a regular file; uploadChunks then
            // rejects the upload because the size is not positive.
            this.size = this.descriptor.getStatSize();
        }

        @Override
        public long getSize() {
            return this.size;
        }

        @Override
        public byte[] readChunk(long offset, int length) throws IOException, UploadException {
            ByteBuffer buffer = ByteBuffer.allocate(length);
            // Seeks on every call because the channel position is otherwise left at the end of the
            // previous chunk.
            this.channel.position(offset);
            // One read may return fewer bytes than requested, so reading repeats. read returns -1
            // at end of stream, which ends the loop with bytes still missing.
            while (buffer.hasRemaining() && this.channel.read(buffer) >= 0) {
                // keep reading until the buffer is full or the channel ends
            }
            if (buffer.hasRemaining()) {
                // A short read fails the part. No path/offset in the log.
                L.logEF("upload cloud failed stage=read code=CHUNK_FAILED");
                throw new UploadException("CHUNK_FAILED", "short read at offset=" + offset + " want=" + length + " got=" + buffer.position());
            }
            // The buffer is heap-allocated and full at this point, so its backing array holds
            // exactly length bytes.
            return buffer.array();
        }

        @Override
        public void close() throws IOException {
            // closing the stream (backed by the fd) releases the channel + fd
            this.stream.close();
        }
    }

    public static final Companion Companion = new Companion(null);

    /**
     * Has no members; it exists only as the static Companion instance.
     */
    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public Companion() {
        }
    }

    /**
     * Maps taskId to UploadTask for each upload still running. upload and uploadMultipart write
     * it, cancel and emitProgress read it, destroy clears it, and each worker removes its own
     * entry with the two-argument remove.
     */
    public final ConcurrentHashMap tasks = new ConcurrentHashMap<>();

    /**
     * Unbounded cached pool, so every upload gets its own thread while it blocks in Call.execute;
     * destroy stops it with shutdownNow.
     */
    public final ExecutorService executor = Executors.newCachedThreadPool();

    public final EventEmitter progressEmitter;

    // client for single-request form uploads
    public final OkHttpClient client;

    // client for chunk PUTs, built from [client]
    public final OkHttpClient chunkClient;

    /**
     * Used only by runMultipartUpload; destroy evicts its pooled connections as well as stopping
     * its dispatcher.
     */
    public final OkHttpClient multipartClient;

    public UploadModule(HippyEngineContext context) {
        super(context);
        // Each emitted map holds taskId, loaded, total and percent, built in emitProgress.
        this.progressEmitter = new EventEmitter(context, "onUploadProgress");
        this.client = HttpClientUtils.createBasicClient();
        // chunkClient is derived from client through HttpClientUtils.withRetryOnFailure;
        // uploadChunk adds its own attempt loop on top of that client.
        this.chunkClient = HttpClientUtils.withRetryOnFailure(this.client);
        this.multipartClient = HttpClientUtils.createClient();
    }

    @HippyMethod(name = "upload")
    public final void upload(HippyMap map, Promise promise) {
        // Null options are rejected at once. Every validation failure in this method rejects the
        // promise before any task is registered, so cancel can never see such a request.
        if (map == null) {
            rejectWith$default(this, promise, "FILE_NOT_FOUND", "options is null", null, 8, null);
            return;
        }
        // A missing or blank mode means cloud. Any value other than multipart or webdav, compared
        // case-insensitively, also takes the chunked cloud path.
        String mode = map.getString("mode");
        if (mode == null || StringsKt.isBlank(mode)) {
            mode = "cloud";
        }
        if (StringsKt.equals(mode, "multipart", true)) {
            uploadMultipart(map, promise);
            return;
        }
        String taskId = map.getString("taskId");
        if (taskId == null || taskId.length() <= 0) {
            rejectWith$default(this, promise, "FILE_NOT_FOUND", "taskId is required", null, 8, null);
            return;
        }
        String filePath = map.getString("filePath");
        if (filePath == null || filePath.length() <= 0) {
            rejectWith$default(this, promise, "FILE_NOT_FOUND", "filePath is required", null, 8, null);
            return;
        }
        boolean webdav = StringsKt.equals(mode, "webdav", true);
        boolean isUri = filePath.startsWith("content://");
        if (isUri && webdav) {
            rejectWith$default(this, promise, "FILE_NOT_FOUND", "content:// not supported for webdav mode", null, 8, null);
            return;
        }
        if (!isUri) {
            File file = new File(filePath);
            if (!file.isFile() || !file.canRead()) {
                rejectWith$default(this, promise, "FILE_NOT_FOUND", "cannot read: " + filePath, null, 8, null);
                return;
            }
        }
        UploadTask task = new UploadTask(null, 1, null);
        // put replaces any task already stored under the same taskId. The older worker then leaves
        // this entry alone, because it removes only its own task.
        this.tasks.put(taskId, task);
        // The promise is settled on the worker thread, by runUpload or by the methods it calls.
        this.executor.execute(() -> runUpload(webdav, this, taskId, task, filePath, map, promise));
    }

    /**
     * Checks the options on the caller thread in this order: taskId, filePath, absolute path,
     * readable file, url, fieldName, mimeType. An unreadable file gives FILE_NOT_FOUND; every
     * other failure gives INVALID_PARAMS.
     */
    public final void uploadMultipart(HippyMap map, Promise promise) {
        String taskId = map.getString("taskId");
        if (taskId == null || StringsKt.isBlank(taskId)) {
            rejectWith$default(this, promise, "INVALID_PARAMS", "taskId is required", null, 8, null);
            return;
        }
        String filePath = map.getString("filePath");
        if (filePath == null || StringsKt.isBlank(filePath)) {
            rejectWith$default(this, promise, "INVALID_PARAMS", "filePath is required", null, 8, null);
            return;
        }
        File file = new File(filePath);
        if (!file.isAbsolute()) {
            rejectWith$default(this, promise, "INVALID_PARAMS", "filePath must be absolute", null, 8, null);
            return;
        }
        if (!file.isFile() || !file.canRead()) {
            rejectWith$default(this, promise, "FILE_NOT_FOUND", "local file is not readable", null, 8, null);
            return;
        }
        String url = map.getString("url");
        if (url == null || StringsKt.isBlank(url)) {
            rejectWith$default(this, promise, "INVALID_PARAMS", "url is required", null, 8, null);
            return;
        }
        String fieldName = map.getString("fieldName");
        if (fieldName == null || StringsKt.isBlank(fieldName)) {
            rejectWith$default(this, promise, "INVALID_PARAMS", "fieldName is required", null, 8, null);
            return;
        }
        String mimeType = map.getString("mimeType");
        if (mimeType == null || StringsKt.isBlank(mimeType)) {
            rejectWith$default(this, promise, "INVALID_PARAMS", "mimeType is required", null, 8, null);
            return;
        }
        MediaType mediaType;
        try {
            // MediaType.get throws IllegalArgumentException on a malformed value; that is mapped
            // to INVALID_PARAMS instead of escaping to the Hippy caller.
            mediaType = MediaType.Companion.get(mimeType);
        } catch (IllegalArgumentException e) {
            rejectWith$default(this, promise, "INVALID_PARAMS", "mimeType is invalid", null, 8, null);
            return;
        }
        // Header values are converted with toString, and null values are dropped; insertion order
        // is kept. Names and values are not checked here; an IllegalArgumentException from
        // buildMultipartRequest later becomes INVALID_PARAMS.
        LinkedHashMap headers = new LinkedHashMap<>();
        HippyMap headerMap = map.getMap("headers");
        if (headerMap != null) {
            for (String name : headerMap.keySet()) {
                Object value = headerMap.get(name);
                if (value != null) {
                    String text = value.toString();
                    if (text == null) {
                        continue;
                    }
                    headers.put(name, text);
                }
            }
        }
        // Multipart tasks get a TerminalState, which both cancelTask and runCancellable consult.
        UploadTask task = new UploadTask(new TerminalState());
        this.tasks.put(taskId, task);
        this.executor.execute(() -> runMultipartUpload(file, mediaType, url, fieldName, headers, this, task, promise, taskId));
    }

    /**
     * Progress callback for the multipart body. It re-reads file.length() on every call and emits
     * nothing after a cancel. Example: sent 2,500,000 of a 10,000,000-byte file gives percent 25;
     * an empty file gives percent 0 instead of dividing by zero.
     */
    public static final Unit uploadMultipart$lambda$8(UploadTask task, File file, UploadModule module, String taskId, long sent) {
        if (!task.getCancelled()) {
            long total = file.length();
            module.emitProgress(taskId, sent, total, total > 0L ? (int) (100 * sent / total) : 0);
        }
        return Unit.INSTANCE;
    }

    /** Runs a cloud (chunked) or WebDAV (form) upload on the executor and settles the promise. */
    public static final void runUpload(boolean webdav, UploadModule module, String taskId, UploadTask task, String filePath,
            HippyMap options, Promise promise) {
        try {
            if (!webdav) {
                // The source is opened inside the try, so an UploadException from openSource is
                // reported like any other. closeFinally closes the source after uploadChunks and
                // attaches any close failure to the original error as suppressed.
                UploadSource source = module.openSource(filePath);
                Throwable closeCause = null;
                try {
                    module.uploadChunks(taskId, task, source, options, promise);
                } catch (Throwable e) {
                    closeCause = e;
                    throw e;
                } finally {
                    CloseableKt.closeFinally(source, closeCause);
                }
            } else {
                module.uploadFormFile(taskId, task, new File(filePath), options, promise);
            }
        } catch (UploadException e) {
            String code = e.getCode();
            // Codes already logged where they arise (the read and chunk stages) and cancels are
            // not logged again; other cloud codes, such as URLS_INSUFFICIENT or FILE_NOT_FOUND,
            // are logged as the prepare stage.
            if (!webdav && !"CANCELLED".equals(code) && !"CHUNK_FAILED".equals(code) && !"ETAG_MISSING".equals(code)) {
                L.logEF("upload cloud failed stage=prepare code=" + code);
            }
            String message = e.getMessage();
            // Parts are attached only for ETAG_MISSING, CHUNK_FAILED and TRANSPORT_ERROR. In
            // webdav mode task.parts stays null, so those rejections carry no parts.
            module.sendError(promise, code, message == null ? e.getCode() : message, module.buildErrorParts(task, e.getCode()));
        } catch (Exception e) {
            if (webdav) {
                L.logE("upload error", e);
            }
            // Any other exception after a cancel, such as the IOException from a cancelled call,
            // becomes CANCELLED; otherwise it becomes TRANSPORT_ERROR with the parts finished so
            // far.
            if (!task.getCancelled()) {
                if (!webdav) {
                    String simpleName = e.getClass().getSimpleName();
                    L.logEF("upload cloud failed stage=upload code=TRANSPORT_ERROR errorType="
                            + (simpleName.length() == 0 ? "Exception" : simpleName));
                }
                String message = e.getMessage();
                module.sendError(promise, "TRANSPORT_ERROR", message == null ? "upload failed" : message,
                        module.buildErrorParts(task, "TRANSPORT_ERROR"));
            } else {
                rejectWith$default(module, promise, "CANCELLED", "cancelled", null, 8, null);
            }
        } finally {
            // The two-argument remove deletes the entry only while it still maps to this task, so
            // a newer upload registered under the same taskId keeps its entry.
            module.tasks.remove(taskId, task);
        }
    }

    public static final void runMultipartUpload(File file, MediaType mediaType, String url, String fieldName, LinkedHashMap headers,
            UploadModule module, UploadTask task, Promise promise, String taskId) {
        try {
            // RequestBody.create(File) reads the file when the body is written, which happens on
            // this worker during call.execute.
            RequestBody requestBody = RequestBody.Companion.create(file, mediaType);
            ProgressRequestBody reqBody = new ProgressRequestBody(requestBody,
                    sent -> uploadMultipart$lambda$8(task, file, module, taskId, (Long) sent));
            Request request;
            try {
                // Any IllegalArgumentException from buildMultipartRequest is reported as
                // INVALID_PARAMS.
                request = HttpClientUtils.buildMultipartRequest(url, fieldName, file.getName(), reqBody, headers);
            } catch (IllegalArgumentException e) {
                throw new UploadException("INVALID_PARAMS", "multipart request parameters are invalid");
            }
            Call call = module.multipartClient.newCall(request);
            // The call is published before the cancelled check. A cancel that ran earlier found no
            // call to cancel and is caught by this check; a cancel that runs after publication
            // cancels the call itself.
            task.setCall(call);
            if (task.getCancelled()) {
                call.cancel();
                throw new UploadException("CANCELLED", "cancelled");
            }
            Response response = call.execute();
            Throwable closeCause = null;
            try {
                // A cancel that lands while execute is returning is honoured here instead of
                // resolving with the response.
                if (task.getCancelled()) {
                    throw new UploadException("CANCELLED", "cancelled");
                }
                String text;
                try {
                    ResponseBody body = response.body();
                    if (body != null) {
                        BufferedSource source = body.source();
                        if (source != null) {
                            // The body is read before the response is closed and kept in bodyText,
                            // so the resolve lambda never touches the closed stream; a body over
                            // the read limit becomes RESPONSE_TOO_LARGE.
                            text = HttpClientUtils.readBoundedString(source, 0L, 2, null);
                        } else {
                            text = null;
                        }
                    } else {
                        text = null;
                    }
                } catch (ReadLimitException e) {
                    throw new UploadException("RESPONSE_TOO_LARGE", "response body exceeds 64 KiB");
                }
                String bodyText = text == null ? "" : text;
                // Success, UploadException and any other exception all go through runCancellable,
                // which passes the outcome along with a CANCELLED rejection to the task's
                // TerminalState.
                module.runCancellable(task, promise, () -> uploadMultipart$lambda$7(promise, response, bodyText));
            } catch (Throwable e) {
                closeCause = e;
                throw e;
            } finally {
                CloseableKt.closeFinally(response, closeCause);
            }
        } catch (UploadException e) {
            module.runCancellable(task, promise, () -> uploadMultipart$lambda$10(module, promise, e));
        } catch (Exception e) {
            // The exception's message is dropped here; the promise gets the fixed text multipart
            // upload failed.
            module.runCancellable(task, promise, () -> uploadMultipart$lambda$11(module, promise));
        } finally {
            module.tasks.remove(taskId, task);
        }
    }

    /**
     * Sends the whole file as one multipart/form-data POST with client and resolves with the HTTP
     * status whatever it is, so a 4xx or 5xx response still resolves. Errors leave as
     * UploadException through sneakyThrow, and runUpload settles them.
     */
    public final void uploadFormFile(String taskId, UploadTask task, File file, HippyMap options, Promise promise) {
        try {
            String url = options.getString("url");
            if (url == null || url.length() <= 0) {
                // A missing url is reported as TRANSPORT_ERROR rather than as a parameter error;
                // upload checks only taskId and filePath before starting.
                throw new UploadException("TRANSPORT_ERROR", "url is required");
            }
            String fieldName = options.getString("fieldName");
            if (fieldName == null || StringsKt.isBlank(fieldName)) {
                fieldName = "file";
            }
            // The length is read once for the percent calculation; the file contents are read from
            // disk while the request is written.
            long total = file.length();
            RequestBody requestBody = RequestBody.Companion.create(file, MediaType.Companion.get("application/octet-stream"));
            ProgressRequestBody reqBody = new ProgressRequestBody(requestBody,
                    sent -> uploadFormFile$lambda$21(task, this, taskId, total, (Long) sent));
            MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart(fieldName, file.getName(), reqBody).build();
            Request.Builder requestBuilder = new Request.Builder().url(url).post(body);
            HippyMap headers = options.getMap("headers");
            if (headers != null) {
                for (String name : headers.keySet()) {
                    Object value = headers.get(name);
                    if (value != null) {
                        String text = value.toString();
                        if (text == null) {
                            continue;
                        }
                        try {
                            // addHeader throws IllegalArgumentException for a name or value OkHttp
                            // rejects; such a header is skipped with a warning instead of failing
                            // the upload.
                            requestBuilder.addHeader(name, text);
                        } catch (IllegalArgumentException e) {
                            L.logW("skip illegal header " + name, e);
                        }
                    }
                }
            }
            Call call = this.client.newCall(requestBuilder.build());
            task.setCall(call);
            // Same ordering as the multipart path: publish the call first, then check cancelled,
            // so a cancel arriving on either side of setCall stops the request.
            if (task.getCancelled()) {
                call.cancel();
                throw new UploadException("CANCELLED", "cancelled");
            }
            try {
                Response response = call.execute();
                Throwable closeCause = null;
                try {
                    // Resolves with statusCode only; the response body is never read.
                    MirrorKt.wrapPromise(promise).put("statusCode", response.code()).resolve();
                } catch (Throwable e) {
                    closeCause = e;
                    throw e;
                } finally {
                    CloseableKt.closeFinally(response, closeCause);
                }
                return;
            } catch (Exception e) {
                if (!task.getCancelled()) {
                    String message = e.getMessage();
                    throw new UploadException("TRANSPORT_ERROR", message == null ? "network failure" : message);
                }
                throw new UploadException("CANCELLED", "cancelled");
            }
        } catch (Throwable t) {
            // Rethrows the UploadException or other throwable unchanged through sneakyThrow, even
            // though this method declares no checked exceptions.
            throw sneakyThrow(t);
        }
    }

    /**
     * Form progress against a total fixed before the request. Example: total 4,000,000 and sent
     * 1,000,000 give percent 25.
     */
    public static final Unit uploadFormFile$lambda$21(UploadTask task, UploadModule module, String taskId, long total, long sent) {
        if (task.getCancelled()) {
            return Unit.INSTANCE;
        }
        module.emitProgress(taskId, sent, total, total > 0L ? (int) (100 * sent / total) : 0);
        return Unit.INSTANCE;
    }

    /**
     * A null map, a missing or empty taskId, or a taskId with no running task is ignored. cancel
     * never settles the promise itself; the worker does that once it sees the flag.
     */
    @HippyMethod(name = "cancel")
    public final void cancel(HippyMap map) {
        String str;
        String value;
        if (map == null || (value = map.getString("taskId")) == null) {
            str = null;
        } else {
            str = value.length() > 0 ? value : null;
        }
        String taskId = str;
        if (taskId != null) {
            UploadTask task = (UploadTask) this.tasks.get(taskId);
            if (task != null) {
                cancelTask(task);
            }
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        for (Object value : this.tasks.values()) {
            cancelTask((UploadTask) value);
        }
        this.tasks.clear();
        this.executor.shutdownNow();
        this.client.dispatcher().executorService().shutdown();
        this.multipartClient.dispatcher().executorService().shutdown();
        this.multipartClient.connectionPool().evictAll();
    }

    /**
     * A task without a TerminalState is always cancelled; a multipart task is cancelled only when
     * tryCancel returns true, and otherwise its flag and call are left untouched. The flag is set
     * before the call is cancelled, so a worker that catches the resulting IOException already
     * sees cancelled.
     */
    public final void cancelTask(UploadTask task) {
        TerminalState stateMachine = task.getCallback();
        if (stateMachine == null || stateMachine.tryCancel()) {
            task.setCancelled(true);
            Call call = task.getCall();
            if (call != null) {
                call.cancel();
            }
        }
    }

    // No progress is emitted once the task has been cancelled.
    public final void emitProgress(String taskId, long uploaded, long total, int percent) {
        // The lookup is by taskId. A task no longer in the map, for example one that has already
        // finished, still gets its event; a cancelled task gets none.
        UploadTask task = (UploadTask) this.tasks.get(taskId);
        if (task == null || !task.getCancelled()) {
            EventEmitter emitter = this.progressEmitter;
            HippyMap map = new HippyMap();
            map.pushString("taskId", taskId);
            map.pushLong("loaded", uploaded);
            map.pushLong("total", total);
            // Percent is clamped to 0..100 in case sent exceeds the recorded total, for example
            // when the file grows during the upload.
            map.pushInt("percent", RangesKt.coerceIn(percent, 0, 100));
            emitter.emit(map);
        }
    }

    public final UploadSource openSource(String filePath) {
        try {
            if (!filePath.startsWith("content://")) {
                File file = new File(filePath);
                return new FileSource(file);
            }
            try {
                Uri parse = Uri.parse(filePath);
                return new UriSource(parse);
            } catch (UploadException e) {
                throw e;
            } catch (Exception e2) {
                throw new UploadException("FILE_NOT_FOUND", "cannot open: " + filePath + " (" + e2.getMessage() + ")");
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Iterates in ascending partNumber order because the map is sorted. Each entry becomes one
     * partNumber/etag map, the same shape uploadChunks reads from doneParts.
     */
    public final HippyArray toHippyArray(SortedMap parts) {
        HippyArray array = new HippyArray();
        for (Object value : parts.entrySet()) {
            Map.Entry entry = (Map.Entry) value;
            Integer partNumber = (Integer) entry.getKey();
            String etag = (String) entry.getValue();
            HippyMap partMap = new HippyMap();
            partMap.pushInt("partNumber", partNumber);
            partMap.pushString("etag", etag);
            array.pushMap(partMap);
        }
        return array;
    }

    /**
     * Only codes that can follow finished parts carry them. For any other code, or when parts was
     * never seeded, the result is null and sendError omits the field.
     */
    public final HippyArray buildErrorParts(UploadTask task, String code) {
        return switch (code) {
            case "ETAG_MISSING", "CHUNK_FAILED", "TRANSPORT_ERROR" -> {
                SortedMap sortedMap = task.getParts();
                yield sortedMap != null ? toHippyArray(sortedMap) : null;
            }
            default -> null;
        };
    }

    /**
     * Rejects with a map holding code and message, plus parts when they are given.
     */
    public final void sendError(Promise promise, String code, String message, HippyArray parts) {
        PromiseBuilder result = MirrorKt.wrapPromise(promise).put("code", code).put("message", message);
        if (parts != null) {
            result.put("parts", parts);
        }
        result.reject();
    }

    /**
     * Bit 8 of mask replaces parts with null; every caller passes 8, so no rejection sent through
     * here carries parts.
     */
    public static void rejectWith$default(UploadModule module, Promise promise, String code, String message, HippyArray parts,
            int mask, Object marker) {
        module.sendError(promise, code, message, (mask & 8) != 0 ? null : parts);
    }

    /**
     * Uploads the source in fixed-size parts, one URL per part, skips parts listed in doneParts,
     * and resolves with every part's etag sorted by partNumber. Worked sizes: size 10,500,000 with
     * chunkSize 5,000,000 gives partCount 3, offsets 0, 5,000,000 and 10,000,000, and a last part
     * of 500,000 bytes.
     */
    public final void uploadChunks(String taskId, UploadTask task, UploadSource source, HippyMap options, Promise promise)
            throws IOException, UploadException {
        long chunkSize = options.getLong("chunkSize");
        // A non-positive chunkSize is reported under URLS_INSUFFICIENT, the same code used for too
        // few URLs.
        if (chunkSize <= 0L) {
            throw new UploadException("URLS_INSUFFICIENT", "chunkSize must be > 0");
        }
        HippyArray uploadUrls = options.getArray("uploadUrls");
        int urlCount = uploadUrls != null ? uploadUrls.size() : 0;
        int retryOption = options.getInt("chunkRetry");
        // A chunkRetry of zero or less means three attempts per part.
        int chunkRetry = retryOption > 0 ? retryOption : 3;
        long size = source.getSize();
        if (size <= 0L) {
            throw new UploadException("FILE_NOT_FOUND", "unknown/invalid file size: " + size);
        }
        // The part count is rounded up so that a shorter last part is included; URLs beyond
        // partCount are ignored.
        int partCount = (int) Math.ceil((double) size / chunkSize);
        if (urlCount < partCount) {
            throw new UploadException("URLS_INSUFFICIENT", "urls=" + urlCount + " need=" + partCount);
        }
        SortedMap parts = MapsKt.sortedMapOf();
        HippyArray doneParts = options.getArray("doneParts");
        if (doneParts != null) {
            int doneCount = doneParts.size();
            for (int index = 0; index < doneCount; index++) {
                HippyMap part = doneParts.getMap(index);
                if (part != null) {
                    int partNumber = part.getInt("partNumber");
                    String etag = part.getString("etag");
                    if (etag == null) {
                        etag = "";
                    }
                    // A done part is kept only if its number is in 1..partCount, its etag is
                    // non-empty and the number has not been seen yet, so among duplicates the
                    // first valid entry wins.
                    if (1 <= partNumber && partNumber <= partCount && etag.length() > 0 && !parts.containsKey(partNumber)) {
                        parts.put(partNumber, etag);
                    }
                }
            }
        }
        // Records whether anything was resumed; that decides whether an initial and a final
        // progress report are needed.
        boolean noDoneParts = parts.isEmpty();
        task.setParts(parts);
        Ref.LongRef lastTime = new Ref.LongRef();
        Ref.LongRef lastReported = new Ref.LongRef();
        // Starting at -1 lets the first report through regardless of the throttle, even a report
        // of 0.
        lastReported.element = -1L;
        if (!noDoneParts) {
            // report the bytes already covered by the resumed parts
            long doneBytes = 0L;
            for (Object key : parts.keySet()) {
                Integer partNumber = (Integer) key;
                // Each resumed part counts its real length. With parts 1 and 3 done in the
                // 10,500,000-byte example, doneBytes is 5,000,000 + 500,000 = 5,500,000.
                doneBytes += Math.min(chunkSize, size - (partNumber.intValue() - 1) * chunkSize);
            }
            reportChunkProgress(lastReported, lastTime, this, taskId, size, RangesKt.coerceAtMost(doneBytes, size), true);
        }
        long uploadedBytes = 0L;
        int next;
        for (int index = 0; index < partCount; index = next) {
            if (task.getCancelled()) {
                throw new UploadException("CANCELLED", "cancelled");
            }
            // index is zero-based and picks the URL; part numbers and map keys use next, one
            // higher.
            long offset = index * chunkSize;
            int length = (int) Math.min(chunkSize, size - offset);
            next = index + 1;
            if (parts.containsKey(next)) {
                // Resumed parts still advance uploadedBytes, so later progress is measured from
                // the start of the file.
                uploadedBytes += (long) length;
            } else {
                byte[] data = source.readChunk(offset, length);
                String url = uploadUrls.getString(index);
                // UploadInvoker is built from the same values onChunkProgress takes, apart from
                // sent; uploadedBytes here is the byte count before this part.
                UploadInvoker onBytes = new UploadInvoker(uploadedBytes, length, size, lastReported, lastTime, this, taskId);
                String etag = uploadChunk(task, url, data, chunkRetry, next, partCount, onBytes);
                // The etag is stored as soon as the part succeeds, so a later failure reports it
                // through buildErrorParts.
                parts.put(next, etag);
                uploadedBytes += length;
                reportChunkProgress(lastReported, lastTime, this, taskId, size, RangesKt.coerceAtMost(uploadedBytes, size), true);
            }
        }
        if (task.getCancelled()) {
            throw new UploadException("CANCELLED", "cancelled");
        }
        // Needed only when resuming, because if the last part was already done the loop's last
        // report falls short of size. Example: with only part 3 done, the reports are 500,000,
        // 5,000,000 and 10,000,000, and this line emits 10,500,000.
        if (!noDoneParts && lastReported.element < size) {
            reportChunkProgress(lastReported, lastTime, this, taskId, size, size, true);
        }
        MirrorKt.wrapPromise(promise).put("parts", toHippyArray(parts)).resolve();
    }

    /**
     * Emits chunk progress; never goes backwards and, unless forced, is throttled to
     * 256 KiB or 100 ms since the last report.
     */
    public static final void reportChunkProgress(Ref.LongRef lastReported, Ref.LongRef lastTime, UploadModule module, String taskId,
            long total, long loaded, boolean force) {
        // A loaded value below the last report is dropped entirely. Example: after a resumed
        // report of 5,500,000 with parts 1 and 3 done, progress inside part 2 starts at 5,000,000
        // and stays silent until it passes 5,500,000.
        if (loaded >= lastReported.element) {
            long currentTimeMillis = System.currentTimeMillis();
            if (!force) {
                long previous = lastReported.element;
                // An unforced report needs either 262,144 more bytes or 100 ms. Example: last
                // report 1,000,000 at time t; loaded 1,100,000 at t+50 ms is skipped, while the
                // same value at t+150 ms is emitted.
                if (previous >= 0L && loaded - previous < 262144L && currentTimeMillis - lastTime.element < 100L) {
                    return;
                }
            }
            lastTime.element = currentTimeMillis;
            lastReported.element = loaded;
            module.emitProgress(taskId, loaded, total, total > 0L ? (int) (100 * loaded / total) : 0);
        }
    }

    /**
     * Maps bytes sent within one chunk to a file-wide count: sent is capped at the chunk length,
     * and the sum is capped at total. Example: base 5,000,000, chunk 5,000,000 and sent 65,536
     * give 5,065,536, which is reported unforced.
     */
    public static final Unit onChunkProgress(long baseBytes, int chunkLength, long total, Ref.LongRef lastReported, Ref.LongRef lastTime,
            UploadModule module, String taskId, long sent) {
        reportChunkProgress(lastReported, lastTime, module, taskId, total, RangesKt.coerceAtMost(baseBytes + Math.min(sent, chunkLength), total), false);
        return Unit.INSTANCE;
    }

    /**
     * Forwards every argument unchanged to onChunkProgress.
     */
    public static Unit access$onChunkProgress(long baseBytes, int chunkLength, long total, Ref.LongRef lastReported, Ref.LongRef lastTime,
            UploadModule module, String taskId, long sent) {
        return onChunkProgress(baseBytes, chunkLength, total, lastReported, lastTime, module, taskId, sent);
    }

    /**
     * Tries the PUT up to chunkRetry times, with no delay between attempts, and returns the first
     * non-empty ETag header from a successful response. A failing status, a missing ETag or a
     * transport exception each use up one attempt; a cancel ends the loop at once with CANCELLED.
     * Afterwards the code is ETAG_MISSING only if the last attempt succeeded without an ETag,
     * otherwise CHUNK_FAILED, and the message is the last reason.
     */
    public final String uploadChunk(UploadTask task, String url, byte[] data, int chunkRetry, int partNumber, int partCount, Function1 onBytes) {
        try {
            String errorType = "none";
            int lastStatus = 0;
            String lastReason = null;
            boolean lastEtagMissing = false;
            for (int attempt = 0; attempt < chunkRetry; attempt++) {
                if (task.getCancelled()) {
                    throw new UploadException("CANCELLED", "cancelled");
                }
                // A new ChunkRequestBody for each attempt restarts the write from byte 0;
                // reportChunkProgress drops the repeated lower values.
                ChunkRequestBody reqBody = new ChunkRequestBody(data, task, onBytes);
                Request request = new Request.Builder().url(url).put(reqBody).build();
                Call call = this.chunkClient.newCall(request);
                task.setCall(call);
                try {
                    Response response = call.execute();
                    Throwable closeCause = null;
                    try {
                        if (!response.isSuccessful()) {
                            lastReason = "status=" + response.code();
                            lastStatus = response.code();
                            errorType = "HTTP_STATUS";
                            lastEtagMissing = false;
                        } else {
                            String etag = response.header("ETag");
                            if (etag != null && etag.length() != 0) {
                                return etag;
                            }
                            lastReason = "ETag missing";
                            lastStatus = response.code();
                            lastEtagMissing = true;
                            errorType = "ETAG_MISSING";
                        }
                    } catch (Throwable e) {
                        closeCause = e;
                        throw e;
                    } finally {
                        CloseableKt.closeFinally(response, closeCause);
                    }
                } catch (Exception e) {
                    // A cancel surfaces as an IOException from execute or from ChunkRequestBody;
                    // the flag tells it apart from a network failure, so it is not retried.
                    if (task.getCancelled()) {
                        throw new UploadException("CANCELLED", "cancelled");
                    }
                    lastReason = e.getMessage();
                    errorType = e.getClass().getSimpleName();
                    lastEtagMissing = false;
                    lastStatus = 0;
                }
            }
            String code = lastEtagMissing ? "ETAG_MISSING" : "CHUNK_FAILED";
            L.logEF("upload cloud failed stage=chunk_put code=" + code + " partNumber=" + partNumber + " partCount=" + partCount
                    + " attempts=" + chunkRetry + " httpStatus=" + lastStatus + " errorType=" + errorType);
            throw new UploadException(code, lastReason == null ? "chunk failed" : lastReason);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Requires the task's TerminalState, so it works only for multipart tasks; a null state throws
     * IllegalStateException. The block and a CANCELLED rejection are handed to
     * HttpClientUtils.settleTerminal together with that state.
     */
    public final void runCancellable(UploadTask task, Promise promise, Function0 block) {
        TerminalState stateMachine = task.getCallback();
        if (stateMachine == null) {
            throw new IllegalStateException("Required value was null.");
        }
        UploadModule module = this;
        HttpClientUtils.settleTerminal(stateMachine, block, () -> runCancellable$lambda$33(module, promise));
    }

    /**
     * Fallback given to settleTerminal: rejects with code CANCELLED and no parts.
     */
    public static final Unit runCancellable$lambda$33(UploadModule module, Promise promise) {
        rejectWith$default(module, promise, "CANCELLED", "cancelled", null, 8, null);
        return Unit.INSTANCE;
    }

    /**
     * Resolves with statusCode and the body text that was already read, whatever the status code.
     */
    public static final Unit uploadMultipart$lambda$7(Promise promise, Response response, String body) {
        MirrorKt.wrapPromise(promise).put("statusCode", response.code()).put("body", body).resolve();
        return Unit.INSTANCE;
    }

    /**
     * Uses the exception's message, or its code when the message is null.
     */
    public static final Unit uploadMultipart$lambda$10(UploadModule module, Promise promise, UploadException error) {
        String code = error.getCode();
        String message = error.getMessage();
        rejectWith$default(module, promise, code, message == null ? error.getCode() : message, null, 8, null);
        return Unit.INSTANCE;
    }

    public static final Unit uploadMultipart$lambda$11(UploadModule module, Promise promise) {
        rejectWith$default(module, promise, "TRANSPORT_ERROR", "multipart upload failed", null, 8, null);
        return Unit.INSTANCE;
    }

    /**
     * Throws the given throwable unchanged. The unchecked cast lets checked exceptions leave
     * methods that do not declare them, and the RuntimeException return type lets callers write
     * throw sneakyThrow(t) so the path visibly ends there.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /** Wraps a request body and reports the number of bytes written so far. */
    public static final class ProgressRequestBody extends RequestBody {
        public final RequestBody delegate;

        public final Function1 onProgress;

        public ProgressRequestBody(RequestBody delegate, Function1 onProgress) {
            this.delegate = delegate;
            this.onProgress = onProgress;
        }

        /**
         * Static accessor that ProgressSink uses to reach onProgress.
         */
        public static final Function1 access$getOnProgress$p(ProgressRequestBody body) {
            return body.onProgress;
        }

        @Override
        public MediaType contentType() {
            return this.delegate.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            return this.delegate.contentLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            // Each writeTo builds a new ProgressSink, so the count restarts at zero if the body is
            // written again. The final flush pushes the buffered bytes through ProgressSink into
            // the real sink before writeTo returns; without it the tail would stay in the buffer.
            BufferedSink bufferedSink = Okio.buffer(new ProgressSink(sink, this));
            this.delegate.writeTo(bufferedSink);
            bufferedSink.flush();
        }

        public static final class ProgressSink extends ForwardingSink {
            /**
             * Running total of bytes this sink has passed to the wrapped sink.
             */
            public long bytesWritten;
            public final UploadModule.ProgressRequestBody body;

            public ProgressSink(BufferedSink bufferedSink, UploadModule.ProgressRequestBody body) {
                super(bufferedSink);
                this.body = body;
            }

            @Override
            public void write(Buffer buffer, long byteCount) throws IOException {
                // Counts only after the delegate write succeeds, so a failed write is never
                // reported as sent.
                super.write(buffer, byteCount);
                this.bytesWritten += byteCount;
                UploadModule.ProgressRequestBody.access$getOnProgress$p(this.body).invoke(this.bytesWritten);
            }
        }
    }

    /** Request body for one chunk; written in 64 KiB slices so a cancel stops it early. */
    public static final class ChunkRequestBody extends RequestBody {

        /**
         * The whole chunk, already held in memory; contentLength is its length.
         */
        public final byte[] bytes;

        public final UploadModule.UploadTask task;

        public final Function1 progress;

        public ChunkRequestBody(byte[] bytes, UploadModule.UploadTask task, Function1 progress) {
            this.bytes = bytes;
            this.task = task;
            this.progress = progress;
        }

        @Override
        public long contentLength() {
            return this.bytes.length;
        }

        @Override
        public MediaType contentType() {
            return MediaType.Companion.get("application/octet-stream");
        }

        @Override
        public void writeTo(BufferedSink bufferedSink) throws IOException {
            int offset = 0;
            // Example: 150,000 bytes are written as slices of 65,536, 65,536 and 18,864, reporting
            // 65,536, 131,072 and 150,000. A cancel seen between slices throws IOException, which
            // fails the call.
            while (offset < this.bytes.length) {
                if (this.task.getCancelled()) {
                    throw new IOException("cancelled");
                }
                int count = Math.min(65536, this.bytes.length - offset);
                bufferedSink.write(this.bytes, offset, count);
                offset += count;
                this.progress.invoke((long) offset);
            }
        }
    }
}
