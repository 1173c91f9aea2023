/*
 * Tests the screen that a login opens instead of the main screen when the account's nickname
 * breaks the naming rule. It checks that the field filters what is typed and that the commit
 * button enables only for a valid name. A valid commit leads to MainActivity, and a stale token
 * closes the screen.
 */
package com.obbelix.pellemex.activity;

import android.app.Activity;
import android.widget.EditText;

import com.obbelix.pellemex.R;
import com.obbelix.pellemex.host.DeviceHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.Backend;
import standin.Data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ForceEditNameActivityTest {
    private static final String PHONE = "13800000003";
    private DeviceHost device;
    private Backend backend;
    private Activity force;
    private EditText name;

    /** An SMS login with an account whose nickname is outside the rule (letters and Chinese only). */
    @Before
    public void setUp() throws Exception {
        device = new DeviceHost();
        backend = device.backend();
        // A null password makes this an SMS login; this account's stored nickname sends it to the
        // forced edit screen.
        force = device.mainScreen(PHONE, null);
        assertTrue(String.valueOf(force), force instanceof ForceEditNameActivity);
        name = force.findViewById(R.id.editname_edit);
    }

    @After
    public void tearDown() {
        device.stop();
    }

    @Test
    public void aNicknameOutsideTheRuleMustBeChangedBeforeTheMainScreen() throws Exception {
        assertEquals("user_03", name.getText().toString());
        // The current name breaks the rule, so the commit button starts disabled.
        assertFalse(force.findViewById(R.id.edit_commit_btn).isEnabled());
        // A name containing a digit is rejected whole and leaves the field empty, while nine
        // Chinese characters are cut to their first six.
        name.setText("Lucy9");
        assertEquals("", name.getText().toString());
        name.setText("王小明王小明王小明");
        assertEquals("王小明王小明", name.getText().toString());
        name.setText("Lucy");
        assertTrue(force.findViewById(R.id.edit_commit_btn).isEnabled());

        force.findViewById(R.id.edit_commit_btn).performClick();
        Activity next = device.next(5000);
        assertTrue(String.valueOf(next), next instanceof MainActivity);
        assertEquals("Lucy", backend.data.byPhone(PHONE).nickName);
    }

    @Test
    public void anExpiredTokenIsToldAndTheScreenCloses() throws Exception {
        Data.User user = backend.data.byPhone(PHONE);
        // Issuing a new token makes the app's token stale before the commit is sent.
        backend.data.newToken(user);
        name.setText("Lucy");
        force.findViewById(R.id.edit_commit_btn).performClick();

        String expired = force.getString(R.string.str_token_expired);
        assertTrue(device.until(() -> expired.equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertTrue(force.isFinishing());
        // The user object read before the commit still holds the old name, so nothing was saved.
        assertEquals("user_03", user.nickName);
    }
}
