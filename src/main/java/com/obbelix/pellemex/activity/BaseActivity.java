/*
 * Registers each activity that extends it with the YKApplication instance when it is created, and
 * unregisters it when it is destroyed, so subclasses get this tracking by calling through to
 * super.
 */
package com.obbelix.pellemex.activity;

import android.app.Activity;
import android.os.Bundle;

import com.obbelix.pellemex.YKApplication;

public class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        YKApplication.getInstance().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        YKApplication.getInstance().removeActivity(this);
    }
}
