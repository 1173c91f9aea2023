/*
 * Tests the nickname edit screen on a simulated device. Each test logs in, opens the settings tab
 * and the edit screen, then checks what the screen shows and what the backend stores. save types a
 * name and presses the title bar's right view. toasted polls until the latest toast matches a
 * string resource. The tests cover a saved name, a listed word, an unreachable backend and a
 * replaced token.
 */
package com.obbelix.pellemex.activity;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.obbelix.pellemex.R;
import com.obbelix.pellemex.host.DeviceHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EditNameActivityTest {
    private static final String PHONE = "13800000001";
    private DeviceHost device;
    private Backend backend;
    private Activity main;
    private Activity edit;

    /** From the settings tab, the pencil beside the nickname opens the edit screen. */
    @Before
    public void setUp() throws Exception {
        device = new DeviceHost();
        backend = device.backend();
        main = device.mainScreen(PHONE, "pass1234");
        main.findViewById(R.id.main_setting_tab).performClick();
        main.findViewById(R.id.mine_name_edit).performClick();
        // next waits up to 2000 ms for the next started screen, and String.valueOf puts whatever
        // opened, or null, into the failure message.
        edit = device.next(2000);
        assertTrue(String.valueOf(edit), edit instanceof EditNameActivity);
    }

    @After
    public void tearDown() {
        device.stop();
    }

    private void save(String name) {
        ((EditText) edit.findViewById(R.id.editname_edit)).setText(name);
        edit.findViewById(R.id.common_title_right).performClick();
    }

    private boolean toasted(int text) throws Exception {
        // Polls for up to 5000 ms; calling equals on the expected string means a missing toast
        // simply counts as false.
        return device.until(() -> edit.getString(text).equals(ShadowToast.getTextOfLatestToast()), 5000);
    }

    @Test
    public void aNewNicknameShowsOnTheTabAndStaysAfterTheNextLogin() throws Exception {
        assertEquals("Lily", ((TextView) main.findViewById(R.id.mine_username)).getText().toString());
        assertEquals(PHONE, ((TextView) main.findViewById(R.id.mine_phone_num)).getText().toString());
        assertTrue(((TextView) main.findViewById(R.id.setting_version)).getText().toString().endsWith(": v1.0.4.6"));
        save("Christopher");
        assertTrue(device.returnResult(main, edit, 5000));
        // The eleven-letter name shows as its first five letters plus "...", while the backend
        // keeps all eleven letters.
        assertEquals("Chris...", ((TextView) main.findViewById(R.id.mine_username)).getText().toString());
        assertEquals("Christopher", backend.data.byPhone(PHONE).nickName);

        // After a process restart, the login screen passes straight on to the main screen without
        // credentials, and the tab still shows the shortened new name.
        device.restartProcess();
        device.launch(SmsLoginActivity.class);
        Activity again = device.next(5000);
        again.findViewById(R.id.main_setting_tab).performClick();
        assertEquals("Chris...", ((TextView) again.findViewById(R.id.mine_username)).getText().toString());
    }

    @Test
    public void aNicknameWithAListedWordIsRefused() throws Exception {
        save("ADMINistrator");
        assertTrue(toasted(R.string.remind_nickname_invalid));
        assertFalse(edit.isFinishing());
        assertEquals("Lily", backend.data.byPhone(PHONE).nickName);
    }

    @Test
    public void noNicknameIsSavedWhileTheWordListCannotBeDownloaded() throws Exception {
        // With the backend stopped, the word list cannot be fetched, so the save is refused and
        // the screen stays open.
        backend.stop();
        save("Lucy");
        assertTrue(toasted(R.string.down_sensi_failed));
        assertFalse(edit.isFinishing());
    }

    @Test
    public void anExpiredTokenReturnsToTheLoginScreen() throws Exception {
        // A fresh token makes the app's token stale, so the save returns to the main screen, a
        // login screen follows and the stored name stays as it was.
        backend.data.newToken(backend.data.byPhone(PHONE));
        save("Lucy");
        assertTrue(device.returnResult(main, edit, 5000));
        Activity login = device.next(2000);
        assertTrue(String.valueOf(login), login instanceof SmsLoginActivity);
        assertEquals("Lily", backend.data.byPhone(PHONE).nickName);
    }
}
