/*
 * Checks the course screen's video path against the backend's room listing. member pulls one
 * user's line from the "rooms" console output, which reports what that user publishes, sends and
 * watches. hasPlayer looks for a VideoPlayer registered as a callback on a head's SurfaceView
 * holder. enterClass denies the given permissions on the app before logging in and entering room
 * 5003, so the camera permission flow can be driven by hand. The last test builds two
 * ZoneVideoEncoder instances directly and checks only the packet lengths they emit.
 */
package com.obbelix.pellemex.activity;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.obbelix.pellemex.R;
import com.obbelix.pellemex.host.DeviceHost;
import com.obbelix.pellemex.view.HeadStageLayout;
import com.obbelix.rtc.codec.ZoneVideoEncoder;
import com.obbelix.rtc.pellemex.VideoPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import device.ShadowDisplaySurfaceView;
import standin.Backend;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CourseVideoTest {
    /**
     * Left null by the encoder test, which builds no host, hence the null check in tearDown.
     */
    private DeviceHost device;
    private Backend backend;

    @After
    public void tearDown() {
        if (device != null) {
            device.stop();
        }
    }

    /** The room server's line for a user: its perms, what it publishes, sends and plays. */
    private String member(int uid) {
        try {
            for (String line : backend.console("rooms").split("\n")) {
                // The trailing space keeps a uid from matching a longer one with the same leading
                // digits, such as 1000 against 10001.
                if (line.trim().startsWith(uid + " ")) {
                    return line;
                }
            }
            // An empty string means the uid has no line, so contains checks on it fail rather than
            // throw.
            return "";
        } catch (Exception e) {
            // Any console failure becomes an AssertionError so the calling test fails.
            throw new AssertionError(e);
        }
    }

    private static boolean hasPlayer(SurfaceView view, int uid) {
        // Relies on the holder being the shadow's Holder type, which exposes its registered
        // callbacks.
        for (SurfaceHolder.Callback c : ((ShadowDisplaySurfaceView.Holder) view.getHolder()).getCallbacks()) {
            if (c instanceof VideoPlayer && ((VideoPlayer) c).getUid() == uid) {
                return true;
            }
        }
        return false;
    }

    /** Lily (10001) enters room 5003, where the teacher is, with these permissions refused. */
    private Activity enterClass(String... refused) throws Exception {
        device = new DeviceHost();
        // Refused before the course screen opens, so its permission check sees them denied.
        shadowOf(device.app).denyPermissions(refused);
        backend = device.backend();
        backend.console("enter 5003 20001");
        Activity main = device.mainScreen("13800000001", "pass1234");
        return device.enterCourse(main);
    }

    @Test
    public void onStageTheCameraIsEncodedToTheRoomOthersStreamsGetPlayersOnTheirTileAndScreenAndOffStageBothStop() throws Exception {
        Activity course = enterClass();
        // a student enters with the stage bit: 160x120 packets (12-byte header, luma); flag 32: 320x240
        assertTrue(device.until(() -> member(10001).contains("the last 19212 B"), 5000));
        backend.console("perms 5003 10001 38");
        assertTrue(device.until(() -> member(10001).contains("the last 76812 B"), 5000));

        backend.console("video 5003 20001 0 on");
        backend.console("video 5003 20001 1 on");
        HeadStageLayout stage = course.findViewById(R.id.v_head_stage_layout);
        // Both teacher streams, 0 and 1, are watched; the teacher's tile gets a player for uid
        // 20001 and the screen-share view turns visible.
        assertTrue(device.until(() -> member(10001).contains("watching [20001/0, 20001/1]"), 5000));
        assertTrue(hasPlayer(stage.getUserSlot(20001).getHeadView().getSurfaceView(), 20001));
        assertEquals(View.VISIBLE, course.findViewById(R.id.screen_share).getVisibility());

        backend.console("perms 5003 10001 4");
        backend.console("perms 5003 20001 29");
        // After these permission changes, only stream 1 is still watched.
        assertTrue(device.until(() -> member(10001).contains("watching [20001/1]"), 5000));
        device.idle(500);
        // The sent byte count is read twice, a second apart; equal values mean the camera stopped
        // sending once off stage.
        String sent = member(10001).replaceAll(".* sent (\\d+) .*", "$1");
        device.idle(1000);
        assertEquals(sent, member(10001).replaceAll(".* sent (\\d+) .*", "$1"));
    }

    @Test
    public void aCameraRefusedAtThePromptShowsTheSettingsDialogAndAGrantStartsIt() throws Exception {
        Activity course = enterClass(Manifest.permission.CAMERA);
        assertTrue(device.until(() -> shadowOf(course).getLastRequestedPermission() != null, 5000));
        ShadowActivity.PermissionsRequest request = shadowOf(course).getLastRequestedPermission();
        // The denial is fed back by hand through onRequestPermissionsResult, using the request the
        // activity made.
        course.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        device.idle(500);
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.tv_custom_dlg_title);
        assertEquals(course.getString(R.string.str_need_camera), title.getText().toString());
        // No sent figure yet, because the camera never started.
        assertTrue(!member(10001).contains(" sent "));

        shadowOf(device.app).grantPermissions(Manifest.permission.CAMERA);
        // Granting on the app and replaying the result must start sending.
        course.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(device.until(() -> member(10001).contains(" sent "), 5000));
    }

    @Test
    public void theEncodersSizeTheirRotateAndScaleBuffersForCameraAndGlFrames() throws Exception {
        List<Integer> packets = new CopyOnWriteArrayList<>();
        // Only packet lengths are kept; the CopyOnWriteArrayList lets encoder threads add while
        // the test reads.
        ZoneVideoEncoder.EncodeCallback callback = (data, off, len, flag) -> packets.add(len);
        // the camera's NV21 frames, 320x240 turned by 270 degrees; the GL path's RGBA frames, unturned
        ZoneVideoEncoder camera = new ZoneVideoEncoder(2, 3, 320, 240, 270, 120, 160, 8, 49152, 0, 6, callback);
        ZoneVideoEncoder gl = new ZoneVideoEncoder(2, 4, 320, 240, 0, 320, 240, 8, 49152, 0, 6, callback);
        for (int i = 0; i < 2; i++) {
            // NV21 input is 320*240*3/2 = 115200 bytes; RGBA input is 320*240*4 = 307200 bytes.
            camera.encodeFrame(new byte[320 * 240 * 3 / 2]);
            gl.encodeFrame(new byte[320 * 240 * 4]);
        }
        // Gives the encoders time to emit packets before they are released.
        Thread.sleep(500);
        camera.release();
        gl.release();
        // Sets are compared, so packet counts and order don't matter: 19212 from the camera's
        // 120x160 output and 76812 from the GL path's 320x240.
        assertEquals(new HashSet<>(Arrays.asList(12 + 120 * 160, 12 + 320 * 240)), new HashSet<>(packets));
    }
}
