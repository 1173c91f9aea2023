/*
 * Draws one decimal digit as a bitmap with a mirrored shadow under it, and animates each change of
 * value. setCurSecond loads the digit and shadow drawables for a new value, keeping a copy of the
 * old digit, then restarts a 150 ms animator. While the animator runs (animState 1), onDraw slides
 * the old digit down and fades it, drops the new digit in from above the view, and lifts the
 * shadow up from the bottom. At rest it draws the digit in the centred bounds with its flipped
 * shadow just below. Digit size comes from styled attributes, and onMeasure centres the digit
 * rectangle in the view. release, also run on detach, drops the animator and recycles the bitmaps,
 * and reattaching rebuilds everything from digit 0.
 */
package com.obbelix.pellemex.view.tools;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.obbelix.pellemex.R;
import com.obbelix.pellemex.resource.Styleable;
import com.obbelix.pellemex.util.BitmapUtils;
import com.obbelix.pellemex.util.DensityUtil;

/**
 * Desc: 倒计时数字
 */

public class CountDownSwitchView extends View {

    /**
     * Indexed directly by the digit, so any value passed to setCurSecond must be 0..9.
     */
    private final int[] digitResIds = {
            R.drawable.ic_black_0, R.drawable.ic_black_1, R.drawable.ic_black_2, R.drawable.ic_black_3, R.drawable.ic_black_4,
            R.drawable.ic_black_5, R.drawable.ic_black_6, R.drawable.ic_black_7, R.drawable.ic_black_8, R.drawable.ic_black_9
    };

    private final int[] shadowResIds = {
            R.drawable.ic_black_0_shadow, R.drawable.ic_black_1_shadow, R.drawable.ic_black_2_shadow,
            R.drawable.ic_black_3_shadow, R.drawable.ic_black_4_shadow, R.drawable.ic_black_5_shadow,
            R.drawable.ic_black_6_shadow, R.drawable.ic_black_7_shadow, R.drawable.ic_black_8_shadow,
            R.drawable.ic_black_9_shadow
    };

    private final int ANIMATION_DURATION = 150;
    private int measuredHeight;
    private int measuredWidth;

    // 数字的宽
    private int digitWidth;
    // 数字的高
    private int digitHeight;
    // 数字颜色
    private int digitColor;
    // 动画进度
    private float progress;

    private Bitmap currentBitmap;
    private Bitmap previousBitmap;
    private Bitmap shadowBitmap;

    private Matrix matrix;
    private Rect bounds;
    private Point center;

    private Paint paint;
    private ValueAnimator animator;
    /**
     * 1 while the animator runs and 0 otherwise, kept by the listener added in initView; onDraw
     * picks its layout from it.
     */
    private int animState;

    /**
     * Starts at -1 so the first setCurSecond(0) from initView passes the inequality check and
     * loads a bitmap.
     */
    private int curSecond = -1;
    /**
     * Stays false while the constructor runs, so the setCurSecond(0) inside initView only
     * invalidates instead of animating.
     */
    private boolean initialized;

    public CountDownSwitchView(Context context) {
        this(context, null);
    }

    public CountDownSwitchView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CountDownSwitchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(attrs);
        initView();
        initialized = true;
    }

    private void readAttributes(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, Styleable.CountDownSwitchView);
        digitColor = typedArray.getColor(R.styleable.CountDownSwitchView_digitColor, 0);
        // Defaults to an 11 dp by 18 dp digit when the layout gives no size.
        digitWidth = typedArray.getDimensionPixelSize(R.styleable.CountDownSwitchView_digitWidth, DensityUtil.dpToPx(11.0F));
        digitHeight = typedArray.getDimensionPixelSize(R.styleable.CountDownSwitchView_digitHeight, DensityUtil.dpToPx(18.0F));
        typedArray.recycle();
    }

    private void initView() {
        bounds = new Rect();
        center = new Point();
        matrix = new Matrix();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        animator = ValueAnimator.ofFloat(0f, 1f).setDuration(ANIMATION_DURATION);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(animation -> {
            progress = (Float) animation.getAnimatedValue();
            invalidate();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                animState = 1;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animState = 0;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                animState = 0;
            }
        });

        // The view starts on digit 0.
        setCurSecond(0);
    }


    public void setCurSecond(int second) {
        // Repeating the current value does nothing: no reload and no animation. This lets a caller
        // set all digits on every tick while only the changed ones move.
        if (curSecond != second) {
            curSecond = second;
            loadDigit(second);
            if (initialized) {
                startAnimation();
            } else {
                invalidate();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measuredHeight = getMeasuredHeight();
        measuredWidth = getMeasuredWidth();
        if (measuredWidth > 0 && measuredHeight > 0) {
            // For example, a 40 x 30 view with an 11 x 18 px digit gives centre (20, 15) and
            // bounds left 15, top 6, right 26, bottom 24.
            center.x = measuredWidth / 2;
            center.y = measuredHeight / 2;
            bounds.left = center.x - digitWidth / 2;
            bounds.top = center.y - digitHeight / 2;
            bounds.right = bounds.left + digitWidth;
            bounds.bottom = bounds.top + digitHeight;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (measuredWidth > 0 && measuredHeight > 0) {
            if (animState == 0) {
                if (currentBitmap != null) {
                    canvas.drawBitmap(currentBitmap, bounds.left, bounds.top, null);
                    matrix.reset();
                    // Scaling y by -1 puts the bitmap rows at y from -digitHeight to 0.
                    // Translating by bounds.bottom + digitHeight then places it upside down from
                    // bounds.bottom to bounds.bottom + digitHeight, right under the digit.
                    matrix.setScale(1f, -1f);
                    matrix.postTranslate(bounds.left, bounds.bottom + digitHeight);
                    canvas.drawBitmap(shadowBitmap, matrix, null);
                }
            } else {
                if (previousBitmap != null) {
                    // 绘制上一个数字，不透明->透明，位置 中间->底部
                    paint.reset();
                    paint.setAlpha((int) (255 - progress * 255));
                    // The top edge moves from bounds.top at progress 0 to measuredHeight at 1,
                    // just past the bottom of the view, while alpha falls from 255 to 0.
                    canvas.drawBitmap(previousBitmap, bounds.left, bounds.top + (measuredHeight - bounds.top) * progress, paint);
                }

                if (currentBitmap != null) {
                    // 绘制当前数字，位置 顶部->中间
                    canvas.drawBitmap(currentBitmap, bounds.left, (bounds.top + digitHeight) * progress - digitHeight, null);
                }

                // 绘制阴影
                if (shadowBitmap != null) {
                    matrix.reset();
                    matrix.setScale(1f, -1f);
                    // At progress 0 the flipped shadow sits just below the bottom edge of the
                    // view, and at progress 1 it reaches its resting place under the digit.
                    matrix.postTranslate(bounds.left, bounds.bottom + digitHeight + (measuredHeight - bounds.bottom) * (1 - progress));
                    canvas.drawBitmap(shadowBitmap, matrix, null);
                }
            }
        }
    }

    private void startAnimation() {
        // cancel triggers onAnimationCancel, which sets animState to 0, and start then sets it
        // back to 1, so the animation restarts cleanly.
        animator.cancel();
        animator.start();
    }

    private void loadDigit(int digit) {
        if (currentBitmap == null) {
            previousBitmap = null;
        } else {
            // The copy is taken before currentBitmap is reassigned, and only when there is a
            // current bitmap to keep.
            previousBitmap = currentBitmap.copy(currentBitmap.getConfig(), false);
        }
        currentBitmap = createBitmap(digitResIds[digit]);
        shadowBitmap = createBitmap(shadowResIds[digit]);
    }

    private Bitmap createBitmap(int resId) {
        return BitmapUtils.getBitmapFromResource(getContext(), resId, digitWidth, digitHeight);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // What release freed on detach is set up again, the view starting on digit 0 as new.
        if (animator == null) {
            // currentBitmap is cleared so loadDigit does not copy a recycled bitmap. curSecond is
            // reset so initView's setCurSecond(0) really loads digit 0.
            currentBitmap = null;
            curSecond = -1;
            initView();
            // initView creates new, zeroed bounds and center, so a fresh measure pass is needed to
            // fill them before onDraw can place the digit.
            requestLayout();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        release();
        super.onDetachedFromWindow();
    }

    /**
     * After this the animator is null, so a later setCurSecond with a new value throws
     * NullPointerException in startAnimation, until the view is attached again.
     */
    public void release() {
        cancelAnimator();
        recycleBitmaps();
    }

    private void cancelAnimator() {
        if (animator != null) {
            // Listeners are removed before cancel, so the cancel runs neither the progress update
            // nor the animState callbacks.
            animator.removeAllUpdateListeners();
            animator.removeAllListeners();
            animator.cancel();
            animator = null;
        }
    }

    /**
     * The fields keep pointing at the recycled bitmaps. onAttachedToWindow clears currentBitmap
     * before loading again.
     */
    private void recycleBitmaps() {
        recycleBitmap(currentBitmap);
        recycleBitmap(previousBitmap);
        recycleBitmap(shadowBitmap);
        System.gc();
    }

    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
