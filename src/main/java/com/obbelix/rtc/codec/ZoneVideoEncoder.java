/*
 * Chooses and starts a concrete video encoder at construction, then forwards frames, bitrate
 * changes, key-frame requests and release to it. Mode 0 tries MediaCodec and falls back to ffmpeg
 * if its start throws; mode 1 uses MediaCodec only and mode 2 uses ffmpeg only. A failure in the
 * chosen path propagates out of the constructor.
 */
package com.obbelix.rtc.codec;

import android.os.Build;

import com.obbelix.rtc.pellemex.Logger;

public class ZoneVideoEncoder {
    VideoEncoder encoder;

    /**
     * Called from the encoder's worker thread; flag is the key-frame byte for ffmpeg and the
     * buffer flags for MediaCodec.
     */
    public interface EncodeCallback {
        void onEncoded(byte[] data, int off, int len, int flag);
    }

    /***
     * @Params mode: 0-mediacodec prior, 1-mediacodec only 2-ffmpeg only
     * */
    public ZoneVideoEncoder
    (int mode, int src_fmt, int src_w, int src_h, int degree, int dst_w, int dst_h,
     int fps, int bitrate, int codec_type, int key_frame_interval,
     EncodeCallback cb) throws Exception {
        // Modes outside 0 to 2 and negative rotations are rejected before any encoder is created.
        if (mode < 0 || mode > 2) {
            throw new Exception("ZoneVideoEncoder init failed, mode error: " + mode);
        }
        if (degree < 0) {
            throw new Exception("degree must be >= 0");
        }
        Logger.verbose("rtclog", String.format("create ZoneVideoEncoder params: mode:%d, srcFmt:%d, srcW:%d, srcH:%d, degree:%d, dstW:%d, dstH:%d, fps:%d, bitrate:%d, keyFrameInterval:%d",
                mode,
                src_fmt,
                src_w, src_h, degree,
                dst_w, dst_h,
                fps, bitrate, key_frame_interval));
        VideoEncoder _encoder = null;
        // MediaCodec is not available below API 16, so any mode is forced to ffmpeg there.
        if (Build.VERSION.SDK_INT < 16) {
            mode = 2;
            Logger.error("VideoEncoder", "only ffmpeg codec avaliable, use it");
        }

        if (mode == 0) {
            try {
                _encoder = new MediaCodecEncoder(src_fmt, src_w, src_h, degree, dst_w, dst_h, fps, bitrate, codec_type, key_frame_interval, cb);
                _encoder.start();
                encoder = _encoder;
            } catch (Exception e1) {
                Logger.error("rtclog", "try MediaCodec failed: " + e1);
                try {
                    _encoder = new FfmpegEncoder(src_fmt, src_w, src_h, degree, dst_w, dst_h, fps, bitrate, codec_type, key_frame_interval, cb);
                    _encoder.start();
                    encoder = _encoder;
                } catch (Exception e2) {
                    Logger.error("rtclog", "try FfmpegEncoder after MediaCodec failed: " + e2);
                    // Both encoders failed, and the ffmpeg error is rethrown, so the constructor
                    // does not complete.
                    throw e2;
                }
            }
        } else if (mode == 1) {
            _encoder = new MediaCodecEncoder(src_fmt, src_w, src_h, degree, dst_w, dst_h, fps, bitrate, codec_type, key_frame_interval, cb);
            _encoder.start();
            encoder = _encoder;
        } else if (mode == 2) {
            _encoder = new FfmpegEncoder(src_fmt, src_w, src_h, degree, dst_w, dst_h, fps, bitrate, codec_type, key_frame_interval, cb);
            _encoder.start();
            encoder = _encoder;
        }
    }

    public void encodeFrame(byte[] data) {
        if (null != encoder) {
            encoder.encodeFrame(data);
        }
    }

    public int setBitrate(int bitrate) {
        // Returns -1 when the encoder's codec has been stopped, otherwise the subclass's own
        // result.
        return null == encoder ? -1 : encoder.setBitrate(bitrate);
    }

    public void requestKeyFrame() {
        if (null != encoder) {
            encoder.requestKeyFrame();
        }
    }

    public void release() {
        if (null != encoder) {
            encoder.release();
        }
    }
}
