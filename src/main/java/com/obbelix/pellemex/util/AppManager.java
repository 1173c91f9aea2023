package com.obbelix.pellemex.util;

import android.content.Context;

/**
 * Process-wide holder of the application context, set once from YKApplication.onCreate.
 */
public class AppManager {
    /**
     * Created eagerly at class load, so getInstance never returns null. context stays null until
     * init runs.
     */
    private static final AppManager instance = new AppManager();
    private Context context;

    public static AppManager getInstance() {
        return instance;
    }

    /**
     * Keeps the application context, so no Activity is held.
     */
    public void init(Context context) {
        this.context = context.getApplicationContext();
    }
}
