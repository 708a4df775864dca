// Stand-in for RootEncoder (com.pedro, not served by any registry): the GL stage between the
// picture source and the video encoder. It keeps the render settings and the filter chain.
package com.pedro.library.view;

import com.pedro.encoder.input.gl.render.filters.BaseFilterRender;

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

    public void removeFilter(BaseFilterRender filter) {
        filters.remove(filter);
        filter.release();
    }

    public List<BaseFilterRender> getFilters() { return filters; }

    public boolean isRunning() { return running; }

    public void start() { running = true; }

    public void stop() { running = false; }
}
