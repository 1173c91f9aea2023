/*
 * Compiles one vertex and fragment shader pair into a program, then draws a full-viewport quad
 * with a texture bound on unit 0. The life cycle is init (compile, link, then onInit), any number
 * of draw calls (bind state, onDraw for subclass uniforms, draw four vertices), and release
 * (onRelease, then delete the program). Subclasses reach the linked program through the protected
 * field and set their uniforms in onDraw.
 */
package com.obbelix.rtc.gl;

import android.content.res.Resources;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * One GLES20 pass that draws a texture over the whole viewport through a fragment shader. This
 * base filter copies its input; subclasses pass their own shader and set their uniforms in
 * onDraw. init, draw and release must run on the GL thread.
 */
public class GlFilter {
    /**
     * Every filter shares this vertex shader. uMvpMatrix places the quad, and uTexMatrix
     * transforms the texture coordinates, of which only xy goes to the fragment shader.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uMvpMatrix;\n" +
            "uniform mat4 uTexMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTexCoord;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "    gl_Position = uMvpMatrix * aPosition;\n" +
            "    vTexCoord = (uTexMatrix * aTexCoord).xy;\n" +
            "}\n";

    /**
     * This is the fragment shader for the plain pass: each pixel takes its texel unchanged.
     */
    private static final String COPY_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform sampler2D uTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(uTexture, vTexCoord);\n" +
            "}\n";

    // Full-viewport quad as a triangle strip, with texture coordinates 0..1.
    private static final FloatBuffer QUAD = floatBuffer(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f);
    /**
     * These pair with QUAD vertex by vertex, so (-1,-1) samples (0,0) and (1,1) samples (1,1).
     * With identity matrices the texture fills the viewport exactly.
     */
    private static final FloatBuffer TEX_COORDS = floatBuffer(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f);

    protected final Resources resources;
    private final String fragmentShader;
    /**
     * Plain filters use GL_TEXTURE_2D. The camera pass in GlPreviewRenderer passes the external
     * OES target, which its shader needs.
     */
    private final int textureTarget;
    /**
     * This is 0 before init and after release.
     */
    protected int program;

    public GlFilter(Resources resources) {
        this(resources, COPY_SHADER, GLES20.GL_TEXTURE_2D);
    }

    protected GlFilter(Resources resources, String fragmentShader, int textureTarget) {
        this.resources = resources;
        this.fragmentShader = fragmentShader;
        this.textureTarget = textureTarget;
    }

    public void init() {
        program = createProgram(VERTEX_SHADER, fragmentShader);
        // onInit runs after linking, so subclasses can look up uniform locations in the program.
        onInit();
    }

    /**
     * Draws texture (unit 0, sampler uTexture) into the bound framebuffer and viewport.
     */
    public void draw(int texture, float[] texMatrix, float[] mvpMatrix) {
        GLES20.glUseProgram(program);
        // Attribute and uniform locations are looked up on every draw, so nothing goes stale if
        // the program is rebuilt.
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        GLES20.glEnableVertexAttribArray(position);
        // Each vertex has two floats with stride 0, so the buffers are read as tight x,y pairs.
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, QUAD);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, TEX_COORDS);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMvpMatrix"), 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, texMatrix, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(textureTarget, texture);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uTexture"), 0);
        // onDraw runs with this program in use and the input bound, just before the draw call, so
        // any uniforms it sets apply to this pass.
        onDraw();
        // A four-vertex triangle strip gives two triangles that cover the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
        // The attributes are disabled and the texture unbound, so the next filter starts with no
        // state left from this pass.
        GLES20.glBindTexture(textureTarget, 0);
    }

    public void release() {
        // onRelease runs first, while the program still exists. Resetting to 0 makes a second
        // release delete nothing.
        onRelease();
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
    }

    protected void onInit() {
    }

    /**
     * Sets the filter's own uniforms; extra textures go to units 1 and up.
     */
    protected void onDraw() {
    }

    protected void onRelease() {
    }

    private static int createProgram(String vertexSource, String fragmentSource) {
        int vertex = compileShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragment = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        // Shaders flagged for deletion while attached stay alive until the program is deleted, so
        // freeing them here is enough.
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // On a link error the info log goes into the exception and the program is deleted first.
        if (status[0] == 0) {
            String log = GLES20.glGetProgramInfoLog(program);
            GLES20.glDeleteProgram(program);
            throw new RuntimeException("link program failed: " + log);
        }
        return program;
    }

    private static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // On a compile error the shader is deleted and its info log is thrown.
        if (status[0] == 0) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new RuntimeException("compile shader failed: " + log);
        }
        return shader;
    }

    private static FloatBuffer floatBuffer(float... values) {
        // GL needs a direct buffer in native byte order, at 4 bytes per float. The position is
        // reset to 0 so the attribute pointer reads from the first value.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
