/*
 * Runs one playback session on its own message loop. attach creates the renderer for a SurfaceView
 * or TextureView, along with the frame dropper, pipeline and decoder, then starts the loop; the
 * loop's onStart initialises the decoder and makes the source, render and clock components. play
 * and stop check currentState under the object lock and post messages 1001 and 1002, which
 * onMessage turns into buildPipeline and teardownPipeline. decoderCallback routes decoder info,
 * frames and events to the audio or video source component or to the listener. attach must come
 * before play, since play uses the decoder and loop it sets up.
 */
package com.lanvetix.decodertester.player;

import android.content.Context;
import android.os.Message;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import com.lanvetix.decodertester.media.MediaConfig;
import com.lanvetix.decodertester.media.MediaDecoder;
import com.lanvetix.decodertester.media.MediaInfo;
import com.lanvetix.decodertester.filter.AudioSink;
import com.lanvetix.decodertester.filter.Component;
import com.lanvetix.decodertester.filter.DefaultComponent;
import com.lanvetix.decodertester.filter.RenderComponent;
import com.lanvetix.decodertester.filter.SyncComponent;
import com.lanvetix.decodertester.filter.VideoRenderer;
import com.lanvetix.decodertester.render.SurfaceRender;
import com.lanvetix.decodertester.render.SurfaceViewRender;
import com.lanvetix.decodertester.render.TextureViewRender;
import com.lanvetix.decodertester.device.Log;
import com.lanvetix.decodertester.device.MessageLoop;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * media player
 */
public class Player {
    private final String            tag                     = "AcsPlayer";
    private Callback                listener                = null;

    private Context                 appContext              = null;
    private SurfaceRender           renderer                = null;

    /**
     * Taken from hashCode; it names the message loop and prefixes the enter and leave log lines.
     */
    private final int               instanceId;
    private final String            enterMessage;
    private final String            leaveMessage;

    private Component               audioSource             = null;
    private Component               videoSource             = null;
    private Component               surfaceComponent        = null;
    private Component               clockComponent          = null;

    private Pipeline                pipeline                = null;
    private MediaDecoder            decoder                 = null;
    private FrameDropper            frameDropper            = null;
    // index into MediaNames.stateNames
    private AtomicInteger           currentState            = new AtomicInteger(0);
    /**
     * Its callback runs buildPipeline and teardownPipeline through onMessage, and creates and
     * drops the components in onStart and onStop.
     */
    private MessageLoop             messageLoop             = null;

    /**
     * media decoder callback
     */
    private final MediaDecoder.DecoderListener decoderCallback = new MediaDecoder.DecoderListener() {
        @Override
        public void onEvent(int type, int event, int arg1, Object arg2) {
            // event 2 is passed on only for audio while the player is not stopped
            if (listener != null && (event != 2 || type != 2 && currentState.get() != 4)) {
                // Because && binds tighter, the test reads event != 2 || (type != 2 && state !=
                // 4). For example, event 2 on video is never forwarded, while event 2 with type 1
                // in state 1 is; arg2 is cast to String.
                listener.onEvent(event, arg1, (String)arg2);
            }
        }

        @Override
        public void onInfo(int type, MediaInfo info) {
            Log.debug(this, "callback init, " + info.toString());

            // Info and deinit notices go to the source component of the matching type as
            // "mediaInit" and "mediaDeinit"; other types are ignored.
            if (type == 2) {
                videoSource.handleEvent("mediaInit", info, true);
            }
            else if (type == 1) {
                audioSource.handleEvent("mediaInit", info, true);
            }
        }

        @Override
        public void onStateChanged(int type) {
            if (type == 2) {
                videoSource.handleEvent("mediaDeinit", null, true);
            }
            else if (type == 1) {
                audioSource.handleEvent("mediaDeinit", null, true);
            }
        }

        @Override
        public void onFrame(int type, Object frame) {
            // Decoded frames enter at the source component of their type, the head of the chain
            // linked by buildPipeline.
            if (type == 2) {
                videoSource.decodeFrame(frame);
            }
            else  if (type == 1) {
                audioSource.decodeFrame(frame);
            }
        }
    };

    private final MessageLoop.LoopCallback loopCallback = new MessageLoop.LoopCallback() {
        @Override
        public void onStart() {
            // enter
            Log.info(tag, enterMessage);

            // decoder
            decoder.init(appContext);
            // The decoder used here is the one made in attach, which is why attach creates it
            // before starting the loop.
            decoder.setListener(decoderCallback);

            // create components
            audioSource = new DefaultComponent();
            // The four components are made once per loop start and reused by each buildPipeline;
            // onStop sets them back to null.
            videoSource = new DefaultComponent();
            surfaceComponent = new RenderComponent(renderer);
            clockComponent = new SyncComponent();

            // leave
            Log.info(tag, leaveMessage);
        }

        @Override
        public void onStop() {
            // enter
            Log.info(tag, enterMessage);

            // decoder
            decoder.setListener(null);
            // The listener is cleared before release, and before the components that
            // decoderCallback uses are set to null.
            decoder.release();

            // destroy components
            audioSource = null;
            videoSource = null;
            surfaceComponent = null;
            clockComponent = null;

            // leave
            Log.info(tag, leaveMessage);
        }

        @Override
        public void onPause() {
            // enter
            Log.info(tag, enterMessage);

            // decoder
            decoder.pause();

            // pipeline
            pipeline.pause();

            // leave
            Log.info(tag, leaveMessage);
        }

        @Override
        public void onResume() {
            // enter
            Log.info(tag, enterMessage);

            // pipeline
            pipeline.resume();

            // decoder
            decoder.resume();

            // leave
            Log.info(tag, leaveMessage);
        }

        @Override
        public void onMessage(Message msg) {
            // 1001 builds the pipeline and 1002 tears it down; other message codes are ignored.
            switch (msg.what) {
                case 1001:
                    buildPipeline();
                    break;
                case 1002:
                    teardownPipeline();
                    break;
            }
        }
    };

    /**
     * construct function
     */
    public Player() {
        instanceId = this.hashCode();
        enterMessage = instanceId+" enter.";
        leaveMessage = instanceId+" leave.";

        // loop
        messageLoop = new MessageLoop(String.valueOf(instanceId));
        messageLoop.setCallback(loopCallback);
    }

    /**
     * set listener
     * @param l
     */
    public void setListener(Callback l) {
        listener = l;
    }

    /**
     * attach player to container
     * @param container
     */
    synchronized public View attach(Context context, View container) {
        Log.info(tag, enterMessage);

        appContext = context.getApplicationContext();
        // Each attach starts again at Ready (0), one of the states play accepts.
        currentState.set(0);

        // render target
        if (container instanceof SurfaceView) {
            renderer = new SurfaceViewRender(context, container);
        }
        else if (container instanceof TextureView) {
            renderer = new TextureViewRender(context, container);
        }

        // create facilities
        frameDropper = new FrameDropper();

        // pipeline
        pipeline = new Pipeline();

        // decoder
        decoder = MediaDecoder.create();

        // message loop
        messageLoop.start();

        // leave
        Log.info(tag, leaveMessage);

        return renderer.getView();
    }

    /**
     * detach player
     */
    synchronized public void detach() {
        Log.info(tag, enterMessage);

        // message loop
        messageLoop.quit();

        // android
        renderer = null;
        appContext = null;

        // pipeline
        frameDropper = null;
        pipeline = null;
        decoder = null;

        // recycle
        FrameAllocator.getInstance().recycleQueues();
        FrameAllocator.getInstance().logCapacity();

        // leave
        Log.info(tag, leaveMessage);
    }

    /**
     * play
     * @param source      media source
     * @param videoWidth  video width
     * @param videoHeight video height
     * @param audioUrl    audio url
     * @param videoUrl    video url
     * @param flags       play flags
     */
    synchronized public void play(String source, int videoWidth, int videoHeight,
                                  String audioUrl, String videoUrl,
                                  int flags) {
        // enter
        Log.info(tag, enterMessage);

        int state = currentState.get();

        // run when ready, stopped or ended
        if (state == 0 ||
                state == 4 ||
                state == 2
                ) {
            // Source, size, URLs and flags reach the decoder before the state becomes Playing (1).
            decoder.onEvent(source, videoWidth, videoHeight);
            decoder.onEventText(audioUrl, videoUrl, flags);
            currentState.set(1);
            pipeline.setRunning(false);

            messageLoop.setMode(2);
            // Any queued 1001 is removed before sending, so only one build message is pending.
            messageLoop.removeMessages(1001);

            // send message
            Log.info(tag, "" + instanceId + " sendEmptyMessage(MEDIA_PIPELINE_PLAY)");
            messageLoop.sendEmptyMessage(1001);
        }
        else {
            // The warning names the state through MediaNames.stateNames; the state is left
            // unchanged.
            Log.warn(tag, ""+instanceId+" already playing? mCurrentState = " + MediaNames.stateNames[state]);
        }

        // leave
        Log.info(tag, leaveMessage);
    }

    /**
     * stop
     */
    synchronized public void stop() {
        // enter
        Log.info(tag, enterMessage);

        int state = currentState.get();
        Log.info(tag, " player mCurrentState = " + state);

        // run when playing, paused, ended or invalid
        if (state == 1 ||
                state == 3 ||
                state == 2 ||
                state == 6) {
            // Invalid (6) keeps its state while the teardown still runs; the other accepted states
            // become Stopped (4).
            if (state != 6) {
                currentState.set(4);
            }
            else {
                Log.info(tag, ""+instanceId+" player is invalidated, no need to update mCurrentState.");
            }

            // As in play, only one teardown message is left pending.
            messageLoop.removeMessages(1002);

            // send message
            Log.info(tag, "" + instanceId + " sendEmptyMessage(MEDIA_PIPELINE_STOP)");
            messageLoop.sendEmptyMessage(1002);
        }
        else {
            Log.warn(tag, ""+instanceId+" already stopped? mCurrentState = " + MediaNames.stateNames[state]);
        }

        // leave
        Log.info(tag, leaveMessage);
    }

    /**
     * pause
     */
    synchronized public void pause() {
        // enter
        Log.info(tag, enterMessage);

        int state = currentState.get();

        // run when playing
        if (state == 1) {
            // Only Playing moves to Paused (3), after which the loop's pause is called.
            currentState.set(3);
            messageLoop.pause();
        }
        else {
            Log.warn(tag, ""+instanceId+" already paused? mCurrentState = " + MediaNames.stateNames[state]);
        }

        // leave
        Log.info(tag, leaveMessage);
    }

    /**
     * resume
     */
    synchronized public void resume() {
        // enter
        Log.info(tag, enterMessage);

        int state = currentState.get();

        // run when paused
        if (state == 3) {
            currentState.set(1);
            messageLoop.resume();
        }
        else {
            Log.warn(tag, ""+instanceId+" already resumed? mCurrentState = " + MediaNames.stateNames[state]);
        }

        // leave
        Log.info(tag, leaveMessage);
    }

    /**
     * build pipeline
     */
    private void buildPipeline() {
        // enter
        Log.info(tag, enterMessage);

        // create components
        int videoEnable = MediaConfig.getInstance().getEnabled(0);
        // getEnabled(0) governs video and getEnabled(1) audio. Only the value 1 creates the
        // renderer or sink; any other value leaves null, which addComponent skips.
        int audioEnable = MediaConfig.getInstance().getEnabled(1);
        Component videoRenderer = videoEnable == 1 ? new VideoRenderer(renderer) : null;
        Component audioSink = audioEnable == 1 ? new AudioSink() : null;

        // link components
        pipeline.setFrameDropper(frameDropper);
        // The video chain runs from the video source to the VideoRenderer to the RenderComponent,
        // and the audio chain from the audio source to the AudioSink to the SyncComponent. With
        // video disabled, the source links straight to the RenderComponent.
        pipeline.addComponent(2, videoSource)
                .addComponent(2, videoRenderer)
                .addComponent(2, surfaceComponent)
                .addComponent(1, audioSource)
                .addComponent(1, audioSink)
                .addComponent(1, clockComponent);
        pipeline.linkComponents();
        pipeline.start();

        // start decoding
        decoder.start();

        // leave
        Log.info(tag, leaveMessage);
    }

    /**
     * tearDown pipeline
     */
    private void teardownPipeline() {
        // enter
        Log.info(tag, enterMessage);

        // decoder
        pipeline.markStopped();
        // The pipeline is marked Stopped before the decoder is stopped, and its components are
        // stopped only after that.
        decoder.onStateChanged(0);
        decoder.stop();

        // stop pipeline
        pipeline.stop();
        pipeline.unlinkComponents();
        // The same Pipeline is reused by the next play and addComponent appends, so clearing here
        // keeps the next build from chaining the old components again.
        pipeline.clearComponents();

        // leave
        Log.info(tag, leaveMessage);
    }

    /**
     * Receives forwarded decoder events: the event code, its first argument and arg2 as a string.
     */
    public interface Callback {
        public void onEvent(final int what, final int arg1, final String msg);
    }
}
