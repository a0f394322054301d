/*
 * Full-screen landscape player screen that drives the NativePlayer singleton. It registers itself
 * as the player's callback in onCreate, and on its first resume it posts a delayed start that
 * prepares the player with the SurfaceView and then starts it. Player callbacks become messages
 * for PlayerHandler, which is created on the main thread, so ready and stop handling run there
 * whatever thread the engine calls from. The ready message swaps the GL view for the SurfaceView
 * and sets playing, which then decides whether pause, resume and back reach the player. Stopping
 * releases the player and finishes the screen, and onDestroy drops queued messages and releases
 * whatever is left.
 */
package com.lanvetix.decodertester.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import com.lanvetix.decodertester.R;
import com.lanvetix.decodertester.engine.NativePlayer;
import com.lanvetix.decodertester.gl.GlRenderer;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

/***
 * 播放ACS视频格式
 */

public class AcsPlayerActivity extends Activity implements NativePlayer.PlayerCallback{

    /***
     * 封装的Handler
     */
    private PlayerHandler handler = null;

    /**
     * Maps the three message codes onto activity methods on the looper it was built on. The
     * activity is held weakly so a queued or delayed message does not keep a closed screen alive,
     * and such a message is dropped once the activity is gone.
     */
    private static class PlayerHandler extends Handler {

        static final int kMsgStart = 1;

        static final int kMsgReady = 2;

        static final int kMsgStop = 3;

        WeakReference<AcsPlayerActivity> activityRef;

        PlayerHandler(AcsPlayerActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            AcsPlayerActivity activity = activityRef.get();
            if(activity == null) {
                return;
            }
            switch (message.what) {
                case kMsgStart: {
                    activity.startPlayback();
                    break;
                }
                case kMsgReady: {
                    activity.showVideoView();
                    break;
                }
                case kMsgStop: {
                    activity.stopPlayback();
                    break;
                }
            }
        }
    }


    /**
     * Taken from the singleton in onCreate and set to null once released; the lifecycle paths
     * check it before use.
     */
    private NativePlayer player;
    private GLSurfaceView glView = null;
    private SurfaceView surfaceView = null;
    /**
     * Becomes true only on the ready message and false on stop; onPause, onResume and
     * onBackPressed branch on it.
     */
    private AtomicBoolean playing = new AtomicBoolean(false);


    //显示播放界面
    private void showVideoView() {
        // Runs on the ready message. Until then the GL view is what is shown, and from here on
        // pause, resume and back treat playback as live.
        glView.setVisibility(View.GONE);
        surfaceView.setVisibility(View.VISIBLE);
        playing.set(true);
    }

    //开始播放
    private void startPlayback(){
        // Runs from the delayed start message; prepare gets the SurfaceView and this activity as
        // callback before start is called.
        player.prepare(this, surfaceView,this);
        player.start(this);
    }

    //停止播放
    private void stopPlayback() {
        // The null check lets a second stop, or a stop after release, skip releasing again. finish
        // then leads to onDestroy, which finds player null.
        if(player != null) {
            player.release();
            player = null;
        }
        playing.set(false);
        finish();
    }

    private void scheduleStop(int delayed) {
        // Reads the field once into a local because onDestroy sets it to null; after that no stop
        // is scheduled.
        PlayerHandler handler = this.handler;
        if (null != handler) {
            Message message = handler.obtainMessage(PlayerHandler.kMsgStop);
            handler.sendMessageDelayed(message, delayed);
        }
    }

    private void initGlView(){
        GlRenderer glRenderer = new GlRenderer();
        glView = findViewById(R.id.gl_view);
        // GLSurfaceView needs the client version and the config (8-bit RGBA, no depth or stencil)
        // set before setRenderer.
        glView.setEGLContextClientVersion(1);
        glView.setEGLConfigChooser(8, 8, 8, 8, 0, 0);
        glView.setRenderer(glRenderer);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_acsplayer);
        surfaceView = findViewById(R.id.surface_view);
        initGlView();

        getAssets();
        // Created on the main thread, so every message it receives is handled on the main looper.
        handler = new PlayerHandler(this);

        //添加监听
        player = NativePlayer.getInstance();
        // Registration happens before onResume posts the start, so the activity is already a
        // listener when prepare and start run.
        player.addListener(this);

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        // playing stays false until the ready message, so a screen paused while preparing does not
        // call pause.
        if(playing.get() && player != null) {
            player.pause();
        }
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Orientation, keep-screen-on and immersive flags are applied again on every resume.
        setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LOW_PROFILE
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        if(playing.get()) {

            if(player != null) {
                player.resume();
            }
        } else {
            // Not yet playing, so start is posted 100 ms later instead of running inside onResume.
            handler.sendEmptyMessageDelayed(PlayerHandler.kMsgStart, 100);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing pending messages first keeps a queued start, ready or stop from touching a
        // destroyed activity, and the null field makes later callbacks do nothing.
        handler.removeCallbacksAndMessages(null);
        handler = null;
        // A screen closed before the ready callback, or recreated, still releases the engine.
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onBackPressed() {
        // While playing, back releases the player and finishes. Before ready, the default action
        // finishes and onDestroy does the release.
        if(playing.get()) {
            stopPlayback();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent ev) {
        return super.dispatchGenericMotionEvent(ev);
    }

    //播放引擎就绪，显示Surface
    @Override
    public void onPlayerReady() {
        // Posts to the main thread instead of touching views here; the local copy guards against
        // onDestroy nulling the field in between.
        PlayerHandler handler = this.handler;
        if (handler != null) {
            handler.sendEmptyMessage(PlayerHandler.kMsgReady);
        }
    }

    @Override
    public void onPlayerState(int state) {

    }

    //播放引擎报错,停止
    @Override
    public void onPlayerError(int cmd, String error) {
        // Every error stops at once through a zero-delay stop message, whatever cmd is.
        scheduleStop(0);
    }

    @Override
    public void onPlayerWarning(int warn, String warning) {

    }

    //播放引擎报告播放状态
    @Override
    public void onPlayerMessage(String message) {
        PlayerHandler handler = this.handler;
        if (handler != null) {
            Message msg = handler.obtainMessage();
            msg.what = 4;
            msg.obj = message;
            handler.sendMessage(msg);
        }
    }


    @Override
    public void onPlayerStatus(String desc) {
        if(handler == null) {
            return;
        }
    }

}
