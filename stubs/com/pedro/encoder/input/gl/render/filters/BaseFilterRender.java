// Stand-in for RootEncoder (com.pedro, not served by any registry): a GL filter of the stream's
// render chain. The stand-in chain keeps filters in order and draws nothing (no GL here).
package com.pedro.encoder.input.gl.render.filters;

import android.content.Context;

import java.nio.FloatBuffer;

public abstract class BaseFilterRender {
    protected FloatBuffer squareVertex;
    protected float[] MVPMatrix = new float[16];
    protected float[] STMatrix = new float[16];
    protected int previousTexId;

    protected abstract void initGlFilter(Context context);

    protected abstract void drawFilter();

    protected abstract void disableResources();

    public abstract void release();
}
