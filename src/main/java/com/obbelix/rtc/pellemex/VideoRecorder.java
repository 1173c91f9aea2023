/*
 * Captures camera preview frames, encodes them with a ZoneVideoEncoder and passes each non-empty
 * encoded chunk to the sdk. startRecord checks the surface and calls openCamera. openCamera opens
 * the front camera, or the default camera if that fails, then uses choosePreviewSize to pick a
 * preview size and frame rate. It then starts one of two paths: a plain preview that feeds NV21
 * callback buffers to the encoder, or a GL preview that applies LUT and color filters and feeds
 * rendered frames to the encoder. The camera, renderer and encoder fields are shared between
 * control calls and the camera and GL callbacks, which copy the field to a local before using it.
 * updateSize restarts the encoder with a new output size and rotation, and stopRecord tears
 * everything down.
 */
package com.obbelix.rtc.pellemex;

import android.content.res.Resources;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;

import com.lqp.ffmpeg.SwScale;
import com.obbelix.rtc.codec.ZoneVideoEncoder;
import com.obbelix.rtc.gl.ColorFilter;
import com.obbelix.rtc.gl.FrameListener;
import com.obbelix.rtc.gl.GlPreviewRenderer;
import com.obbelix.rtc.gl.GlRenderer;
import com.obbelix.rtc.gl.LutFilter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * 该文件提供了视频编码管理器，配置Camera的相关参数，并且实施编码操作
 */
public class VideoRecorder {

    /**
     * selectPreset walks these in order, so they must stay sorted by ascending maxWidth. The last
     * two arguments are kilobytes per second, which QualityPreset turns into bits per second.
     */
    static QualityPreset[] presets = new QualityPreset[]{
            new QualityPreset(160, 6, 8),
            new QualityPreset(320, 5, 12),
            new QualityPreset(640, 32, 80),
    };

    /**
     * Volatile because the GL frame-available callback and the surface callback read it, while
     * startGlPreview replaces it and releaseCamera sets it to null.
     */
    volatile GlPreviewRenderer renderer;
    private final int defaultFps = 6;
    private ObbelixPellemexSdk sdk;
    private StreamConfig config;
    /**
     * Output size before rotation, passed to every new encoder; updateSize changes it.
     */
    private int outWidth, outHeight;
    private final int fps;
    private Camera camera;
    /**
     * -1 means no camera has been opened yet, and -2 means an open is in progress or failed. Any
     * other value is the Camera.CameraInfo facing constant, which computeDisplayRotation also
     * passes to Camera.getCameraInfo as the camera id.
     */
    private volatile int cameraFacing = -1;
    /**
     * 320x240 is only the size asked for on the first open; openCamera overwrites it with the
     * chosen supported size, which then becomes the encoder input size and the GL frame listener
     * size.
     */
    private int previewWidth = 320, previewHeight = 240;
    private ZoneVideoEncoder encoder;
    private GlRenderer glRenderer;
    private boolean useOpenGl = false;
    private QualityPreset preset;
    private int degree;
    /**
     * Stored only after a preview path starts without throwing; startRecord reads it to fill its
     * report.
     */
    private CodecParams codecParams;
    // Forwards surface size changes to the GL preview renderer.
    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {

        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            Logger.verbose("surfaceChanged", String.format("sv, (w,h)->(%d,%d)", width, height));
            // Null until the GL path has started, and again after releaseCamera.
            if (renderer != null)
                renderer.setSurfaceSize(width, height);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {

        }
    };

    /**
     * The preset is fixed here from the unrotated width: for example 480 picks the 640 entry,
     * since 480 is larger than 160 and 320.
     */
    public VideoRecorder(ObbelixPellemexSdk sdk, int width_before_rotated, int height_before_rotated, int fps) {
        this.sdk = sdk;
        config = sdk.getPolicy();
        outWidth = width_before_rotated;
        outHeight = height_before_rotated;
        this.fps = fps;
        preset = selectPreset(width_before_rotated);
    }

    /**
     * Maps the cameraFacing sentinels and facing constants to readable text.
     */
    public String getCameraStatus() {
        if (cameraFacing == -1)
            return "Not Open";
        if (cameraFacing == -2)
            return "Open Failed";
        if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            return "Front Camera";
        if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK)
            return "Back Camera";
        return "Unknown Camera";
    }

    /**
     * Returns the first preset whose maxWidth is at least the width, so 320 gives the middle
     * entry. Widths above 640 fall back to the last, largest preset.
     */
    private QualityPreset selectPreset(int width) {
        for (QualityPreset p : presets)
            if (width <= p.maxWidth)
                return p;
        return presets[presets.length - 1];
    }

    public int getBitrate() {
        return preset.bitrate;
    }

    public int getMaxBitrate() {
        return preset.maxBitrate;
    }

    /**
     * Releases any current encoder first, so at most one encoder is held at a time. Format 3 is
     * used by the plain preview path and 4 by the GL path.
     */
    private void startEncoder(int inWidth, int inHeight, int rotation,
                              int format) throws Exception {
        stopEncoder();
        encoder = new ZoneVideoEncoder(config.encodeMode, format, inWidth,
                inHeight, rotation, outWidth, outHeight, fps, preset.bitrate,
                config.encodeCodec, 6, new ZoneVideoEncoder.EncodeCallback() {
                    @Override
                    public void onEncoded(byte[] data, int off, int len,
                                          int flag) {
                        // Empty outputs are dropped; each chunk is sent from offset 0 with the
                        // encoder's flag.
                        if (len > 0)
                            sdk.sendVideoData(0, flag, config.encodeCodec, data,
                                    0, len);
                    }
                });
    }

    private void stopEncoder() {
        if (encoder != null) {
            encoder.release();
            encoder = null;
        }
    }

    /**
     * Fills codecParam with the display rotation, a supported preview size and a frame rate. The
     * camera's supported sizes are tried in ascending width order.
     */
    private void choosePreviewSize(Camera camera, CodecParams codecParam,
                                   int orientation) {
        codecParam.degree = computeDisplayRotation(orientation);
        int widthB = 0;
        int heightB = 0;
        float minDW = Float.MAX_VALUE;
        int widthD = 0;
        int heightD = 0;

        int query_width, query_height;
        // True for 0 and 180. For 90 or 270 the requested size is swapped, so 320x240 is queried
        // as 240x320.
        if ((codecParam.degree / 90) % 2 == 0) {
            query_width = previewWidth;
            query_height = previewHeight;
        } else {
            query_width = previewHeight;
            query_height = previewWidth;
        }

        Camera.Parameters params = camera.getParameters();
        List<Camera.Size> supportSizes = new ArrayList<Camera.Size>(
                params.getSupportedPreviewSizes());
        // Orders by width only; Collections.sort is stable, so sizes with equal width keep the
        // camera's order.
        Collections.sort(supportSizes, new Comparator() {
            @Override
            public int compare(Object x, Object y) {
                return compareSizes((Camera.Size) x, (Camera.Size) y);
            }

            public int compareSizes(Camera.Size a, Camera.Size b) {
                if (a.width < b.width)
                    return -1;
                else if (a.width > b.width)
                    return 1;
                return 0;
            }
        });

        for (int i = 0; i < supportSizes.size(); ++i) {
            Camera.Size sz = supportSizes.get(i);
            Logger.verbose(
                    "VideoRecorder",
                    String.format("[%d]-preview size, w: %d, h: %d", i, sz.width,
                            sz.height));
        }

        // Best solution: Same size setting with video capture.
        for (Camera.Size sz : supportSizes) {
            if (sz.width == query_width && sz.height == query_height) {
                widthB = sz.width;
                heightB = sz.height;
                break;
            }
        }
        // NextBest solution: the first larger size with nearly the same aspect ratio,
        // else the one most similar to our aspect ratio.
        float qRatio = (float) query_width / query_height;
        // Only runs when there is no exact match. One pass both looks for the first wider size
        // whose aspect ratio is within 0.05 of the query and tracks the size with the closest
        // ratio. For a 320x240 query (ratio 1.333), 640x480 qualifies but 352x288 (ratio 1.222)
        // does not.
        if (widthB == 0) {
            for (Camera.Size sz : supportSizes) {
                float sRatio = (float) sz.width / sz.height;
                float dRatio = Math.abs(qRatio - sRatio);
                if (sz.width > query_width && dRatio < 0.05) {
                    widthB = sz.width;
                    heightB = sz.height;
                    break;
                }
                if (dRatio < minDW) {
                    minDW = dRatio;
                    widthD = sz.width;
                    heightD = sz.height;
                }
            }
        }
        // If the supported list were empty, both candidates stay 0 and a 0x0 size is chosen.
        int w, h;
        if (widthB != 0) {
            w = widthB;
            h = heightB;
        } else {
            w = widthD;
            h = heightD;
        }
        codecParam.previewWidth = w;
        codecParam.previewHeight = h;

        int[] range = new int[2];
        params.getPreviewFpsRange(range);
        int minFps = fps;
        int fps1000 = minFps * 1000;
        // The range from getPreviewFpsRange is in thousandths of a frame per second. For fps 6 and
        // a range of 15000 to 30000, 6000 is out of range, so the rate becomes 15.
        boolean rft = fps1000 >= range[0] && fps1000 <= range[1];

        if (!rft) {
            minFps = range[0] / 1000;
            Log.i("VideoRecorder", "startRecordInternal minFps:"
                    + minFps);
        }
        codecParam.fps = minFps;
    }

    /**
     * Plain path: the encoder gets raw NV21 preview frames at the preview size, along with the
     * display rotation so it can rotate them itself.
     */
    private void startPreview(final Camera camera, SurfaceHolder holder,
                              CodecParams codecParam) throws Exception {
        this.degree = codecParam.degree;

        startEncoder(codecParam.previewWidth, codecParam.previewHeight,
                codecParam.degree, 3);
        // Only one callback buffer is queued, so while a frame is being encoded the camera has no
        // free buffer and skips new frames.
        byte[] buf = new byte[SwScale.getBufferSize(3,
                codecParam.previewWidth, codecParam.previewHeight,
                1)];
        this.camera.setDisplayOrientation(codecParam.degree);
        this.camera.setPreviewDisplay(holder);
        this.camera.addCallbackBuffer(buf);
        this.camera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera2) {
                ZoneVideoEncoder encoder2 = encoder;
                if (encoder2 != null)
                    encoder2.encodeFrame(data);
                // Hands the buffer back to the camera; without this, no callbacks arrive after the
                // first frame.
                camera2.addCallbackBuffer(data);
            }
        });
        this.camera.startPreview();
    }

    /**
     * GL path: the encoder takes frames from the renderer's frame listener at the chosen preview
     * size, with rotation 0 and format 4. The camera preview is started later, in
     * PreviewRenderer.onSurfaceCreated, not here.
     */
    private void startGlPreview(final Camera camera, SurfaceHolder holder,
                                CodecParams codecParam) throws Exception {
        int mPreviewWidth = codecParam.previewWidth;
        int mPreviewHeight = codecParam.previewHeight;
        this.camera.setDisplayOrientation(codecParam.degree);

        startEncoder(previewWidth, previewHeight, 0, 4);

        PreviewRenderer renderer = new PreviewRenderer(mPreviewWidth, mPreviewHeight);
        glRenderer = renderer;

        Resources resources = sdk.getContext().getResources();

        this.renderer = new GlPreviewRenderer(sdk.getContext());
        LutFilter filter = new LutFilter(resources);
        filter.setLookupImage("lookup/purity.png");
        // openglIntensity is a percentage, so 50 gives 0.5.
        filter.setIntensity(1.0f * config.openglIntensity / 100);
        this.renderer.addFilter(filter);

        ColorFilter colorFilter = new ColorFilter(sdk.getContext().getResources());
        colorFilter.setLevel(config.openglFlag);
        // Filters are added in order, LUT first and then the color filter.
        this.renderer.addFilter(colorFilter);

        Rect rect = holder.getSurfaceFrame();
        this.renderer.setSurfaceHolder(holder);

        this.renderer.setRenderer(glRenderer);
        // Starts from the surface's current frame size; surfaceCallback forwards later size
        // changes.
        this.renderer.setSurfaceSize(rect.width(), rect.height());
        this.renderer.setFrameListener(previewWidth, previewHeight, new FrameListener() {
            @Override
            public void onFrame(byte[] buffer, long timestamp) {
                ZoneVideoEncoder encoder2 = encoder;
                if (encoder2 != null) {
                    encoder2.encodeFrame(buffer);
                }
            }
        });

        // Removing first keeps the callback from being registered twice when the preview is
        // restarted on the same holder.
        holder.removeCallback(surfaceCallback);
        holder.addCallback(surfaceCallback);
        this.renderer.start();
    }

    /**
     * Releases any earlier camera and renderer before opening. Returns false only if both open
     * attempts fail, leaving cameraFacing at -2. Exceptions from setting parameters or starting a
     * preview propagate to startRecord, which releases the camera.
     */
    private boolean openCamera(SurfaceHolder holder, int orientation)
            throws Exception {
        releaseCamera();
        cameraFacing = -2;
        try {
            this.camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
            cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        } catch (RuntimeException e) {
            // Open the rear camera if device only has rear camera.
            Logger.verbose(
                    "VideoRecorder",
                    "!!!Camera.open(CAMERA_FACING_FRONT) exception:"
                            + e.getMessage());
            try {
                // Camera.open() with no id opens the first back-facing camera.
                this.camera = Camera.open();
                cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
            } catch (Exception e2) {
                Logger.verbose("VideoRecorder",
                        "!!!Camera.open() exception:" + e2.getMessage());
                return false;
            }
        }

        CodecParams codecParam = new CodecParams();
        choosePreviewSize(this.camera, codecParam, orientation);
        // These fields are replaced by the chosen size, so later encoder restarts and the GL frame
        // size use it.
        previewWidth = codecParam.previewWidth;
        previewHeight = codecParam.previewHeight;
        Camera.Parameters params = this.camera.getParameters();
        Logger.verbose("VideoRecorder", "startRecord orientation="
                + orientation + ", codecParam=" + codecParam);
        params.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
        params.setPreviewSize(codecParam.previewWidth,
                codecParam.previewHeight);
        params.setPreviewFrameRate(codecParam.fps);
        params.setPreviewFormat(ImageFormat.NV21);

        this.camera.setParameters(params);
        // The beauty setting selects the path and is remembered so updateSize restarts the encoder
        // the same way.
        useOpenGl = config.enableBeauty;
        Logger.verbose("VideoRecorder", "yttest useOpenGl:" + useOpenGl);
        if (useOpenGl) {
            startGlPreview(this.camera, holder, codecParam);
        } else
            startPreview(this.camera, holder, codecParam);

        // Save code param for future use.
        codecParams = codecParam;
        return true;
    }

    /**
     * The surface must exist and be valid, or this throws before the camera is touched. Event 104
     * is reported with status 1 if openCamera threw, and with 0 otherwise, including when it
     * returned false. The exception is then rethrown.
     */
    public boolean startRecord(SurfaceHolder holder, int orientation)
            throws Exception {
        boolean ret = false;
        boolean hasExceptionException = false;
        String excpetionMsg = null;

        if (holder.getSurface() == null) {
            Logger.error("lqp", "holder.getSurface() == null");
            throw new Exception("holder.getSurface() == null");
        }
        if (!holder.getSurface().isValid()) {
            Logger.error("lqp", "startRecord: surface is not valid");
            throw new Exception("surface is not valid");
        }

        try {
            ret = openCamera(holder, orientation);
        } catch (Exception e) {
            hasExceptionException = true;
            excpetionMsg = e.getMessage();
            releaseCamera();
            throw e;
        } finally {
            // Runs on both the normal return and the rethrow. The message is included only on
            // failure, and the size fields only once codecParams has been set.
            HashMap<String, Object> map = new LinkedHashMap<String, Object>();
            // Report the camera open result.
            if (excpetionMsg != null)
                map.put("msg", excpetionMsg);
            if (codecParams != null) {
                map.put("outWidth", outWidth);
                map.put("outHeight", outHeight);
                map.put("fps", codecParams.fps);
                map.put("degree", codecParams.degree);
                map.put("previewWidth", codecParams.previewWidth);
                map.put("previewHeight", codecParams.previewHeight);
            }
            if (!hasExceptionException)
                sdk.reportEvent(104, 0, 0, map);
            else
                sdk.reportEvent(104, 1, 0, map);
        }

        return ret;
    }

    /**
     * Returns -1 when no encoder is running; otherwise returns what the encoder returns.
     */
    public int setBitrate(int rate) {
        ZoneVideoEncoder e = encoder;

        return (e != null) ? e.setBitrate(rate) : -1;
    }

    public void requestKeyFrame() {
        if (encoder != null)
            encoder.requestKeyFrame();
    }

    /**
     * Needs an open camera. Only the rotation and output size change: the preview size is reused
     * and the preset is not chosen again. The GL path still passes rotation 0 to the encoder.
     */
    public void updateSize(int width, int height, int orientation)
            throws Exception {
        outWidth = width;
        outHeight = height;
        degree = computeDisplayRotation(orientation);
        camera.setDisplayOrientation(degree);
        if (useOpenGl) {
            startEncoder(previewWidth, previewHeight, 0, 4);
        } else
            startEncoder(previewWidth, previewHeight, degree, 3);
    }

    /**
     * Releases the renderer before the camera. Failures in stopPreview or release are only logged,
     * and the field is cleared either way. The encoder and cameraFacing are left alone.
     */
    private void releaseCamera() {
        if (renderer != null) {
            renderer.release();
            renderer = null;
        }
        if (this.camera != null) {
            try {
                this.camera.stopPreview();
                this.camera.release();
            } catch (Exception e) {
                Logger.verbose("VideoRecorder", "!!!closeCamera exception:"
                        + e.getMessage());
            }
            this.camera = null;
        }
    }

    /**
     * Releases the camera before the encoder, then reports event 105.
     */
    public void stopRecord() {
        releaseCamera();
        stopEncoder();
        sdk.reportEvent(105, 0, 0, null);
    }

    /**
     * Turns the rotation index 0 to 3 into degrees and combines it with the camera's mounting
     * orientation. Front camera, orientation 270, index 1: (90 + 270) % 360 = 0, and (360 - 0) %
     * 360 = 0. Back camera, orientation 90, index 0: (90 - 0 + 360) % 360 = 90.
     */
    private int computeDisplayRotation(int rotation) {
        int degrees = 0;
        Camera.CameraInfo camInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraFacing, camInfo);
        switch (rotation) {
            case 1:
                degrees = 90;
                break;
            case 2:
                degrees = 180;
                break;
            case 3:
                degrees = 270;
                break;
            default:
                degrees = 0;
        }
        if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            return (360 - (degrees + camInfo.orientation) % 360) % 360;
        else
            return (camInfo.orientation - degrees + 360) % 360;
    }

    /**
     * Written by choosePreviewSize and read by both preview paths and by startRecord's report.
     */
    private static class CodecParams {
        int degree;
        int previewWidth, previewHeight, fps;

        public String toString() {
            return String
                    .format("degree: %s, pW: %s, pH: %s, fps: %s", degree,
                            previewWidth, previewHeight, fps);
        }
    }

    /**
     * Only onSurfaceCreated does any work. It reads the outer camera and renderer fields and runs
     * only if a camera is open.
     */
    private class PreviewRenderer implements GlRenderer {
        private int width;
        private int height;

        public PreviewRenderer(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            if (camera != null) {
                renderer.setPreviewSize(width, height);

                try {
                    // Sends camera frames to the renderer's texture, and each new frame asks the
                    // renderer to draw. If binding throws IOException, the stack trace is printed
                    // and the preview is still started.
                    camera.setPreviewTexture(renderer.getSurfaceTexture());
                    renderer.getSurfaceTexture().setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                        @Override
                        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                            // A local copy, because releaseCamera may set the field to null on
                            // another thread.
                            GlPreviewRenderer cameraRenderer2 = renderer;
                            if (cameraRenderer2 != null)
                                cameraRenderer2.requestRender();
                        }
                    });
                } catch (IOException e1) {
                    e1.printStackTrace();
                }

                camera.startPreview();
            }
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {

        }

        @Override
        public void onDrawFrame(GL10 gl) {

        }

        @Override
        public void onRelease() {

        }
    }

    private static class QualityPreset {
        int maxWidth, bitrate, maxBitrate;

        public QualityPreset(int width, int rateKBytes, int maxRateKBytes) {
            maxWidth = width;
            // For example, the middle preset's 5 gives 5 * 1024 * 8 = 40960.
            bitrate = rateKBytes * 1024 * 8;
            maxBitrate = maxRateKBytes * 1024 * 8;
        }
    }
}
