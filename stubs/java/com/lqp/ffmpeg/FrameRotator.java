// Stand-in for com.lqp.ffmpeg.FrameRotator, the native 4:2:0 frame rotator. Plain Java, clockwise
// rotation by 0, 90, 180 or 270 degrees of a semi-planar frame (NV21/NV12: the camera preview
// frames its caller passes); the interleaved chroma pairs are moved as units.
package com.lqp.ffmpeg;

public class FrameRotator {

    /**
     * src is width x height; dst gets height x width for 90 and 270. Other degrees copy src.
     */
    public static void rotate(byte[] src, byte[] dst, int width, int height, int degree) {
        int lumaSize = width * height;
        if (degree != 90 && degree != 180 && degree != 270) {
            System.arraycopy(src, 0, dst, 0, lumaSize * 3 / 2);
            return;
        }
        rotatePlane(src, 0, dst, 0, width, height, 1, degree);
        rotatePlane(src, lumaSize, dst, lumaSize, width / 2, height / 2, 2, degree);
    }

    private static void rotatePlane(byte[] src, int srcOff, byte[] dst, int dstOff,
                                    int w, int h, int bytesPerPixel, int degree) {
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int to;
                if (degree == 90) {
                    to = x * h + (h - 1 - y);
                } else if (degree == 180) {
                    to = (h - 1 - y) * w + (w - 1 - x);
                } else {
                    to = (w - 1 - x) * h + y;
                }
                for (int b = 0; b < bytesPerPixel; b++) {
                    dst[dstOff + to * bytesPerPixel + b] = src[srcOff + (y * w + x) * bytesPerPixel + b];
                }
            }
        }
    }
}
