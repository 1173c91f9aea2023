/*
 * Wraps a native real-time room engine behind one process-wide instance. create attaches the
 * application context and starts the engine on the main looper. enterRoom or enterRoomReplay then
 * selects live mode 1 or replay mode 2, and the public methods forward sends and player or
 * recorder control to native calls, guarded by the alive flag. Native threads call the jnicb_
 * methods; most re-post to the main looper through runOnUiThread and forward to the
 * ForwardingStreamCallback, while graph packets are queued and drained in time slices by pollTask.
 * Outcomes and periodic stats become JSON events enqueued on a TrackPoster, and destroy tears
 * everything down and clears the instance.
 */
package com.obbelix.rtc.pellemex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.SurfaceHolder;

import com.obbelix.rtc.AudioPolicy;
import com.obbelix.rtc.DontProguard;
import com.obbelix.rtc.IoUtils;
import com.obbelix.rtc.NetworkState;
import com.obbelix.rtc.NetworkType;
import com.obbelix.rtc.SystemInfo;
import com.obbelix.rtc.track.CpuMonitor;
import com.obbelix.rtc.track.ThreadTimer;
import com.obbelix.rtc.track.TrackEvent;
import com.obbelix.rtc.track.TrackInfo;
import com.obbelix.rtc.track.TrackPoster;
import com.obbelix.rtc.ping.NetworkUtils;
import com.obbelix.rtc.ping.PingResult;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.voiceengine.WebRtcAudioTrack;

public final class ObbelixPellemexSdk {
    /**
     * The single live instance; create, getInstance and destroy all read or write it under the
     * class lock, so a destroy and a create cannot interleave.
     */
    private static ObbelixPellemexSdk instance = null;
    /**
     * Supplies the environment value prefixed to orderId and the label sent as client_ver in every
     * reported event.
     */
    private ConfigSource config;

    private Handler mainHandler;

    /**
     * Headset state kept up to date by headsetReceiver; a mode equal to MODE_ENABLED selects the
     * headset AECM policy everywhere, and any other mode selects the speaker policy.
     */
    private TrackInfo audioDevice;
    /**
     * Starts as a default policy and is replaced only when enterRoom receives a non-null policy.
     */
    private AudioPolicy audioPolicy = new AudioPolicy();
    /**
     * Written by the broadcast receiver and by the ping thread, and read when the stats report is
     * built on the main looper, hence volatile; both stay -1 until a first reading arrives.
     */
    private volatile int wifiSignal = -1;
    private volatile long pingRtt = -1;
    private TrackPoster trackPoster;
    /**
     * Environment value followed by course_id, set by enterRoom; while it is null, reportEvent
     * drops events and the headset receiver neither reports nor switches AECM policy.
     */
    private String orderId;
    private int roomId;
    private int uid;
    private Context appContext;
    /**
     * Account fields plus the decoded connection fields without the token, built in enterRoom and
     * attached as conn-param to the connect and video-connect events.
     */
    private JSONObject connParams;

    /**
     * Every notification from the native side reaches the app through this forwarder, whose
     * delegate setZoneNotifyCallback sets.
     */
    private ForwardingStreamCallback notifier = new ForwardingStreamCallback();
    private VideoRecorder videoEncoder;
    /**
     * True from construction until destroy; public entry points and runOnUiThread check it so that
     * nothing reaches the native engine or the app after teardown.
     */
    private volatile AtomicBoolean alive = new AtomicBoolean(true);
    /**
     * When true, prepareVideoEncoder refuses, reportEvent drops every event, and the
     * open-local-mic notification skips starting the recorder.
     */
    private volatile boolean visitorMode = false;
    private ByteBuffer packetBuffer;

    /**
     * Uids whose remote player started successfully; stopAudioPlayer removes one matching entry
     * per call, and destroy clears the list.
     */
    private ArrayList<Integer> remoteMicUids = new ArrayList<Integer>();
    /**
     * Set only after a successful native recorder start, so stopAudioRecorder calls the native
     * stop only when something is recording.
     */
    private boolean localRecording = false;

    // sdk core mode: 1 live room, 2 replay
    private int mode;

    /**
     * Adds CPU usage fields to each periodic stats report; destroy closes its streams.
     */
    private CpuMonitor statsCollector = new CpuMonitor();
    /**
     * Runs the ping loop; destroy shuts it down with shutdownNow, which ends the loop.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Self-resubmitting loop started after a successful enterRoom: ping once, keep the average,
     * sleep six seconds, then queue itself again. After shutdownNow the sleep is interrupted and
     * ignored, and the following execute throws RejectedExecutionException, which is caught, so
     * the chain stops.
     */
    private Runnable pingTask = new Runnable() {
        @Override
        public void run() {
            PingResult res = NetworkUtils.ping("baidu.com", 1);
            // A failed ping leaves the previous value in place, which is -1 until the first
            // success.
            if (res != null) {
                pingRtt = res.averageTime;
            }
            try {
                Thread.sleep(6000L);
            } catch (InterruptedException e) {
                // ignore
            }
            try {
                executor.execute(this);
            } catch (Exception e) {
                // ignore
            }
        }
    };

    /**
     * Concurrent because native threads offer packets while pollTask on the main looper polls
     * them; plain and synced packets share this one queue, so their arrival order is kept.
     */
    private Queue<GraphDataPacket> graphQueue = new ConcurrentLinkedQueue<GraphDataPacket>();
    /**
     * Graph packets wait in the queue until key-value sync completes; it is set by a sync
     * notification with opId 2 or by the first replay key-value operation, and cleared by a
     * successful replay seek.
     */
    private volatile boolean kvSynced = false;
    /**
     * Runs on the main looper and reposts itself while alive. Once synced, it delivers packets
     * until the queue is empty or more than 5 ms have passed. packet is non-null only when the
     * time slice ran out right after a delivery, so more data may be waiting and it comes back in
     * 5 ms. An empty queue or an unsynced state leaves packet null and waits 50 ms.
     */
    private Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            if (alive.get()) {
                long pollStart = System.currentTimeMillis();
                GraphDataPacket packet = null;
                if (kvSynced) {
                    while (true) {
                        packet = graphQueue.poll();
                        if (packet == null) {
                            // queue empty
                            break;
                        }
                        if (packet.isSync) {
                            notifier.onGraphSyncData(packet.sourceId, packet.dataId, packet.payload);
                        } else {
                            notifier.onGraphData(packet.dataId, packet.payload);
                        }
                        // Checked after a delivery, so each pass delivers at least one packet when
                        // the queue has data, even if a callback runs long.
                        if (pollStart + 5 < System.currentTimeMillis()) {
                            // time slice used up, yield the looper
                            break;
                        }
                    }
                }

                int delay = 50; // idle
                if (packet != null) {
                    delay = 5; // busy
                }
                mainHandler.postDelayed(this, delay);
            }
        }
    };

    /**
     * Handles two broadcasts: headset plug changes update audioDevice and the AECM policy, and
     * connectivity changes refresh the stored wifi signal level.
     */
    private BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                // The platform headset intent reports 0 for unplugged and 1 for plugged; -1 is the
                // fallback when the extra is missing, and it is stored as the device mode as is.
                int mode = intent.getIntExtra("state", -1);
                audioDevice.setMode(mode);
                audioDevice.setLabel(intent.getStringExtra("name"));
                if (mode == 0) {
                    audioDevice.setState(TrackInfo.STATE_OFF);
                } else {
                    // With a headset plugged, the state comes from the intent's microphone extra,
                    // so the input counts as headset only when that extra matches
                    // TrackInfo.STATE_ON.
                    audioDevice.setState(
                            intent.getIntExtra("microphone", TrackInfo.STATE_OFF));
                }
                // Only after enterRoom has set orderId: reports step 202 with the plug state, then
                // switches AECM to the headset or speaker policy. A mode other than 0 or 1 reports
                // but leaves AECM unchanged.
                if (orderId != null) {
                    HashMap<String, Object> mark = new HashMap<>();
                    mark.put("flag", mode);
                    reportEvent(202, 0, 0L, mark);
                    AudioPolicy.AecmPolicy aecPolicy = null;
                    if (mode == 1) {
                        Logger.verbose("ZoneSdkJava", "headset on detected");
                        aecPolicy = audioPolicy.getHeadsetAecm();
                    } else if (mode == 0) {
                        Logger.verbose("ZoneSdkJava", "headset off detected");
                        aecPolicy = audioPolicy.getSpeakerAecm();
                    }
                    if (aecPolicy != null) {
                        applyAecmPolicy(aecPolicy);
                    }
                }
            } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                int signal = NetworkUtils.getWifiSignalLevel(context, intent);
                // -1 means no reading could be taken, so the last known level is kept.
                if (signal == -1) {
                    // ignore
                } else {
                    Logger.verbose("ZoneSdkJava", "wifi signal changed: " + signal);
                    wifiSignal = signal;
                }
            }
        }
    };

    /**
     * After destroy, new posts are dropped with a warning, so late native callbacks never reach
     * the app; runnables already queued before destroy still run.
     */
    private void runOnUiThread(Runnable action) {
        if (!alive.get()) {
            Logger.warn("ZoneSdkJava", "runOnUiThread: instance is dead!!!");
        } else {
            mainHandler.post(action);
        }
    }

    /**
     * Only the first call builds the instance, and later calls return it unchanged, ignoring their
     * context and config. startSdk requires the main looper and its native result is not returned,
     * so callers learn of a failed start only from the log.
     */
    public synchronized static ObbelixPellemexSdk create(Context context, ConfigSource config) {
        if (instance == null) {
            instance = new ObbelixPellemexSdk(config);
            instance.startSdk(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Returns null before the first create and again after destroy.
     */
    public synchronized static ObbelixPellemexSdk getInstance() {
        return instance;
    }

    public void setZoneNotifyCallback(StreamCallback callback) {
        if (!alive.get()) {
            Logger.warn("ZoneSdkJava", "setZoneNotifyCallback: instance is dead!!!");
            return;
        }

        notifier.setDelegate(callback);
    }

    /**
     * Throws a RuntimeException unless the caller is on the main thread; used where native calls
     * or shared lists must stay on one thread.
     */
    private void checkMainLooper() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new RuntimeException("should called in main looper");
        }
    }

    /**
     * Stops any previous encoder before building a new one at the given size and frame rate. The
     * new encoder is stored even when startRecord returns false, so a later release still stops
     * it. Visitor mode and a dead instance both return false without touching the camera.
     */
    public boolean prepareVideoEncoder(SurfaceHolder sh, int width, int height, int fps, int orientation) throws Exception {
        if (!alive.get()) {
            Logger.warn("ZoneSdkJava", "prepareVideoEncoder: instance is dead!!!");
            return false;
        }

        boolean ok = false;
        if (visitorMode) {
            Logger.warn("ZoneSdkJava", "prepareVideoEncoder called in visitor mode");
        } else {
            releaseVideoEncoder(); // auto close old
            VideoRecorder encoder = new VideoRecorder(this, width, height, fps);
            ok = encoder.startRecord(sh, orientation);
            videoEncoder = encoder;
        }
        return ok;
    }

    /**
     * Does nothing when no encoder has been prepared.
     */
    public void updateVideoSize(int width, int height, int orientation) throws Exception {
        if (videoEncoder != null) {
            videoEncoder.updateSize(width, height, orientation);
        }
    }

    public void releaseVideoEncoder() {
        if (videoEncoder != null) {
            videoEncoder.stopRecord();
            videoEncoder = null;
        }
    }

    /**
     * Chooses the headset or speaker AECM policy from the current device mode, then sets the
     * codec, AECM, packet combining and noise suppression in that order. The noise level is
     * clamped to 0..6, so 9 becomes 6 and -2 becomes 0. Noise suppression is switched on only when
     * both the chosen AECM policy and the policy's NS flag are enabled; otherwise it is sent as
     * disabled with the same clamped level.
     */
    private void applyAudioPolicy(AudioPolicy policy) {
        if (policy != null) {
            AudioPolicy.AecmPolicy aecmPolicy;
            if (audioDevice.getMode() == TrackInfo.MODE_ENABLED) {
                aecmPolicy = policy.getHeadsetAecm();
            } else {
                aecmPolicy = policy.getSpeakerAecm();
            }
            jni_set_audio_codec(120);
            applyAecmPolicy(aecmPolicy);
            jni_enable_packet_combine(policy.isPacketCombine() ? 1 : 0);
            int level = policy.getNsLevel();
            if (level < 0) {
                level = 0;
            }
            if (level > 6) {
                level = 6;
            }
            if (aecmPolicy.isEnabled() && policy.isNsEnabled()) {
                jni_set_ns_mode(true, level);
            } else {
                jni_set_ns_mode(false, level);
            }
        }
    }

    /**
     * A null policy is ignored; otherwise the enabled flag and mode go straight to the native
     * engine.
     */
    private void applyAecmPolicy(AudioPolicy.AecmPolicy policy) {
        if (policy != null) {
            Logger.verbose("hmt", "applyAecmPolicy: " + policy);
            jni_set_aecm_mode(policy.isEnabled(), policy.getMode());
        }
    }

    /**
     * Overwrites both AECM entries of the current policy, with the headset set to mode 2 and the
     * speaker set to mode 3, then applies the entry that matches the current device.
     */
    public void applyDefaultPolicy() {
        if (audioPolicy != null) {
            audioPolicy.getHeadsetAecm().setEnabled(true);
            audioPolicy.getHeadsetAecm().setMode(2);
            audioPolicy.getSpeakerAecm().setEnabled(true);
            audioPolicy.getSpeakerAecm().setMode(3);
            applyAecmPolicy(audioDevice.getMode() == TrackInfo.MODE_ENABLED ? audioPolicy.getHeadsetAecm() : audioPolicy.getSpeakerAecm());
        }
    }

    /**
     * The handler is bound to the main looper, so everything posted through runOnUiThread runs on
     * the UI thread no matter which thread the native callbacks arrive on.
     */
    private ObbelixPellemexSdk(ConfigSource config) {
        this.config = config;
        mainHandler = new Handler(Looper.getMainLooper());
        packetBuffer = ByteBuffer.allocate(20);
        packetBuffer.order(ByteOrder.LITTLE_ENDIAN);
        audioDevice = new TrackInfo();
    }

    /**
     * Returns the native result. If attaching the context fails, nothing else is set up, and
     * appContext stays null. If only the native start fails, the receiver, poll task and track poster
     * are still set up.
     */
    private int startSdk(Context context) {
        // startSdk is called from create, so the first create must happen on the main thread.
        checkMainLooper();
        int ret = jni_attach_context(context);
        if (ret < 0) {
            Logger.error("ZoneSdkJava", "attach context failed");
        } else {
            ret = jni_sdk_start();
            if (ret < 0) {
                Logger.error("ZoneSdkJava", "native start failed");
            }
            // register broadcast receiver
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_HEADSET_PLUG);
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            // Registered on the application context from create, and destroy unregisters it
            // through appContext.
            context.registerReceiver(headsetReceiver, filter);
            appContext = context;
            // use ui looper for poll task
            mainHandler.post(pollTask);
            trackPoster = TrackPoster.getInstance(context);
        }
        return ret;
    }

    /**
     * Static and independent of any instance; any exception while reading network state or filling
     * the object is logged, and the fields added so far are still returned.
     */
    public static JSONObject getDeviceInfo(Context context) {
        JSONObject dev = new JSONObject();
        try {
            String brand = android.os.Build.BRAND;
            String model = android.os.Build.MODEL;
            int netInt = NetworkType.getNetworkTypeCode(NetworkState.current(context));
            dev.put("brand", brand);
            dev.put("model", model);
            dev.put("net_type", netInt);
            dev.put("sys_type", 30);
        } catch (Exception e) {
            Logger.error("ZoneSdkJava", "getDeviceInfo excpetion: " + e);
        }
        return dev;
    }

    /**
     * Holds the class lock so that create cannot run halfway through teardown, and a second call
     * does nothing. The receiver goes first so no headset events arrive later, and the executor
     * shutdown ends the ping loop. The recorder and encoder stop before the native engine stops.
     * alive turns false only after stopAudioRecorder, because that method skips everything once
     * the instance is dead.
     */
    public void destroy() {
        synchronized (ObbelixPellemexSdk.class) {
            if (alive.get()) {
                checkMainLooper();
                appContext.unregisterReceiver(headsetReceiver);
                executor.shutdownNow();
                statsCollector.closeStreams();
                stopAudioRecorder();
                releaseVideoEncoder();
                jni_sdk_stop();
                remoteMicUids.clear();
                AudioPolicy.setCurrent(null);
                alive.set(false);
                instance = null;
            }

        }
    }

    /**
     * Stream hooks handed to WebRtcAudioTrack: live rooms play on the voice-call stream and
     * replays play on the music stream.
     */
    static class VoiceCallStreamHook implements WebRtcAudioTrack.StreamHook {
        @Override
        public int getStreamType() {
            return AudioManager.STREAM_VOICE_CALL;
        }
    }

    static class MusicStreamHook implements WebRtcAudioTrack.StreamHook {
        @Override
        public int getStreamType() {
            return AudioManager.STREAM_MUSIC;
        }
    }

    // copy of the room param without the encoded connection param, which carries the token
    private static JSONObject withoutConnParam(JSONObject cfg) {
        // Shallow copy used only for logging and event marks, so nested objects are shared with
        // cfg; a field whose put throws is left out rather than aborting the copy.
        JSONObject copy = new JSONObject();
        Iterator<String> keys = cfg.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!"conn_param".equals(key)) {
                try {
                    copy.put(key, cfg.opt(key));
                } catch (JSONException e) {
                    // skip the field
                }
            }
        }
        return copy;
    }

    /**
     * Sets live mode and the voice-call stream hook, derives orderId, uid and room id from cfg,
     * and applies the policy. It then times the native enter and reports steps 1 and 4. Returns -1
     * without reaching native code when course_id is missing or the instance is dead; mode, the
     * hook and orderId are already set by the time the alive check runs.
     */
    public int enterRoom(AudioPolicy policy, JSONObject cfg) {
        mode = 1;

        WebRtcAudioTrack.setStreamHook(new VoiceCallStreamHook());
        String courseId = cfg.optString("course_id", null);
        if (courseId == null) {
            Logger.error("ZoneSdkJava", "enter_room: no order_id field found, param: " + withoutConnParam(cfg));
            return -1;
        }
        // For example, an environment value of dev and a course_id of 42 give the order id dev42.
        this.orderId = config.getEnvironment().getValue() + courseId;

        this.uid = cfg.optInt("uid");
        this.roomId = cfg.optInt("rid");

        Logger.verbose("ZoneSdkJava", "enter_room: param: " + withoutConnParam(cfg));
        if (!alive.get()) {
            Logger.warn("ZoneSdkJava", "enter_room: instance is dead!!!");
            return -1;
        }

        int ret = -1;
        // A null policy keeps the previous audioPolicy, but AudioPolicy.setCurrent still receives
        // null.
        if (policy != null) {
            this.audioPolicy = policy;
        }
        AudioPolicy.setCurrent(policy);
        File logDir = new File(appContext.getFilesDir(), "trans_log");
        if (!logDir.exists()) {
            logDir.mkdirs();
        }
        // Starts the clock that the later elapsedMillis calls read, so each reported delay covers
        // the native enter call.
        ThreadTimer.markStart();
        HashMap<String, Object> mark = new HashMap<>();
        mark.put("conn-param", withoutConnParam(cfg));
        // mark2 is copied before device and policy fields are added, so step 4 events carry only
        // conn-param. mark also gains the return code, which mark2 never gets.
        HashMap<String, Object> mark2 = new HashMap<>(mark);
        if (policy != null) {
            mark.put("policy", policy.toString());
        }
        mark.put("brand", android.os.Build.BRAND);
        mark.put("model", Build.MODEL);
        mark.put("sys_version", Build.VERSION.SDK_INT);
        mark.put("cpu_model", SystemInfo.getCpuModel());
        mark.put("memory_capacity", SystemInfo.getTotalMemory());
        mark.put("sdk_version", "20190109-173557");
        Logger.verbose("ZoneSdkJava", "enter_room sdk_version :20190109-173557");
        // prepare account param for later log post
        try {
            connParams = new JSONObject();
            for (String field : new String[]{"course_name", "nick_name"}) {
                connParams.put(field, cfg.getString(field));
            }
            // conn_param holds Base64-encoded JSON; it is decoded, its token field is removed, and
            // the remaining keys are merged into connParams next to the two account fields.
            String connParam = new String(Base64.decode(cfg.getString("conn_param"), Base64.DEFAULT));
            JSONObject params = new JSONObject(connParam);
            params.remove("token");
            Iterator<String> iter = params.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                Object value = params.get(key);
                connParams.put(key, value);
            }
            // add new field
            cfg.put("order_id", this.orderId);
            cfg.put("log_dir", logDir.getAbsolutePath());
        } catch (JSONException e) {
            // ignore, not found
        }
        // 0 reports steps 1 and 4 as successes and starts the ping loop. -1001 reports only step 1
        // as failed, -1002 reports only step 4 as failed, and any other code reports both as
        // failed.
        ret = jni_enter_room(cfg.toString());
        mark.put("return-code", ret);
        if (ret == 0) {
            reportEvent(1, 0, ThreadTimer.elapsedMillis(), mark);
            reportEvent(4, 0, ThreadTimer.elapsedMillis(), mark2);
            try {
                if (!executor.isShutdown()) {
                    executor.execute(pingTask);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (ret == -1001) {
            reportEvent(1, 1, ThreadTimer.elapsedMillis(), mark);
        } else if (ret == -1002) {
            reportEvent(4, 1, ThreadTimer.elapsedMillis(), mark2);
        } else {
            reportEvent(1, 1, ThreadTimer.elapsedMillis(), mark);
            reportEvent(4, 1, ThreadTimer.elapsedMillis(), mark2);
        }
        return ret;
    }

    /**
     * Replay mode 2 turns off event reporting and enables the seek, pause and resume calls. No
     * alive check runs here, orderId is left untouched, and cfg is sent to native code as given
     * once replay_path is present.
     */
    public int enterRoomReplay(JSONObject cfg) {
        mode = 2;

        WebRtcAudioTrack.setStreamHook(new MusicStreamHook());
        String replayPath = cfg.optString("replay_path", null);
        if (replayPath == null) {
            Logger.error("ZoneSdkJava", "enter_room_replay: replay_path is null, param: " + cfg);
            return -1;
        }
        return jni_enter_room_replay(cfg.toString());
    }

    /**
     * Returns -1 on a dead instance; otherwise returns the native result unchanged.
     */
    public int sendPenData(int dataId, byte[] packet, int len) {
        int ret = -1;
        if (!alive.get()) {
            Logger.warn("ZoneSdkJava", "send_pen_data: instance is dead!!!");
        } else {
            ret = jni_send_graph_data(dataId, packet, len);
        }
        return ret;
    }

    /**
     * data is read for the log line before the alive check, so it must not be null even on a dead
     * instance.
     */
    public int sendChatMessage(int toid, int dataId, byte[] data) {
        Logger.verbose("ZoneSdkJava", "send chat message: uid: " + toid + ", priv: " + dataId
                + ", len: " + data.length);
        int ret = -1;
        if (!alive.get()) {
            Logger.warn("ZoneSdkJava", "send chat message: instance is dead!!!");
        } else {
            ret = jni_send_chat_message(toid, dataId, data);
        }
        return ret;
    }

    public int sendCtrlMessage(int toid, int cmd, byte[] data) {
        Logger.verbose("ZoneSdkJava", "send ctrl message: uid: " + toid + ", priv: " + cmd
                + ", len: " + data.length);
        int ret = -1;
        if (!alive.get()) {
            Logger.warn("ZoneSdkJava", "send ctrl message: instance is dead!!!");
        } else {
            ret = jni_send_ctrl_message(toid, cmd, data);
        }
        return ret;
    }

    /**
     * Refreshes the policy before starting; only after a successful start are the AECM and noise
     * settings applied, and step 102 reports success with the elapsed time. A failed start leaves
     * localRecording false and reports step 102 with status 1 and the return code.
     */
    public int startAudioRecorder() {
        Logger.info("ZoneSdkJava", "start local recoder");
        int ret = -1;
        if (!alive.get()) {
            Logger.warn("ZoneSdkJava", "start_audio_recorder: instance is dead!!!");
        } else {
            audioPolicy.refresh();
            ThreadTimer.markStart();
            HashMap<String, Object> mark = new HashMap<>();
            ret = jni_start_audio_recorder();
            mark.put("return-code", ret);
            if (ret == 0) {
                localRecording = true;
                applyAudioPolicy(audioPolicy);
                reportEvent(102, 0, ThreadTimer.elapsedMillis(), mark);
            } else {
                mark.put("return-code", ret);
                reportEvent(102, 1, ThreadTimer.elapsedMillis(), mark);
            }
        }
        return ret;
    }

    /**
     * Skips the native call unless a start succeeded. The flag is cleared whatever the native stop
     * returns, and step 103 records the result.
     */
    public void stopAudioRecorder() {
        Logger.verbose("ZoneSdkJava", "stop local recorder");
        if (!alive.get()) {
            Logger.warn("ZoneSdkJava", "stop_audio_recorder: instance is dead!!!");
        } else {
            if (localRecording) {
                ThreadTimer.markStart();
                int ret = jni_stop_audio_recorder();
                if (ret == 0) {
                    reportEvent(103, 0, ThreadTimer.elapsedMillis(), null);
                } else {
                    HashMap<String, Object> mark = new HashMap<>();
                    mark.put("return-code", ret);
                    reportEvent(103, 1, ThreadTimer.elapsedMillis(), mark);
                }
                localRecording = false;
            }
        }
    }

    /**
     * Main thread only. On success the uid is appended, and duplicates are kept, so a uid started
     * twice needs two stops to disappear from the list; step 106 records the result.
     */
    public int startAudioPlayer(int uid) {
        checkMainLooper();
        Logger.verbose("ZoneSdkJava", "start remote player");
        int ret = -1;
        if (!alive.get()) {
            Logger.warn("ZoneSdkJava", "start_audio_player: instance is dead!!!");
        } else {
            ThreadTimer.markStart();
            ret = jni_start_audio_player(uid);
            HashMap<String, Object> mark = new HashMap<>();
            mark.put("uid", uid);
            if (ret == 0) {
                remoteMicUids.add(uid);
                reportEvent(106, 0, ThreadTimer.elapsedMillis(), mark);
            } else {
                mark.put("return-code", ret);
                reportEvent(106, 1, ThreadTimer.elapsedMillis(), mark);
            }
        }
        return ret;
    }

    /**
     * The uid leaves remoteMicUids before the native stop, whatever that returns; step 107 records
     * the result.
     */
    public int stopAudioPlayer(int uid) {
        checkMainLooper();
        Logger.verbose("ZoneSdkJava", "stop remote player");
        int ret = -1;
        if (!alive.get()) {
            Logger.warn("ZoneSdkJava", "stop_audio_player: instance is dead!!!");
        } else {
            remoteMicUids.remove(Integer.valueOf(uid));
            HashMap<String, Object> mark = new HashMap<>();
            mark.put("uid", uid);
            ThreadTimer.markStart();
            ret = jni_stop_audio_player(uid);
            if (ret == 0) {
                reportEvent(107, 0, ThreadTimer.elapsedMillis(), mark);
            } else {
                mark.put("return-code", ret);
                reportEvent(107, 1, ThreadTimer.elapsedMillis(), mark);
            }
        }
        return ret;
    }

    /**
     * videoPlayer is read for the log line before the alive check, so it must not be null. Unlike
     * the other starts, step 108 uses the raw native return code as its status instead of 0 or 1.
     */
    public int startVideoPlayer(int uid, int pic, VideoPlayer videoPlayer) {
        checkMainLooper();
        Logger.verbose("ZoneSdkJava", "start video player, uid: " + uid+" hardware:"+videoPlayer.getHardDecode());
        int ret = -1;
        if (!alive.get()) {
            Logger.warn("ZoneSdkJava", "start_video_player: instance is dead!!!");
        } else {
            HashMap<String, Object> mark = new HashMap<>();
            mark.put("uid", uid);
            mark.put("pic", pic);
            ThreadTimer.markStart();
            ret = jni_start_video_player(uid, pic, videoPlayer,videoPlayer.getHardDecode());
            reportEvent(108, ret, ThreadTimer.elapsedMillis(), mark);
        }
        return ret;
    }

    /**
     * Main thread only; step 109 records success with status 0, or failure with status 1 and the
     * return code.
     */
    public int stopVideoPlayer(int uid, int pic) {
        checkMainLooper();
        Logger.verbose("ZoneSdkJava", "stop video player: uid: " + uid);
        int ret = -1;
        if (!alive.get()) {
            Logger.warn("ZoneSdkJava", "stop_video_player: instance is dead!!!");
        } else {
            ThreadTimer.markStart();
            Map<String, Object> mark = new HashMap<>();
            mark.put("uid", uid);
            mark.put("pic", pic);
            ret = jni_stop_video_player(uid, pic);
            if (ret == 0) {
                reportEvent(109, 0, ThreadTimer.elapsedMillis(), mark);
            } else {
                mark.put("return-code", ret);
                reportEvent(109, 1, ThreadTimer.elapsedMillis(), mark);
            }
        }
        return ret;
    }

    /**
     * Returns -1 unless enterRoomReplay has set mode 2; there is no alive check.
     */
    public int replaySeek(int delta) {
        if (mode != 2) {
            return -1;
        }
        return jni_replay_seek(delta);
    }

    public int replayPause() {
        if (mode != 2) {
            return -1;
        }
        return jni_replay_pause();
    }

    public int replayResume() {
        if (mode != 2) {
            return -1;
        }
        return jni_replay_resume();
    }

    /**
     * Asks the native engine through one-element out arrays. If that query returns nonzero, it
     * falls back to the enabled flag of the policy that matches the current device mode.
     */
    private boolean isAecmEnabled() {
        boolean[] enable = new boolean[1];
        int[] mode = new int[1];
        int res = jni_get_aecm_mode(enable, mode);
        if (res == 0) {
            return enable[0];
        } else {
            AudioPolicy.AecmPolicy aecmConfig;
            if (audioDevice.getMode() == TrackInfo.MODE_ENABLED) {
                aecmConfig = audioPolicy.getHeadsetAecm();
            } else {
                aecmConfig = audioPolicy.getSpeakerAecm();
            }
            return aecmConfig.isEnabled();
        }
    }

    public StreamConfig getPolicy() {
        return audioPolicy.toStreamConfig();
    }

    /**
     * Null until startSdk has attached the context.
     */
    public Context getContext() {
        return appContext;
    }

    /**
     * Scales the voice-call stream volume to 0..10 with truncation; a volume of 5 out of a maximum
     * of 7 gives 5 / 7 * 10 = 7.14, which becomes 7. A maximum of 0 uses the raw volume capped at
     * 10.
     */
    private int getSpeakerOutLevel() {
        AudioManager am = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        int max = am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        int vol = am.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        int scaledLevel = 0;
        if (max != 0) {
            scaledLevel = (int) ((float) vol / max * 10);
        } else {
            scaledLevel = vol; // just keep it
        }
        if (scaledLevel > 10) {
            scaledLevel = 10;
        }
        Logger.verbose("ZoneSdkJava", String.format("getSpeakerOutLevel max: %d, lv: %d, scaled l: %d", max, vol, scaledLevel));
        return scaledLevel;
    }

    /**
     * Rounds half up for non-negative input: 2.5 becomes 3 and 2.49 becomes 2. Negative input
     * truncates toward zero, so -2.7 becomes -2.
     */
    private int roundLevel(float raw) {
        return (int) (raw + 0.5f);
    }

    /**
     * Always 0; that is the value reported as jitter_ms.
     */
    private int getJitterMs() {
        return 0;
    }


    /**
     * Logging entry point for native code. Priority 0 is dropped, 1 is info, 2 is warn, and
     * anything else is error. The bytes are decoded with the platform default charset, and the
     * placeholder text stays if decoding throws.
     */
    @DontProguard
    private void on_jni_log(int priority, byte[] utf8) {
        String text = "[illegal words] exception!";
        try {
            text = new String(utf8);
        } catch (Exception e) {
            // ignore
        }
        switch (priority) {
            case 0:
                break;
            case 1:
                Logger.info("PelleMexSdk-jni", text);
                break;
            case 2:
                Logger.warn("PelleMexSdk-jni", text);
                break;
            default:
                Logger.error("PelleMexSdk-jni", text);
                break;
        }

    }

    /**
     * Does nothing when no encoder is prepared.
     */
    public void requestKeyFrame() {
        if (videoEncoder != null) {
            videoEncoder.requestKeyFrame();
        }
    }

    /**
     * Never throws: a failed condition only logs the message with a stack trace taken at this
     * point, so callers continue either way.
     */
    private static void assertTrue(boolean condition, String msg) {
        if (!condition) {
            RuntimeException e = new RuntimeException();
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            String st = sw.toString(); // stack trace as a string
            Logger.error("ZoneSdkJava", "assert Failed: [" + msg + "] :" + st);
        }
    }

    /**
     * Passes encoded frames straight to the native engine and returns its result, without checking
     * alive.
     */
    int sendVideoData(int uid, int tag, int encodeType, byte[] body, int off, int len) {
        return jni_send_video_data(uid, tag, encodeType, body, off, len);
    }

    /**
     * Dropped in visitor or replay mode, and dropped with a logged stack trace while orderId is
     * null. The body holds the label, step, room, uid, status code, delay and mark, with a null
     * mark becoming an empty object. A JSONException leaves the body partly filled, and it is
     * still queued.
     */
    public void reportEvent(int nid, int status, long cost, Map<String, Object> mark) {
        if (visitorMode || mode == 2) {
            return; // dont log visitor or replay events
        }
        if (orderId == null) {
            Logger.error("pxr", "error: mOrderId is null, please check!!!" + IoUtils.stackTraceOf(new Exception()));
            return;
        }
        TrackEvent evt = new TrackEvent();
        evt.orderId = orderId;
        JSONObject jEvt = new JSONObject();
        try {
            jEvt.put("client_ver", config.getLabel());
            jEvt.put("step", nid);
            jEvt.put("roomid", roomId);
            jEvt.put("uid", uid);
            jEvt.put("code", status);
            jEvt.put("delay", cost);
            jEvt.put("mark", (mark != null) ? new JSONObject(mark) : new JSONObject());
        } catch (JSONException e) {
            // ignore
        }
        evt.body = jEvt;
        trackPoster.enqueue(evt);

    }

    /**
     * The description is built on the native thread for the log. On the UI thread, step 2 is
     * reported with the raw result as its code and connParams as conn-param before the app is
     * told. The mode parameter hides the field inside this method.
     */
    private void jnicb_on_connect_notify(final int ret, int role, int perms, int mode, int state) {
        final String desc = RoomDescriptor.describeIdentity(role) + ", " + RoomDescriptor.describePermissions(perms) + ", "
                + RoomDescriptor.describeSessionMode(mode) + ", " + RoomDescriptor.describeLockState(state);
        Logger.info("PelleMexSdk-jnicb", "jnicb_on_connect_notify: result = " + jni_get_zone_code_name(ret)
                + ", desc: " + desc);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, Object> mark = new HashMap<>();
                mark.put("conn-param", connParams);
                reportEvent(2, ret, 0, mark);
                notifier.onRoomConnect(ret, role, perms, mode, state);
            }
        });
    }

    private void jnicb_on_disconnect_notify() {
        Logger.info("PelleMexSdk-jnicb", "jnicb_on_disconnect_notify");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifier.onRoomDisconnect();
            }
        });
    }

    /**
     * A result of 0 reports step 7 with code 7, and any other result reports code 0; the app then
     * receives the raw result.
     */
    private void jnicb_on_reconnect_notify(final int ret) {
        Logger.info("PelleMexSdk-jnicb", "jnicb_on_reconnect_notify: success = " + ret);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ret == 0) {
                    reportEvent(7, 7, 0, null);
                } else {
                    reportEvent(7, 0, 0, null);
                }
                notifier.onRoomReconnect(ret);
            }
        });
    }


    /**
     * pack is turned into a string for the log, so it must not be null.
     */
    private void jnicb_on_add_user(final int uid, final int id, final int perms, final byte[] pack) {
        Logger.info("PelleMexSdk-jnicb", "jnicb_on_add_user: uid = " + uid + ", " + RoomDescriptor.describeIdentity(perms) + ", " + RoomDescriptor.describePermissions(id) + ", " + new String(pack));
        runOnUiThread(() -> notifier.onAddUser(uid, id, perms, pack));
    }

    /**
     * Stops that user's audio player first, inside the posted runnable, which satisfies the
     * main-looper check and keeps remoteMicUids current before the app hears of the departure.
     */
    private void jnicb_on_del_user(final int uid, final int id, final int perms, final byte[] pack) {
        Logger.info("PelleMexSdk-jnicb", "jnicb_on_del_user: args = " + uid);
        runOnUiThread(() -> {
            stopAudioPlayer(uid);
            notifier.onDelUser(uid, id, perms, pack);
        });
    }

    /**
     * Starts the local recorder unless in visitor mode. A failed start is only logged by
     * assertTrue, and the app is still notified.
     */
    private void jnicb_on_open_local_mic_notify() {
        Logger.info("PelleMexSdk-jnicb", "jnicb_on_open_local_mic_notify");
        runOnUiThread(() -> {
            if (!visitorMode) {
                assertTrue(startAudioRecorder() == 0, "start_audio_recorder");
            }
            notifier.onOpenLocalMic();
        });
    }

    /**
     * Stops the recorder before notifying the app; stopAudioRecorder does nothing if no start
     * succeeded.
     */
    private void jnicb_on_close_local_mic_notify() {
        Logger.info("PelleMexSdk-jnicb", "jnicb_on_close_local_mic_notify");
        runOnUiThread(() -> {
            stopAudioRecorder();
            notifier.onCloseLocalMic();
        });
    }

    /**
     * Starts playback for that uid before notifying the app; a nonzero result is logged but not
     * acted on.
     */
    private void jnicb_on_open_remote_mic_notify(final int uid) {
        Logger.info("PelleMexSdk-jnicb", "jnicb_on_open_remote_mic_notify: args = " + uid);
        runOnUiThread(() -> {

            int ret = startAudioPlayer(uid);
            assertTrue(ret == 0, "start_audio_player: " + ret);
            notifier.onOpenRemoteMic(uid);
        });
    }

    /**
     * The stop runs inside assertTrue's argument, so it always executes; a failure only adds a log
     * entry.
     */
    private void jnicb_on_close_remote_mic_notify(final int uid) {
        Logger.info("PelleMexSdk-jnicb", "on_close_remote_mic_notify: args = " + uid);
        runOnUiThread(() -> {
            assertTrue(stopAudioPlayer(uid) == 0, "stop_audio_player: " + uid);
            notifier.onCloseRemoteMic(uid);
        });
    }

    private void jnicb_on_mic_queue_notify(int[] uids) {
        Logger.info("PelleMexSdk-jnicb", "jnicb_on_mic_queue_notify: args = " + uids);
        runOnUiThread(() -> notifier.onMicQueue(uids));
    }

    /**
     * Message callbacks pass the native arguments through unchanged; data must not be null because
     * its length is logged on the native thread.
     */
    private void jnicb_on_ctrl_message(final int from, final int len, final int pri, final byte[] data) {
        Logger.verbose("PelleMexSdk-jnicb", "jnicb_on_ctrl_message: args = " + from + ", " + len + ", " + pri + ", len: " + data.length);
        runOnUiThread(() -> notifier.onCtrlMessage(from, len, pri, data));
    }

    private void jnicb_on_chat_message(final int from, final int len, final int pri, final byte[] data) {
        Logger.verbose("PelleMexSdk-jnicb", "jnicb_on_chat_message: args = " + from + ", " + len + ", " + pri + ", len: " + data.length);
        runOnUiThread(() -> notifier.onChatMessage(from, len, pri, data));
    }

    private void jnicb_on_blob_data(final int tag, final int encodeType, final int classId, final byte[] body) {
        Logger.info("PelleMexSdk-jnicb", String.format("jnicb_on_blob_data: send id: %d, recv id: %d, token: %d, len: %d",
                tag, encodeType, classId, body.length));
        runOnUiThread(() -> notifier.onBlobData(tag, encodeType, classId, body));
    }

    private void jnicb_on_blob_data_progress(final int msgId, final int rate, final int from, final int to, final int max) {
        Logger.verbose("PelleMexSdk-jnicb", String.format("jnicb_on_blob_data_progress: type: %d, id: %d, token: %d, progress: %d, estimate_len: %d",
                msgId, rate, from, to, max));
        runOnUiThread(() -> notifier.onBlobDataProgress(msgId, rate, from, to, max));
    }

    private void jnicb_on_room_state_notify(final int ret, final int uid, final int perms) {
        Logger.info("ZoneSdkJava", String.format("jnicb_on_room_state_notify: room id: %d, mode: %s, state: %s",
                ret, RoomDescriptor.describeSessionMode(uid), RoomDescriptor.describeLockState(perms)));
        runOnUiThread(() -> {
            notifier.onRoomState(ret, uid, perms);
        });
    }

    private void jnicb_on_user_state_notify(final int uid, final int ret) {
        Logger.info("ZoneSdkJava", String.format("jnicb_on_user_state_notify: uid: %d, state: %s",
                uid, RoomDescriptor.describePermissions(ret)));
        runOnUiThread(() -> {
            notifier.onUserState(uid, ret);
        });
    }

    /**
     * Records step 9 with an empty mark before telling the app.
     */
    private void jnicb_on_kickout_notify() {
        Logger.info("PelleMexSdk-jnicb", "jnicb_on_kickout_notify: I am kicked by server");
        runOnUiThread(() -> {
            reportEvent(9, 0, 0, new HashMap<String, Object>());
            notifier.onKickout();
        });
    }

    private void jnicb_on_error(final int ret) {
        Logger.error("PelleMexSdk-jnicb", "jnicb_on_error: code = " + ret + ", desc: " + jni_get_zone_code_name(ret));
        runOnUiThread(() -> notifier.onRoomError(ret));
    }

    private void jnicb_on_lock_notify() {
        Logger.error("PelleMexSdk-jnicb", "jnicb_on_lock_notify, room locked");
        runOnUiThread(() -> notifier.onRoomLocked());
    }


    /**
     * Not posted to the UI thread; the packet waits in graphQueue until pollTask delivers it after
     * key-value sync.
     */
    private void jnicb_on_graph_data(final int id, final byte[] pack) {
        GraphDataPacket packet = new GraphDataPacket(id, pack);
        graphQueue.offer(packet);
    }

    /**
     * Queued as a synced packet, so pollTask delivers it through onGraphSyncData with its source
     * uid.
     */
    private void jnicb_on_graph_sync_data(final int uid, int id, byte[] pack) {
        GraphDataPacket packet = new GraphDataPacket(uid, id, pack);
        graphQueue.offer(packet);
    }

    /**
     * Forwards the text, then folds its values into running averages weighted three quarters old
     * and one quarter new. An rtt average of 100 with a new rtt of 20 gives (300 + 20) / 4 = 80.
     * Loss uses integer arithmetic, so an average of 3 with a new loss of 0 gives 9 / 4 = 2. Pen
     * counts accumulate and are reset after each report.
     */
    private void jnicb_on_state_info(final String text) {
        Logger.info("PelleMexSdk-jnicb", "jnicb_on_state_info: " + text);
        runOnUiThread(() -> {
            notifier.onStateInfo(text);
            float alpha = 3;
            float beta = 1;
            float gamma = alpha + beta;
            JSONObject jNet = null;
            try {
                jNet = new JSONObject(text);
            } catch (JSONException e) {
                // ignore
            }
            audioOutRate = (audioOutRate * alpha + (float) jNet.optDouble("out")) / gamma;
            audioInRate = (audioInRate * alpha + (float) jNet.optDouble("in")) / gamma;

            rttAverage = (rttAverage * alpha + (float) jNet.optInt("rtt")) / gamma;
            lossAverage = (lossAverage * 3 + jNet.optInt("loss")) / 4;
            penRecvCount += jNet.optInt("pen recv");
            penSendCount += jNet.optInt("pen send");
            audioInLevel = (audioInLevel * alpha + jni_get_in_audio_level()) / gamma;
            audioOutLevel = (audioOutLevel * alpha + jni_get_out_audio_level()) / gamma;
            final long now = System.currentTimeMillis();
            // Sends at most one report every 20 seconds; lastReportTime starts at 0, so the first
            // state info reports at once.
            if (lastReportTime + 1000 * 20 < now) {
                HashMap<String, Object> mark = new HashMap<>();
                mark.put("rtt", roundLevel(rttAverage));
                mark.put("loss", lossAverage);
                mark.put("audio_in_level", roundLevel(audioInLevel));
                mark.put("audio_out_level", roundLevel(audioOutLevel));
                mark.put("audio_out_volume", getSpeakerOutLevel());
                if (videoEncoder != null) {
                    mark.put("curr_video_dev", videoEncoder.getCameraStatus());
                } else {
                    mark.put("curr_video_dev", "Not Open");
                }
                mark.put("audio_in_rate", roundLevel(audioInRate));
                mark.put("audio_out_rate", roundLevel(audioOutRate));
                mark.put("video_in_rate", roundLevel(videoInRate));
                mark.put("video_out_rate", roundLevel(videoOutRate));
                mark.put("pen_in_num", penRecvCount);
                mark.put("pen_out_num", penSendCount);
                mark.put("memory", SystemInfo.getMemoryUsagePercent()); // memory usage
                mark.put("jitter_ms", getJitterMs());
                mark.put("aec", isAecmEnabled() ? 1 : 0);
                mark.put("earphone_state", audioDevice.getMode());
                mark.put("wifi_signal", wifiSignal);
                mark.put("ping_rtt", pingRtt);
                if (appContext != null) {
                    mark.put("net_type", NetworkType.getNetworkTypeCode(NetworkState.current(appContext)));
                }

                // Input counts as headset only when the microphone state is on; output counts as
                // headset whenever the device mode is enabled.
                if (audioDevice.getState() == TrackInfo.STATE_ON) {
                    mark.put("curr_audio_in_dev", TrackInfo.DEVICE_HEADSET);
                } else {
                    mark.put("curr_audio_in_dev", TrackInfo.PLATFORM_ANDROID);
                }

                if (audioDevice.getMode() == TrackInfo.MODE_ENABLED) {
                    mark.put("curr_audio_out_dev", TrackInfo.DEVICE_HEADSET);
                } else {
                    mark.put("curr_audio_out_dev", TrackInfo.PLATFORM_ANDROID);
                }

                // Adds the CPU usage fields to the same mark before step 201 is reported.
                statsCollector.collectCpuUsage(mark);

                reportEvent(201, 0, 0, mark);
                notifier.onStateReport(text);
                penRecvCount = penSendCount = 0;
                lastReportTime = now;
            }
        });
    }

    /**
     * Running averages for the stats report. The rates start at 0 and the audio levels at 1; the
     * video rates are updated from the video-state callback and the others from state info.
     */
    private float audioInRate, audioOutRate, videoInRate, videoOutRate;
    private float rttAverage, audioInLevel = 1.0f, audioOutLevel = 1.0f;
    private int lossAverage;
    private int penRecvCount, penSendCount;
    private long lastReportTime;

    /**
     * Step 5 records a zero result as success and any other result as failure with its return
     * code, both with connParams attached.
     */
    private void jnicb_on_vch_connect_notify(final int pic) {
        Logger.info("PelleMexSdk-jnicb", "jnicb_on_vch_connect_notify: res = " + pic);
        runOnUiThread(() -> {
            HashMap<String, Object> mark = new HashMap<>();
            mark.put("conn-param", connParams);
            if (pic == 0) {
                reportEvent(5, 0, 0, mark);
            } else {
                mark.put("return-code", pic);
                reportEvent(5, 1, 0, mark);
            }
            notifier.onVideoConnect(pic);
        });
    }


    private void jnicb_on_vch_error_notify(int pic) {
        Logger.error("PelleMexSdk-jnicb", "jnicb_on_vch_error_notify: res = " + pic);
        runOnUiThread(() -> notifier.onVideoError(pic));
    }

    private void jnicb_on_vch_disconnect_notify() {
        Logger.info("PelleMexSdk-jnicb", "jnicb_on_vch_disconnect_notify");
        runOnUiThread(() -> notifier.onVideoDisconnect());
    }


    private void jnicb_on_vch_start_record(final int max, final int min) {
        Logger.info("PelleMexSdk-jnicb", "jnicb_on_vch_start_record: pic: " + max + ", res: " + min);
        runOnUiThread(() -> notifier.onStartVideoRecord(max, min));
    }

    private void jnicb_on_vch_stop_record(final int pic) {
        Logger.info("PelleMexSdk-jnicb", "jnicb_on_vch_stop_record: pic: " + pic);
        runOnUiThread(() -> notifier.onStopVideoRecord(pic));
    }

    private void jnicb_on_vch_start_play(int pic, int uid) {
        Logger.info("PelleMexSdk-jnicb", String.format("on_vch_start_play pic: %d, uid: %d", pic, uid));
        runOnUiThread(() -> notifier.onStartVideoPlay(pic, uid));
    }

    private void jnicb_on_vch_stop_play(int pic, int uid) {
        Logger.info("PelleMexSdk-jnicb", String.format("on_vch_stop_play uid: %d, pic: %d", uid, pic));
        runOnUiThread(() -> notifier.onStopVideoPlay(pic, uid));
    }

    /**
     * Logs one call in three. The video rates are smoothed on the calling native thread with the
     * same three-quarters weighting, and the rates are forwarded to the app on the UI thread.
     */
    private void jnicb_on_vch_state(int recvRate, int sendRate) {
        if (++vchStateCount % 3 == 0) {
            Logger.verbose("PelleMexSdk-jnicb", String.format("jnicb_on_vch_state: recv: %d, send: %d", recvRate, sendRate));
        }
        videoInRate = (videoInRate * 3 + recvRate) / 4.0f;
        videoOutRate = (videoOutRate * 3 + sendRate) / 4.0f;
        runOnUiThread(() -> notifier.onVideoState(recvRate, sendRate));
    }

    private int vchStateCount = 0;

    /**
     * Counts adjust callbacks so that only calls 0, 3, 6 and so on are logged.
     */
    int adjustCount = 0;

    /**
     * The native side gives a byte rate, and the encoder receives eight times that as its bitrate:
     * for example, 50000 bytes per second becomes 400000. Nothing happens when no encoder is
     * prepared.
     */
    private void jnicb_on_vch_adjust(int msgId, int targetRateByte, int jitter) {
        if (videoEncoder != null) {
            int targetRate = 8 * targetRateByte; // convert from byte rate
            int configRate = videoEncoder.getBitrate();
            int maxRate = videoEncoder.getMaxBitrate();
            if (targetRateByte >= configRate) {
                configRate = targetRateByte;
            }
            if (configRate <= maxRate) {
                maxRate = configRate;
            }
            int ret = videoEncoder.setBitrate(targetRate);
            if (adjustCount++ % 3 == 0) {
                Logger.verbose("PelleMexSdk-jnicb", String.format("jnicb_on_vch_adjust setBitrate to: %d, ret: %d",
                        maxRate, ret));
            }
        }
    }

    /**
     * Runs on the native thread and asks the current encoder, if any, for a key frame.
     */
    private void jnicb_on_vch_fir(int msgId) {
        Logger.verbose("PelleMexSdk-jnicb", "jnicb_on_vch_fir called, server is asking I-frame");
        requestKeyFrame();
    }

    /**
     * In replay mode, the first key-value operation also sends a synthetic sync notification with
     * opId 2 and sets kvSynced, so pollTask starts delivering queued graph data; live rooms wait
     * for a real sync.
     */
    private void jnicb_on_kv_op_notify(int opId, int dataId, byte[] sideData) {
        Logger.verbose("PelleMexSdk-jnicb", "jnicb_on_kv_op_notify called");
        runOnUiThread(() -> {
            // generate a dummy kv open notify
            if (mode == 2 && !kvSynced) {
                notifier.onKvSync(2, 0, null);
                kvSynced = true;
            }
            notifier.onKvOperation(opId, dataId, sideData);
        });
    }

    /**
     * opId 2 marks sync as complete, which lets pollTask deliver graph data; sideData must not be
     * null because its length is logged.
     */
    private void jnicb_on_kv_sync_notify(int opId, int dataId, byte[] sideData) {
        Logger.verbose("PelleMexSdk-jnicb", String.format("jnicb_on_kv_sync_notify called, status: %s, key: %s, len: %s", opId, dataId, sideData.length));
        runOnUiThread(() -> {
            notifier.onKvSync(opId, dataId, sideData);
            if (opId == 2) {
                kvSynced = true;
            }
        });
    }

    private void jnicb_on_class_over_notify() {
        Logger.info("PelleMexSdk-jnicb", "jnicb_on_class_over_notify called");
        runOnUiThread(() -> notifier.onClassOver());
    }

    private void jnicb_on_rep_read_notify(int reppayTimes) {
        Logger.info("PelleMexSdk-jnicb", "jnicb_on_rep_read_notify called, replay_times: " + reppayTimes);
        runOnUiThread(() -> notifier.onReplayRead(reppayTimes));
    }

    private void jnicb_on_rep_reading(int percent) {
        Logger.verbose("PelleMexSdk-jnicb", "jnicb_on_rep_reading called, process: " + percent);
        runOnUiThread(() -> notifier.onReplayReading(percent));
    }

    private void jnicb_on_rep_playing(int progress) {
        runOnUiThread(() -> notifier.onReplayPlaying(progress));
    }

    private void jnicb_on_rep_seeking(int target) {
        runOnUiThread(() -> notifier.onReplaySeeking(target));
    }

    /**
     * A successful seek drops every queued graph packet and clears kvSynced, so delivery resumes
     * only after the next key-value sync signal for the new position.
     */
    private void jnicb_on_rep_seek_notify(int result) {
        Logger.verbose("PelleMexSdk-jnicb", "jnicb_on_rep_seek_notify called, result: " + result);
        runOnUiThread(() -> {
            if (result == 0) {
                // when seek result if ok, discard all saved data
                kvSynced = false;
                graphQueue.clear();
            }
            notifier.onReplaySeek(result);
        });
    }

    private void jnicb_on_rep_finished_notify() {
        Logger.verbose("PelleMexSdk-jnicb", "jnicb_on_rep_finished_notify called, replay done");
        runOnUiThread(() -> notifier.onReplayFinished());
    }

    /**
     * Asks the app to refresh on the UI thread; it is dropped when the instance is dead.
     */
    public void postRefresh() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifier.onRefresh();
            }
        });
    }

    /**
     * One queued graph packet. The two-argument form is plain data. The three-argument form is
     * synced data from a source user and is delivered through onGraphSyncData.
     */
    static class GraphDataPacket {
        public int dataId;
        public byte[] payload;
        public int sourceId;
        /**
         * Selects which callback pollTask uses; only the three-argument constructor sets it.
         */
        boolean isSync = false;

        public GraphDataPacket(int id, byte[] pack) {
            dataId = id;
            payload = pack;
        }

        public GraphDataPacket(int uid, int id, byte[] pack) {
            isSync = true;
            sourceId = uid;
            dataId = id;
            payload = pack;
        }

    }


    // -----------------------------------------------------------------------
    //  JNI: Native library being called....
    // -----------------------------------------------------------------------

    private native int jni_get_audio_codec();

    /**
     * Native entry points. Callers treat a negative result from attach and start as failure, and a
     * nonzero result from the other calls as failure.
     */
    private native int jni_attach_context(Context context);

    private native int jni_enter_room(String json);

    private native int jni_enter_room_replay(String json);

    private native int jni_leave_room();

    private native int jni_send_video_data(int sn, int width, int codecId, byte[] data, int offset, int len);

    private native int jni_start_publish_video(int width);

    private native int jni_stop_publish_video(int width);

    private native int jni_replay_seek(int delta);

    private native int jni_replay_pause();

    private native int jni_replay_resume();

    private native int jni_replay_get_state();

    private native int jni_get_prefered_buffer_size(int def_n_frames);

    private native int jni_set_audio_codec(int codec);

    private native int jni_set_in_audio_enable(int enable);

    private native int jni_set_out_audio_enable(int enable);

    private native int jni_set_aecm_mode(boolean enable, int mode);

    private native int jni_get_aecm_mode(boolean[] enable, int[] mode);

    private native int jni_set_ns_mode(boolean enable, int mode);

    private native int jni_get_ns_mode(boolean[] enable, int[] mode);

    private native int jni_set_ctrl(int cate, int param0, int param1);

    public static native String jni_get_zone_code_name(int code);

    private native int jni_send_graph_data(int id, byte[] packet, int len);

    private native int jni_send_chat_message(int to, int pri, byte[] json);

    private native int jni_send_ctrl_message(int to, int pri, byte[] json);

    private native int jni_send_blob(int to, short flag, byte[] data);

    private native int jni_start_audio_recorder();

    private native int jni_stop_audio_recorder();

    private native int jni_start_audio_player(int uid);

    private native int jni_stop_audio_player(int uid);

    private native int jni_sdk_start();

    private native int jni_sdk_stop();

    private native int jni_enable_packet_combine(int enable);

    private native int jni_start_video_player(int uid, int width, VideoPlayer clabject, boolean hardDecode);

    private native int jni_stop_video_player(int uid, int width);

    private native boolean jni_is_packet_combine_enabled();

    private native int jni_get_out_audio_level();

    private native int jni_get_in_audio_level();

    private native int jni_get_out_audio_level_user(int userId);

    /**
     * Scales the native input level by 5 and caps it at 100: a level of 12 gives 60, and 25 gives
     * 125, which is capped to 100.
     */
    public int getInAudioLevel() {
        return Math.min(jni_get_in_audio_level() * 5, 100);
    }

    /**
     * Same scaling for one remote user's output level.
     */
    public int getOutAudioLevelUser(int userId) {
        return Math.min(jni_get_out_audio_level_user(userId) * 5, 100);
    }

    static {
        // Runs once when the class is initialized, before any native method can be called; a
        // library that cannot be loaded throws UnsatisfiedLinkError and the class fails to
        // initialize.
        System.loadLibrary("x264");
        System.loadLibrary("Voe");
        System.loadLibrary("Pellemex");

    }


}
