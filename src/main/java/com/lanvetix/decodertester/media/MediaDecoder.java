/*
 * Replays two asset files as a simulated decoder, one thread per track. Each thread reads a
 * 16-byte profile into MediaInfo, stores it in MediaConfig and reports it through onInfo. It then
 * scans the rest of the file for frames that begin with a marker, copies each payload into that
 * track's FrameBuffer and passes it to onFrame once its PTS, measured from the track's first PTS,
 * is due by wall clock. Calls go create, setListener, init, start; stop sets the flag that all
 * three loops poll. Without a listener, frames only feed the timing stats.
 */
package com.lanvetix.decodertester.media;

import android.content.Context;
import android.content.res.AssetManager;

import com.lanvetix.decodertester.device.ByteUtils;
import com.lanvetix.decodertester.device.Log;
import com.lanvetix.decodertester.stats.StatsCollector;
import com.lanvetix.decodertester.player.FrameAllocator;
import com.lanvetix.decodertester.player.MediaNames;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/***
 * 读取视频文件，模拟驱动decode 事件
 * 目前只支持内置两个视频文件，假定即是h264和aac
 */
public final class MediaDecoder {

    //事件监听
    public interface DecoderListener {
        /*播放引擎状态更改
          * @param status
          * */
        void onStateChanged(int status);

        /*播放引擎的事件通知
          * @param trackId
          * @param action
          * @param arg1
          * @param message
          *          事件相关信息
          * */
        void onEvent(int trackId, int action, int arg1, Object message);

        /**
         * 获取当前媒体类型的配置信息（与轨道类型/通道有关）
         *
         * @param trackId
         *            轨道类型
         * @param info
         *            媒体类型配置信息
         */
        void onInfo(int trackId, MediaInfo info);

        /**
         * 接受一帧视频or音频数据
         *
         * @param trackId
         *            轨道类型
         * @param frame
         *           数据所在的对象
         */
        void onFrame(int trackId, Object frame);
    }

    //轨道数据处理线程
    private class TrackThread extends Thread {
        private String fileName;
        private int trackType = kTrackTypeAudio;

        private long startTimeMs = 0; //开始时间戳 毫秒
        private long basePts = 0; //播放的起始pts 毫秒
        private long elapsedMs = 0; //播放的当前时间戳
        private long targetMs = 0; //目标帧的pts 逻辑pts不断的增长，作为目标时间
        private int handledSize = 0;

        TrackThread(String fileName, int trackType) {
            this.fileName = fileName;
            this.trackType = trackType;
        }

        /**
         * Reads offset and offset+1, so the caller must leave two bytes there; it matches one
         * fixed two-byte marker.
         */
        private boolean isStartCode(byte[] srcData, int offset) {
            boolean startCode = false;
            int high = (0x000000FF & srcData[offset + 0]);
            int low = (0x000000FF & srcData[offset + 1]);
            if ((high == 0x01) && (low == 0x96)) {
                startCode = true;
            }
            return startCode;
        }

        private int frameLength(byte[] srcData, int offset) {
            // Full frame size: the length field counts from offset+2, so adding the two marker
            // bytes gives the whole frame. -1 means no marker at offset.
            return  !isStartCode(srcData,offset) ? -1 :  ByteUtils.readInt(srcData, offset + 2) + 2;
        }

        /**
         * type selects the layout: audio for the audio track, video otherwise.
         */
        private void parseProfile(byte[] cache, int offset, int type) {
            Log.debug(this, "[%c]parseProfile in=====", trackType == kTrackTypeAudio ? 'a' : 'v');
            // Does nothing unless the whole 16-byte profile fits in cache. Both layouts put codec
            // and profile in the first two bytes; the remaining fields differ by track.
            if (offset + kFrameProfileSize <= cache.length) {
                MediaInfo info = MediaInfo.create();
                if (type == kTrackTypeAudio) {
                    info.codec = 0x000000FF & cache[offset + 0];
                    info.profile = 0x000000FF & cache[offset + 1];
                    info.channels = 0x000000FF & cache[offset + 2];
                    info.bitsPerSample = 0x000000FF & cache[offset + 3];
                    info.bitrate = ByteUtils.readShort(cache, offset + 4);
                    info.samples = ByteUtils.readShort(cache, offset + 6);
                    info.sampleRate = ByteUtils.readInt(cache, offset + 8);
                    info.format = (info.codec == 61) ? MediaInfo.LITE_FORMAT_AAC : MediaInfo.LITE_FORMAT_AUDIO_INVALID;
                } else {
                    info.codec = 0x000000FF & cache[offset + 0];
                    info.profile = 0x000000FF & cache[offset + 1];
                    info.frameRate = 0x000000FF & cache[offset + 2];
                    info.gopSize = 0x000000FF & cache[offset + 3];
                    info.width = ByteUtils.readShort(cache, offset + 4);
                    info.height = ByteUtils.readShort(cache, offset + 6);
                    info.bitrate = ByteUtils.readInt(cache, offset + 8);
                    if (info.codec == 34) {
                        info.format = 2;
                    } else if (info.codec == 31) {
                        info.format = 3;
                    } else if (info.codec == 53) {
                        info.format = MediaInfo.LITE_FORMAT_H265;
                    } else {
                        info.format = 0;
                    }
                }
                //更新STS信息
                MediaConfig.getInstance().updateInfo(trackType, info);
                // format indexes MediaNames.codecNames, so every format value set above must be a
                // valid index into it.
                StatsCollector.getInstance().setCodecName(trackType, MediaNames.codecNames[info.format]);

                Log.debug(this, "[%c]parseProfile out=====", trackType == kTrackTypeAudio ? 'a' : 'v');
            }
        }

        private int pushFrame(byte[] cache, int offset) {
            // Layout after the marker: a length field at offset+2, a type byte at 6, a status byte
            // at 7, the PTS at 8 and the payload from 12. The payload length is the length field
            // minus 10, so a length of 110 gives 100 payload bytes ending at offset+111, matching
            // a frameLength of 112. Returns that total, or -1 when there is no marker.
            int readSize = -1;
                if(isStartCode(cache,offset))
                {
                    char trackName = (trackType == kTrackTypeAudio) ? 'a' : 'v';
                    readSize = ByteUtils.readInt(cache, offset + 2);
                    int type = 0x000000FF & cache[offset + 6];
                    int status = 0x000000FF & cache[offset + 7];
                    int pts = ByteUtils.readInt(cache, offset + 8);

                    frameBuffers[trackType].trackType = trackType;
                    // The low four bits of status become flags and bit 4 marks a key frame, e.g.
                    // status 0x13 gives flags 3 and keyFrame true.
                    frameBuffers[trackType].flags = status & 0x0F;
                    frameBuffers[trackType].keyFrame = ((status >> 4) & 1) > 0;
                    // A new direct buffer for each frame, its limit cut to the payload length so
                    // put and flip cover exactly the payload.
                    frameBuffers[trackType].data = ByteBuffer.allocateDirect(readSize);
                    frameBuffers[trackType].data.limit(readSize - 10);
                    // pts goes into the PTS slot, the flags are copied, and count is the payload byte
                    // count.
                    frameBuffers[trackType].timing.timestamps[TimingTracker.ACSTAB_FRAME_PTS] = pts;
                    frameBuffers[trackType].timing.flags = frameBuffers[trackType].flags;
                    frameBuffers[trackType].timing.count = frameBuffers[trackType].data.limit();

                    //获取当前帧数据
                    frameBuffers[trackType].data.rewind();
                    frameBuffers[trackType].data.put(cache, offset + 12, frameBuffers[trackType].data.limit());
                    frameBuffers[trackType].data.flip();

                    // The first frame anchors wall clock and PTS together. A PTS of 0 leaves
                    // basePts at 0, so the anchor is taken again on the next frame.
                    if (basePts == 0) {
                        startTimeMs = System.currentTimeMillis();
                        basePts = frameBuffers[trackType].timing.timestamps[TimingTracker.ACSTAB_FRAME_PTS];
                        Log.debug(this,"[%c] basePts = %d", trackName, basePts);
                    }
                    // Pacing, e.g. basePts 1000 and PTS 1040 give a 40 ms target; at 20 ms elapsed
                    // it sleeps 40 - (20 + 5) = 15 ms and checks again. Frames due within
                    // kPresentLatency go out at once, and a stop during the wait drops the frame.
                    while (!stopped.get()) {
                        elapsedMs = System.currentTimeMillis() - startTimeMs;
                        targetMs = frameBuffers[trackType].timing.timestamps[TimingTracker.ACSTAB_FRAME_PTS] - basePts;
                        if (elapsedMs + kPresentLatency >= targetMs) {
                            notifyFrame(trackType, frameBuffers[trackType]);
                            break;
                        } else {
                            long waitMs = targetMs - (elapsedMs + kPresentLatency);
                            if (waitMs > 0) {
                                try {
                                    Thread.sleep(waitMs);
                                } catch (InterruptedException e) {
                                    // An interrupt only cuts the current sleep short; the loop
                                    // recomputes and waits again unless stopped.
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    // Data is dropped right after onFrame returns, so a listener must use or copy
                    // the payload inside that call.
                    frameBuffers[trackType].data = null;

                }
                else {
                    return -1;
                }
            return 2+readSize;
        }

        @Override
        public void run() {
            char trackName = (trackType == kTrackTypeAudio) ? 'a' : 'v';

            Log.debug(this, "[%c] MediaConsumerThread in.", trackName);

            // One cache per thread; every frame, header included, must fit in its
            // kVideoFrameMaxSize bytes.
            byte[] data = new byte[kVideoFrameMaxSize];

            int cacheOffset = 0;
            int cacheLen = 0;
            int readSize = 0;
            int writeSize = 0;
            int handledSize = 0;
            int remainSize = 0;
            int trunkSize = 0;

            this.handledSize = 0;

            try {
                InputStream is = assets.open(this.fileName);

                // The first read must return the whole profile; a shorter read skips the track and
                // only logs.
                readSize = is.read(data, 0, kFrameProfileSize);
                if(readSize == kFrameProfileSize) {
                    writeSize += readSize;
                    parseProfile(data, 0, trackType);
                    notifyInfo(trackType); //已经通知界面更新数据了

                    //消费videoTrack数据
                    while (!stopped.get()) {
                        int capacity = kVideoFrameMaxSize - cacheLen;
                        // Appends after any bytes kept from the last pass; -1 at end of file ends
                        // the loop.
                        readSize = is.read(data, cacheLen, capacity);
                        if (readSize == -1) {
                            break;
                        };
                        writeSize += readSize;

                        cacheLen += readSize;
                        cacheOffset = 0;
                        while (!stopped.get() && (cacheLen> 12)){
                            remainSize = cacheLen - cacheOffset;
                            // A frame needs 12 header bytes and, once trunkSize holds its length,
                            // its whole length; otherwise the tail is compacted and more data is
                            // read.
                            if ((remainSize >= 12) && ((trunkSize == 0) || (remainSize >= trunkSize))) { //一帧最小12字节
                                trunkSize = frameLength(data, cacheOffset);
                                // No marker here: step one byte forward to find the next start
                                // code.
                                if (trunkSize <= 0) {
                                    Log.debug(this, "[%c]get a illegal frame!!!!!!!!", trackName);
                                    ++cacheOffset;
                                    trunkSize = 0;
                                    continue;
                                }
                                // Only part of the frame is cached: keep it, with trunkSize
                                // remembered, so later passes wait until the whole frame is there.
                                if(remainSize < trunkSize) { //刚好只有半帧
                                    cacheLen = ByteUtils.compact(data,cacheOffset,remainSize);
                                    break;
                                }

                                // pushFrame blocks until the frame is due, so file reading is
                                // paced by presentation time.
                                pushFrame(data, cacheOffset);
                                handledSize += trunkSize;
                                cacheOffset += trunkSize;
                                trunkSize = 0;
                            } else {
                                // Too little left to parse, possibly nothing: the result of
                                // compact becomes cacheLen and the next read appends after it.
                                cacheLen = ByteUtils.compact(data, cacheOffset, remainSize);
                                break;
                            }
                        }
                    }
                    // Sent only after a successful profile read, both at end of file and after a
                    // stop.
                    notifyState(trackType); //完成解码流程后通知给界面

                } else {
                    writeSize = 0;
                    handledSize = 0;
                    Log.debug(this, "read profile failed, readSize = %d", readSize);
                }

                is.close();

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Outside the try, so the audio thread sends its stop event even after a failed open
            // or an exception.
            if(this.trackType == kTrackTypeAudio) {
                notifyListener(kTrackTypeAudio, 6, 0, "stop playing");
            }
            Log.debug(this, "[%c] MediaConsumerThread read fileSize = %d, handleSize = %d.", trackName, writeSize, handledSize);
            Log.debug(this, "[%c] MediaConsumerThread out.", trackName);
        }
    }

    /**
     * Track types also index frameBuffers and the name table in notifyListener.
     */
    final static int kTrackTypeAudio = 1;
    final static int kTrackTypeVideo = 2;
    private final static int kFrameProfileSize = 16;
    private final static int kVideoFrameMaxSize = 512 * 1024;
    private final static int kPresentLatency = 5;
    /**
     * Slots are indexed by track type 1 and 2, so three entries are allocated.
     */
    private final static int kFrameQueueSize = 3;

    /**
     * Shared by both threads and polled by the read, scan and pacing loops; start clears it and
     * stop sets it.
     */
    private AtomicBoolean stopped = new AtomicBoolean(false);
    /**
     * Weak, so the decoder does not keep its listener alive; once it is collected, events, info
     * and frames stop reaching it.
     */
    private WeakReference<DecoderListener> listener = new WeakReference<DecoderListener>(null);
    private AssetManager assets = null;//内部存储asset的地方

    private TrackThread audioThread = null;
    private TrackThread videoThread = null;

    //frame Buffer
    private FrameBuffer frameBuffers[] = null;

    private MediaDecoder() {
    }

    public static MediaDecoder create() {
        return new MediaDecoder();
    }

    public void init(Context context) {
        // Must run before start. It builds fresh threads, and a Java Thread can be started only
        // once, so playing again needs init again.
        FrameAllocator.getInstance().reset();

        this.assets = context.getAssets();
        this.audioThread = new TrackThread("audio.aac", kTrackTypeAudio);
        this.videoThread = new TrackThread("video.h264", kTrackTypeVideo);
        this.frameBuffers = new FrameBuffer[kFrameQueueSize];
        for (int i = 0; i < kFrameQueueSize; ++i) {
            this.frameBuffers[i] = FrameBuffer.obtain();
        }
    }

    public void resume() {
        FrameAllocator.getInstance().logSamples();
    }

    public void pause() {

    }

    public void release() {

    }

    public void start() {
        // Cleared before the threads start so their loops run; the start event is sent before
        // either thread begins.
        this.stopped.set(false);

        notifyListener(kTrackTypeAudio, 12, 0, "start playing");

        this.audioThread.start();
        this.videoThread.start();
    }

    public void stop() {
        // Threads notice this only between reads or after the current sleep, and nothing waits for
        // them to end.
        this.stopped.set(true);
    }

    public void onStateChanged(int state) {

    }

    public void onEvent(String name, int value, int arg1) {

    }

    public void onEventText(String name, String text, int value) {

    }

    private void notifyListener(int trackType, int action, int arg1, Object message) {
        // Every event is logged with a or v from the track type, but only actions other than 1, 3,
        // 7 and 8 are passed on to the listener.
        String[] names = new String[]{" ", "a", "v"};
        if(message instanceof String) {
            Log.info("AcsPlayerAdapter", "[%s], args:%d, %d, %s", names[trackType], action, arg1, message);
        } else {
            Log.info("AcsPlayerAdapter", "[%s], args:%d, %d, %s", names[trackType], action, arg1, message.toString());
        }
        boolean reportLog = (action != 1) && (action != 3)
                && (action != 7) && (action != 8);
        DecoderListener listener = this.listener.get();
        if (reportLog && (null != listener)) {
            listener.onEvent(trackType, action, arg1, message);
        }
    }


    private void notifyInfo(int type) {
        DecoderListener listener = this.listener.get();
        if(null != listener) {
            // Hands out the shared MediaConfig object, not a copy, so later updates show through
            // it.
            MediaInfo info = MediaConfig.getInstance().getInfo(type);
            listener.onInfo(type, info);
        }
    }

    private void notifyState(int type) {
        DecoderListener listener = this.listener.get();
        if(null != listener) {
            listener.onStateChanged(type);
        }
    }
    private void notifyFrame(int type, FrameBuffer frame) {
        DecoderListener listener = this.listener.get();
        if(null != listener) {
            listener.onFrame(type, frame);
        } else {
            // No listener: the frame is marked at stage 1, which stamps stages 1 to 4 with the
            // current time, so reportStats counts it without durations.
            TimingTracker.resetStats(frame.timing, 1);
            TimingTracker.reportStats(frame.trackType, frame.timing);
        }
    }

    public void setListener(DecoderListener listener) {
        this.listener = new WeakReference<DecoderListener>(listener);
    }
}
