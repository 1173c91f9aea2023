package com.obbelix.pellemex.pen2;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.ExpandableListView;

import com.obbelix.pellemex.R;
import com.obbelix.pellemex.host.DeviceHost;
import com.obbelix.pellemex.pen.PenMessage;
import com.obbelix.pellemex.pen.PenEventHandler;

import cn.renrador.pen.client.PenServiceCallback;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Backend;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppContextHolderTest {
    private static final String PEN = "C0:DE:00:00:00:01";
    private DeviceHost device;

    @After
    public void tearDown() {
        device.stop();
    }

    @Test
    public void penPositionsInClassWithThePenBitBecomeAHoverCursorAndAStrokeSentToTheRoom() throws Exception {
        device = new DeviceHost();
        Backend backend = device.backend();
        backend.console("enter 5003 20001");
        // Stores a courseware record under packed id 0x01000001, which splits into type 1 and
        // courseware id 1, the same cw_id the JSON carries.
        backend.console("kv 5003 0x01000001 {\"ver\":1,\"type\":4,\"data\":{\"cw_id\":1,\"cw_name\":\"board\",\"cw_type\":1,\"cw_zorder\":1}}");
        Activity main = device.mainScreen("13800000001", "pass1234");
        AppContextHolder.getInstance().connect(PEN);
        ExpandableListView list = main.findViewById(R.id.course_expandlistview);
        // Waits until the course list has more than one child, then taps the entry at position 1
        // to enter the class.
        device.until(() -> list.getChildCount() > 1, 5000);
        device.act(main, "tap course_expandlistview 1");
        device.next(5000);
        device.until(() -> backend.console("rooms").contains("Lily"), 5000);
        backend.console("perms 5003 10001 22");
        device.idle(500);

        // The expectations read the frames the room received from user 10001 that start with 11,
        // the first byte an encoded WritingPenEvent carries.
        device.penWrite(2100, 2100, 6300, 4200, 10500, 5900);
        // WritingPenEvent v2 on cw 1, page 0: pen type 2 a hover, pen type 0 with colour 2 a stroke
        assertTrue(device.until(() -> backend.console("heard 5003 20001").contains("[10001,[11,2,1,0,2,"), 3000));
        assertTrue(backend.console("heard 5003 20001").contains("[10001,[11,2,1,0,0,0,0,2,"));
    }

    /** A connected stand-in pen (an A5 pad, 21000 x 14800) with its positions recorded as "type x y". */
    private List<String> connected(AppContextHolder holder) throws Exception {
        // Idles before and after connect so work queued on the main looper can run, then enables
        // the holder and records each position as type, x and y.
        List<String> got = new ArrayList<>();
        device.idle(100);
        holder.connect(PEN);
        device.idle(100);
        holder.setEnabled(true);
        holder.setPenDeviceListener((page, x, y, pressure, type) -> got.add(type + " " + x + " " + y));
        return got;
    }

    @Test
    public void writingPointsNeed10MsAndAMoveHoverPointsHaveTheirOwnClockAndLiftsAlwaysPass() throws Exception {
        device = new DeviceHost();
        AppContextHolder holder = AppContextHolder.init(device.app);
        List<String> got = connected(holder);
        // 0x11 is 17, 0x10 is 16 and 0x00 is 0; the first writing point passes, the second comes
        // under 10 ms later and is dropped, and the hover at 12000 passes on its own clock.
        holder.onPenPositionChanged(0, 10500, 5000, 500, (byte) 0x11);
        holder.onPenPositionChanged(0, 12000, 5000, 500, (byte) 0x11);
        holder.onPenPositionChanged(0, 12000, 5000, 0, (byte) 0x10);
        Thread.sleep(15);
        // After 15 ms the point back at x 10500 is dropped, being where the last passed writing
        // point was, while the one at 12000 passes, and the lift passes too.
        holder.onPenPositionChanged(0, 10500, 5000, 500, (byte) 0x11);
        holder.onPenPositionChanged(0, 12000, 5000, 500, (byte) 0x11);
        holder.onPenPositionChanged(0, 12000, 5000, 0, (byte) 0x00);
        // x is 10500/21000 = 0.5 and 12000/21000 = 0.5714286; y is 5000 over the 16:9 height 21000
        // × 9/16 = 11812.5, giving 0.42328042.
        assertEquals("[17 0.5 0.42328042, 16 0.5714286 0.42328042, 17 0.5714286 0.42328042, 0 0.5714286 0.42328042]", got.toString());
    }

    @Test
    public void positionsAreFractionsOfA16To9AreaAndBelowItAreDropped() throws Exception {
        device = new DeviceHost();
        AppContextHolder holder = AppContextHolder.init(device.app);
        List<String> got = connected(holder);
        // y 11812 gives 11812/11812.5 = 0.9999577, still inside; 11813 lies below the area and is
        // dropped even after the 15 ms wait.
        holder.onPenPositionChanged(0, 21000, 11812, 500, (byte) 0x11);
        Thread.sleep(15);
        holder.onPenPositionChanged(0, 0, 11813, 500, (byte) 0x11);
        // Once the holder is disabled, even the lift is not recorded.
        holder.setEnabled(false);
        holder.onPenPositionChanged(0, 0, 0, 0, (byte) 0x00);
        assertEquals("[17 1.0 0.9999577]", got.toString());
    }

    @Test
    public void aPenEnabledBeforeTheBoardHasASizeWritesAndADisconnectBeforeTheBindingDoesNothing() throws Exception {
        device = new DeviceHost();
        AppContextHolder holder = AppContextHolder.init(device.app);
        // disconnect before any connect must return without error.
        holder.disconnect();
        connected(holder);
        List<PenMessage> sent = new ArrayList<>();
        // A handler enabled before setSize; the single lift at (10500, 5000) must yield exactly
        // one message to its listener.
        PenEventHandler pen = new PenEventHandler();
        pen.setListener(sent::add);
        pen.setEnabled(true);
        pen.setSize(1600, 900);
        holder.onPenPositionChanged(0, 10500, 5000, 0, (byte) 0x00);
        assertEquals(1, sent.size());
    }

    @Test
    public void theServiceCallbackKeepsItsOwnHandlerAndSkipsACollectedListener() throws Exception {
        device = new DeviceHost();
        List<String> got = new ArrayList<>();
        PenListenerAdapter kept = new PenListenerAdapter() {
            @Override
            public void onStateChanged(int state, String message) {
                got.add(state + " on main " + (Looper.myLooper() == Looper.getMainLooper()));
            }

            @Override
            public void onCheckPressureFinish(int result) {
                got.add("pressure " + result);
            }
        };
        // The one-argument callback brings its own handler, posted uses a main-looper handler, and
        // direct, given null, calls its listener on the calling thread.
        PenServiceCallback own = new PenServiceCallback(kept);
        PenServiceCallback posted = new PenServiceCallback(new PenListenerAdapter() {}, new Handler(Looper.getMainLooper()));
        PenServiceCallback direct = new PenServiceCallback(new PenListenerAdapter() {}, null);
        posted.notifyCheckPressureFinish(new byte[4]);
        posted.notifyPageNumberOnly(1);
        // Waits until a throwaway weakly held object is collected, so a collection has run and
        // listeners held by nothing but their callbacks may be gone.
        WeakReference<Object> probe = new WeakReference<>(new Object());
        while (probe.get() != null) {
            System.gc();
            Thread.sleep(10);
        }
        // Notifies from a plain thread; the listener must still run on the main looper.
        Thread binder = new Thread(() -> own.notifyStateChanged(6, PEN));
        binder.start();
        binder.join();
        // With a null handler the listener runs at once on this thread, which is why pressure 5 is
        // listed before the state change posted earlier; the four bytes 0, 0, 0, 5 give result 5.
        new PenServiceCallback(kept, null).notifyCheckPressureFinish(new byte[]{0, 0, 0, 5});
        direct.notifyOffLineNoteHead("note");
        direct.notifyPageNumberOnly(1);
        device.idle(100);
        // Only the two calls to kept appear, since the empty adapters behind posted and direct add
        // nothing.
        assertEquals("[pressure 5, 6 on main true]", got.toString());
    }
}
