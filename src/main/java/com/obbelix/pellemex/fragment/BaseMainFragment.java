/*
 * Abstract base for fragments hosted by MainActivity: onAttach casts the host, failing with
 * ClassCastException for any other activity, and subclasses supply loadData.
 */
package com.obbelix.pellemex.fragment;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.obbelix.pellemex.activity.MainActivity;

public abstract class BaseMainFragment extends Fragment {
    protected MainActivity mainActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mainActivity = (MainActivity) activity;
    }

    public abstract void loadData();
}
