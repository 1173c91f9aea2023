/*
 * All GL work runs on one HandlerThread. start posts setup, which builds the EGL display, context
 * and window surface, the camera's external texture with its SurfaceTexture, and every filter.
 * After that, each requestRender posts one drawFrame. A draw runs the camera pass into an
 * offscreen texture, passes it through the filters by ping-pong, optionally reads a copy back for
 * the listener, then copies the result to the window and swaps. release posts teardown and stops
 * the thread. Sizes, the handler and the listener are volatile, because callers write them from
 * other threads while the render thread reads them.
 */
package com.obbelix.rtc.gl;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.SurfaceHolder;

import com.obbelix.rtc.pellemex.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * Camera preview through GL without a GLSurfaceView. A render thread owns an EGL context on the
 * SurfaceHolder's surface and, on each requestRender, draws the camera's SurfaceTexture through
 * the added filters onto the surface (centre-cropped). With a FrameListener set, each filtered
 * frame is also read back as RGBA. Filters, holder, renderer and frame listener are set before
 * start(); the other calls may come from any thread.
 */
public class GlPreviewRenderer {
    /**
     * This name is used for both the render thread and its log lines.
     */
    private static final String TAG = "GlPreviewRenderer";
    /**
     * These are EGL attribute values for setup: the context attribute paired with 2 asks for an ES
     * 2 context, and the bit limits configs to those that render ES 2.
     */
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    private static final int EGL_OPENGL_ES2_BIT = 4;
    /**
     * Camera frames come in as an external OES texture, which needs this sampler and extension.
     * The first pass uses it to turn the frame into a normal 2D texture, so every added filter can
     * use sampler2D.
     */
    private static final String OES_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform samplerExternalOES uTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(uTexture, vTexCoord);\n" +
            "}\n";

    private final Context context;
    /**
     * Filters run in the order they were added, and each one reads the output of the one before.
     */
    private final List<GlFilter> filters = new ArrayList<>();
    private SurfaceHolder holder;
    private GlRenderer renderer;
    private volatile FrameListener frameListener;
    private int frameWidth, frameHeight;
    /**
     * These buffers are allocated once per setFrameListener and reused every frame, at 4 bytes per
     * pixel: 640x480 needs 1,228,800 bytes.
     */
    private byte[] frameBytes;
    private ByteBuffer pixelBuffer;
    private volatile int surfaceWidth, surfaceHeight;
    private volatile int previewWidth, previewHeight;

    private HandlerThread thread;
    /**
     * This is null before start and after release, and requestRender and setSurfaceSize then drop
     * their work.
     */
    private volatile Handler handler;

    // Render-thread state.
    private EGL10 egl;
    private EGLDisplay display;
    private EGLConfig eglConfig;
    private EGLContext eglContext;
    private EGLSurface eglSurface;
    private GL10 gl;
    /**
     * This is set only at the end of a full setup and cleared in teardown. Draw and resize tasks
     * check it, so nothing runs against half-built GL state.
     */
    private boolean ready;
    private volatile SurfaceTexture surfaceTexture;
    private int oesTexture;
    private GlFilter oesFilter;
    private GlFilter copyFilter;
    // Slots 0 and 1 are the preview-size ping-pong buffers, slot 2 the frame-listener buffer.
    private final int[] framebuffers = new int[3];
    private final int[] fboTextures = new int[3];
    /**
     * A width of 0 means no framebuffers exist. deleteFramebuffers and the resize check in
     * drawFrame both rely on this.
     */
    private int fboWidth, fboHeight;
    private final float[] texMatrix = new float[16];
    private final float[] identity = MatrixUtils.identityMatrix();
    // glReadPixels returns rows bottom-up, so the read-back pass is drawn upside down.
    private final float[] flipVertical = MatrixUtils.flipMatrix(MatrixUtils.identityMatrix(), false, true);
    private final float[] viewMatrix = MatrixUtils.identityMatrix();

    /**
     * There is one shared instance, so removeCallbacks can find the pending draw and remove it.
     */
    private final Runnable drawTask = new Runnable() {
        @Override
        public void run() {
            drawFrame();
        }
    };

    private final Runnable surfaceChangedTask = new Runnable() {
        @Override
        public void run() {
            // A resize posted before setup finishes is skipped here. setup itself passes the size
            // current at that moment to the renderer.
            if (ready && renderer != null) {
                renderer.onSurfaceChanged(gl, surfaceWidth, surfaceHeight);
            }
        }
    };

    public GlPreviewRenderer(Context context) {
        this.context = context;
    }

    public void addFilter(GlFilter filter) {
        filters.add(filter);
    }

    public void setSurfaceHolder(SurfaceHolder holder) {
        this.holder = holder;
    }

    public void setRenderer(GlRenderer renderer) {
        this.renderer = renderer;
    }

    public void setSurfaceSize(int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
        // The handler is copied to a local first, so a release running at the same time cannot
        // null it between the check and the post.
        Handler h = handler;
        if (h != null) {
            h.post(surfaceChangedTask);
        }
    }

    /**
     * Size of the camera frames in the SurfaceTexture; the filters run at this size.
     */
    public void setPreviewSize(int width, int height) {
        previewWidth = width;
        previewHeight = height;
    }

    public void setFrameListener(int width, int height, FrameListener listener) {
        frameWidth = width;
        frameHeight = height;
        // A new call replaces the buffers. The GL texture at this size is created only when the
        // framebuffers are next rebuilt.
        frameBytes = new byte[width * height * 4];
        pixelBuffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        frameListener = listener;
    }

    /**
     * Valid once the renderer's onSurfaceCreated is called; the camera preview goes into it.
     */
    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    public void start() {
        thread = new HandlerThread(TAG);
        thread.start();
        handler = new Handler(thread.getLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // A failed setup is logged and torn down. The thread keeps running with ready
                    // false, so later draws do nothing.
                    setup();
                } catch (RuntimeException e) {
                    Logger.error(TAG, "GL setup failed: " + e);
                    teardown();
                }
            }
        });
    }

    public void requestRender() {
        Handler h = handler;
        if (h != null) {
            // Only the newest camera frame can be drawn, so pending draws are merged into one.
            h.removeCallbacks(drawTask);
            h.post(drawTask);
        }
    }

    public void release() {
        Handler h = handler;
        // The field is cleared first, so any requestRender or resize after this point is ignored.
        handler = null;
        if (h != null) {
            h.removeCallbacks(drawTask);
            h.post(new Runnable() {
                @Override
                public void run() {
                    teardown();
                }
            });
            // quitSafely still runs the teardown already posted, then the looper exits.
            thread.quitSafely();
        }
    }

    private void setup() {
        // Each EGL step throws when it fails, which sends control to start's catch, and teardown
        // frees whatever was created up to that point.
        egl = (EGL10) EGLContext.getEGL();
        display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        if (display == EGL10.EGL_NO_DISPLAY || !egl.eglInitialize(display, new int[2])) {
            throw new RuntimeException("eglInitialize failed");
        }
        int[] attribs = {
                EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_ALPHA_SIZE, 8, EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                EGL10.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // Only the first matching config is requested, and finding none at all counts as failure.
        if (!egl.eglChooseConfig(display, attribs, configs, 1, count) || count[0] == 0) {
            throw new RuntimeException("eglChooseConfig failed");
        }
        eglConfig = configs[0];
        eglContext = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT,
                new int[]{EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE});
        if (eglContext == null || eglContext == EGL10.EGL_NO_CONTEXT) {
            throw new RuntimeException("eglCreateContext failed");
        }
        eglSurface = egl.eglCreateWindowSurface(display, eglConfig, holder, null);
        if (eglSurface == null || eglSurface == EGL10.EGL_NO_SURFACE
                || !egl.eglMakeCurrent(display, eglSurface, eglSurface, eglContext)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
        gl = (GL10) eglContext.getGL();

        int[] texture = new int[1];
        GLES20.glGenTextures(1, texture, 0);
        oesTexture = texture[0];
        // The external texture gets linear filtering and edge clamping, and is unbound again once
        // these are set.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTexture);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        // The camera writes into this SurfaceTexture, and updateTexImage in drawFrame latches the
        // newest frame into oesTexture.
        surfaceTexture = new SurfaceTexture(oesTexture);

        // Filter programs can only be built once the context is current, which is why this comes
        // after eglMakeCurrent.
        oesFilter = new GlFilter(context.getResources(), OES_SHADER, GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        oesFilter.init();
        copyFilter = new GlFilter(context.getResources());
        copyFilter.init();
        for (GlFilter filter : filters) {
            filter.init();
        }
        ready = true;
        if (renderer != null) {
            renderer.onSurfaceCreated(gl, eglConfig);
            // The size is 0x0 if setSurfaceSize has not been called yet. A later call posts
            // surfaceChangedTask, which sends the real size.
            renderer.onSurfaceChanged(gl, surfaceWidth, surfaceHeight);
        }
    }

    private void drawFrame() {
        int width = previewWidth;
        int height = previewHeight;
        // Without a preview size no frame is latched, so the SurfaceTexture keeps its pending
        // image.
        if (!ready || width <= 0 || height <= 0) {
            return;
        }
        surfaceTexture.updateTexImage();
        // This matrix carries the frame's orientation and crop from the camera, and only the
        // camera pass applies it.
        surfaceTexture.getTransformMatrix(texMatrix);
        // The first draw, where fboWidth is 0, and any change in preview size rebuild all three
        // framebuffers.
        if (width != fboWidth || height != fboHeight) {
            deleteFramebuffers();
            createFramebuffers(width, height);
        }

        GLES20.glViewport(0, 0, width, height);
        TextureHelper.attachFramebufferTexture(framebuffers[0], fboTextures[0]);
        oesFilter.draw(oesTexture, texMatrix, identity);
        // current marks which ping-pong texture holds the latest result. With two filters: the
        // camera pass writes 0, the first filter reads 0 and writes 1 (current 1), the second
        // reads 1 and writes 0 (current 0). With no filters it stays 0.
        int current = 0;
        for (GlFilter filter : filters) {
            TextureHelper.attachFramebufferTexture(framebuffers[1 - current], fboTextures[1 - current]);
            filter.draw(fboTextures[current], identity, identity);
            current = 1 - current;
        }

        FrameListener listener = frameListener;
        if (listener != null) {
            // The read-back pass scales the preview into the listener's frame size, in its own
            // framebuffer, slot 2.
            GLES20.glViewport(0, 0, frameWidth, frameHeight);
            TextureHelper.attachFramebufferTexture(framebuffers[2], fboTextures[2]);
            copyFilter.draw(fboTextures[current], identity, flipVertical);
            // clear resets the position to 0 so the pixels fill the buffer from its start. get
            // then copies them into the shared byte array.
            pixelBuffer.clear();
            GLES20.glReadPixels(0, 0, frameWidth, frameHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);
            pixelBuffer.get(frameBytes);
            // The listener runs on the render thread and is given the SurfaceTexture timestamp of
            // the latched frame.
            listener.onFrame(frameBytes, surfaceTexture.getTimestamp());
        }

        TextureHelper.unbindFramebuffer();
        GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);
        // Drawing goes back to the window framebuffer, cleared to black, so any area the final
        // copy leaves uncovered stays black.
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        MatrixUtils.computeViewMatrix(viewMatrix, 1, width, height, surfaceWidth, surfaceHeight);
        copyFilter.draw(fboTextures[current], identity, viewMatrix);
        if (renderer != null) {
            // The renderer draws after the preview, so whatever it draws appears on top.
            renderer.onDrawFrame(gl);
        }
        egl.eglSwapBuffers(display, eglSurface);
    }

    private void createFramebuffers(int width, int height) {
        GLES20.glGenFramebuffers(3, framebuffers, 0);
        TextureHelper.generateTextures(2, fboTextures, 0, GLES20.GL_RGBA, width, height);
        int[] frameTexture = new int[1];
        // The read-back texture is at least 1x1, so slot 2 always has a texture even when no
        // listener is set.
        TextureHelper.generateTextures(1, frameTexture, 0, GLES20.GL_RGBA,
                Math.max(frameWidth, 1), Math.max(frameHeight, 1));
        fboTextures[2] = frameTexture[0];
        for (int i = 0; i < 3; i++) {
            TextureHelper.attachFramebufferTexture(framebuffers[i], fboTextures[i]);
        }
        TextureHelper.unbindFramebuffer();
        fboWidth = width;
        fboHeight = height;
    }

    private void deleteFramebuffers() {
        // The guard stops deletion before any framebuffers exist and stops a second deletion.
        if (fboWidth != 0) {
            GLES20.glDeleteFramebuffers(3, framebuffers, 0);
            GLES20.glDeleteTextures(3, fboTextures, 0);
            fboWidth = 0;
            fboHeight = 0;
        }
    }

    /**
     * Frees whatever setup created, in reverse order; also used after a failed setup.
     */
    private void teardown() {
        // GL objects are freed only if setup reached ready. After a failed setup, only the
        // SurfaceTexture and the EGL objects are freed. The renderer is told first, while the
        // context is still current.
        if (ready) {
            ready = false;
            if (renderer != null) {
                renderer.onRelease();
            }
            for (GlFilter filter : filters) {
                filter.release();
            }
            oesFilter.release();
            copyFilter.release();
            deleteFramebuffers();
            GLES20.glDeleteTextures(1, new int[]{oesTexture}, 0);
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
            // Once this is cleared, getSurfaceTexture returns null.
            surfaceTexture = null;
        }
        if (egl != null && display != null && display != EGL10.EGL_NO_DISPLAY) {
            // The context is unbound before its surface and itself are destroyed, and then the
            // display is terminated.
            egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            if (eglSurface != null && eglSurface != EGL10.EGL_NO_SURFACE) {
                egl.eglDestroySurface(display, eglSurface);
            }
            if (eglContext != null && eglContext != EGL10.EGL_NO_CONTEXT) {
                egl.eglDestroyContext(display, eglContext);
            }
            egl.eglTerminate(display);
        }
        eglSurface = null;
        eglContext = null;
        // With display cleared, a second teardown skips the EGL step.
        display = null;
    }
}
