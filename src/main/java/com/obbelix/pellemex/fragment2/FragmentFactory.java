/*
 * Maps an integer id to a new fragment: 1 to SearchCourseFragment, 2 to CourseIdPlaybackFragment,
 * 3 to H5Fragment, and any other id to null.
 */
package com.obbelix.pellemex.fragment2;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.obbelix.pellemex.fragment.CourseIdPlaybackFragment;
import com.obbelix.pellemex.fragment.H5Fragment;
import com.obbelix.pellemex.fragment.SearchCourseFragment;

public class FragmentFactory {

    public static Fragment newFragment(int id) {
        // Only newFragment rejects 0; newFragmentWithArgs(0, args) returns null like any other
        // unknown id.
        if (id == 0) {
            throw new IllegalArgumentException("fragmentId is 0");
        }
        return newFragmentWithArgs(id, null);
    }

    public static Fragment newFragmentWithArgs(int id, Bundle args) {
        Fragment fragment = null;
        switch (id) {
            case 1:
                fragment = new SearchCourseFragment();
                break;
            case 2:
                fragment = new CourseIdPlaybackFragment();
                break;
            case 3:
                fragment = new H5Fragment();
                break;
        }

        // Arguments are set only on a created fragment, so newFragment leaves them null.
        if (fragment != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }
}
