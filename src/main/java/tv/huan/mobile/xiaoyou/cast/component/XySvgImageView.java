/*
 * Shows an SVG image loaded from an app asset, a file, a data URI, a path relative to the Hippy
 * bundle, or an HTTP URL. Parsing and rendering run on a shared pool of worker threads. The result
 * is posted to the main thread as a vector PictureDrawable or as a bitmap. svgSource acts as a
 * request token: each load sets it before work starts, and results are applied only while it still
 * matches, so a later load makes earlier results stale. Colour filter changes and mode switches
 * recompute the layer type, and a mode switch reloads the current source.
 */
package tv.huan.mobile.xiaoyou.cast.component;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import com.caverock.androidsvg.SVG;
import com.talterio.toolkit.utils.log.L;
import com.tencent.mtt.hippy.HippyInstanceContext;
import com.tencent.mtt.hippy.adapter.http.HippyHttpAdapter;
import com.tencent.mtt.hippy.adapter.http.HippyHttpRequest;
import com.tencent.mtt.hippy.adapter.http.HippyHttpResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class XySvgImageView extends ImageView {

    /**
     * Shared by every instance, so at most four loads run at once across all views and the rest
     * wait in a queue.
     */
    public static final ExecutorService executor = Executors.newFixedThreadPool(4);
    /**
     * Drawables are set on the UI thread through this handler, because background tasks must not
     * touch the view directly.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Null means nothing is loaded; otherwise it holds the exact string of the latest request,
     * which background results are compared against.
     */
    public String svgSource;
    /**
     * True renders to a Picture shown on a software layer; false draws the SVG into a bitmap shown
     * on a hardware layer.
     */
    public boolean vectorMode = true;

    public XySvgImageView(Context context) {
        super(context);
        init();
    }

    public XySvgImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public XySvgImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setScaleType(ScaleType.FIT_CENTER);
        // Sets the layer type before any image arrives, so a vector-mode view is already on a
        // software layer.
        updateLayerType(getColorFilter());
    }

    // Applies the drawable on the main thread only if the source is still the current one.
    public final void applyDrawableIfCurrent(final Drawable drawable, final String source) {
        // The check runs again here on the main thread, because a newer load may have started
        // after the worker's own check.
        mainHandler.post(() -> {
            if (source.equals(this.svgSource)) {
                setImageDrawable(drawable);
                updateLayerType(getColorFilter());
            }
        });
    }

    /**
     * Vector mode always uses a software layer and carries the filter in the layer paint when
     * there is one. Bitmap mode uses a hardware layer with no paint, whatever the filter.
     */
    public final void updateLayerType(ColorFilter filter) {
        if (vectorMode) {
            if (filter != null) {
                Paint paint = new Paint();
                paint.setColorFilter(filter);
                setLayerType(View.LAYER_TYPE_SOFTWARE, paint);
            } else {
                setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        } else {
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
    }

    public void clearTint() {
        clearColorFilter();
    }

    public void loadFromAsset(String assetName) {
        // A null or empty name clears both the image and the token, so any load still running for
        // an earlier source is discarded.
        if (assetName == null || assetName.isEmpty()) {
            this.svgSource = null;
            setImageDrawable(null);
            return;
        }
        this.svgSource = "asset://" + assetName;
        // Clears the old image at once, so it does not stay visible while the new one loads.
        setImageDrawable(null);
        executor.execute(() -> {
            try {
                SVG svg = SVG.getFromInputStream(getContext().getAssets().open(assetName));
                // Checked before rendering, so a request that has been replaced skips the costly
                // render; applyDrawableIfCurrent checks once more on the main thread.
                if (("asset://" + assetName).equals(this.svgSource)) {
                    applyDrawableIfCurrent(renderSvg(svg), "asset://" + assetName);
                }
            } catch (Exception e) {
                L.logE("XySvgImageView Failed to load SVG from asset: " + assetName, e);
            }
        });
    }

    public void loadFromFile(String uriString) {
        if (uriString == null || uriString.isEmpty()) {
            this.svgSource = null;
            setImageDrawable(null);
            return;
        }
        final String path = uriString.replace("file://", "");
        L.logI("XySvgImageView Loading SVG from file: " + path);
        this.svgSource = uriString;
        setImageDrawable(null);
        executor.execute(() -> {
            try {
                File file = new File(path);
                // A missing file is logged and the view is left empty, with no drawable applied.
                if (!file.exists()) {
                    L.logE("XySvgImageView Failed to load SVG from file, file not found: " + path);
                    return;
                }
                L.logI("XySvgImageView SVG file exists, length: " + file.length());
                SVG svg = SVG.getFromInputStream(new FileInputStream(file));
                if (uriString.equals(this.svgSource)) {
                    applyDrawableIfCurrent(renderSvg(svg), uriString);
                }
            } catch (Exception e) {
                L.logE("XySvgImageView Failed to load SVG from file: " + path, e);
            }
        });
    }

    /**
     * Picks a loader by prefix: a base64 SVG data URI, any other SVG data URI, or else a path or
     * URL that is resolved and then sent to the asset, file or network loader.
     */
    public void loadSource(String source) {
        if (source == null || source.isEmpty()) {
            this.svgSource = null;
            setImageDrawable(null);
            return;
        }
        if (source.startsWith("data:image/svg+xml;base64,")) {
            this.svgSource = source;
            setImageDrawable(null);
            // The base64 prefix above is 26 characters long, so this leaves just the encoded
            // payload; Base64 flag 0 is the DEFAULT decoding.
            final String base64 = source.substring(26);
            executor.execute(() -> {
                try {
                    SVG svg = SVG.getFromInputStream(new ByteArrayInputStream(Base64.decode(base64, 0)));
                    if (source.equals(this.svgSource)) {
                        applyDrawableIfCurrent(renderSvg(svg), source);
                    }
                } catch (Exception e) {
                    L.logE("XySvgImageView Failed to load SVG from base64", e);
                }
            });
        } else if (source.startsWith("data:image/svg+xml")) {
            this.svgSource = source;
            setImageDrawable(null);
            int commaIndex = source.indexOf(',');
            // With no comma, or with a comma as the last character as in data:image/svg+xml, there
            // is nothing to parse. The view stays empty, no task starts, and the token still holds
            // the source.
            if (commaIndex <= 0 || commaIndex >= source.length() - 1) {
                return;
            }
            final String payload = source.substring(commaIndex + 1);
            executor.execute(() -> {
                try {
                    // URL-decodes the text payload before parsing, so %3Csvg%3E becomes <svg> and
                    // a plus sign becomes a space.
                    SVG svg = SVG.getFromInputStream(new ByteArrayInputStream(
                            URLDecoder.decode(payload, "UTF-8").getBytes("UTF-8")));
                    if (source.equals(this.svgSource)) {
                        applyDrawableIfCurrent(renderSvg(svg), source);
                    }
                } catch (Exception e) {
                    L.logE("XySvgImageView Failed to load SVG from text data URI", e);
                }
            });
        } else {
            String actualSource = source;
            // Sources without a known scheme are treated as relative to the Hippy bundle.
            if (!source.startsWith("http") && !source.startsWith("hpfile://")
                    && !source.startsWith("file://") && !source.startsWith("asset://")
                    && !source.startsWith("assets://") && !source.startsWith("/")) {
                actualSource = "hpfile://./" + source;
            }
            if (actualSource.startsWith("hpfile://")) {
                try {
                    L.logI("XySvgImageView Trying to resolve hpfile protocol: " + actualSource);
                    Context context = getContext();
                    while (!(context instanceof HippyInstanceContext)
                            && (context instanceof ContextWrapper)) {
                        context = ((ContextWrapper) context).getBaseContext();
                    }
                    if (context instanceof HippyInstanceContext) {
                        HippyInstanceContext instanceContext = (HippyInstanceContext) context;
                        if (instanceContext.getBundleLoader() != null) {
                            String loadUrl = instanceContext.getBundleLoader().getPath();
                            L.logI("XySvgImageView Hippy bundlePath: " + loadUrl);
                            if (loadUrl != null) {
                                String path = actualSource.replace("hpfile://./", "")
                                        .replace("hpfile://", "");
                                int index = loadUrl.lastIndexOf(File.separator);
                                if (index >= 0) {
                                    actualSource = loadUrl.substring(0, index + 1) + path;
                                    L.logI("XySvgImageView Resolved hpfile to realUrl: "
                                            + actualSource);
                                }
                            }
                        } else {
                            L.logW("XySvgImageView HippyContext bundleLoader is null");
                        }
                    } else {
                        L.logW("XySvgImageView Context is not HippyInstanceContext: "
                                + getContext().getClass().getName());
                    }
                } catch (Throwable error) {
                    L.logE("XySvgImageView Failed to resolve hpfile protocol", error);
                }
            }
            if (actualSource != null && actualSource.startsWith("assets://")) {
                loadFromAsset(actualSource.replace("assets://", ""));
            } else if (actualSource != null && actualSource.startsWith("asset://")) {
                loadFromAsset(actualSource.replace("asset://", ""));
            } else if (actualSource != null && (actualSource.startsWith("file://") || actualSource.startsWith("/"))) {
                loadFromFile(actualSource);
            } else if (!actualSource.equals(this.svgSource)) {
                this.svgSource = actualSource;
                setImageDrawable(null);
                Context context = getContext();
                while (!(context instanceof HippyInstanceContext)
                        && (context instanceof ContextWrapper)) {
                    context = ((ContextWrapper) context).getBaseContext();
                }
                // Prefer the Hippy engine's HTTP adapter; fall back to HttpURLConnection.
                if (context instanceof HippyInstanceContext) {
                    try {
                        HippyHttpAdapter adapter = ((HippyInstanceContext) context).getEngineContext()
                                .getGlobalConfigs().getHttpAdapter();
                        if (adapter != null) {
                            final String url = actualSource;
                            HippyHttpRequest request = new HippyHttpRequest(
                                    new HashMap(), new HashMap(), new HashMap());
                            request.setUrl(url);
                            adapter.sendRequest(request, new HippyHttpAdapter.HttpTaskCallback() {
                                @Override
                                public void onTaskFailed(HippyHttpRequest hippyHttpRequest, Throwable error) {
                                    L.logE(
                                            "XySvgImageView HippyHttpAdapter failed to load SVG: " + url,
                                            error);
                                }

                                @Override
                                public void onTaskSuccess(HippyHttpRequest hippyHttpRequest,
                                                          HippyHttpResponse hippyHttpResponse) {
                                    if (!url.equals(XySvgImageView.this.svgSource)) {
                                        return;
                                    }
                                    try {
                                        InputStream is = hippyHttpResponse.getInputStream();
                                        if (is != null) {
                                            SVG svg = SVG.getFromInputStream(is);
                                            Drawable drawable = XySvgImageView.this.renderSvg(svg);
                                            XySvgImageView.this.applyDrawableIfCurrent(drawable, url);
                                        }
                                    } catch (Exception e) {
                                        L.logE(
                                                "XySvgImageView Failed to parse SVG from HippyHttpAdapter: "
                                                        + url, e);
                                    } finally {
                                        hippyHttpResponse.close();
                                    }
                                }
                            });
                            return;
                        }
                    } catch (Throwable error) {
                        L.logE("XySvgImageView Failed to use HippyHttpAdapter", error);
                    }
                }
                final String url = actualSource;
                executor.execute(() -> {
                    HttpURLConnection connection = null;
                    try {
                        connection = (HttpURLConnection) new URL(url).openConnection();
                        // Connect and read each time out after 5 seconds. Only status 200 is
                        // parsed; any other status leaves the view empty with nothing logged.
                        connection.setConnectTimeout(5000);
                        connection.setReadTimeout(5000);
                        connection.setRequestMethod("GET");
                        if (connection.getResponseCode() == 200) {
                            SVG svg = SVG.getFromInputStream(connection.getInputStream());
                            if (url.equals(this.svgSource)) {
                                applyDrawableIfCurrent(renderSvg(svg), url);
                            }
                        }
                    } catch (Exception e) {
                        L.logE("XySvgImageView Failed to load SVG from url: " + url, e);
                    } finally {
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                });
            }
        }
    }

    /**
     * If the document has no positive width or height, it uses the view box size, or 200x200 when
     * the view box is missing or empty. The chosen size is written back into the SVG so rendering
     * uses it, and a 24x24 view box becomes a 24x24 document.
     */
    public final Drawable renderSvg(SVG svg) {
        float width = svg.getDocumentWidth();
        float height = svg.getDocumentHeight();
        // Without a document size, use the view box, else 200x200.
        if (width <= 0 || height <= 0) {
            RectF bounds = svg.getDocumentViewBox();
            if (bounds != null && bounds.width() > 0 && bounds.height() > 0) {
                width = bounds.width();
                height = bounds.height();
            } else {
                width = 200.0f;
                height = 200.0f;
            }
            svg.setDocumentWidth(width);
            svg.setDocumentHeight(height);
        }
        // Vector mode stops here and keeps the document size, so the Picture scales without loss
        // when FIT_CENTER stretches it.
        if (vectorMode) {
            Picture picture = svg.renderToPicture();
            return new PictureDrawable(picture);
        }
        // Bitmap mode scales small documents up so neither side is below 300px.
        if (width < 300.0f || height < 300.0f) {
            // The scale is the larger of the two ratios, so both sides reach at least 300 and the
            // aspect ratio is kept. 100x50 gives max(3, 6) = 6, which makes 600x300; 1000x100
            // gives max(0.3, 3) = 3, which makes 3000x300.
            float scale = Math.max(300.0f / width, 300.0f / height);
            width *= scale;
            height *= scale;
            svg.setDocumentWidth(width);
            svg.setDocumentHeight(height);
        }
        // Rounds up, so a fractional size such as 300.4 is not cut down to 300 pixels.
        Bitmap bitmap = Bitmap.createBitmap(
                (int) Math.ceil(width), (int) Math.ceil(height), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Fills the bitmap with transparent pixels before drawing, so areas the SVG leaves empty
        // stay clear.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        svg.renderToCanvas(canvas);
        BitmapDrawable drawable = new BitmapDrawable(getContext().getResources(), bitmap);
        drawable.setAntiAlias(true);
        drawable.setFilterBitmap(true);
        return drawable;
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        super.setColorFilter(cf);
        updateLayerType(cf);
    }

    /**
     * SRC_IN keeps the SVG's alpha and replaces its colours with the tint, so a multicolour icon
     * becomes a one-colour silhouette. Null removes the filter.
     */
    public void setSvgTintColor(Integer color) {
        if (color != null) {
            setColorFilter(color, PorterDuff.Mode.SRC_IN);
        } else {
            clearColorFilter();
        }
    }

    /**
     * Does nothing if the mode is unchanged. The token is cleared before loadSource, so the
     * same-URL check passes and the current image is rendered again in the new mode.
     */
    public void setVectorMode(boolean vector) {
        if (this.vectorMode != vector) {
            this.vectorMode = vector;
            updateLayerType(getColorFilter());
            String source = this.svgSource;
            if (source != null) {
                this.svgSource = null;
                loadSource(source);
            }
        }
    }
}
