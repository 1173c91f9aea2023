// Stand-in for the device's display compositor as a SurfaceView sees it: a SurfaceView attached to
// a window gets a surface, a buffer queue the display reads (surfaceCreated, then surfaceChanged
// with its size, on the main looper), which goes when it is detached (surfaceDestroyed). What is
// drawn into it is a renderer's: plain. A VideoView is a SurfaceView that plays through the device's
// media player; its surface comes the same way.
package device;

import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.VideoView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;

@Implements(SurfaceView.class)
public class ShadowDisplaySurfaceView extends ShadowSurfaceView {
    @RealObject
    private SurfaceView view;
    private Holder holder;

    public class Holder extends FakeSurfaceHolder implements View.OnAttachStateChangeListener {
        private ImageReader buffers;
        private Surface surface;

        @Override
        public Surface getSurface() {
            return surface;
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, view.getWidth(), view.getHeight());
        }

        @Override
        public void onViewAttachedToWindow(View v) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (surface == null && view.isAttachedToWindow()) {
                    buffers = ImageReader.newInstance(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), PixelFormat.RGBA_8888, 2);
                    surface = buffers.getSurface();
                    for (SurfaceHolder.Callback callback : new ArrayList<>(getCallbacks())) {
                        callback.surfaceCreated(this);
                    }
                    emitSurfaceChanged(PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
                }
            });
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            if (surface != null) {
                for (SurfaceHolder.Callback callback : new ArrayList<>(getCallbacks())) {
                    callback.surfaceDestroyed(this);
                }
                buffers.close();
                surface = null;
            }
        }
    }

    @Implementation
    protected SurfaceHolder getHolder() {
        if (holder == null) {
            holder = new Holder();
            view.addOnAttachStateChangeListener(holder);
            if (view.isAttachedToWindow()) {
                holder.onViewAttachedToWindow(view);
            }
        }
        return holder;
    }

    /** A VideoView's shadow extends its SurfaceView's, so that getHolder finds this display there. */
    @Implements(VideoView.class)
    public static class Video extends ShadowDisplaySurfaceView {
    }
}
