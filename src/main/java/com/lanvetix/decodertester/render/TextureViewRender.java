/*
 * Connects a TextureView to SurfaceRender: its SurfaceTexture's arrival and destruction become
 * surface messages, and getSurfaceHandle returns it, null until it is available.
 */
package com.lanvetix.decodertester.render;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.View;

/**
 * Renders into a TextureView's SurfaceTexture.
 */
public final class TextureViewRender extends SurfaceRender implements TextureView.SurfaceTextureListener {

    public TextureViewRender(Context context, View view) {
        super(view);
        ((TextureView) view).setSurfaceTextureListener(this);
    }

    @Override
    public Object getSurfaceHandle() {
        return ((TextureView) getView()).getSurfaceTexture();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        onSurface(surface);
    }

    /**
     * Size changes need nothing: renderFrame queries the surface size on every frame.
     */
    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    /**
     * Returning true lets the TextureView release the SurfaceTexture itself once this returns.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        onSurface(null);
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
