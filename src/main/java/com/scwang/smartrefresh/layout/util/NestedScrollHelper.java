/*
 * When the content view is a CoordinatorLayout, turns off nested scrolling on the kernel's refresh
 * layout and attaches an offset listener to each AppBarLayout among its direct children. Other
 * content is left alone. Any Throwable is printed and swallowed.
 */
package com.scwang.smartrefresh.layout.util;

import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.view.View;
import android.view.ViewGroup;

import com.scwang.smart.refresh.layout.api.RefreshKernel;
import com.scwang.smartrefresh.layout.listener.ContentScrollListener;

/**
 * 嵌套滚动帮助类
 */

public class NestedScrollHelper {
    public static void addAppBarListeners(View content, RefreshKernel kernel, ContentScrollListener listener) {
        try {
            if (content instanceof CoordinatorLayout) {
                kernel.getRefreshLayout().setEnableNestedScroll(false);
                addAppBarListeners((ViewGroup) content, listener);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private static void addAppBarListeners(ViewGroup group, final ContentScrollListener listener) {
        // Only direct children are checked, from last to first, so an AppBarLayout deeper in the
        // tree is not found.
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
            View child = group.getChildAt(i);
            if (child instanceof AppBarLayout) {
                ((AppBarLayout) child).addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
                    @Override
                    public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
                    }
                });
            }
        }
    }
}
