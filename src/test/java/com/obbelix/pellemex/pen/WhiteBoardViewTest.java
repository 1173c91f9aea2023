package com.obbelix.pellemex.pen;

import android.app.Activity;
import android.view.View;

import com.obbelix.pellemex.CourseSession;
import com.obbelix.pellemex.host.DeviceHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        assertFalse(sameTimeOtherAuthor.dirty);
        assertFalse(otherTime.dirty);
    }

    @Test
    public void anEraseFromHistoryThatComesBeforeItsStrokeWaitsForTheEndOfTheSync() throws Exception {
        WritingPenEvent line = stroke(3, 9);
        board.deferEvent(erase(3, 9));
        board.deferEvent(line);
        board.flushDeferred();
        device.idle(100);

        assertTrue(line.dirty);
    }
}
