/*
 * Sets up an EGL14 OpenGL ES 2.0 context that draws into either a window surface or a 1x1 pbuffer.
 * initEgl creates the display, config and context once. createSurface then creates the drawing
 * surface and makes it current, and swapBuffers and the size queries act on that surface.
 * releaseSurface drops only the surface, while release tears everything down and resets the fields
 * so initEgl can run again. With the display at EGL_NO_DISPLAY, the other methods do nothing and
 * return false or 0.
 */
package com.lanvetix.decodertester.render;

import android.annotation.TargetApi;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.os.Build;

import com.lanvetix.decodertester.device.Log;
import com.lanvetix.decodertester.stats.StatsCollector;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.egl.EGL10;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public final class EglCore implements EglSurfaceControl {
    
    /**
     * Key/value pairs ending in EGL_NONE that ask for an RGBA 8888 config usable with ES 2.0.
     */
    private static final int[] CONFIG_ATTRIBS = new int[] {
        EGL10.EGL_RED_SIZE,      8,
        EGL10.EGL_GREEN_SIZE,    8,
        EGL10.EGL_BLUE_SIZE,     8,
        EGL10.EGL_ALPHA_SIZE,    8,
        EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
        EGL14.EGL_NONE,
    };

    // OpenGL ES 2.0
    private static final int[] CONTEXT_ATTRIBS = new int[] {
        EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
        EGL14.EGL_NONE
    };

    private static final int[] WINDOW_ATTRIBS = new int[] {
        EGL14.EGL_NONE
    };

    // for egl PBuffer
    private static final int[] PBUFFER_ATTRIBS = new int[] { 
        EGL14.EGL_WIDTH,            1,
        EGL14.EGL_HEIGHT,           1,
        EGL14.EGL_TEXTURE_TARGET,   EGL14.EGL_NO_TEXTURE,
        EGL14.EGL_TEXTURE_FORMAT,   EGL14.EGL_NO_TEXTURE,
        EGL14.EGL_NONE
    };

    private EGLDisplay mEglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext mEglContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface mEglSurface = EGL14.EGL_NO_SURFACE;
    private EGLConfig  mEglConfig = null;
    
    private boolean mIsWindowSurface = true;


    /**
     * Set from the makeCurrent result in createSurface and cleared by release and releaseSurface.
     * Calling makeCurrent directly does not update it.
     */
    private final AtomicBoolean current = new AtomicBoolean(false);

    @Override
    public void initEgl() {
        // Repeated calls return early and keep the first context.
        if (mEglDisplay != EGL14.EGL_NO_DISPLAY && mEglContext != EGL14.EGL_NO_CONTEXT) {
            Log.debug("EglCore", "already created.");

            return;
        }

        Log.debug("EglCore", "enter.");

        mEglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (mEglDisplay == EGL14.EGL_NO_DISPLAY) {
            throw new RuntimeException(String.format("EGL14.eglGetDisplay() failed. eglGetError() = 0x%04x", EGL14.eglGetError()));
        }

        Log.debug("EglCore", "EGL14.eglGetDisplay() = " + mEglDisplay);

        int[] ret = new int[2];
        // ret receives the major version at index 0 and the minor at index 1. On failure the
        // display is reset so later calls treat EGL as not set up.
        if (!EGL14.eglInitialize(mEglDisplay, ret, 0, ret, 1)) {
            // mark as invalid display
            mEglDisplay = EGL14.EGL_NO_DISPLAY;

            throw new RuntimeException(String.format("EGL14.eglInitialize() failed. eglGetError() = 0x%04x", EGL14.eglGetError()));
        }

        Log.debug("EglCore", "EGLDisplay.majoy:%d, EGLDisplay.minor:%d", ret[0], ret[1]);

        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];

        // Asks for at most one matching config and takes the first slot.
        EGL14.eglChooseConfig(mEglDisplay, CONFIG_ATTRIBS, 0, configs, 0, configs.length, numConfigs, 0);
        mEglConfig = configs[0];

        // create eglcontext to sharedContext
        mEglContext = EGL14.eglCreateContext(mEglDisplay, mEglConfig, EGL14.eglGetCurrentContext(), CONTEXT_ATTRIBS, 0);
        // The context is created sharing whatever context is current on this thread, or none.
        // Failure throws with the EGL error code in hex.
        if (mEglContext == EGL14.EGL_NO_CONTEXT) {
            throw new RuntimeException(String.format("EGL14.eglCreateContext() failed. eglGetError() = 0x%04x", EGL14.eglGetError()));
        }

        Log.debug("EglCore", "EGL14.eglCreateContext() = " + mEglContext);

        // ret is reused here, and the client version lands in ret[0].
        EGL14.eglQueryContext(mEglDisplay, mEglContext, EGL14.EGL_CONTEXT_CLIENT_VERSION, ret, 0);

        Log.debug("EglCore", "EGLContext.version:%d", ret[0]);

        // The vendor, version and extension strings are logged, and the version is also stored in
        // StatsCollector.
        String vendor = EGL14.eglQueryString(mEglDisplay, EGL14.EGL_VENDOR);
        Log.debug("EglCore", "egl vendor: " + vendor);

        String eglVersion = EGL14.eglQueryString(mEglDisplay, EGL14.EGL_VERSION);
        Log.debug("EglCore", "egl version: " + eglVersion);

        String eglExt = EGL14.eglQueryString(mEglDisplay, EGL14.EGL_EXTENSIONS);
        Log.debug("EglCore", "egl extension: " + eglExt);

        // dump info
        StatsCollector.getInstance().setEglVersion(eglVersion);

        Log.debug("EglCore", "leave.");
    }

    @Override
    public void release() {
        Log.debug("EglCore", "enter.");

        // Unbinds first, so the context and surface are not current while they are destroyed.
        makeCurrent(false);

        if (mEglDisplay != EGL14.EGL_NO_DISPLAY) {
            if (mEglContext != EGL14.EGL_NO_CONTEXT) {
                EGL14.eglDestroyContext(mEglDisplay, mEglContext);
            }

            if (mEglSurface != EGL14.EGL_NO_SURFACE) {
                EGL14.eglDestroySurface(mEglDisplay, mEglSurface);
            }

            // Releases this thread's EGL state, then terminates the display, and the fields below
            // are reset afterwards.
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(mEglDisplay);
        }

        mEglConfig = null;

        mEglDisplay = EGL14.EGL_NO_DISPLAY;
        mEglContext = EGL14.EGL_NO_CONTEXT;
        mEglSurface = EGL14.EGL_NO_SURFACE;

        current.set(false);

        Log.debug("EglCore", "leave.");
    }

    @Override
    public boolean createSurface(Object surface) {
        Log.debug("EglCore", "enter.");

        // Without a display nothing is created and false is returned.
        if (mEglDisplay != EGL14.EGL_NO_DISPLAY) {
            if (surface == null) {
                // A null argument yields an offscreen 1x1 pbuffer. Any other object is passed to
                // eglCreateWindowSurface, which accepts Surface, SurfaceTexture, SurfaceView or
                // SurfaceHolder.
                mEglSurface = EGL14.eglCreatePbufferSurface(mEglDisplay, mEglConfig, PBUFFER_ATTRIBS, 0);
                if (mEglSurface == EGL14.EGL_NO_SURFACE) {
                    Log.warn("EglCore", "EGL14.eglCreatePbufferSurface() failed. eglGetError() = 0x%04x", EGL14.eglGetError());
                }
                mIsWindowSurface = false;

                Log.debug("EglCore", "EGL14.eglCreatePbufferSurface() = " + mEglSurface);
            } else {
                mEglSurface = EGL14.eglCreateWindowSurface(mEglDisplay, mEglConfig, surface, WINDOW_ATTRIBS, 0);
                if (mEglSurface == EGL14.EGL_NO_SURFACE) {
                    Log.warn("EglCore", "EGL14.eglCreateWindowSurface() failed. eglGetError() = 0x%04x", EGL14.eglGetError());
                }
                mIsWindowSurface = true;

                Log.debug("EglCore", "EGL14.eglCreateWindowSurface() = " + mEglSurface);
            }

            // current reflects only whether eglMakeCurrent succeeded, and this runs even when
            // surface creation failed.
            current.set(makeCurrent(true));
        }

        Log.debug("EglCore", "leave.");

        // The result depends on whether a surface exists, not on whether makeCurrent succeeded.
        return (mEglSurface == EGL14.EGL_NO_SURFACE ? false : true);
    }

    @Override
    public void releaseSurface() {
        Log.debug("EglCore", "enter.");

        // Unbinds before destroying. The context is kept, so createSurface can be called again
        // with a new target.
        makeCurrent(false);

        if (mEglDisplay != EGL14.EGL_NO_DISPLAY && mEglSurface != EGL14.EGL_NO_SURFACE) {
            EGL14.eglDestroySurface(mEglDisplay, mEglSurface);
            mEglSurface = EGL14.EGL_NO_SURFACE;
        }

        current.set(false);

        Log.debug("EglCore", "leave.");
    }

    @Override
    public boolean isCurrent() {
        return current.get();
    }

    /**
     * The parameter shadows the field of the same name. true binds mEglSurface for both draw and
     * read with mEglContext, and false unbinds everything. Without a display it returns false.
     */
    public boolean makeCurrent(boolean current) {
        boolean res = false;

        if (mEglDisplay != EGL14.EGL_NO_DISPLAY) {
            EGLSurface draw = current ? mEglSurface : EGL14.EGL_NO_SURFACE;
            EGLSurface read = draw;

            EGLContext ctx = current ? mEglContext : EGL14.EGL_NO_CONTEXT;

            res = EGL14.eglMakeCurrent(mEglDisplay, draw, read, ctx);
            if (!res) {
                Log.warn("EglCore", "EGL14.eglMakeCurrent() failed. eglGetError() = 0x%04x", EGL14.eglGetError());
            }
        }

        return res;
    }

    @Override
    public boolean swapBuffers() {
        // Returns false when there is no display or surface, and otherwise the result of
        // eglSwapBuffers.
        return mEglDisplay != EGL14.EGL_NO_DISPLAY && mEglSurface != EGL14.EGL_NO_SURFACE ? EGL14.eglSwapBuffers(mEglDisplay, mEglSurface) : false;
    }


    @Override
    public int querySurfaceWidth() {
        // ret starts at 0, so a missing display or surface, or a failed query, returns 0.
        int[] ret = new int[1];

        if (mEglDisplay != EGL14.EGL_NO_DISPLAY && mEglSurface != EGL14.EGL_NO_SURFACE) {
            if (!EGL14.eglQuerySurface(mEglDisplay, mEglSurface, EGL14.EGL_WIDTH, ret, 0)) {
                ret[0] = 0;
            }
        }

        return ret[0];
    }


    @Override
    public int querySurfaceHeight() {
        // Same as the width query: 0 when there is no display or surface, or when the query fails.
        int[] ret = new int[1];

        if (mEglDisplay != EGL14.EGL_NO_DISPLAY && mEglSurface != EGL14.EGL_NO_SURFACE) {
            if (!EGL14.eglQuerySurface(mEglDisplay, mEglSurface, EGL14.EGL_HEIGHT, ret, 0)) {
                ret[0] = 0;
            }
        }

        return ret[0];
    }

}
