/*
 * Shows a three-step countdown picture that swaps as each second passes. startCountDown runs a
 * CountDownTimer whose onTick turns the remaining whole seconds into one of three drawables
 * through loadAnswer, then restarts a short animator that moves progress from 0 to 1. onDraw uses
 * progress to shrink and fade out the previous bitmap while the new one shrinks from 1.5 times its
 * size down to normal and fades in. The view measures itself at 1.5 times the source size, or
 * works out the source size from the measured size when none was given, so the enlarged new
 * picture fits. release, also run on detach, cancels the timer and animator and recycles both
 * bitmaps.
 */
package com.obbelix.pellemex.view.tools;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.obbelix.pellemex.R;
import com.obbelix.pellemex.util.BitmapUtils;

/**
 * Desc: 倒计时答案展示
 */

public class CountDownAnswerView extends View {

    private int sourceWidth;
    private int sourceHeight;

    private Bitmap previousBitmap;
    private Bitmap currentBitmap;

    /**
     * Indexed by sec - 1, so only the remaining seconds 3, 2 and 1 have a picture.
     */
    private int[] answerResIds = {
            R.drawable.ic_cd_answer_1,
            R.drawable.ic_cd_answer_2,
            R.drawable.ic_cd_answer_3
    };

    private Matrix matrix;
    private Paint paint;

    private final int ANIMATION_DURATION = 250;
    /**
     * With the extra 350 ms, millisUntilFinished / 1000 still gives the full count on the first
     * tick (3350 ms gives 3 for sec = 3), and each later value arrives early enough for its 250 ms
     * animation to run before the timer ends.
     */
    private final int EXTRA_TIME = ANIMATION_DURATION + 100;
    private int measuredHeight;
    private int measuredWidth;
    private float progress;
    private ValueAnimator animator;
    private CountDownTimer countDownTimer;

    /**
     * Sets the source bitmap size in px after this(context) has already run initView; onMeasure
     * and createBitmap read these values.
     */
    public CountDownAnswerView(Context context, int width, int height) {
        this(context);
        this.sourceWidth = width;
        this.sourceHeight = height;
    }

    public CountDownAnswerView(Context context) {
        this(context, null);
    }

    public CountDownAnswerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public CountDownAnswerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }


    private void initView() {
        matrix = new Matrix();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        animator = ValueAnimator.ofFloat(0f, 1f).setDuration(ANIMATION_DURATION);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(animation -> {
            progress = (float) animation.getAnimatedValue();
            invalidate();
        });
    }

    public void startCountDown(int sec, final OnFinishListener listener) {
        cancelCountDown();
        countDownTimer = new CountDownTimer(sec * 1000 + EXTRA_TIME, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Truncates toward zero, so 2349 ms gives 2 and anything under 1000 ms gives 0.
                int currentSeconds = (int) (millisUntilFinished * 1f / 1000);
                loadAnswer(currentSeconds);
                startAnimation();
            }

            @Override
            public void onFinish() {
                if (listener != null) {
                    listener.onFinish();
                }
            }
        };
        countDownTimer.start();
    }

    public interface OnFinishListener {
        void onFinish();
    }

    /**
     * Copies the current picture into previous before replacing it, so onDraw can fade the old one
     * out. A second outside 1..3, such as 0 on a late tick, leaves current null so only the old
     * picture fades away.
     */
    private void loadAnswer(int sec) {
        if (currentBitmap == null) {
            previousBitmap = null;
        } else {
            previousBitmap = currentBitmap.copy(currentBitmap.getConfig(), false);
        }
        if (sec > 0 && sec <= 3) {
            currentBitmap = createBitmap(answerResIds[sec - 1]);
        } else {
            currentBitmap = null;
        }
    }

    private Bitmap createBitmap(int resId) {
        return BitmapUtils.getBitmapFromResource(getContext(), resId, sourceWidth, sourceHeight);
    }

    private void startAnimation() {
        // Cancelling first makes every tick restart progress from 0, even if the last animation is
        // still running.
        animator.cancel();
        animator.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (sourceHeight > 0 && sourceWidth > 0) {
            // The 1.5 factor matches the largest scale onDraw applies to the new bitmap, so it
            // never overflows the view.
            measuredWidth = (int) (sourceWidth * 1.5);
            measuredHeight = (int) (sourceHeight * 1.5);
            measuredWidth = resolveSize(measuredWidth, widthMeasureSpec);
            measuredHeight = resolveSize(measuredHeight, heightMeasureSpec);
            setMeasuredDimension(measuredWidth, measuredHeight);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            measuredWidth = getMeasuredWidth();
            measuredHeight = getMeasuredHeight();
            // For example, a measured size of 150 x 90 gives a source size of 100 x 60.
            sourceWidth = (int) (measuredWidth / 1.5f);
            sourceHeight = (int) (measuredHeight / 1.5f);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn before the first measure pass has set these sizes.
        if (measuredWidth > 0 && measuredHeight > 0) {
            if (previousBitmap != null) {
                paint.reset();
                paint.setAlpha((int) (255 - progress * 255));
                matrix.reset();
                // The translate centres the source-sized bitmap, and the scale about the view
                // centre shrinks it from full size at progress 0 to nothing at 1, while alpha
                // falls from 255 to 0; at progress 0.5 it is half size with alpha 127.
                matrix.setTranslate(measuredWidth / 2 - sourceWidth / 2, measuredHeight / 2 - sourceHeight / 2);
                matrix.postScale(1 - progress, 1 - progress, measuredWidth / 2, measuredHeight / 2);
                canvas.drawBitmap(previousBitmap, matrix, paint);
            }

            if (currentBitmap != null) {
                paint.reset();
                paint.setAlpha((int) (progress * 255));
                matrix.reset();
                matrix.setTranslate(measuredWidth / 2 - sourceWidth / 2, measuredHeight / 2 - sourceHeight / 2);
                // The scale runs from 1.5 at progress 0 down to 1 at progress 1, so at 0.5 the new
                // picture is 1.25 times its size with alpha 127.
                matrix.postScale(1 + 0.5f * (1 - progress), 1 + 0.5f * (1 - progress), measuredWidth / 2, measuredHeight / 2);
                canvas.drawBitmap(currentBitmap, matrix, paint);

            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The animator that release dropped on detach is set up again.
        if (animator == null) {
            initView();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        release();
        super.onDetachedFromWindow();
    }

    /**
     * Order matters: the timer is stopped first so no tick can load or animate a bitmap after it
     * has been recycled.
     */
    public void release() {
        cancelCountDown();
        cancelAnimator();
        recycleBitmaps();
    }

    private void recycleBitmaps() {
        recycleBitmap(currentBitmap);
        recycleBitmap(previousBitmap);
        // Clearing the fields makes a later loadAnswer start with no previous picture instead of
        // copying a recycled bitmap.
        currentBitmap = null;
        previousBitmap = null;
        System.gc();
    }

    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    private void cancelCountDown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    private void cancelAnimator() {
        if (animator != null) {
            animator.cancel();
            // A null animator is what onAttachedToWindow checks to build a new one.
            animator = null;
        }
    }
}
