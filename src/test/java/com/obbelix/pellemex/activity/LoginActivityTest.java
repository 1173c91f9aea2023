/*
 * Tests the hidden server picker on the SMS login screen. Seven quick taps on the title open a
 * popup list of servers. Choosing one opens the password login screen, which logs in against that
 * server and records it in AppConfig.
 */
package com.obbelix.pellemex.activity;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.obbelix.pellemex.R;
import com.obbelix.pellemex.host.DeviceHost;
import com.obbelix.pellemex.util.AppConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private DeviceHost device;

    @After
    public void tearDown() {
        device.stop();
    }

    @Test
    public void sevenQuickTapsOpenTheServerPickerAndRdLogsInOnTheQaScreen() throws Exception {
        device = new DeviceHost();
        // Called only so that the backend is running; the result is not needed.
        device.backend();
        Activity login = device.launch(SmsLoginActivity.class);
        for (int i = 0; i < 7; i++) {
            // top returns the view now on top of the login screen, so each tap reaches the current
            // title.
            device.top(login).findViewById(R.id.v_title).performClick();
        }
        PopupWindow picker = shadowOf(device.app).getLatestPopupWindow();
        assertTrue(picker.isShowing());
        ListView servers = picker.getContentView().findViewById(R.id.pop_listview);
        // Clicks the third entry, at position 2, which is expected to open LoginActivity.
        servers.performItemClick(servers.getChildAt(2), 2, 2);

        Activity qa = device.next(2000);
        assertTrue(String.valueOf(qa), qa instanceof LoginActivity);
        ((EditText) qa.findViewById(R.id.login_userphone)).setText("13800000001");
        ((EditText) qa.findViewById(R.id.login_pwd)).setText("pass1234");
        qa.findViewById(R.id.login_btn).performClick();
        Activity next = device.next(5000);
        assertTrue(String.valueOf(next), next instanceof MainActivity);
        // The chosen server's address is what AppConfig now reports.
        assertEquals("https://api-test.example:9667/", AppConfig.getInstance().getServerUrl());
    }
}
