/*
 * Runs a MediaCodec video decoder whose output goes into a Surface built on the RenderTarget's
 * SurfaceTexture, or as byte buffers when surface is null. configure blocks until the target has a
 * SurfaceTexture, then creates the surface and decoder before the base class continues.
 * dequeueOutput pairs each decoded output with the next Frame waiting in pendingQueue and passes
 * it downstream. When the output format changes, it rebuilds mediaInfo and sends it downstream as
 * a "setProfile" event. The decoder, surface, queue, mediaInfo and downstream fields come from
 * MediaCodecFilter.
 */
package com.lanvetix.decodertester.filter;

import android.annotation.TargetApi;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.view.Surface;

import com.lanvetix.decodertester.device.Log;
import com.lanvetix.decodertester.media.Frame;
import com.lanvetix.decodertester.media.MediaInfo;
import com.lanvetix.decodertester.media.TimingTracker;
import com.lanvetix.decodertester.player.MediaNames;
import com.lanvetix.decodertester.player.RenderTarget;
import com.lanvetix.decodertester.stats.StatsCollector;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * Video decoder <br/>
 * as well as Video render
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public final class VideoRenderer extends MediaCodecFilter {

	private RenderTarget mRenderTarget = null;

	private WeakReference<SurfaceTexture> mSurfaceTextureRef = null;

	/**
	 * Device models, matched against Build.MODEL, whose stride and slice height still enlarge the
	 * size in surface mode.
	 */
	private HashMap<String, String> mMatches = new HashMap<String, String>();

	private final Object mLock = new Object();

	public VideoRenderer(RenderTarget renderTarget) {
		mRenderTarget = renderTarget;

		mMatches.put("GT-N7100", "smdk4x12");
		mMatches.put("Hol-U10", "Hol-U10");
	}

	@Override
	protected void configure(MediaInfo info) {

		// wait for surface texture has been created.
		while (isActive() && mRenderTarget.getSurfaceTexture() == null) {
			synchronized (mLock) {
				try {
					mLock.wait(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		if (mRenderTarget.getSurfaceTexture() == null) {
			handleError(-2000);

			return;
		}

		// The texture is held weakly. Its get() is later attached to frames and resized on format
		// changes.
		mSurfaceTextureRef = new WeakReference<SurfaceTexture>(mRenderTarget.getSurfaceTexture());
		surface = new Surface(mSurfaceTextureRef.get());
		decoder = createDecoder(info, surface);

		super.configure(info);
	}

	@Override
	protected void release() {

		super.release();

		if (surface != null) {
			surface.release();
			surface = null;
		}

		mSurfaceTextureRef = null;
	}

	@Override
	protected void restartDecoder(MediaInfo info) {

		// Until more than one input has been queued, a restart does nothing. After that, pending
		// frames are flushed and the decoder is reconfigured on the same surface.
		if (inputCount > 1) {
			flushQueue();

			reconfigure(decoder, info, surface);
		}
	}

	@Override
	protected int dequeueOutput(int timeOut) {
		int ret = 0;

		// decode one frame
		int outputBufIndex = decoder.dequeueOutputBuffer(bufferInfo, timeOut * 1024);
		if (outputBufIndex >= 0) {
			// Each decoder output is paired with the next queued Frame. With none queued, the
			// output goes back to the codec unrendered and -2 is returned.
			Frame frame = pendingQueue.poll();
			if (frame == null) {
				decoder.releaseOutputBuffer(outputBufIndex, false);
				return -2;
			}

			// Indexed by the codec's buffer index, and refreshed on INFO_OUTPUT_BUFFERS_CHANGED
			// below.
			ByteBuffer outBuf = outputBuffers[outputBufIndex];

			// Narrows the buffer to the valid bytes reported in bufferInfo.
			if (outBuf != null && outBuf.remaining() != bufferInfo.size) {
				// For example, offset 0 and size 3110400 (one 1920x1088 NV12 frame) set position 0
				// and limit 3110400.
				outBuf.position(bufferInfo.offset).limit(bufferInfo.offset + bufferInfo.size);
			}

			frame.applyInfo(mediaInfo);

			++outputCount;

			TimingTracker.markStage(frame.timing, TimingTracker.ACSTAB_AFTER_DECODE);

			// In byte mode the codec buffer goes back to the codec right after downstream returns,
			// so downstream must finish with it first. In surface mode, releasing with true
			// renders onto the surface, and the frame carries the texture instead of data.
			if (surface == null) {
				frame.data = outBuf; // rendered by SurfaceRenderer

				downstream.decodeFrame(frame);

				decoder.releaseOutputBuffer(outputBufIndex, false);
			} else {
				frame.data = null;
				frame.surfaceTexture = mSurfaceTextureRef.get();

				downstream.decodeFrame(frame);

				decoder.releaseOutputBuffer(outputBufIndex, true);
			}

		} else if (MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED == outputBufIndex) {
			outputBuffers = decoder.getOutputBuffers();

			Log.debug("VideoHwDecodeFilter", "INFO_OUTPUT_BUFFERS_CHANGED. outputBufferSize:%d", outputBuffers.length);
		} else if (MediaCodec.INFO_OUTPUT_FORMAT_CHANGED == outputBufIndex) {
			MediaFormat format = decoder.getOutputFormat();

			Log.debug("VideoHwDecodeFilter", "INFO_OUTPUT_FORMAT_CHANGED: " + format);

			if (surface != null) {
				// the format is always RGBA8(8888), i.e. presented in gl texture
				mediaInfo.format = 6;
			} else {
				int color = format.getInteger(MediaFormat.KEY_COLOR_FORMAT);
				if (color == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar // NV12
						|| color == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible) {
					mediaInfo.format = 5;
				} else if (color == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) { // I420
					mediaInfo.format = 4;
				} else {
					mediaInfo.format = 5;
				}
			}

			// A missing stride or slice height reads as 0, so it never wins the maximum below.
			int stride = format.containsKey(MediaFormat.KEY_STRIDE) ? format.getInteger(MediaFormat.KEY_STRIDE) : 0;
			int sliceHeight = format.containsKey(MediaFormat.KEY_SLICE_HEIGHT) ? format.getInteger(MediaFormat.KEY_SLICE_HEIGHT) : 0;

			mediaInfo.maxWidth = format.getInteger(MediaFormat.KEY_WIDTH);
			mediaInfo.maxHeight = format.getInteger(MediaFormat.KEY_HEIGHT);

			// In byte mode, or on listed models, the maximum size grows to at least the stride and
			// slice height. For example, width 1920 with stride 2048 gives maxWidth 2048, and
			// height 1080 with slice height 1088 gives maxHeight 1088.
			if (mediaInfo.format != 6 || mMatches.containsKey(Build.MODEL)) {
				mediaInfo.maxWidth = mediaInfo.maxWidth > stride ? mediaInfo.maxWidth : stride;
				mediaInfo.maxHeight = mediaInfo.maxHeight > sliceHeight ? mediaInfo.maxHeight : sliceHeight;
			}

			// The crop rectangle is inclusive, hence the +1; for example, left 0 and right 1919
			// give width 1920. Without all four keys, the visible size equals the maximum size.
			if (format.containsKey(MediaFormat.KEY_CROP_LEFT) && format.containsKey(MediaFormat.KEY_CROP_TOP) && format.containsKey(MediaFormat.KEY_CROP_RIGHT)
					&& format.containsKey(MediaFormat.KEY_CROP_BOTTOM)) {
				mediaInfo.width = format.getInteger(MediaFormat.KEY_CROP_RIGHT) + 1 - format.getInteger(MediaFormat.KEY_CROP_LEFT);
				mediaInfo.height = format.getInteger(MediaFormat.KEY_CROP_BOTTOM) + 1 - format.getInteger(MediaFormat.KEY_CROP_TOP);
			} else {
				mediaInfo.width = mediaInfo.maxWidth;
				mediaInfo.height = mediaInfo.maxHeight;
			}

			// The area uses the padded size, for example 2048 * 1088 = 2228224.
			mediaInfo.area = (mediaInfo.maxWidth * mediaInfo.maxHeight);

			mediaInfo.bitrate = format.containsKey(MediaFormat.KEY_BIT_RATE) ? format.getInteger(MediaFormat.KEY_BIT_RATE) : 0;

			// Matches the texture's buffer size to the padded dimensions.
			if (mSurfaceTextureRef != null && mSurfaceTextureRef.get() != null) {
				mSurfaceTextureRef.get().setDefaultBufferSize(mediaInfo.maxWidth, mediaInfo.maxHeight);
			}

			// call downstream
			if (downstream != null) {
				downstream.handleEvent("setProfile", mediaInfo, false);
			}

			StatsCollector.getInstance().reportFormat(2, MediaNames.formatNames[mediaInfo.format]);
		} else {
			// Any other negative index, such as INFO_TRY_AGAIN_LATER after a timeout, yields -1. 0
			// means a frame or an info event was handled, and -2 means no Frame was waiting.
			ret = -1;
		}

		return ret;
	}

}
