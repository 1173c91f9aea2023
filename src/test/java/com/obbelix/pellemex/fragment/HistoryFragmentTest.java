/*
 * Exercises the history tab of the main screen for an account whose backend holds twelve finished
 * courses, served in pages of five. Rows are read and tapped through the ExpandableListView's
 * adapter. The static helpers rows and tap are also used by the playback and search tests. The
 * tests check that day groups run newest first, what a row binds, which rows start
 * LoadPlaybackActivity and with what extras, and how refresh and load-more page through the list
 * until no page is left.
 */
package com.obbelix.pellemex.fragment;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.obbelix.pellemex.R;
import com.obbelix.pellemex.activity.LoadPlaybackActivity;
import com.obbelix.pellemex.host.DeviceHost;
import com.obbelix.pellemex.model.CourseInfo;
import com.obbelix.pellemex.model.GroupInfo;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HistoryFragmentTest {
    private DeviceHost device;
    /**
     * The HistoryFragment's root view, which holds both the course list and the refresh layout.
     */
    private View tab;
    private ExpandableListView list;

    /** Logs in as 13800000001 (12 finished courses, pages of 5) and opens the history tab. */
    @Before
    public void setUp() throws Exception {
        device = new DeviceHost();
        FragmentActivity main = (FragmentActivity) device.mainScreen("13800000001", "pass1234");
        main.findViewById(R.id.main_playback_tab).performClick();
        // Every attached fragment is checked and only the HistoryFragment's view is kept; if none
        // is attached, tab stays null and the next line throws.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            tab = fragment instanceof HistoryFragment ? fragment.getView() : tab;
        }
        list = tab.findViewById(R.id.course_expandlistview);
    }

    @After
    public void tearDown() {
        device.stop();
    }

    /** Rows shown, in order: each group's courses. */
    static List<CourseInfo> rows(ExpandableListView list) {
        // Walks groups, then children, in adapter order, flattening them into one list of courses.
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<CourseInfo> rows = new ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                rows.add((CourseInfo) adapter.getChild(g, c));
            }
        }
        return rows;
    }

    /** Taps the row of the course as a user would; returns the screen the app starts, or null. */
    static Intent tap(DeviceHost device, ExpandableListView list, String courseId) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                if (((CourseInfo) adapter.getChild(g, c)).getCourseId().equals(courseId)) {
                    // Converts the group and child pair to a flat list position. Subtracting the
                    // first visible position turns that into an index among the on-screen child
                    // views. performItemClick then fires the list's click listener as a real tap
                    // would. Every row with a matching id is tapped, not only the first.
                    int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                    list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, c);
                }
            }
        }
        // Only the next started intent is returned; a tap that starts nothing gives null, as c0908
        // does below.
        return shadowOf(device.app).getNextStartedActivity();
    }

    @Test
    public void historyListsFinishedCoursesByDayNewestFirstAndARowOpensItsPlayback() throws Exception {
        // The newest page of 2 and the following page of 5 arrive together, giving 7 rows.
        assertTrue(device.until(() -> rows(list).size() == 7, 5000));
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Each group's course time must be strictly greater than the next group's, which means
        // days run newest first.
        for (int g = 1; g < adapter.getGroupCount(); g++) {
            assertTrue(((GroupInfo) adapter.getGroup(g - 1)).getCourseTime() > ((GroupInfo) adapter.getGroup(g)).getCourseTime());
        }
        // Child 0 of the list view is the first group's header, so child 1 is the row of course
        // (0, 0).
        View row = list.getChildAt(1);
        assertEquals(((CourseInfo) adapter.getChild(0, 0)).getCourseName(), ((TextView) row.findViewById(R.id.course_coursename)).getText().toString());
        assertEquals("0分钟", ((TextView) row.findViewById(R.id.course_duration)).getText().toString());
        // Index 2 of getCompoundDrawables is the right-hand drawable of the time text.
        assertNotNull(((TextView) row.findViewById(R.id.course_coursetime)).getCompoundDrawables()[2]);

        assertNull(tap(device, list, "c0908"));
        Intent playback = tap(device, list, "c0910");
        assertEquals(LoadPlaybackActivity.class.getName(), playback.getComponent().getClassName());
        assertEquals("https://files.example/records/c0910.rec", playback.getStringExtra("recordUrl"));
        assertEquals("c0910", playback.getStringExtra("courseId"));
        assertEquals("英语口语课 第3讲", playback.getStringExtra("courseName"));
        assertEquals(20001, playback.getIntExtra("teacher_uid", 0));

        // Marking c1003 as over adds a thirteenth finished course; after the refresh reloads the
        // pages, the list shows 8 rows where it showed 7.
        device.backend().data.course("c1003").over = true;
        ((SmartRefreshLayout) tab.findViewById(R.id.refreshLayout)).autoRefresh();
        assertTrue(device.until(() -> rows(list).size() == 8, 5000));
    }

    /** The newest page holds 2 courses: the next page comes with it; load-more fetches the last one, then stops. */
    @Test
    public void aShortFirstPageFetchesTheNextAndTheLastPageEndsLoadMore() throws Exception {
        assertTrue(device.until(() -> rows(list).size() == 7, 5000));
        SmartRefreshLayout refresh = tab.findViewById(R.id.refreshLayout);
        // autoLoadMore returns true while more pages can load. Adding the last page of 5 to the 7
        // rows gives 12, after which a further call returns false.
        assertTrue(refresh.autoLoadMore());
        assertTrue(device.until(() -> rows(list).size() == 12, 5000));
        // c0901 is the oldest course, so it is the last row.
        assertEquals("c0901", rows(list).get(11).getCourseId());
        assertFalse(refresh.autoLoadMore());
    }
}
