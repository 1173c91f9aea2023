/*
 * Hosts the signed-in home screen: three tabs for courses, history and settings, with a ViewPager
 * and a RadioGroup kept in step through currentTab. onCreate sends users without a uid to SMS
 * login. Otherwise it starts the web-server connection and pending log uploads on worker threads,
 * and opens CourseActivity on top when a course session already exists. A receiver registered in
 * setupPagerAndTabs turns app broadcasts into fragment updates, log uploads or logout, and
 * onDestroy unregisters it. Swipes, tab clicks and course intents that switch tabs each call
 * loadData on the fragment then shown.
 */
package com.obbelix.pellemex.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.reliable.ReliableApi;
import com.obbelix.rtc.pellemex.Logger;
import com.obbelix.pellemex.CourseSession;
import com.obbelix.pellemex.R;
import com.obbelix.pellemex.YKApplication;
import com.obbelix.pellemex.adapter.CoursePagerAdapter;
import com.obbelix.pellemex.fragment.BaseMainFragment;
import com.obbelix.pellemex.fragment.CourseFragment;
import com.obbelix.pellemex.fragment.HistoryFragment;
import com.obbelix.pellemex.fragment.SettingFragment;
import com.obbelix.pellemex.log.LogUploader;
import com.obbelix.pellemex.pen2.AppContextHolder;
import com.obbelix.pellemex.thread.ThreadUtils;
import com.obbelix.pellemex.util.AppConfig;
import com.obbelix.pellemex.util.StatusBarUtil;
import com.obbelix.pellemex.view.MainViewPager;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends FragmentActivity implements View.OnClickListener {
  private final String TAG = "MainActivity";
  private MainViewPager viewPager;
  private RadioGroup tabGroup;
  private List<BaseMainFragment> fragments;
  /**
   * Tab indices match the order in which fragments are added to the list and to the pager.
   */
  private final int TAB_COURSE = 0;
  private final int TAB_PLAYBACK = 1;
  private final int TAB_SETTING = 2;
  /**
   * Index of the page shown. It is compared before switching, so a click on the current tab does
   * not reload it.
   */
  private int currentTab;
  private CourseFragment courseFragment;
  private HistoryFragment playbackFragment;
  private SettingFragment settingFragment;
  private CourseSession mPellemexSession;
  private IntentFilter filter;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // No uid means no signed-in user, so nothing below runs, including receiver registration.
    if (AppConfig.getInstance().getUid() == null) {
      startActivity(new Intent(this, SmsLoginActivity.class));
      finish();
    } else {
      StatusBarUtil.setStatusBarColor(this, R.color.white);
      StatusBarUtil.setStatusBarDarkMode(this, true);
      warmUpApp();
      mPellemexSession = CourseSession.getInstance();
      Logger.verbose(TAG, "yttest main pellemexSession:" + mPellemexSession);
      setContentView(R.layout.activity_main);
      initViews();
      setupPagerAndTabs();
      if (null != mPellemexSession) {
        startActivity(new Intent(this, CourseActivity.class));
      }
      // The holder is initialised only once; later launches reuse the context already set.
      if (AppContextHolder.getContext() == null) {
        AppContextHolder.init(this);
      }
      // Uploads run in order: expired course files, then pending files, then old logs. All three
      // are skipped when peekInstance returns null.
      ThreadUtils.execute(new Runnable() {
        @Override
        public void run() {
          final LogUploader logUploader=LogUploader.peekInstance();
          Logger.verbose(TAG, "yttest main uploadLog:"+logUploader);
          if (logUploader!=null){
            logUploader.uploadExpiredCourses();
            logUploader.uploadPendingFiles();
            logUploader.uploadOldLogs();
          }
        }
      });
    }
  }

  private void warmUpApp() {
    ThreadUtils.execute(new Runnable() {
      @Override
      public void run() {
        YKApplication.getInstance().connectWebServer();
      }
    });
  }

  private void initViews() {
    tabGroup = findViewById(R.id.main_radiogroup);
    viewPager = findViewById(R.id.main_viewpager);
    applyFitsSystemWindows();
  }

  private void setupPagerAndTabs() {
    // With three pages, a limit of 3 keeps every fragment alive, so switching tabs does not
    // recreate them.
    viewPager.setOffscreenPageLimit(3);
    fragments = new ArrayList<>();
    courseFragment = new CourseFragment();
    playbackFragment = new HistoryFragment();
    settingFragment = new SettingFragment();
    fragments.add(courseFragment);
    fragments.add(playbackFragment);
    fragments.add(settingFragment);
    CoursePagerAdapter pagerAdapter = new CoursePagerAdapter(getSupportFragmentManager(), fragments);
    viewPager.setAdapter(pagerAdapter);
    viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

      }

      // Swipes land here: the radio button is checked to match the page, and the newly shown
      // fragment loads its data.
      @Override
      public void onPageSelected(int position) {
        switch (position) {
          case TAB_COURSE:
            tabGroup.check(R.id.main_course_tab);
            break;
          case TAB_PLAYBACK:
            tabGroup.check(R.id.main_playback_tab);
            break;
          case TAB_SETTING:
            tabGroup.check(R.id.main_setting_tab);
            break;
        }
        currentTab = position;
        fragments.get(currentTab).loadData();
      }

      @Override
      public void onPageScrollStateChanged(int state) {

      }
    });
    viewPager.setScrollValue(true);
    // Starts on the course tab, matching the pager's first page.
    tabGroup.check(R.id.main_course_tab);

    findViewById(R.id.main_course_tab).setOnClickListener(this);
    findViewById(R.id.main_playback_tab).setOnClickListener(this);
    findViewById(R.id.main_setting_tab).setOnClickListener(this);

    // handleBroadcast matches these action names; an action added here needs a case there.
    filter = new IntentFilter();
    filter.addAction("AddCourse");
    filter.addAction("UpdateCourse");
    filter.addAction("DeleteCourse");
    filter.addAction("OverCourse");
    filter.addAction("AlmostStart");
    filter.addAction("Started");
    filter.addAction("FinishActivity");
    filter.addAction("ReConnectServer");
    filter.addAction("NetWorkState");
    filter.addAction("TokenInvalid");
    // On API 33 and above the receiver is registered as not exported, so only broadcasts from this
    // app reach it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(actionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      registerReceiver(actionReceiver, filter);
    }
  }

  @Override
  public void onClick(View v) {
    // Each case switches the pager without animation and loads the fragment; the currentTab check
    // skips the work when that tab is already shown.
    switch (v.getId()) {
      case R.id.main_course_tab:
        if (currentTab != TAB_COURSE) {
          currentTab = TAB_COURSE;
          viewPager.setCurrentItem(currentTab, false);
          fragments.get(currentTab).loadData();
        }
        break;
      case R.id.main_playback_tab:
        if (currentTab != TAB_PLAYBACK) {
          currentTab = TAB_PLAYBACK;
          viewPager.setCurrentItem(currentTab, false);
          fragments.get(currentTab).loadData();
        }
        break;
      case R.id.main_setting_tab:
        if (currentTab != TAB_SETTING) {
          currentTab = TAB_SETTING;
          viewPager.setCurrentItem(currentTab, false);
          fragments.get(currentTab).loadData();
        }
        break;
      default:
        break;
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // A courseid extra brings the course tab to the front; intents without it change nothing.
    String courseId = intent.getStringExtra("courseid");
    Logger.verbose(TAG, "onNewIntent courseId:" + courseId);
    if (courseId != null) {
      tabGroup.check(R.id.main_course_tab);
      if (currentTab != TAB_COURSE) {
        currentTab = TAB_COURSE;
        viewPager.setCurrentItem(currentTab, false);
        fragments.get(currentTab).loadData();
      }
    }
  }

  private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, final Intent intent) {
      handleBroadcast(intent);
    }
  };

  /**
   * Extras are read up front and the work runs on the UI thread. Nothing happens if the course or
   * history fragment is missing. CourseFlag defaults to 0 when absent.
   */
  private void handleBroadcast(final Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      final String courseId = intent.getStringExtra("courseid");
      final String jsontxt = intent.getStringExtra("jsontxt");
      final int courseFlag = intent.getIntExtra("CourseFlag", 0);
      if (action != null) {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            if (courseFragment == null || playbackFragment == null) return;
            switch (action) {
              case "AddCourse":
                courseFragment.onRoomChanged(jsontxt);
                break;
              case "UpdateCourse":
                courseFragment.updateCourse(jsontxt);
                break;
              case "DeleteCourse":
                courseFragment.removeCourse(courseId);
                break;
              case "OverCourse":
                // An end time of 0 means none is known, and no file is uploaded. Otherwise the
                // name is built from id and end time: id "42" and end time 1234 give
                // "course_42_1234.txt". The course then leaves the list and history reloads.
                long roomEndTime = courseFragment.getCourseEndTime(courseId);
                if (0 != roomEndTime) {
                  LogUploader.getInstance(MainActivity.this).uploadCourseFile("course_" + courseId + "_" + roomEndTime + ".txt");
                }
                courseFragment.onCourseDeleted(courseId);
                playbackFragment.reload();
                break;
              case "FinishActivity":
                // A forced logout also releases any active course session before returning to
                // login.
                Toast.makeText(MainActivity.this, getString(R.string.str_logout_force), Toast.LENGTH_SHORT).show();
                if (null != CourseSession.getInstance()) {
                  CourseSession.getInstance().release();
                }
                logout();
                break;
              case "AlmostStart":
                courseFragment.updateCourseStatus(courseId, courseFlag);
                break;
              case "Started":
                courseFragment.updateCourseStatus(courseId, courseFlag);
                break;
              case "ReConnectServer":
                courseFragment.loadCourseList();
                playbackFragment.reload();
                break;
              case "NetWorkState":
                final boolean value = intent.getBooleanExtra("value", false);
                courseFragment.setNetworkAvailable(value);
                playbackFragment.showNetworkState(value);
                break;
              case "TokenInvalid":
                // An invalid token closes all tracked activities before logout opens SMS login.
                YKApplication.getInstance().finishActivities();
                logout();
                break;
            }
          }
        });
      }
    }
  }


  /**
   * Forwards permission results to the settings fragment, the only fragment this activity passes
   * them to.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (settingFragment != null) {
      settingFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  /**
   * Pads the first child of the content view for system windows on API 23 and above; initViews
   * calls it after setContentView, when that child exists.
   */
  protected void applyFitsSystemWindows() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      ViewGroup contentFrameLayout = findViewById(android.R.id.content);
      View parentView = contentFrameLayout.getChildAt(0);
      if (parentView != null) {
        parentView.setFitsSystemWindows(true);
      }
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    Logger.verbose(TAG, "mainactivity onDestroy");
    // The ReliableApi native call is made on every destroy, including after the redirect in
    // onCreate.
    ReliableApi.jni_reliable_destroy();
    try {
      // When onCreate redirected to SMS login, the receiver was never registered and this throws;
      // that expected message is not logged.
      unregisterReceiver(actionReceiver);
    } catch (IllegalArgumentException e) {
      if (!e.getMessage().contains("Receiver not registered")) {
        Logger.error(TAG, "onDestroy receiver error ");
      }
    }
  }

  /**
   * Clears both auto-login flags and the stored user info so LoginActivity will not sign in
   * automatically on the next launch, then opens SMS login and finishes this activity.
   */
  public void logout() {
    Logger.verbose(TAG, "mainactivity logout");
    YKApplication.getInstance().putBoolean("auto_login_qa", false);
    YKApplication.getInstance().putBoolean("auto_login", false);
    AppConfig.getInstance().clearUserInfo();
    startActivity(new Intent(this, SmsLoginActivity.class));
    finish();
  }
}
