/*
 * ViewPager whose finger swiping can be turned on and off, starting off. Page changes through
 * setCurrentItem still work while swiping is off. The remaining overrides only delegate.
 */
package com.obbelix.pellemex.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 可控制左右滑动开关的viewpager
 */
public class MainViewPager extends ViewPager {

    private boolean scrollEnabled = false;

    public MainViewPager(Context context) {
        super(context);
    }

    public MainViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollValue(boolean value) {
        this.scrollEnabled = value;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // When disabled, returning false here and in onInterceptTouchEvent lets touches reach the
        // child pages instead of becoming page swipes.
        if (this.scrollEnabled) {
            return super.onTouchEvent(ev);
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (this.scrollEnabled) {
            return super.onInterceptTouchEvent(ev);
        }
        return false;
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        super.setCurrentItem(item, smoothScroll);
    }

    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(item);
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);
    }
}
