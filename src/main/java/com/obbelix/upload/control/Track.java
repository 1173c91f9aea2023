/*
 * Builds upload telemetry events as JSON and posts them over HTTP from a background thread of
 * their own. Start launches the handler thread, sets a JSON content type on the shared request
 * object and marks the tracker running. TrackOrderState, called from any thread once running,
 * builds a header plus a body with step, code, user data and an optional mark, then passes the
 * serialized string to the handler as a message. The TrackThread callback receives each message on
 * that thread and sends it as a POST. Stop quits the thread and creates a new one, so Start can
 * run again.
 */
package com.obbelix.upload.control;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.obbelix.upload.model.TrackResponse;
import com.obbelix.upload.util.HttpRequest;
import com.obbelix.upload.util.Logger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

class Track {

    /**
     * 追踪数据
     */
    class TrackData extends TrackHeader {
        /**
         * Holds the values of one event; TrackOrderState fills a local instance and copies each
         * field into the JSON, so the object itself is not sent.
         */
        int    room_id;                 /* 房间号 */
        int    user_id;                 /* uid */
        int    step_id;                 /* 流程步骤标识 */
        int    track_code;              /* 错误码 */
        int    delay;                   /* 流程延迟 */
    }

    class TrackHeader {
        String order_id;
        int version;
        int terminal_type;              /* 终端类型 */
        long time_stamp;                /* 操作时间 */
    }

    /**
     * 标记数据
     */
    class TrackMarkHeader {
        String file_name;               /* 文件名 */
        /**
         * Set by each subclass constructor and read by the switch in TrackOrderState to pick the
         * cast and the JSON keys for the mark.
         */
        int type;
    }

    /**
     * 文件上传事故标记
     */
    class TrackMarkUploadFailData extends TrackMarkHeader {
        /**
         * Sent in the mark object under the same names; UploadDB sets code to 1 and detail to the
         * exception message.
         */
        int code;
        String detail;

        TrackMarkUploadFailData() {
            type = kFileUploadFailInfoMark;
        }
    }

    /**
     * 文件上传状况标记
     */
    class TrackMarkUploadStateData extends TrackMarkHeader {
        int upload_time;                /* 耗时 */
        int upload_speed;               /* 速度 */
        int upload_ratio;               /* 上传比例 */
        int file_size;                  /* 文件大小 */

        TrackMarkUploadStateData() {
            type = kFileUploadStateInfoMark;
        }
    }

    /**
     * One request object serves every send: Start sets its extra headers, only the track thread
     * calls sendRequest, and the response body is read from it right after.
     */
    private HttpRequest httpRequest = new HttpRequest();

    /**
     * volatile because Start and onLooperPrepared may assign it from different threads while
     * TrackOrderState reads it on the callers' threads.
     */
    private volatile Handler handler;

    private HandlerThread trackThread;

    /**
     * Gates TrackOrderState, so events before Start or after Stop are dropped silently.
     */
    private boolean mRunning = false;

    /**
     * mEnv picks the order id prefix in getOrderPrefix; mUid, mRoomId and mOrderId are read for
     * each event, and a 0 or empty value is replaced by a fixed one there.
     */
    int                               mEnv = kEnvDevelop;               /* 环境标识 */

    int                               mTerminalType = kAndroidClient;   /* 终端类型 */

    String                            mClientVersion = "1.0.0";

    int                               mUid = 123456;                    /* 用户 id */

    String                            mPhoneNumber = "123456";          /* 用户手机号 */

    int                               mRoomId = 123456;                 /* 用户房间号 */

    String                            mOrderId = "";                    /* 流程订单号 */

    /**
     * 环境标识
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface ZoneFrameEnv {}
    static final int kEnvDevelop = 1;
    static final int kEnvTest = 2;
    static final int kEnvProduct = 3;

    /**
     * 终端类型
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface TerminalType {}
    static final int kPCClient = 4;
    static final int kIOSClient = 5;
    static final int kAndroidClient = 6;

    /**
     * 数据标记类型
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface MarkDataType {}
    /**
     * These must match the type set by the two mark subclass constructors, since TrackOrderState
     * casts the mark according to this value.
     */
    static final int kFileUploadStateInfoMark = 1;
    static final int kFileUploadFailInfoMark = 2;

    /**
     * 追踪错误码
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface TrackCode {}
    static final int kSucceed = 0;
    static final int kFailed = 1;
    @SuppressWarnings("unused")
    static final int kNoNetwork = 2;
    static final int kParameterInvalid = 4;
    @SuppressWarnings("unused")
    static final int kMarkNone = 0;
    static final int kUploading = 201;
    static final int kUploadStopped = 202;
    static final int kFileNotExistOrCannotRead = 203;
    static final int kFileOccupied = 204;
    static final int kFileSizeZero = 205;
    static final int kFileTooLarge = 206;
    static final int kUploadOffsetNotRight = 207;
    static final int kCurlInitFailed = 208;
    static final int kLocalNetError = 209;
    static final int kUploadServerRetContentError = 210;
    static final int kServerNetError = 211;
    static final int kSqliteDBError = 301;
    static final int kGetCAError = 302;
    static final int kFetchServerRetContentError = 350;
    static final int kReconnecting = 7;

    /**
     * 跟踪步骤
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface TrackStep {}
    static final int kTeacherPenFileUploadState = 601;
    static final int kTeacherAudioFileUploadState = 602;
    static final int kTeacherLocalVideoFileUploadState = 621;
    static final int kTeacherRemoteVideoFileUploadState = 622;
    static final int kOtherFileUploadState = 698;
    static final int kOtherFileFetchState = 699;

    /**
     * The thread is created here but only started in Start, which sets the handler once the
     * looper is prepared.
     */
    Track() {
        trackThread = new TrackThread("track_thread");
    }

    public class TrackThread extends HandlerThread implements Handler.Callback {
        TrackThread(String name) {
            super(name);
        }

        @Override
        protected void onLooperPrepared() {
            super.onLooperPrepared();
            // The handler is assigned on the track thread once its looper exists; Start has set
            // one on the same looper already.
            handler = new Handler(getLooper(), this);
        }

        @Override
        public boolean handleMessage(Message msg) {
            // Returning false passes the message on to the Handler's own handleMessage, which does
            // nothing for a plain Handler, so a failed event is dropped either way.
            boolean is_succeed = false;
            if (null != msg && null != msg.getData()) {
                try {
                    String data = (String) msg.getData().get("track_data");
                    // A message without track_data counts as handled.
                    if (null == data) {
                        is_succeed = true;
                    } else {
                        Logger.INFO(String.format(Locale.US, "upload track: %s", data));
                        // sendRequest returns the status only after the exchange, so events are
                        // posted one at a time, in queue order, on this thread.
                        int http_code = httpRequest.sendRequest(0, "POST",
                                "http://telemetry.example:8001",
                                data.getBytes());
                        // Success needs both HTTP 200 and a code of 0 in the parsed body; any
                        // other status leaves the result false without parsing.
                        if (200 == http_code) {
                            TrackResponse res = JSON.parseObject(httpRequest.getHttp_body(), TrackResponse.class);
                            is_succeed = 0 == res.getCode();
                        }
                    }
                } catch (Exception e) {
                    // Network and parse failures are logged, and the message counts as not
                    // handled.
                    Logger.ERROR(String.format(Locale.US, "send track info failed: %s", e.getMessage()));
                    e.printStackTrace();
                }
            }
            return is_succeed;
        }

    }

    @SuppressWarnings("unused")
    void Start() {
        // start must come before getLooper, which returns null for a thread that is not alive.
        trackThread.start();
        // getLooper waits for the looper, so events tracked right after Start find the handler
        handler = new Handler(trackThread.getLooper(), (TrackThread) trackThread);

        //header, json
        Map<String, String> headerParams = new HashMap<>();
        // Every later POST carries this header, since the track payload is JSON text.
        headerParams.put("Content-Type", "application/json");
        httpRequest.setExt_headers(headerParams);
        mRunning = true;
    }

    @SuppressWarnings("unused")
    void Stop() {
        if (!mRunning) {
            return;
        }
        // quitSafely still delivers messages that are already due before the looper ends, so
        // events queued just before Stop are posted.
        trackThread.quitSafely();
        // a thread starts only once: the next Start starts a new one
        trackThread = new TrackThread("track_thread");
        mRunning = false;
    }

    /**
     * 上传追踪
     */
    void TrackOrderState(@TrackStep int step_id,
                         @TrackCode int track_code,
                         TrackMarkHeader mark) {
        // Events before Start or after Stop return here without building any JSON.
        if(!mRunning) {
            return;
        }
        JSONObject root = new JSONObject();
        try {
            /* populate track data */
            TrackData data = new TrackData();
            data.version = 1;
            data.terminal_type = mTerminalType;

            // Example: with mEnv kEnvTest and mOrderId "A1", order_id becomes "qaA1"; with an
            // empty mOrderId, or with step kOtherFileUploadState, it becomes "qa8888888888".
            if (mOrderId.isEmpty() || kOtherFileUploadState == step_id) {
                data.order_id = this.getOrderPrefix() + "8888888888";
            } else {
                data.order_id = this.getOrderPrefix() + mOrderId;
            }

            // A zero room id or user id is replaced by 88888888, so the body never carries 0 for
            // either.
            if (0 == mRoomId) {
                data.room_id = 88888888;
            } else {
                data.room_id = mRoomId;
            }

            if (0 == mUid) {
                data.user_id = 88888888;
            } else {
                data.user_id = mUid;
            }

            data.time_stamp = System.currentTimeMillis();
            data.step_id = step_id;
            data.track_code = track_code;
            data.delay = 0;

            // Payload shape: top-level order_id, ver, terminal and ts, with body holding step,
            // roomid, uid, code, delay, client_ver and mark.
            root.put("order_id", data.order_id);
            root.put("ver", data.version);
            root.put("terminal", data.terminal_type);
            root.put("ts", data.time_stamp);

            JSONObject body = new JSONObject();
            body.put("step", data.step_id);
            body.put("roomid", data.room_id);
            body.put("uid", data.user_id);
            body.put("code", data.track_code);
            body.put("delay", data.delay);
            body.put("client_ver", mClientVersion);

            JSONObject markData = new JSONObject();
            // With a null mark, or a type matching no case, mark is still sent as an empty object.
            if (null != mark) {
                switch (mark.type) {
                    case kFileUploadStateInfoMark:
                        // The cast relies on the type value that TrackMarkUploadStateData's
                        // constructor sets.
                        TrackMarkUploadStateData state = (TrackMarkUploadStateData) mark;
                        markData.put("total_time", state.upload_time);
                        markData.put("speed", state.upload_speed);
                        markData.put("ratio", state.upload_ratio);
                        markData.put("file_size", state.file_size);
                        markData.put("file_name", state.file_name);
                        break;
                    case kFileUploadFailInfoMark:
                        TrackMarkUploadFailData fail = (TrackMarkUploadFailData) mark;
                        markData.put("code", fail.code);
                        markData.put("detail", fail.detail);
                        markData.put("file_name", fail.file_name);
                        break;
                    default:
                        break;
                }
            }

            body.put("mark", markData);
            root.put("body", body);

        } catch (Exception e) {
            // On a serialization error, whatever keys were put so far are still sent below.
            Logger.ERROR(String.format(Locale.US, "serialize track string failed: %s",
                    e.getMessage()));
            e.printStackTrace();
        }

        // obtainMessage takes a pooled Message bound to this handler; the JSON rides in its Bundle
        // under track_data, the key handleMessage reads.
        Message msg = handler.obtainMessage();
        Bundle data = new Bundle();
        data.putString("track_data", root.toString());
        msg.setData(data);
        handler.sendMessage(msg);
    }

    /**
     * 按环境标识生成订单号前缀
     */
    private String getOrderPrefix() {
        String prefix_str;
        // Example: kEnvProduct gives "pd"; any value outside the three env constants gives
        // "unknown" instead of failing.
        switch (mEnv) {
            case kEnvDevelop:
                prefix_str = "rd";
                break;
            case kEnvTest:
                prefix_str = "qa";
                break;
            case kEnvProduct:
                prefix_str = "pd";
                break;
            default:
                prefix_str = "unknown";
                break;
        }
        return prefix_str;
    }
}
