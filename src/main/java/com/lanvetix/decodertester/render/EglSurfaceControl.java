package com.lanvetix.decodertester.render;

/**
 * An EGL display, context and surface, used on the thread that renders.
 */
public interface EglSurfaceControl {
    /**
     * SurfaceRender calls initEgl once and then createSurface. For a new surface it calls
     * releaseSurface first.
     */
    void initEgl();

    void release();

    /**
     * A window surface on surface, or a pbuffer when it is null; made current.
     */
    boolean createSurface(Object surface);

    void releaseSurface();

    boolean isCurrent();

    boolean swapBuffers();

    int querySurfaceWidth();

    int querySurfaceHeight();
}
