package com.obbelix.rtc.gl;

/**
 * Receives every filtered preview frame read back from GL: top-down RGBA bytes of the size given
 * to GlPreviewRenderer.setFrameListener, and the camera frame's timestamp in nanoseconds. The
 * buffer is reused for the next frame.
 */
public interface FrameListener {
    /**
     * Called on the render thread; copy the bytes to keep them past the call.
     */
    void onFrame(byte[] buffer, long timestamp);
}
