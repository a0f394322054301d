/*
 * Builds pipelines that put DefaultComponent stages in front of recorders, then checks how chains
 * are linked, the order of lifecycle calls across tracks, and which state each error code gives.
 * Each recorder logs a call as its name plus the call.
 */
package com.lanvetix.decodertester.player;

import static org.junit.Assert.assertEquals;

import com.lanvetix.decodertester.filter.Component;
import com.lanvetix.decodertester.filter.DefaultComponent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PipelineTest {
    private final List<String> calls = new ArrayList<String>();

    private Component recorder(String name) {
        return new Component() {
            @Override
            public void start() {
                calls.add(name + " start");
            }

            @Override
            public void pause() {
                calls.add(name + " pause");
            }

            @Override
            public void resume() {
                calls.add(name + " resume");
            }

            @Override
            public void decodeFrame(Object frame) {
                calls.add(name + " " + frame);
            }

            @Override
            public void stop() {
                calls.add(name + " stop");
            }

            @Override
            public void onEvent(int event) {
                calls.add(name + " error " + event);
            }
        };
    }

    @Test
    public void linksEachChainInOrderSkippingNullComponents() {
        Pipeline pipeline = new Pipeline();
        Component video = new DefaultComponent();
        Component audio = new DefaultComponent();
        // The null stage is skipped, so video's chain is DefaultComponent then recorder v, and a
        // frame handed to the first stage reaches the recorder.
        pipeline.addComponent(2, video).addComponent(2, null).addComponent(2, recorder("v"))
                .addComponent(1, audio).addComponent(1, recorder("a"));
        pipeline.linkComponents();

        pipeline.start();
        video.decodeFrame("frame 1");
        audio.decodeFrame("frame 2");
        pipeline.pause();
        pipeline.resume();
        pipeline.stop();
        // Track 1's chain gets every lifecycle call before track 2's, although video was added
        // first. After stop the state is 4.
        assertEquals(List.of("a start", "v start", "v frame 1", "a frame 2",
                "a pause", "v pause", "a resume", "v resume", "a stop", "v stop"), calls);
        assertEquals(4, pipeline.getState());
    }

    @Test
    public void setsTheStateOfEachErrorCode() {
        Pipeline pipeline = new Pipeline();
        pipeline.addComponent(1, recorder("a"));
        // -4 gives Fatal and -2000 gives Error. Each code is also passed to every component's
        // onEvent.
        pipeline.onError(-4);
        assertEquals("Fatal", MediaNames.stateNames[pipeline.getState()]);
        pipeline.onError(-2000);
        assertEquals("Error", MediaNames.stateNames[pipeline.getState()]);
        assertEquals(List.of("a error -4", "a error -2000"), calls);
    }
}
