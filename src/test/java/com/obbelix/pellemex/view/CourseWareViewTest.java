/*
 * Robolectric tests that drive a CourseWareView only through its key-value entry points and then
 * inspect the page container that setUp takes as its first child. Each payload is a JSON message
 * built by courseware (type 4, one courseware's listing) or pageOp (type 5, a command on one
 * courseware's page), sent with a key whose top byte is 0x01, 0x02 or 0x03 and whose low digits
 * hold the courseware id. The tests check child counts, visibility, getCurCwId and a page
 * controller's object map. The view and its host are rebuilt before each test, and the shared
 * CourseSession is released after it.
 */
package com.obbelix.pellemex.view;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.obbelix.pellemex.CourseSession;
import com.obbelix.pellemex.host.DeviceHost;
import com.pellemex.pdf.Alert;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

@RunWith(RobolectricTestRunner.class)
public class CourseWareViewTest {
    private DeviceHost device;
    private CourseWareView courseware;
    private ViewGroup pages;

    @Before
    public void setUp() throws Exception {
        device = new DeviceHost();
        Activity activity = device.sessionActivity();
        courseware = new CourseWareView(activity);
        // Exact 1600x900 specs followed by layout give the view and its pages a real size before
        // any message arrives.
        courseware.measure(View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY));
        courseware.layout(0, 0, 1600, 900);
        // Every count and visibility assertion below reads this first child as the list of pages.
        pages = (ViewGroup) courseware.getChildAt(0);
    }

    @After
    public void tearDown() {
        // setUp makes a new view but takes the session from getInstance, so it is released after
        // every test.
        CourseSession.getInstance().release();
    }

    /**
     * courseware(2, 7, 3) yields
     * {"ver":1,"type":4,"data":{"cw_id":2,"cw_name":"cw","cw_type":7,"cw_zorder":3,"cw_ori_url":"","cw_conv_url":""}},
     * with both URLs empty.
     */
    private static byte[] courseware(int cwId, int type, int zorder) {
        return ("{\"ver\":1,\"type\":4,\"data\":{\"cw_id\":" + cwId + ",\"cw_name\":\"cw\",\"cw_type\":" + type
                + ",\"cw_zorder\":" + zorder + ",\"cw_ori_url\":\"\",\"cw_conv_url\":\"\"}}").getBytes();
    }

    @Test
    public void syncEndBuildsTheViewsShowsTheTopZorderAndADeleteRemovesOne() throws Exception {
        courseware.onKvSync(1, 0x01000002, courseware(2, 7, 3));
        courseware.onKvSync(1, 0x01000003, courseware(3, 8, 2));
        // Listings delivered before the (2, 0, null) call build no pages yet.
        assertEquals(0, pages.getChildCount());

        courseware.onKvSync(2, 0, null);
        assertEquals(3, pages.getChildCount());
        // Courseware 2 has zorder 3, above courseware 3's zorder 2, and exactly one page is
        // expected to be visible.
        assertEquals(View.GONE, pages.getChildAt(0).getVisibility());
        assertEquals(View.VISIBLE, pages.getChildAt(1).getVisibility());

        // A first argument of 2 with courseware 2's key removes that courseware's page.
        courseware.onKvOperation(2, 0x01000002, null);
        assertEquals(2, pages.getChildCount());
        assertEquals(View.VISIBLE, pages.getChildAt(1).getVisibility());
    }

    @Test
    public void aToneAndAClipAddedInClassGetTheirPagesAndTheirDeletesRemoveThem() throws Exception {
        courseware.onKvSync(2, 0, null);
        courseware.onKvOperation(1, 0x01000009, courseware(9, 5, 3));
        courseware.onKvOperation(1, 0x01000008, courseware(8, 6, 2));
        assertEquals(3, pages.getChildCount());
        // the clip has no URL, so no player: a pause op only saves its state
        courseware.onKvOperation(1, 0x02000008, pageOp(8, 5, 2, "{\"flag\":2,\"pos\":0}"));
        // The op must not be dropped through a logged exception.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CourseWareView")) {
            assertFalse(item.msg, item.msg.contains("exception"));
        }

        courseware.onKvOperation(2, 0x01000009, null);
        assertEquals(View.VISIBLE, pages.getChildAt(1).getVisibility());
        courseware.onKvOperation(2, 0x01000008, null);
        // Both deletes leave only the page that existed before the two additions.
        assertEquals(1, pages.getChildCount());
    }

    @Test
    public void aPdfAlertKeepsItsTitleAndMessageThroughItsInternalForm() throws Exception {
        // The internal class is loaded by name and built through ReflectionHelpers, not referenced
        // directly.
        Class<?> internal = Class.forName("com.pellemex.pdf.MuPDFAlertInternal");
        Alert alert = ReflectionHelpers.callConstructor(Alert.class, from(String.class, "title"), from(Alert.Icon.class, Alert.Icon.Warning),
                from(Alert.Buttons.class, Alert.Buttons.Ok), from(String.class, "message"), from(Alert.Answer.class, Alert.Answer.None));
        Object copy = ReflectionHelpers.callConstructor(internal, from(Alert.class, alert));
        Alert back = ReflectionHelpers.callInstanceMethod(copy, "toAlert");
        assertEquals("title", back.title);
        assertEquals("message", back.message);
    }

    @Test
    public void coursewaresLoadedAfterClearAllAreTheOnlyPagesAndTheTopOneShows() throws Exception {
        courseware.onKvSync(1, 0x01000002, courseware(2, 7, 3));
        courseware.onKvSync(2, 0, null);
        courseware.clearAll();
        courseware.onKvSync(1, 0x01000002, courseware(2, 7, 3));
        courseware.onKvSync(1, 0x01000003, courseware(3, 8, 2));
        courseware.onKvSync(2, 0, null);
        // Two pages here, not three as in the first test, so clearAll changes what the next (2, 0,
        // null) call builds.
        assertEquals(2, pages.getChildCount());
        assertEquals(View.GONE, pages.getChildAt(1).getVisibility());
    }

    /**
     * detail is spliced in unquoted, so it must itself be valid JSON, such as "{}".
     */
    private static byte[] pageOp(int cwId, int cmd, int zorder, String detail) {
        return ("{\"ver\":1,\"type\":5,\"data\":{\"cw_id\":" + cwId + ",\"cw_cmd_type\":" + cmd
                + ",\"cw_zorder\":" + zorder + ",\"detail\":" + detail + "}}").getBytes();
    }

    @Test
    public void aBoardObjectIsDeletedByTheKeyPackingItsObjectAndCoursewareIds() throws Exception {
        courseware.onKvSync(2, 0, null);
        courseware.onKvOperation(1, 0x03005001, pageOp(1, 1, 0,
                "{\"page\":0,\"object_type\":1,\"object_id\":5,\"value\":\"hi\",\"pos_x\":100,\"pos_y\":100}"));
        // objectsById is read by reflection from the controller of the first child.
        Map<Integer, ?> objects = ReflectionHelpers.getField(((BasePageView) pages.getChildAt(0)).pageController, "objectsById");
        assertEquals(1, objects.size());

        // Key 0x03005002 ends in 002 rather than cw_id 1, so object 5 stays.
        courseware.onKvOperation(2, 0x03005002, null);
        assertEquals(1, objects.size());
        courseware.onKvOperation(2, 0x03005001, null);
        assertEquals(0, objects.size());
    }

    @Test
    public void aPageOpSwitchesOnlyWhenItsZorderIsNotBelowTheShownOneAndAnUnlistedOneIsHarmless() throws Exception {
        courseware.onKvSync(1, 0x01000002, courseware(2, 7, 3));
        courseware.onKvSync(1, 0x01000003, courseware(3, 8, 2));
        courseware.onKvSync(2, 0, null);
        assertEquals(2, courseware.getCurCwId());

        // zorder 1 is below the shown zorder 3, so courseware 2 stays current.
        courseware.onKvOperation(1, 0x02000003, pageOp(3, 6, 1, "{}"));
        assertEquals(2, courseware.getCurCwId());
        courseware.onKvOperation(1, 0x02000001, pageOp(1, 2, 3, "{\"pos\":0}"));
        // zorder 3 equals the shown one, which is enough to switch to courseware 1.
        assertEquals(1, courseware.getCurCwId());

        // a courseware not (or no longer) listed: nothing to switch to, and no exception dropping the op
        courseware.onKvOperation(1, 0x02000009, pageOp(9, 2, 5, "{\"pos\":0}"));
        // Even with zorder 5, courseware 9 has no listing, so the current id stays 1.
        assertEquals(1, courseware.getCurCwId());
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CourseWareView")) {
            assertFalse(item.msg, item.msg.contains("exception"));
        }
    }
}
