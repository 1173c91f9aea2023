// Stand-in for the device's camera (the camera behind android.hardware.Camera, on Robolectric's
// ShadowCamera): it opens only for an app holding the CAMERA permission; while it previews with a preview callback it hands the app one frame per
// 1/preview-frame-rate s on the main looper, each in the next buffer the app queued with
// addCallbackBuffer. The pixels are a sensor's: plain (the buffer as queued).
package device;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayDeque;
import java.util.Deque;

@Implements(Camera.class)
public class ShadowDeviceCamera extends ShadowCamera {
    private final Deque<byte[]> buffers = new ArrayDeque<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            byte[] buffer = buffers.poll();
            // Here no frame is handed over while no buffer is queued. On Android, a callback set
            // with setPreviewCallback, unlike setPreviewCallbackWithBuffer, gets frames without
            // queued buffers.
            if (buffer != null) {
                invokePreviewCallback(buffer);
            }
            handler.postDelayed(this, 1000 / Math.max(1, getParameters().getPreviewFrameRate()));
        }
    };

    @Implementation
    protected static Camera open() {
        return open(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    @Implementation
    protected static Camera open(int id) {
        if (RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            throw new RuntimeException("Fail to connect to camera service");
        }
        return ShadowCamera.open(id);
    }

    @Implementation
    protected void addCallbackBuffer(byte[] buffer) {
        super.addCallbackBuffer(buffer);
        buffers.add(buffer);
    }

    @Implementation
    protected void startPreview() {
        super.startPreview();
        handler.removeCallbacks(frame);
        handler.post(frame);
    }

    @Implementation
    protected void stopPreview() {
        super.stopPreview();
        handler.removeCallbacks(frame);
    }

    @Implementation
    protected void release() {
        super.release();
        handler.removeCallbacks(frame);
    }
}
