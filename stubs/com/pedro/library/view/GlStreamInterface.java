// Stand-in for RootEncoder (com.pedro, not served by any registry): the GL stage between the
// picture source and the video encoder. It keeps the render settings and the filter chain.
package com.pedro.library.view;

import com.pedro.encoder.input.gl.render.filters.BaseFilterRender;
import com.pedro.encoder.utils.ViewPort;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GlStreamInterface {
    private final List<BaseFilterRender> filters = new CopyOnWriteArrayList<>();
    private boolean forceRender;
    private int forceRenderFps;
    private int fpsLimit;
    private boolean autoHandleOrientation;
    private boolean portrait;
    private boolean running;
    private ViewPort previewViewPort;

    public void setForceRender(boolean enabled, int fps) {
        forceRender = enabled;
        forceRenderFps = fps;
    }

    public void forceFpsLimit(int fps) { fpsLimit = fps; }

    public int getFpsLimit() { return fpsLimit; }

    public void setAutoHandleOrientation(boolean enabled) { autoHandleOrientation = enabled; }

    public void setIsPortrait(boolean isPortrait) { portrait = isPortrait; }

    public boolean isPortrait() { return portrait; }

    public void addFilter(BaseFilterRender filter) { filters.add(filter); }

    /** Replaces the chain with this one filter. */
    public void setFilter(BaseFilterRender filter) {
        for (BaseFilterRender old : filters) if (old != filter) removeFilter(old);
        if (!filters.contains(filter)) filters.add(filter);
    }

    /** The part of the preview the stream is drawn into; null for all of it. */
    public void setPreviewViewPort(ViewPort viewPort) { previewViewPort = viewPort; }

    public ViewPort getPreviewViewPort() { return previewViewPort; }

    public void removeFilter(BaseFilterRender filter) {
        filters.remove(filter);
        filter.release();
    }

    public List<BaseFilterRender> getFilters() { return filters; }

    public boolean isRunning() { return running; }

    public void start() { running = true; }

    public void stop() { running = false; }
}
