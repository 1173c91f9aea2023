/*
 * Moves a view by finger within the bounds of its parent. handleTouchEvent records the raw screen
 * position and the parent size on down, and marks a drag once a move goes further than a small
 * slop from the last position. Every event then passes through moveView, which shifts the view by
 * the raw delta and clamps it to the parent. The return value tells the caller whether a drag is
 * under way, so it can consume the event. lastRawX and lastRawY are shared by both methods and
 * updated after every event.
 */
package com.obbelix.pellemex.view.tools;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.obbelix.pellemex.R;

/**
 * Desc: 触摸拖动工具类
 */

public class TouchDragHelper {

    private View view;
    /**
     * 父级View高度
     */
    private int parentHeight;
    /**
     * 父级View宽度
     */
    private int parentWidth;

    /**
     * View拖动距离
     */

    private int touchSlop;
    /**
     * 上次的触摸位置
     */
    private int lastRawX, lastRawY;
    /**
     * 是否正在拖动
     */
    private boolean dragging;

    public TouchDragHelper(View view) {
        this.view = view;
        // The slop comes from the dp_2 dimension resource, in pixels.
        touchSlop = view.getContext().getResources().getDimensionPixelSize(R.dimen.dp_2);
    }

    public boolean handleTouchEvent(MotionEvent event) {
        // Raw coordinates are screen positions, so they do not change when the view itself moves
        // under the finger.
        final int rawX = (int) event.getRawX();
        final int rawY = (int) event.getRawY();
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                view.bringToFront();
                view.setPressed(true);
                dragging = false;
                // Stops the parent from intercepting, so the following moves reach this view.
                view.getParent().requestDisallowInterceptTouchEvent(true);
                lastRawX = rawX;
                lastRawY = rawY;
                if (view.getParent() != null) {
                    ViewGroup parent = (ViewGroup) view.getParent();
                    parentHeight = parent.getHeight();
                    parentWidth = parent.getWidth();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    view.setPressed(false);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (parentHeight > 0 && parentWidth > 0) {
                    int deltaX = rawX - lastRawX;
                    int deltaY = rawY - lastRawY;
                    // For example, deltaX 3 and deltaY 4 give a distance of 5.
                    int distance = (int) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
                    // Since lastRawX and lastRawY are updated on every event, the slop is measured
                    // from the previous event, not from the down point.
                    if (distance <= touchSlop) {
                        dragging = false;
                        break;
                    } else {
                        dragging = true;
                    }
                } else {
                    dragging = false;
                    break;
                }
                break;
            default:
                break;
        }
        // Runs for every action; on down the delta is zero, so the view stays where it is.
        moveView(rawX, rawY);
        return dragging;
    }

    private void moveView(int rawX, int rawY) {
        int deltaX = rawX - lastRawX;
        int deltaY = rawY - lastRawY;
        float newX = view.getX() + deltaX;
        float newY = view.getY() + deltaY;

        // Keeps x within 0 to parentWidth - width; for example, a parent 300 wide and a view 100
        // wide turn a newX of 250 into 200.
        if (newX < 0) {
            newX = 0;
        } else if (newX > parentWidth - view.getWidth()) {
            newX = parentWidth - view.getWidth();
        }

        if (view.getY() < 0) {
            newY = 0;
        } else if (view.getY() + view.getHeight() > parentHeight) {
            newY = parentHeight - view.getHeight();
        }

        view.setX(newX);
        view.setY(newY);
        lastRawX = rawX;
        lastRawY = rawY;
    }
}
