/*
 * Hosts a course session. onCreate reuses the CourseSession singleton, or builds one from the JSON
 * in the "courseParam" intent extra, then attaches this activity, hides the system bars and
 * switches audio routing. Key-up events, touches and permission results are all forwarded to the
 * session, which may consume a touch before normal dispatch. While the screen is alive, a headset
 * receiver toggles the speakerphone. applyCallAudio(true) and applyCallAudio(false) bracket the
 * activity's life, saving and then restoring music volume and speakerphone state.
 */
package com.obbelix.pellemex.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.obbelix.rtc.pellemex.Logger;
import com.obbelix.pellemex.CourseInfo;
import com.obbelix.pellemex.CourseSession;
import com.obbelix.pellemex.log.LogFileWriter;
import com.obbelix.pellemex.util.CacheCleaner;
import com.obbelix.pellemex.util.Downloader;

import org.json.JSONObject;

/**
 * 描述：进入课程页面入口
 */

public class CourseActivity extends BaseActivity {

  private final String logTag = "CourseActivity";
  private CourseSession courseSession;
  /**
   * Both defaults of 50 are overwritten by applyCallAudio(true). savedVolume is what
   * applyCallAudio(false) restores.
   */
  private int maxVolume = 50;
  private int savedVolume = 50;
  private boolean speakerphoneWasOn;
  private AudioManager audioManager;
  private BroadcastReceiver headsetReceiver =
      new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          String action = intent.getAction();
          if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
            int state = intent.getIntExtra("state", -1);
            String name = intent.getStringExtra("name");
            int microphone = intent.getIntExtra("microphone", -1);
            Logger.verbose(logTag,
                "onReceive: headset plug: flag: " + state + ", name: " + name + ", hasMic:" + microphone);
            // The "state" extra of 0 means unplugged and turns the speaker on. 1 means plugged in
            // and turns it off. Any other value, including -1 when the extra is absent, is
            // ignored.
            switch (state) {
              case 0: // 未插入
                audioManager.setSpeakerphoneOn(true);
                break;
              case 1: // 已插入
                audioManager.setSpeakerphoneOn(false);
                break;
            }
          }
        }
      };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    CacheCleaner.trimIfOverLimit();
    audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
    courseSession = CourseSession.getInstance();
    String courseParam;
    // An existing session is reused, so the intent extra is read only when none exists. A missing
    // or unparsable parameter shows a toast and finishes before any session is created.
    if (courseSession == null) {
      courseParam = getIntent().getStringExtra("courseParam");
      if (courseParam == null) {
        Toast.makeText(getApplicationContext(), "connect param is null", Toast.LENGTH_LONG).show();
        finish();
        return;
      }
      CourseInfo courseInfo = null;
      try {
        JSONObject connectParam = new JSONObject(courseParam);
        courseInfo = new CourseInfo(connectParam);
      } catch (Exception e) {
        Toast.makeText(this, "course param error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        finish();
        return;
      }
      // The session is built with the application context. This activity is attached separately
      // and detached in onDestroy.
      courseSession = CourseSession.create(getApplicationContext(), courseInfo);
    }
    courseSession.attachActivity(this);
    Downloader.getInstance();
    courseSession.loadPraiseRank();
    // 隐藏系统ui
    WindowManager.LayoutParams param = getWindow().getAttributes();
    // With immersive sticky, the status and navigation bars stay hidden, and a swipe reveals them
    // only for a moment.
    int uiOptions =
        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
    param.systemUiVisibility = uiOptions;
    getWindow().setAttributes(param);
    // 监听 插入耳机插拔
    IntentFilter filter = new IntentFilter();
    filter.addAction(Intent.ACTION_HEADSET_PLUG);
    // Paired with unregisterReceiver in onDestroy. Registration happens only after the
    // early-finish paths above; those paths still reach onDestroy, which then returns before
    // detaching and unregistering.
    registerReceiver(headsetReceiver, filter);
    // 切换媒体音量
    applyCallAudio(true);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // A null session means onCreate finished early, so nothing was attached or registered.
    if (courseSession == null) {
      return;
    }
    courseSession.detachActivity(this);
    if (LogFileWriter.peekInstance() != null) {
      LogFileWriter.peekInstance().closeCourseFile();
    }
    applyCallAudio(false);
    unregisterReceiver(headsetReceiver);
  }

  @Override
  public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {}

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    // Key-up events go to the session's handleKeyDown, whose return value decides whether the key
    // is consumed.
    return courseSession.handleKeyDown(keyCode, event);
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    // The session sees every touch first. A true result consumes it before the view tree gets it.
    return courseSession.handleMotion(ev) ? true : super.dispatchTouchEvent(ev);
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode, String[] permissions, int[] grantResults) {
    if (courseSession != null) {
      courseSession.handlePermissionResult(requestCode, permissions, grantResults);
    }
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    if (courseSession != null) courseSession.onActivityResume();
  }

  /**
   * Example: with max 15 and current 5, 5 < 7 raises the volume to 7 (15 / 2 in integer math).
   * savedVolume stays 5 and is restored on false. The speakerphone is on unless a wired headset is
   * present.
   */
  private void applyCallAudio(boolean isOn) {
    // 通话音频值设置
    if (isOn) {
      maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
      savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
      if (savedVolume < maxVolume / 2) {
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume / 2, AudioManager.FLAG_PLAY_SOUND);
      }
      speakerphoneWasOn = audioManager.isSpeakerphoneOn();
      audioManager.setSpeakerphoneOn(!audioManager.isWiredHeadsetOn());
    } else {
      audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, AudioManager.FLAG_PLAY_SOUND);
      audioManager.setSpeakerphoneOn(speakerphoneWasOn);
    }
  }
}
