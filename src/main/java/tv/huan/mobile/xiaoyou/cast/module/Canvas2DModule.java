/*
 * Exposes a Hippy native module that turns a JSON canvas document into a 1920x1080 bitmap, writes
 * it into a managed file store and resolves the JavaScript promise with the file, a lease,
 * warnings and per-image metrics. A static slot admits one export at a time across every instance:
 * renderToFile claims it, and runExport clears it in its finally block on the single worker
 * thread. cancel and destroy only flip the active task's CancellationToken, which runExport checks
 * between stages. A delivered file stays leased until the caller passes its fileId and leaseId
 * back to releaseFile.
 */
package tv.huan.mobile.xiaoyou.cast.module;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.talterio.toolkit.utils.log.L;
import com.tencent.mtt.hippy.HippyEngineContext;
import com.tencent.mtt.hippy.annotation.HippyMethod;
import com.tencent.mtt.hippy.annotation.HippyNativeModule;
import com.tencent.mtt.hippy.common.HippyArray;
import com.tencent.mtt.hippy.common.HippyMap;
import com.tencent.mtt.hippy.modules.Promise;
import com.tencent.mtt.hippy.modules.nativemodules.HippyNativeModuleBase;

import app.media.CanvasModuleDescriptor;


import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicReference;

import canvas2d.CanvasAssets;
import canvas2d.LoadedImage;
import canvas2d.CanvasRenderer;
import canvas2d.Canvas2DManagedFile;
import canvas2d.CastManager;
import canvas2d.BitmapReservation;
import canvas2d.CancellationToken;
import canvas2d.Canvas2DImageGeometry;
import canvas2d.Canvas2DDocument;
import canvas2d.Canvas2DImageNode;
import canvas2d.Canvas2DWarning;
import canvas2d.DocumentParser;
import canvas2d.ImageLayout;
import canvas2d.ImageLoadRequest;
import canvas2d.SourceType;
import canvas2d.AssetException;
import canvas2d.ImageTransform;
import canvas2d.Canvas2DFileCache;
import canvas2d.RenderMode;

import app.media2.MirrorKt;

@HippyNativeModule(name = Canvas2DModule.NAME)
public final class Canvas2DModule extends HippyNativeModuleBase {
    public static final String NAME = "Canvas2DModule";
    public static final Companion Companion = new Companion();

    /**
     * A single worker thread runs exports one after another. After destroy shuts it down, execute
     * throws RejectedExecutionException, which renderToFile turns into a rejection.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final CastManager assetLoader = new CastManager(MirrorKt.appContext(this));
    /**
     * The store for rendered outputs. Both releaseFile and releaseOutput return files to it by
     * fileId plus leaseId.
     */
    public final Canvas2DFileCache outputStore = new Canvas2DFileCache(MirrorKt.appContext(this), 0L, 0L, 6, null);
    /**
     * This is volatile so that a destroy on another thread is seen by the next renderToFile before
     * it claims the export slot.
     */
    public volatile boolean destroyed;

    public Canvas2DModule(HippyEngineContext context) throws AssetException {
        super(context);
    }

    // Only one export may be active at a time, shared across module instances.
    public static final AtomicReference<ExportTask> activeExport = new AtomicReference<>(null);

    @HippyMethod(name = "getCapabilities")
    public final void getCapabilities(Promise promise) {
        promise.resolve(CanvasModuleDescriptor.buildDescriptor());
    }

    /**
     * Validates the params, claims the global export slot, then queues runExport. The promise is
     * settled here on any early failure, or later by runExport once the task runs.
     */
    @HippyMethod(name = "renderToFile")
    public final void renderToFile(HippyMap params, Promise promise) {
        if (destroyed) {
            rejectWith(promise, "CANCELLED", "engine destroyed", null, null);
            return;
        }
        Object documentValue = params == null ? null : params.get("documentJson");
        String documentJson = documentValue instanceof String ? (String) documentValue : null;
        Object requestValue = params == null ? null : params.get("requestId");
        String rawRequestId = requestValue instanceof String ? (String) requestValue : null;
        // The requestId is trimmed, so a missing, non-string or whitespace-only value such as "  "
        // becomes "" and is rejected.
        String requestId = rawRequestId == null ? "" : kotlin.text.StringsKt.trim(rawRequestId).toString();
        if (requestId.length() == 0) {
            rejectWith(promise, "INVALID_PARAMS", "requestId is required", null, null);
            return;
        }
        // documentJson is only checked for emptiness, not trimmed, so a whitespace-only string
        // reaches the parser.
        if (documentJson == null || documentJson.length() == 0) {
            rejectWith(promise, "INVALID_PARAMS", "documentJson is required", requestId, null);
            return;
        }
        ExportTask task = new ExportTask(this, requestId, new CancellationToken());
        // The compare-and-set from null means a second call made while any export is running, from
        // this or another instance, is rejected as BUSY rather than queued.
        if (!activeExport.compareAndSet(null, task)) {
            rejectWith(promise, "BUSY", "another Canvas2D export is active", requestId, null);
            return;
        }
        try {
            executor.execute(() -> runExport(task, documentJson, this, promise, requestId));
        } catch (RejectedExecutionException ignored) {
            activeExport.compareAndSet(task, null);
            rejectWith(promise, destroyed ? "CANCELLED" : "INTERNAL_ERROR", destroyed ? "engine destroyed" : "Canvas2D export could not start", requestId, null);
        }
    }

    /**
     * Both ids are trimmed and required. An AssetException from the store keeps its own code and
     * message; any other error is logged by class name only and reported as INTERNAL_ERROR.
     */
    @HippyMethod(name = "releaseFile")
    public final void releaseFile(HippyMap params, Promise promise) {
        Object fileId = params == null ? null : params.get("fileId");
        Object leaseId = params == null ? null : params.get("leaseId");
        String safeFileId = fileId instanceof String ? kotlin.text.StringsKt.trim((String) fileId).toString() : "";
        String safeLeaseId = leaseId instanceof String ? kotlin.text.StringsKt.trim((String) leaseId).toString() : "";
        if (safeFileId.length() == 0 || safeLeaseId.length() == 0) {
            rejectWith(promise, "INVALID_PARAMS", "fileId and leaseId are required", null, null);
            return;
        }
        try {
            outputStore.release(safeFileId, safeLeaseId);
            HippyMap result = new HippyMap();
            result.pushString("fileId", safeFileId);
            result.pushBoolean("released", true);
            promise.resolve(result);
        } catch (AssetException e) {
            rejectWith(promise, e.getErrorCode(), e.getMessage(), null, null);
        } catch (Throwable throwable) {
            L.logEF("Canvas2DModule release file failed: " + throwable.getClass().getSimpleName());
            rejectWith(promise, "INTERNAL_ERROR", "Canvas2D file release failed", null, null);
        }
    }

    /**
     * No promise is involved here. A blank or non-matching requestId is silently ignored, and a
     * match only marks the token, so the running export rejects with CANCELLED at its next check.
     */
    @HippyMethod(name = "cancel")
    public final void cancel(HippyMap params) {
        Object requestValue = params == null ? null : params.get("requestId");
        String requestId = requestValue instanceof String ? kotlin.text.StringsKt.trim((String) requestValue).toString() : null;
        if (requestId == null || requestId.length() == 0) return;
        ExportTask active = activeExport.get();
        if (active != null && active.getRequestId().equals(requestId)) {
            active.getToken().cancel();
        }
    }

    /**
     * Used on failure paths so that a file written before a later error does not stay leased.
     * Errors are logged and swallowed so the caller's rejection still goes out; passing retained
     * as true skips the release.
     */
    public final void releaseOutput(Canvas2DManagedFile output, boolean retained) {
        if (output == null || retained) return;
        try {
            outputStore.release(output.getFileId(), output.getLeaseId());
        } catch (Throwable throwable) {
            L.logEF("Canvas2DModule failed to release undelivered output: " + throwable.getClass().getSimpleName());
        }
    }

    /**
     * The stages run in this order: parse, reserve a bitmap budget, load assets, resolve
     * transforms and metrics, draw, write, resolve the promise. Cancellation is checked before
     * parsing, after loading and after drawing.
     */
    public static final void runExport(ExportTask task, String documentJson, Canvas2DModule owner, Promise promise, String requestId) {
        CanvasAssets assets = null;
        Bitmap bitmap = null;
        Canvas2DManagedFile output = null;
        BitmapReservation bitmapReservation = null;
        try {
            task.getToken().throwIfCancelled();
            Canvas2DDocument document = DocumentParser.parseDocument(documentJson);
            // The reservation is taken before the bitmap exists, resized once the real allocation
            // is known, and closed in finally.
            bitmapReservation = CastManager.Companion.reserveBitmap();
            assets = owner.assetLoader.loadAssets(document, new ImageLoadRequest(RenderMode.EXPORT, 1.0), task.getToken());
            task.getToken().throwIfCancelled();
            List<Canvas2DWarning> warnings = new ArrayList<>(assets.getWarnings());
            Map<String, ImageTransform> finalTransforms = new LinkedHashMap<>();
            HippyArray metrics = new HippyArray();
            // Only visible nodes with a CUSTOM source get a resolved transform and a metric. Other
            // nodes reach the renderer with no entry in finalTransforms.
            for (Object item : document.getNodes()) {
                if (!(item instanceof Canvas2DImageNode)) continue;
                Canvas2DImageNode node = (Canvas2DImageNode) item;
                if (node.isVisible() && node.getSourceType() == SourceType.CUSTOM) {
                    LoadedImage image = assets.getImages().get(node.getId());
                    if (image == null) throw new AssetException("INTERNAL_ERROR", "visible image asset is unavailable", node.getId());
                    // The transform is resolved against the image's source size and may differ
                    // from the node's requested one; that difference is detected below.
                    ImageTransform resolved = ImageLayout.effectiveTransform(node, image.getSourceWidth(), image.getSourceHeight());
                    finalTransforms.put(node.getId(), resolved);
                    Canvas2DImageGeometry geometry = ImageLayout.imageGeometry(node, image.getSourceWidth(), image.getSourceHeight(), resolved);
                    HippyMap metric = new HippyMap();
                    metric.pushString("nodeId", node.getId());
                    metric.pushInt("sourceWidth", image.getSourceWidth());
                    metric.pushInt("sourceHeight", image.getSourceHeight());
                    // Only the X base scale is reported as baseCoverScale.
                    metric.pushDouble("baseCoverScale", geometry.getBaseScaleX());
                    metric.pushDouble("baseWidth", geometry.getBaseWidth());
                    metric.pushDouble("baseHeight", geometry.getBaseHeight());
                    metric.pushMap("resolvedTransform", owner.toTransformMap(resolved));
                    metrics.pushMap(metric);
                    // Any component that differs by more than 1e-7 adds a warning. For example, a
                    // requested scale of 3.0 resolved to 2.0 differs by 1.0, so TRANSFORM_CLAMPED
                    // is added for that node.
                    if (!owner.sameTransform(node.getTransform(), resolved)) warnings.add(new Canvas2DWarning("TRANSFORM_CLAMPED", node.getId(), "Image transform was clamped to the Canvas v1 interaction bounds."));
                }
            }
            // The output size is fixed. ARGB_8888 uses 4 bytes per pixel, so the bitmap needs at
            // least 1920×1080×4 = 8,294,400 bytes, and that figure is what the reservation is
            // resized to.
            bitmap = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888);
            bitmapReservation.resize(bitmap.getAllocationByteCount());
            // Clearing to 0 leaves every pixel fully transparent where no node draws.
            bitmap.eraseColor(0);
            CanvasRenderer.drawDocument(new Canvas(bitmap), document, assets, finalTransforms);
            // This check comes after drawing but before writing, so a cancel that lands during
            // drawing produces no file.
            task.getToken().throwIfCancelled();
            // From here on output is non-null, so a failure while building the result releases the
            // file through releaseOutput.
            output = owner.outputStore.writeBitmap(bitmap, task.getToken());
            HippyMap result = new HippyMap();
            result.pushString("requestId", requestId);
            result.pushString("documentId", document.getDocumentId());
            result.pushLong("revision", document.getRevision());
            result.pushString("fileId", output.getFileId());
            result.pushString("path", output.getPath());
            result.pushString("uri", output.getUri());
            // Tells the caller the file stays under native management until releaseFile is called
            // with this leaseId.
            HippyMap ownership = new HippyMap();
            ownership.pushString("kind", "nativeManaged");
            ownership.pushString("producer", "Canvas2DModule");
            ownership.pushString("leaseId", output.getLeaseId());
            result.pushMap("ownership", ownership);
            result.pushInt("width", 1920);
            result.pushInt("height", 1080);
            // The width, height and mimeType are reported as constants, independent of what
            // writeBitmap returns.
            result.pushString("mimeType", "image/png");
            result.pushLong("bytes", output.getBytes());
            result.pushArray("warnings", owner.toWarningsArray(warnings));
            result.pushArray("nodeMetrics", metrics);
            promise.resolve(result);
        } catch (AssetException e) {
            owner.releaseOutput(output, false);
            // An AssetException keeps its own code, and its details are passed into userInfo under
            // nodeId.
            owner.rejectWith(promise, e.getErrorCode(), e.getMessage(), requestId, e.getDetails());
        } catch (OutOfMemoryError e) {
            owner.releaseOutput(output, false);
            L.logEF("Canvas2DModule export out of memory");
            owner.rejectWith(promise, "OUT_OF_MEMORY", "Canvas2D export ran out of memory", requestId, null);
        } catch (Throwable throwable) {
            owner.releaseOutput(output, false);
            L.logEF("Canvas2DModule export failed: " + throwable.getClass().getSimpleName());
            // The token's state decides the code: CANCELLED if it was cancelled, otherwise
            // INTERNAL_ERROR.
            owner.rejectWith(promise, task.getToken().isCancelled() ? "CANCELLED" : "INTERNAL_ERROR", task.getToken().isCancelled() ? "cancelled" : "Canvas2D export failed", requestId, null);
        } finally {
            // Releasing the loaded assets is best effort; failures here are ignored.
            if (assets != null) {
                try {
                    assets.close();
                } catch (Throwable ignored) {
                }
            }
            if (bitmap != null) bitmap.recycle();
            if (bitmapReservation != null) bitmapReservation.close();
            // Runs on success and on every failure, so the slot is always freed. The
            // compare-and-set never clears a slot that holds another task.
            activeExport.compareAndSet(task, null);
        }
    }

    /**
     * userInfo is added only when requestId or nodeId is non-null; with both null the error
     * carries just code and message.
     */
    public final void rejectWith(Promise promise, String code, String message, String requestId, String nodeId) {
        HippyMap error = new HippyMap();
        error.pushString("code", code);
        error.pushString("message", message);
        if (requestId != null || nodeId != null) {
            HippyMap userInfo = new HippyMap();
            if (requestId != null) userInfo.pushString("requestId", requestId);
            if (nodeId != null) userInfo.pushString("nodeId", nodeId);
            error.pushMap("userInfo", userInfo);
        }
        promise.reject(error);
    }

    public final HippyArray toWarningsArray(List<Canvas2DWarning> warnings) {
        HippyArray array = new HippyArray();
        for (Canvas2DWarning warning : warnings) {
            HippyMap item = new HippyMap();
            item.pushString("code", warning.getCode());
            // Warnings without a node id omit the nodeId key instead of sending null.
            if (warning.getNodeId() != null) item.pushString("nodeId", warning.getNodeId());
            item.pushString("message", warning.getMessage());
            array.pushMap(item);
        }
        return array;
    }

    /**
     * Ties a request id to its cancellation token and to the module that started it. destroy uses
     * the owner so that one instance cancels only its own export.
     */
    public static final class ExportTask {
        public final Canvas2DModule owner;
        public final String requestId;
        public final CancellationToken token;

        public ExportTask(Canvas2DModule owner, String requestId, CancellationToken token) {
            this.owner = owner;
            this.requestId = requestId;
            this.token = token;
        }

        public final Canvas2DModule getOwner() {
            return owner;
        }

        public final String getRequestId() {
            return requestId;
        }

        public final CancellationToken getToken() {
            return token;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof ExportTask)) {
                return false;
            }
            ExportTask that = (ExportTask) other;
            return Objects.equals(owner, that.owner)
                    && Objects.equals(requestId, that.requestId)
                    && Objects.equals(token, that.token);
        }

        @Override
        public int hashCode() {
            // Combines all three fields as equals does, and dereferences each one, so it needs
            // every field to be non-null.
            return (owner.hashCode() * 31 + requestId.hashCode()) * 31 + token.hashCode();
        }

        @Override
        public String toString() {
            return "ExportTask(owner=" + owner + ", requestId=" + requestId + ", token=" + token + ")";
        }
    }

    public final HippyMap toTransformMap(ImageTransform transform) {
        HippyMap map = new HippyMap();
        map.pushDouble("translateX", transform.getTranslateX());
        map.pushDouble("translateY", transform.getTranslateY());
        map.pushDouble("scale", transform.getScale());
        map.pushDouble("rotation", transform.getRotation());
        return map;
    }

    // True when both transforms agree within a small tolerance.
    public final boolean sameTransform(ImageTransform requested, ImageTransform actual) {
        // Each of the four components is compared with an absolute tolerance of 1e-7.
        return Math.abs(requested.getTranslateX() - actual.getTranslateX()) <= 1.0E-7
                && Math.abs(requested.getTranslateY() - actual.getTranslateY()) <= 1.0E-7
                && Math.abs(requested.getScale() - actual.getScale()) <= 1.0E-7
                && Math.abs(requested.getRotation() - actual.getRotation()) <= 1.0E-7;
    }

    @Override
    public void destroy() {
        destroyed = true;
        ExportTask active = activeExport.get();
        if (active != null && active.getOwner() == this) active.getToken().cancel();
        executor.shutdown();
        super.destroy();
    }

    public static final class Companion {
        public Companion() {
        }
    }
}
