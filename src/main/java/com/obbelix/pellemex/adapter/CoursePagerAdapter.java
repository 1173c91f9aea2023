/*
 * Serves a fixed list of fragments as pager pages, one page per list element in list order.
 */
package com.obbelix.pellemex.adapter;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.obbelix.pellemex.fragment.BaseMainFragment;

import java.util.ArrayList;
import java.util.List;

public class CoursePagerAdapter extends FragmentPagerAdapter {
    private List<BaseMainFragment> fragments;

    public CoursePagerAdapter(FragmentManager fm, List<BaseMainFragment> fragments) {
        super(fm);
        // A null list becomes an empty one, so getCount returns 0 instead of failing.
        if (fragments == null) {
            this.fragments = new ArrayList<>();
        } else {
            this.fragments = fragments;
        }
    }

    @Override
    public android.support.v4.app.Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
