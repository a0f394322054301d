/*
 * Contract for a render destination: its view, native surface handle and surface texture.
 */
package com.lanvetix.decodertester.player;

import android.graphics.SurfaceTexture;
import android.view.View;

public interface RenderTarget {
    public View getView();
    public Object getSurfaceHandle();
    public SurfaceTexture getSurfaceTexture();
}
