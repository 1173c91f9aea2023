// Stand-in for com.lqp.ffmpeg.Encoder, the native (x264) H.264 encoder. It does not compress: each
// frame gives one packet of a 12-byte header followed by the frame's luma plane, which fits the
// caller's output buffer (one raw 4:2:0 frame). Header: 'L' 'Q' 'P', key flag, width and height
// (2 bytes each, big-endian), low 32 bits of the timestamp in ms (big-endian).
package com.lqp.ffmpeg;

public class Encoder {
    private static final int HEADER_SIZE = 12;

    private int width, height, gop;
    private long frameCount;
    private volatile boolean keyFrameRequested;
    private boolean ready;

    /**
     * pixFmt must be a 4:2:0 format (1 I420, 2 NV12, 3 NV21). gop is the key-frame interval in
     * frames; 0 or less means only the first frame is a key frame. Returns 0, or -1 on bad input.
     */
    public int init(int width, int height, int pixFmt, int fps, int bitrate, int gop) {
        if (width <= 0 || height <= 0 || pixFmt < 1 || pixFmt > 3 || fps <= 0 || bitrate <= 0) {
            return -1;
        }
        this.width = width;
        this.height = height;
        this.gop = gop;
        frameCount = 0;
        keyFrameRequested = false;
        ready = true;
        return 0;
    }

    /**
     * Writes one packet into out and returns its length, or -1 when not initialised or a buffer
     * is too small. keyFrame[0] is set to 1 for a key frame, else 0.
     */
    public int encode(long timestampMs, byte[] in, byte[] out, byte[] keyFrame) {
        int lumaSize = width * height;
        if (!ready || in.length < lumaSize || out.length < HEADER_SIZE + lumaSize) {
            return -1;
        }
        boolean key = frameCount == 0 || keyFrameRequested || (gop > 0 && frameCount % gop == 0);
        keyFrameRequested = false;
        frameCount++;
        out[0] = 'L';
        out[1] = 'Q';
        out[2] = 'P';
        out[3] = (byte) (key ? 1 : 0);
        out[4] = (byte) (width >> 8);
        out[5] = (byte) width;
        out[6] = (byte) (height >> 8);
        out[7] = (byte) height;
        out[8] = (byte) (timestampMs >> 24);
        out[9] = (byte) (timestampMs >> 16);
        out[10] = (byte) (timestampMs >> 8);
        out[11] = (byte) timestampMs;
        System.arraycopy(in, 0, out, HEADER_SIZE, lumaSize);
        keyFrame[0] = (byte) (key ? 1 : 0);
        return HEADER_SIZE + lumaSize;
    }

    /**
     * Returns 0, or -1 when not initialised or the rate is not positive.
     */
    public int setBitrate(int bitrate) {
        return (ready && bitrate > 0) ? 0 : -1;
    }

    /**
     * The next encoded frame becomes a key frame.
     */
    public void requestKeyFrame() {
        keyFrameRequested = true;
    }

    public void release() {
        ready = false;
    }
}
