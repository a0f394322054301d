/*
 * Passes input straight to the next stage while the controller state is 1 or 3; otherwise the
 * FrameBuffer is dropped, its timing closed with code 1 and the state logged. Its lifecycle
 * methods do nothing.
 */
package com.lanvetix.decodertester.filter;

import com.lanvetix.decodertester.device.Log;
import com.lanvetix.decodertester.media.FrameBuffer;
import com.lanvetix.decodertester.media.TimingTracker;

public final class DefaultComponent extends Component {
    @Override
    public void start() {

    }

    @Override
    public void stop() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    protected boolean isActive() {
        int state = controller.getState();
        return ((state == 1) || (state == 3));
    }

    @Override
    public void decodeFrame(Object data) {
        if (isActive()) {
            // No copy is made; the same object goes downstream.
            downstream.decodeFrame(data);
        } else {
            FrameBuffer frameBuffer = (FrameBuffer) data;
            TimingTracker.resetStats(frameBuffer.timing, 1);
            TimingTracker.reportStats(frameBuffer.trackType, frameBuffer.timing);
            Log.error("MediaInputFilter", "mCurrentState:" + getStateName());
        }
    }
}
