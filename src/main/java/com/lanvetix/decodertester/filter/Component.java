/*
 * Holds what each pipeline stage shares: the media type, the next Filter, the Pipeline controller
 * and a queue of Frames waiting in this stage. handleEvent forwards events down the chain only
 * when passdown is set.
 */
package com.lanvetix.decodertester.filter;

import com.lanvetix.decodertester.media.Frame;
import com.lanvetix.decodertester.player.MediaNames;
import com.lanvetix.decodertester.player.Pipeline;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class Component implements Filter {
    protected int mediaType = -1;
    protected Filter downstream = null;
    protected Pipeline controller = null;
    protected BlockingQueue<Frame> pendingQueue = new LinkedBlockingQueue<Frame>();

    public final void setMediaType(int type) {
        mediaType = type;
    }

    public final void setController(final Pipeline ctr) {
        controller = ctr;
    }

    public final void setDownstream(final Filter filter) {
        downstream = filter;
    }

    /**
     * The controller stays set; only the link and the media type are cleared.
     */
    public final void detach() {
        mediaType = -1;
        downstream = null;
    }

    public final void handleError(int error) {
        controller.getState();
    }

    protected boolean isActive() {
        // Only state 1 counts as active here; subclasses widen or narrow this.
        return (controller.getState() == 1);
    }

    protected final String getStateName() {
        // Indexes stateNames by the raw state, so each state value needs an entry.
        return MediaNames.stateNames[controller.getState()];
    }

    public void onEvent(int event) {
    }

    @Override
    public void handleEvent(final String event, final Object obj, final boolean passdown) {
        if ((downstream != null) && passdown) {
            downstream.handleEvent(event, obj, passdown);
        }
    }
}
