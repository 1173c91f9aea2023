/*
 * Encodes video in software through the native ffmpeg bindings. start builds a scaler from the
 * rotated source size to format 1 at the target size, initializes the native encoder, sizes a
 * conversion buffer and launches a worker thread. The worker takes frames that the base class's
 * encodeFrame queued, scales each into the shared conversion buffer, encodes it and passes
 * non-empty output to the callback with its key-frame flag. Bitrate changes and key-frame requests
 * go straight to the native encoder, and stopCodec frees it after the base class has stopped the
 * thread.
 */
package com.obbelix.rtc.codec;

import com.lqp.ffmpeg.Encoder;
import com.lqp.ffmpeg.SwScale;
import com.obbelix.rtc.pellemex.Logger;

import java.util.concurrent.TimeUnit;

public class FfmpegEncoder extends VideoEncoder {
    private static final String TAG = FfmpegEncoder.class.getSimpleName();
    private Encoder ffmpegEncoder;

    public FfmpegEncoder(int srcFormat, int srcWidth, int srcHeight, int degree, int dstWidth, int dstHeight, int frameRate, int bitrate, int codecType, int keyFrameInterval, ZoneVideoEncoder.EncodeCallback callback) {
        super(srcFormat, srcWidth, srcHeight, degree, dstWidth, dstHeight, frameRate, bitrate, codecType, keyFrameInterval, callback);
    }

    @Override
    public void start() throws Exception {
        pixelFormat = 1;
        scaler = new SwScale();
        if (0 != scaler.init(width, height, srcFormat, dstWidth, dstHeight, pixelFormat)) {
            Logger.error("rtclog", "initScale failed");
            scaler.release();
            throw new Exception("initScale failed");
        }

        // prepare ffmpeg encoder
        ffmpegEncoder = new Encoder();
        // If the encoder fails to initialize, the scaler created above is released here so that no
        // native scaler is left behind when start throws.
        if (0 != ffmpegEncoder.init(dstWidth, dstHeight, pixelFormat, frameRate, bitrate, keyFrameInterval)) {
            scaler.release();
            throw new Exception("init_encoder");
        }
        int bufferSize = SwScale.getBufferSize(pixelFormat, dstWidth, dstHeight, 1);
        Logger.verbose("rtclog", "FfmpegEncoder create convert buffer, size: " + bufferSize);
        convertBuffer = new byte[bufferSize];

        // start thread
        running.set(true);
        encodeThread = new Thread(encodeLoop);
        encodeThread.setName("Videoencoder-ffmpeg");
        encodeThread.start();
    }

    /**
     * Runs on the encode thread until release clears running; the 50 ms poll timeout bounds how
     * long release waits at its join.
     */
    private Runnable encodeLoop = new Runnable() {
        // A one-byte out parameter that the native encoder fills on each call; a value of 1 marks
        // a key frame, and the byte is passed on to the callback as its flag.
        private byte[] keyFrameFlag = new byte[1];

        @Override
        public void run() {
            int key_frame_count = 0;
            // The output array has the conversion buffer's size and is reused for every frame, so
            // a callback that keeps the bytes must copy them before it returns.
            byte[] out_buffer = new byte[convertBuffer.length];
            int len = 0;
            while (running.get()) {
                Frame frame = null;
                try {
                    frame = frameQueue.poll(50, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (frame != null) {
                    long t = System.currentTimeMillis();
                    scaler.scale(frame.data.array(), convertBuffer);
                    recycleFrame(frame);
                    t = System.currentTimeMillis();
                    len = ffmpegEncoder.encode(frame.timestampMs, convertBuffer, out_buffer, keyFrameFlag);

                    if (len > 0) {
                        byte valid = keyFrameFlag[0];
                        if (valid == 1) {
                            key_frame_count++;
                            // Logs only every tenth key frame to keep the log short.
                            if (key_frame_count % 10 == 0) {
                                Logger.verbose(TAG, "ffmpeg get key frame");
                            }
                        }
                        callback.onEncoded(out_buffer, 0, len, valid);
                    }
                }
            }
        }
    };

    @Override
    protected void stopCodec() {
        if (ffmpegEncoder != null) {
            ffmpegEncoder.release();
            ffmpegEncoder = null;
        }
    }

    @Override
    protected int setBitrate(int bitrate) {
        // Returns -1 before start or after stopCodec, otherwise the native encoder's own result.
        return null == ffmpegEncoder ? -1 : ffmpegEncoder.setBitrate(bitrate);
    }

    @Override
    protected void requestKeyFrame() {
        if (null != ffmpegEncoder) {
            ffmpegEncoder.requestKeyFrame();
        }
    }
}
