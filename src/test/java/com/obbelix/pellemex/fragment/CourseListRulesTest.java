/*
 * Checks the rules behind the course tab directly, without a DeviceHost. JsonSortUtils orders
 * course JSON by time, and reverseCourseLists reorders the courses inside day groups.
 * CourseStayAdapter binds a row according to the course's flag, and AppConfig.parseCourseInfo
 * rejects incomplete JSON. Fixtures come from info, which builds a course_info object with every
 * key, and course, which parses that object into a CourseInfo. The adapter test reuses one row
 * view across three courses, so anything bound for one flag must be undone for the next.
 */
package com.obbelix.pellemex.fragment;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obbelix.pellemex.R;
import com.obbelix.pellemex.adapter.CourseStayAdapter;
import com.obbelix.pellemex.model.CourseInfo;
import com.obbelix.pellemex.model.GroupInfo;
import com.obbelix.pellemex.util.AppConfig;
import com.obbelix.pellemex.util.JsonSortUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The rules the course tab rests on: order, day groups, flag labels, a course missing a key. */
@RunWith(RobolectricTestRunner.class)
public class CourseListRulesTest {
    /**
     * Robolectric's application context, enough to inflate adapter rows and read string resources.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** A course_info with every key get_user_courses gives. */
    private static JSONObject info(String id, long time, int flag) throws Exception {
        // With every key present, parseCourseInfo returns a course; the last test removes mainmate
        // to get null instead.
        return new JSONObject().put("course_id", id).put("room_id", 1).put("create_uid", "9").put("create_phone", "1")
                .put("createname", "T").put("host_uid", 9).put("hostname", "T").put("course_time", time)
                .put("duration", 60).put("course_name", id).put("flag", flag).put("classmode", 1).put("mainmate", "")
                .put("invitationCode", "X").put("recordurl", "").put("record_dura", 0);
    }

    private static CourseInfo course(String id, long time, int flag) throws Exception {
        // The trailing arguments are the same for every fixture, so only the JSON varies between
        // courses.
        return AppConfig.getInstance().parseCourseInfo(info(id, time, flag), 1, 0, "");
    }

    @Test
    public void coursesAreSortedByTimeInsideTheirDayGroups() throws Exception {
        JSONArray list = new JSONArray();
        // The times 300, 100, 200 start out of order, so an ascending sort has to move them into
        // c100, c200, c300.
        for (long time : new long[] {300, 100, 200}) {
            list.put(new JSONObject().put("course_info", info("c" + time, time, 0)));
        }
        List<String> ids = new ArrayList<>();
        for (JSONObject c : JsonSortUtils.sortByCourseTimeAsc(list)) {
            ids.add(c.getJSONObject("course_info").getString("course_id"));
        }
        assertEquals(Arrays.asList("c100", "c200", "c300"), ids);

        // groups keep the order they were made in (oldest day first); each day's courses go by time
        List<GroupInfo> days = new ArrayList<>(Arrays.asList(new GroupInfo(0, "today"), new GroupInfo(1, "12月14日")));
        HashMap<Integer, List<CourseInfo>> map = new HashMap<>();
        map.put(0, new ArrayList<>(Arrays.asList(course("b", 200, 0), course("a", 100, 0))));
        map.put(1, new ArrayList<>(Collections.singletonList(course("c", 90000, 0))));
        // Group 0 starts as b at 200 then a at 100. After the call the group list keeps "today"
        // first, and group 0 reads a, then b.
        JsonSortUtils.reverseCourseLists(days, map);
        assertEquals("today", days.get(0).getGroupName());
        assertEquals("a", map.get(0).get(0).getCourseId());
        assertEquals("b", map.get(0).get(1).getCourseId());
    }

    @Test
    public void aRowShowsItsTimeForFlag0AndALabelForFlags2And3() throws Exception {
        HashMap<Integer, List<CourseInfo>> map = new HashMap<>();
        // Flags 3, 0 and 2 in that order mean the second bind must hide a label the first showed,
        // and the third must show it again with other text.
        map.put(0, Arrays.asList(course("a", 0, 3), course("b", 0, 0), course("c", 0, 2)));
        CourseStayAdapter adapter = new CourseStayAdapter(context, Collections.singletonList(new GroupInfo(0, "d")), map);
        FrameLayout parent = new FrameLayout(context);
        // A null convertView makes the adapter inflate a new row; the later calls pass that row
        // back in for reuse.
        View row = adapter.getChildView(0, 0, false, null, parent);
        TextView flag = row.findViewById(R.id.course_courseflag);
        assertEquals(context.getString(R.string.str_has_start), flag.getText().toString());
        // the same row view, reused for the next courses
        adapter.getChildView(0, 1, false, row, parent);
        // Flag 0 hides the label and shows the course time in its place.
        assertEquals(View.GONE, flag.getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.course_coursetime).getVisibility());
        adapter.getChildView(0, 2, false, row, parent);
        assertEquals(View.VISIBLE, flag.getVisibility());
        assertEquals(context.getString(R.string.str_ready), flag.getText().toString());
    }

    @Test
    public void aCourseMissingAKeyIsNotParsed() throws Exception {
        JSONObject info = info("a", 0, 0);
        info.remove("mainmate");
        // Without mainmate the parse yields null rather than a partly filled course.
        assertNull(AppConfig.getInstance().parseCourseInfo(info, 1, 0, ""));
    }
}
