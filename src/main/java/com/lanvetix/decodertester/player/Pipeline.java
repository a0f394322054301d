/*
 * Holds two ordered chains of components, audio (type 1) and video (type 2). addComponent appends
 * to a chain, and linkComponents wires each list in insertion order through setDownstream. start,
 * stop, pause, resume and onError set a state index and then pass the call to every audio
 * component, then every video one. Player builds the pipeline by add, link and start, and takes it
 * down by stop, unlink and clear.
 */
package com.lanvetix.decodertester.player;

import com.lanvetix.decodertester.filter.Component;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * media pipeline
 **/
public class Pipeline {

    /**
     * Held here for callers to fetch through getFrameDropper.
     */
    private FrameDropper            frameDropper        = null;
    private List<Component>         videoComponents     = new LinkedList<Component>();
    private List<Component>         audioComponents     = new LinkedList<Component>();

    // index into MediaNames.stateNames
    private AtomicInteger           state               = new AtomicInteger(0);
    /**
     * Read and written only through isRunning and setRunning.
     */
    private AtomicBoolean           running             = new AtomicBoolean(false);

    public void setFrameDropper(FrameDropper dropper) {
        frameDropper = dropper;
    }

    public void clearComponents() {
        audioComponents.clear();
        videoComponents.clear();
    }

    public Pipeline addComponent(int type, Component c) {
        // A null component is skipped, which lets callers pass optional parts straight into a
        // chain.
        if (c == null)
            return this;

        // Type and controller are set even when the type is neither 1 nor 2, though such a
        // component then joins no list.
        c.setMediaType(type);
        c.setController(this);

        if (type == 1)
            audioComponents.add(c);
        else if (type == 2)
            videoComponents.add(c);

        return this;
    }

    final public int getState() {
        return state.get();
    }

    final public FrameDropper getFrameDropper() {
        return frameDropper;
    }

    final public boolean isRunning() {
        return running.get();
    }

    final public void setRunning(boolean b) {
        running.set(b);
    }

    /**
     * start pipeline
     */
    public void start() {
        // State 1 is Playing in MediaNames.stateNames; stop uses 4 (Stopped) and pause uses 3
        // (Paused).
        state.set(1);

        for (Component c: audioComponents)
            c.start();
        for (Component c: videoComponents)
            c.start();
    }

    /**
     * stop pipeline
     */
    public void stop() {
        state.set(4);

        for (Component c: audioComponents)
            c.stop();
        for (Component c: videoComponents)
            c.stop();
    }

    /**
     * Sets Stopped without calling any component, so the state can change before the components
     * are stopped.
     */
    public void markStopped() {
        state.set(4);
    }

    /**
     * pause pipeline
     */
    public void pause() {
        state.set(3);

        for (Component c: audioComponents)
            c.pause();
        for (Component c: videoComponents)
            c.pause();
    }

    /**
     * resume pipeline
     */
    public void resume() {
        state.set(1);

        for (Component c: audioComponents)
            c.resume();
        for (Component c: videoComponents)
            c.resume();
    }

    public void linkComponents() {
        Component component = null;
        Iterator<Component> iter = audioComponents.iterator();

        // Example: [A, B, C] links A to B and B to C, and C gets no downstream. With one component
        // or an empty list the loop never runs.
        component = iter.hasNext() ? iter.next() : null;
        while (iter.hasNext()) {
            Component nextComponent = iter.next();
            component.setDownstream(nextComponent);
            component = nextComponent;
        }

        iter = videoComponents.iterator();

        component = iter.hasNext() ? iter.next() : null;
        while (iter.hasNext()) {
            Component nextComponent = iter.next();
            component.setDownstream(nextComponent);
            component = nextComponent;
        }
    }

    public void unlinkComponents() {
        for (Component c: audioComponents)
            c.detach();
        for (Component c: videoComponents)
            c.detach();
    }

    public void onError(int errCode) {
        // -4 is fatal, anything else a plain error
        state.set(errCode == -4 ? 7 : 5);

        // Every component of both types receives the error code.
        for (Component c: audioComponents)
            c.onEvent(errCode);
        for (Component c: videoComponents)
            c.onEvent(errCode);
    }
}
