/*
 * Exercises WhiteBoardView on a board laid out at 1600 by 900: the mapping between standard units
 * and view pixels, and how an erase event finds its stroke. An erase carries the stroke's
 * timestamp in the high 32 bits of a long and the author in the low 32 bits, and the stroke it
 * matches by timestamp and sequence becomes dirty. Posted events take effect only after
 * device.idle lets the board process them. Each test releases the CourseSession singleton
 * afterwards because one test sets fields on it.
 */
package com.obbelix.pellemex.pen;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import com.obbelix.pellemex.CourseSession;
import com.obbelix.pellemex.host.DeviceHost;
import com.obbelix.pellemex.util.AppConfig;
import com.obbelix.pellemex.view.CourseWareView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WhiteBoardViewTest {
    private DeviceHost device;
    private WhiteBoardView board;

    @Before
    public void setUp() throws Exception {
        device = new DeviceHost();
        Activity activity = device.sessionActivity();
        board = new WhiteBoardView(activity, 1);
        // Gives the board a fixed 1600 by 900 size before any event is posted.
        board.measure(View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY));
        board.layout(0, 0, 1600, 900);
    }

    @After
    public void tearDown() {
        CourseSession.getInstance().release();
    }

    private static WritingPenEvent stroke(int timestamp, int author) {
        WritingPenEvent line = new WritingPenEvent();
        line.timestamp = timestamp;
        line.sequence = author;
        line.x1 = 100;
        line.y1 = 100;
        line.x2 = 900;
        line.y2 = 500;
        return line;
    }

    private static ErasePenEvent erase(int timestamp, int author) {
        ErasePenEvent erase = new ErasePenEvent();
        erase.timestamp = ((long) timestamp << 32) | author;
        return erase;
    }

    @Test
    public void standardUnitsMapOntoTheBoardBothWays() {
        // Standard width 19200 fills 1600 pixels and standard height 10800 fills 900, both by a
        // factor of 12: 5400 maps to 450, and 800 pixels map back to 9600.
        assertEquals(1600, CoordinateConverter.toViewX(1600, 19200));
        assertEquals(450, CoordinateConverter.toViewY(900, 5400));
        assertEquals(9600, CoordinateConverter.toStdX(1600, 800));
        assertEquals(10800, CoordinateConverter.toStdY(900, 900));
        assertEquals(1600 / 19200f, CoordinateConverter.widthScale(1600), 1e-6);
    }

    @Test
    public void anEraseRemovesOnlyTheStrokeOfItsTimestampAndAuthor() throws Exception {
        WritingPenEvent mine = stroke(5, 7);
        WritingPenEvent sameTimeOtherAuthor = stroke(5, 8);
        WritingPenEvent otherTime = stroke(6, 7);
        board.postEvent(mine);
        board.postEvent(sameTimeOtherAuthor);
        board.postEvent(otherTime);
        board.postEvent(erase(5, 7));
        device.idle(100);

        assertTrue(mine.dirty);
        // Same timestamp with author 8, or author 7 at timestamp 6, must not be erased.
        assertFalse(sameTimeOtherAuthor.dirty);
        assertFalse(otherTime.dirty);
    }

    @Test
    public void anEraseFromHistoryThatComesBeforeItsStrokeWaitsForTheEndOfTheSync() throws Exception {
        WritingPenEvent line = stroke(3, 9);
        // Deferred events wait until flushDeferred; the erase is queued before its stroke and
        // still removes it.
        board.deferEvent(erase(3, 9));
        board.deferEvent(line);
        board.flushDeferred();
        device.idle(100);

        assertTrue(line.dirty);
    }

    @Test
    public void theEraserNoLongerSelectsAnErasedStroke() throws Exception {
        // Uid 7 matches the author of the stroke posted below.
        AppConfig.getInstance().getUserInfo().setUid("7");
        CourseSession session = CourseSession.getInstance();
        // Sets private session state by reflection: an open right panel and a courseware view
        // fixed at page 0.
        ReflectionHelpers.setField(session, "rightPanelOpen", true);
        ReflectionHelpers.setField(session, "courseWareView", new CourseWareView(board.getContext()) {
            @Override
            public int getCurPageIndex() {
                return 0;
            }
        });
        List<Long> selected = new ArrayList<>();
        board.setOnTouchChanged(new WhiteBoardView.TouchChangeListener() {
            @Override
            public void onStroke(PenMessage event) {
            }

            @Override
            public void onSelect(long key) {
                selected.add(key);
            }
        });
        board.postEvent(stroke(5, 7));
        board.postEvent(erase(5, 7));
        device.idle(100);
        // At the 1/12 scale the stroke runs from about (8, 8) to (75, 42) and passes near (40,
        // 24), so this lift lands close to it; the list must stay empty because the stroke has
        // been erased.
        board.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 40, 20, 0));
        assertEquals("[]", selected.toString());
    }
}
