package com.obbelix.pellemex.view;

import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obbelix.rtc.pellemex.RoomDescriptor;
import com.obbelix.pellemex.R;
import com.obbelix.pellemex.ReliableMessage;

/**
 * One user tile: the video surface, the audio level bar, the nickname, the praise badge, a
 * hand-raise mark and the "teacher absent" cover. In the user record flags are the permission
 * bits.
 */
public class HeadView extends FrameLayout {

    /**
     * 举手标记显示的时间，与工具栏举手按钮的锁定时间相同
     */
    private static final long HAND_UP_SHOW_TIME = 5000;

    private SurfaceView surfaceView;
    private AudioLevelView audioLevelView;
    private TextView nameView;
    private TextView leaveView;
    private TextView handUpView;
    private ImageView praiseIcon;
    private TextView praiseCountView;
    private SurfaceHolder.Callback surfaceCallback;
    private ReliableMessage user;

    /**
     * showHandUp removes any pending run of this before posting it again, so only one hide is ever
     * queued.
     */
    private final Runnable hideHandUp = new Runnable() {
        @Override
        public void run() {
            handUpView.setVisibility(GONE);
        }
    };

    public HeadView(Context context) {
        super(context);
        // The lookups below rely on view_head holding these ids. A missing id leaves its field
        // null.
        LayoutInflater.from(context).inflate(R.layout.view_head, this);
        surfaceView = (SurfaceView) findViewById(R.id.head_surface);
        audioLevelView = (AudioLevelView) findViewById(R.id.head_audio_level);
        nameView = (TextView) findViewById(R.id.head_name);
        leaveView = (TextView) findViewById(R.id.head_leave);
        handUpView = (TextView) findViewById(R.id.head_hand_up);
        praiseIcon = (ImageView) findViewById(R.id.head_praise_icon);
        praiseCountView = (TextView) findViewById(R.id.head_praise_count);
    }

    /**
     * 0 until a user is bound.
     */
    public int getUid() {
        return user == null ? 0 : user.uid;
    }

    /**
     * Keeps the user record and shows the nickname.
     */
    public void bindUser(ReliableMessage user) {
        // A null user throws here, so this cannot be used to unbind.
        this.user = user;
        nameView.setText(user.nickName);
    }

    /**
     * Binds the record and applies its flags: without the mic flag (1) the level bar is hidden,
     * since level polling stops for that user. setLevel shows it again.
     */
    public void updateState(ReliableMessage user) {
        bindUser(user);
        // When the mic flag is set, the bar's visibility is left as it is here.
        if (!RoomDescriptor.hasFlag(user.flags, 1)) {
            audioLevelView.setVisibility(INVISIBLE);
        }
    }

    public AudioLevelView getAudioLevelView() {
        return audioLevelView;
    }

    public SurfaceView getSurfaceView() {
        return surfaceView;
    }

    public SurfaceHolder getSurfaceHolder() {
        return surfaceView.getHolder();
    }

    /**
     * Replaces the previous callback, so repeated calls never leave two callbacks on the holder.
     */
    public void setSurfaceCallback(SurfaceHolder.Callback callback) {
        SurfaceHolder holder = surfaceView.getHolder();
        if (surfaceCallback != null) {
            holder.removeCallback(surfaceCallback);
        }
        surfaceCallback = callback;
        if (callback != null) {
            holder.addCallback(callback);
        }
    }

    public boolean isSurfaceValid() {
        Surface surface = surfaceView.getHolder().getSurface();
        // A surface is valid only between surfaceCreated and surfaceDestroyed.
        return surface != null && surface.isValid();
    }

    /**
     * true covers the tile with the "teacher absent" text; false removes the cover.
     */
    public void showLeaveState(boolean leave) {
        leaveView.setVisibility(leave ? VISIBLE : GONE);
    }

    /**
     * 设置视频画面的可见性
     */
    public void setVideoVisibility(int visibility) {
        surfaceView.setVisibility(visibility);
    }

    /**
     * The badge is shown only for a positive count. It stays INVISIBLE otherwise, so it keeps a
     * position for getPraiseIconPoint.
     */
    public void setPraiseCount(int count) {
        praiseCountView.setText(String.valueOf(count));
        // A negative count is hidden, the same as zero.
        int visibility = count > 0 ? VISIBLE : INVISIBLE;
        praiseIcon.setVisibility(visibility);
        praiseCountView.setVisibility(visibility);
    }

    /**
     * 赞图标在屏幕上的位置（左上角），点赞飞行动画的终点
     */
    public Point getPraiseIconPoint() {
        int[] location = new int[2];
        // The position is correct only after layout, and INVISIBLE still keeps the icon laid out.
        praiseIcon.getLocationOnScreen(location);
        return new Point(location[0], location[1]);
    }

    /**
     * Called when this user raises a hand (ctrl type 2, or the own hand box): the hand mark is
     * shown for HAND_UP_SHOW_TIME, and a new raise restarts that time.
     */
    public void showHandUp() {
        removeCallbacks(hideHandUp);
        handUpView.setVisibility(VISIBLE);
        postDelayed(hideHandUp, HAND_UP_SHOW_TIME);
    }

    /**
     * Re-applies the bound record and redraws the tile.
     */
    public void refresh() {
        if (user != null) {
            // This rebinds the same record, so the nickname is set again and the mic flag is
            // re-applied.
            updateState(user);
        }
        // Runs even when no user is bound.
        invalidate();
    }
}
