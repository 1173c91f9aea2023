// Stand-in for com.lqp.ffmpeg.SwScale, the native (ffmpeg libswscale) pixel-format converter and
// scaler. Plain Java: nearest-neighbour scaling between I420, NV12, NV21 and RGBA with BT.601
// conversion. Buffers are packed (no row padding).
package com.lqp.ffmpeg;

public class SwScale {
    private static final int FMT_I420 = 1;
    private static final int FMT_NV12 = 2;
    private static final int FMT_NV21 = 3;
    private static final int FMT_RGBA = 4;

    private int srcWidth, srcHeight, srcFormat;
    private int dstWidth, dstHeight, dstFormat;
    private boolean ready;

    /**
     * Returns 0 on success, -1 for a non-positive size or an unknown format.
     */
    public int init(int srcWidth, int srcHeight, int srcFormat, int dstWidth, int dstHeight, int dstFormat) {
        if (srcWidth <= 0 || srcHeight <= 0 || dstWidth <= 0 || dstHeight <= 0
                || !isKnown(srcFormat) || !isKnown(dstFormat)) {
            return -1;
        }
        this.srcWidth = srcWidth;
        this.srcHeight = srcHeight;
        this.srcFormat = srcFormat;
        this.dstWidth = dstWidth;
        this.dstHeight = dstHeight;
        this.dstFormat = dstFormat;
        ready = true;
        return 0;
    }

    /**
     * Converts one frame. Returns 0, or -1 when not initialised or a buffer is too small.
     */
    public int scale(byte[] src, byte[] dst) {
        if (!ready || src.length < getBufferSize(srcFormat, srcWidth, srcHeight, 1)
                || dst.length < getBufferSize(dstFormat, dstWidth, dstHeight, 1)) {
            return -1;
        }
        if (dstFormat == FMT_RGBA) {
            for (int y = 0; y < dstHeight; y++) {
                int sy = y * srcHeight / dstHeight;
                for (int x = 0; x < dstWidth; x++) {
                    int sx = x * srcWidth / dstWidth;
                    int d = (y * dstWidth + x) * 4;
                    if (srcFormat == FMT_RGBA) {
                        System.arraycopy(src, (sy * srcWidth + sx) * 4, dst, d, 4);
                    } else {
                        int c = (luma(src, sx, sy) & 0xff) - 16;
                        int u = (chroma(src, sx, sy, true) & 0xff) - 128;
                        int v = (chroma(src, sx, sy, false) & 0xff) - 128;
                        dst[d] = clamp((298 * c + 409 * v + 128) >> 8);
                        dst[d + 1] = clamp((298 * c - 100 * u - 208 * v + 128) >> 8);
                        dst[d + 2] = clamp((298 * c + 516 * u + 128) >> 8);
                        dst[d + 3] = (byte) 0xff;
                    }
                }
            }
            return 0;
        }
        for (int y = 0; y < dstHeight; y++) {
            int sy = y * srcHeight / dstHeight;
            for (int x = 0; x < dstWidth; x++) {
                dst[y * dstWidth + x] = luma(src, x * srcWidth / dstWidth, sy);
            }
        }
        int cw = (dstWidth + 1) / 2;
        int ch = (dstHeight + 1) / 2;
        int base = dstWidth * dstHeight;
        for (int cy = 0; cy < ch; cy++) {
            int sy = Math.min(cy * 2 * srcHeight / dstHeight, srcHeight - 1);
            for (int cx = 0; cx < cw; cx++) {
                int sx = Math.min(cx * 2 * srcWidth / dstWidth, srcWidth - 1);
                byte u = chroma(src, sx, sy, true);
                byte v = chroma(src, sx, sy, false);
                if (dstFormat == FMT_I420) {
                    dst[base + cy * cw + cx] = u;
                    dst[base + cw * ch + cy * cw + cx] = v;
                } else {
                    int i = base + cy * cw * 2 + cx * 2;
                    dst[i] = (dstFormat == FMT_NV12) ? u : v;
                    dst[i + 1] = (dstFormat == FMT_NV12) ? v : u;
                }
            }
        }
        return 0;
    }

    public void release() {
        ready = false;
    }

    /**
     * Bytes of one frame; each row (and each chroma row) is padded up to a multiple of align.
     * For the 4:2:0 formats with align 1 and even sizes this is width * height * 3 / 2.
     */
    public static int getBufferSize(int format, int width, int height, int align) {
        int a = Math.max(align, 1);
        int cw = (width + 1) / 2;
        int ch = (height + 1) / 2;
        switch (format) {
            case FMT_I420:
                return alignUp(width, a) * height + 2 * alignUp(cw, a) * ch;
            case FMT_NV12:
            case FMT_NV21:
                return alignUp(width, a) * height + alignUp(cw * 2, a) * ch;
            case FMT_RGBA:
                return alignUp(width * 4, a) * height;
            default:
                return -1;
        }
    }

    private static int alignUp(int value, int align) {
        return (value + align - 1) / align * align;
    }

    private static boolean isKnown(int format) {
        return format >= FMT_I420 && format <= FMT_RGBA;
    }

    private static byte clamp(int value) {
        return (byte) Math.max(0, Math.min(255, value));
    }

    private byte luma(byte[] src, int x, int y) {
        if (srcFormat != FMT_RGBA) {
            return src[y * srcWidth + x];
        }
        int p = (y * srcWidth + x) * 4;
        int r = src[p] & 0xff, g = src[p + 1] & 0xff, b = src[p + 2] & 0xff;
        return (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
    }

    private byte chroma(byte[] src, int x, int y, boolean wantU) {
        if (srcFormat == FMT_RGBA) {
            int p = (y * srcWidth + x) * 4;
            int r = src[p] & 0xff, g = src[p + 1] & 0xff, b = src[p + 2] & 0xff;
            return wantU ? (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128)
                    : (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
        }
        int cw = (srcWidth + 1) / 2;
        int ch = (srcHeight + 1) / 2;
        int base = srcWidth * srcHeight;
        if (srcFormat == FMT_I420) {
            return src[base + (wantU ? 0 : cw * ch) + (y / 2) * cw + x / 2];
        }
        int i = base + (y / 2) * cw * 2 + (x / 2) * 2;
        boolean uFirst = (srcFormat == FMT_NV12);
        return src[(wantU == uFirst) ? i : i + 1];
    }
}
