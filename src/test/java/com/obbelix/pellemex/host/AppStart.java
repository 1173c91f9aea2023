package com.obbelix.pellemex.host;

import android.app.Activity;

import com.obbelix.pellemex.activity.StartupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start (README): boots the app from its manifest as a device would, opens each activity
 * the app starts, saves a screenshot of each screen under target/screens/ and prints the chain.
 * Not part of the test run: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        DeviceHost device = new DeviceHost();
        File screens = new File("target/screens");
        Activity activity = device.launch(StartupActivity.class);
        StringBuilder chain = new StringBuilder();
        for (int n = 1; activity != null; n++) {
            String name = activity.getClass().getSimpleName();
            chain.append(n == 1 ? "" : " -> ").append(name);
            device.idle(1000);
            System.out.println("screen " + n + ": " + name + ", " + device.screenshot(activity, screens, n + "-" + name));
            activity = device.next(10000);
        }
        System.out.println("activity chain: " + chain);
    }
}
