/*
 * Drives courseware inside the class screen. Each test types the teacher side's courseware, page
 * and stroke lines into the backend console, enters the running course as uid 10001 and polls the
 * views under R.id.classin_courseware. Board state is read by reflection from a page's
 * pageController.pendingStrokes map and from private fields of the deck and tone views. The
 * student's own strokes and erases are checked on the server through the "graph" console output.
 * The download test swaps in a Downloader whose stream fails partway.
 */
package com.obbelix.pellemex.activity;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.obbelix.pellemex.R;
import com.obbelix.pellemex.host.DeviceHost;
import com.obbelix.pellemex.pen.WritingPenEvent;
import com.obbelix.pellemex.util.Downloader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.List;
import java.util.Map;

import standin.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CourseWareInClassTest {
    private DeviceHost device;

    @After
    public void tearDown() {
        // Each test assigns device first, since this runs with no null check.
        device.stop();
    }

    /** The strokes the page's board holds, by key (timestamp << 32 | author). */
    private static Map<Long, List<WritingPenEvent>> strokes(View page) {
        // Reaches two private fields by name, so renaming either breaks every test that reads
        // strokes.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(page, "pageController"), "pendingStrokes");
    }

    /** The teacher's side types the console lines; Lily (10001) logs in and taps the running course. */
    private Activity enterClass(Backend backend, String... console) throws Exception {
        for (String line : console) {
            backend.console(line);
        }
        Activity main = device.mainScreen("13800000001", "pass1234");
        return device.enterCourse(main);
    }

    @Test
    public void theSyncBuildsTheBoardAndAPdfStrokesLandOnTheirPageAndOwnStrokesAreSentAndErased() throws Exception {
        device = new DeviceHost();
        Backend backend = device.backend();
        Activity course = enterClass(backend, "enter 5003 20001", "cw 5003 2 3 2 lesson.pdf",
                "page 5003 2 4 2 {\"page\":1,\"offset\":0}", "stroke 5003 20001 2 1 1000 1000 9000 5000 4");

        ViewGroup courseware = course.findViewById(R.id.classin_courseware);
        // Waits for the page container to hold two children: the pdf is the second, and the first
        // stays hidden.
        assertTrue(device.until(() -> courseware.getChildCount() > 0 && ((ViewGroup) courseware.getChildAt(0)).getChildCount() == 2, 5000));
        ViewGroup pages = (ViewGroup) courseware.getChildAt(0);
        View pdf = pages.getChildAt(1);
        assertEquals(View.GONE, pages.getChildAt(0).getVisibility());
        TextView pageNumber = pdf.findViewById(R.id.mupdf_pageNumber);
        // Shows 2 / 2 because the sync's page op sets page index 1 of a two-page pdf.
        assertTrue(pageNumber.getText().toString(), device.until(() -> "2 / 2".equals(pageNumber.getText().toString()), 5000));
        // The teacher's stroke from the sync is keyed 4L << 32 | 20001, with its trailing 4 as the
        // high half, and lands on page 1.
        assertTrue(device.until(() -> strokes(pdf).containsKey(4L << 32 | 20001), 3000));
        assertEquals(1, strokes(pdf).get(4L << 32 | 20001).get(0).page);

        // A second stroke, with trailing value 5, lands on page 0 of the same board.
        backend.console("stroke 5003 20001 2 0 2000 2000 3000 3000 5");
        assertTrue(device.until(() -> strokes(pdf).containsKey(5L << 32 | 20001), 3000));
        assertEquals(0, strokes(pdf).get(5L << 32 | 20001).get(0).page);

        // the teacher scrolls down page 2
        backend.console("page 5003 2 4 2 {\"page\":1,\"offset\":2700}");
        // The new permission value makes the pen tool visible to the student.
        backend.console("perms 5003 10001 22");
        assertTrue(device.until(() -> course.findViewById(R.id.tools_pen).getVisibility() == View.VISIBLE, 3000));
        course.findViewById(R.id.tools_pen).performClick();
        // The student's own swipe from (100, 100) to (300, 200) adds a third stroke.
        device.swipe(pdf, 100, 100, 300, 200);
        assertTrue(device.until(() -> strokes(pdf).size() == 3, 3000));
        // The student's key is found by its low 32 bits equalling 10001; its high half is the
        // timestamp reported to the server.
        long own = strokes(pdf).keySet().stream().filter(key -> (int) (long) key == 10001).findFirst().get();
        // a finger at (100, 100) of a 320 px wide board, scrolled 2700 down the page
        assertTrue(backend.console("graph 5003 20001").contains("10001 cw 2 page 1 stroke " + (own >>> 32) + " (6000,8700)"));

        course.findViewById(R.id.tools_erase).performClick();
        // The eraser swipe crosses (200, 150), the midpoint of the student's stroke, so that
        // stroke goes and the teacher's two remain.
        device.swipe(pdf, 200, 150, 210, 150);
        assertTrue(device.until(() -> !strokes(pdf).containsKey(own), 3000));
        // The server hears the erase with the stroke's timestamp and author.
        assertTrue(backend.console("graph 5003 20001").contains("10001 cw 2 erase stroke " + (own >>> 32) + " of 10001"));
        assertEquals(2, strokes(pdf).size());

        // a board covers the pdf until it unloads; the teacher turns the pdf to page 1, then removes the board
        backend.console("cw 5003 3 1 5");
        // pdfView drops to null while the board covers the pdf.
        assertTrue(device.until(() -> ReflectionHelpers.getField(pdf, "pdfView") == null, 5000));
        backend.console("page 5003 2 4 0 {\"page\":0,\"offset\":0}");
        backend.console("del 5003 3");
        // Once the board is deleted, the pdf shows page 1 of 2, from the turn made while it was
        // covered.
        assertTrue(pageNumber.getText().toString(), device.until(() -> "1 / 2".equals(pageNumber.getText().toString()), 5000));
    }

    @Test
    public void aDeckLandsOnTheTeachersSlideAndFollowsTheNextPageOp() throws Exception {
        device = new DeviceHost();
        Backend backend = device.backend();
        Activity course = enterClass(backend, "enter 5003 20001", "cw 5003 10 4 4 deck.html",
                "page 5003 10 3 4 {\"slide\":2,\"step\":0,\"flag\":0}");

        // Waits for the deck's index view to exist before reading it.
        assertTrue(device.until(() -> course.findViewById(R.id.html_pageIndex) != null, 5000));
        TextView index = course.findViewById(R.id.html_pageIndex);
        // Slide 2 of the sync shows 2/3; the next page op moves it to 3/3.
        assertTrue(index.getText().toString(), device.until(() -> "2/3".equals(index.getText().toString()), 5000));
        backend.console("page 5003 10 3 4 {\"slide\":3,\"step\":0,\"flag\":0}");
        assertTrue(index.getText().toString(), device.until(() -> "3/3".equals(index.getText().toString()), 5000));
        // a later step of the slide, then back to its start
        ViewGroup pages = (ViewGroup) ((ViewGroup) course.findViewById(R.id.classin_courseware)).getChildAt(0);
        // The deck is the last child of the page container.
        View deck = pages.getChildAt(pages.getChildCount() - 1);
        backend.console("page 5003 10 3 4 {\"slide\":3,\"step\":2,\"flag\":0}");
        // A step change within a slide moves the deck's private currentStep.
        assertTrue(device.until(() -> (int) ReflectionHelpers.getField(deck, "currentStep") == 2, 5000));
        backend.console("page 5003 10 3 4 {\"slide\":3,\"step\":0,\"flag\":0}");
        assertTrue(device.until(() -> (int) ReflectionHelpers.getField(deck, "currentStep") == 0, 5000));
        // a deck that gives no click count for its slides
        ((WebView) course.findViewById(R.id.html_webview)).loadUrl("javascript:Presentation.ClickCount = function (i) {};"
                + " say({type: 1, total_time: 0, total_slides: 3, width: 960, height: 540})");
        // The deck's ClickCount is replaced by one that returns nothing, and a fresh report of
        // three slides is sent; the index must stay at 3/3.
        device.idle(1000);
        assertEquals("3/3", index.getText().toString());
    }

    @Test
    public void aDownloadBrokenOffIsAFailureAndTheNextOneFetchesTheFile() throws Exception {
        device = new DeviceHost();
        device.backend();
        Downloader broken = new Downloader() {
            @Override
            public InputStream openStream(String url) {
                // The stream yields 100 zero bytes, then the next read throws, as a connection cut
                // mid-file would.
                return new SequenceInputStream(new ByteArrayInputStream(new byte[100]), new InputStream() {
                    @Override
                    public int read() throws IOException {
                        throw new IOException("connection reset");
                    }
                });
            }
        };
        String url = "https://files.example/courseware/lesson.pdf";
        // A stream that breaks partway must report FAILED, and the shared instance must still
        // download the same url and name afterwards.
        assertEquals(Downloader.FAILED, broken.downloadFile(url, "", "lesson.pdf"));
        assertEquals(Downloader.SUCCESS, Downloader.getInstance().downloadFile(url, "", "lesson.pdf"));
    }

    @Test
    public void aToneSetToLoopBeforeItsPlayerIsReadyLoops() throws Exception {
        device = new DeviceHost();
        Backend backend = device.backend();
        Activity course = enterClass(backend, "enter 5003 20001", "cw 5003 9 5 3 tone.wav",
                "page 5003 9 5 3 {\"flag\":17,\"pos\":0}");
        ViewGroup courseware = course.findViewById(R.id.classin_courseware);
        // Waits for the tone view to be the second child of the page container.
        assertTrue(device.until(() -> courseware.getChildCount() > 0 && ((ViewGroup) courseware.getChildAt(0)).getChildCount() == 2, 5000));
        View tone = ((ViewGroup) courseware.getChildAt(0)).getChildAt(1);
        // The page op with flag 17 arrives in the sync, before mediaPlayer exists; once made, the
        // player must loop.
        assertTrue(device.until(() -> ReflectionHelpers.getField(tone, "mediaPlayer") != null, 5000));
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(tone, "mediaPlayer")).isLooping());
    }
}
