/*
 * Draws the decoder's output, which arrives in an external OES texture through a SurfaceTexture,
 * onto a view's surface as one textured quad. start builds the EGL context, the texture, the
 * shader program and then the SurfaceTexture; renderFrame fits the video to the surface and swaps;
 * stop tears these down in reverse. Surface changes and the video's MediaInfo reach the render
 * thread as FrameListener messages, so EGL is changed in handleMessage and not on the view's
 * callback thread. Subclasses supply the surface handle and report surface events.
 */
package com.lanvetix.decodertester.render;

import android.annotation.TargetApi;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Message;
import android.view.View;

import com.lanvetix.decodertester.device.FrameListener;
import com.lanvetix.decodertester.media.Frame;
import com.lanvetix.decodertester.media.MediaInfo;
import com.lanvetix.decodertester.player.RenderTarget;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws decoded video onto a view's surface. start, handleMessage, renderFrame and stop run on
 * the render thread, which owns the EGL context; the decoder writes into getSurfaceTexture.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public abstract class SurfaceRender implements RenderTarget {

    /**
     * The video's MediaInfo, as RenderComponent posts it.
     */
    public static final int kMsgMediaInfo = 0x83a;

    /**
     * The view's surface came or went; obj is the new one, or null.
     */
    private static final int kMsgSurface = 0x83b;

    /**
     * Positions pass through unchanged; each texture coordinate is mapped by the SurfaceTexture's
     * transform, which can flip or crop the image.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uTexMatrix;\n"
            + "attribute vec4 aPosition;\n"
            + "attribute vec4 aTexCoord;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "    gl_Position = aPosition;\n"
            + "    vTexCoord = (uTexMatrix * aTexCoord).xy;\n"
            + "}\n";

    /**
     * samplerExternalOES needs the extension line first; an external texture cannot be read
     * through a plain sampler2D.
     */
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform samplerExternalOES sTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(sTexture, vTexCoord);\n"
            + "}\n";

    /**
     * Four clip-space corners in triangle-strip order (bottom-left, bottom-right, top-left,
     * top-right) cover the whole viewport; TEX_COORDS gives the matching texture corners from 0 to
     * 1.
     */
    private static final FloatBuffer POSITIONS = floats(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f);
    private static final FloatBuffer TEX_COORDS = floats(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f);

    private final View view;
    private volatile FrameListener listener = null;
    /**
     * Volatile because getSurfaceTexture is read from the decoder's thread; it is null before
     * start and after stop.
     */
    private volatile SurfaceTexture surfaceTexture = null;
    private EglCore eglCore = null;
    private MediaInfo videoInfo = null;
    private final float[] texMatrix = new float[16];
    private int textureId = 0;
    private int program = 0;
    private int texMatrixLocation = 0;
    private int positionLocation = 0;
    private int texCoordLocation = 0;

    protected SurfaceRender(View view) {
        this.view = view;
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    public void setListener(FrameListener listener) {
        this.listener = listener;
    }

    /**
     * Called by a subclass when the view's surface is created (surface) or destroyed (null).
     */
    protected final void onSurface(Object surface) {
        // Reads the volatile field once, so the check and the post use the same value; with no
        // listener yet the event is dropped.
        FrameListener l = listener;
        if (l != null) {
            // No Handler target: the message only travels FrameListener's queue to handleMessage
            // on the render thread.
            l.postMessage(Message.obtain(null, kMsgSurface, surface));
        }
    }

    public void start() {
        // EGL must be current before any GLES20 call below, so the context and surface come first;
        // the handle is null when the view's surface is not ready yet.
        eglCore = new EglCore();
        eglCore.initEgl();
        eglCore.createSurface(getSurfaceHandle());

        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        textureId = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        texMatrixLocation = GLES20.glGetUniformLocation(program, "uTexMatrix");
        positionLocation = GLES20.glGetAttribLocation(program, "aPosition");
        texCoordLocation = GLES20.glGetAttribLocation(program, "aTexCoord");

        // Made last, on the finished texture, so getSurfaceTexture turns non-null only once the
        // texture can take frames.
        surfaceTexture = new SurfaceTexture(textureId);
    }

    public void stop() {
        // The SurfaceTexture goes first, then the GL objects while the context is still current,
        // and EGL last, since the deletes need a current context.
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        GLES20.glDeleteProgram(program);
        GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
        if (eglCore != null) {
            eglCore.release();
            eglCore = null;
        }
    }

    public void handleMessage(Message msg) {
        if (msg.what == kMsgMediaInfo) {
            videoInfo = (MediaInfo) msg.obj;
        } else if (msg.what == kMsgSurface) {
            // The old EGL surface is released before one is made on the new handle, which is null
            // when the view's surface is gone.
            eglCore.releaseSurface();
            eglCore.createSurface(msg.obj);
        }
    }

    /**
     * Draws the texture the frame was decoded into, fitted to the surface, and swaps.
     */
    public void renderFrame(Frame frame) {
        int width = eglCore.querySurfaceWidth();
        int height = eglCore.querySurfaceHeight();
        int viewWidth = width;
        int viewHeight = height;
        // Missing or zero video sizes fall back to filling the whole surface.
        if (videoInfo != null && videoInfo.width > 0 && videoInfo.height > 0) {
            // Keeps the video's aspect ratio, centred.
            viewWidth = Math.min(width, height * videoInfo.width / videoInfo.height);
            viewHeight = Math.min(height, width * videoInfo.height / videoInfo.width);
        }
        // Example: a 1080x1920 surface and 1280x720 video give viewWidth min(1080, 3413) = 1080
        // and viewHeight min(1920, 607) = 607, so the viewport starts at y (1920 - 607) / 2 = 656;
        // integer division drops the halves.
        GLES20.glViewport((width - viewWidth) / 2, (height - viewHeight) / 2, viewWidth, viewHeight);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        surfaceTexture.getTransformMatrix(texMatrix);
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glUniformMatrix4fv(texMatrixLocation, 1, false, texMatrix, 0);
        GLES20.glEnableVertexAttribArray(positionLocation);
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, POSITIONS);
        GLES20.glEnableVertexAttribArray(texCoordLocation);
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, TEX_COORDS);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        eglCore.swapBuffers();
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    private static FloatBuffer floats(float... values) {
        // Four bytes per float, in a direct buffer of native order, because glVertexAttribPointer
        // reads native memory; position(0) rewinds after put so drawing starts at the first value.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
