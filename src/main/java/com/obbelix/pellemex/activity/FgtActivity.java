/*
 * Hosts one fragment, chosen by an integer id carried in the launching intent. The two static
 * helpers build that intent: start launches from any context and can pass an arguments bundle,
 * while startForResult launches from a fragment so that the result comes back to that fragment.
 * onCreate registers the activity with the application instance, styles the status bar, and on a
 * fresh create asks FragmentFactory for the fragment and adds it to fragment_container. onDestroy
 * removes the activity from the application instance again.
 */
package com.obbelix.pellemex.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

import com.obbelix.pellemex.R;
import com.obbelix.pellemex.YKApplication;
import com.obbelix.pellemex.util.StatusBarUtil;
import com.obbelix.pellemex.fragment2.FragmentFactory;

/**
 * 只加载一个 fragment 的 activity
 */
public class FgtActivity extends FragmentActivity {

    /**
     * No "arguments" extra is set here, so onCreate always takes the newFragment branch; the
     * result is delivered to the given fragment's onActivityResult with requestCode.
     */
    public static void startForResult(Fragment fragment, int fragmentId, int requestCode) {
        Intent intent = new Intent(fragment.getActivity(), FgtActivity.class);
        intent.putExtra("fragmentId", fragmentId);
        fragment.startActivityForResult(intent, requestCode);
    }

    public static void start(Context c, int fragmentId, Bundle args) {
        Intent intent = new Intent(c, FgtActivity.class);
        intent.putExtra("fragmentId", fragmentId);
        intent.putExtra("arguments", args);
        c.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        YKApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_container);
        StatusBarUtil.setStatusBarColor(this, R.color.white);
        StatusBarUtil.setStatusBarDarkMode(this, true);
        adjustContentFit();
        // The fragment is added on the first create only; after a configuration change or a
        // restore from saved state the fragment manager has brought it back.
        if (savedInstanceState != null) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // A missing id is read as 0; what that id produces is decided by FragmentFactory.
        int fragmentId = getIntent().getIntExtra("fragmentId", 0);
        Bundle args = getIntent().getBundleExtra("arguments");
        if (args == null) {
            transaction.add(R.id.fragment_container, FragmentFactory.newFragment(fragmentId));
        } else {
            transaction.add(R.id.fragment_container, FragmentFactory.newFragmentWithArgs(fragmentId, args));
        }
        transaction.commit();
    }

    protected void adjustContentFit() {
        if (Build.VERSION.SDK_INT >= 23) {
            // On API 23 and above, the first child of the content frame is the inflated layout
            // root, and it is set to fit system windows. This must run after setContentView, or
            // the frame has no child and the null check skips it.
            View rootView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
            if (rootView != null) {
                rootView.setFitsSystemWindows(true);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with addActivity in onCreate so the application instance does not keep a finished
        // activity.
        YKApplication.getInstance().removeActivity(this);
    }
}
