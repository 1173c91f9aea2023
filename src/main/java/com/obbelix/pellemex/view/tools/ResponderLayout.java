/*
 * Builds a quick-answer button that moves through a countdown, a tap prompt, a waiting indicator
 * and finally an answer. configure sets the flags that restart then reads: restart clears every
 * child, sets the background and enabled state from the interactive flag, and adds a countdown
 * view whose completion enables the frame and, for a non-interactive instance, adds a pulsing
 * prompt. A tap before an answer disables the frame, swaps the prompt for the waiting indicator
 * and calls the listener, and showAnswer replaces both with the result text. stop or detaching
 * from the window clears all of these views.
 */
package com.obbelix.pellemex.view.tools;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbelix.pellemex.R;

public class ResponderLayout extends FrameLayout {

    /**
     * 倒计时秒数
     */
    private int countdownSeconds = 3;

    private CountDownAnswerView countdownView;

    private CountDownTimer countDownTimer;

    /**
     * 抢答view
     */
    private TextView responderText;

    /**
     * 是否已作答
     */
    private boolean answered;


    private LinearLayout waitingLayout;

    /**
     * 能否拖动
     */
    private boolean draggable;

    private TouchDragHelper dragHelper;

    /**
     * Set from isHost; when true the prompt, waiting and result views are never added, and at
     * reset the frame is enabled with the pressable background, while when false it starts
     * disabled with the plain background.
     */
    private boolean interactive;

    private AnswerListener answerListener;


    /**
     * Called from the tap handler for a tap that lands while no answer is shown.
     */
    public interface AnswerListener {
        void onAnswer();
    }

    /**
     * Replaces any previous listener; passing null turns the callback off.
     */
    public void setAnswerLister(AnswerListener answerListener) {
        this.answerListener = answerListener;
    }

    /**
     * Only stores the values; nothing is redrawn until the next restart or countdown, so call this
     * before restart.
     */
    public void configure(boolean isHost, int countdownSeconds, int waitSeconds) {
        this.interactive = isHost;
        this.countdownSeconds = countdownSeconds;
        this.waitSeconds = waitSeconds;
    }

    public ResponderLayout(Context context) {
        this(context, null);
    }

    public ResponderLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ResponderLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        dragHelper = new TouchDragHelper(this);
        setClickable(true);
        updateBackground();
        // Taps are ignored once answered is true; disabling the frame first stops a second tap
        // from calling the listener again before an answer arrives.
        setOnClickListener(v -> {
            if (!answered) {
                setEnabled(false);
                removeResponderText();
                showWaiting();
                if (answerListener != null) {
                    answerListener.onAnswer();
                }
            }
        });
    }

    /**
     * The interactive flag alone chooses both the background and whether the frame accepts taps.
     */
    private void updateBackground() {
        if (interactive) {
            setBackgroundResource(R.drawable.selector_responder_bg);
            setEnabled(true);
        } else {
            setBackgroundResource(R.drawable.ic_responder_bg_nor);
            setEnabled(false);
        }
    }

    /**
     * 重新开始
     */
    public void restart() {
        // Old views are cleared before the background is reset, so the countdown is added to an
        // empty frame.
        resetState();
        updateBackground();
        startCountdown();
    }

    private void resetState() {
        answered = false;
        clearAll();
    }

    public void startCountdown() {
        beginCountdown();
    }

    /**
     * 设置抢答时带倒计时
     */
    private void beginCountdown() {
        // When the countdown ends, the frame gets the pressable background and is enabled whatever
        // interactive is, so a non-interactive instance becomes tappable only after the countdown.
        createCountdownView();

        countdownView.startCountDown(countdownSeconds, () -> {
            setBackgroundResource(R.drawable.selector_responder_bg);
            setEnabled(true);
            removeCountdownView();
            showResponderText();
        });
    }

    /**
     * 倒计时标示
     */
    private void createCountdownView() {
        countdownView = new CountDownAnswerView(getContext(), getResources().getDimensionPixelSize(R.dimen.dp_14), getResources().getDimensionPixelSize(R.dimen.dp_23));
        FrameLayout.LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        countdownView.setLayoutParams(params);
        // The countdown is centred in the frame at its own wrap-content size.
        addView(countdownView);
    }

    /**
     * 移除倒数
     */
    private void removeCountdownView() {
        if (countdownView != null) {
            // Released before removal, and the field is nulled so that a second call does nothing.
            countdownView.release();
            removeView(countdownView);
            countdownView = null;
        }
    }

    // ===================== 抢答内容


    /**
     * 显示抢答提示
     */
    private void showResponderText() {
        // Only a non-interactive instance shows the prompt.
        if (!interactive) {
            responderText = getResponderView();
            // Scales from 1.0 to 1.3 about its own centre for 500 ms, then reverses, repeating
            // forever, so one full pulse takes one second.
            ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 1.3f, 1.0f, 1.3f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            scaleAnimation.setDuration(500);
            scaleAnimation.setRepeatMode(Animation.REVERSE);
            scaleAnimation.setRepeatCount(Animation.INFINITE);
            responderText.startAnimation(scaleAnimation);
            addView(responderText);
        }
    }


    private void removeResponderText() {
        if (responderText != null) {
            // Clearing the animation first stops the endless pulse before the view leaves the
            // frame.
            responderText.clearAnimation();
            removeView(responderText);
            responderText = null;
        }
    }

    /**
     * 抢答内容
     */
    private TextView getResponderView() {
        TextView text = new TextView(getContext());
        text.setTextSize(12);
        text.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        text.setTextColor(Color.parseColor("#1AA5FF"));
        text.setText("抢答");
        FrameLayout.LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        text.setLayoutParams(params);
        return text;
    }

    // ======================== 等待 提示

    private int waitSeconds = 5;

    private void showWaiting() {
        if (!interactive) {
            // A centred vertical stack: the label sits above the loading dots, which are placed
            // dp_2 lower.
            waitingLayout = new LinearLayout(getContext());
            LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER;
            waitingLayout.setOrientation(LinearLayout.VERTICAL);
            waitingLayout.setLayoutParams(layoutParams);

            TextView text = new TextView(getContext());
            text.setTextSize(12);
            text.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            text.setTextColor(Color.parseColor("#7F899A"));
            text.setText("抢答中");
            text.setLayoutParams(getHorizontalCenterParams());

            LoadingDotsView loadingDotsView = new LoadingDotsView(getContext());
            LinearLayout.LayoutParams params = getHorizontalCenterParams();
            params.topMargin = getResources().getDimensionPixelSize(R.dimen.dp_2);
            loadingDotsView.setLayoutParams(params);

            waitingLayout.addView(text);
            waitingLayout.addView(loadingDotsView);
            loadingDotsView.start();
            addView(waitingLayout);
        }
    }

    private void removeWaiting() {
        if (waitingLayout != null) {
            // Each LoadingDotsView child is stopped before its parent layout is emptied and
            // removed.
            for (int i = 0; i < waitingLayout.getChildCount(); i++) {
                if (waitingLayout.getChildAt(i) instanceof LoadingDotsView) {
                    ((LoadingDotsView) waitingLayout.getChildAt(i)).stop();
                }
            }
            waitingLayout.removeAllViews();
            removeView(waitingLayout);
            waitingLayout = null;
        }
    }

    // 居中
    private LinearLayout.LayoutParams getHorizontalCenterParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        return params;
    }

    // 移除所有
    private void clearAll() {
        // Tracked views are torn down through their own helpers first; removeAllViews then drops
        // anything not tracked, such as result texts from earlier rounds.
        cancelTimer();
        removeCountdownView();
        removeResponderText();
        removeWaiting();
        removeAllViews();
    }

    /**
     * 显示答案
     */
    public void showAnswer(String answer) {
        // answered must be true before showResult, which checks it, and it also makes the tap
        // handler ignore later taps.
        setEnabled(false);
        answered = true;
        removeResponderText();
        removeWaiting();
        showResult(answer);
    }

    private void showResult(String answer) {
        // TextUtils.isEmpty treats both null and "" as no answer: that case shows the not_answer
        // string in grey and keeps the background, while any other text switches to the plain
        // background and is shown in blue.
        if (!interactive && answered) {

            TextView text = new TextView(getContext());
            text.setTextSize(10);
            text.setGravity(Gravity.CENTER);
            text.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            if (TextUtils.isEmpty(answer)) {
                text.setTextColor(Color.parseColor("#7F899A"));
                text.setText(getContext().getString(R.string.not_answer));
            } else {

                setBackgroundResource(R.drawable.ic_responder_bg_nor);
                text.setTextColor(Color.parseColor("#1AA5FF"));
                text.setText(answer);
            }

            // A fixed dp_56 width with centred text makes a long answer wrap inside the frame
            // instead of widening it.
            LayoutParams layoutParams = new LayoutParams(getResources().getDimensionPixelSize(R.dimen.dp_56), LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER;
            text.setLayoutParams(layoutParams);

            addView(text);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clears the timer and every added view so that nothing keeps animating after the view
        // leaves the window.
        stop();
        super.onDetachedFromWindow();
    }

    public void stop() {
        cancelTimer();
        clearAll();
    }

    private void cancelTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Same rule as in DiceView: when dragging is on and the helper consumes the event, click
        // handling is skipped.
        return (draggable && dragHelper.handleTouchEvent(event)) || super.onTouchEvent(event);
    }
}
