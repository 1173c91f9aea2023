/*
 * Shows a minutes-and-seconds countdown on four digit views inflated from a layout, plus a small
 * dot that blinks when time runs out. startCountDown runs a CountDownTimer that, on each tick,
 * splits the remaining seconds into tens and units of minutes and seconds and hands each value to
 * its digit view. On finish, or at once for zero seconds, showAlarm shows the dot, plays a sound
 * and blinks the dot. When draggable is set, touch events go first to a TouchDragHelper that moves
 * the layout within its parent. release, also run on detach, frees the player, timer, animator and
 * digit views and removes all children; reattaching builds them again.
 */
package com.obbelix.pellemex.view.tools;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.obbelix.pellemex.R;
import com.obbelix.pellemex.util.DensityUtil;

/**
 * Desc: 分秒倒计时
 */

public class CountDownTimerLayout extends FrameLayout {

    private CountDownSwitchView minuteTens;
    private CountDownSwitchView minutes;
    private CountDownSwitchView secondTens;
    private CountDownSwitchView seconds;

    private int minuteTensValue;
    private int minutesValue;
    private int secondTensValue;
    private int secondsValue;

    private ImageView dot;
    private ObjectAnimator blinkAnimator;

    private CountDownTimer timer;

    private MediaPlayer alarmPlayer;

    /**
     * Pads the timer so the first tick still reads the full count, for example 90 s runs 90200 ms
     * and the first tick gives 90.
     */
    private final int EXTRA_TIME = 200;

    private TouchDragHelper dragHelper;

    private boolean draggable;

    public CountDownTimerLayout(Context context) {
        this(context, null);
    }

    public CountDownTimerLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CountDownTimerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        dragHelper = new TouchDragHelper(this);
        setClickable(true);
        // Inflated with no parent and then added with default frame layout params.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_ms_timer, null);
        addView(view);
        minuteTens = view.findViewById(R.id.cds_minute_ten);
        minutes = view.findViewById(R.id.cds_minute);
        secondTens = view.findViewById(R.id.cds_second_ten);
        seconds = view.findViewById(R.id.cds_second);
        dot = new ImageView(getContext());
        dot.setImageResource(R.drawable.shape_circle_red_dot);
        // Places the dot in the top-right corner of the frame, offset by the dp_7 and dp_8
        // margins.
        LayoutParams params = new LayoutParams(DensityUtil.dpToPx(5.0F), getResources().getDimensionPixelSize(R.dimen.dp_5));
        params.gravity = Gravity.END | Gravity.TOP;
        params.topMargin = getResources().getDimensionPixelSize(R.dimen.dp_7);
        params.rightMargin = getResources().getDimensionPixelSize(R.dimen.dp_8);
        dot.setLayoutParams(params);
        addView(dot);
        dot.setVisibility(GONE);

        // Fades the dot's alpha from 0 to 1 over 500 ms, then repeats twice more, so it makes
        // three fade-ins over 1.5 s.
        blinkAnimator = ObjectAnimator.ofFloat(dot, "alpha", 0f, 1f);
        blinkAnimator.setRepeatCount(2);
        blinkAnimator.setRepeatMode(ObjectAnimator.RESTART);
        blinkAnimator.setDuration(500);
    }

    /**
     * 开始倒计时
     *
     * @param sec 倒计时秒数
     */
    public void startCountDown(int sec) {
        cancelTimer();
        dot.setVisibility(GONE);
        // Zero skips the timer and goes straight to the alarm.
        if (sec == 0) {
            showAlarm();
        } else {
            timer = new CountDownTimer(sec * 1000 + EXTRA_TIME, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    int currentSeconds = (int) (millisUntilFinished * 1f / 1000);
                    // Sec must stay below 6000 (99:59), since minuteTensValue above 9 has no digit
                    // drawable. For example, 754 s gives 754 / 60 / 10 = 1 ten-minutes, (754 -
                    // 600) / 60 = 2 minutes, (754 - 720) / 10 = 3 ten-seconds and 754 - 720 - 30 =
                    // 4 seconds, so the display reads 12:34.
                    minuteTensValue = currentSeconds / 60 / 10;
                    minutesValue = (currentSeconds - minuteTensValue * 10 * 60) / 60;
                    secondTensValue = (currentSeconds - (minuteTensValue * 10 + minutesValue) * 60) / 10;
                    secondsValue = currentSeconds - (minuteTensValue * 10 + minutesValue) * 60 - secondTensValue * 10;
                    minuteTens.setCurSecond(minuteTensValue);
                    minutes.setCurSecond(minutesValue);
                    secondTens.setCurSecond(secondTensValue);
                    seconds.setCurSecond(secondsValue);
                }

                @Override
                public void onFinish() {
                    // The last tick seen may leave the units digit above zero, so it is forced to
                    // 0 before the alarm.
                    if (secondsValue != 0) {
                        secondsValue = 0;
                        seconds.setCurSecond(secondsValue);
                    }
                    showAlarm();
                }
            };
            timer.start();
        }
    }

    private void showAlarm() {
        dot.setVisibility(VISIBLE);
        playAlarm();
        // Cancelling a running blink first makes start replay it from alpha 0.
        if (blinkAnimator.isRunning()) {
            blinkAnimator.cancel();
        }
        blinkAnimator.start();
        // The timer has already ended here; this only clears the reference.
        cancelTimer();
    }

    private void playAlarm() {
        // The player is created once and reused by later alarms until releasePlayer frees it.
        if (alarmPlayer == null) {
            alarmPlayer = MediaPlayer.create(getContext(), R.raw.alarm_cd);
        }
        alarmPlayer.start();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // What release removed on detach, the digits and the blink, is set up again.
        if (blinkAnimator == null) {
            initView();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        release();
        super.onDetachedFromWindow();
    }

    /**
     * Releases the child digit views and removes all children, so this layout cannot be reused
     * afterwards until it is attached again.
     */
    public void release() {
        // The digit views are released before removeAllViews detaches them from this layout.
        releasePlayer();
        cancelTimer();
        releaseBlinkAnimator();
        minuteTens.release();
        minutes.release();
        secondTens.release();
        seconds.release();
        removeAllViews();
    }

    private void releasePlayer() {
        if (alarmPlayer != null) {
            if (alarmPlayer.isPlaying()) {
                alarmPlayer.stop();
            }
            alarmPlayer.release();
            alarmPlayer = null;
        }
    }

    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void releaseBlinkAnimator() {
        if (blinkAnimator != null) {
            blinkAnimator.removeAllUpdateListeners();
            blinkAnimator.removeAllListeners();
            blinkAnimator.cancel();
            blinkAnimator = null;
        }
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (draggable) {
            // The helper returns true only while a drag is under way. Otherwise super handles the
            // event, and setClickable(true) from initView lets it take the down event so later
            // moves still arrive here.
            if (dragHelper.handleTouchEvent(event)) {
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}
