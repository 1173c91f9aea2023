/*
 * Drives the course-id lookup screen, opened from the history tab's playback button, through the
 * DeviceHost. Each test types an id and presses the title's right button. A course with a record
 * starts LoadPlaybackActivity, with the record url, course id, course name and teacher uid as
 * extras. An id without a record, or matching no course, only raises a toast and starts nothing.
 * The lookup screen stays open until the playback screen hands back RESULT_OK, then finishes with
 * that same code.
 */
package com.obbelix.pellemex.fragment;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.obbelix.pellemex.R;
import com.obbelix.pellemex.activity.FgtActivity;
import com.obbelix.pellemex.activity.LoadPlaybackActivity;
import com.obbelix.pellemex.host.DeviceHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CourseIdPlaybackFragmentTest {
    private DeviceHost device;
    /**
     * The FgtActivity that hosts the lookup; setUp sets it, and every test checks whether it is
     * finishing.
     */
    private Activity screen;

    /** The course-id screen, from the history tab's playback button. */
    @Before
    public void setUp() throws Exception {
        device = new DeviceHost();
        Activity main = device.mainScreen("13800000001", "pass1234");
        main.findViewById(R.id.main_playback_tab).performClick();
        main.findViewById(R.id.v_playback).performClick();
        screen = device.next(2000);
        // String.valueOf puts the screen actually found, or null, into the failure message.
        assertTrue(String.valueOf(screen), screen instanceof FgtActivity);
    }

    @After
    public void tearDown() {
        device.stop();
    }

    /**
     * Setting the text alone starts nothing; the lookup only runs on the click of the title's
     * right button.
     */
    private void lookUp(String courseId) {
        ((EditText) screen.findViewById(R.id.et_input)).setText(courseId);
        screen.findViewById(R.id.common_title_right).performClick();
    }

    @Test
    public void aCourseIdOpensItsPlayback() throws Exception {
        lookUp("c0910");
        // peek leaves the intent queued, so the getNextStartedActivity on the next line returns
        // that same intent.
        assertTrue(device.until(() -> shadowOf(device.app).peekNextStartedActivity() != null, 5000));
        Intent playback = shadowOf(device.app).getNextStartedActivity();
        assertEquals(LoadPlaybackActivity.class.getName(), playback.getComponent().getClassName());
        assertEquals("https://files.example/records/c0910.rec", playback.getStringExtra("recordUrl"));
        assertEquals("c0910", playback.getStringExtra("courseId"));
        assertEquals("英语口语课 第3讲", playback.getStringExtra("courseName"));
        assertEquals(20001, playback.getIntExtra("teacher_uid", 0));
        // the screen waits for the playback's result and hands an OK on
        assertFalse(screen.isFinishing());
        shadowOf(screen).receiveResult(playback, Activity.RESULT_OK, null);
        assertTrue(device.until(screen::isFinishing, 2000));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void aCourseWithoutARecordOrNoSuchCourseIsTold() throws Exception {
        lookUp("c0903");
        String error = screen.getString(R.string.server_error);
        // c0903 exists but gets server_error rather than not_found_course; only c9999, which
        // matches no course, gets the not-found text.
        assertTrue(device.until(() -> error.equals(ShadowToast.getTextOfLatestToast()), 5000));
        lookUp("c9999");
        String notFound = screen.getString(R.string.not_found_course);
        assertTrue(device.until(() -> notFound.equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertFalse(screen.isFinishing());
        // A null here shows that neither lookup started the playback screen.
        assertNull(shadowOf(device.app).getNextStartedActivity());
    }
}
