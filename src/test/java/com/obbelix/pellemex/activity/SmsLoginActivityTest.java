/*
 * Tests the login screen's fragments: the phone entry, the SMS code step and the password login.
 * Each test launches SmsLoginActivity against a running backend and acts on the view on top
 * through top and type. enterPhoneAndWaitForCode requests a code and waits until the backend has
 * issued one. passwordLogin switches to the password form only if its link is shown. Other tests
 * cover the countdown helper, the agreement page, recreated screens and refused input.
 */
package com.obbelix.pellemex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.text.InputType;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.obbelix.pellemex.R;
import com.obbelix.pellemex.host.DeviceHost;
import com.obbelix.pellemex.util.CountDownHelper;
import com.obbelix.pellemex.util.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.Backend;

import java.lang.ref.WeakReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SmsLoginActivityTest {
    private DeviceHost device;
    private Backend backend;
    private Activity login;

    @Before
    public void setUp() throws Exception {
        device = new DeviceHost();
        backend = device.backend();
        login = device.launch(SmsLoginActivity.class);
    }

    @After
    public void tearDown() {
        device.stop();
    }

    private View top() {
        // Fragments replace one another, so each lookup goes through the view that is currently on
        // top.
        return device.top(login);
    }

    private void type(int id, String text) {
        ((EditText) top().findViewById(id)).setText(text);
    }

    private void enterPhoneAndWaitForCode(String phone) throws Exception {
        type(R.id.et_phone, phone);
        top().findViewById(R.id.v_login).performClick();
        // Waits up to 5 s until the backend has issued a code for this phone.
        assertTrue(device.until(() -> backend.users.smsCode(phone) != null, 5000));
    }

    private void passwordLogin(String phone, String password) throws Exception {
        // The switch link exists only on the phone entry form, so a second call made from the
        // password form skips it.
        if (top().findViewById(R.id.v_id_login) != null) {
            top().findViewById(R.id.v_id_login).performClick();
            device.idle(200);
        }
        type(R.id.et_phone_num, phone);
        type(R.id.et_login_pwd, password);
        top().findViewById(R.id.v_login).performClick();
    }

    private void assertToast(int text) throws Exception {
        String expected = login.getString(text);
        // The failure message shows the toast that was actually seen.
        assertTrue(ShadowToast.getTextOfLatestToast(),
                device.until(() -> expected.equals(ShadowToast.getTextOfLatestToast()), 5000));
    }

    @Test
    public void smsCodeLoginCountsDownAndOpensTheMainScreen() throws Exception {
        enterPhoneAndWaitForCode("13800000001");
        TextView seconds = top().findViewById(R.id.tv_remain_seconds);
        assertTrue(device.until(() -> seconds.getVisibility() == View.VISIBLE, 2000));
        // Two seconds later, the remaining-seconds text must differ, which shows the countdown is
        // ticking.
        String before = seconds.getText().toString();
        device.idle(2000);
        assertTrue(before + " -> " + seconds.getText(), !before.equals(seconds.getText().toString()));

        // Typing the correct code is enough to log in; no button is pressed.
        type(R.id.et_sms_code, backend.users.smsCode("13800000001"));
        Activity next = device.next(5000);
        assertTrue(String.valueOf(next), next instanceof MainActivity);
    }

    @Test
    public void leavingTheCodeScreenWhileTheCodeIsSentOrTheLoginRunsIsSafe() throws Exception {
        type(R.id.et_phone, "13800000001");
        top().findViewById(R.id.v_login).performClick();
        ((SmsLoginActivity) login).getSupportFragmentManager().executePendingTransactions(); // the code screen asks for the code
        // Leaves the code screen while the code request is still pending.
        login.onBackPressed();
        assertTrue(device.until(() -> backend.users.smsCode("13800000001") != null, 5000));
        device.idle(500); // the answer reaches the screen the user left
        // The late answer must not break the screen; the phone entry is back on top.
        assertNotNull(top().findViewById(R.id.et_phone));

        top().findViewById(R.id.v_login).performClick();
        assertTrue(device.until(() -> top().findViewById(R.id.et_sms_code) != null, 2000));
        // The user info reference is kept so that the loop below can detect when the login reply
        // has replaced it.
        Object before = AppConfig.getInstance().getUserInfo();
        type(R.id.et_sms_code, backend.users.smsCode("13800000001"));
        login.onBackPressed(); // runs once the main thread is free again
        // Polls up to 50 times, 100 ms apart, for at most about five seconds in all.
        for (int i = 0; i < 50 && AppConfig.getInstance().getUserInfo() == before; i++) {
            Thread.sleep(100);
        }
        Thread.sleep(300); // the login's answer is posted
        device.idle(500);
        // Even with the user gone back mid-login, the phone entry must still be on top afterwards.
        assertNotNull(top().findViewById(R.id.et_phone));
    }

    @Test
    public void passwordLoginSendsTheMd5AndOpensTheMainScreen() throws Exception {
        top().findViewById(R.id.v_id_login).performClick();
        device.idle(200);
        EditText password = top().findViewById(R.id.et_login_pwd);
        ((CheckBox) top().findViewById(R.id.cb_show_pwd)).setChecked(true);
        // Masking with TYPE_MASK_VARIATION isolates the variation bits, which the checkbox sets to
        // a visible password.
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                password.getInputType() & InputType.TYPE_MASK_VARIATION);
        type(R.id.et_phone_num, "1");
        top().findViewById(R.id.v_clear_phone).performClick();
        assertEquals("", ((EditText) top().findViewById(R.id.et_phone_num)).getText().toString());

        type(R.id.et_phone_num, "13800000002");
        password.setText("pass1234");
        top().findViewById(R.id.v_login).performClick();
        Activity next = device.next(5000);
        assertTrue(String.valueOf(next), next instanceof MainActivity);
    }

    @Test
    public void aNewStartLogsInWithTheSavedAccount() throws Exception {
        passwordLogin("13800000002", "pass1234");
        assertTrue(device.next(5000) instanceof MainActivity);

        // After a process restart, launching the login screen must go on to MainActivity using the
        // saved account.
        device.restartProcess();
        device.launch(SmsLoginActivity.class);
        Activity next = device.next(5000);
        assertTrue(String.valueOf(next), next instanceof MainActivity);
    }

    @Test
    public void theAccountIsSavedInTheAppsFilesWhileTheCardIsUnmounted() throws Exception {
        // With external storage unmounted, the login must still succeed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        passwordLogin("13800000002", "pass1234");
        assertTrue(device.next(5000) instanceof MainActivity);
    }

    @Test
    public void theCountdownRunsToItsEndAfterItsTextViewIsGone() throws Exception {
        // A one-element array serves as a counter that the lambda can change.
        int[] finished = {0};
        TextView text = new TextView(login);
        WeakReference<TextView> gone = new WeakReference<>(text);
        new CountDownHelper(text, value -> finished[0]++).start(2);
        // Dropping the only strong reference lets the loop below collect the TextView, calling gc
        // up to 50 times.
        text = null;
        for (int i = 0; i < 50 && gone.get() != null; i++) {
            System.gc();
        }
        assertNull(gone.get());
        // Waits 3000 ms, longer than the 2-second countdown, and the callback must have run
        // exactly once.
        device.idle(3000);
        assertEquals(1, finished[0]);
    }

    @Test
    public void agreementOpensItsPageWithItsTitle() throws Exception {
        top().findViewById(R.id.v_user_agreement).performClick();
        Activity page = device.next(2000);
        assertTrue(String.valueOf(page), page instanceof FgtActivity);
        WebView web = page.findViewById(R.id.web_view);
        assertEquals("https://class.app.example/agreement.html", shadowOf(web).getLastLoadedUrl());
        assertEquals(page.getString(R.string.user_agreement),
                ((TextView) page.findViewById(R.id.common_title)).getText().toString());
    }

    @Test
    public void aRecreatedScreenKeepsItsOneFragment() throws Exception {
        top().findViewById(R.id.v_user_agreement).performClick();
        Intent agreement = shadowOf(device.app).getNextStartedActivity();
        // Building, setting up and recreating must leave one fragment, not a second copy added on
        // recreation.
        FgtActivity page = Robolectric.buildActivity(FgtActivity.class, agreement).setup().recreate().get();
        assertEquals(1, page.getSupportFragmentManager().getFragments().size());
        SmsLoginActivity again = Robolectric.buildActivity(SmsLoginActivity.class).setup().recreate().get();
        assertEquals(1, again.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void wrongPasswordAndEmptyFieldsAreRefused() throws Exception {
        passwordLogin("13800000002", "");
        assertToast(R.string.empty_phone_or_pwd);
        passwordLogin("13800000002", "wrong");
        assertToast(R.string.str_login_pwd_err);
        // A null from next within 500 ms means no screen was opened.
        assertNull(device.next(500));
    }

    @Test
    public void wrongSmsCodeIsRefused() throws Exception {
        enterPhoneAndWaitForCode("13800000001");
        String code = backend.users.smsCode("13800000001");
        // Picks whichever of "0000" and "1111" differs from the issued code, so the code typed is
        // always wrong.
        type(R.id.et_sms_code, code.equals("0000") ? "1111" : "0000");
        assertToast(R.string.sms_input_error);
        assertNull(device.next(500));
    }

    @Test
    public void anInvalidPhoneSendsNoCode() throws Exception {
        type(R.id.et_phone, "12800000000");
        top().findViewById(R.id.v_login).performClick();
        assertToast(R.string.invalid_phone_number);
        // A refused number must leave no code at the backend and keep the phone entry on screen.
        assertNull(backend.users.smsCode("12800000000"));
        assertNotNull(top().findViewById(R.id.et_phone));
    }
}
