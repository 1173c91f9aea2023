/*
 * Shows one remote video stream by feeding frames that native code pushes through the jnicb_
 * methods into a hardware MediaCodecDecoder bound to a SurfaceView's surface. The decoder is
 * created on the first frame that arrives while the surface is valid. It is torn down when the
 * surface is destroyed or a new frame size is reported, and the next frame then rebuilds it. A
 * copy of the latest frame with a nonzero flag is kept so that a break in the sequence can be
 * bridged by re-sending it as a key frame. Decoder access is serialized on lock, and size changes
 * reach the listener on the main looper.
 */
package com.obbelix.rtc.pellemex;

import android.media.MediaCodec;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.obbelix.rtc.DontProguard;
import com.obbelix.rtc.codec.MediaCodecDecoder;

import java.util.Arrays;

public class VideoPlayer implements SurfaceHolder.Callback {

    private final String tag = VideoPlayer.class.getSimpleName();

    /**
     * Packs two ids: the low 32 bits are shown as uid and the high 32 bits as pic in
     * getDisplayName.
     */
    private long uid;

    private boolean muted = false;
    private float volume = 1.0f;

    private SurfaceView surfaceView;

    private int width;
    private int height;

    private MediaCodecDecoder decoder;
    private SizeListener sizeListener;

    private Handler handler = new Handler(Looper.getMainLooper());
    private Object lock = new Object();
    private String cachedName;

    private boolean hardDecode = true;
    /**
     * Incremented on every incoming frame, dropped ones included, and used as that frame's
     * sequence number.
     */
    private int frameCount = 0;
    /**
     * -1 after any decoder reset, so the next frame's sequence never equals lastSeq + 1 unless it
     * is the very first frame.
     */
    private int lastSeq = -1;

    PendingFrame pendingFrame;

    public interface SizeListener {
        void onSizeChanged(VideoPlayer player, int width, int height);
    }

    public VideoPlayer(long uid) {
        this.uid = uid;
    }

    public long getUid() {
        return uid;
    }

    /**
     * For uid 0x0000000200000007 this yields "VideoPlayer[uid:7-pic:2]".
     */
    public String getDisplayName() {
        return cachedName == null
                ? String.format("VideoPlayer[uid:%d-pic:%d]", (int) uid, (int) (uid >> 32))
                : cachedName;
    }

    public void setMuteAndVolume(boolean muted, float volume) {
        this.muted = muted;
        this.volume = volume;
    }

    public boolean isMuted() {
        return muted;
    }

    public float getVolume() {
        return volume;
    }

    /**
     * Detaches from the old holder so that its destruction no longer stops the decoder.
     * surfaceView must be non-null, because its holder is used right away.
     */
    public void setSurfaceView(SurfaceView surfaceView) {
        if (this.surfaceView != null) {
            this.surfaceView.getHolder().removeCallback(this);
        }
        this.surfaceView = surfaceView;
        this.surfaceView.getHolder().addCallback(this);
    }

    public SurfaceView getSurfaceView() {
        return surfaceView;
    }

    @DontProguard
    public Surface jnicb_getSurface() {
        // Requires setSurfaceView to have been called, or surfaceView is null here.
        return surfaceView.getHolder().getSurface();
    }

    public void setSizeListener(SizeListener listener) {
        sizeListener = listener;
    }


    private boolean isSurfaceReady() {
        // Also depends on surfaceView being set, since jnicb_onDecodeData calls this before
        // creating a decoder.
        Surface surface = surfaceView.getHolder().getSurface();
        return surface != null && surface.isValid();
    }

    private void stopHardDecode() {
        Logger.info(tag, "stopHardDecode called");
        // Held so that teardown cannot interleave with a decode in progress. Resetting lastSeq
        // forces the next non-flagged frame through the cached-frame path.
        synchronized (lock) {
            if (decoder != null) {
                decoder.stop();
                decoder = null;
                lastSeq = -1;
            }
        }
    }

    @DontProguard
    public void jnicb_onSizeChanged(final int width, final int height) {
        Logger.error(tag, "onSizeChanged: w: " + width + ", h: " + height + ", uid: " + (int) uid);
        // Stored before the decoder is stopped, so the size is already current when the next frame
        // rebuilds the decoder.
        this.width = width;
        this.height = height;
        // Posted to the main looper because this callback runs on the caller's thread, and the
        // listener may touch views.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (sizeListener != null) {
                    sizeListener.onSizeChanged(VideoPlayer.this, width, height);
                }
            }
        });

        // Dropping the decoder makes the next frame build a fresh one for the new dimensions.
        stopHardDecode();
    }

    @DontProguard
    public void jnicb_onDataInit(int width, int height) {
    }

    // On a gap in the sequence with a non-key frame, replay the last cached key frame instead
    private void writeFrame(int seq, byte[] data, int length, int flag) {
        // After a reset with frameCount at 40, a frame with flag 0 has seq 40, not 0, so the
        // cached frame is decoded instead and lastSeq becomes its older sequence. Each later
        // flag-0 frame then takes this path again until a flagged frame arrives. If no frame is
        // cached, nothing is decoded.
        if (seq != lastSeq + 1 && flag == 0) {
            if (pendingFrame != null) {
                decoder.decode(pendingFrame.data, pendingFrame.data.length, MediaCodec.BUFFER_FLAG_KEY_FRAME);
                lastSeq = pendingFrame.sequence;
            }
        } else {
            decoder.decode(data, length, flag);
            lastSeq = seq;
        }
    }

    @DontProguard
    public void jnicb_onDecodeData(byte[] data, int length, int flag) {
        frameCount++;
        // Caches the first flagged frame before decoding, so a gap inside this same call already
        // has something to replay.
        if (pendingFrame == null && flag != 0) {
            pendingFrame = new PendingFrame(data, length, flag, frameCount);
        }

        synchronized (lock) {
            if (decoder != null) {
                if (decoder.isOpen()) {
                    writeFrame(frameCount, data, length, flag);
                } else {
                    // A decoder that has closed is discarded here and replaced by the block below
                    // within the same call.
                    decoder = null;
                    lastSeq = -1;
                }
            }

            if (decoder == null && isSurfaceReady()) {
                // This local shadows the field; if it fails to open, the frame is dropped and
                // creation is retried on the next frame.
                MediaCodecDecoder decoder = new MediaCodecDecoder(surfaceView.getHolder().getSurface());
                if (decoder.isOpen()) {
                    this.decoder = decoder;
                    writeFrame(frameCount, data, length, flag);
                }
            }
        }

        // Every flagged frame replaces the cache after it is decoded.
        if (flag != 0) {
            pendingFrame = new PendingFrame(data, length, flag, frameCount);
        }
    }

    public boolean getHardDecode() {
        return hardDecode;
    }

    public void setHardDecode(boolean hardDecode) {
        this.hardDecode = hardDecode;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stopHardDecode();
    }

    /**
     * Owns a trimmed copy of length bytes, so later reuse of the caller's buffer cannot change the
     * cached frame.
     */
    static class PendingFrame {
        byte[]  data;
        int     flags;
        int     sequence;

        PendingFrame(byte[] data, int length, int flags, int sequence) {
            this.data = Arrays.copyOf(data, length);
            this.flags = flags;
            this.sequence = sequence;
        }
    }
}
