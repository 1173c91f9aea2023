package com.obbelix.rtc.gl;

import android.content.res.Resources;
import android.opengl.GLES20;

/**
 * Lightens the picture by a level: each channel c becomes log(c * level + 1) / log(level + 1),
 * which lifts dark and middle tones while black and white stay. Level 0 or less leaves the input
 * unchanged.
 */
public class ColorFilter extends GlFilter {
    private static final String COLOR_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform sampler2D uTexture;\n" +
            "uniform float uLevel;\n" +
            "void main() {\n" +
            "    vec4 color = texture2D(uTexture, vTexCoord);\n" +
            "    if (uLevel > 0.0) {\n" +
            "        color.rgb = log(color.rgb * uLevel + 1.0) / log(uLevel + 1.0);\n" +
            "    }\n" +
            "    gl_FragColor = color;\n" +
            "}\n";

    /**
     * Written from any thread, read on the GL thread in onDraw.
     */
    private volatile int level;

    public ColorFilter(Resources resources) {
        super(resources, COLOR_SHADER, GLES20.GL_TEXTURE_2D);
    }

    public void setLevel(int level) {
        this.level = level;
    }

    @Override
    protected void onDraw() {
        // The int goes in as a float. Example: level 9 turns a channel of 0.5 into
        // log(5.5)/log(10), about 0.74.
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uLevel"), level);
    }
}
