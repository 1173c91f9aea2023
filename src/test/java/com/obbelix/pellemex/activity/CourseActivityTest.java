/*
 * Drives the course screen end to end under Robolectric. Each test builds a DeviceHost, types
 * setup lines into its backend console, logs in and enters the course, then feeds room events
 * through the same console and polls with device.until for the screen's reaction. Assertions read
 * views, toasts and dialogs on the app side, and the backend's "heard" and "rooms" output on the
 * server side, so a message counts as sent only once the server reports it. Two tests build a
 * HeadStageLayout directly against the CourseSession singleton, setting its private fields by
 * reflection first. Every test must assign device, because tearDown stops it with no null check.
 */
package com.obbelix.pellemex.activity;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Point;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obbelix.pellemex.CourseInfo;
import com.obbelix.pellemex.CourseSession;
import com.obbelix.pellemex.R;
import com.obbelix.pellemex.ReliableMessage;
import com.obbelix.pellemex.host.DeviceHost;
import com.obbelix.pellemex.view.HeadStageLayout;
import com.obbelix.pellemex.view.HeadView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CourseActivityTest {
    private DeviceHost device;
    private Backend backend;
    /**
     * The login screen, kept so a test can re-enter the course from it and check that it outlives
     * the class ending.
     */
    private Activity main;

    @After
    public void tearDown() {
        device.stop();
    }

    /**
     * Types the console lines, logs in and taps the first course row (英语口语课, room 5003,
     * started); returns the class screen.
     */
    private Activity enterFirstRow(String phone, String password, String... console) throws Exception {
        device = new DeviceHost();
        backend = device.backend();
        // The console lines go in after the host is up but before login, so the room already holds
        // those users when the course screen opens.
        for (String line : console) {
            backend.console(line);
        }
        main = device.mainScreen(phone, password);
        return device.enterCourse(main);
    }

    @Test
    public void aStageBuiltBeforeTheTeacherIdIsKnownTakesTheTeachersLeaveAndStop() throws Exception {
        device = new DeviceHost();
        Activity activity = device.sessionActivity();
        // The stage reads the session's activity and room config, so both are set before
        // constructing it; teacherUid is zeroed so the stage is built with no teacher id.
        ReflectionHelpers.setField(CourseSession.getInstance(), "activity", activity);
        ((CourseInfo) ReflectionHelpers.getField(CourseSession.getInstance(), "roomConfig")).teacherUid = 0;
        HeadStageLayout stage = new HeadStageLayout(activity);
        // A leave and a teacher-stopped event for uid 9 must be taken without adding any child
        // view to the stage.
        stage.onLeaveStage(new ReliableMessage(9, 0, 9, "t"));
        stage.onTeacherStopped(null);
        assertEquals(0, stage.getChildCount());
    }

    private boolean heard(String text) throws InterruptedException {
        // Polls the backend for what uid 20001 received in room 5003, for up to 5000 ms.
        return device.until(() -> backend.console("heard 5003 20001").contains(text), 5000);
    }

    @Test
    public void aCourseRowEntersTheClassChatAndAHandReachTheTeacherAndClassOverReturnsToTheList() throws Exception {
        Activity course = enterFirstRow("13800000001", "pass1234", "enter 5003 20001", "enter 5003 10002");
        assertTrue(String.valueOf(course), course instanceof CourseActivity);
        TextView students = course.findViewById(R.id.student_number);
        // Waits until the student count shows 2 after the users typed into the console have
        // entered.
        assertTrue(device.until(() -> "2".equals(students.getText().toString()), 5000));

        backend.console("chat 5003 20001 hello [:1:]");
        ListView chat = course.findViewById(R.id.chat_listview);
        // The teacher's chat line is the first adapter entry; the student's own send later makes
        // it 2, so a sent message is listed locally as well as delivered.
        assertTrue(device.until(() -> chat.getAdapter().getCount() == 1, 3000));
        course.findViewById(R.id.chat_show).performClick();
        ((EditText) course.findViewById(R.id.chat_edittext)).setText("hi teacher");
        course.findViewById(R.id.chat_send).performClick();
        // heard polls the server side, so this passes only once the teacher's uid has received the
        // text.
        assertTrue(heard("hi teacher"));
        assertEquals(2, chat.getAdapter().getCount());

        course.findViewById(R.id.tools_hand).performClick();
        // Raising the hand reaches the teacher as a control message.
        assertTrue(heard("ctrl_message"));

        backend.console("over 5003");
        // Class over must finish the course screen with the class-over toast while the login
        // screen keeps running.
        assertTrue(device.until(course::isFinishing, 3000));
        assertEquals(course.getString(R.string.str_class_over), ShadowToast.getTextOfLatestToast());
        assertTrue(!main.isFinishing());
    }

    @Test
    public void aHeadOnTheBoardShowsItsNewStateAndAnAudioThreadsLevelShowsItsBar() throws Exception {
        device = new DeviceHost();
        Activity activity = device.sessionActivity();
        ReflectionHelpers.setField(CourseSession.getInstance(), "screenSize", new Point(1920, 1080));
        HeadStageLayout stage = new HeadStageLayout(activity);
        activity.setContentView(stage);
        // Puts uid 8 on the stage, moves it with a type-9 position packet to (10, 10), then
        // refreshes it under a new name, which its head view must show.
        stage.putOnStage(new ReliableMessage(8, 1, 2, "Ann"));
        stage.onPositionData(1, "{\"ver\":1,\"type\":9,\"data\":{\"data\":[{\"uid\":8,\"x\":10,\"y\":10}]}}".getBytes());
        stage.refreshUser(new ReliableMessage(8, 1, 2, "Bea"));
        HeadView head = stage.getUserSlot(8).getHeadView();
        assertEquals("Bea", ((TextView) head.findViewById(R.id.head_name)).getText().toString());

        // laid out, its hidden level bar is set from an audio thread
        device.idle(100);
        Throwable[] thrown = new Throwable[1];
        // setLevel runs on a separate thread and must not throw; a throwable is parked in the
        // array because a lambda cannot assign a local variable.
        Thread audio = new Thread(() -> {
            try {
                head.getAudioLevelView().setLevel(50);
            } catch (Throwable t) {
                thrown[0] = t;
            }
        });
        audio.start();
        audio.join();
        assertNull(thrown[0]);
        // Visibility is polled rather than read at once, since a change made from the audio thread
        // may reach the view only after the main looper runs.
        assertTrue(device.until(() -> head.getAudioLevelView().getVisibility() == View.VISIBLE, 1000));
        // Releases the session singleton this test wrote to, so its state does not carry into
        // later tests.
        CourseSession.getInstance().release();
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void permissionBitsMoveHeadsOnAndOffTheStageAndTurnTheChatOff() throws Exception {
        Activity course = enterFirstRow("13800000001", "pass1234", "enter 5003 20001", "enter 5003 10002");
        HeadStageLayout stage = course.findViewById(R.id.v_head_stage_layout);
        assertTrue(device.until(() -> stage.getUserSlot(10002) != null, 5000));
        // Keeps the teacher's leave marker view; the same view is checked later to turn visible.
        View teacherLeft = stage.getUserSlot(20001).getHeadView().findViewById(R.id.head_leave);
        assertEquals(View.GONE, teacherLeft.getVisibility());

        // With these permission values, uid 10002's slot leaves the stage and the student's chat
        // button answers with the permission toast instead of opening the chat.
        backend.console("perms 5003 10002 4");
        backend.console("perms 5003 10001 2");
        assertTrue(device.until(() -> stage.getUserSlot(10002) == null, 3000));
        course.findViewById(R.id.chat_show).performClick();
        assertEquals(course.getString(R.string.str_chat_permission), toast());

        // A teacher who leaves keeps the tile, and its leave marker turns visible.
        backend.console("leave 5003 20001");
        assertTrue(device.until(() -> teacherLeft.getVisibility() == View.VISIBLE, 3000));
    }

    @Test
    public void chatIsCheckedForSensitiveWordsThrottledCutAt60AndStoppedWhenAllAreMuted() throws Exception {
        Activity course = enterFirstRow("13800000001", "pass1234", "enter 5003 20001");
        EditText edit = course.findViewById(R.id.chat_edittext);
        // Not asserted; it only waits until chat is enabled and the room listing shows the student
        // inside.
        device.until(() -> course.findViewById(R.id.chat_show).isEnabled() && backend.console("rooms").contains("Lily"), 5000);
        course.findViewById(R.id.chat_show).performClick();
        // This text must be refused by the sensitive-word check with the invalid-chat toast.
        edit.setText("你是笨蛋");
        course.findViewById(R.id.chat_send).performClick();
        assertTrue(device.until(() -> course.getString(R.string.remind_chat_invalid).equals(toast()), 5000));
        // A send right after is refused as too frequent, so no chat message reaches the teacher in
        // this test.
        edit.setText("hello");
        course.findViewById(R.id.chat_send).performClick();
        assertEquals(course.getString(R.string.send_msg_frequent), toast());
        // Seventy characters put into the edit box are cut to 60.
        edit.setText(new String(new char[70]).replace('\0', 'a'));
        assertEquals(60, edit.getText().length());
        assertTrue(!backend.console("heard 5003 20001").contains("chat_message"));

        // Once the whole room is muted, the chat button shows the permission toast; the idle gives
        // the mute time to arrive.
        backend.console("mute 5003 on");
        device.idle(500);
        course.findViewById(R.id.chat_show).performClick();
        assertEquals(course.getString(R.string.str_chat_permission), toast());
    }

    @Test
    public void aTeacherAccountIsRefusedWithItsDialog() throws Exception {
        // The teacher's credentials get no class: the refusal dialog must show the exit text, and
        // its confirm button must finish the screen.
        Activity course = enterFirstRow("13900000001", "teach123");
        assertTrue(device.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The text is searched across the dialog's whole view tree rather than by view id.
        assertTrue(hasText(dialog.getWindow().getDecorView(), course.getString(R.string.str_exit_teacher)));
        dialog.findViewById(R.id.tv_custom_dlg_confirm).performClick();
        assertTrue(course.isFinishing());
    }

    /**
     * Depth-first search for a TextView whose text equals the string exactly; a view that is
     * neither a TextView nor a group ends its branch with false.
     */
    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void aKickADroppedConnectionAnEngineErrorAndTheBackKeysDialogEndTheClass() throws Exception {
        Activity course = enterFirstRow("13800000001", "pass1234");
        // Each pair is a console line that ends the class and the toast it must leave; the dropped
        // connection's toast is a literal string, not a resource.
        String[][] ends = {{"kick 5003 10001", course.getString(R.string.str_kick_out)},
                {"drop 5003 10001", "和服务器断开了连接"}, {"error 5003 10001 101", course.getString(R.string.error_invalid)}};
        for (String[] end : ends) {
            // Before each ending, waits until the room listing shows the student back in, so the
            // event hits a live session.
            device.until(() -> backend.console("rooms").contains("Lily"), 5000);
            backend.console(end[0]);
            assertTrue(end[0], device.until(course::isFinishing, 3000));
            assertEquals(end[1], toast());
            // Re-enters from the kept login screen, so the next case, and finally the back key,
            // acts on a fresh course screen.
            course = device.enterCourse(main);
        }
        device.until(() -> backend.console("rooms").contains("Lily"), 5000);
        // The back key opens a confirm dialog, and the screen finishes once its confirm button is
        // clicked.
        course.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_custom_dlg_confirm).performClick();
        assertTrue(course.isFinishing());
    }

    @Test
    public void openedWithNoSessionAndNoCourseTheScreenClosesAndIsDestroyed() throws Exception {
        device = new DeviceHost();
        // Built without an intent, so there is neither session nor course; onCreate must already
        // have called finish, and destroy must still go through.
        ActivityController<CourseActivity> page = Robolectric.buildActivity(CourseActivity.class).create();
        assertTrue(page.get().isFinishing());
        page.destroy();
    }

    @Test
    public void anInviteCodeJoinsTheCourseAndEntersItsClassAndAWrongCodeShowsTheServersError() throws Exception {
        device = new DeviceHost();
        backend = device.backend();
        main = device.mainScreen("13800000002", "pass1234");
        EditText code = main.findViewById(R.id.course_code_edit);
        code.setText("ZZ9999");
        main.findViewById(R.id.course_code_btn).performClick();
        assertTrue(device.until(() -> main.getString(R.string.str_invita_code_not_found).equals(toast()), 5000));
        code.setText("K2M3N4");
        main.findViewById(R.id.course_code_btn).performClick();
        // A known code joins the course and opens its class screen; the room listing then shows
        // user 10002 with role 6.
        Activity course = device.next(5000);
        assertTrue(String.valueOf(course), course instanceof CourseActivity);
        assertTrue(device.until(() -> backend.console("rooms").contains("10002 role 6"), 5000));
    }
}
