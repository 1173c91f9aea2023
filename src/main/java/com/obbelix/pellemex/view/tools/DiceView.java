/*
 * Shows one die face centred in a frame and plays a roll animation that ends on a chosen point.
 * roll stores the point, disables the view, starts an animation-list drawable, then posts a
 * delayed task that stops the animation, shows the face for the stored point and re-enables the
 * view. setDefaultDicePoint shows a face with no animation. The handler, the stored point and the
 * reset task are shared by these paths, and detaching from the window removes any pending task.
 */
package com.obbelix.pellemex.view.tools;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.obbelix.pellemex.R;

/**
 * 掷骰子
 */

public class DiceView extends FrameLayout {

    /**
     * Indexed by point minus one, so point 1 maps to index 0 and point 6 to index 5.
     */
    private int[] diceFaces = {
            R.drawable.ic_dice_1,
            R.drawable.ic_dice_2,
            R.drawable.ic_dice_3,
            R.drawable.ic_dice_4,
            R.drawable.ic_dice_5,
            R.drawable.ic_dice_6
    };

    private Handler handler;

    private Runnable resetRunnable;

    private boolean draggable;
    private TouchDragHelper dragHelper;
    /**
     * Starts at 0, but the reset task is posted only by roll, which first sets it to a value from
     * 1 to 6.
     */
    private int point;

    private ImageView diceImage;

    public DiceView(Context context) {
        this(context, null);
    }

    public DiceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DiceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        dragHelper = new TouchDragHelper(this);
        setClickable(true);
        setBackgroundResource(R.drawable.selector_roll_dice_bg);
        setEnabled(true);

        diceImage = new ImageView(getContext());
        diceImage.setImageResource(R.drawable.ic_dice_1);
        // The face image is a dp_58 square centred in the frame.
        int min = getResources().getDimensionPixelSize(R.dimen.dp_58);
        LayoutParams layoutParams = new LayoutParams(min, min);
        layoutParams.gravity = Gravity.CENTER;
        diceImage.setLayoutParams(layoutParams);
        addView(diceImage);

        // Runs after the roll delay: it stops the animation if it is still running, then swaps in
        // the final face, so the roll always ends on the stored point.
        resetRunnable = () -> {
            if (diceImage.getDrawable() instanceof AnimationDrawable) {
                AnimationDrawable drawable = (AnimationDrawable) diceImage.getDrawable();
                if (drawable.isRunning()) {
                    drawable.stop();
                }
            }

            diceImage.setImageResource(diceFaces[point - 1]);

            setEnabled(true);
        };
        // The no-argument Handler binds to the looper of the thread that builds the view, so the
        // reset task runs on that thread.
        handler = new Handler();
    }

    /**
     * 设置仅掷骰子标示
     */
    public void roll(int point) {
        // Values such as 0 or 7 throw before any state changes.
        if (point <= 0 || point > 6) {
            throw new IllegalArgumentException("point is invalide");
        }
        this.point = point;
        // The view stays disabled until the reset task re-enables it, so clicks are ignored during
        // the roll.
        setEnabled(false);
        diceImage.setImageResource(R.drawable.anim_list_roll_dice);
        // The cast assumes the resource just set inflates to an AnimationDrawable; any other
        // drawable throws ClassCastException here.
        AnimationDrawable drawable = (AnimationDrawable) diceImage.getDrawable();
        drawable.start();

        // A second roll before this fires posts another copy; both read the latest point, so the
        // newest value is what ends up shown.
        handler.postDelayed(resetRunnable, 960);
    }

    /**
     * 不掷骰子，仅显示点数
     */
    public void setDefaultDicePoint(int point) {
        if (point <= 0 || point > 6) {
            throw new IllegalArgumentException("point is invalide");
        }
        this.point = point;
        diceImage.setImageResource(diceFaces[point - 1]);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removes a pending reset so it cannot change the image after detach.
        cancelCallbacks();
        super.onDetachedFromWindow();
    }

    public void cancelCallbacks() {
        if (handler != null) {
            handler.removeCallbacks(resetRunnable);
        }
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When dragging is on and the helper consumes the event, normal press and click handling
        // is skipped; otherwise the frame handles the touch as usual.
        return (draggable && dragHelper.handleTouchEvent(event)) || super.onTouchEvent(event);

    }
}
