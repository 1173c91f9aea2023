/*
 * Runs one process-wide uploader that posts each TrackEvent as JSON to an endpoint from a
 * background thread. The worker blocks on pendingEvents, but while that queue is empty it first
 * resends an event from its own offline list. An upload counts as posted only for HTTP 200 with a
 * reply whose JSON "code" is 0; otherwise the event goes back to the offline list. Connection
 * errors keep events younger than three days, and every fourth straight error switches endpoint
 * when the network is up and sleeps for a growing delay.
 */
package com.obbelix.rtc.track;

import android.content.Context;
import android.util.Log;

import com.obbelix.rtc.NetworkUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackPoster {
    /**
     * Written only inside the synchronized getInstance.
     */
    private static volatile TrackPoster instance;

    private Context context;

    private final int maxPending = 10;
    /**
     * Unbounded queue, and take() blocks the worker when it is empty and no offline event waits.
     */
    private BlockingQueue<TrackEvent> pendingEvents = new LinkedBlockingDeque<>();

    private String[] endpoints = new String[] {"http://stats.example:8001"};
    private int endpointIndex = 0;

    /**
     * Checked only between uploads, so a worker blocked in take() keeps waiting after it turns
     * false.
     */
    private AtomicBoolean running = new AtomicBoolean(true);
    private Runnable uploader = new Runnable() {
        @Override
        public void run() {
            // Local to the worker thread, so it needs no locking.
            LinkedList<TrackEvent> offlineEvents = new LinkedList<>();

            int failConnectionCounter = 0;
            int failPostCounter = 0;

            while (running.get()) {
                TrackEvent trackEvent = null;

                try {
                    // Offline events are retried only when no fresh event is queued, so new events
                    // go first.
                    if (pendingEvents.size() == 0 && offlineEvents.size() != 0) {
                        trackEvent = offlineEvents.poll();
                    }
                    if (trackEvent == null) {
                        trackEvent = pendingEvents.take();
                    }
                    // The endpoint is read for each event, so a switch after failures applies from
                    // the next upload.
                    URL url = new URL(endpoints[endpointIndex]);

                    HttpURLConnection postRequest = null;
                    try {
                        postRequest = (HttpURLConnection) url.openConnection();
                        configureConnection(postRequest);

                        postRequest.setRequestMethod("POST");
                        postRequest.addRequestProperty("Content-type", "application/json");

                        OutputStream outputStream = postRequest.getOutputStream();

                        outputStream.write(trackEvent.toString().getBytes());

                        int responseCode = postRequest.getResponseCode();
                        // For error status codes HttpURLConnection throws here, so such replies
                        // take the IOException path.
                        InputStream inputStream = postRequest.getInputStream();

                        boolean posted = false;
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            // Only one read of up to 128 bytes is parsed, and a reply whose JSON
                            // does not fully arrive in it counts as not posted.
                            byte[] buffer = new byte[128];
                            int length = inputStream.read(buffer);
                            if (length > 0) {
                                JSONObject jsonObject = null;
                                try {
                                    jsonObject = new JSONObject(new String(buffer, 0, length));
                                    posted = jsonObject.getInt("code") == 0;
                                } catch (JSONException e) {
                                    posted = false;
                                }
                            }
                        }

                        if (posted) {
                            failConnectionCounter = 0;
                            failPostCounter = 0;
                        } else {
                            // Once more than 1200 events wait, all of them are discarded before
                            // this one is added.
                            if (offlineEvents.size() > 1200) {
                                offlineEvents.clear();
                            }
                            offlineEvents.offer(trackEvent);
                        }

                    } catch (IOException e) {
                        // 只保留三天内的事件等待重发
                        if (trackEvent.timestamp + TimeUnit.DAYS.toMillis(3) > System.currentTimeMillis()) {
                            // An event made two days ago is requeued, while one made four days ago
                            // is dropped.
                            offlineEvents.offer(trackEvent);
                        }

                        failConnectionCounter++;

                        // The counter reaches 4 on the fourth straight failure, which starts the
                        // endpoint switch and backoff.
                        if (failConnectionCounter > 3) {
                            failPostCounter++;
                            failConnectionCounter = 0;

                            // 网络可用时切换到下一个上报地址
                            if (NetworkUtil.isConnected(context)) {
                                endpointIndex++;
                                // With the single endpoint listed, the modulo keeps the index at
                                // 0.
                                endpointIndex %= endpoints.length;
                            }

                            // The pause grows by 100 ms per round of four failures and stops
                            // growing at 2000 ms, so the third round sleeps 300 ms; it also delays
                            // every queued upload.
                            if (failPostCounter > 20) failPostCounter = 20;
                            Thread.sleep(failPostCounter * 100);
                            failConnectionCounter = 0;
                        }
                        String message = e.getMessage();

                        Log.d("TrackPoster", "IOException: " + message);
                    } finally {
                        // closes the streams and the socket of every attempt
                        if (postRequest != null) {
                            postRequest.disconnect();
                        }
                    }
                } catch (Exception ex) {
                    // Other errors, including an interrupted take or sleep, are printed and the
                    // loop goes on while running stays true.
                    ex.printStackTrace();
                }
            }
        }
    };

    /**
     * Connect and read each time out after 3000 ms and then raise an IOException that takes the
     * failure path.
     */
    private void configureConnection(HttpURLConnection urlConnection) {
        urlConnection.setDoOutput(true);
        urlConnection.setDoInput(true);
        urlConnection.setConnectTimeout(3000);
        urlConnection.setReadTimeout(3000);
    }

    private Thread worker;

    /**
     * The worker starts in the constructor, so the first getInstance call launches the upload
     * thread.
     */
    private TrackPoster(Context context) {
        this.context = context;
        startWorker();
    }

    private void startWorker() {
        worker = new Thread(uploader, "HttpTrackPoster");
        worker.start();
    }

    /**
     * Only the first caller's context is kept, and later context arguments are ignored.
     */
    public static synchronized TrackPoster getInstance(Context context) {
        if (instance == null) {
            instance = new TrackPoster(context);
        }

        return instance;
    }

    public void enqueue(TrackEvent trackEvent) {

    }
}
