/*
 * Runs one live or replay classroom session on an Android activity and keeps it as a process-wide
 * singleton. create builds the session and its SDK, attachActivity inflates or reattaches the
 * layout and starts entering the room or replay on the serial thread, and release tears everything
 * down and clears the singleton. SDK callbacks inherited from ForwardingStreamCallback fill the
 * shared user maps (allUsers, onStageUsers, pendingPics, videoPlayers), which drive the stage
 * layout, the remote video players and the local camera encoder. Control and chat messages are
 * decoded through MessageRegistry; they open or close floating tools, add chat lines and queue
 * praise animations. In replay mode the same views are driven by seek gestures, progress callbacks
 * and a saved playback position.
 */
package com.obbelix.pellemex;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.airbnb.lottie.LottieAnimationView;
import com.reliable.ReliableApi;
import com.obbelix.rtc.RtcParams;
import com.obbelix.rtc.pellemex.ConfigSource;
import com.obbelix.rtc.pellemex.Environment;
import com.obbelix.rtc.pellemex.ForwardingStreamCallback;
import com.obbelix.rtc.pellemex.Logger;
import com.obbelix.rtc.pellemex.RoomDescriptor;
import com.obbelix.rtc.pellemex.VideoPlayer;
import com.obbelix.rtc.pellemex.ObbelixPellemexSdk;
import com.obbelix.pellemex.db.PlaybackDao;
import com.obbelix.pellemex.model.BaseMessage;
import com.obbelix.pellemex.model.ChatMessage;
import com.obbelix.pellemex.model.ChoiceMessage;
import com.obbelix.pellemex.model.ClientUidMessage;
import com.obbelix.pellemex.model.ElementMessage;
import com.obbelix.pellemex.model.MessageRegistry;
import com.obbelix.pellemex.model.NumberMessage;
import com.obbelix.pellemex.model.PraiseInfo;
import com.obbelix.pellemex.model.RankUser;
import com.obbelix.pellemex.model.StateMessage;
import com.obbelix.pellemex.model.StudentAckMessage;
import com.obbelix.pellemex.model.StudentMessage;
import com.obbelix.pellemex.model.TextMessage;
import com.obbelix.pellemex.model.TimeMessage;
import com.obbelix.pellemex.model.UidMessage;
import com.obbelix.pellemex.model.UserIdMessage;
import com.obbelix.pellemex.pen.PenMessage;
import com.obbelix.pellemex.pen.PenEventHandler;
import com.obbelix.pellemex.thread.ThreadUtils;
import com.obbelix.pellemex.util.ApiClient;
import com.obbelix.pellemex.util.AppConfig;
import com.obbelix.pellemex.util.DateUtils;
import com.obbelix.pellemex.util.DelayedCallbackHandler;
import com.obbelix.pellemex.util.LocationPermissionHelper;
import com.obbelix.pellemex.util.TextUtil;
import com.obbelix.pellemex.util.ViewHitUtil;
import com.obbelix.pellemex.view.AnswerView;
import com.obbelix.pellemex.view.CourseToolsView;
import com.obbelix.pellemex.view.CourseWareView;
import com.obbelix.pellemex.view.HeadStageLayout;
import com.obbelix.pellemex.view.HeadView;
import com.obbelix.pellemex.view.RankView;
import com.obbelix.pellemex.view.TwoButtonDialog;
import com.obbelix.pellemex.view.UserSlot;
import com.obbelix.pellemex.view.tools.ResponderLayout;
import com.obbelix.pellemex.view.tools.CountDownTimerLayout;
import com.obbelix.pellemex.view.tools.DiceView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.voiceengine.WebRtcAudioManager;

/**
 * Receives room, video, replay and data callbacks by overriding ForwardingStreamCallback, since
 * the constructor points the SDK at this object. It also takes pen input through onMessage, tool
 * panel toggles through onPenToggled and onEraseToggled, and courseware resizes through
 * onViewSizeChanged. Many room and stream overrides call super first and then update the session
 * state kept in the fields below.
 */
public class CourseSession extends ForwardingStreamCallback implements
        PenEventHandler.MessageListener, CourseToolsView.PenStateListener, CourseWareView.OnSizeChangeListener {

    /**
     * Static and volatile because the serial thread writes it (enterClass, enterReplay) and
     * callbacks and the UI read it. It holds one of the CLASS_STATE_* values, and its starting
     * value 1 equals CLASS_STATE_IDLE. Each constructor sets it back to idle, because a static
     * value outlives a released instance.
     */
    private volatile static int sessionState = 1;
    public static int strokeId = 1;
    /**
     * The last room mode from onRoomConnect or onRoomState; isAllChatForbidden tests this value
     * shifted right by 8 bits.
     */
    private int roomMode;
    private FrameLayout replayTitleLayout;
    private LinearLayout titleLayout;
    private FrameLayout replayLayout;
    private FrameLayout contentFrame;
    private FrameLayout courseParent;
    private TextView courseTitleView;
    private RankView rankView;
    private HeadView largeUserView;
    private LinearLayout replaySeekLayout;
    private TextView studentNumberView;
    /**
     * Set on ACTION_DOWN. handleClick treats a release within 10 px of it on both axes as a tap,
     * and handleSeek moves touchDownX to the latest x after every one-second step.
     */
    private float touchDownX;
    private float touchDownY;
    private FrameLayout floatContainer;
    private ResponderLayout responderView;
    private DiceView diceView;
    private CountDownTimerLayout counterView;
    private AnswerView answerView;
    /**
     * Runs its callback 5000 ms after schedule(). createHideTimer builds the live or the replay
     * variant, and cancelHideTimer in release sets it to null, which is why callers check for
     * null.
     */
    private DelayedCallbackHandler hideTimer;
    private Animation topTitleShowAnim;
    private Animation topTitleHideAnim;
    private Animation rightHeadShowAnim;
    private Animation rightHeadHideAnim;
    private Animation bottomSeekShowAnim;
    private Animation bottomSeekHideAnim;
    private Animation replayBgShowAnim;
    private Animation replayBgHideAnim;
    private FrameLayout replayLoadLayout;

    private boolean praiseBigView;// 是否是大头像
    private int praiseUid;// 被赞的用户id
    private int praiseX;// 赞的坐标x
    private int praiseY;// 赞的坐标y
    /**
     * Shared by setTranslate, setScale and setAlpha, so the praise icon moves, shrinks and fades
     * over the same 300 ms; the end of the scaleX animation is what advances praiseQueue.
     */
    private int animDuration = 300;// 动画的时间
    private LottieAnimationView praiseAnimView;// 点赞lottie动画
    private ImageView praiseIconView;// 点赞动画中的赞图标
    private View praiseBg;// 点赞的黑色背景
    private FrameLayout praiseLayout;// 点赞的父级

    private HeadStageLayout stageLayout;
    private Context appContext;
    private CourseToolsView toolsView;
    private CourseWareView courseWareView;
    /**
     * Supplies the uid, teacher uid, room and course ids, names, connection parameter and replay
     * path used throughout; its replayFile decides isReplay.
     */
    private CourseInfo roomConfig;
    private Activity activity;
    private PenEventHandler penHandler;
    private OrientationEventListener orientationListener;
    private int selfUid;
    private ProgressDialog progressDialog;
    private String courseName;
    /**
     * True when roomConfig.replayFile is non-null. This one flag picks every live or replay
     * branch, from the volume stream to which views are built.
     */
    private boolean isReplay;
    private String nickName;
    private ObbelixPellemexSdk sdk;

    private SeekBar replaySeekBar;
    private TextView replayTimeView;
    private TextView replayTotalTimeView;
    private TextView replayCenterTime;
    private TextView replayCourseTitle;
    private ImageView replayStopView;
    private CheckBox replayPlayBox;
    private TextView replayFinishView;
    private ImageView replayLoadIcon;

    /**
     * Set by onPenToggled and onEraseToggled; while either panel flag is true, handleClick returns
     * before it toggles the title bar or the replay controls.
     */
    private boolean leftPanelOpen;
    private boolean rightPanelOpen;

    /**
     * Result of the last prepareVideoEncoder call. When true, prepareLocalRecorder only resizes
     * through changeEncodeSize instead of opening the encoder again; stopLocalRecord clears it.
     */
    private boolean cameraOpened = false;
    /**
     * Display rotation used at the last encoder start or resize. The orientation listener re-runs
     * prepareLocalRecorder when the current rotation differs from it and recording is wanted.
     */
    private int recordOrientation;

    /**
     * Set when the user leaves for the app settings screen from the permission dialog;
     * resumeAudioIfNeeded clears it and checks permissions again on the next resume.
     */
    private boolean permissionPending = false;

    /**
     * Raised when the microphone permission is found missing, either in checkPermissions or in
     * onAudioNoPermission below Android M. A later grant or resume then restarts the audio
     * recorder if the microphone was open.
     */
    private boolean audioPermissionMissing = false;

    private final String logTag = "CourseSession";

    /**
     * Polls audio levels for every user in onStageUsers and reposts itself every 125 ms, about
     * eight times a second. Self uses the SDK input level and others use their per-uid output
     * level. Each level goes to the large head view when it shows that uid, otherwise to the stage
     * slot. The chain ends when the SDK is gone or the map is empty, and startVideoRecord starts
     * it again.
     */
    private Runnable levelRunnable = new Runnable() {

        @Override
        public void run() {
            if (sdk == null) {
                return;
            }
            if (onStageUsers.size() == 0) {
                return;
            }
            Iterator<ReliableMessage> itr = onStageUsers.values().iterator();
            ReliableMessage item;
            while (itr.hasNext()) {
                item = itr.next();
                int level;
                if (item.uid == selfUid) {
                    level = sdk.getInAudioLevel();
                } else {
                    level = sdk.getOutAudioLevelUser(item.uid);
                }
                if (largeUserView != null && largeUserView.getUid() == item.uid) {
                    largeUserView.getAudioLevelView().setLevel(level);
                } else {
                    stageLayout.setAudioLevel(item.uid, level);
                }

            }

            handler.postDelayed(this, 125);

        }
    };

    /**
     * Filled once by getRealScreenSize and reused, so a later rotation does not update it.
     */
    private Point screenSize;

    /**
     * Both times are read from the preempt_answer object in fetchSmallToolsState on a worker
     * thread. They are handed to ResponderLayout.configure only when the responder is first
     * created, and stay 0 until fetched.
     */
    private int preemptPrepareTime;// 抢答准备时间
    private int preemptLastTime;// 抢答作答时间

    private ImageView netSignalIcon;
    private LinearLayout netSignalLayout;
    private TextView netSignalText;
    /**
     * Starts at 0, which matches none of the three levels, so the first updateNetSignal call
     * always sets an icon.
     */
    private int networkLevel;// 网络等级 1：网络好，2：网络中，3：网络差
    private boolean recordPending;// 是否需要打开摄像头采集
    /**
     * Set as soon as startLocalRecord runs, even if the encoder did not open, and cleared by
     * stopLocalRecord. prepareLocalRecorder and the surface callback check it so the encoder is
     * not started twice for one surface.
     */
    private boolean recordRunning;
    private boolean recordRestart;// 是否要重新开启采集摄像头
    private MediaPlayer praiseSound;// 点赞音效
    /**
     * Works as a FIFO. The head entry is the animation on screen and new entries wait behind it;
     * the scale animation's end removes the head and starts the next entry.
     */
    private List<PraiseInfo> praiseQueue = new ArrayList<>();// 点赞信息列表

    /**
     * Volatile so the double-checked locking in create sees a fully built object; release sets it
     * to null so the next create builds a new session.
     */
    private static volatile CourseSession instance = null;

    /**
     * Copies the course info, creates the SDK with a config source and registers this object for
     * SDK callbacks. It then starts watching device orientation and reports an online course
     * status. The Handler field is built here without arguments, so it binds to the looper of the
     * constructing thread.
     */
    private CourseSession(final Context context, CourseInfo info) {
        appContext = context.getApplicationContext();
        roomConfig = info;
        selfUid = info.uid;
        courseName = info.courseName;
        nickName = info.nickName;
        isReplay = info.replayFile != null;
        // The label sent to the SDK is "Demo-" plus the app version name; if the package lookup
        // fails, the version stays null and the label ends in "null".
        sdk = ObbelixPellemexSdk.create(context, new ConfigSource() {

            @Override
            public Environment getEnvironment() {
                return Environment.RD;
            }

            @Override
            public String getLabel() {
                String versionName = null;
                try {
                    versionName = context.getPackageManager().getPackageInfo(
                            context.getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                return "Demo-" + versionName;
            }
        });
        // Without this registration, none of the overrides below would receive SDK events.
        if (sdk != null) {
            sdk.setZoneNotifyCallback(this);
        }

        // Fires on every sensor change, but re-prepares the recorder only when recording is
        // pending and the display rotation differs from the one used at the last encoder start or
        // resize; that call then updates recordOrientation.
        orientationListener = new OrientationEventListener(context) {
            @Override
            public void onOrientationChanged(int orientation) {
                int host = getRotation();
                if (recordPending && recordOrientation != host) {
                    prepareLocalRecorder();
                }
            }

        };
        orientationListener.enable();
        // Reset on every new instance because the static state outlives a released session.
        sessionState = CLASS_STATE_IDLE;
        // Sends the online status through ReliableApi, and sendStatusDestroy sends the matching
        // offline status on release. The return value is only logged.
        String byteData = "{\"status\":" + YkService.statusOnline + "}";
        int ok = ReliableApi.jni_reliable_send_message(YkService.msgCourseStatus,
                byteData.getBytes());
        Logger.verbose("CourseSession", "yttest byteData:" + byteData + " ret:" + ok);
    }

    /**
     * Uses double-checked locking, so only the first call builds the session. Later calls return
     * the existing instance and ignore their context and info until release clears it.
     */
    public static CourseSession create(Context context, CourseInfo info) {
        if (instance != null) {
            return getInstance();
        }
        synchronized (CourseSession.class) {
            if (instance == null) {
                instance = new CourseSession(context, info);
            }
        }
        return getInstance();
    }

    public static CourseSession getInstance() {
        return instance;
    }

    //教师id
    public int getTeacherId() {
        return roomConfig.teacherUid;
    }

    /**
     * Must be called for each new activity. It detaches any previous activity, keeps the screen
     * on, picks the music stream for replay or the voice-call stream for live, and goes
     * fullscreen. It then inflates the views on the first attach, or re-parents the existing
     * rootView on later ones. Finally it enters the replay or the class; both do nothing unless
     * sessionState is idle, so a reattach after entering does not enter again.
     */
    public void attachActivity(Activity activity) {
        Log.e("lqp", "attachActivity");
        if (this.activity != null) {
            detachActivity(this.activity);
            Logger.error("CourseSession", "onActivityCreate: mActivity != null,"
                    + " not detached for last activity");
        }
        this.activity = activity;
        // 保持屏幕常亮
        getActivity().getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (isReplay) {
            getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
        } else {
            getActivity().setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        }

        // 全屏模式
        this.activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // rootView is null only on the first attach. detachActivity has already removed it from
        // its old parent, which setContentView needs before it can take the same view again.
        if (rootView == null) {
            Logger.logToLogcat = true;
            initViews();
        } else {
            activity.setContentView(rootView);
        }
        if (isReplay) {
            enterReplay();
        } else {
            enterClassIfIdle();
            // The live path also retries audio after a return from the settings screen.
            resumeAudioIfNeeded();
        }
    }

    /**
     * Runs only from idle. It waits for the stage layout's post so the view has been through
     * layout, then hops to the serial thread, marks the state as entering replay and asks the SDK
     * to open roomConfig.replayFile. The duration arrives later through onReplayRead; a non-zero
     * return here only shows a toast.
     */
    private void enterReplay() {
        if (sessionState == CLASS_STATE_IDLE) {
            stageLayout.post(new Runnable() {
                @Override
                public void run() {
                    ThreadUtils.postSerial(new Runnable() {
                        @Override
                        public void run() {
                            sessionState = CLASS_STATE_ENTER_REPLAY_BACKGROUND;
                            JSONObject param = new JSONObject();
                            try {
                                param.put("replay_path", roomConfig.replayFile);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            try {
                                int ret = 0;
                                // The second null check inside the lock matters because release
                                // sets sdk to null while holding the same lock.
                                if (sdk != null) {
                                    synchronized (sdk) {
                                        if (sdk != null) {
                                            ret = sdk.enterRoomReplay(param);
                                        }
                                    }
                                }
                                if (ret != 0) {
                                    showToast("enter replay failed: ret = " + ret,
                                            Toast.LENGTH_LONG);
                                    dismissProgressDialog();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * On the serial thread, builds RtcParams from the stored config string when one exists, and a
     * JSON with the user, room and course fields from roomConfig, then enters the room. The
     * outcome arrives through onRoomConnect; a non-zero immediate return only shows a toast and
     * dismisses the progress dialog.
     */
    private void enterClass() {
        ThreadUtils.postSerial(new Runnable() {
            @Override
            public void run() {
                sessionState = CLASS_STATE_ENTER_LIVE_BACKGROUND;
                RtcParams rtcParams = new RtcParams();
                String confString = RtcParams.loadConfig();
                if (confString != null) {
                    rtcParams.setConfig(confString);
                }
                JSONObject param = new JSONObject();
                try {
                    param.put("uid", roomConfig.uid);
                    param.put("room_id", roomConfig.roomId);
                    param.put("course_id", roomConfig.courseId);
                    param.put("course_name", roomConfig.courseName);
                    param.put("conn_param", roomConfig.connParam);
                    param.put("nick_name", roomConfig.nickName);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    int ret = 0;
                    if (sdk != null) {
                        synchronized (sdk) {
                            if (sdk != null) {
                                ret = sdk.enterRoom(rtcParams, param);
                            }
                        }
                    }
                    if (ret != 0) {
                        showToast("enter failed: ret = " + ret,
                                Toast.LENGTH_LONG);
                        dismissProgressDialog();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    private void enterClassIfIdle() {
        if (sessionState == CLASS_STATE_IDLE) {
            enterClass();
        }
    }

    /**
     * Back always returns true. It first closes the chat panel if hideChatPanel reports one was
     * open, and otherwise opens the exit dialog. In replay the other keys return false, leaving
     * volume to the system on the music stream chosen in attachActivity. In live mode, the volume
     * keys go through volumeUp and volumeDown.
     */
    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (activity.getCurrentFocus() != null
                    && ((InputMethodManager) getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE)).isAcceptingText()) {
            }
            if (toolsView.hideChatPanel()) {
                return true;
            }
            showExitDialog();
            return true;
        }
        if (isReplay) {
            return false;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            volumeUp();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            volumeDown();
            return true;
        }
        return false;
    }

    /**
     * Raises both the voice-call and the music stream by one step. The music step passes 1,
     * AudioManager.FLAG_SHOW_UI, to show the system volume bar unless the mode is
     * MODE_IN_COMMUNICATION; volumeDown mirrors this.
     */
    private void volumeUp() {
        AudioManager am = (AudioManager) appContext
                .getSystemService(Context.AUDIO_SERVICE);
        am.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL,
                AudioManager.ADJUST_RAISE, 0);
        am.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                AudioManager.ADJUST_RAISE,
                am.getMode() == AudioManager.MODE_IN_COMMUNICATION ? 0 : 1);
    }

    private void volumeDown() {
        AudioManager am = (AudioManager) appContext
                .getSystemService(Context.AUDIO_SERVICE);
        am.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL,
                AudioManager.ADJUST_LOWER, 0);
        am.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                AudioManager.ADJUST_LOWER,
                am.getMode() == AudioManager.MODE_IN_COMMUNICATION ? 0 : 1);
    }

    private View rootView;

    /**
     * Only valid after initViews has set rootView.
     */
    private View findView(int id) {
        return rootView.findViewById(id);
    }

    private void showToast(String text, int duration) {
        Toast.makeText(getContext(), text, duration).show();
    }

    /**
     * A spinner dialog the user cannot cancel; dismissProgressDialog closes it when an enter call
     * fails.
     */
    private void initProgressDialog() {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    }

    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Inflates the classroom layout into the current activity and wires every view. Live and
     * replay share the courseware, stage, tools, title and praise views. Live adds the network
     * signal, a title-hide timer that starts at once, the pen handler and the permission helper;
     * replay builds the replay controls. this.activity must already be set, since this method
     * inflates and calls setContentView on it.
     */
    private void initViews() {
        View v = LayoutInflater.from(activity).inflate(R.layout.view_classin, null);
        rootView = v;
        activity.setContentView(rootView);
        courseWareView = (CourseWareView) v
                .findViewById(R.id.classin_courseware);
        stageLayout = (HeadStageLayout) v
                .findViewById(R.id.v_head_stage_layout);
        toolsView = (CourseToolsView) v
                .findViewById(R.id.classin_chatlayout);
        courseTitleView = (TextView) v
                .findViewById(R.id.course_title);
        studentNumberView = (TextView) v
                .findViewById(R.id.student_number);
        titleLayout = (LinearLayout) v
                .findViewById(R.id.classin_title_layout);
        replayLayout = (FrameLayout) v
                .findViewById(R.id.classin_replay_layout);
        contentFrame = (FrameLayout) v
                .findViewById(R.id.classin_content);
        courseParent = (FrameLayout) v
                .findViewById(R.id.course_parent);
        rankView = (RankView) v
                .findViewById(R.id.classin_rank);
        praiseBg = v.findViewById(R.id.classin_praise_bg);
        praiseLayout = (FrameLayout) v
                .findViewById(R.id.classin_praise_layout);
        praiseAnimView = (LottieAnimationView) v
                .findViewById(R.id.classin_praise_animation);
        praiseIconView = (ImageView) v
                .findViewById(R.id.classin_praise_view);
        if (!isReplay) {
            netSignalLayout = (LinearLayout) v
                    .findViewById(R.id.layout_net_signal);
            netSignalLayout.setVisibility(View.VISIBLE);
            netSignalIcon = (ImageView) v.findViewById(R.id.iv_net_signal);
            netSignalText = (TextView) v.findViewById(R.id.tv_net_signal);
            // Tapping the signal icon toggles the rtt and loss text.
            netSignalIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (netSignalText.getVisibility() == View.VISIBLE) {
                        netSignalText.setVisibility(View.INVISIBLE);
                    } else {
                        netSignalText.setVisibility(View.VISIBLE);
                    }
                }
            });
            // Zero rtt and loss set the good icon and an initial text before the first
            // onStateInfo.
            updateNetSignal(0, 0);
        }
        initPraiseAnimation();
        toolsView.setmActivity(activity);
        toolsView.setPenStateChange(this);
        courseWareView.setOnSizeChangeListener(this);
        layoutStage();
        findView(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showExitDialog();
            }
        });
        findView(R.id.replay_back_btn).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showExitDialog();
                    }
                });
        courseTitleView.setText(courseName);
        initProgressDialog();
        // Loaded in both modes because handleClick also plays the top title animations on the
        // replay title.
        loadLiveAnims();
        if (isReplay) {
            setupReplayViews(v);
            loadReplayAnims();
        } else {
            createHideTimer(false);
            hideTimer.schedule();
            updateUserCount();
            if (activity != null) {
                penHandler = new PenEventHandler();
                // permissionHelper exists only in live mode, and checkPermissions depends on it.
                permissionHelper = new LocationPermissionHelper(activity);
                rankView.setActivity(activity);
            }
        }
    }

    /**
     * 更新网络状态，以及网络信号的显示
     * @param rtt  延时
     * @param loss 丢包率
     */
    private void updateNetSignal(int rtt, int loss) {
        // The poor level is tested first: loss of 80 or more, or rtt of 300 or more. Otherwise,
        // loss from 20 or rtt from 150 gives the general level, and anything lower is good; for
        // example, rtt 200 with loss 10 is general. The icon is replaced only when the level
        // changes. The text is rewritten each time with loss divided by 10, so loss 25 shows as
        // 2.5.
        if (loss >= 80 || rtt >= 300) {
            if (networkLevel != 3) {
                networkLevel = 3;
                netSignalIcon.setImageResource(R.drawable.icon_internet_poor);
            }
        } else if (loss >= 20 || rtt >= 150) {
            if (networkLevel != 2) {
                networkLevel = 2;
                netSignalIcon.setImageResource(R.drawable.icon_internet_general);
            }
        } else {
            if (networkLevel != 1) {
                networkLevel = 1;
                netSignalIcon.setImageResource(R.drawable.icon_internet_good);
            }
        }
        float lossLevel = (float) (loss) / 10;
        String netSignalHint = String.format(activity.getString(R.string.net_signal), rtt,
                TextUtil.formatFloat(lossLevel));
        netSignalText.setText(netSignalHint);
    }

    /**
     * Stops every floating tool (dice callbacks, responder, counter and answer card), hides the
     * rank view and empties the container. diceView, responderView, counterView and floatContainer
     * are then dropped, so the next show call builds new ones.
     */
    private void releaseFloatViews() {
        if (diceView != null) {
            diceView.cancelCallbacks();
        }
        if (responderView != null) {
            responderView.stop();
        }
        if (counterView != null) {
            counterView.release();
        }
        if (answerView != null) {
            answerView.reset();
        }
        if (rankView != null) {
            rankView.setVisibility(View.GONE);
        }
        if (floatContainer != null) {
            floatContainer.removeAllViews();
        }
        diceView = null;
        responderView = null;
        counterView = null;
        floatContainer = null;
    }

    /**
     * The container is added as the last child of rootView, so it draws above the classroom
     * layout; rootView must be a ViewGroup for the cast to hold.
     */
    private void ensureFloatContainer() {
        if (floatContainer == null) {
            floatContainer = new FrameLayout(activity);
            ((ViewGroup) rootView).addView(floatContainer);
        }
    }

    /**
     * Detaches the container once its last tool is gone; the next show call adds a fresh one.
     */
    private void removeFloatContainerIfEmpty() {
        if (floatContainer != null && floatContainer.getChildCount() <= 0) {
            floatContainer.removeAllViews();
            ((ViewGroup) rootView).removeView(floatContainer);
            floatContainer = null;
        }
    }

    /**
     * Each remove helper stops its tool before detaching it, then drops the container if it became
     * empty.
     */
    private void removeDiceView() {
        if (diceView != null) {
            diceView.cancelCallbacks();
            floatContainer.removeView(diceView);
            diceView = null;
            removeFloatContainerIfEmpty();
        }
    }

    /**
     * Adds an 85 dp centered draggable dice once. With roll and a positive point it animates to
     * that face, and a positive point without roll just sets the face. A point of 0 shows face 1,
     * and a negative point leaves the face as it was. parseCtrlMsg rolls only for points above 0,
     * and fetchSmallToolsState never rolls.
     */
    private void showDice(int point, boolean roll) {
        ensureFloatContainer();
        if (diceView == null) {
            diceView = new DiceView(activity);
            diceView.setDraggable(true);
            FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
                    activity.getResources().getDimensionPixelSize(R.dimen.dp_85),
                    activity.getResources().getDimensionPixelSize(R.dimen.dp_85));
            param.gravity = Gravity.CENTER;
            diceView.setLayoutParams(param);
            floatContainer.addView(diceView);
            floatContainer.bringChildToFront(diceView);
        }
        if (roll && point > 0) {
            diceView.roll(point);
        } else if (point > 0) {
            diceView.setDefaultDicePoint(point);
        } else if (point == 0) {
            diceView.setDefaultDicePoint(1);
        }
    }

    private void removeResponderView() {
        if (responderView != null) {
            responderView.stop();
            floatContainer.removeView(responderView);
            responderView = null;
            removeFloatContainerIfEmpty();
        }
    }

    /**
     * The first call creates a centered 76 dp responder, configures it with the stored preempt
     * times and starts its countdown; later calls restart the existing one. The answer listener is
     * replaced each time, so a tap submits the most recent message.
     */
    private void showResponder(final StudentMessage studentMessage) {
        ensureFloatContainer();
        if (responderView == null) {
            responderView = new ResponderLayout(activity);
            responderView.setDraggable(true);
            responderView.configure(false, preemptPrepareTime, preemptLastTime);
            FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
                    activity.getResources().getDimensionPixelSize(R.dimen.dp_76),
                    activity.getResources().getDimensionPixelSize(R.dimen.dp_76));
            param.gravity = Gravity.CENTER;
            responderView.setLayoutParams(param);
            floatContainer.addView(responderView);
            floatContainer.bringChildToFront(responderView);
            responderView.startCountdown();
        } else {
            responderView.restart();
        }

        responderView.setAnswerLister(() -> submitAnswer(studentMessage));
    }

    /**
     * On a worker thread, first asks the server for the answer. Only when the server returns code
     * 0 is the received message reused, with self as uid and student set to 1, then encoded with
     * MessageRegistry and sent as a control message. parseCtrlMsg acts only on messages whose
     * student is 0. Any exception, including a failed request, is printed and dropped.
     */
    private void submitAnswer(final StudentMessage studentMessage) {
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {

                try {
                    String res = ApiClient.preemptiveAnswer(roomConfig.courseId);
                    if (!TextUtils.isEmpty(res)) {
                        JSONObject json = new JSONObject(res);
                        if (json.getInt("code") == 0) {
                            studentMessage.setUid(selfUid);
                            studentMessage.setStudent(1);
                            com.google.gson.JsonObject jb = new com.google.gson.JsonObject();
                            MessageRegistry.encode(studentMessage, jb);
                            sdk.sendCtrlMessage(0, 0, jb.toString().getBytes());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

    }

    /**
     * Does nothing when no responder is shown.
     */
    private void updateResponderText(String t) {
        if (responderView != null) {
            responderView.showAnswer(t);
        }
    }

    private void removeAnswerView() {
        if (answerView != null) {
            answerView.reset();
            floatContainer.removeView(answerView);
            answerView = null;
            removeFloatContainerIfEmpty();
        }
    }

    /**
     * A 220 by 173 dp centered card. setClickable makes it consume taps instead of letting them
     * reach the courseware below. It is created once and reused.
     */
    private void showAnswerView() {
        ensureFloatContainer();
        if (answerView == null) {
            answerView = new AnswerView(activity);
            answerView.setClickable(true);
            answerView.setDraggable(true);
            FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
                    activity.getResources().getDimensionPixelSize(R.dimen.dp_220),
                    activity.getResources().getDimensionPixelSize(R.dimen.dp_173));
            param.gravity = Gravity.CENTER;
            answerView.setLayoutParams(param);
            floatContainer.addView(answerView);
            floatContainer.bringChildToFront(answerView);
        }
    }

    private void removeCounterView() {
        if (counterView != null) {
            counterView.release();
            floatContainer.removeView(counterView);
            counterView = null;
            removeFloatContainerIfEmpty();
        }
    }

    /**
     * Pins the counter to the left edge, vertically centered with a 10 dp margin. startCountDown
     * runs on every call, so a new time restarts an existing counter.
     */
    private void showCounter(int time) {
        ensureFloatContainer();
        if (counterView == null) {
            counterView = new CountDownTimerLayout(activity);
            counterView.setDraggable(true);
            FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            param.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
            param.leftMargin = activity.getResources().getDimensionPixelSize(R.dimen.dp_10);
            counterView.setLayoutParams(param);
            floatContainer.addView(counterView);
            floatContainer.bringChildToFront(counterView);
        }
        counterView.startCountDown(time);
    }

    /**
     * Uses the display's real size, system bars included, and caches it on the first call; that
     * first call needs an attached activity.
     */
    public Point getRealScreenSize() {
        if (screenSize == null) {
            Display display = ((WindowManager) activity
                    .getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay();
            screenSize = new Point();
            display.getRealSize(screenSize);
        }
        return screenSize;
    }

    /**
     * Sizes the head row as eight 4:3 slots. The row height starts at a sixth of the screen height
     * and shrinks when eight slots would be wider than the screen. The content frame is centered
     * with the leftover width as side margins, the courseware sits below the row, and the
     * remaining height goes to layoutStageView. For 1920x1080: row 180, slot width 240, margins 0,
     * whiteboard area 1920x900. For 1600x1200: a row of 200 would need slots of 266 but only 200
     * fit, so the row becomes 150 and the area 1600x1050.
     */
    private void layoutStage() {
        int w = getRealScreenSize().x;
        int h = getRealScreenSize().y;
        int headLayoutH = h / 6;
        int realWidth = w / 8;
        if (realWidth < (headLayoutH * 4) / 3) {
            headLayoutH = (realWidth * 3) / 4;
        }
        int marginH = (w - (headLayoutH * 4) / 3 * 8) / 2;
        FrameLayout.LayoutParams contentParam = (FrameLayout.LayoutParams) contentFrame
                .getLayoutParams();
        contentParam.leftMargin = marginH;
        contentParam.rightMargin = marginH;
        contentParam.width = ((headLayoutH * 4) / 3) * 8;
        contentFrame.setLayoutParams(contentParam);
        FrameLayout.LayoutParams whiteParam = (FrameLayout.LayoutParams) courseParent
                .getLayoutParams();
        whiteParam.topMargin = headLayoutH;
        courseParent.setLayoutParams(whiteParam);
        Logger.verbose("CourseSession", "initHeadParams screenw:" + w + " screenH:" + h
                + " headLayoutH:" + headLayoutH);
        layoutStageView(((headLayoutH * 4) / 3) * 8, h - headLayoutH);
    }

    /**
     * Fits the area to 16:9 before handing it to the stage layout. The check compares width*100/16
     * with height*100/9 in integer math; when they differ, the side that is too long is cut. For
     * 1920x900 the values are 12000 and 10000, and the ratio 2.13 is above 16/9. The width
     * therefore becomes 900*16/9 = 1600 and the whiteboard is 1600x900; bigMarginLeft, 160 here,
     * is only logged.
     */
    private void layoutStageView(int bigHeadWidth, int bigHeadHeight) {
        int bigMarginLeft = 0;
        if (bigHeadWidth * 100 / 16 != bigHeadHeight * 100 / 9) {// 如果课件黑边
            if ((bigHeadWidth * 1.0f) / bigHeadHeight > 16.0 / 9) {// 按照高来算
                bigHeadWidth = bigHeadHeight * 16 / 9;
            } else {// 按照宽来算
                bigHeadHeight = bigHeadWidth * 9 / 16;
            }
            bigMarginLeft = (getRealScreenSize().x - bigHeadWidth) / 2;
        }
        Logger.verbose("CourseSession", "setStageViewBigPos marginLeft:" + bigMarginLeft + " bigHeadHeight:" + (bigHeadHeight * 240 / 836));
        stageLayout.setWhiteboardSize(bigHeadWidth, bigHeadHeight);
    }

    /**
     * Replay-only animations. setFillAfter keeps the head animations at their final frame, and the
     * end of the bottom seek hide animation sets replayLayout to GONE.
     */
    private void loadReplayAnims() {
        rightHeadHideAnim = AnimationUtils.loadAnimation(appContext, R.anim.right_head_anim_hide);
        rightHeadShowAnim = AnimationUtils.loadAnimation(appContext, R.anim.right_head_anim_show);
        bottomSeekHideAnim = AnimationUtils.loadAnimation(appContext, R.anim.bottom_seek_anim_hide);
        bottomSeekShowAnim = AnimationUtils.loadAnimation(appContext, R.anim.bottom_seek_anim_show);
        replayBgShowAnim = AnimationUtils.loadAnimation(appContext, R.anim.replay_bg_show_anim);
        replayBgHideAnim = AnimationUtils.loadAnimation(appContext, R.anim.replay_bg_hide_anim);
        rightHeadHideAnim.setFillAfter(true);
        rightHeadShowAnim.setFillAfter(true);
        bottomSeekHideAnim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                replayLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * topTitleShowAnim keeps its final frame through setFillAfter. The live head pair is held in
     * fields separate from the replay pair.
     */
    private void loadLiveAnims() {
        topTitleHideAnim = AnimationUtils.loadAnimation(appContext, R.anim.top_title_anim_hide);
        topTitleShowAnim = AnimationUtils.loadAnimation(appContext, R.anim.top_title_anim_show);
        liveRightHeadHideAnim = AnimationUtils.loadAnimation(appContext, R.anim.right_head_anim_hide);
        liveRightHeadHideAnim.setFillAfter(true);
        topTitleShowAnim.setFillAfter(true);
        liveRightHeadShowAnim = AnimationUtils.loadAnimation(appContext, R.anim.right_head_anim_show);
    }

    /**
     * Opens the camera encoder on the head view's surface with the current rotation, at 320x240
     * for the large layout or 160x120 otherwise. recordRunning becomes true whether or not the
     * encoder opened. Below Android M there is no runtime permission to ask for, so a failed open
     * leads straight to the settings dialog. Exceptions are logged and leave recordOrientation
     * unchanged.
     */
    private void startLocalRecord(HeadView view, int rotation, boolean large) {
        final int width;
        final int height;
        if (large) {
            width = 320;
            height = 240;
        } else {
            width = 160;
            height = 120;
        }
        try {
            Logger.info("CourseSession", String.format("startLocalRecord, view hash: %s, large: %s, w: %s: h: %s, recordRunning: %s",
                    Integer.toHexString(view.hashCode()), large, width, height, recordRunning));
            if (sdk != null) {
                cameraOpened = sdk.prepareVideoEncoder(view.getSurfaceHolder(),
                        width, height, 8, rotation);
            }
            recordRunning = true;
            Logger.error("CourseSession", "startLocalRecord openCamera = " + cameraOpened + " version:" + Build.VERSION.SDK_INT);
            if (!cameraOpened && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // 摄像头授权被拒绝
                showPermissionDialog(activity.getString(R.string.str_need_camera));
            }
            recordOrientation = rotation;
        } catch (Exception e) {
            Logger.error("CourseSession", "lqp startLocalRecord failed, msg: \n" + TextUtil.getStackTraceString(e));
        }
    }

    /**
     * Only changes the size and rotation of an encoder that is already open. When cameraOpened is
     * false it does nothing, and prepareLocalRecorder starts the encoder instead.
     */
    private void changeEncodeSize(boolean large) {
        final int width;
        final int height;
        if (large) {
            width = 320;
            height = 240;
        } else {
            width = 160;
            height = 120;
        }
        int rotation = getRotation();
        Logger.info("CourseSession", String.format("changeEncodeSize, large: %s, w: %s: h: %s orientation: %s",
                large, width, height, rotation));
        try {
            if (cameraOpened) {
                sdk.updateVideoSize(width, height, rotation);
                recordOrientation = rotation;
            }
        } catch (Exception e) {
            Logger.error("CourseSession", "lqp changeEncodeSize failed, msg: \n" + TextUtil.getStackTraceString(e));
        }
    }

    /**
     * Releases the encoder and clears both camera flags so prepareLocalRecorder can start again.
     * When recordRestart is set, the center user box is also cleared and the flag is reset.
     */
    private void stopLocalRecord() {
        if(sdk != null){
            sdk.releaseVideoEncoder();
        }
        cameraOpened = false;
        recordRunning = false;
        if (recordRestart) {
            hideCenterUser();
            recordRestart = false;
        }
    }

    /**
     * Does nothing when no activity is attached.
     */
    private void finishActivity() {
        // activity退出
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * Not cancelable, and both buttons release the session, so either choice ends it.
     * onRoomConnect shows it for two role values instead of entering.
     */
    private void showExitTeacherDialog() {
        final TwoButtonDialog dialog = new TwoButtonDialog(getActivity(), R.style.CommonDialog);
        dialog.setTitle(getActivity().getString(R.string.str_exit_teacher));
        dialog.setCancelable(false);
        dialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                CourseSession.getInstance().release();
            }
        });
        dialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                CourseSession.getInstance().release();
            }
        });
        dialog.show();
    }

    /**
     * Only the confirm button is wired here; it releases the whole session, which finishes the
     * activity.
     */
    private void showExitDialog() {
        final TwoButtonDialog dialog = new TwoButtonDialog(getActivity(), R.style.CommonDialog);
        if (isReplay) {
            dialog.setTitle(getActivity().getString(R.string.str_exit_replay));
        } else {
            dialog.setTitle(getActivity().getString(R.string.str_exit_sure));
        }
        dialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                CourseSession.getInstance().release();
            }
        });
        dialog.show();
    }

    /**
     * Removes rootView from its parent so a later attachActivity can set the same view on another
     * activity. The pen handler is disabled and dropped; initViews is where it gets built.
     */
    public void detachActivity(Activity activity) {
        dismissProgressDialog();
        ViewParent parent = rootView.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(rootView);
        }
        if (penHandler != null) {
            penHandler.setEnabled(false);
            penHandler = null;
        }
        this.activity = null;
    }

    private Context getContext() {
        return appContext;
    }

    private Activity getActivity() {
        return activity;
    }

    /**
     * Synchronized on this object, so concurrent calls run one after another. Order matters here.
     * Live sessions stop the camera and send the offline status while the SDK still exists. Video
     * players are stopped through the SDK before it is destroyed, and the SDK is destroyed under
     * the same lock the enter calls use. Views, sounds, floating tools and the orientation
     * listener follow. instance is cleared so create builds a new session, progress is saved from
     * the last currentPosition, and the activity is finished last.
     */
    public synchronized void release() {
        if (!isReplay) {
            stopLocalRecord();
            sendStatusDestroy();
        }
        stopAllVideos();
        if(sdk != null){
           synchronized(sdk){
               if(sdk != null) {
                   sdk.destroy();
                   sdk = null;
               }
           }
        }
        if (penHandler != null) {
            penHandler.setEnabled(false);
            penHandler = null;
        }
        if (courseWareView != null) {
            courseWareView.clearAll();
            courseWareView = null;
        }
        clearAnimations();
        if (stageLayout != null) {
            stageLayout.clearAnimation();
        }
        if (toolsView != null) {
            toolsView.release();
        }
        // The sound is stopped and released only while it is playing.
        if (praiseSound != null && praiseSound.isPlaying()) {
            praiseSound.stop();
            praiseSound.release();
            praiseSound = null;
        }
        releaseFloatViews();
        orientationListener.disable();
        instance = null;
        cancelHideTimer();
        saveReplayProgress();
        finishActivity();
    }

    /**
     * Clears animations left on the replay and live title bars, the replay layout and the praise
     * views.
     */
    private void clearAnimations() {
        if (replayTitleLayout != null) {
            replayTitleLayout.clearAnimation();
        }
        if (replayLayout != null) {
            replayLayout.clearAnimation();
        }
        if (titleLayout != null) {
            titleLayout.clearAnimation();
        }
        if (praiseAnimView != null) {
            praiseAnimView.clearAnimation();
        }
        if (praiseIconView != null) {
            praiseIconView.clearAnimation();
        }
    }

    /**
     * The current display rotation as a Surface.ROTATION_* value from 0 to 3, read through the
     * application context.
     */
    private int getRotation() {
        return ((WindowManager) appContext
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                .getRotation();
    }

    /**
     * Packs the stream index into the high 32 bits and the uid into the low 32 bits, giving one
     * key per user stream. For uid 1001 and pic 1 the key is 2^32 + 1001 = 4294968297.
     */
    private long packKey(int uid, int pic) {
        return ((long) pic) << 32 | uid;
    }

    /**
     * Shifts the stream index back down; for 4294968297 it returns 1.
     */
    public int getPicFromKey(long key) {
        return (int) (key >> 32);
    }

    /**
     * The int -1 widens to a long of all one bits, so the mask keeps everything; the cast to int
     * is what keeps the low 32 bits. For 4294968297 it returns 1001.
     */
    public int getUidFromKey(long key) {
        return (int) (key & -1);
    }

    /**
     * A user for whom hasFlag(flags, 32) holds is not given a stage slot here. Otherwise the user
     * gets a slot: self then prepares the camera, while another user starts stream 0 if
     * onStartVideoPlay already announced it. A known praise count is copied onto the new slot.
     */
    private void addUserToStage(ReliableMessage user) {
        if (RoomDescriptor.hasFlag(user.flags, 32)) {
        } else {
            stageLayout.putOnStage(user);
            if (user.uid == selfUid) {
                prepareLocalRecorder();
            } else {
                if (pendingPics.containsKey(user.uid)
                        && pendingPics.get(user.uid).contains(0)) {
                    startVideoPlay(user, 0);
                }
            }
            Integer praiseCount = praiseCounts.get(user.uid);
            if (praiseCount != null) {
                stageLayout.setPraiseCount(user.uid, praiseCount);
            }
        }
    }

    /**
     * Stops self's camera or the user's stream 0 before the slot is removed.
     */
    private void updateStageUser(ReliableMessage user) {
        stopUserRecord(user);
        stageLayout.onStageExit(user);
    }

    /**
     * Restarts capture for self, or a pending stream 0 for another user, without touching the
     * stage slots.
     */
    public void onUserStateChanged(ReliableMessage user) {
        if (user.uid == selfUid) {
            prepareLocalRecorder();
        } else {
            if (pendingPics.containsKey(user.uid)
                    && pendingPics.get(user.uid).contains(0)) {
                startVideoPlay(user, 0);
            }
        }
    }

    private void stopUserRecord(ReliableMessage user) {
        if (user.uid == selfUid) {
            stopLocalRecord();
        } else {
            stopVideoPlay(user.uid, 0);
        }
    }

    /**
     * 用户的摄像头状态改变
     */
    private void handleUserCamera(ReliableMessage user) {
        // Called only when hasFlag(changedFlags, 2) holds; the new flags pick joining or leaving
        // the stage.
        if (RoomDescriptor.hasFlag(user.flags, 2)) {
            addUserToStage(user);
        } else {
            updateStageUser(user);
        }
    }

    /**
     * 用户的屏幕状态改变
     */
    private void handleUserScreen(ReliableMessage user) {
        if (RoomDescriptor.hasFlag(user.flags, 32)) {
            handleUserScreenOn(user);
        } else {
            handleUserScreenOff(user);
        }
    }

    /**
     * 用户屏幕开启了
     */
    private void handleUserScreenOn(ReliableMessage user) {
        // Self re-prepares so the encoder switches to the large size, since hasFlag(flags, 32) now
        // holds. The praise count is reapplied to the refreshed view.
        stageLayout.refreshUser(user);
        if (user.uid == selfUid) {
            prepareLocalRecorder();
        }
        Integer praiseCount = praiseCounts.get(user.uid);
        if (praiseCount != null) {
            stageLayout.setPraiseCount(user.uid, praiseCount);
        }
    }

    /**
     * Self re-prepares so the encoder drops back to the small size.
     */
    private void handleUserScreenOff(ReliableMessage user) {
        stageLayout.resetUserPosition(user);
        if (user.uid == selfUid) {
            prepareLocalRecorder();
        }
    }

    private void handleUserHandUp(ReliableMessage user) {
    }

    /**
     * Runs on every flag update but acts only for self. hasFlag with 16 or 64 turns on the pen
     * handler and the erase button; anything else turns both off.
     */
    private void handleUserRole(ReliableMessage user) {
        if (user.uid == selfUid) {
            if (RoomDescriptor.hasFlag(user.flags, 16)
                    || RoomDescriptor.hasFlag(user.flags, 64)) {
                if (penHandler != null) {
                    penHandler.setEnabled(true);
                }
                if (toolsView != null) {
                    toolsView.setPenEraseVisible(true);
                }
            } else {
                if (penHandler != null) {
                    penHandler.setEnabled(false);
                }
                if (toolsView != null) {
                    toolsView.setPenEraseVisible(false);
                }
            }
        }
    }

    /**
     * Starts stream 1 when it was announced before this user's info arrived.
     */
    private void startPendingScreenShare(ReliableMessage user) {
        if (pendingPics.containsKey(user.uid)
                && pendingPics.get(user.uid).contains(1)) {
            startVideoPlay(user, 1);
        }
    }

    /**
     * Each hasFlag test here is made on the XOR of old and new flags, so a handler runs only for a
     * value that changed; the role check at the end runs every time. For old flags 3 and new flags
     * 33, changedFlags is 34. The handlers then read user.flags, which already holds 33, to decide
     * their direction.
     */
    private void applyUserFlags(ReliableMessage user, int changedFlags) {
        if (RoomDescriptor.hasFlag(changedFlags, 2)) {
            handleUserCamera(user);
        }
        if (RoomDescriptor.hasFlag(changedFlags, 1)) {
            if (RoomDescriptor.hasFlag(user.flags, 1)) {
                startVideoRecord(user);
            } else {
                removeVideoRecord(user.uid);
            }
        }
        if (RoomDescriptor.hasFlag(changedFlags, 32)) {
            handleUserScreen(user);
        }
        if (RoomDescriptor.hasFlag(changedFlags, 16)) {
            handleUserHandUp(user);
        }
        if (RoomDescriptor.hasFlag(changedFlags, 4)) {
            // Reads self's flags from allUsers rather than from the user passed in, so any user's
            // change of this value re-applies self's send permission.
            boolean sendEnable = isSendEnabled();
            if (toolsView != null) {
                toolsView.setSendEnabled(sendEnable);
            }
        }
        handleUserRole(user);
    }

    /**
     * allUsers must already hold uid. The result of get is used without a null check, so callers
     * add the user first (addUserInfo) or look it up themselves (onUserState).
     */
    private void updateUserFlags(int uid, int oldFlags, int newFlags) {
        ReliableMessage user = allUsers.get(uid);
        user.flags = newFlags;
        // The XOR leaves set exactly the bits that differ; for example, 3 ^ 33 = 34.
        int changedFlags = oldFlags ^ newFlags;
        applyUserFlags(user, changedFlags);
        // After the handlers run, the head view is rebound with the new flags: the large view when
        // it shows this uid, otherwise the stage slot.
        if (RoomDescriptor.hasFlag(user.flags, 2)) {
            if (largeUserView != null && largeUserView.getUid() == uid) {
                largeUserView.bindUser(user);
            } else {
                stageLayout.onStatusChanged(user);
            }
        }
    }

    /**
     * Forgets pending streams first, so no later event restarts them. It then leaves the stage,
     * stops every stream of the uid and drops the uid from level polling.
     */
    private void removeUser(ReliableMessage user) {
        if (user != null) {
            clearPendingPics(user.uid);
            if (user != null) {
                stageLayout.onLeaveStage(user);
                stopUserVideos(user.uid);
            }
            removeVideoRecord(user.uid);
        }
    }

    /**
     * Adds the user to level polling. removeCallbacks before post keeps a single polling chain
     * even when many users are added in a row.
     */
    private void startVideoRecord(ReliableMessage user) {
        onStageUsers.put(user.uid, user);
        handler.removeCallbacks(levelRunnable);
        handler.post(levelRunnable);
    }

    /**
     * The polling runnable stops by itself once this map is empty.
     */
    private void removeVideoRecord(int uid) {
        onStageUsers.remove(uid);
    }

    /**
     * A second call for the same uid replaces the stored user. Audio-level polling starts when
     * hasFlag(flags, 1) holds.
     */
    private void addUserInfo(ReliableMessage user) {
        allUsers.put(user.uid, user);
        // Role 9 marks the teacher; isPresenting checks the same value.
        if (user.role == 9) {
            stageLayout.setTeacher(user);
        }
        if (RoomDescriptor.hasFlag(user.flags, 1)) {
            startVideoRecord(user);
        }
    }

    private void removeUserInfo(int uid) {
        allUsers.remove(uid);
    }

    /**
     * Passes roomMode shifted right by 8 bits to hasFlag with 1.
     */
    public boolean isAllChatForbidden() {
        return RoomDescriptor.hasFlag((roomMode >>> 8), 1);
    }

    @Override
    public void onRoomConnect(int result, int role, int perms, int mode, int state) {
        // This is where sessionState becomes ready and self is first added to allUsers; every
        // flag-based method depends on that entry.
        super.onRoomConnect(result, role, perms, mode, state);
        // Two role values lead straight to the exit dialog; no room state is set up.
        if (role == 9 || role == 12) {
            showExitTeacherDialog();
        } else {
            // result 0 means the room was entered; other values show an error and finish the
            // activity.
            if (result == 0) {
                sessionState = CLASS_STATE_READY;
                roomMode = mode;
                ReliableMessage selfMessage = new ReliableMessage(selfUid, perms, role,
                        nickName);
                addUserInfo(selfMessage);
                // For self, the old flags are passed as 0, so every bit already set in `perms` is
                // treated as newly changed. That drives the full camera, role and send-enabled
                // setup once the room is entered.
                updateUserFlags(selfMessage.uid, 0, perms);
                if (toolsView != null) {
                    toolsView.setAllForbidden(isAllChatForbidden());
                }
            } else {
                showErrorForCode(result, true);
            }
            // In live mode, the tool state is fetched after any result, including a failed one
            // whose error path finishes the activity.
            if (!isReplay) {
                fetchSmallToolsState();
            }
        }

    }

    /**
     * Keeps roomMode current so isAllChatForbidden and the tools view follow later mode changes.
     */
    @Override
    public void onRoomState(int roomId, int mode, int state) {
        super.onRoomState(roomId, mode, state);
        roomMode = mode;
        if (toolsView != null) {
            toolsView.setAllForbidden(isAllChatForbidden());
        }
    }

    @Override
    public void onVideoConnect(int result) {
        super.onVideoConnect(result);
        if (0 == result) {
            Logger.verbose("CourseSession", "connect video server successful!");
        } else {
            Logger.verbose("CourseSession", "connect video server failed res:" + result);
        }
    }

    @Override
    public void onRoomReconnect(int result) {
        super.onRoomReconnect(result);

    }

    /**
     * Marks the session disconnected; release then tears it down and finishes the activity.
     */
    @Override
    public void onRoomDisconnect() {
        super.onRoomDisconnect();
        sessionState = CLASS_STATE_DISCONNECTED;
        showToast("和服务器断开了连接", Toast.LENGTH_SHORT);
        release();
    }

    @Override
    public void onVideoDisconnect() {
        super.onVideoDisconnect();
    }

    /**
     * The user must be in allUsers before updateUserFlags reads it, and old flags of 0 make every
     * set bit act as a change for the newcomer. A stream 1 announced earlier starts before the
     * flags are applied, and the count is refreshed last.
     */
    @Override
    public void onAddUser(int uid, int perms, int role, byte[] info) {
        super.onAddUser(uid, perms, role, info);
        ReliableMessage user = new ReliableMessage(uid, perms, role, info);
        addUserInfo(user);
        startPendingScreenShare(user);
        updateUserFlags(uid, 0, perms);
        updateUserCount();
    }

    /**
     * Stops streams and leaves the stage only for a known uid, but always removes the entry and
     * refreshes the count.
     */
    @Override
    public void onDelUser(int uid, int perms, int role, byte[] info) {
        super.onDelUser(uid, perms, role, info);
        ReliableMessage user = allUsers.get(uid);
        if (user != null) {
            removeUser(user);
        }
        removeUserInfo(uid);
        updateUserCount();
    }

    /**
     * Events for uids not in allUsers are dropped; the stored flags serve as the old value.
     */
    @Override
    public void onUserState(int uid, int flags) {
        super.onUserState(uid, flags);
        ReliableMessage user = allUsers.get(uid);
        if (user != null) {
            updateUserFlags(uid, user.flags, flags);
        }
    }

    /**
     * Replaces whatever was in the center box with the given view.
     */
    private void showCenterUser(HeadView view) {
        FrameLayout fr = (FrameLayout) rootView.findViewById(R.id.center_user_box);
        fr.setVisibility(View.VISIBLE);
        fr.removeAllViews();
        fr.addView(view);
    }

    /**
     * Does nothing unless onStartVideoRecord set recordPending. Self must be in allUsers with
     * hasFlag(flags, 2), and hasFlag(flags, 32) picks the large size. An open encoder is only
     * resized. Otherwise a surface callback is set on self's stage head view, and recording starts
     * now if the surface is valid, or later in surfaceCreated. surfaceDestroyed stops the encoder,
     * so the next surface starts a new one.
     */
    private void prepareLocalRecorder() {
        if (recordPending) {
            boolean large = false;
            ReliableMessage user = allUsers.get(selfUid);
            if (user != null) {
                if (!RoomDescriptor.hasFlag(user.flags, 2)) {
                    Logger.error("CourseSession", "lqp prepareLocalRecorder failed, I am not on stage");
                } else {
                    if (RoomDescriptor.hasFlag(user.flags, 32)) {
                        large = true;
                    }
                    // Stored in a field because the surface callback reads it later, by which time
                    // another call may have changed the size.
                    largeRecord = large;
                    if (cameraOpened && sdk != null) {
                        changeEncodeSize(large);
                    } else {
                        UserSlot slot = stageLayout.getUserSlot(Integer.valueOf(selfUid));
                        if (slot != null) {
                            final HeadView view = slot.getHeadView();
                            view.setSurfaceCallback(new SurfaceHolder.Callback() {
                                @Override
                                public void surfaceCreated(SurfaceHolder holder) {
                                    Logger.info("CourseSession", String.format("record surface create, view hash: %s, uid: %s, name: %s, need rec: %s, rec run: %s, large: %s",
                                            Integer.toHexString(view.hashCode()), user.uid, user.nickName, recordPending, recordRunning, largeRecord));
                                    if (recordPending && !recordRunning) {
                                        startLocalRecord(view, getRotation(), largeRecord);
                                    }
                                }

                                @Override
                                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                                    Logger.info("CourseSession", String.format("record surface changed, view hash: %s, uid: %s, name: %s, need rec: %s, rec run: %s, large: %s",
                                            Integer.toHexString(view.hashCode()), user.uid, user.nickName, recordPending, recordRunning, largeRecord));
                                }

                                @Override
                                public void surfaceDestroyed(SurfaceHolder holder) {
                                    Logger.info("CourseSession", String.format("record surface destroyed, view hash: %s, uid: %s, name: %s, need rec: %s, rec run: %s, large: %s",
                                            Integer.toHexString(view.hashCode()), user.uid, user.nickName, recordPending, recordRunning, largeRecord));
                                    if (recordRunning) {
                                        stopLocalRecord();
                                    }
                                }
                            });
                            // recordRunning keeps this start and a later surfaceCreated from both
                            // opening the encoder.
                            if (view.isSurfaceValid() && !recordRunning) {
                                startLocalRecord(view, getRotation(), largeRecord);
                            } else {
                                Logger.info("CourseSession", "prepareLocalRecorder when surface is not valid, wait surface callback to start recorder");
                            }

                        } else {
                            Logger.error("CourseSession", "lqp prepareLocalRecorder failed, stageView.getUser(myUid) returned null");
                        }
                    }
                }
            }
        }
    }

    /**
     * 开始视频采集的结果回调
     */
    @Override
    public void onStartVideoRecord(int pic, int result) {
        super.onStartVideoRecord(pic, result);
        Logger.verbose("CourseSession", "start video record res:" + result);
        // checkPermissions(false) asks the system for a missing camera or microphone permission
        // instead of showing the settings dialog.
        checkPermissions(false);
        // Recording is wanted only when both pic and result are 0. Any other value leaves
        // recordPending false, and prepareLocalRecorder then does nothing.
        this.recordPending = result == 0 && pic == 0;
        if (recordPending) {
            // recordWanted survives a camera permission grant, so handlePermissionResult can
            // restart recording. onStopVideoRecord clears it.
            recordWanted = true;
            prepareLocalRecorder();
        }
    }

    /**
     * Clears both recording wishes first, so a later permission grant or surface callback cannot
     * start capture again.
     */
    @Override
    public void onStopVideoRecord(int pic) {
        super.onStopVideoRecord(pic);
        this.recordPending = false;
        this.recordWanted = false;
        stopLocalRecord();

    }

    /**
     * Calls showHandUp on the stage with self's uid.
     */
    public void refreshSelfOnStage() {
        if (stageLayout != null) {
            stageLayout.showHandUp(selfUid);
        }
    }

    /**
     * Maps uid to user for everyone whose audio level levelRunnable polls; startVideoRecord fills
     * it.
     */
    private Map<Integer, ReliableMessage> onStageUsers = new LinkedHashMap<Integer, ReliableMessage>();
    /**
     * Maps uid to user for every participant the SDK reported, self included; onDelUser removes
     * entries and resetState clears the map.
     */
    private Map<Integer, ReliableMessage> allUsers = new LinkedHashMap<Integer, ReliableMessage>();
    /**
     * Maps packKey(uid, pic) to the player that feeds that stream's surface.
     */
    private Map<Long, VideoPlayer> videoPlayers = new LinkedHashMap<Long, VideoPlayer>();
    /**
     * The no-argument Handler binds to the looper of the thread that builds the session, so
     * levelRunnable runs on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Maps uid to praise count; the message handler and fetchPraiseCounts lock on this map while
     * changing it.
     */
    private Map<Integer, Integer> praiseCounts = new LinkedHashMap<Integer, Integer>();
    /**
     * Maps uid to rank entry; fetchRankUsers fills in names and photos.
     */
    private Map<Integer, RankUser> rankUsers = new LinkedHashMap<Integer, RankUser>();

    /**
     * pendingPics records every stream announced by onStartVideoPlay, even before the user's info has
     * arrived. Callers later check it to start playback for pic 0 (addUserToStage,
     * onUserStateChanged) or pic 1 (startPendingScreenShare).
     */
    private void addPendingPic(int videoPic, int uid) {
        if (pendingPics.containsKey(uid)) {
            pendingPics.get(uid).add(videoPic);
        } else {
            Set<Integer> pics = new HashSet<Integer>();
            pics.add(videoPic);
            pendingPics.put(uid, pics);
        }

    }

    /**
     * A uid whose set becomes empty is removed, so containsKey always means at least one pending
     * stream.
     */
    private void removePendingPic(int videoPic, int uid) {
        if (pendingPics.containsKey(uid)) {
            Set<Integer> pics = pendingPics.get(uid);
            if (pics.contains(videoPic)) {
                pics.remove(videoPic);
            }
            if (pics.size() == 0) {
                pendingPics.remove(uid);
            }
        }
    }

    /**
     * Drops every pending stream of the uid.
     */
    private void clearPendingPics(int uid) {
        pendingPics.remove(uid);
    }

    /**
     * Fits a video of width by height inside the center_display view scaled by volume, keeping the
     * aspect ratio. For a 1600x900 area, volume 1.0 and a 640x480 video, the ratio 1.33 is below
     * 1.78, so the height is kept and the result is 1200x900. If the scaled size comes out
     * negative, the video size is returned unchanged.
     */
    private Point computeViewSize(float volume, int width, int height) {
        View cd = rootView.findViewById(R.id.center_display);
        int viewWidth = (int) (cd.getWidth() * volume);
        int viewHeight = (int) (cd.getHeight() * volume);
        if (viewWidth < 0 || viewHeight < 0) {
            return new Point(width, height);
        }

        float widthRatio = ((float) width / (float) height);
        float viewRatio = (float) viewWidth / (float) viewHeight;

        if (widthRatio < viewRatio) {
            width = (int) (viewHeight * widthRatio);
            height = viewHeight;
        } else {
            width = viewWidth;
            height = (int) (viewWidth / widthRatio);
        }
        return new Point(width, height);
    }

    /**
     * Stops any player already bound to the same user and stream, then builds a new one keyed by
     * packKey. Stream 0 draws into the user's stage slot unmuted or, without a slot, into a new
     * large head view in the center box with mute set. Stream 1 draws into the screen_share view.
     * The size listener resizes the surface through computeViewSize only for muted players. The
     * player is stored before the SDK starts it.
     */
    private void startVideoPlay(ReliableMessage user, int pic) {
        // A null user is only logged; callers pass allUsers lookups that can miss.
        if (user == null) {
            Logger.info("CourseSession",
                    "startVideoPlay use info is null!");
        } else {
            long key = packKey(user.uid, pic);
            if (videoPlayers.containsKey(key)) {
                stopVideoPlay(user.uid, pic);
            }
            Logger.info("CourseSession", "startVideoPlay uid: "
                    + user.uid
                    + ", pic: " + pic);
            VideoPlayer wr = new VideoPlayer(key);
            if (sdk != null) {
                wr.setHardDecode(sdk.getPolicy().hardDecode);
            }
            SurfaceView view = null;
            if (pic == 0) {
                UserSlot slot = stageLayout.getUserSlot(Integer.valueOf(user.uid));
                if (slot != null) {
                    view = slot.getHeadView().getSurfaceView();
                    wr.setMuteAndVolume(false, 1.0f);
                } else {
                    Logger.info("CourseSession",
                            "startVideoPlay called but no UserHolder present, it's a large head");
                    // 全屏时的头像显示
                    largeUserView = new HeadView(getContext());
                    showCenterUser(largeUserView);
                    largeUserView.bindUser(user);
                    view = largeUserView.getSurfaceView();
                    wr.setMuteAndVolume(true, 1.0f);
                }
            } else if (pic == 1) {
                view = (SurfaceView) rootView.findViewById(R.id.screen_share);
                view.setVisibility(View.VISIBLE);
                wr.setMuteAndVolume(true, 1.0f);
            }
            wr.setSurfaceView(view);
            wr.setSizeListener((player, width, height) -> {
                Logger.info("CourseSession", String.format("%s: video size notify, uid: %d, w: %d, h: %d",
                        player.getDisplayName(),
                        getUidFromKey(player.getUid()), width, height));
                if (player.isMuted()) {
                    SurfaceView surface = wr.getSurfaceView();
                    Point point = computeViewSize(player.getVolume(), width, height);
                    surface.getLayoutParams().width = point.x;
                    surface.getLayoutParams().height = point.y;
                    surface.requestLayout();
                }
            });

            videoPlayers.put(key, wr);
            if (sdk != null) {
                sdk.startVideoPlayer(user.uid, pic, wr);
            }

        }
    }

    /**
     * Empties and hides the center box and forgets the large head view.
     */
    private void hideCenterUser() {
        FrameLayout fr = (FrameLayout) rootView.findViewById(R.id.center_user_box);
        fr.removeAllViews();
        fr.setVisibility(View.GONE);
        largeUserView = null;
    }

    /**
     * Acts only when a player exists for the key, so a repeated stop does nothing. Stopping stream
     * 0 hides the center box when it shows this uid; stopping any other stream hides the
     * screen_share view.
     */
    private void stopVideoPlay(int uid, int pic) {
        long key = packKey(uid, pic);
        if (videoPlayers.remove(key) != null) {
            Logger.info("CourseSession", "stopVideoPlay uid: "
                    + uid
                    + ", pic: " + pic);
            if (sdk != null) {
                sdk.stopVideoPlayer(uid, pic);
            }
            if (pic == 0) {
                if (largeUserView != null && largeUserView.getUid() == uid) {
                    hideCenterUser();
                }
            } else {
                rootView.findViewById(R.id.screen_share).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Keys are collected first because stopVideoPlay removes entries from videoPlayers, and
     * removing entries while iterating its key set would throw ConcurrentModificationException.
     */
    private void stopUserVideos(int uid) {
        List<Long> keys = new ArrayList<Long>();
        Iterator<Long> keyItr = videoPlayers.keySet().iterator();
        while (keyItr.hasNext()) {
            Long key = keyItr.next();
            if (getUidFromKey(key) == uid) {
                keys.add(key);
            }
        }
        Iterator<Long> itr = keys.iterator();
        long key;
        while (itr.hasNext()) {
            key = itr.next();
            stopVideoPlay(getUidFromKey(key), getPicFromKey(key));
        }

    }

    /**
     * The same two-pass copy as stopUserVideos, over every key.
     */
    private void stopAllVideos() {
        List<Long> keys = new ArrayList<Long>();
        Iterator<Long> keyItr = videoPlayers.keySet().iterator();
        while (keyItr.hasNext()) {
            Long key = keyItr.next();
            keys.add(key);
        }
        Iterator<Long> itr = keys.iterator();
        long key;
        while (itr.hasNext()) {
            key = itr.next();
            stopVideoPlay(getUidFromKey(key), getPicFromKey(key));
        }
    }

    /**
     * Maps uid to the stream indices announced by onStartVideoPlay and not yet stopped.
     */
    private Map<Integer, Set<Integer>> pendingPics = new LinkedHashMap<Integer, Set<Integer>>();

    /**
     * sessionState holds one of these values. enterReplay and enterClassIfIdle act only from IDLE,
     * and END_REPLAY affects the hide timer, the play box and whether saved progress is kept.
     */
    private final static int CLASS_STATE_DISCONNECTED = 4; // 连接中断
    private final static int CLASS_STATE_IDLE = 1; // 空闲
    private final static int CLASS_STATE_ENTER_LIVE_BACKGROUND = 2; // 正在进教室
    private final static int CLASS_STATE_READY = 3; // 进教室完成
    private final static int CLASS_STATE_EXIT_LIVE_BACKGROUND = 5; // 被踢
    private final static int CLASS_STATE_ENTER_REPLAY_BACKGROUND = 7; // 正在进回放
    private final static int CLASS_STATE_CONNECT_ERROR = 8; // 连接出错
    private final static int CLASS_STATE_ENTER_REPLAY_SUCCESS = 9; // 进回放完成
    private final static int CLASS_STATE_END_REPLAY = 10; // 回放结束

    /**
     * mediaQuality is JSON. optInt returns 0 for a missing rtt or loss, which counts as good.
     * Replay sessions skip this because the signal views exist only in live mode.
     */
    @Override
    public void onStateInfo(String mediaQuality) {
        super.onStateInfo(mediaQuality);
        if (!isReplay) {
            try {
                JSONObject json = new JSONObject(mediaQuality);
                int rtt = json.optInt("rtt");
                int loss = json.optInt("loss");
                updateNetSignal(rtt, loss);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * 视频开始播放
     */
    @Override
    public void onStartVideoPlay(int videoPic, int uid) {
        // The stream is cached before anything else. If the user is not yet known, playback starts
        // later when the user arrives through onAddUser or a stage change.
        super.onStartVideoPlay(videoPic, uid);
        addPendingPic(videoPic, uid);
        if (allUsers.get(uid) == null) {
            Logger.info("CourseSession",
                    "on_vch_start_play, user info is not arrive, just cache, uid: "
                            + uid + ", pic: " + videoPic);
        } else {
            startVideoPlay(allUsers.get(uid),
                    videoPic);
        }
    }

    /**
     * 视频停止播放
     */
    @Override
    public void onStopVideoPlay(int videoPic, int uid) {
        // Forgetting the pending entry keeps a later user add or flag change from restarting a
        // stopped stream.
        super.onStopVideoPlay(videoPic, uid);
        stopVideoPlay(uid, videoPic);
        removePendingPic(videoPic, uid);
    }

    /**
     * 信令包类型接收回调
     */
    @Override
    public void onCtrlMessage(int from, int len, int pri, byte[] data) {
        // The whole array is decoded; new String uses the platform default charset.
        super.onCtrlMessage(from, len, pri, data);
        parseCtrlMsg(data);
    }

    /**
     * 聊天包类型接收回调
     */
    @Override
    public void onChatMessage(int from, int len, int pri, byte[] data) {
        // Uses the same decoding path as control messages.
        super.onChatMessage(from, len, pri, data);
        parseChatMsg(data);
    }

    @Override
    public void onKvOperation(int opId, int key, byte[] data) {
        super.onKvOperation(opId, key, data);
        // Two key values are routed to the rank view and to stage position data. Any other key
        // goes to the courseware as a kv operation.
        if (key == 117440512) {
            // 排行榜消息
            handleRankVisibility(opId, data);
        } else if (key == 83886080) {
            // 位置信息
            if (stageLayout != null) {
                stageLayout.onPositionData(opId, data);
            }
        } else if (courseWareView != null) {
            courseWareView.onKvOperation(opId, key, data);
        }
    }

    @Override
    public void onKvSync(int opId, int key, byte[] data) {
        super.onKvSync(opId, key, data);
        // This uses the same routing as onKvOperation, except that unmatched keys go to the
        // courseware's kv-sync handler.
        if (key == 117440512) {
            // 排行榜消息
            handleRankVisibility(opId, data);
        } else if (key == 83886080) {
            // 位置信息
            if (stageLayout != null) {
                stageLayout.onPositionData(opId, data);
            }
        } else if (courseWareView != null) {
            courseWareView.onKvSync(opId, key, data);
        }
    }

    /**
     * Pen strokes from other users are drawn by the courseware view; after release the view is
     * null and the data is dropped.
     */
    @Override
    public void onGraphData(int uid, byte[] data) {
        super.onGraphData(uid, data);
        if (courseWareView != null) {
            courseWareView.onPenData(uid, data);
        }
    }

    @Override
    public void onGraphSyncData(int step, int uid, byte[] data) {
        super.onGraphSyncData(step, uid, data);
        if (courseWareView != null) {
            courseWareView.onGraphSync(step, uid, data);
        }
    }

    /**
     * Only logs the CRC32 of the body.
     */
    @Override
    public void onBlobData(int sendId, int recvId, int token, byte[] body) {
        CRC32 crc = new CRC32();
        crc.update(body);
        Logger.verbose("ZoneSdkJava", "on_blob_data: crc: 0x" + Integer.toHexString((int) crc.getValue()));
    }

    @Override
    public void onBlobDataProgress(int type, int id, int token, int progress, int estimateLen) {

    }

    /**
     * The same code goes through both lookups: showErrorForCode finishes the activity for 100 to
     * 110, and showSpeakErrorForCode only shows a toast for 111 to 122.
     */
    @Override
    public void onRoomError(int code) {
        super.onRoomError(code);
        showErrorForCode(code, false);
        showSpeakErrorForCode(code);
    }

    @Override
    public void onVideoError(int result) {
        super.onVideoError(result);
        Logger.verbose("CourseSession", "disconnect video server!");
    }

    /**
     * Marks the state and releases, which finishes the activity.
     */
    @Override
    public void onKickout() {
        super.onKickout();
        sessionState = CLASS_STATE_EXIT_LIVE_BACKGROUND;
        showToast(getContext().getString(R.string.str_kick_out),
                Toast.LENGTH_LONG);
        release();
    }

    /**
     * The same teardown as a kick-out, without a state change.
     */
    @Override
    public void onClassOver() {
        super.onClassOver();
        showToast(getContext().getString(R.string.str_class_over),
                Toast.LENGTH_LONG);
        release();
    }

    /**
     * micOpen tells the permission paths whether the audio recorder should be restarted after a
     * grant.
     */
    @Override
    public void onOpenLocalMic() {
        super.onOpenLocalMic();
        micOpen = true;
        Logger.verbose("CourseSession", " on_open_local_mic_notify");
    }

    @Override
    public void onCloseLocalMic() {
        super.onCloseLocalMic();
        micOpen = false;
        audioPermissionMissing = false;
        Logger.verbose("CourseSession", " on_close_local_mic_notify");
    }

    /**
     * Below Android M no runtime request exists, so this goes straight to the settings dialog and
     * remembers that audio is missing.
     */
    @Override
    public void onAudioNoPermission() {
        super.onAudioNoPermission();
        Logger.verbose("CourseSession", " on_audio_no_permission");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            showPermissionDialog(activity.getString(R.string.str_need_audio));
            audioPermissionMissing = true;
        }
    }

    /**
     * Dispatches on the decoded message type. Types 2, 7 and 30 act in both modes; the others do
     * nothing during replay. Any exception is printed and dropped.
     */
    private void parseCtrlMsg(byte[] data) {
        String sdata = new String(data);
        Logger.verbose("CourseSession", "parseCtrlMsg json:" + sdata);
        try {
            BaseMessage decoded = MessageRegistry.decodeString(sdata);
            switch (decoded.getType()) {
                case 2: {
                    UidMessage msg = decoded
                            .cast(UidMessage.class);
                    if (msg != null && stageLayout != null) {
                        stageLayout.showHandUp(msg.uid);
                    }
                    break;
                }
                case 7: {
                    ClientUidMessage msg = decoded
                            .cast(ClientUidMessage.class);
                    if (stageLayout != null) {
                        stageLayout.showPraiseAnimation(msg.uid);
                    }
                    // 如果没有赞音效，就初始化
                    if (praiseSound == null) {
                        // The sound is created once and replayed for each later praise until
                        // release frees it.
                        praiseSound = MediaPlayer.create(activity, R.raw.praise);
                    }
                    praiseSound.start();
                    // Locked because fetchPraiseCounts clears and refills the same map on a worker
                    // thread. The rank is recomputed on a worker thread only while the rank view
                    // is visible.
                    synchronized (praiseCounts) {
                        Integer count = praiseCounts.get(msg.uid);
                        if (count != null) {
                            praiseCounts.put(msg.uid, count + 1);
                        } else {
                            praiseCounts.put(msg.uid, 1);
                        }
                        if (rankView != null && rankView.getVisibility() == View.VISIBLE) {
                            ThreadUtils
                                    .execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            updateRankAndRefresh();
                                        }
                                    });

                        }
                    }
                    break;
                }
                case 8: {
                    if (isReplay) {

                    } else {
                        UserIdMessage msg = decoded
                                .cast(UserIdMessage.class);
                        // Only a message aimed at self resets the audio policy and reports echo
                        // data.
                        if (msg.uid == selfUid) {
                            resetAudioPolicy();
                            sendEchoReport();
                        }
                    }
                    break;
                }
                case 12: {
                    if (isReplay) {

                    } else {
                        ChoiceMessage msg = decoded
                                .cast(ChoiceMessage.class);
                        // A total of 0 shows the question without any prior answers.
                        showAnswerByType(msg, 0);
                    }
                    break;
                }
                case 21: {
                    if (isReplay) {

                    } else {
                        NumberMessage msg = decoded
                                .cast(NumberMessage.class);
                        // Points below 0 are ignored; 0 shows the default face without a roll.
                        if (msg != null && msg.getNumber() >= 0) {
                            showDice(msg.getNumber(), msg.getNumber() > 0);
                        }
                    }
                    break;
                }
                case 24: {
                    if (isReplay) {

                    } else {
                        TimeMessage msg = decoded
                                .cast(TimeMessage.class);
                        if (msg != null) {
                            showCounter(msg.getTime());
                        }
                    }
                    break;
                }
                case 22: {
                    if (isReplay) {

                    } else {
                        StudentMessage msg = decoded
                                .cast(StudentMessage.class);
                        // Only messages with student 0 open or update the responder.
                        if (msg != null && msg.getStudent() == 0) {
                            showResponder(msg);
                        }
                    }
                    break;
                }
                case 23: {
                    if (isReplay) {

                    } else {
                        StudentMessage msg = decoded
                                .cast(StudentAckMessage.class);
                        if (msg != null && msg.getStudent() == 0) {
                            ReliableMessage user = allUsers.get(msg.getUid());
                            // A uid of -1, or a uid not in allUsers, clears the responder text.
                            if (msg.getUid() != -1 && user != null) {
                                updateResponderText(user.nickName);
                            } else {
                                updateResponderText("");
                            }
                        }
                    }
                    break;
                }
                case 20: {
                    if (isReplay) {

                    } else {
                        StateMessage msg = decoded
                                .cast(StateMessage.class);
                        if (msg != null) {
                            // State 5 closes the dice, 1 the counter and 2 the responder; other
                            // values do nothing.
                            if (msg.getState() == 5) {
                                removeDiceView();
                            } else if (msg.getState() == 1) {
                                removeCounterView();
                            } else if (msg.getState() == 2) {
                                removeResponderView();
                            }
                        }
                    }
                    break;
                }
                case 30: {
                    ElementMessage msg = decoded
                            .cast(ElementMessage.class);
                    if (msg != null && courseWareView != null) {
                        courseWareView.setMediaState(msg.cw_id, msg.element_id, msg.flag, msg.value);
                    }
                    break;
                }
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Only type 1 is used. A text from a uid not in allUsers is dropped, since the chat line needs
     * the sender's name and role.
     */
    private void parseChatMsg(byte[] data) {
        String sdata = new String(data);
        try {
            BaseMessage decoded = MessageRegistry.decodeString(sdata);
            if (decoded.getType() == 1) {
                TextMessage msg = decoded
                        .cast(TextMessage.class);
                ReliableMessage user = allUsers.get(msg.uid);
                if (user != null) {
                    ChatMessage chat = new ChatMessage(msg.uid, msg.msg,
                            user.nickName, false, getUserRole(msg.uid));
                    if (toolsView != null) {
                        toolsView.addMessage(chat);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Called after every user add and delete, and from initViews in live mode.
     */
    private void updateUserCount() {
        if (studentNumberView != null) {
            studentNumberView.setText("" + countOnStage());
        }
    }

    /**
     * Counts only users whose role is 6 or 12.
     */
    private int countOnStage() {
        Iterator<ReliableMessage> itr = allUsers.values().iterator();
        ReliableMessage item;
        int count = 0;
        while (itr.hasNext()) {
            item = itr.next();
            if (item.role == 6
                    || item.role == 12) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the user's role, or 0 when the uid is unknown.
     */
    private int getUserRole(int uid) {
        Iterator<ReliableMessage> itr = allUsers.values().iterator();
        ReliableMessage item;
        while (itr.hasNext()) {
            item = itr.next();
            if (item.uid == uid) {
                return item.role;
            }
        }
        return 0;
    }

    /**
     * Returns false until onRoomConnect has added self.
     */
    public boolean isSendEnabled() {
        ReliableMessage self = allUsers.get(selfUid);
        return self == null ? false : RoomDescriptor.hasFlag(self.flags, 4);
    }

    public boolean isLeftPanelOpen() {
        return leftPanelOpen;
    }

    public boolean isRightPanelOpen() {
        return rightPanelOpen;
    }

    /**
     * The replay length in whole seconds, set by onReplayRead. It is 0 until then, which the seek
     * code checks before dividing by it.
     */
    private int totalDuration;// 回放总时间
    private int currentPosition;// 当前回放的时间点 单位s
    private Animation liveRightHeadShowAnim;
    private Animation liveRightHeadHideAnim;
    /**
     * Set by a horizontal drag in handleSeek and cleared when handleClick commits it on release;
     * progress callbacks are ignored meanwhile.
     */
    private boolean dragging;
    /**
     * True while the seek bar thumb is being tracked; onProgressChanged previews times only then.
     */
    private boolean seeking;
    /**
     * True from sending a seek until onReplaySeek; it blocks new seeks, drags and progress
     * updates.
     */
    private boolean seekInProgress;

    /**
     * Replays of 3600 s or longer use the padded time format.
     */
    private int longReplayThreshold = 3600;
    private int savedPosition;// 保存上次拖动的位置

    /**
     * The offline counterpart of the status sent in the constructor.
     */
    private void sendStatusDestroy() {
        String byteData = "{\"status\":" + YkService.statusOffline + "}";
        ReliableApi.jni_reliable_send_message(YkService.msgCourseStatus, byteData.getBytes());
        Logger.verbose("login", "yttest destroy byteData:" + byteData);
    }

    /**
     * Called on ACTION_UP. A pending drag seek is committed first. It returns true when the tap
     * landed on the tools bar or a floating tool, and false otherwise. The drag commit always
     * returns false and disables the seek bar until onReplaySeek.
     */
    private boolean handleClick(float x, float y) {
        // A release while a seek is still pending is ignored entirely.
        if (seekInProgress) {
            return false;
        }
        if (dragging) {
            seekInProgress = true;
            replaySeekBar.setEnabled(false);
            int temp = currentPosition;
            // Seeking exactly to the end is avoided: with totalDuration 600 and position 600, the
            // seek goes to 599 s, which is 599000 ms.
            if (temp >= totalDuration) {
                temp = totalDuration - 1;
            }
            if (sdk != null) {
                sdk.replaySeek(temp * 1000);
            }
            dragging = false;
            resetHideTimer();
            return false;
        }

        /* 工具栏的点击区域 */
        if (!isReplay && toolsView.shouldInterceptTouch(x, y)) {
            return true;
        }
        /* 答题器的区域 */
        if (!isReplay && answerView != null) {
            if (answerView.isPointInside(x, y)) {
                return true;
            }
        }

        /* 定时器，随机数 */
        if (responderView != null) {
            if (ViewHitUtil.isTouchInScreen(responderView, x, y)) {
                return true;
            }
        }
        if (diceView != null) {
            if (ViewHitUtil.isTouchInScreen(diceView, x, y)) {
                return true;
            }
        }
        if (counterView != null) {
            if (ViewHitUtil.isTouchInScreen(counterView, x, y)) {
                return true;
            }
        }

        // With a side panel open, taps do not toggle the bars.
        if (rightPanelOpen || leftPanelOpen) {
            return false;
        }

        // Taps inside a 50 dp square at the top-left corner return without toggling anything.
        if (x < (50 * AppConfig.getInstance().getDensity()) && y < (50 * AppConfig.getInstance().getDensity())) {
            return false;
        }
        if (isReplay) {
            // Taps on the seek area or the center stop image leave the controls as they are.
            if (ViewHitUtil.isTouchInScreen(replaySeekLayout, x, y) ||
                    ViewHitUtil.isTouchInScreen(replayStopView, x, y)) {
                return false;
            }
            // A release within 10 px of the down point on both axes counts as a tap and toggles
            // the replay controls; showing them also restarts the hide timer.
            if (Math.abs(x - touchDownX) < 10 && Math.abs(y - touchDownY) < 10) {
                if (replayLayout.getVisibility() == View.VISIBLE) {
                    hideReplayControls();
                } else {
                    replayTitleLayout.setVisibility(View.VISIBLE);
                    replayTitleLayout.startAnimation(topTitleShowAnim);
                    replayLayout.setVisibility(View.VISIBLE);
                    replaySeekLayout.startAnimation(bottomSeekShowAnim);
                    replayLayout.startAnimation(replayBgShowAnim);
                    resetHideTimer();
                }
            }
            // Any release in replay hides the large center time shown during a drag.
            if (replayCenterTime != null) {
                replayCenterTime.setVisibility(View.GONE);
            }
        } else {
            if (ViewHitUtil.isTouchInScreen(netSignalIcon, x, y)) {
                return false;
            }
            // The same tap test toggles the live title bar; showing it schedules the 5 s hide.
            if (Math.abs(x - touchDownX) < 10 && Math.abs(y - touchDownY) < 10) {
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    titleLayout.setVisibility(View.GONE);
                    titleLayout.startAnimation(topTitleHideAnim);
                } else {
                    titleLayout.setVisibility(View.VISIBLE);
                    titleLayout.startAnimation(topTitleShowAnim);
                    hideTimer.schedule();
                }
            }
            if (rankView != null && ViewHitUtil.isTouchInScreen(rankView, touchDownX, touchDownY) ||
                    (rankView != null && ViewHitUtil.isTouchInScreen(rankView, x, y))) {
                return false;
            }
        }

        return false;
    }

    /**
     * Cancels the pending auto-hide before playing the hide animations; the bottom animation's end
     * listener also hides replayLayout.
     */
    private void hideReplayControls() {
        if (hideTimer != null) {
            hideTimer.cancel();
        }
        replayTitleLayout.startAnimation(topTitleHideAnim);
        replaySeekLayout.startAnimation(bottomSeekHideAnim);
        replayLayout.startAnimation(replayBgHideAnim);
        replayLayout.setVisibility(View.GONE);
    }

    /**
     * Turns a horizontal drag into one-second steps. Moves that are more vertical than horizontal,
     * lie outside the middle three fifths of the screen height, or are under 5 px from the last
     * step are ignored. Each accepted move changes currentPosition by one second, clamped to 0
     * through totalDuration, and updates the bar and times. It then moves touchDownX to x, so the
     * next step needs another 5 px. With totalDuration 600 and position 120, a right move gives
     * 121 and progress 121*100/600 = 20.
     */
    private void handleSeek(float x, float y) {
        if (isReplay && !seekInProgress) {
            if (Math.abs(x - touchDownX) < Math.abs(y - touchDownY)) {
                return;
            }
            int h = getRealScreenSize().y;
            if (y < h / 5 || y > h * 4 / 5) {
                return;
            }
            if (Math.abs(x - touchDownX) < 5) {
                return;
            }
            // Guards the percentage division below; totalDuration is 0 until onReplayRead
            // succeeds.
            if (totalDuration == 0) {
                return;
            }
            if (x - touchDownX > 0) {
                currentPosition++;
            } else {
                currentPosition--;
            }
            if (currentPosition < 0) {
                currentPosition = 0;
            } else if (currentPosition > totalDuration) {
                currentPosition = totalDuration;
            }
            dragging = true;
            if (hideTimer != null) {
                hideTimer.cancel();
            }
            replayFinishView.setVisibility(View.GONE);
            replaySeekBar.setProgress(currentPosition * 100 / totalDuration);
            if (replayLayout.getVisibility() == View.GONE) {
                replayLayout.setVisibility(View.VISIBLE);
            }
            updateProgressText();
            touchDownX = x;
        }

    }

    /**
     * Always returns false, so the event keeps going to the views below; ACTION_UP falls through
     * into default, which only breaks.
     */
    public boolean handleMotion(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // 按下
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = x;
                touchDownY = y;
                if (isReplay && replaySeekBar != null) {
                    savedPosition = replaySeekBar.getProgress();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                handleSeek(x, y);
                break;
            case MotionEvent.ACTION_UP:
                handleClick(x, y);
            default:
                break;
        }
        return false;
    }

    /**
     * Re-lays out the whiteboard only when the height changed. The pen handler gets the new size
     * and this object as listener, and is enabled from self's flags with hasFlag 64 or 16; the
     * non-short-circuit | evaluates both.
     */
    @Override
    public void onViewSizeChanged(int width, int height) {
        if (height != stageLayout.getWhiteboardHeight()) {
            layoutStageView(width, height);
        }
        if (penHandler != null) {
            penHandler.setSize(width, height);
            penHandler.setListener(CourseSession.this);
            ReliableMessage self = allUsers.get(selfUid);
            if (self != null) {
                penHandler
                        .setEnabled((RoomDescriptor.hasFlag(self.flags, 64)) |
                                (RoomDescriptor.hasFlag(self.flags, 16)));
            }

        }

    }

    /**
     * Local pen input is drawn under self's uid.
     */
    @Override
    public void onMessage(PenMessage message) {
        if (courseWareView != null) {
            courseWareView.onPenEvent(selfUid, message);
        }
    }

    /**
     * Request codes shared by checkPermissions, handlePermissionResult and the chained audio
     * request.
     */
    private static final int REQUEST_RECORD_AUDIO = 3;
    private static final int REQUEST_CAMERA = 4;

    /**
     * The activity forwards its permission results here. A microphone grant restarts the recorder
     * only when the microphone was open and flagged missing. A camera grant restarts capture when
     * recording was wanted, then asks for the microphone if it is still missing, which chains the
     * two requests when both were denied. A denial shows the settings dialog.
     */
    public void handlePermissionResult(int requestCode, String[] permissions,
            int[] grantResults) {
        Logger.verbose("CourseSession", "onRequestPermissionsResult "
                + requestCode + " " + Arrays.toString(permissions) +
                " " + Arrays.toString(grantResults)
                + " startAudioRecord:" + micOpen +
                " needAudioPermission:" + audioPermissionMissing);
        switch (requestCode) {
            case REQUEST_RECORD_AUDIO:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // 音頻授權
                    if (sdk != null && micOpen && audioPermissionMissing) {
                        micOpen = false;
                        sdk.stopAudioRecorder();
                        sdk.startAudioRecorder();
                    }
                    audioPermissionMissing = false;
                } else {
                    showPermissionDialog(activity.getString(R.string.str_need_audio));
                }
                break;
            case REQUEST_CAMERA:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // 摄像头授权
                    if (sdk != null && recordWanted) {
                        stopLocalRecord();
                        prepareLocalRecorder();
                    }
                    if (audioPermissionMissing) {
                        ActivityCompat.requestPermissions(
                                activity,
                                new String[] { Manifest.permission.RECORD_AUDIO },
                                REQUEST_RECORD_AUDIO);
                    }
                } else {
                    showPermissionDialog(activity.getString(R.string.str_need_camera));
                }
                break;
            default:
                break;
        }
    }

    public void onActivityResume() {
        resumeAudioIfNeeded();
    }

    /**
     * Runs only after the user has gone to the settings screen. checkPermissions(true) shows the
     * settings dialog again if anything is still missing, and a flagged microphone is restarted
     * when it was open.
     */
    private void resumeAudioIfNeeded() {
        if (permissionPending) {
            permissionPending = false;
            checkPermissions(true);
            Logger.verbose("CourseSession", "yttest needAudioPermission:" + audioPermissionMissing
                    + " startAudioRecord:" + micOpen);
            if (audioPermissionMissing) {
                audioPermissionMissing = false;
                if (sdk != null && micOpen) {
                    sdk.stopAudioRecorder();
                    sdk.startAudioRecorder();
                }
            }
        }
    }

    /**
     * recordWanted outlives stopLocalRecord so a camera grant can restart capture. largeRecord is
     * read by the surface callback, and micOpen follows onOpenLocalMic and onCloseLocalMic.
     */
    private boolean recordWanted = false;
    private boolean largeRecord = false;
    private boolean micOpen = false;
    private LocationPermissionHelper permissionHelper;

    /**
     * Does nothing below Android M. With both permissions missing, only the camera is requested
     * and audio is flagged, so handlePermissionResult asks for the microphone afterwards. A show
     * value of true opens the settings dialog instead of a system request. Needs permissionHelper,
     * which only live sessions build.
     */
    private void checkPermissions(boolean show) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        boolean audio = permissionHelper
                .hasAudioPermission();

        boolean video = permissionHelper
                .hasCameraPermission();
        Logger.verbose("CourseSession", "yttest audioPermission:" + audio + " videoPermission:" + video +
                " showSetDialog:" + show);
        if (!audio && !video) {
            audioPermissionMissing = true;
            if (show) {
                showPermissionDialog(activity.getString(R.string.str_need_camera_audio));
            } else {
                ActivityCompat.requestPermissions(
                        activity,
                        new String[] { Manifest.permission.CAMERA },
                        REQUEST_CAMERA);
            }
        } else if (!video) {
            // 摄像头授权被拒绝
            if (show) {
                showPermissionDialog(activity.getString(R.string.str_need_camera));
            } else {
                ActivityCompat.requestPermissions(
                        activity,
                        new String[] { Manifest.permission.CAMERA },
                        REQUEST_CAMERA);
            }
        } else if (!audio) {
            audioPermissionMissing = true;
            if (show) {
                showPermissionDialog(activity.getString(R.string.str_need_audio));
            } else {
                ActivityCompat.requestPermissions(
                        activity,
                        new String[] { Manifest.permission.RECORD_AUDIO },
                        REQUEST_RECORD_AUDIO);
            }
        }
    }

    /**
     * Posted to the UI thread because callers include SDK callbacks. Confirm marks
     * permissionPending and opens the app settings, so the next resume checks again; cancel only
     * shows a toast.
     */
    private void showPermissionDialog(final String msg) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final TwoButtonDialog dialog = new TwoButtonDialog(activity, R.style.CommonDialog);
                dialog.setTitle(msg);
                dialog.setConfirmText(activity.getString(R.string.str_to_setting));
                dialog.setConfirmListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        if (activity != null && permissionHelper != null) {
                            permissionPending = true;
                            permissionHelper
                                    .openAppSettings();
                        }
                    }
                });
                dialog.setCancelListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        Toast.makeText(activity, activity.getString(R.string.str_cancle_permission), Toast.LENGTH_LONG).show();
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * Uses the same role value, 9, for which addUserInfo calls setTeacher.
     */
    public boolean isPresenting() {
        ReliableMessage user = allUsers.get(selfUid);
        if (user != null && user.role == 9) {
            return true;
        }
        return false;
    }

    /**
     * Both getters need courseWareView, which release sets to null.
     */
    public int getCurrentCwId() {
        return courseWareView.getCurCwId();
    }

    public int getCurrentPageIndex() {
        return courseWareView.getCurPageIndex();
    }

    /**
     * Records the panel state for handleClick and hides the title bar when the panel opens;
     * onEraseToggled does the same for the right panel.
     */
    @Override
    public void onPenToggled(boolean open) {
        this.leftPanelOpen = open;
        if (open) {
            if (titleLayout.getVisibility() == View.VISIBLE) {
                titleLayout.setVisibility(View.GONE);
                titleLayout.startAnimation(topTitleHideAnim);
            }
        }
    }

    @Override
    public void onEraseToggled(boolean open) {
        this.rightPanelOpen = open;
        if (open) {
            if (titleLayout.getVisibility() == View.VISIBLE) {
                titleLayout.setVisibility(View.GONE);
                titleLayout.startAnimation(topTitleHideAnim);
            }
        }
    }

    private void resetAudioPolicy() {
        if (sdk != null) {
            sdk.applyDefaultPolicy();
        }
    }

    /**
     * On a worker thread, sends device info with the headset state and the course identifiers
     * through ApiClient.reportEcho; the response is only logged.
     */
    private void sendEchoReport() {
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject root = new JSONObject();
                try {
                    JSONObject data = ObbelixPellemexSdk
                            .getDeviceInfo(activity);
                    data.put("headset", YkService.headsetPlugged);
                    root.put("courseid", roomConfig.courseId);
                    root.put("roomid", roomConfig.roomId);
                    root.put("teacherid", roomConfig.teacherUid);
                    root.put("user_name", roomConfig.nickName);
                    root.put("uid", roomConfig.uid);
                    root.put("data", data);
                    String res = ApiClient.reportEcho(root.toString());
                    Logger.verbose("CourseSession", "sendEchoReport teacherId:" +
                            roomConfig.teacherUid + " result:" + res);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * duration is in milliseconds, and a negative value marks a connect error. Otherwise the total
     * is kept in seconds, so 754321 becomes 754. A saved position is resumed by seeking to it in
     * milliseconds.
     */
    @Override
    public void onReplayRead(int duration) {
        if (duration < 0) {
            sessionState = CLASS_STATE_CONNECT_ERROR;
        } else {
            totalDuration = duration / 1000;
            if (replayTotalTimeView != null) {
                replayTotalTimeView.setText(DateUtils.formatDuration(totalDuration));
            }
            Integer savedPosition = loadReplayProgress();
            if (savedPosition != null) {
                if (savedPosition >= totalDuration) {
                    savedPosition = totalDuration - 1;
                }
                if (sdk != null) {
                    sdk.replaySeek(savedPosition * 1000);
                }
            }
            sessionState = CLASS_STATE_ENTER_REPLAY_SUCCESS;
        }
    }

    @Override
    public void onReplayReading(int percent) {
    }

    /**
     * Ignored while a drag, thumb track or seek is underway, so the bar does not jump back. A
     * position of 90500 ms becomes 90 s, and with a 600 s total the bar shows 15.
     */
    @Override
    public void onReplayPlaying(int position) {
        if (dragging || seeking || seekInProgress) {
            return;
        }
        currentPosition = position / 1000;
        updateProgressLabel(currentPosition);
        if (replaySeekBar != null && totalDuration != 0) {
            replaySeekBar.setProgress(currentPosition * 100 / totalDuration);
        }
    }

    @Override
    public void onReplaySeeking(int target) {

    }

    /**
     * result 0 means the seek finished and everything is reset for the new position. In all cases the
     * pause state is cleared and the seek bar is enabled again.
     */
    @Override
    public void onReplaySeek(int result) {
        if (result == 0) {
            resetState(true);
        }
        replayCenterTime.setVisibility(View.GONE);
        if (replayPlayBox.isChecked()) {
            replayPlayBox.setChecked(false);
        }
        seekInProgress = false;
        replaySeekBar.setEnabled(true);
    }

    /**
     * Marks the end and shows the controls with a full bar and the finish text. setChecked(true)
     * runs the play box listener when the state changes.
     */
    @Override
    public void onReplayFinished() {
        sessionState = CLASS_STATE_END_REPLAY;
        replayPlayBox.setChecked(true);
        if (replayLayout != null) {
            replayLayout.setVisibility(View.VISIBLE);
            updateProgressLabel(totalDuration);
            replaySeekBar.setProgress(100);
        }
        if (replayFinishView != null) {
            replayFinishView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fetches the counts on a worker thread, then on the main thread updates the stage badges and
     * builds the rank list.
     */
    public void loadPraiseRank() {
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                fetchPraiseCounts();
                ThreadUtils.postMain(new Runnable() {
                    @Override
                    public void run() {
                        refreshPraiseUi();
                        buildRankList();
                    }
                });
            }
        });
    }

    /**
     * The map is cleared before parsing, so a parse failure part way leaves only the entries read
     * so far; an empty response leaves the map untouched.
     */
    private void fetchPraiseCounts() {
        try {
            String response = ApiClient.getPraise(roomConfig.courseId);
            if (!TextUtils.isEmpty(response)) {
                synchronized (praiseCounts) {
                    praiseCounts.clear();
                    JSONObject rootJson = new JSONObject(response);
                    JSONArray infoArry = rootJson.getJSONArray("praises");
                    int uid;
                    int numberPraise;
                    for (int i = 0; i < infoArry.length(); i++) {
                        JSONObject temp = infoArry.getJSONObject(i);
                        uid = temp.getInt("uid");
                        numberPraise = temp.getInt("praise");
                        praiseCounts.put(uid, numberPraise);
                    }

                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds the map's lock while pushing each count to the stage.
     */
    private void refreshPraiseUi() {
        Set<Map.Entry<Integer, Integer>> set;
        synchronized (praiseCounts) {
            set = praiseCounts.entrySet();
            Iterator<Map.Entry<Integer, Integer>> it = set.iterator();
            while (it.hasNext()) {
                Map.Entry<Integer, Integer> next = it.next();
                Integer tempUid = next.getKey();
                Integer praiseCount = next.getValue();
                if (stageLayout != null) {
                    stageLayout.setPraiseCount(tempUid, praiseCount);
                }
            }
        }
    }

    /**
     * Creates a placeholder RankUser with an empty name and photo for each uid with a positive
     * count, replacing any existing entry, then loads user info for every ranked uid.
     */
    private void buildRankList() {
        Set<Map.Entry<Integer, Integer>> set;
        set = praiseCounts.entrySet();
        Iterator<Map.Entry<Integer, Integer>> it = set.iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Integer> next = it.next();
            Integer tempUid = next.getKey();
            Integer praiseCount = next.getValue();
            if (praiseCount > 0) {
                rankUsers.put(tempUid,
                        new RankUser(tempUid, "", "", 0, praiseCount));
            }
        }
        List<Integer> loadUids = new ArrayList<Integer>();
        loadUids.addAll(rankUsers.keySet());
        if (loadUids.size() > 0) {
            fetchRankUsers(loadUids);
        }
    }

    /**
     * Updates the counts on known rank entries and creates placeholders for new uids. When there
     * are new uids, their info is fetched and the view is refreshed after that fetch; otherwise
     * the view is refreshed on the main thread at once.
     */
    private void updateRankAndRefresh() {
        List<Integer> loadUids = new ArrayList<Integer>();
        Set<Map.Entry<Integer, Integer>> set = praiseCounts.entrySet();
        Iterator<Map.Entry<Integer, Integer>> it = set.iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Integer> next = it.next();
            Integer tempUid = next.getKey();
            Integer praiseCount = next.getValue();
            if (praiseCount > 0) {
                if (!rankUsers.containsKey(tempUid)) {
                    rankUsers.put(tempUid, new RankUser(tempUid, "", "", 0,
                            praiseCount));
                    loadUids.add(tempUid);
                } else {
                    RankUser user = rankUsers.get(tempUid);
                    user.setPraiseCount(praiseCount);
                    rankUsers.put(tempUid, user);
                }
            }
        }
        if (loadUids.size() > 0) {
            fetchRankUsers(loadUids);
        } else {
            ThreadUtils.postMain(new Runnable() {
                @Override
                public void run() {
                    refreshRankView();
                }
            });

        }
    }

    /**
     * Takes every entry with a positive count, sorts by count descending and assigns dense ranks,
     * so counts 9, 7, 7, 3 get ranks 1, 2, 2, 3. The list is sorted again before it reaches the
     * rank view.
     */
    private void refreshRankView() {
        List<RankUser> users = new ArrayList<RankUser>();
        synchronized (rankUsers) {
            Iterator<RankUser> itUser = rankUsers.values().iterator();
            RankUser user;
            while (itUser.hasNext()) {
                user = itUser.next();
                if (user.getPraiseCount() > 0) {
                    users.add(user);
                }
            }
        }

        int lastBallot = -1;
        int ranking = 0;
        RankUser user;
        users = sortByPraiseDesc(users);
        for (int i = 0; i < users.size(); i++) {
            user = users.get(i);
            if (lastBallot != user.getPraiseCount()) {
                ranking++;
            }
            lastBallot = user.getPraiseCount();
            user.setRanking(ranking);
        }
        users = sortByPraiseDesc(users);
        users = sortByUidAsc(users);
        rankView.setRankList(users);
    }

    /**
     * Runs on the serial thread. Each entry of the infos array sets the name and photo on the
     * existing RankUser, or on a new one with a count of 0. The rank view is refreshed on the main
     * thread only if it is visible.
     */
    private void fetchRankUsers(final List<Integer> uids) {
        ThreadUtils.postSerial(new Runnable() {
            @Override
            public void run() {
                String rankList;
                try {
                    rankList = ApiClient.getUserInfo(uids);
                    if (!TextUtils.isEmpty(rankList)) {
                        JSONObject json = new JSONObject(rankList);
                        JSONArray infos = json.getJSONArray("infos");
                        if (infos != null) {
                            for (int i = 0; i < infos.length(); i++) {
                                JSONObject temp = (JSONObject) infos.get(i);
                                int uid = temp.getInt("uid");
                                String photo = temp.getString("photo_url");
                                String name = temp.getString("nick_name");
                                RankUser user = rankUsers.get(uid);
                                if (user == null) {
                                    user = new RankUser(uid, name, photo, 0, 0);
                                }
                                user.setName(name);
                                user.setHeadurl(photo);
                                rankUsers.put(uid, user);
                            }
                            ThreadUtils.postMain(new Runnable() {
                                @Override
                                public void run() {
                                    if (rankView != null &&
                                            rankView.getVisibility() == View.VISIBLE) {
                                        refreshRankView();
                                    }
                                }
                            });
                        }
                    }
                } catch (JSONException e) {
                    Logger.verbose("CourseSession",
                            "trycatch updateUserInfoMap JSONException");
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sorts in place. The arguments are swapped in the comparison so higher counts come first; for
     * example, 3, 9, 7 becomes 9, 7, 3.
     */
    private List<RankUser> sortByPraiseDesc(List<RankUser> lists) {
        Collections.sort(lists, new Comparator<RankUser>() {
            @Override
            public int compare(RankUser arg0, RankUser arg1) {
                return compareByPraise(arg0, arg1);
            }

            public int compareByPraise(RankUser arg0, RankUser arg1) {
                return Integer.compare(arg1.getPraiseCount(), arg0.getPraiseCount());
            }
        });
        return lists;

    }

    /**
     * compareByUid orders by uid only when two entries have the same count, and returns 0
     * otherwise.
     */
    private List<RankUser> sortByUidAsc(List<RankUser> lists) {
        Collections.sort(lists, new Comparator<RankUser>() {
            @Override
            public int compare(RankUser arg0, RankUser arg1) {
                if (compareByUid(arg0, arg1) < 0) {
                    return -1;
                } else if (compareByUid(arg0, arg1) == 0) {
                    return 0;
                }
                return 1;
            }

            public int compareByUid(RankUser arg0, RankUser arg1) {
                if (arg0.getPraiseCount() == arg1.getPraiseCount()) {
                    return Integer.compare(arg0.getUid(), arg1.getUid());
                }
                return 0;
            }
        });
        return lists;
    }

    /**
     * Ignored in replay. opId 2 hides the rank view; opId 1 shows it and recalculates the ranks.
     */
    private void handleRankVisibility(int msgType, byte[] data) {
        if (!isReplay) {
            if (msgType == 2) {
                rankView.setVisibility(View.GONE);
            } else if (msgType == 1) {
                rankView.setVisibility(View.VISIBLE);
                updateRankAndRefresh();
            }
        }
    }

    /**
     * 课中答题器配置信息
     */
    private void fetchSmallToolsState() {
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ReliableMessage user = allUsers.get(selfUid);
                    if (user != null
                            && user.role == 6) {

                    }
                    String response = ApiClient.getClassTool(roomConfig.courseId,
                            1, selfUid + "/" + nickName);
                    if (response != null) {
                        JSONObject json = new JSONObject(response);
                        if (json.getInt("code") == 0) {
                            final JSONObject answerCard = json
                                    .getJSONObject("answer_card");
                            final int flag = answerCard.getInt("card_flag");

                            if (flag != 0) {
                                if (isReplay) {
                                    return;
                                }
                                ThreadUtils.postMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        handleAnswerCard(answerCard, flag);
                                    }
                                });
                            }

                            final JSONObject sifter = json
                                    .optJSONObject("sifter");
                            final JSONObject counter = json
                                    .optJSONObject("counter");
                            final JSONObject preemptJson = json
                                    .optJSONObject("preempt_answer");
                            if (preemptJson != null) {

                                preemptPrepareTime = preemptJson
                                        .getInt("preempt_prepare_time");
                                preemptLastTime = preemptJson
                                        .getInt("preempt_last_time");
                            }
                            ThreadUtils.postMain(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (sifter != null) {
                                            int point = sifter
                                                    .getInt("sifter_result");
                                            if (point >= 0) {
                                                showDice(point, false);
                                            }
                                        }
                                        if (counter != null) {
                                            int time = counter
                                                    .getInt("counter_remain");
                                            if (time >= 0) {
                                                showCounter(time);
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                } catch (JSONException e1) {
                    Logger.verbose("CourseSession",
                            "trycatch getSmallToolsState JSONException");
                    e1.printStackTrace();
                }

            }
        });

    }

    /**
     * 处理答题器数据
     */
    private void handleAnswerCard(JSONObject answerCard, int flag) {
        try {
            JSONArray answerJson = answerCard.getJSONArray("user_answers");
            JSONArray optionJson = answerCard.getJSONArray("card_option");
            JSONArray typeJson = answerCard.getJSONArray("card_result");
            if (optionJson.length() == typeJson.length()) {
                ChoiceMessage message = new ChoiceMessage();
                int length = optionJson.length();
                message.options = new String[length];
                message.results = new String[length];
                for (int i = 0; i < length; i++) {
                    message.options[i] = optionJson.getString(i);
                    message.results[i] = typeJson.getString(i);
                }
                List<String> answers = new ArrayList<String>();
                int total = 0;
                if (answerJson != null) {
                    total = answerJson.length();
                    if (total != 0) {
                        for (int i = 0; i < total; i++) {
                            JSONObject temp = answerJson.getJSONObject(i);
                            answers.add(temp.getString("answer"));
                        }
                    }
                }
                message.type = 0;
                showAnswerByType(message, total);
                answerView.setMyAnswerList(answers);
                if (flag == 2) {
                    message.type = 2;
                    showAnswerByType(message, total);
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Type 0 creates or reuses the card and shows the question. Type 2 makes the card visible when
     * there are answers, and updates it only if it exists. Type 3 removes it.
     */
    private void showAnswerByType(ChoiceMessage message, int total) {
        switch (message.type) {
            case 0:
                showAnswerView();
                answerView.showQuestion(roomConfig.courseId,
                        selfUid + "/" + nickName, message,
                        total);
                break;
            case 2:
                if (total != 0) {
                    if (answerView == null) {
                        showAnswerView();
                    }
                    answerView.setVisibility(View.VISIBLE);
                }
                if (answerView != null) {
                    answerView.showQuestion(roomConfig.courseId,
                            selfUid + "/" + nickName, message,
                            total);
                }
                break;
            case 3:
                removeAnswerView();
                break;
            default:
                break;
        }
    }

    /**
     * Builds the replay controls. It switches audio to normal mode, hides the live title, student
     * count and tools, and wires the seek bar, play box and stop image. An invisible strip
     * forwards touches within 500 px above or below the bar to the bar itself. The x is moved into
     * the bar's own coordinates and clamped to its width, and y is set to its middle, so the thumb
     * can be dragged from a wider area.
     */
    @SuppressLint("SetTextI18n")
    private void setupReplayViews(View view) {
        createHideTimer(true);
        WebRtcAudioManager.initAudioMode(AudioManager.MODE_NORMAL);
        titleLayout.setVisibility(View.GONE);
        view.findViewById(R.id.stu_num_layout).setVisibility(View.GONE);
        toolsView.setVisibility(View.GONE);
        replayLayout.setVisibility(View.VISIBLE);
        replayTitleLayout = (FrameLayout) view
                .findViewById(R.id.replay_title_layout);
        replayCourseTitle = (TextView) view
                .findViewById(R.id.replay_course_title);
        replaySeekBar = (SeekBar) view
                .findViewById(R.id.replay_seekbar);
        View touchView = view.findViewById(R.id.v_seekbar_touch);
        replayPlayBox = (CheckBox) view
                .findViewById(R.id.replay_play);
        replayStopView = (ImageView) view
                .findViewById(R.id.replay_center_stop);
        replayFinishView = (TextView) view
                .findViewById(R.id.replay_finish);
        replayCenterTime = (TextView) view
                .findViewById(R.id.replay_center_time);
        replayLoadLayout = (FrameLayout) view
                .findViewById(R.id.replay_load_layout);
        replaySeekLayout = (LinearLayout) view
                .findViewById(R.id.replay_seek_layout);
        replayLoadIcon = (ImageView) view
                .findViewById(R.id.replay_center_load);
        replayTimeView = (TextView) view
                .findViewById(R.id.replay_time);
        replayTotalTimeView = (TextView) view
                .findViewById(R.id.replay_time_all);

        replayCourseTitle.setText(courseName
                + " - " + activity.getString(R.string.str_course_replay));

        touchView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean ret = false;
                Rect seekRect = new Rect();
                replaySeekBar.getHitRect(seekRect);
                if (event.getY() >= (seekRect.top - 500) && event.getY() <= (seekRect.bottom + 500)) {
                    float y = (seekRect.height() / 2) + seekRect.top;
                    float x = event.getX() - seekRect.left;
                    if (x < 0) {
                        x = 0;
                    } else if (x > seekRect.width()) {
                        x = seekRect.width();
                    }

                    MotionEvent ev = MotionEvent.obtain(event.getDownTime(),
                            event.getEventTime(),
                            event.getAction(),
                            x,
                            y,
                            event.getMetaState());

                    ret = replaySeekBar.onTouchEvent(ev);
                }
                return ret;
            }
        });
        replaySeekBar
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                            boolean fromUser) {
                        if (seeking) {
                            onSeekPreview(progress);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        if (hideTimer != null) {
                            hideTimer.cancel();
                        }
                        seeking = true;
                        replayFinishView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // The chosen percent becomes seconds and then milliseconds: 50 of a 600 s
                        // replay seeks to 300 s, which is 300000 ms, and 100 is pulled back to 599
                        // s. The bar stays disabled until onReplaySeek.
                        seeking = false;
                        if (sdk != null && totalDuration != 0) {
                            replaySeekBar.setEnabled(false);
                            seekInProgress = true;
                            int seekPosition = (seekBar.getProgress() * totalDuration) / 100;
                            if (seekPosition >= totalDuration) {
                                seekPosition = totalDuration - 1;
                            }
                            sdk.replaySeek(seekPosition * 1000);
                        }
                        resetHideTimer();
                    }
                });
        replayPlayBox
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                            boolean isChecked) {
                        // After the end with a full bar, the box is set checked again; the rest of
                        // this call still uses the isChecked value it was given.
                        if (replaySeekBar.getProgress() == 100
                                && sessionState == CLASS_STATE_END_REPLAY) {
                            replayPlayBox.setChecked(true);
                        }
                        // 播放或暂停
                        if (isChecked) {
                            replayStopView.setVisibility(View.VISIBLE);
                            resumePlayback();
                        } else {
                            replayStopView.setVisibility(View.GONE);
                            pausePlayback();
                        }
                        resetHideTimer();
                    }
                });
        // The center stop image unchecks the play box, whose listener hides the image and pauses.
        replayStopView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replayPlayBox.setChecked(false);
            }
        });
        resetHideTimer();
    }

    /**
     * Stops all players and clears every flag, map, floating tool and panel state. onReplaySeek
     * calls it with true after a seek, which keeps the live tools hidden. With false it also stops
     * the camera, reports offline status, disables the pen and sets selfUid to 0.
     */
    private void resetState(boolean isReplayResume) {
        stopAllVideos();
        leftPanelOpen = false;
        rightPanelOpen = false;
        this.recordPending = false;
        this.recordRunning = false;
        this.recordRestart = false;
        this.permissionPending = false;
        this.audioPermissionMissing = false;
        this.recordWanted = false;
        this.micOpen = false;

        onStageUsers.clear();
        allUsers.clear();
        videoPlayers.clear();
        pendingPics.clear();
        praiseCounts.clear();
        stageLayout.reset();
        courseWareView.reset(isReplayResume);
        toolsView.onEraseChanged(isReplayResume);
        releaseFloatViews();
        clearAnimations();
        loadLiveAnims();
        if (isReplayResume) {
            toolsView.setVisibility(View.GONE);
            studentNumberView.setVisibility(View.GONE);
            replayFinishView.setVisibility(View.GONE);
        } else {
            updateUserCount();
            stopLocalRecord();
            sendStatusDestroy();
            if (penHandler != null) {
                penHandler.setEnabled(false);
            }
            selfUid = 0;
        }
    }

    /**
     * Builds the 5 s timer. The replay variant hides the controls unless the replay has ended; the
     * live variant hides the title bar if it is shown.
     */
    private void createHideTimer(boolean replay) {
        hideTimer = new DelayedCallbackHandler(5000L, () -> {
            if (replay) {
                if (sessionState != CLASS_STATE_END_REPLAY) {
                    hideReplayControls();
                }
            } else {
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    titleLayout.setVisibility(View.GONE);
                    titleLayout.startAnimation(topTitleHideAnim);
                }
            }
        });
    }

    /**
     * Rearms the 5 s hide only while the replay controls are visible and the replay has not ended.
     */
    private void resetHideTimer() {
        if (replayLayout.getVisibility() == View.VISIBLE) {
            if (sessionState != CLASS_STATE_END_REPLAY) {
                if (hideTimer != null) {
                    hideTimer.schedule();
                }
            }
        }
    }

    private void cancelHideTimer() {
        if (hideTimer != null) {
            hideTimer.cancel();
            hideTimer = null;
        }
    }

    /**
     * Both calls do nothing once release has cleared the SDK.
     */
    private void pausePlayback() {
        if (sdk != null) {
            sdk.replayPause();
        }
    }

    private void resumePlayback() {
        if (sdk != null) {
            sdk.replayResume();
        }
    }

    /**
     * progress is a percent, so 25 on a 4000 s replay shows 1000 s; replays of 3600 s or more show
     * the padded form under the bar.
     */
    private void onSeekPreview(int progress) {
        if (replayTimeView != null) {
            String timeText = DateUtils.formatDuration(totalDuration * progress / 100);
            replayCenterTime.setText(timeText);
            replayCenterTime.setVisibility(View.VISIBLE);
            String againText;
            if (totalDuration >= longReplayThreshold) {
                againText = DateUtils.formatDurationPadded(totalDuration * progress / 100);
            } else {
                againText = timeText;
            }
            replayTimeView.setText(againText);
        }
    }

    /**
     * The same display as onSeekPreview, but taken from currentPosition during a drag.
     */
    private void updateProgressText() {
        if (replayTimeView != null) {
            String timeText = DateUtils.formatDuration(currentPosition);
            replayCenterTime.setText(timeText);
            replayCenterTime.setVisibility(View.VISIBLE);
            String againText;
            if (totalDuration >= longReplayThreshold) {
                againText = DateUtils.formatDurationPadded(currentPosition);
            } else {
                againText = timeText;
            }
            replayTimeView.setText(againText);
        }
    }

    /**
     * Sets only the bottom time label; the center time is left alone.
     */
    private void updateProgressLabel(int duration) {
        if (replayTimeView != null) {
            String timeText;
            if (totalDuration >= longReplayThreshold) {
                timeText = DateUtils.formatDurationPadded(duration);
            } else {
                timeText = DateUtils.formatDuration(duration);
            }
            replayTimeView.setText(timeText);
        }
    }

    /**
     * Keeps one row per replay path. The first exit inserts the position and a later exit updates
     * it. An exit after the replay ended deletes the row, so the next open starts from the
     * beginning. Errors are printed and ignored.
     */
    private void saveReplayProgress() {
        if (isReplay) {
            String path = roomConfig.replayFile;
            if (!TextUtils.isEmpty(path)) {
                try {
                    PlaybackDao dao = new PlaybackDao(activity);
                    String value = dao.getPtime(path);
                    if (value == null) {
                        dao.insertPlayback(path, "" + currentPosition);
                    } else if (sessionState == CLASS_STATE_END_REPLAY) {
                        dao.deletePlayback(path);
                    } else {
                        dao.updatePlayback(path, "" + currentPosition);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the saved second only when it lies before totalDuration, so onReplayRead must
     * already have set the duration. A stored value that does not parse falls into the catch and
     * gives null.
     */
    private Integer loadReplayProgress() {
        if (isReplay) {
            String path = roomConfig.replayFile;
            if (!TextUtils.isEmpty(path)) {
                try {
                    PlaybackDao dao = new PlaybackDao(activity);
                    String value = dao.getPtime(path);
                    if (value != null) {
                        int position = Integer.parseInt(value);
                        if (position < totalDuration) {
                            return position;
                        } else {
                            return null;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Codes without a message show no toast. With finishIfDisconnect set, the activity always
     * finishes, as after a failed enter; otherwise only codes 100 to 110 finish it.
     */
    private void showErrorForCode(int errorCode,
            boolean finishIfDisconnect) {
        String errorInfo = null;
        switch (errorCode) {
            case 100:
                errorInfo = activity.getString(R.string.error_timeout);
                break;
            case 101:
                errorInfo = activity.getString(R.string.error_invalid);
                break;
            case 102:
                errorInfo = activity.getString(R.string.error_net_exception);
                break;
            case 103:
                errorInfo = activity.getString(R.string.error_low_version);
                break;
            case 104:
                errorInfo = activity.getString(R.string.error_high_version);
                break;
            case 105:
                errorInfo = activity.getString(R.string.error_user_die);
                break;
            case 106:
                errorInfo = activity.getString(R.string.error_err_connect);
                break;
            case 107:
                errorInfo = activity.getString(R.string.error_notexist_room);
                break;
            case 108:
                errorInfo = activity.getString(R.string.error_locked);
                break;
            case 109:
                errorInfo = activity.getString(R.string.error_state);
                break;
            case 110:
                errorInfo = activity.getString(R.string.error_repeat_connect);
                break;
            case 900:
                errorInfo = activity.getString(R.string.error_permission_denied);
                break;
            case 901:
                errorInfo = activity.getString(R.string.error_invalid_param);
                break;
            case 902:
                errorInfo = activity.getString(R.string.error_forbidden);
                break;
            case 1000:
                errorInfo = activity.getString(R.string.error_unknown);
                break;
            default:
                break;
        }
        if (errorInfo != null) {
            Toast.makeText(getContext(), errorInfo, Toast.LENGTH_SHORT).show();
        }
        if (finishIfDisconnect) {
            finishActivity();
        } else {
            if (errorCode >= 100 &&
                    errorCode <= 110) {
                finishActivity();
            }
        }
    }

    /**
     * Codes 111 to 122 only show a toast.
     */
    private void showSpeakErrorForCode(int errorCode) {
        String errorInfo = null;
        switch (errorCode) {
            case 111:
                errorInfo = activity.getString(R.string.error_up_limited);
                break;
            case 112:
                errorInfo = activity.getString(R.string.error_up_locked);
                break;
            case 113:
                errorInfo = activity.getString(R.string.error_up_full);
                break;
            case 114:
                errorInfo = activity.getString(R.string.error_up_repeat);
                break;
            case 115:
                errorInfo = activity.getString(R.string.error_speak_limited);
                break;
            case 116:
                errorInfo = activity.getString(R.string.error_speak_locked);
                break;
            case 117:
                errorInfo = activity.getString(R.string.error_speak_untitled);
                break;
            case 118:
                errorInfo = activity.getString(R.string.error_speak_repeat);
                break;
            case 119:
                errorInfo = activity.getString(R.string.error_speak_full);
                break;
            case 120:
                errorInfo = activity.getString(R.string.error_speak_errstate);
                break;
            case 121:
                errorInfo = activity.getString(R.string.error_txt_limited);
                break;
            case 122:
                errorInfo = activity.getString(R.string.error_txt_locked);
                break;
            default:
                break;
        }
        if (errorInfo != null) {
            Toast.makeText(getContext(), errorInfo, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Loads the Lottie animation from its assets path; its end listener starts the second stage of
     * the praise effect.
     */
    private void initPraiseAnimation() {
        praiseAnimView.setAnimation("Animation/PraiseAnimation.json");
        praiseAnimView.addAnimatorListener(new PraiseAnimListener());
    }

    /**
     * When the Lottie animation ends, this swaps in the static icon and flies it to the praised
     * head. It prefers the point the stage reports for that uid over the coordinates passed in.
     */
    class PraiseAnimListener extends AnimatorListenerAdapter {
        PraiseAnimListener() {
            super();
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            praiseAnimView.setVisibility(View.GONE);
            praiseIconView.setVisibility(View.VISIBLE);
            Point point = stageLayout.getPraiseIconPoint(praiseUid);
            if (point != null) {
                praiseX = point.x;
                praiseY = point.y;
            }
            playPraiseFlyAnim(praiseBigView, praiseX, praiseY);
        }
    }

    /**
     * 收到赞消息后，发起点赞动画
     * @param bigHead 是否大头
     */
    public void onPraiseReceived(int uid, boolean bigHead, int viewX, int viewY) {
        PraiseInfo info = new PraiseInfo();
        info.isPriseBigView = bigHead;
        info.praiseUid = uid;
        info.praiseViewX = viewX;
        info.praiseViewY = viewY;
        praiseQueue.add(info);

        // 将要进行的是第一个动画，那么执行动画
        if (praiseQueue.size() == 1) {
            startPraiseAnim(uid, bigHead, viewX, viewY);
        }

    }

    /**
     * 点赞lottie动画开始
     */
    private void startPraiseAnim(int praiseUid,
            boolean isPriseBigView, int praiseViewX, int praiseViewY) {
        this.praiseUid = praiseUid;
        this.praiseBigView = isPriseBigView;
        this.praiseX = praiseViewX;
        this.praiseY = praiseViewY;
        praiseLayout.setVisibility(View.VISIBLE);
        praiseBg.setAlpha(0.4f);
        praiseAnimView.setVisibility(View.VISIBLE);
        if (!praiseAnimView.isAnimating()) {
            praiseAnimView.playAnimation();
        }
    }

    /**
     * Fades the icon and background, and shrinks the icon to 0.3 for a large head or 0.2
     * otherwise. It also moves the icon from the screen center to the target plus a 6 dp margin.
     * For a 1920x1080 screen with density 2 the margin is 12, so a target of (300, 200) gives a
     * move of (-648, -328).
     */
    private void playPraiseFlyAnim(boolean isPriseBigView, int praiseViewX, int praiseViewY) {
        setAlpha(praiseIconView, 1.0f, 0.0f);
        setAlpha(praiseBg, 0.4f, 0.0f);
        int screenW = getRealScreenSize().x / 2;
        int screenH = getRealScreenSize().y / 2;
        int margin = (int) (AppConfig.getInstance().getDensity() * 6.0f);
        // 如果点赞用户是大头像
        if (isPriseBigView) {
            setScale(praiseIconView, 0.3f);
        } else {
            setScale(praiseIconView, 0.2f);
        }
        setTranslate(praiseIconView, (praiseViewX + margin) - screenW,
                (margin + praiseViewY) - screenH);
    }

    /**
     * 设置平移
     */
    private void setTranslate(View view, int translationX, int translationY) {
        ObjectAnimator translationXAnim = ObjectAnimator.ofFloat(view,
                "translationX", 0, translationX);
        ObjectAnimator translationYAnim = ObjectAnimator.ofFloat(view,
                "translationY", 0, translationY);
        translationXAnim.setDuration(animDuration);
        translationYAnim.setDuration(animDuration);
        translationXAnim.start();
        translationYAnim.start();
    }

    /**
     * 设置缩放
     */
    private void setScale(View view, float scale) {
        ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(view, "scaleX", 1,
                scale);
        ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(view, "scaleY", 1,
                scale);
        scaleXAnim.setDuration(animDuration);
        scaleYAnim.setDuration(animDuration);
        scaleXAnim.start();
        scaleYAnim.start();
        scaleXAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // 点赞结束后，把动画的几个view设置为不显示
                praiseLayout.setVisibility(View.GONE);
                praiseIconView.setVisibility(View.GONE);
                // 点赞结束后，刷新一次用户
                stageLayout.refreshHeadView(praiseUid);
                refreshPraiseUi();
                praiseQueue.remove(0);
                if (praiseQueue.size() > 0) {
                    PraiseInfo info = praiseQueue.get(0);
                    startPraiseAnim(info.praiseUid,
                            info.isPriseBigView,
                            info.praiseViewX, info.praiseViewY);
                }
            }
        });

    }

    /**
     * 设置透明
     */
    private void setAlpha(View view, float start, float end) {
        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(view, "alpha",
                start, end);
        alphaAnim.setDuration(animDuration);
        alphaAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        alphaAnim.start();
    }

}
