/*
 * Draws a level meter by taking the view's background drawable and showing only its bottom part,
 * in proportion to a 0..100 level set through setLevel.
 */
package com.obbelix.pellemex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

/**
 * 显示音量等级的view
 */
public class AudioLevelView extends View {

    private int level;
    private Drawable levelBackground;
    private Rect clipBounds = new Rect();

    public AudioLevelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        extractBackground();
    }

    private void extractBackground() {
        // The XML background is taken over and removed so the view doesn't draw it at full size;
        // without one, nothing is ever drawn.
        final Drawable bg = getBackground();
        if (null != bg) {
            levelBackground = bg;
            this.setBackground(null);
        }
    }

    /**
     * Clamps the level to 0..100 and makes the view visible. Off the UI thread the visibility is
     * posted, and postInvalidate lets this be called from any thread.
     */
    public void setLevel(int level) {
        if (level > 100) {
            level = 100;
        } else if (level < 0) {
            level = 0;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            this.setVisibility(VISIBLE);
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    setVisibility(VISIBLE);
                }
            });
        }
        this.level = level;
        postInvalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (null != levelBackground) {
            // The drawable covers the whole view, and onDraw clips it.
            levelBackground.setBounds(new Rect(0, 0, w, h));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getHeight() <= 0 || null == levelBackground) {
            return;
        }
        // For example, height 200 and level 30 give a top of 140, so rows 140 to 200 (the bottom
        // 30 percent) are drawn.
        int levelBarHeight = getHeight() * (100 - level) / 100;
        clipBounds.set(0, levelBarHeight, getWidth(), getHeight());
        canvas.clipRect(clipBounds);
        levelBackground.draw(canvas);
    }
}
