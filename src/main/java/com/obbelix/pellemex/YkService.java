/*
 * Long-running service that keeps the native reliable connection logged in and turns its callbacks
 * into app broadcasts and notifications. It registers itself as the ReliableApi listener:
 * onConnectNotify sends the login message, onMessage maps course message ids to broadcasts, and
 * onError either marks the connection for reconnect or closes the app's activities. A receiver
 * tracks connectivity and headset state in static flags. Regaining a network restarts the token
 * timer and, if a reconnect is pending, rebuilds the connection through
 * YKApplication.connectWebServer. Two Timers refresh the token and upload logs; each is replaced,
 * not duplicated, when rescheduled, and both are cancelled in onDestroy.
 */
package com.obbelix.pellemex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.reliable.OnReliableListener;
import com.reliable.ReliableApi;
import com.obbelix.rtc.pellemex.Logger;
import com.obbelix.pellemex.activity.MainActivity;
import com.obbelix.pellemex.log.LogUploader;
import com.obbelix.pellemex.util.ApiClient;
import com.obbelix.pellemex.util.AppConfig;
import com.obbelix.pellemex.util.NetworkUtil;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class YkService extends Service implements OnReliableListener {
    /**
     * Static, so it is shared by every instance and read on the token timer's thread as well as in
     * listener callbacks; it is changed only in onConnectNotify, onError and
     * logoutIfNeedReconnect.
     */
    private static ConnectionStatus connectionStatus = ConnectionStatus.Status_Init;
    enum ConnectionStatus {
        Status_Init,
        Status_Connecting,
        Status_Connect_Success,
        Status_LoginFailed,
        Status_LoginSuccess,
        Status_NeedReConnect,
    }

    /**
     * Message ids of the native protocol; onMessage tests msgDeleteCourse to msgOverCourse as a
     * range, so ids 113 to 116 must stay consecutive.
     */
    private static int msgLogin = 100;
    private static int msgLogout = 101;
    private static int msgHeartbeat = 102;

    private static int msgSubscribe = 103;
    private static int msgCourseList = 104;
    public static int msgCourseSync = 105;

    public static int msgCourseStatus = 110;
    private static int msgAddCourse = 111;
    private static int msgUpdateCourse = 112;
    private static int msgDeleteCourse = 113;
    private static int msgAlmostStart = 114;
    private static int msgStarted = 115;
    private static int msgOverCourse = 116;
    private static int msgCourseReserved = 117;

    private static int msgKeepAlive = 150;

    public static boolean networkConnected = false;
    public static boolean headsetPlugged = false;
    /**
     * getClientStatus reports only statusOffline or statusOnline.
     */
    public static int statusNone = 0;
    public static int statusIdle = 1;
    public static int statusOffline = 2;
    public static int statusOnline = 3;
    /**
     * Each Timer and its task are set and cleared together, so a non-null task means the matching
     * timer is running.
     */
    private Timer tokenTimer = null;
    private TimerTask tokenTask = null;
    private Timer logTimer = null;
    private TimerTask logTask = null;
    private NotificationManager notificationManager;
    private String channelId = "subscribe";
    private String channelName = "课程消息";

    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case ConnectivityManager.CONNECTIVITY_ACTION:
                    // Only -1, 0 and 1 are acted on; any other type from NetworkUtil changes
                    // nothing.
                    switch (NetworkUtil.getNetworkType(context)) {
                        case -1: {
                            networkConnected = false;
                            broadcastNetworkState();
                            break;
                        }
                        case 0:
                        case 1: {
                            networkConnected = true;
                            // While a reconnect is pending, the connected state is not broadcast
                            // here; logoutIfNeedReconnect below resets the status and restarts the
                            // connection instead.
                            if (connectionStatus != ConnectionStatus.Status_NeedReConnect) {
                                broadcastNetworkState();
                            }
                            // Restarting the token timer makes the first keep-alive run 5 s after
                            // the network returns, without waiting for the next 20-minute slot.
                            scheduleTokenRefresh();
                            logoutIfNeedReconnect();
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                case Intent.ACTION_HEADSET_PLUG:
                    // Without a state extra, or for a state other than 0 or 1, headsetPlugged
                    // keeps its value.
                    if (intent.hasExtra("state")) {
                        int state = intent.getIntExtra("state", 0);
                        if (state == 1) {
                            // 有线耳机
                            headsetPlugged = true;
                        } else if (state == 0) {
                            // 拔出
                            headsetPlugged = false;
                        }
                    }
                    break;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        // Registered here and removed in onDestroy, so the receiver lives as long as the service.
        registerReceiver(stateReceiver, filter);
        scheduleTokenRefresh();
        scheduleLogUpload();

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        ReliableApi.setOnReliableListener(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no course id, so there is nothing to open.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        String courseId = intent.getStringExtra("courseid");
        // Notification taps restart this service with a courseid extra; MainActivity is opened
        // with it only when no CourseSession exists, and FLAG_ACTIVITY_NEW_TASK is needed to start
        // an activity from a service context.
        if (courseId != null && CourseSession.getInstance() == null) {
            Intent appIntent = new Intent(this, MainActivity.class);
            appIntent.putExtra("courseid", courseId);
            appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(appIntent);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastNetworkState() {
        Intent intent = new Intent();
        intent.setAction("NetWorkState");
        intent.putExtra("value", networkConnected);
        sendBroadcast(intent);
    }

    /**
     * Any earlier timer is cancelled first, so this service keeps only one upload task scheduled.
     */
    private void scheduleLogUpload() {
        if (logTask != null) {
            logTask.cancel();
            logTimer.cancel();
            logTask = null;
            logTimer = null;
        }
        logTimer = new Timer();
        logTask = new TimerTask() {
            @Override
            public void run() {
                long lastNormalLogTime = YKApplication.getInstance().getLong("lastNormalLogTime", 0);
                // Uploads only when the login state is not -1 and at least 85800000 ms (23 h 50
                // min) have passed since lastNormalLogTime; a missing preference reads as 0, so
                // that check then passes.
                if (AppConfig.getInstance().getLoginState() != -1 && System.currentTimeMillis() - lastNormalLogTime >= 85800000L) {
                    LogUploader uploader = LogUploader.peekInstance();
                    Logger.verbose("YkService", "yttest ykservice uploadLog:" + uploader);
                    if (uploader != null) {
                        uploader.uploadLatestLog();
                    }
                }
            }
        };
        // First run 30 s after scheduling, then every 86400000 ms (24 h).
        logTimer.schedule(logTask, 30000, 86400000);
    }

    private void scheduleTokenRefresh() {
        if (tokenTask != null) {
            tokenTask.cancel();
            tokenTimer.cancel();
            tokenTask = null;
            tokenTimer = null;
        }
        tokenTimer = new Timer();
        tokenTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own thread and skips the round trip when the login state is
                // -1 or no uid is stored.
                if (AppConfig.getInstance().getLoginState() != -1) {
                    if (AppConfig.getInstance().getUid() != null) {
                        try {
                            String result = ApiClient.keepAlive(AppConfig.getInstance().getUid());
                            if (result != null && !result.equals("")) {
                                // The raw reply goes to AppConfig.handleServerResult before it is
                                // parsed here for code and token.
                                AppConfig.getInstance().handleServerResult(result);
                                JSONObject jResult = new JSONObject(result);
                                // A reply that is not JSON, lacks code, or has code 0 but no token
                                // throws JSONException, which is only printed, and the stored
                                // token stays as it was.
                                if (jResult.getInt("code") == 0) {
                                    String token = jResult.getString("token");
                                    if (token != null && !token.equals("")) {
                                        AppConfig.getInstance().setToken(token);
                                        // The native layer gets the new token only after the login
                                        // message has gone out; before that, onConnectNotify hands
                                        // it over at login.
                                        if (connectionStatus == ConnectionStatus.Status_LoginSuccess) {
                                            ReliableApi.jni_reliable_set_token(token.getBytes());
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };
        // First keep-alive 5 s after scheduling, then every 1200000 ms (20 min).
        tokenTimer.schedule(tokenTask, 5000, 1200000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        unregisterReceiver(stateReceiver);
        if (tokenTask != null) {
            tokenTask.cancel();
            tokenTimer.cancel();
            tokenTask = null;
            tokenTimer = null;
        }
        if (logTask != null) {
            logTask.cancel();
            logTimer.cancel();
            logTask = null;
            logTimer = null;
        }
    }

    /////////////////////////////////////////reliable//////////////////////////////////////////

    @Override
    public void onConnectNotify(int result) {
        Logger.verbose("YkService", "on_connect_notify result = " + result);
        // Only result 0 is handled; any other result is just logged.
        if (result == 0) {
            connectionStatus = ConnectionStatus.Status_Connect_Success;
            if(AppConfig.getInstance().getUid() != null) {
                // The stored uid string must parse as an int, because the login JSON carries it as
                // a number.
                int uid = Integer.parseInt(AppConfig.getInstance().getUid());
                JSONObject json = new JSONObject();
                try {
                    json.put("uid", uid);
                    json.put("client_type", 20);
                    json.put("token", AppConfig.getInstance().getToken());
                    json.put("reconnect", 2);
                    Logger.verbose("YkService", "login request uid=" + uid);
                    int ret = ReliableApi.jni_reliable_send_message(msgLogin, json.toString().getBytes());
                    // A negative return means the login message was not sent; Status_LoginSuccess
                    // below records only that the send succeeded, since no server reply is awaited
                    // here.
                    if (ret < 0) {
                        Logger.verbose("YkService", "send login message failed:" + ret);
                        connectionStatus = ConnectionStatus.Status_LoginFailed;
                    } else {
                        Logger.verbose("YkService", "send login message success\n");
                        connectionStatus = ConnectionStatus.Status_LoginSuccess;
                        ReliableApi.jni_reliable_set_token(AppConfig.getInstance().getToken().getBytes());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onDisconnectNotify() {
        Logger.verbose("YkService", "on_disconnect_notify");
    }

    @Override
    public void onReconnectNotify(int code) {
        Logger.verbose("YkService", "on_reconnect_notify code = " + code);
        // Receivers of ReConnectServer are told; connectionStatus is left unchanged.
        broadcastAction("ReConnectServer");
    }

    @Override
    public void onError(int code) {
        Logger.verbose("YkService", "on_error code = " + code);
        // Code 1 only marks the connection, and the reconnect itself waits for the next
        // connectivity broadcast that reports a network, through logoutIfNeedReconnect. Code 2
        // finishes every tracked activity and announces FinishActivity; other codes are only
        // logged.
        if (code == 1)
            connectionStatus = ConnectionStatus.Status_NeedReConnect;
        else if (code == 2) {
            YKApplication.getInstance().finishActivities();
            broadcastAction("FinishActivity");
        }
    }

    @Override
    public void onMessage(final int msgid, final byte[] bs) {
        // The payload is decoded with the platform default charset.
        final String json = new String(bs);
        Logger.verbose("YkService", "yttest on_message msgid = " + msgid + " json:" + json + " len:" + bs.length);
        // Add and update forward the whole JSON with a null courseid.
        if (msgid == msgAddCourse || msgid == msgUpdateCourse) {
            if (msgid == msgAddCourse)
                broadcastCourseJson(null, "AddCourse", json);
            else
                broadcastCourseJson(null, "UpdateCourse", json);
        } else if (msgid >= msgDeleteCourse && msgid <= msgOverCourse) {
            // If the JSON does not parse or has no courseid, courseId stays null: delete and over
            // are still broadcast with it, while showCourseNotification then shows nothing.
            String courseId = null;
            try {
                JSONObject jsonObject = new JSONObject(json);
                courseId = jsonObject.getString("courseid");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (msgid == msgDeleteCourse)
                broadcastCourseJson(courseId, "DeleteCourse", json);
            else if (msgid == msgOverCourse)
                broadcastCourseJson(courseId, "OverCourse", json);
            else if (msgid == msgAlmostStart) {
                showCourseNotification(getString(R.string.str_course_ready), courseId);
                // AlmostStart carries CourseFlag 2 and Started carries 3; ids outside 111 to 116,
                // such as 110 or 117, are only logged.
                broadcastCourseFlag(courseId, "AlmostStart", 2);
            } else if (msgid == msgStarted) {
                showCourseNotification(getString(R.string.str_course_has_start), courseId);
                broadcastCourseFlag(courseId, "Started", 3);
            }
        }
    }

    @Override
    public byte[] getClientStatus() {
        String status;
        // Returns a small JSON body, {"status":2} when no CourseSession exists and {"status":3}
        // otherwise.
        if (CourseSession.getInstance() == null)
            status = "{\"status\":" + statusOffline + "}";
        else
            status = "{\"status\":" + statusOnline + "}";
        return status.getBytes();
    }

    private void logoutIfNeedReconnect() {
        // Acts only after onError(1). Resetting to Status_Init first keeps a second connectivity
        // broadcast from repeating the teardown, and the old native session is destroyed before
        // connectWebServer starts a new one.
        if (connectionStatus == ConnectionStatus.Status_NeedReConnect) {
            connectionStatus = ConnectionStatus.Status_Init;
            Logger.verbose("YkService", "pellemex service logout");
            ReliableApi.jni_reliable_destroy();
            YKApplication.getInstance().connectWebServer();
        }
    }

    /////////////////////////////////////////公共//////////////////////////////////////////

    private void showCourseNotification(String title, String courseId) {
        if (courseId != null) {
            Intent notifyIntent = new Intent(this, YkService.class);
            notifyIntent.putExtra("courseid", courseId);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so its courseid
            // extra becomes that of the latest notification.
            PendingIntent intent = PendingIntent.getService(this, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                    .setSmallIcon(R.drawable.icon_logo)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setAutoCancel(true)
                    .setContentTitle(title)
                    .setContentText(getString(R.string.str_view_details))
                    .setContentIntent(intent);
            // From Android O a notification needs a channel; creating the same channel id again
            // leaves the existing channel in place.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(notificChannel);
                builder.setChannelId(channelId);
            }
            // Notification id 3 is fixed, so each course notification replaces the one before it.
            if (notificationManager != null)
                notificationManager.notify(3, builder.build());
        }
    }

    private void broadcastAction(String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        sendBroadcast(intent);
    }

    private void broadcastCourseJson(String courseid, String action, String json) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtra("courseid", courseid);
        intent.putExtra("jsontxt", json);
        sendBroadcast(intent);
    }

    /**
     * Sends courseid with an int CourseFlag extra instead of the JSON text.
     */
    private void broadcastCourseFlag(String courseid, String action, int flag) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtra("courseid", courseid);
        intent.putExtra("CourseFlag", flag);
        sendBroadcast(intent);
    }
}
