/*
 * Renders a Canvas2D document in a view and turns touches into image transforms reported to JS.
 * Setting documentJson parses the document, then startLoad loads its assets on a shared background
 * thread and hands them back through a PreviewResultSlot. A result the slot rejects is closed on
 * the worker, and stopLoad closes any result still waiting. onDraw maps the fixed 1920x1080
 * document into the view, and touches are mapped back the same way. They feed a Gesture whose
 * transforms are stored in transformOverrides. A barrier refuses touches until the next load
 * applies and releases it.
 */
package preview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import com.talterio.toolkit.utils.log.L;
import com.tencent.mtt.hippy.common.HippyArray;
import com.tencent.mtt.hippy.common.HippyMap;
import com.tencent.mtt.hippy.uimanager.HippyViewBase;
import com.tencent.mtt.hippy.uimanager.HippyViewEvent;
import com.tencent.mtt.hippy.uimanager.NativeGestureDispatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import canvas2d.AssetException;
import canvas2d.CancellationToken;
import canvas2d.Canvas2DDocument;
import canvas2d.Canvas2DImageNode;
import canvas2d.Canvas2DPointer;
import canvas2d.Canvas2DPosition;
import canvas2d.Canvas2DWarning;
import canvas2d.CanvasAssets;
import canvas2d.CanvasDownTarget;
import canvas2d.CanvasRenderer;
import canvas2d.CastManager;
import canvas2d.DocumentParser;
import canvas2d.Gesture;
import canvas2d.GesturePhase;
import canvas2d.GestureTargets;
import canvas2d.GestureTerminal;
import canvas2d.ImageDimensions;
import canvas2d.ImageLayout;
import canvas2d.ImageLoadRequest;
import canvas2d.ImageTransform;
import canvas2d.LoadedImage;
import canvas2d.RenderMode;
import canvas2d.TokenGate;

/**
 * Live Canvas2D preview (component XyCanvas2DView): draws the document (preview image sources,
 * 1920x1080 fitted into the view) and lets the user pan, pinch and rotate an interactive CUSTOM
 * image. Events to JS: onLoad {documentId, revision, warnings}, onError {code, message, nodeId},
 * onNodePress {nodeId} for a press on an image that is not the active one, onTransformChange
 * {nodeId, phase BEGIN|CHANGE|END|CANCEL, transform}, onInteractionBarrierRelease
 * {interactionBarrierId} once the document that follows a barrier has loaded. While a barrier is
 * active, touches start nothing.
 */
public class XyCanvas2DView extends View implements HippyViewBase {
    /**
     * One worker thread shared by every view of this class, so loads run one after another in the
     * order they were started.
     */
    public static final ExecutorService loads = Executors.newSingleThreadExecutor();
    /**
     * Created on the first startLoad and then shared by all views.
     */
    public static CastManager assetLoader;

    public String documentJson;
    public Canvas2DDocument document;
    public CanvasAssets assets;
    /**
     * The token and slot of the newest load. A posted result whose slot is no longer loadSlot is
     * ignored.
     */
    public CancellationToken loadToken;
    public PreviewResultSlot<CanvasAssets> loadSlot;
    /**
     * Source sizes of the loaded images by node id, used by hit tests, the outline and gestures.
     * Empty while no assets are loaded.
     */
    public final Map<String, ImageDimensions> imageDimensions = new HashMap<>();
    /**
     * Gesture results per node id, used for drawing in place of the document's own transform.
     * Cleared when a new document arrives.
     */
    public final Map<String, ImageTransform> transformOverrides = new HashMap<>();
    public boolean gestureEnabled = true;
    public String activeNodeId;
    public final TokenGate barrier = new TokenGate();
    public boolean selectionOverlayVisible = true;
    public Gesture gesture;
    public String pressedNodeId;
    public final Paint overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public NativeGestureDispatcher gestureDispatcher;

    public XyCanvas2DView(Context context) {
        super(context);
        overlayPaint.setStyle(Paint.Style.STROKE);
        overlayPaint.setStrokeWidth(3f);
        overlayPaint.setColor(0xFF2F80ED);
    }

    public void setDocumentJson(String value) {
        // An unchanged non-null JSON returns early, keeping the running load and the gesture
        // overrides.
        if (value != null && value.equals(documentJson)) return;
        documentJson = value;
        // The gesture is cancelled while document is still the old one, so its CANCEL event
        // carries the old documentId and revision. Only then are the old load and assets released.
        cancelGesture();
        stopLoad();
        transformOverrides.clear();
        document = null;
        // Null or empty clears the view without sending an error event.
        if (value == null || value.isEmpty()) {
            invalidate();
            return;
        }
        try {
            document = DocumentParser.parseDocument(value);
        } catch (AssetException e) {
            // A parse failure leaves document null, so nothing is drawn and touches are refused.
            sendError(e);
            invalidate();
            return;
        }
        startLoad();
    }

    public void setGestureEnabled(boolean value) {
        gestureEnabled = value;
        if (!value) cancelGesture();
    }

    public void setActiveNodeId(String value) {
        // An empty id counts as no active node.
        activeNodeId = value == null || value.isEmpty() ? null : value;
        invalidate();
    }

    public void setInteractionBarrierId(String value) {
        // Only a BLOCK result cancels a running gesture. After that, onTouchEvent refuses touches
        // while the barrier has an active id.
        if (barrier.update(value) == TokenGate.UpdateResult.BLOCK) cancelGesture();
    }

    public void setSelectionOverlayVisible(boolean value) {
        selectionOverlayVisible = value;
        invalidate();
    }

    public void startLoad() {
        if (assetLoader == null) assetLoader = new CastManager(getContext());
        // The document, token and slot are captured now, so the worker and its posted callback
        // refer to this load even if another one starts.
        final Canvas2DDocument loading = document;
        final CancellationToken token = new CancellationToken();
        final PreviewResultSlot<CanvasAssets> slot = new PreviewResultSlot<>();
        loadToken = token;
        loadSlot = slot;
        loads.execute(() -> {
            try {
                // Runs on the worker thread. The token goes to the loader, and stopLoad cancels
                // it.
                CanvasAssets loaded = assetLoader.loadAssets(loading, new ImageLoadRequest(RenderMode.PREVIEW, 1.0), token);
                CanvasAssets rejected;
                // The slot's lock guards offer and take, because the worker offers while the main
                // thread may take in stopLoad or applyLoad.
                synchronized (slot) {
                    rejected = slot.offer(loaded);
                }
                // A rejected result is closed here because nothing else holds it. An accepted one
                // is applied later on the main thread.
                if (rejected != null) rejected.close();
                else post(() -> applyLoad(slot, loading));
            } catch (Throwable e) {
                // Failures after cancellation are dropped. Any other Throwable, OutOfMemoryError
                // included, is reported only if this load is still the current one.
                if (token.isCancelled()) return;
                post(() -> {
                    if (slot == loadSlot) sendError(e);
                });
            }
        });
    }

    public void applyLoad(PreviewResultSlot<CanvasAssets> slot, Canvas2DDocument loaded) {
        // Ignored unless this is still the current load.
        if (slot != loadSlot) return;
        CanvasAssets taken;
        synchronized (slot) {
            taken = slot.take();
        }
        // Null when the result was already taken, for example by stopLoad.
        if (taken == null) return;
        // The previous assets are closed before they are replaced.
        if (assets != null) assets.close();
        assets = taken;
        imageDimensions.clear();
        for (Map.Entry<String, LoadedImage> entry : taken.getImages().entrySet()) {
            imageDimensions.put(entry.getKey(), new ImageDimensions(entry.getValue().getSourceWidth(), entry.getValue().getSourceHeight()));
        }
        invalidate();
        HippyMap map = new HippyMap();
        map.pushString("documentId", loaded.getDocumentId());
        map.pushLong("revision", loaded.getRevision());
        HippyArray warnings = new HippyArray();
        for (Object item : PreviewHelpers.filterFontFallbackWarnings(taken.getWarnings())) {
            Canvas2DWarning warning = (Canvas2DWarning) item;
            HippyMap entry = new HippyMap();
            entry.pushString("code", warning.getCode());
            if (warning.getNodeId() != null) entry.pushString("nodeId", warning.getNodeId());
            entry.pushString("message", warning.getMessage());
            warnings.pushMap(entry);
        }
        map.pushArray("warnings", warnings);
        new HippyViewEvent("onLoad").send(this, map);
        // A barrier that is still active is released only after onLoad is sent, so JS sees the new
        // document before touches are accepted again.
        String barrierId = barrier.activeId();
        if (barrierId != null) {
            barrier.release(barrierId);
            HippyMap released = new HippyMap();
            released.pushString("interactionBarrierId", barrierId);
            new HippyViewEvent("onInteractionBarrierRelease").send(this, released);
        }
    }

    /** Cancels a running load; its result, when it comes, is closed. The shown assets go too. */
    public void stopLoad() {
        if (loadToken != null) loadToken.cancel();
        if (loadSlot != null) {
            CanvasAssets late;
            synchronized (loadSlot) {
                late = loadSlot.take();
            }
            if (late != null) late.close();
        }
        // Clearing the token lets onAttachedToWindow start a fresh load later.
        loadToken = null;
        loadSlot = null;
        if (assets != null) assets.close();
        assets = null;
        imageDimensions.clear();
    }

    public void sendError(Throwable error) {
        HippyMap map = new HippyMap();
        if (error instanceof AssetException) {
            map.pushString("code", ((AssetException) error).getErrorCode());
            map.pushString("message", error.getMessage());
            if (((AssetException) error).getDetails() != null) map.pushString("nodeId", ((AssetException) error).getDetails());
        } else {
            L.logEF("XyCanvas2DView preview failed: " + error.getClass().getSimpleName());
            // Errors that are not asset errors reach JS with a generic message only; the class
            // name goes to the log.
            map.pushString("code", error instanceof OutOfMemoryError ? "OUT_OF_MEMORY" : "INTERNAL_ERROR");
            map.pushString("message", "Canvas2D preview failed");
        }
        new HippyViewEvent("onError").send(this, map);
    }

    /** View pixels per document unit; the document is centred with bars on the long side. */
    public float scale() {
        // Example: a 960x720 view gives min(0.5, 0.667) = 0.5, so the document fills 960x540 with
        // offsetX 0 and offsetY (720 - 540) / 2 = 90.
        return Math.min(getWidth() / 1920f, getHeight() / 1080f);
    }

    public float offsetX() {
        return (getWidth() - 1920f * scale()) / 2f;
    }

    public float offsetY() {
        return (getHeight() - 1080f * scale()) / 2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Without a size the scale would be 0, so drawing waits for layout and for loaded assets.
        if (document == null || assets == null || getWidth() == 0 || getHeight() == 0) return;
        int saved = canvas.save();
        try {
            canvas.translate(offsetX(), offsetY());
            canvas.scale(scale(), scale());
            // Clipping stops images moved past the document edge from painting into the bars.
            canvas.clipRect(0f, 0f, 1920f, 1080f);
            CanvasRenderer.drawDocument(canvas, document, assets, transformOverrides);
            Canvas2DImageNode active = imageNode(activeNodeId);
            // The outline needs the node's source size, so it is skipped until that image has
            // loaded.
            if (selectionOverlayVisible && active != null && active.isVisible() && imageDimensions.containsKey(active.getId())) {
                ImageDimensions size = imageDimensions.get(active.getId());
                List corners = ImageLayout.imageGeometry(active, size.getSourceWidth(), size.getSourceHeight(), transformOf(active)).getCorners();
                Path outline = new Path();
                for (int i = 0; i < corners.size(); i++) {
                    Canvas2DPosition corner = (Canvas2DPosition) corners.get(i);
                    if (i == 0) outline.moveTo((float) corner.getX(), (float) corner.getY());
                    else outline.lineTo((float) corner.getX(), (float) corner.getY());
                }
                outline.close();
                // Dividing by the scale keeps the stroke 3 view pixels wide after canvas.scale.
                overlayPaint.setStrokeWidth(3f / scale());
                canvas.drawPath(outline, overlayPaint);
            }
        } catch (AssetException e) {
            sendError(e);
        } finally {
            // Runs even when drawing throws, so the canvas is always restored.
            canvas.restoreToCount(saved);
        }
    }

    public Canvas2DImageNode imageNode(String nodeId) {
        if (document == null || nodeId == null) return null;
        // A linear scan that skips non-image nodes; the first image node with a matching id wins.
        for (Object item : document.getNodes()) {
            if (item instanceof Canvas2DImageNode && nodeId.equals(((Canvas2DImageNode) item).getId())) return (Canvas2DImageNode) item;
        }
        return null;
    }

    public ImageTransform transformOf(Canvas2DImageNode node) {
        return PreviewHelpers.resolveTransform(node.getId(), node.getTransform(), transformOverrides);
    }

    /** The event's pointers still down, in document coordinates. */
    public List<Canvas2DPointer> pointers(MotionEvent event, int lifted) {
        List<Canvas2DPointer> result = new ArrayList<>();
        for (int i = 0; i < event.getPointerCount(); i++) {
            // The index given as lifted is skipped, which drops the pointer going up in
            // ACTION_POINTER_UP; -1 keeps all pointers. Each point is mapped back through onDraw's
            // translate and scale. With scale 0.5 and offsetY 90, view (100, 190) becomes document
            // (200, 200).
            if (i == lifted) continue;
            result.add(new Canvas2DPointer(event.getPointerId(i), new Canvas2DPosition((event.getX(i) - offsetX()) / scale(), (event.getY(i) - offsetY()) / scale())));
        }
        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A refused touch also cancels a running gesture, which sends CANCEL. scale() <= 0 means
        // the view has no size yet.
        if (!gestureEnabled || barrier.activeId() != null || document == null || assets == null || scale() <= 0f) {
            cancelGesture();
            return false;
        }
        try {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    List<Canvas2DPointer> down = pointers(event, -1);
                    CanvasDownTarget target = GestureTargets.INSTANCE.hitTest(document, new HashMap<>(imageDimensions), down.get(0).getPosition(),
                            activeNodeId, true, new HashMap<>(transformOverrides), 1920.0, 1080.0);
                    // A miss returns false on ACTION_DOWN, so Android delivers no more events of
                    // this touch to the view.
                    if (target == null) return false;
                    // Only a target that can start a gesture begins one. Any other hit is
                    // remembered and becomes onNodePress if the finger lifts without a gesture.
                    if (target.getCanStartGesture()) {
                        startGesture(target.getNode(), down);
                        sendTransform(GesturePhase.BEGIN, target.getNode().getId(), transformOf(target.getNode()));
                    } else {
                        pressedNodeId = target.getNode().getId();
                    }
                    return true;
                }
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_POINTER_UP: {
                    if (gesture != null) {
                        // When the set of pointers changes, the gesture is rebuilt from the node's
                        // current transform and the pointers that stay down.
                        int lifted = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
                        startGesture(gesture.getNode(), pointers(event, lifted));
                    }
                    return true;
                }
                case MotionEvent.ACTION_MOVE: {
                    if (gesture != null) {
                        ImageTransform next = gesture.update(pointers(event, -1));
                        // Each move stores the new transform as an override, redraws the view and
                        // reports CHANGE.
                        transformOverrides.put(gesture.getNode().getId(), next);
                        invalidate();
                        sendTransform(GesturePhase.CHANGE, gesture.getNode().getId(), next);
                    }
                    return true;
                }
                case MotionEvent.ACTION_UP: {
                    if (gesture != null) {
                        endGesture(GesturePhase.END);
                    } else if (pressedNodeId != null) {
                        HippyMap map = new HippyMap();
                        map.pushString("nodeId", pressedNodeId);
                        new HippyViewEvent("onNodePress").send(this, map);
                    }
                    pressedNodeId = null;
                    return true;
                }
                case MotionEvent.ACTION_CANCEL:
                    cancelGesture();
                    return true;
                default:
                    return true;
            }
        } catch (AssetException e) {
            cancelGesture();
            // An asset error from the hit test or the gesture cancels the gesture and refuses the
            // rest of the touch.
            sendError(e);
            return false;
        }
    }

    public void startGesture(Canvas2DImageNode node, List<Canvas2DPointer> pointers) throws AssetException {
        gesture = GestureTargets.buildGesture(node, imageDimensions.get(node.getId()), pointers, transformOf(node), 1920.0, 1080.0);
    }

    public void cancelGesture() {
        pressedNodeId = null;
        // CANCEL is sent only if a gesture was running; a pending press is always forgotten.
        if (gesture != null) endGesture(GesturePhase.CANCEL);
    }

    public void endGesture(GesturePhase phase) {
        Canvas2DImageNode node = gesture.getNode();
        // Ending does not remove the override stored by the last move, so even after CANCEL the
        // image keeps its moved position on screen.
        gesture = null;
        GestureTerminal terminal = new GestureTerminal(phase, transformOf(node));
        sendTransform(phase, node.getId(), terminal.getTransform());
    }

    public void sendTransform(GesturePhase phase, String nodeId, ImageTransform transform) {
        HippyMap map = new HippyMap();
        map.pushString("nodeId", nodeId);
        map.pushString("phase", phase.name());
        HippyMap values = new HippyMap();
        values.pushDouble("translateX", transform.getTranslateX());
        values.pushDouble("translateY", transform.getTranslateY());
        values.pushDouble("scale", transform.getScale());
        values.pushDouble("rotation", transform.getRotation());
        map.pushMap("transform", values);
        // documentId and revision are added only while a document is parsed.
        if (document != null) {
            map.pushString("documentId", document.getDocumentId());
            map.pushLong("revision", document.getRevision());
        }
        new HippyViewEvent("onTransformChange").send(this, map);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts a load that a detach stopped, as long as the parsed document is still present.
        if (document != null && assets == null && loadToken == null) startLoad();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Detaching cancels the gesture and frees all assets but keeps the parsed document for a
        // later attach.
        cancelGesture();
        stopLoad();
        super.onDetachedFromWindow();
    }

    @Override
    public NativeGestureDispatcher getGestureDispatcher() {
        return gestureDispatcher;
    }

    @Override
    public void setGestureDispatcher(NativeGestureDispatcher dispatcher) {
        gestureDispatcher = dispatcher;
    }
}
