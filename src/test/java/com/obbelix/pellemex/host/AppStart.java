package com.obbelix.pellemex.host;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import com.obbelix.pellemex.activity.SmsLoginActivity;
import com.obbelix.pellemex.activity.StartupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start (README): starts the backend stand-in, boots the app from its manifest as a device
 * would, opens each activity the app starts, saves a screenshot of each screen under
 * target/screens/ and prints the chain. With -Dlogin.phone (and -Dlogin.password) it types them
 * into the login screen as a user would: a password login, or else an SMS login with the code the
 * backend prints. With -Dstart.dialog=accept (or decline) it answers each dialog with its positive
 * (or negative) button. The device's camera, gallery and crop answer the app (DeviceHost.pictureApps).
 * -Dstart.update=x.y.z.p has the update server offer that version.
 * -Dconsole="cmd; cmd" types those lines on the backend's console once the app has settled;
 * lines starting "app " are a user's actions on the screen instead (DeviceHost.act).
 * Not part of the test run: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /**
     * Only the latest dialog, and only while it shows. It gets a screenshot whatever it is.
     */
    private static void answerDialog(DeviceHost device, File screens, String name) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog: " + device.screenshot(dialog.getWindow().getDecorView(), screens, name + "-dialog"));
            String answer = System.getProperty("start.dialog", "");
            // Only an AlertDialog is answered, and only for exactly "accept" or "decline". Other
            // dialogs are left open.
            if (answer.matches("accept|decline") && dialog instanceof AlertDialog) {
                ((AlertDialog) dialog).getButton(answer.equals("accept") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
                // Gives the button's action 3 s to take effect before the screen's next step.
                device.idle(3000);
            }
        }
    }

    @Test
    public void start() throws Exception {
        DeviceHost device = new DeviceHost();
        // The device's camera, gallery and crop answer the app themselves, since nobody runs a
        // test here.
        device.pictureApps = true;
        String update = System.getProperty("start.update");
        // The update command starts the backend on first use. With no update, an empty line is
        // printed.
        System.out.println(update == null ? "" : device.backend().console("update " + update));
        // Starts the backend when the update command did not.
        device.backend();
        String phone = System.getProperty("login.phone");
        String password = System.getProperty("login.password");
        File screens = new File("target/screens");
        List<String> commands = new ArrayList<>(Arrays.asList(System.getProperty("console", "").split(";")));
        // Splitting "" gives one blank entry. Blank entries are dropped, so no -Dconsole means no
        // commands.
        commands.removeIf(String::isBlank);
        Activity activity = device.launch(StartupActivity.class);
        StringBuilder chain = new StringBuilder();
        try {
            // Ends when a screen leads to no next one within the waits.
            for (int n = 1; activity != null; n++) {
                String name = activity.getClass().getSimpleName();
                chain.append(n == 1 ? "" : " -> ").append(name);
                device.idle(1000);
                System.out.println("screen " + n + ": " + name + ", " + device.screenshot(activity, screens, n + "-" + name));
                answerDialog(device, screens, n + "-" + name);
                if (activity instanceof SmsLoginActivity && phone != null) {
                    device.logIn(activity, phone, password);
                    // Cleared, so the login is typed only on the first login screen.
                    phone = null;
                }
                Activity next = device.next(10000);
                // Commands run one at a time, only while the screen opens nothing new and has not
                // finished.
                while (next == null && !commands.isEmpty() && !activity.isFinishing()) {
                    String command = commands.remove(0).trim();
                    // "app ..." lines are a user's actions on the screen (DeviceHost.act)
                    String reply = command.startsWith("app ") ? device.act(activity, command.substring(4)) : device.backend().console(command);
                    System.out.println("console> " + command + "\n" + reply);
                    device.idle(2000);
                    System.out.println("after the console: " + device.screenshot(activity, screens, n + "-" + name + "-console" + commands.size())
                            + ", toast: " + ShadowToast.getTextOfLatestToast());
                    next = device.next(3000);
                }
                // A screen that finished with commands still left hands over to the one under it.
                // Otherwise the chain ends here.
                if (next == null && activity.isFinishing() && !commands.isEmpty()) {
                    // the screen closed: the one under it is in front again
                    next = device.back();
                }
                for (Intent intent : device.outside) {
                    System.out.println("intent for another app: " + intent + " " + intent.getData());
                }
                // Cleared, so each screen prints only the intents it started.
                device.outside.clear();
                activity = next;
            }
        } finally {
            System.out.println("activity chain: " + chain);
            device.stop();
        }
    }
}
