package com.obbelix.rtc.gl;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Callbacks of GlPreviewRenderer, all called on its render thread with the GL context current.
 */
public interface GlRenderer {
    void onSurfaceCreated(GL10 gl, EGLConfig config);

    void onSurfaceChanged(GL10 gl, int width, int height);

    void onDrawFrame(GL10 gl);

    /**
     * Called in teardown before filters and the EGL context are freed, and only once setup reached
     * the renderer callbacks.
     */
    void onRelease();
}
