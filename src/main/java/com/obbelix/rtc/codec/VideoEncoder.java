/*
 * Holds the settings and the input side shared by the encoder subclasses. encodeFrame rotates each
 * frame when degree is non-zero and throttles frames to the target rate in one-second windows. It
 * copies each admitted frame into a pooled buffer and offers it to a bounded queue that the
 * subclass's worker thread drains. release stops that thread first, then calls the subclass's
 * stopCodec and frees the queue, the pool and the scaler.
 */
package com.obbelix.rtc.codec;

import com.lqp.ffmpeg.FrameRotator;
import com.lqp.ffmpeg.SwScale;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class VideoEncoder {
    /**
     * One queued input frame: its bytes and its capture time in milliseconds.
     */
    static class Frame {
        ByteBuffer data;
        long timestampMs;
    }

    protected int pixelFormat;
    protected int srcFormat;
    protected int srcWidth;
    protected int srcHeight;
    protected int degree;
    /**
     * The source size after rotation; the subclasses build their scalers from these values.
     */
    protected int width;
    protected int height;
    protected byte[] rotateBuffer;
    protected int dstWidth;
    protected int dstHeight;
    protected int frameRate;
    protected int bitrate;
    protected int codecType;
    protected int keyFrameInterval;
    protected ZoneVideoEncoder.EncodeCallback callback;
    protected int frameIntervalMs;
    protected Thread encodeThread;
    protected SwScale scaler;
    protected byte[] convertBuffer;
    private List<Frame> framePool = new LinkedList<>();
    /**
     * Holds at most 50 frames; offer drops a frame when the queue is full instead of blocking the
     * caller.
     */
    protected BlockingQueue<Frame> frameQueue = new LinkedBlockingQueue<Frame>(50);
    protected AtomicBoolean running = new AtomicBoolean();
    long windowStartTimeMs = 0L;
    long lastFrameTimeMs = 0L;
    int framesInWindow = 0;
    int sentInWindow = 0;

    public abstract void start() throws Exception;

    public VideoEncoder(
            int src_fmt, int src_w, int src_h, int degree,
            int dst_w, int dst_h, int fps,
            int bitrate,
            int codec_type,
            int key_frame_interval,
            ZoneVideoEncoder.EncodeCallback cb
    ) {
        this.srcFormat = src_fmt;
        this.srcWidth = src_w;
        this.srcHeight = src_h;
        this.degree = degree;
        // Odd multiples of 90 swap the sides: 90 gives 90/90 % 2 = 1, so 640x480 becomes 480x640,
        // while 180 gives 2 and keeps 640x480.
        if(degree/90 % 2 == 0){
            this.width = src_w;
            this.height = src_h;
        }else{
            this.width = src_h;
            this.height = src_w;
        }
        if (degree != 0) {
            // Holds w*h*3/2 bytes, for example 460800 for a 640x480 source.
            rotateBuffer = new byte[src_h * src_w * 3 / 2];
        }
        this.dstWidth = dst_w;
        this.dstHeight = dst_h;
        this.frameRate = fps;
        this.bitrate = bitrate;
        this.codecType = codec_type;
        this.keyFrameInterval = key_frame_interval;

        this.callback = cb;
        // Integer division, so an fps of 0 throws ArithmeticException here.
        this.frameIntervalMs = 1000 / fps;
    }

    /**
     * Takes the first pooled frame whose capacity is at least size, or allocates a new one; clear
     * resets position and limit so that put starts at 0.
     */
    protected Frame obtainFrame(int size) {
        int index = 0;
        Frame frame = null;
        synchronized (framePool) {
            if (framePool.size() > 0) {
                for (index = 0; index < framePool.size(); index++) {
                    Frame tmp = framePool.get(index);
                    if (tmp.data.capacity() >= size) {
                        framePool.remove(index);
                        frame = tmp;
                        break;
                    }
                }
            }
        }
        if (frame == null) {
            frame = new Frame();
            frame.data = ByteBuffer.allocate(size);
        }
        frame.data.clear();
        return frame;
    }

    protected void recycleFrame(Frame frame) {
        synchronized (framePool) {
            // The pool is capped at 30; a frame beyond that is left to the garbage collector.
            if (framePool.size() < 30) {
                frame.data.clear();
                framePool.add(frame);
            }
        }
    }

    public void release() {
        running.set(false);
        if (encodeThread != null) {
            // Joins until the thread has ended, retrying after an interrupt; the workers' 50 ms
            // waits let them notice that running was cleared.
            while (encodeThread.isAlive()) {
                try {
                    encodeThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // Codec teardown runs only after the worker has exited, so the worker and the teardown
        // never use the codec at the same time.
        stopCodec();
        frameQueue.clear();
        framePool.clear();
        if (null != scaler) {
            scaler.release();
            scaler = null;
        }
    }

    public void encodeFrame(byte[] data) {
        ++framesInWindow;
        byte[] input = data;
        if (degree != 0) {
            input = rotateBuffer;
            FrameRotator.rotate(data, rotateBuffer, srcWidth, srcHeight, degree);
        }
        long timeMs = System.currentTimeMillis();
        // frames allowed so far in the current one-second window at the target frame rate
        int expectedFrames = (int) (timeMs - windowStartTimeMs) * 100 / 1000 * frameRate / 100 + 1;
        if (sentInWindow < expectedFrames) {
            ++sentInWindow;
            lastFrameTimeMs = timeMs;
            Frame frame = obtainFrame(input.length);
            frame.timestampMs = timeMs;
            frame.data.put(input);
            frame.data.flip();
            frameQueue.offer(frame);
        }

        // The window starts at the first call and restarts at the current time once more than 1000
        // ms have passed, with both counters reset.
        if (windowStartTimeMs == 0) {
            windowStartTimeMs = System.currentTimeMillis();
        } else if ((windowStartTimeMs + 1 * 1000) < timeMs) {
            long time_len = (timeMs - windowStartTimeMs);
            windowStartTimeMs = timeMs;
            framesInWindow = 0;
            sentInWindow = 0;
        }
    }

    protected abstract int setBitrate(int bitrate);

    protected abstract void stopCodec();

    protected abstract void requestKeyFrame();
}
