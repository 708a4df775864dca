/*
 * Draws the incoming texture through a shader program that is given two crop amounts as uniforms.
 * The program and its locations are built in initGlFilter, and drawFilter binds them on each
 * frame. setCrop stores clamped crop values that the next draw reads.
 */
package app.mirror;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import com.pedro.encoder.input.gl.render.filters.BaseFilterRender;
import com.pedro.encoder.utils.gl.GlUtil;

import kotlin.ranges.RangesKt;

import tv.huan.mobile.xiaoyou.cast.R;

public final class CropFilterRenderer extends BaseFilterRender {
    public static final Companion Companion = new Companion();
    /**
     * Volatile, so values written by setCrop on another thread are seen by drawFilter on the GL
     * thread.
     */
    public volatile float cropX;
    public volatile float cropY;
    /**
     * Four vertices in strip order, each laid out as x, y, z followed by u, v. That is 5 floats,
     * or 20 bytes, per vertex.
     */
    public final float[] vertices = {-1.0f, -1.0f, 0.0f, 0.0f, 0.0f, 1.0f, -1.0f, 0.0f, 1.0f, 0.0f, -1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 1.0f, 1.0f};
    /**
     * A value of -1 means not yet set; initGlFilter fills these in.
     */
    public int program = -1;
    public int positionLocation = -1;
    public int texCoordLocation = -1;
    public int mvpLocation = -1;
    public int stLocation = -1;
    public int samplerLocation = -1;
    public int cropXLocation = -1;
    public int cropYLocation = -1;

    public static final class Companion {
        public Companion() {
        }
    }

    public CropFilterRenderer() {
        // GL client-side attribute pointers need a direct, native-order buffer. 20 floats times 4
        // bytes gives 80 bytes.
        FloatBuffer put = ByteBuffer.allocateDirect(this.vertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().put(this.vertices);
        this.squareVertex = put;
        // Rewinds after put, which left the position at the end of the data.
        put.position(0);
        Matrix.setIdentityM(this.MVPMatrix, 0);
        Matrix.setIdentityM(this.STMatrix, 0);
    }

    @Override
    protected void drawFilter() {
        GLES20.glUseProgram(this.program);
        // The buffer position is the attribute's start offset: 0 for position, 3 floats for
        // texture coordinates. Both use a 20-byte stride.
        this.squareVertex.position(0);
        GLES20.glVertexAttribPointer(this.positionLocation, 3, GLES20.GL_FLOAT, false, 20, this.squareVertex);
        GLES20.glEnableVertexAttribArray(this.positionLocation);
        this.squareVertex.position(3);
        GLES20.glVertexAttribPointer(this.texCoordLocation, 2, GLES20.GL_FLOAT, false, 20, this.squareVertex);
        GLES20.glEnableVertexAttribArray(this.texCoordLocation);
        GLES20.glUniformMatrix4fv(this.mvpLocation, 1, false, this.MVPMatrix, 0);
        GLES20.glUniformMatrix4fv(this.stLocation, 1, false, this.STMatrix, 0);
        GLES20.glUniform1f(this.cropXLocation, this.cropX);
        GLES20.glUniform1f(this.cropYLocation, this.cropY);
        // The sampler uses unit 0, matching GL_TEXTURE0. The texture is bound as GL_TEXTURE_2D.
        GLES20.glUniform1i(this.samplerLocation, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // previousTexId is the output of the filter ahead of this one, drawn as this filter's
        // input.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.previousTexId);
    }

    @Override
    protected void disableResources() {
        GlUtil.disableResources(this.texCoordLocation, this.positionLocation);
    }

    @Override
    public void release() {
        GLES20.glDeleteProgram(this.program);
    }

    @Override
    protected void initGlFilter(Context context) {
        // The shader sources come from raw resources. The names looked up below must match the
        // identifiers declared in those shaders.
        this.program = GlUtil.createProgram(GlUtil.getStringFromRaw(context, R.raw.simple_vertex), GlUtil.getStringFromRaw(context, R.raw.crop_fragment));
        this.positionLocation = GLES20.glGetAttribLocation(this.program, "aPosition");
        this.texCoordLocation = GLES20.glGetAttribLocation(this.program, "aTextureCoord");
        this.mvpLocation = GLES20.glGetUniformLocation(this.program, "uMVPMatrix");
        this.stLocation = GLES20.glGetUniformLocation(this.program, "uSTMatrix");
        this.samplerLocation = GLES20.glGetUniformLocation(this.program, "uSampler");
        this.cropXLocation = GLES20.glGetUniformLocation(this.program, "uCropX");
        this.cropYLocation = GLES20.glGetUniformLocation(this.program, "uCropY");
    }

    /**
     * Each value is clamped to [0, 0.49]. For example, 0.6 becomes 0.49 and -0.1 becomes 0.
     */
    public final void setCrop(float x, float y) {
        this.cropX = RangesKt.coerceIn(x, 0.0f, 0.49f);
        this.cropY = RangesKt.coerceIn(y, 0.0f, 0.49f);
    }
}
