/*
 * Application object that stores itself in a static field when constructed, so getInstance works
 * anywhere once the process has created it. onCreate sets up the AppConfig and AppManager
 * singletons, loads one class early and starts YkService. It keeps the activities passed to
 * addActivity for finishActivities, wraps PrefsManager for typed preference access, and runs the
 * native reliable connection setup in connectWebServer, which can retry through a static
 * main-thread handler.
 */
package com.obbelix.pellemex;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.reliable.ReliableApi;
import com.obbelix.rtc.pellemex.Logger;
import com.obbelix.pellemex.util.AppConfig;
import com.obbelix.pellemex.util.AppManager;
import com.obbelix.pellemex.util.PrefsManager;

import java.util.LinkedList;
import java.util.List;

public class YKApplication extends Application {
	/**
	 * finishActivities calls finish on each entry but does not clear the list itself.
	 */
	private List<Activity> activities = new LinkedList<Activity>();
    private final String TAG = "YKApplication";
    private static YKApplication instance;

    public static YKApplication getInstance(){
        return instance;
    }

    public YKApplication() {
    	instance = this;
    }

    @Override
	public void onCreate() {
		super.onCreate();
        Logger.verbose(TAG, "onCreate() " + this);

        // preload classes
        preloadClasses();

        AppConfig.getInstance(this);
		AppManager.getInstance().init(this);
		try {
			Intent intent = new Intent(this, YkService.class);
			startService(intent);
		} catch (Exception e) {
            Logger.verbose(TAG, "start service error " + e.getMessage());
        }
	}

    private void preloadClasses() {
        try {
            // Class.forName also runs the class's static initializers now rather than on first
            // use.
            Class.forName("com.obbelix.pellemex.j.z");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void addActivity(Activity activity) {
		activities.add(activity);
	}

	public void removeActivity(Activity activity) {
		activities.remove(activity);
	}

	public void finishActivities() {
		try {
			for (Activity activity : activities)
				if (null != activity)
					activity.finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean getBoolean(String key, boolean defValue) {
		return PrefsManager.getInstance(instance).getBoolean(key, defValue);
	}

	public int getInt(String key, int defValue) {
		return PrefsManager.getInstance(instance).getInt(key, defValue);
	}

	public long getLong(String key, long defValue) {
		return PrefsManager.getInstance(instance).getLong(key, defValue);
	}

	public void putLong(String key, long value) {
		PrefsManager.getInstance(instance).putLong(key, value);
	}

	public void putBoolean(String key, boolean value) {
		PrefsManager.getInstance(instance).putBoolean(key, value);
	}

	public void putInt(String key, int value) {
		PrefsManager.getInstance(instance).putInt(key, value);
	}

    private static Handler handler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // What 1 is the delayed retry posted by connectWebServer; it reconnects only while a
            // uid is still set, so clearing the uid ends the retry loop.
            if (msg.what == 1) {
                if (AppConfig.getInstance().getUid() != null)
                    YKApplication.getInstance().connectWebServer();
            }
        }
    };

    public void connectWebServer() {
        int result = -1;
        // Indices 0 to 2 each pick a fixed host on port 9669; any other index leaves result at -1,
        // which counts as a failure and is not retried.
        switch(AppConfig.getInstance().getServerIndex()){
            case 0:
                result = ReliableApi.jni_reliable_init("172.16.31.203", 9669);
                break;
            case 1:
                result = ReliableApi.jni_reliable_init("primary-host.example", 9669);
                break;
            case 2:
                result = ReliableApi.jni_reliable_init("secondary-host.example", 9669);
                break;
            default:
                result = -1;
                break;
        }
        Logger.verbose(TAG, "jni reliable connectWebServer: " + AppConfig.getInstance().getServerIndex());
        if (result != 0) {
            ReliableApi.jni_reliable_destroy();
            Logger.verbose(TAG, "jni reliable init failed: " + result);
            // Only -2 with a known uid schedules another attempt 2000 ms later, and the handler
            // calls this method again, so attempts repeat every 2 s until the result is something
            // other than -2 or the uid is gone.
            if (result == -2 && AppConfig.getInstance().getUid() != null) {
                handler.sendEmptyMessageDelayed(1, 2000);
            }
        }
    }

}
