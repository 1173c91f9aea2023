/*
 * Encodes video with a hardware MediaCodec encoder, using input and output ByteBuffers. start
 * picks H.264 or HEVC, matches the scaler's pixel format to the color format that MediaCodecUtil
 * reports, configures the encoder and a scaler, then launches a worker thread. The worker moves
 * queued frames through the scaler into codec input buffers and drains the encoded output. It
 * keeps the codec config buffer so it can prepend it to key frames before each result goes to the
 * callback. Key-frame requests only set a flag here, and the worker applies it with its next
 * queued frame.
 */
package com.obbelix.rtc.codec;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;

import com.lqp.ffmpeg.SwScale;
import com.obbelix.rtc.MediaCodecUtil;
import com.obbelix.rtc.pellemex.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;

@SuppressLint("NewApi")
public class MediaCodecEncoder extends VideoEncoder {
    private MediaCodec codec;
    private MediaCodec.BufferInfo bufferInfo;
    private boolean keyFrameRequested = false;

    public MediaCodecEncoder(int src_fmt, int src_w, int src_h, int degree, int dst_w, int dst_h,
                             int fps,
                             int bitrate, int codec_type, int key_frame_interval,
                             ZoneVideoEncoder.EncodeCallback cb) {
        super(src_fmt, src_w, src_h, degree, dst_w, dst_h, fps, bitrate, codec_type, key_frame_interval, cb);
    }

    @Override
    public void start() throws IOException {
        // Does nothing if a codec already exists, so a second start leaves the running encoder as
        // it is.
        if (codec == null) {
            String mime_type = "video/avc";
            // A codecType of 1 selects HEVC; 0 and any other value keep H.264.
            if (codecType == 0) {
                mime_type = "video/avc";
            } else if (codecType == 1) {
                mime_type = "video/hevc";
            }
            int colorformat = MediaCodecUtil.getColorFormat(mime_type);
            // Semi-planar maps to scaler format 2 and planar to format 1; any other color format
            // leaves pixelFormat unchanged, and the scaler and the buffer size then use that
            // earlier value.
            switch (colorformat) {
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                    pixelFormat = 2;
                    break;
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                    pixelFormat = 1;
                    break;
                default:
                    break;
            }

            Logger.verbose("codecdbg", "mime_type:" + mime_type + " colorformat :" + colorformat);
            codec = MediaCodec.createEncoderByType(mime_type);
            MediaFormat format = MediaFormat.createVideoFormat(mime_type, dstWidth, dstHeight);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorformat);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
            format.setInteger("capture-rate", frameRate);
            format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, keyFrameInterval);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();

            // Sized only after pixelFormat is chosen, because the buffer must hold one frame at
            // the target size in the scaler's output format.
            int bufferSize = SwScale.getBufferSize(pixelFormat, dstWidth, dstHeight, 1);
            Logger.verbose("rtclog", "MediaCodecEncoder create convert buffer, size: " + bufferSize);
            convertBuffer = new byte[bufferSize];
            scaler = new SwScale();
            // A scaler failure releases the codec and fails start, so mode 0 falls back to ffmpeg.
            if (0 != scaler.init(width, height, srcFormat, dstWidth, dstHeight, pixelFormat)) {
                Logger.error("rtclog", "initScale failed");
                scaler.release();
                scaler = null;
                codec.release();
                codec = null;
                throw new IOException("initScale failed");
            }
            // Set only once the codec and the scaler are both ready, so stopCodec, which checks
            // it, does nothing after a start that threw.
            bufferInfo = new MediaCodec.BufferInfo();
            running.set(true);
            encodeThread = new Thread(encodeLoop);
            encodeThread.setName("Videoencoder-mediacodec");
            encodeThread.start();
        }
    }


    private Runnable encodeLoop = new Runnable() {
        @Override
        public void run() {
            byte[] pps_sps = new byte[0];
            ByteBuffer[] inputBuffers = codec.getInputBuffers();
            ByteBuffer[] outputBuffers = codec.getOutputBuffers();
            while (running.get()) {
                // Input is requested only while a frame is waiting; otherwise the loop goes
                // straight to output, whose 50 ms wait paces the loop and lets release's join
                // finish.
                if (frameQueue.size() > 0) {
                    int inputBufferIndex = codec.dequeueInputBuffer(50000);
                    if (inputBufferIndex >= 0) {
                        Frame in_frame = frameQueue.poll();
                        byte[] frame = null;
                        if (null != scaler) {
                            scaler.scale(in_frame.data.array(), convertBuffer);
                            frame = convertBuffer;
                        }

                        ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                        inputBuffer.put(frame);
                        // flip sets the limit to the bytes just written, and that limit is the
                        // size passed to queueInputBuffer.
                        inputBuffer.flip();
                        // The sync-frame request is sent just before this frame is queued, and the
                        // flag is then cleared, so each request leads to one setParameters call.
                        if (keyFrameRequested) {
                            Logger.verbose("codecdbg", "Encode requestKeyFrame is true");
                            Bundle bundle = new Bundle();
                            bundle.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
                            codec.setParameters(bundle);
                            keyFrameRequested = false;
                        }
                        codec.queueInputBuffer(inputBufferIndex, 0, inputBuffer.limit(), in_frame.timestampMs, 0);
                        // The frame goes back to the pool once its bytes have been scaled into
                        // convertBuffer and copied into the codec.
                        recycleFrame(in_frame);
                    }
                }

                int outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 50000);
                if (outputBufferIndex >= 0) {
                    ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
                    byte[] outData = null;
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        // keep the codec config to prepend it to every key frame
                        if (bufferInfo.size != pps_sps.length) {
                            // Reallocated only when the config size changes, so that get fills the
                            // array exactly.
                            pps_sps = new byte[bufferInfo.size];
                        }
                        outputBuffer.get(pps_sps);
                        continue;
                    } else if (bufferInfo.flags == MediaCodec.BUFFER_FLAG_SYNC_FRAME) {
                        outData = new byte[pps_sps.length + bufferInfo.size];
                        System.arraycopy(pps_sps, 0, outData, 0, pps_sps.length);
                        outputBuffer.position(bufferInfo.offset);
                        outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
                        outputBuffer.get(outData, pps_sps.length, bufferInfo.size);
                        Logger.verbose("codecdbg", "mediacodec get key frame " + bufferInfo.flags);
                        callback.onEncoded(outData, 0, outData.length, bufferInfo.flags);
                    } else {
                        // Each output is copied into a new array, so the callback may keep it
                        // after it returns.
                        outData = new byte[bufferInfo.size];
                        outputBuffer.position(bufferInfo.offset);
                        outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
                        outputBuffer.get(outData, 0, bufferInfo.size);
                        callback.onEncoded(outData, 0, outData.length, bufferInfo.flags);
                    }
                    // false, because the encoder was configured without an output surface and
                    // there is nothing to render.
                    codec.releaseOutputBuffer(outputBufferIndex, false);
                }
            }
        }
    };

    @Override
    protected void stopCodec() {
        if (bufferInfo != null) {
            // release joins the worker before it calls this method, so the worker no longer
            // touches the codec when it is stopped here.
            encodeThread = null;
            codec.stop();
            codec.release();
            codec = null;
            bufferInfo = null;
        }
    }

    @Override
    protected int setBitrate(int bitrate) {
        // Returns -1 before start or after stopCodec; otherwise the new rate is applied to the
        // running codec and 0 is returned.
        if (null == codec) {
            return -1;
        }
        Bundle bitrateBundle = new Bundle();
        bitrateBundle.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bitrate);
        codec.setParameters(bitrateBundle);
        return 0;
    }

    @Override
    protected void requestKeyFrame() {
        // Only sets the flag; the worker sends the request with the next input frame it queues.
        keyFrameRequested = true;
    }

}
