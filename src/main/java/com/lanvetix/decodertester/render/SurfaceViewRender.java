/*
 * Connects a SurfaceView to SurfaceRender: the holder's create and destroy callbacks become
 * surface messages, and getSurfaceHandle gives start the current Surface.
 */
package com.lanvetix.decodertester.render;

import android.content.Context;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

/**
 * Renders into a SurfaceView's surface.
 */
public final class SurfaceViewRender extends SurfaceRender implements SurfaceHolder.Callback {

    public SurfaceViewRender(Context context, View view) {
        super(view);
        ((SurfaceView) view).getHolder().addCallback(this);
    }

    @Override
    public Object getSurfaceHandle() {
        Surface surface = ((SurfaceView) getView()).getHolder().getSurface();
        // A missing or not yet valid Surface is handed over as null.
        return (surface != null && surface.isValid()) ? surface : null;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        onSurface(holder.getSurface());
    }

    /**
     * Nothing to do: renderFrame queries the surface size on every frame.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        onSurface(null);
    }
}
