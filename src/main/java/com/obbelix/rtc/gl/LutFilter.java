/*
 * Grades colours on the GPU with a lookup image. onInit loads the image from the assets into a
 * second texture. Each onDraw binds that texture on unit 1 and sets the blend intensity that the
 * fragment shader uses. onRelease deletes the texture. A lookupTexture of 0 means no lookup is
 * loaded.
 */
package com.obbelix.rtc.gl;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.obbelix.rtc.pellemex.Logger;

import java.io.IOException;
import java.io.InputStream;

/**
 * Color grading through a 512x512 lookup image from the assets (an 8x8 grid of 64x64 tiles:
 * red across a tile, green down it, blue across the tiles), mixed with the input by the
 * intensity. Without a loadable lookup image the input passes unchanged.
 */
public class LutFilter extends GlFilter {
    /**
     * Blue picks two neighbouring tiles, and the result blends them by its fraction. For example,
     * blue 0.5 gives 31.5, so tile 31 at (7,3) and tile 32 at (0,4) each weigh 0.5. inTile maps
     * red and green from 0..1 onto texel centres 0.5/512 .. 0.125-0.5/512, so a sample never
     * reaches into a neighbouring tile.
     */
    private static final String LUT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform sampler2D uTexture;\n" +
            "uniform sampler2D uLookup;\n" +
            "uniform float uIntensity;\n" +
            "void main() {\n" +
            "    vec4 color = texture2D(uTexture, vTexCoord);\n" +
            "    float blue = color.b * 63.0;\n" +
            "    vec2 tile1 = vec2(mod(floor(blue), 8.0), floor(floor(blue) / 8.0));\n" +
            "    vec2 tile2 = vec2(mod(ceil(blue), 8.0), floor(ceil(blue) / 8.0));\n" +
            "    vec2 inTile = 0.5 / 512.0 + (0.125 - 1.0 / 512.0) * color.rg;\n" +
            "    vec4 mapped1 = texture2D(uLookup, tile1 * 0.125 + inTile);\n" +
            "    vec4 mapped2 = texture2D(uLookup, tile2 * 0.125 + inTile);\n" +
            "    vec4 mapped = mix(mapped1, mapped2, fract(blue));\n" +
            "    gl_FragColor = vec4(mix(color.rgb, mapped.rgb, uIntensity), color.a);\n" +
            "}\n";

    private String lookupImage;
    /**
     * Volatile, so a value set on any thread is seen by the render thread's next onDraw.
     */
    private volatile float intensity = 1.0f;
    private int lookupTexture;

    public LutFilter(Resources resources) {
        super(resources, LUT_SHADER, GLES20.GL_TEXTURE_2D);
    }

    /**
     * Asset path of the lookup image; read when the filter is initialised.
     */
    public void setLookupImage(String assetPath) {
        lookupImage = assetPath;
    }

    /**
     * 0 keeps the input, 1 applies the lookup fully.
     */
    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    @Override
    protected void onInit() {
        if (lookupImage == null) {
            return;
        }
        Bitmap bitmap;
        try (InputStream in = resources.getAssets().open(lookupImage)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Logger.warn("LutFilter", "lookup image " + lookupImage + " not loaded: " + e);
            return;
        }
        // BitmapFactory returns null for data it cannot decode; no texture is made then either.
        if (bitmap == null) {
            return;
        }
        int[] texture = new int[1];
        GLES20.glGenTextures(1, texture, 0);
        lookupTexture = texture[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, lookupTexture);
        TextureHelper.setTextureParameters();
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        // texImage2D has already copied the pixels into the GL texture, so the bitmap is no longer
        // needed.
        bitmap.recycle();
    }

    @Override
    protected void onDraw() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, lookupTexture);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uLookup"), 1);
        // Without a lookup texture the intensity is forced to 0, so the mix returns the input
        // colour.
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uIntensity"), lookupTexture != 0 ? intensity : 0f);
        // Makes unit 0 active again, so later texture binds do not replace the lookup bound on
        // unit 1.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    }

    @Override
    protected void onRelease() {
        if (lookupTexture != 0) {
            GLES20.glDeleteTextures(1, new int[]{lookupTexture}, 0);
            lookupTexture = 0;
        }
    }
}
