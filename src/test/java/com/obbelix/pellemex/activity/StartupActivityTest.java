/*
 * Tests the splash screen's update check. With no newer version offered, the splash moves on to
 * the phone entry, whose login button enables only for an eleven-digit number. offered sets the
 * version that the backend reports, launches the splash and returns the dialog it shows. Declining
 * an optional update continues to login, and a forced one downloads the APK and hands an install
 * intent to the outside. versionRules runs UpdateManager directly on a range of versions.
 */
package com.obbelix.pellemex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

import com.obbelix.pellemex.R;
import com.obbelix.pellemex.fragment.PhoneLoginFragment;
import com.obbelix.pellemex.host.DeviceHost;
import com.obbelix.pellemex.util.UpdateManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {

    private DeviceHost device;

    @After
    public void tearDown() {
        device.stop();
    }

    @Test
    public void splashFindsNoNewerVersionAndGoesOnToPhoneEntry() throws Exception {
        device = new DeviceHost();
        device.backend();
        device.launch(StartupActivity.class);
        // The splash may check for updates first, so the wait allows up to 10 s.
        Activity next = device.next(10000);

        assertTrue(String.valueOf(next), next instanceof SmsLoginActivity);
        assertTrue(((FragmentActivity) next).getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container) instanceof PhoneLoginFragment);
        EditText phone = next.findViewById(R.id.et_phone);
        assertFalse(next.findViewById(R.id.v_login).isEnabled());
        // Ten digits keep the button disabled, and eleven enable it.
        phone.setText("1380013800");
        assertFalse(next.findViewById(R.id.v_login).isEnabled());
        phone.setText("13800138000");
        assertTrue(next.findViewById(R.id.v_login).isEnabled());
    }

    private AlertDialog offered(String version) throws Exception {
        device.backend().console("update " + version);
        device.launch(StartupActivity.class);
        // The result of the wait is ignored; if no dialog appeared, the cast returns null and the
        // caller fails on it.
        device.until(() -> ShadowDialog.getLatestDialog() != null, 5000);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void optionalUpdateDeclinedGoesOnToLogin() throws Exception {
        device = new DeviceHost();
        AlertDialog dialog = offered("1.0.4.7");
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        assertTrue(device.next(3000) instanceof SmsLoginActivity);
    }

    @Test
    public void forcedUpdateDownloadsAndInstallsTheSignedApk() throws Exception {
        device = new DeviceHost();
        AlertDialog dialog = offered("1.0.5.0");
        // A forced update hides the negative button, so it cannot be declined.
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // No screen of the app opens, because the install intent goes outside the app.
        assertNull(device.next(10000));
        Intent install = device.outside.get(0);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The regex keeps only the scheme and authority by dropping everything from the first
        // slash after them.
        assertEquals("content://com.obbelix.pellemex.fileprovider", install.getData().toString().replaceAll("(//[^/]+)/.*", "$1"));
        File apk = new File(Environment.getExternalStorageDirectory(), "Pellemex/Pellemex.apk");
        // The downloaded APK must exist and be non-empty at the fixed path under external storage.
        assertTrue(apk.length() > 0);
    }

    /** x, y or z newer forces the update, p newer offers it, fewer than four parts or older offers none. */
    @Test
    public void versionRules() throws Exception {
        device = new DeviceHost();
        String[] versions = {"1.0.4", "1.0.4.6", "1.0.3.9", "1.0.4.7", "1.0.5.0", "1.1.0.0", "2.0.0.0"};
        String[] expected = {"none", "none", "none", "optional", "forced", "forced", "forced"};
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        for (int i = 0; i < versions.length; i++) {
            device.backend().console("update " + versions[i]);
            List<String> seen = new ArrayList<>();
            UpdateManager manager = new UpdateManager(activity);
            manager.setUpdateListener(new UpdateManager.UpdateListener() {
                @Override
                public void onCheckResult(boolean hasNewVersion) {
                    // Only the no-update result is recorded here; a dialog is classified after the
                    // wait.
                    if (!hasNewVersion) {
                        seen.add("none");
                    }
                }

                @Override
                public void onCancel() {
                }
            });
            // Clears any earlier dialog so that the previous version's dialog is not read.
            ShadowDialog.reset();
            manager.checkUpdate();
            device.until(() -> !seen.isEmpty() || ShadowDialog.getLatestDialog() != null, 5000);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            if (dialog != null) {
                // A visible decline button means optional, and a hidden one means forced.
                seen.add(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE ? "optional" : "forced");
                dialog.dismiss();
            }
            // The failure message names the version that broke its rule.
            assertEquals(versions[i], expected[i], seen.get(0));
        }
    }
}
