package com.obbelix.pellemex.activity;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import com.obbelix.pellemex.R;
import com.obbelix.pellemex.fragment.PhoneLoginFragment;
import com.obbelix.pellemex.host.DeviceHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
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
        Activity next = device.next(10000);

        assertTrue(String.valueOf(next), next instanceof SmsLoginActivity);
        assertTrue(((FragmentActivity) next).getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container) instanceof PhoneLoginFragment);
        EditText phone = next.findViewById(R.id.et_phone);
        assertFalse(next.findViewById(R.id.v_login).isEnabled());
        phone.setText("1380013800");
        assertFalse(next.findViewById(R.id.v_login).isEnabled());
        phone.setText("13800138000");
        assertTrue(next.findViewById(R.id.v_login).isEnabled());
    }
}
