package com.obbelix.rtc.gl;

import android.opengl.Matrix;

/**
 * Holds no constants and serves only as a namespace for static matrix helpers.
 */
public enum MatrixUtils {
    ;


    /**
     * Returns an identity matrix - useful as a starting point for
     * future transformations.
     *
     * @return float[16] containing identity matrix data
     */
    public static float[] identityMatrix() {
        // Column-major layout as used by android.opengl.Matrix, so indices 0, 5, 10 and 15 form
        // the diagonal.
        float[] result = new float[16];

        result[0] = 1.0f;
        result[1] = 0.0f;
        result[2] = 0.0f;
        result[3] = 0.0f;
        result[4] = 0.0f;
        result[5] = 1.0f;
        result[6] = 0.0f;
        result[7] = 0.0f;
        result[8] = 0.0f;
        result[9] = 0.0f;
        result[10] = 1.0f;
        result[11] = 0.0f;
        result[12] = 0.0f;
        result[13] = 0.0f;
        result[14] = 0.0f;
        result[15] = 1.0f;

        return result;
    }

    /**
     * Transform the matrix so the image is flipped/mirrored
     *
     * @param m
     *            The matrix to translate
     * @param flipHorizontal
     * @param flipVertical
     * @return The translated matrix
     */
    public static float[] flipMatrix(float[] m, boolean flipHorizontal,
            boolean flipVertical) {
        // Modifies m in place and returns the same array, so callers sharing it see the flip.
        if (flipHorizontal || flipVertical) {
            Matrix.scaleM(m, 0, (flipHorizontal ? -1f : 1f),
                    (flipVertical ? -1f : 1f), 1f);
        }
        return m;
    }

    /**
     * Computes the orthographic view matrix that places the video on the
     * surface according to the scaling type. Does nothing if any size is
     * not positive.
     *
     * @param m
     *            Receives the resulting matrix
     * @param scalingType
     *            How the video is scaled on the surface (0 to 4)
     * @param xPixelWidth
     *            Width of the video in pixel
     * @param xPixelHeight
     *            Height of the video in pixel
     * @param widthPx
     *            Width of surface
     * @param heightPx
     *            Height of surface
     */
    public static void computeViewMatrix(float[] m,int scalingType,
            final int xPixelWidth, final int xPixelHeight,
            final int widthPx, final int heightPx) {
        // A zero size would divide by zero in the ratios below, so the call leaves m unchanged
        // instead.
        if (heightPx <= 0 || widthPx <= 0 || xPixelHeight <= 0
                || xPixelWidth <= 0) {
            return;
        }

        float[] projection = new float[16];
        float[] camera = new float[16];

        // Type 0 stretches the video to the full surface, but the code then falls through and any
        // type whose switch case is missing keeps this projection.
        if (scalingType == 0){
            Matrix.orthoM(projection, 0, -1, 1, -1, 1, 1,
                    3);
            Matrix.setLookAtM(camera, 0, 0, 0, 1f, 0f, 0f, 0f, 0f, 1.0f, 0.0f);
            Matrix.multiplyMM(m, 0, projection, 0, camera, 0);

        }

        // Example: a 1280x720 video gives videoRatio 1.78, and on a 1080x1920 surface surfaceRatio
        // is 0.56.
        float surfaceRatio = (float) widthPx / heightPx;
        float videoRatio = (float) xPixelWidth / xPixelHeight;

        // A video wider than the surface uses the first switch, otherwise the second switch runs.
        if (videoRatio > surfaceRatio) {
            switch (scalingType){
                case 1:
                    Matrix.orthoM(projection, 0, -surfaceRatio / videoRatio, surfaceRatio/videoRatio, -1f, 1f, 1, 3);
                    break;
                case 2:
                    Matrix.orthoM(projection, 0, -1f, 1f, -videoRatio
                            / surfaceRatio, videoRatio / surfaceRatio, 1, 3);
                    break;
                case 3:
                    // Types 3 and 4 pin the scaled video to one edge instead of centring it,
                    // because the range is shifted rather than symmetric around zero.
                    Matrix.orthoM(projection, 0, -1f, 1f, 1f - 2*videoRatio  / (surfaceRatio), 1f, 1, 3);
                    break;
                case 4:
                    Matrix.orthoM(projection, 0, -1f, 1f, -1f, 2 *videoRatio / (surfaceRatio) - 1f, 1, 3);
                    break;
            }

        } else {
            switch (scalingType){
                case 1:
                    Matrix.orthoM(projection, 0, -1f, 1f, -videoRatio / surfaceRatio,
                            videoRatio / surfaceRatio, 1, 3);
                    break;
                case 2:
                    Matrix.orthoM(projection, 0, -surfaceRatio / videoRatio, surfaceRatio / videoRatio, -1f, 1f, 1, 3);
                    break;
                case 3:
                    Matrix.orthoM(projection, 0, -1f, 2f *surfaceRatio / videoRatio - 1f, -1f, 1f, 1, 3);
                    break;
                case 4:
                    Matrix.orthoM(projection, 0, 1f - 2f*surfaceRatio / videoRatio, 1f, -1f,1f, 1, 3);
                    break;
            }


        }
        // The camera sits at z=1 looking at the origin, so the near and far planes 1 and 3 keep
        // the z=0 quad visible.
        Matrix.setLookAtM(camera, 0, 0, 0, 1f, 0f, 0f, 0f, 0f, 1.0f, 0.0f);
        Matrix.multiplyMM(m, 0, projection, 0, camera, 0);
    }

}
