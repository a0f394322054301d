/*
 * Per-frame record filled in two steps: fillFrom takes track, flags, payload size and early
 * timestamps from a FrameBuffer, and applyInfo takes format and geometry from a MediaInfo.
 * splitPlanes then copies the data into separate plane buffers using that format and planeSize.
 * reset returns every public field to its default and clears the timing record in place, so an
 * instance can be reused.
 */
package com.lanvetix.decodertester.media;

import android.graphics.SurfaceTexture;

import java.nio.ByteBuffer;

/***
 * 封装的视频帧数据、相关信息
 * 由接口直接调用的类
 */
public final class Frame {
    private int index = -1;

    public int format = 0;

    public int trackType = 0;
    public int bitrate = 0;
    public int width = 0;
    public int height = 0;

    public int profile = 0;
    public int planeOffset = 0;
    public int stride = 0;
    public int planeSize = 0;

    public ByteBuffer data = null;
    public SurfaceTexture surfaceTexture = null;

    /**
     * Each frame owns its own record; reset clears it in place rather than replacing it.
     */
    public TimingTracker.TimingRecord timing = new TimingTracker.TimingRecord();

    private Frame(int id) {
        this.index = id;
    }

    public static Frame create(int id) {
        return new Frame(id);
    }

    public void reset() {
        this.trackType  = 0;
        this.format  = 0;
        this.width     = 0;
        this.bitrate   = 0;
        this.profile   = 0;
        this.height    = 0;
        this.stride    = 0;
        this.planeOffset   = 0;
        this.planeSize = 0;
        this.data      = null;
        this.surfaceTexture = null;
        this.timing.clear();
    }

    /***
     * 从FrameBuffer复制帧信息
     * @param frame
     */
    public void fillFrom(FrameBuffer frame) {
        // frame.data must not be null, because count is its limit, the payload size. Only the PTS
        // and before-decode stamps are copied; later stages keep their old values.
        this.trackType = frame.trackType;
        this.timing.flags = frame.flags;
        this.timing.count = frame.data.limit();
        this.timing.timestamps[TimingTracker.ACSTAB_FRAME_PTS] = frame.timing.timestamps[TimingTracker.ACSTAB_FRAME_PTS];
        this.timing.timestamps[TimingTracker.ACSTAB_BEFORE_DECODE] = frame.timing.timestamps[TimingTracker.ACSTAB_BEFORE_DECODE];
    }

    /***
     * 提取相关信息
     * @param info
     */
    public void applyInfo(MediaInfo info) {
        // planeSize comes from info.area, which MediaInfo.copyFrom sets to maxWidth * maxHeight
        // when none was given, e.g. 1280 x 720 gives 921600. splitPlanes uses it as the Y plane
        // length.
        this.format = info.format;
        this.bitrate = info.bitrate;
        this.width = info.width;
        this.height = info.height;
        this.profile = info.profile;
        this.planeOffset = info.maxHeight;
        this.stride = info.maxWidth;
        this.planeSize = info.area;
    }

    /***
     * 拆分出不同平面的buffer
     * @param dst
     */
    public void splitPlanes(ByteBuffer[] dst) {
        // data must hold every plane being read and each dst buffer must have room, or put throws.
        // The Y plane is always copied; data's position and limit are left moved, and each filled
        // dst is flipped ready for reading.
        int offset = 0;
        int sizeY = planeSize;
        // Y
        dst[0].clear();
        data.position(0).limit(sizeY);
        dst[0].put(data).flip();

        // Three-plane case: planeSize 1000 gives Y at bytes 0 to 999, U at 1000 to 1249 and V at
        // 1250 to 1499, each chroma plane a quarter of Y.
        if (format == 4 && dst.length == 3) {
            int sizeU =planeSize >> 2;

            // U
            offset = sizeY;
            dst[1].clear();
            data.position(offset).limit(offset + sizeU);
            dst[1].put(data).flip();

            // V
            offset = offset + sizeU;
            dst[2].clear();
            data.position(offset).limit(offset + sizeU);
            dst[2].put(data).flip();
        } else if (format == 5 && dst.length >= 2) {
            int sizeU = planeSize >> 1;

            // UV
            offset = sizeY;
            dst[1].clear();
            data.position(offset).limit(offset + sizeU);
            dst[1].put(data).flip();
        }
    }
}
