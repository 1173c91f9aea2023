package com.obbelix.pellemex.activity;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.obbelix.pellemex.R;
import com.obbelix.pellemex.host.DeviceHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CourseActivityTest {
    private DeviceHost device;
    private Backend backend;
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
        for (String line : console) {
            backend.console(line);
        }
        main = device.mainScreen(phone, password);
        ExpandableListView list = main.findViewById(R.id.course_expandlistview);
        device.until(() -> list.getChildCount() > 1, 5000);
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        return device.next(5000);
    }

    private boolean heard(String text) throws InterruptedException {
        return device.until(() -> backend.console("heard 5003 20001").contains(text), 5000);
    }

    @Test
    public void aCourseRowEntersTheClassChatAndAHandReachTheTeacherAndClassOverReturnsToTheList() throws Exception {
        Activity course = enterFirstRow("13800000001", "pass1234", "enter 5003 20001", "enter 5003 10002");
        assertTrue(String.valueOf(course), course instanceof CourseActivity);
        TextView students = course.findViewById(R.id.student_number);
        assertTrue(device.until(() -> "2".equals(students.getText().toString()), 5000));

        backend.console("chat 5003 20001 hello [:1:]");
        ListView chat = course.findViewById(R.id.chat_listview);
        assertTrue(device.until(() -> chat.getAdapter().getCount() == 1, 3000));
        course.findViewById(R.id.chat_show).performClick();
        ((EditText) course.findViewById(R.id.chat_edittext)).setText("hi teacher");
        course.findViewById(R.id.chat_send).performClick();
        assertTrue(heard("hi teacher"));
        assertEquals(2, chat.getAdapter().getCount());

        course.findViewById(R.id.tools_hand).performClick();
        assertTrue(heard("ctrl_message"));

        backend.console("over 5003");
        assertTrue(device.until(course::isFinishing, 3000));
        assertEquals(course.getString(R.string.str_class_over), ShadowToast.getTextOfLatestToast());
        assertTrue(!main.isFinishing());
    }
}
