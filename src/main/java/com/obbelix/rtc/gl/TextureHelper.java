/*
 * Creates empty 2D textures with fixed filtering and edge clamping, and makes a texture the color
 * target of a framebuffer. generateTextures fills textureData from offset with max new texture
 * names, gives each width×height storage with pixelType as both internal format and format, and
 * leaves GL_TEXTURE_2D unbound on return. attachFramebufferTexture leaves the framebuffer bound,
 * so drawing goes into the texture until unbindFramebuffer restores the default target. As with
 * any GLES20 call, these need a current GL context on the calling thread.
 */
package com.obbelix.rtc.gl;

import android.opengl.GLES20;

public enum TextureHelper {
    /**
     * The empty constant list makes this enum a holder of static helpers that can never be
     * instantiated.
     */
    ;

    /**
     * 设置当前绑定纹理的过滤方式与环绕方式（纹理过滤，texture filtering）。
     */
    public static void setTextureParameters() {
        // 缩小过滤
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        // 放大过滤
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // 水平方向边缘截取
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        // 垂直方向边缘截取
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    /**
     *
     * @param max           生成纹理对象个数
     * @param textureData   存放纹理句柄
     * @param offset        纹理句柄数组的起始偏移
     * @param pixelType     纹理格式
     * @param width
     * @param height
     */
    public static void generateTextures(int max, int[] textureData, int offset, int pixelType, int width, int height) {
        // 纹理数量，存放纹理句柄的数组，数组偏移
        GLES20.glGenTextures(max, textureData, offset);
        // 循环生成纹理
        for (int i = 0; i < max; i++) {
            // 绑定纹理句柄
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureData[offset + i]);
            // 生成纹理
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, pixelType, width, height, 0, pixelType, GLES20.GL_UNSIGNED_BYTE, null);
            //设置纹理参数
            setTextureParameters();
        }
        //解绑某个纹理句柄，后续操作针对默认纹理
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /**
     * The framebuffer stays bound after return and writes into level 0 of texture, so callers pair
     * this with unbindFramebuffer.
     */
    public static void attachFramebufferTexture(int frameBuffer, int texture) {
        // 绑定frame buffer
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
        // 绑定 frame buffer texture
        GLES20.glFramebufferTexture2D(
                GLES20.GL_FRAMEBUFFER,
                GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D,
                texture,
                0
        );
    }

    /**
     * Binding name 0 sends later drawing back to the default framebuffer.
     */
    public static void unbindFramebuffer() {
        // 解绑 frame buffer
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }
}
