/*
 * Decodes an H.264 stream with Android's MediaCodec and renders it straight onto a Surface. The
 * constructor opens a 160x120, 15 fps decoder at once. decode copies each packet into an input
 * buffer, retrying with output draining in between, then renders every ready output buffer. An
 * IllegalStateException while decoding stops and releases the codec, after which isOpen is false
 * and decode does nothing until open is called again.
 */
package com.obbelix.rtc.codec;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import com.obbelix.rtc.pellemex.Logger;

import java.nio.ByteBuffer;

public class MediaCodecDecoder {
    private MediaCodec codec;
    private final int inputTimeoutUs;
    private final int initFlag;
    private final String tag;
    private long frameIndex;
    private String mimeType;
    private Surface surface;
    private int width;
    private int height;
    private int frameRate;

    public MediaCodecDecoder(Surface surface) {
        inputTimeoutUs = 10;
        initFlag = 1;
        tag = "MediaCodecDecode";
        mimeType = "video/avc";
        width = 160;
        height = 120;
        frameRate = 15;
        if (surface == null) {
            Log.e(tag, "ERROR SurfaceHolder is null");
        }
        this.surface = surface;
        // A null or invalid surface leaves the codec closed, so callers learn the outcome from
        // isOpen, not from the constructor.
        open(width, height, frameRate, surface);
    }

    public boolean isOpen() {
        return this.codec != null;
    }

    /**
     * Only the first length bytes are queued, always from offset 0; flags is ignored.
     */
    public void decode(byte[] bitstream, int length, int flags) {
        addFrame(bitstream, 0, length);
    }

    public boolean open(int width, int height, int frame_rate, Surface surface) {
        frameRate = frame_rate;
        if (surface == null) {
            Logger.verbose(tag, "ERROR openDecode error for the surface is null");
            return false;
        }
        boolean flag = false;
        try {
            codec = MediaCodec.createDecoderByType(mimeType);
            MediaFormat format = MediaFormat.createVideoFormat(mimeType, width, height);
            // With an invalid surface the field is cleared, so isOpen reports false and open
            // returns false.
            if (!surface.isValid()) {
                codec = null;
            } else {
                this.codec.configure(format, surface, null, 0);
                codec.start();
                flag = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * Renders every ready output buffer to the surface. INFO_TRY_AGAIN_LATER means no buffer ready;
     * the format and buffer-set changes hold no frame.
     */
    private void drainOutput() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int index = codec.dequeueOutputBuffer(info, 1);
        while (index != MediaCodec.INFO_TRY_AGAIN_LATER) {
            if (index != MediaCodec.INFO_OUTPUT_FORMAT_CHANGED && index != MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                codec.releaseOutputBuffer(index, true);
                index = codec.dequeueOutputBuffer(info, 0);
            }
            // Stop on any status, so a draining pass never blocks beyond its first 1 us wait.
            if (index < 0) {
                break;
            }
        }
    }

    private boolean queueInput(byte[] packet, int offset, int packetLength) {
        boolean flag = true;
        ByteBuffer[] buffers = codec.getInputBuffers();
        // Waits at most 10 us for a free input buffer; a miss returns false so that addFrame can
        // drain output to free a buffer and retry.
        int index = codec.dequeueInputBuffer(inputTimeoutUs);
        if (index >= 0) {
            long presentationTimeUs = frameIndex * 1000000L / frameRate;
            ByteBuffer buffer = buffers[index];
            buffer.clear();
            buffer.put(packet, offset, packetLength);
            codec.queueInputBuffer(index, 0, packetLength, 0, 0);
            // Counts queued packets only; a packet that found no buffer does not advance it.
            frameIndex = frameIndex + 1;
        } else {
            flag = false;
        }
        return flag;
    }

    private void addFrame(byte[] packet, int offset, int packetLength) {
        if (codec != null) {
            try {
                int retryCount = 3;
                // Up to three attempts, with a drain after each failure: retryCount goes from 3 to
                // 2, 1 and 0, and the loop exits at 0, so a packet that fails all three is
                // dropped.
                do {
                    retryCount--;
                    if (queueInput(packet, offset, packetLength)) {
                        break;
                    }
                    drainOutput();
                } while (retryCount > 0);

                // Drains once more after the attempts so that frames decoded from this packet are
                // rendered now, not at the next decode call.
                drainOutput();
            } catch (IllegalStateException e) {
                Logger.error(tag, "mediaCodec failed IllegalStateException when addFrame");
                stop();
            }
        }
    }

    public void stop() {
        if (codec != null) {
            try {
                MediaCodec decodeHandle = codec;
                // The field is cleared before stop and release, so isOpen turns false and later
                // decode calls skip the codec even if stop throws.
                codec = null;
                decodeHandle.stop();
                decodeHandle.release();
            } catch (IllegalStateException e) {
                Logger.error(tag, "stopDecoder failed IllegalStateException when stopDecoder");
            }
        }
    }
}
