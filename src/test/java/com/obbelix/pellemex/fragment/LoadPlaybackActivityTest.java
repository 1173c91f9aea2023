/*
 * Follows a history row through LoadPlaybackActivity, which downloads the course record into the
 * playback folder and then starts CourseActivity to replay it. The saved file is named yk, then
 * the course id, then .rec. The tests cover a full replay with chat, seeking, a saved position and
 * the end; a download that fails and is retried; a downloaded record refused when storage is low;
 * a DownloadManager failure on a missing url; and a download started again after a pause cancels
 * it. Each test creates its own DeviceHost, and one sends a backend console command before logging
 * in.
 */
package com.obbelix.pellemex.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obbelix.pellemex.R;
import com.obbelix.pellemex.activity.CourseActivity;
import com.obbelix.pellemex.activity.LoadPlaybackActivity;
import com.obbelix.pellemex.download.DownloadCallback;
import com.obbelix.pellemex.download.DownloadManager;
import com.obbelix.pellemex.host.DeviceHost;
import com.obbelix.pellemex.util.ApiClient;
import com.obbelix.pellemex.util.FileUtils;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoadPlaybackActivityTest {
    private DeviceHost device;
    /**
     * The history tab's list, found by openHistory and used by tapRow.
     */
    private ExpandableListView history;

    @After
    public void tearDown() {
        device.stop();
    }

    /** Logs in as 13800000001 and opens the history tab: its newest page and the one before. */
    private void openHistory() throws Exception {
        FragmentActivity main = (FragmentActivity) device.mainScreen("13800000001", "pass1234");
        main.findViewById(R.id.main_playback_tab).performClick();
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            // Only the HistoryFragment's list is kept; other fragments leave the field as it was.
            history = fragment instanceof HistoryFragment ? fragment.getView().findViewById(R.id.course_expandlistview) : history;
        }
        // More than 5 rows means the page after the newest has arrived too; this wait's result is
        // not asserted.
        device.until(() -> HistoryFragmentTest.rows(history).size() > 5, 5000);
    }

    /** Taps the history row of the course; returns the screen it opens. */
    private Activity tapRow(String courseId) throws Exception {
        // Opens the intent produced by the row tap through the device host and returns the screen
        // it starts.
        return device.open(HistoryFragmentTest.tap(device, history, courseId));
    }

    private static void touch(View view, int action, float x) {
        // Down time and event time are both now, and y is the view's vertical middle, so only x
        // decides where on the bar the touch lands.
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, view.getHeight() / 2f, 0));
    }

    @Test
    public void aShippedRecordReplaysFromHistoryWithItsChatSeekAndTheSavedPosition() throws Exception {
        device = new DeviceHost();
        openHistory();

        // The load screen downloads first, then starts the replay screen, which the next line
        // waits for.
        Activity load = tapRow("c0912");
        Activity replay = device.next(5000);
        assertTrue(String.valueOf(replay), replay instanceof CourseActivity);
        assertEquals("100%", ((TextView) load.findViewById(R.id.tv_progress)).getText().toString());
        assertTrue(new File(FileUtils.getPlaybackPath(), "ykc0912.rec").isFile());
        assertEquals("科学实验课 第2讲 - " + replay.getString(R.string.str_course_replay),
                ((TextView) replay.findViewById(R.id.replay_course_title)).getText().toString());
        ListView chat = replay.findViewById(R.id.chat_listview);
        // The replay's chat list fills as the record plays; exactly one message is expected.
        assertTrue(device.until(() -> chat.getAdapter().getCount() == 1, 3000));

        // pause (the box's second tap), then tap the middle of the seek bar: 2 s of 4
        View play = replay.findViewById(R.id.replay_play);
        play.performClick();
        play.performClick();
        SeekBar bar = replay.findViewById(R.id.replay_seekbar);
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() / 2f);
        // Half the bar's width maps to progress 50, and the bar must be enabled again once the
        // seek is done.
        assertTrue(device.until(() -> bar.isEnabled() && bar.getProgress() == 50, 3000));
        device.idle(500);
        // Progress is still 50 after 500 ms of idling, which shows playback stayed paused.
        assertEquals(50, bar.getProgress());
        replay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Back opens a confirmation dialog; confirming it finishes the replay, and the reopen
        // below checks that position 50 was kept.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_custom_dlg_confirm).performClick();
        assertTrue(replay.isFinishing());

        // the downloaded record opens at once, at the saved position, and plays to its end
        tapRow("c0912");
        // Only 1000 ms is allowed because the record is already on disk, so no download runs
        // first.
        Activity again = device.next(1000);
        assertTrue(String.valueOf(again), again instanceof CourseActivity);
        SeekBar againBar = again.findViewById(R.id.replay_seekbar);
        assertTrue(device.until(() -> againBar.getProgress() == 50, 3000));
        View finish = again.findViewById(R.id.replay_finish);
        assertTrue(device.until(() -> finish.getVisibility() == View.VISIBLE, 5000));
    }

    @Test
    public void aFailedDownloadShowsRetryAndTooLittleSpaceRefusesADownloadedRecord() throws Exception {
        device = new DeviceHost();
        device.backend().console("over 5003");
        openHistory();
        // the playback folder cannot be made: the download fails
        File blocker = new File(FileUtils.getPlaybackPath());
        blocker.getParentFile().mkdirs();
        assertTrue(blocker.createNewFile());
        Activity load = tapRow("c1003");
        View retry = load.findViewById(R.id.v_retry);
        assertTrue(device.until(() -> retry.getVisibility() == View.VISIBLE, 5000));
        assertEquals(load.getString(R.string.download_course_failure), ShadowToast.getTextOfLatestToast());
        // With the blocking file gone, retry downloads successfully and the replay screen opens.
        blocker.delete();
        retry.performClick();
        Activity replay = device.next(5000);
        assertTrue(String.valueOf(replay), replay instanceof CourseActivity);
        replay.finish();

        // External storage is registered with far fewer available blocks than total, so opening
        // the already downloaded record is refused.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 262144, 100000);
        Activity refused = tapRow("c1003");
        // No replay starts; a dialog titled error_less_memory appears instead, and confirming it
        // closes the load screen.
        assertNull(device.next(1000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(refused.getString(R.string.error_less_memory), ((TextView) dialog.findViewById(R.id.tv_custom_dlg_title)).getText().toString());
        dialog.findViewById(R.id.tv_custom_dlg_confirm).performClick();
        assertTrue(refused.isFinishing());
    }

    @Test
    public void aRecordTheServerDoesNotHaveIsAFailureAndNoFile() throws Exception {
        device = new DeviceHost();
        device.backend();
        boolean[] failed = {false};
        // Downloads, with the app's http client, a url the backend does not serve, so onFailure is
        // expected.
        new DownloadManager(ApiClient.httpClient()).download("https://files.example/records/none.rec",
                FileUtils.getPlaybackPath(), "yknone.rec", new DownloadCallback() {
                    @Override
                    public void onFailure() {
                        failed[0] = true;
                    }
                });
        assertTrue(device.until(() -> failed[0], 5000));
        // The failed download leaves no file under the target name.
        assertFalse(new File(FileUtils.getPlaybackPath(), "yknone.rec").exists());
    }

    @Test
    public void aDownloadCancelledByLeavingTheScreenBrieflyStartsAgain() throws Exception {
        device = new DeviceHost();
        openHistory();
        // The controller builds the load screen from the tap's intent without creating it yet, so
        // the downloader can be replaced first.
        ActivityController<LoadPlaybackActivity> load = Robolectric.buildActivity(LoadPlaybackActivity.class,
                HistoryFragmentTest.tap(device, history, "c0912"));
        int[] starts = {0};
        // a download still copying: a cancel stops it and posts onCancel, as the copy loop does
        ReflectionHelpers.setField(load.get(), "downloader", new DownloadManager(null) {
            DownloadCallback running;

            @Override
            public void download(String url, String dir, String name, DownloadCallback callback) {
                running = callback;
                starts[0]++;
            }

            @Override
            public void cancel() {
                new Handler(Looper.getMainLooper()).post(running::onCancel);
            }
        });
        // setup runs create, start and resume, which starts the first download.
        load.setup();
        assertTrue(device.until(() -> starts[0] == 1, 5000));
        // Pausing cancels the download. Resuming must then start a second one, even though the
        // first one's onCancel is only posted and runs after cancel returns.
        load.pause().resume();
        assertTrue(device.until(() -> starts[0] == 2, 5000));
    }
}
