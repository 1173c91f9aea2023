/*
 * Tests the course search screen, opened from the history tab's search link. It reuses
 * HistoryFragmentTest's rows and tap helpers on the search screen's own ExpandableListView. Typing
 * in the keyword field runs a search with no button press. Results are grouped and paged like the
 * history list, and load-more adds pages until none remain. Clearing the field empties the results
 * instead of searching for an empty string.
 */
package com.obbelix.pellemex.fragment;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.obbelix.pellemex.R;
import com.obbelix.pellemex.activity.FgtActivity;
import com.obbelix.pellemex.host.DeviceHost;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import static com.obbelix.pellemex.fragment.HistoryFragmentTest.rows;
import static com.obbelix.pellemex.fragment.HistoryFragmentTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SearchCourseFragmentTest {
    private DeviceHost device;
    /**
     * The FgtActivity hosting the search; setUp also finds its keyword field and result list.
     */
    private Activity search;
    private EditText keyword;
    private ExpandableListView list;

    /** The search screen, from the history tab's search link. */
    @Before
    public void setUp() throws Exception {
        device = new DeviceHost();
        Activity main = device.mainScreen("13800000001", "pass1234");
        main.findViewById(R.id.main_playback_tab).performClick();
        main.findViewById(R.id.v_search).performClick();
        search = device.next(2000);
        assertTrue(String.valueOf(search), search instanceof FgtActivity);
        keyword = search.findViewById(R.id.et_search_key);
        list = search.findViewById(R.id.v_course_list);
    }

    @After
    public void tearDown() {
        device.stop();
    }

    @Test
    public void aKeywordFindsCoursesByNamePageByPageAndARowOpensItsPlayback() throws Exception {
        // Setting the text alone triggers the search; three courses match this keyword.
        keyword.setText("数学");
        assertTrue(device.until(() -> rows(list).size() == 3, 5000));
        Intent playback = tap(device, list, "c0905");
        assertEquals("数学思维课 第2讲", playback.getStringExtra("courseName"));
        assertEquals("https://files.example/records/c0905.rec", playback.getStringExtra("recordUrl"));

        // A new keyword replaces the earlier results: 7 rows on the first load, then a load-more
        // adds 5 more to reach 12, the last page.
        keyword.setText("课");
        assertTrue(device.until(() -> rows(list).size() == 7, 5000));
        SmartRefreshLayout refresh = search.findViewById(R.id.refreshLayout);
        assertTrue(refresh.autoLoadMore());
        assertTrue(device.until(() -> rows(list).size() == 12, 5000));
        assertFalse(refresh.autoLoadMore());

        // Cancel closes the search screen.
        search.findViewById(R.id.v_cancel).performClick();
        assertTrue(search.isFinishing());
    }

    @Test
    public void aPageLoadedForMoreChangesTheShownListOnlyWhenShown() throws Exception {
        keyword.setText("课");
        assertTrue(device.until(() -> rows(list).size() == 7, 5000));
        SmartRefreshLayout refresh = search.findViewById(R.id.refreshLayout);
        // Calls the load-more listener straight from the refresh layout's private field, without
        // going through autoLoadMore.
        ReflectionHelpers.<OnLoadMoreListener>getField(refresh, "mLoadMoreListener").onLoadMore(refresh);
        Thread.sleep(2000); // the oldest page (one course on a shown day) arrives; the main thread is busy
        // Still 7 rows: the new page is applied on the main thread, which has not run yet.
        assertEquals(7, rows(list).size());
        // Once the main looper runs, the page is merged in, giving 12 rows.
        assertTrue(device.until(() -> rows(list).size() == 12, 5000));
    }

    @Test
    public void anEmptyKeywordClearsTheResults() throws Exception {
        keyword.setText("口语");
        assertTrue(device.until(() -> rows(list).size() == 3, 5000));
        // Clear must leave no rows and hide both the clear button and the empty view.
        search.findViewById(R.id.v_clear).performClick();
        device.idle(1000);
        assertEquals(0, rows(list).size()); // a search for "" would find every course
        assertEquals(View.GONE, search.findViewById(R.id.v_clear).getVisibility());
        assertEquals(View.GONE, search.findViewById(R.id.v_empty).getVisibility());
    }
}
