/*
 * Draws three dots in a row that fade in one after another. An endlessly repeating 1 s animator
 * counts an integer progress from 0 to 90, and onDraw gives each dot an alpha taken from its own
 * third of that range. start restarts the animation, and stop, also run on detach, cancels it and
 * drops the animator. The view measures itself to fit exactly three dots and two gaps.
 */
package com.obbelix.pellemex.view.tools;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.obbelix.pellemex.R;

/**
 * Desc: 依次渐显的三个圆点
 */

public class LoadingDotsView extends View {

    private int range = 90;
    /**
     * Each dot fades in during its own 30-step third of the range.
     */
    private int phaseWidth = range / 3;

    private int dotRadius;
    private int dotSpacing;

    private Paint paint;
    private ValueAnimator animator;
    private int progress;

    public LoadingDotsView(Context context) {
        this(context, null);
    }

    public LoadingDotsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoadingDotsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        dotRadius = getResources().getDimensionPixelSize(R.dimen.dp_2);
        dotSpacing = getResources().getDimensionPixelSize(R.dimen.dp_4);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.parseColor("#7F899A"));
        initAnimator();
    }

    private void initAnimator() {
        animator = ValueAnimator.ofInt(0, range).setDuration(1000);
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(animation -> {
            progress = (int) animation.getAnimatedValue();
            invalidate();
        });
    }

    public void start() {
        animator.cancel();
        animator.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // For example, a 2 px radius and 4 px spacing give 3 * 4 + 2 * 4 = 20 px wide and 4 px
        // high.
        int width = dotRadius * 2 * 3 + dotSpacing * 2;
        int height = dotRadius * 2;
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int i = 0; i < 3; i++) {
            paint.setAlpha((int) (255 * dotAlpha(i)));
            // Centre x is i * (2r + spacing) + r, so each dot starts one diameter plus one gap
            // after the previous one.
            canvas.drawCircle(dotRadius * 2 * i + dotSpacing * i + dotRadius, dotRadius, dotRadius, paint);
        }
    }

    /**
     * With progress 45, dot 0 gets 45 / 30 = 1.5, clamped to 1; dot 1 gets (45 - 30) / 30 = 0.5;
     * dot 2 gets -0.5, clamped to 0. At 90 all three are fully shown, and the repeat restarts at 0
     * with all of them hidden.
     */
    private float dotAlpha(int index) {
        float alpha = 0;
        if (index == 0) {
            alpha = progress * 1f / phaseWidth;
        } else if (index == 1) {
            alpha = (progress - phaseWidth) * 1f / phaseWidth;
        } else if (index == 2) {
            alpha = (progress - phaseWidth * 2) * 1f / phaseWidth;
        }
        if (alpha < 0) {
            alpha = 0;
        } else if (alpha > 1) {
            alpha = 1;
        }
        return alpha;
    }

    @Override
    protected void onDetachedFromWindow() {
        stop();
        super.onDetachedFromWindow();
    }

    public void stop() {
        cancelAnimator();
    }

    private void cancelAnimator() {
        if (animator != null) {
            // The listeners are removed before cancel, so no further invalidate follows.
            animator.removeAllUpdateListeners();
            animator.removeAllListeners();
            animator.cancel();
            animator = null;
        }
    }
}
