package com.obbelix.pellemex.host;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.obbelix.pellemex.R;
import com.obbelix.pellemex.activity.SmsLoginActivity;
import com.obbelix.pellemex.activity.StartupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start (README): starts the backend stand-in, boots the app from its manifest as a device
 * would, opens each activity the app starts, saves a screenshot of each screen under
 * target/screens/ and prints the chain. With -Dlogin.phone (and -Dlogin.password) it types them
 * into the login screen as a user would: a password login, or else an SMS login with the code the
 * backend prints. Not part of the test run: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        DeviceHost device = new DeviceHost();
        device.backend();
        String phone = System.getProperty("login.phone");
        String password = System.getProperty("login.password");
        File screens = new File("target/screens");
        Activity activity = device.launch(StartupActivity.class);
        StringBuilder chain = new StringBuilder();
        try {
            for (int n = 1; activity != null; n++) {
                String name = activity.getClass().getSimpleName();
                chain.append(n == 1 ? "" : " -> ").append(name);
                device.idle(1000);
                System.out.println("screen " + n + ": " + name + ", " + device.screenshot(activity, screens, n + "-" + name));
                if (activity instanceof SmsLoginActivity && phone != null) {
                    logIn(device, activity, phone, password);
                    phone = null;
                }
                activity = device.next(10000);
            }
        } finally {
            System.out.println("activity chain: " + chain);
            device.stop();
        }
    }

    private static void logIn(DeviceHost device, Activity activity, String phone, String password) throws Exception {
        if (password != null) {
            device.top(activity).findViewById(R.id.v_id_login).performClick();
            device.idle(500);
            View form = device.top(activity);
            ((EditText) form.findViewById(R.id.et_phone_num)).setText(phone);
            ((EditText) form.findViewById(R.id.et_login_pwd)).setText(password);
            form.findViewById(R.id.v_login).performClick();
        } else {
            ((EditText) device.top(activity).findViewById(R.id.et_phone)).setText(phone);
            device.top(activity).findViewById(R.id.v_login).performClick();
            device.idle(2000);
            ((EditText) device.top(activity).findViewById(R.id.et_sms_code)).setText(device.backend().users.smsCode(phone));
        }
    }
}
