/*
 * Tests the main screen after a password login. rows reads the course tab's expandable list back
 * as text, one line per course, and day and time format a backend course's start the same way the
 * list does. Backend console commands send pushes, drop the push channel and change data, and each
 * test then polls until the list or the screen reaches the expected state. Other tests cover the
 * tabs of a MainActivity opened during a class, joining by code when storage is low or a reply is
 * incomplete, and an update that does not parse followed by a full reload.
 */
package com.obbelix.pellemex.activity;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.obbelix.pellemex.R;
import com.obbelix.pellemex.host.DeviceHost;
import com.obbelix.pellemex.util.DateUtils;
import com.obbelix.pellemex.view.TwoButtonDialog;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import standin.Backend;

import java.io.DataOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private DeviceHost device;
    private Backend backend;
    private Activity main;

    @Before
    public void setUp() throws Exception {
        device = new DeviceHost();
        main = device.mainScreen("13800000001", "pass1234");
        backend = device.backend();
    }

    @After
    public void tearDown() {
        device.stop();
    }

    /** The course tab's rows: day group, name, the time or the flag label, teacher, invite code. */
    private List<String> rows() {
        // Each row is built by asking the adapter for its views directly, so the rows can be read
        // whether or not groups are expanded on screen.
        ExpandableListView list = main.findViewById(R.id.course_expandlistview);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<String> rows = new ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            String day = ((TextView) adapter.getGroupView(g, true, null, list).findViewById(R.id.course_group_tv)).getText().toString();
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                View row = adapter.getChildView(g, c, false, null, list);
                TextView flag = row.findViewById(R.id.course_courseflag);
                // A visible flag label replaces the time; for example, a started course reads
                // "<day> <name> <started label> <teacher> <code>".
                rows.add(day + " " + text(row, R.id.course_coursename) + " "
                        + (flag.getVisibility() == View.VISIBLE ? flag.getText() : text(row, R.id.course_coursetime))
                        + " " + text(row, R.id.course_hostname) + " " + text(row, R.id.course_roomid));
            }
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The course's day group and time as the list shows them. */
    private String day(String courseId) {
        // The backend stores start in seconds, so it is multiplied by 1000 to get the milliseconds
        // that DateUtils takes.
        long ms = backend.data.course(courseId).start * 1000;
        String day = DateUtils.formatDate(ms);
        // A date equal to today is shown as the today label, and the trailing space matches the
        // separator that rows adds.
        return (day.equals(DateUtils.today()) ? main.getString(R.string.str_today) : day) + " ";
    }

    private String time(String courseId) {
        return DateUtils.formatTime(backend.data.course(courseId).start * 1000);
    }

    @Test
    public void theCourseTabListsTheBackendsCoursesByDayWithTheirFlags() throws Exception {
        // The list loads asynchronously, so the test waits for the backend's three courses before
        // comparing.
        assertTrue(device.until(() -> rows().size() == 3, 5000));
        assertEquals(Arrays.asList(
                day("c1003") + "英语口语课 " + main.getString(R.string.str_has_start) + " 王老师 G7H8J9",
                day("c1001") + "语文阅读课 " + time("c1001") + " 王老师 A1B2C3",
                day("c1002") + "数学思维课 " + time("c1002") + " 王老师 D4E5F6"), rows());
    }

    @Test
    public void pushesChangeTheListAndASecondLoginLogsOut() throws Exception {
        // Pushes can be sent only once the app's channel for user 10001 is online.
        assertTrue(device.until(() -> backend.push.isOnline(10001), 5000));
        // After this push the test expects c1004 to join the list, taking it from three rows to
        // four.
        backend.console("push 10001 111 c1004");
        assertTrue(device.until(() -> rows().size() == 4, 5000));
        backend.console("push 10001 114 c1004");
        String ready = day("c1004") + "科学实验课 " + main.getString(R.string.str_ready) + " 王老师 K2M3N4";
        assertTrue(rows().toString(), device.until(() -> rows().contains(ready), 5000));
        // The notification is looked up by id 3 and must carry the course ready title.
        Notification notification = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(3);
        assertEquals(main.getString(R.string.str_course_ready), shadowOf(notification).getContentTitle());
        // its tap brings the main screen back on the course tab
        main.findViewById(R.id.main_playback_tab).performClick();
        // Sending the notification's PendingIntent while another tab is shown must return the same
        // main instance on page 0.
        notification.contentIntent.send();
        assertSame(main, device.next(3000));
        assertEquals(0, ((ViewPager) main.findViewById(R.id.main_viewpager)).getCurrentItem());
        // two single-course day groups go, the earlier first: the later one keeps its course
        backend.console("push 10001 113 c1002");
        // The later group's course, c1004, becomes the last of three rows.
        assertTrue(device.until(() -> rows().size() == 3 && rows().get(2).equals(ready), 5000));
        backend.console("push 10001 113 c1004");
        assertTrue(device.until(() -> rows().size() == 2, 5000));
        // a lost channel is reconnected, the lists reload and pushes arrive again
        assertEquals("dropped", backend.console("drop 10001"));
        // Waits up to 10 s for both a ReConnectServer broadcast and the channel being online
        // again.
        assertTrue(device.until(() -> shadowOf(main.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "ReConnectServer".equals(i.getAction())) && backend.push.isOnline(10001), 10000));
        backend.console("push 10001 111 c1004");
        assertTrue(device.until(() -> rows().size() == 3, 5000));

        // the same account logs in on another device
        try (Socket other = new Socket("127.0.0.1", 9669)) {
            // The login frame is an int 100, then the payload length, then the UTF-8 JSON bytes;
            // DataOutputStream writes each int as four big-endian bytes.
            byte[] login = new JSONObject().put("uid", 10001)
                    .put("token", backend.data.newToken(backend.data.byUid(10001))).toString().getBytes("UTF-8");
            DataOutputStream out = new DataOutputStream(other.getOutputStream());
            out.writeInt(100);
            out.writeInt(login.length);
            out.write(login);
            // The main screen must give way to SmsLoginActivity and show the forced logout toast.
            Activity next = device.next(5000);
            assertTrue(String.valueOf(next), next instanceof SmsLoginActivity);
            assertTrue(ShadowToast.showedToast(main.getString(R.string.str_logout_force)));
        }
    }

    @Test
    public void openedDuringAClassItHasItsTabsAndACourseIntentShowsTheCourseTab() throws Exception {
        device.sessionActivity();
        // A second MainActivity is built; moving it to settings and then delivering a courseid
        // intent must switch it back to the course tab on page 0.
        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class).setup();
        again.get().findViewById(R.id.main_setting_tab).performClick();
        again.newIntent(new Intent().putExtra("courseid", "c1001"));
        assertTrue(((RadioButton) again.get().findViewById(R.id.main_course_tab)).isChecked());
        assertEquals(0, ((ViewPager) again.get().findViewById(R.id.main_viewpager)).getCurrentItem());
    }

    @Test
    public void aJoinByCodeRefusedForSpaceOrABadReplyLeavesTheNextJoinWorking() throws Exception {
        assertTrue(device.until(() -> rows().size() == 3, 5000));
        ((EditText) main.findViewById(R.id.course_code_edit)).setText("A1B2C3");
        View join = main.findViewById(R.id.course_code_btn);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 25600, 25600); // 100 MB free
        // With storage low, the join opens a TwoButtonDialog titled with the less-memory message.
        join.performClick();
        assertTrue(device.until(() -> ShadowDialog.getLatestDialog() instanceof TwoButtonDialog, 5000));
        assertEquals(main.getString(R.string.error_less_memory),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_custom_dlg_title)).getText().toString());
        // Registers a full disk of free blocks so that the space check passes from here on.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 262144, 262144);
        backend.data.course("c1001").name = null; // the reply lacks course_name
        join.performClick();
        // Gives the incomplete reply time to be handled before the course name is restored.
        device.idle(1000);
        backend.data.course("c1001").name = "语文阅读课";
        join.performClick();
        // peek waits without consuming the intent, and the next line then takes it to check that
        // CourseActivity was started.
        assertTrue(device.until(() -> shadowOf(device.app).peekNextStartedActivity() != null, 5000));
        assertEquals(CourseActivity.class.getName(), shadowOf(device.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anUpdateThatDoesNotParseKeepsTheCourseAndAReloadWithNoneEmptiesTheList() throws Exception {
        assertTrue(device.until(() -> rows().size() == 3 && backend.push.isOnline(10001), 5000));
        // The course's null name makes the next update push unparsable; the test expects the row
        // to stay.
        backend.data.course("c1001").name = null;
        backend.console("push 10001 112 c1001");
        device.idle(1000);
        backend.console("push 10001 114 c1001");
        // The ready row still carries the original name, so the failed update changed nothing.
        String ready = day("c1001") + "语文阅读课 " + main.getString(R.string.str_ready) + " 王老师 A1B2C3";
        assertTrue(device.until(() -> rows().contains(ready), 5000));
        // Marking every course over and forcing a refresh must leave the list empty rather than
        // showing stale rows.
        for (String id : new String[]{"c1001", "c1002", "c1003"}) {
            backend.data.course(id).over = true;
        }
        ((SmartRefreshLayout) main.findViewById(R.id.refreshLayout)).autoRefresh();
        assertTrue(device.until(() -> rows().isEmpty(), 5000));
    }
}
