/*
 * Plays a courseware page's audio through a VideoView inflated into the page, and mirrors a remote
 * playback state given as bit flags. applyPlaybackState saves the flags and time before anything
 * else, so a state that arrives before the player is prepared is applied by the prepared callback.
 * That callback seeks to the saved time, starts if bit 1 is set, and loops if bit 0x10 is set.
 * After preparation, applyPlaybackState drives the VideoView directly, and visibility changes hide
 * the video view or resume playback.
 */
package com.obbelix.pellemex.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.VideoView;

import com.obbelix.pellemex.R;
import com.obbelix.pellemex.model.CoursewareMessage;

public class AudioView extends BasePageView {

    private VideoView videoView;
    private int seekPosition = 0;
    /**
     * Defaults to 1, so audio starts as soon as it is prepared unless a later state clears that
     * bit.
     */
    private int playFlags = 1;

    private MediaPlayer mediaPlayer;

    public AudioView(Context context, CoursewareMessage data) {
        super(context, data, 2);
        loadAudio(context, data.cw_ori_url);
    }

    private void loadAudio(Context context, String url) {
        createVideoView(context, url);
    }

    private void createVideoView(Context context, String url) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_audio, null);
        addContent(view);
        videoView = (VideoView) view.findViewById(R.id.course_audio_videoview);
        // With a null or empty URL no path or prepared callback is set, so mediaPlayer stays null
        // and setLooping does nothing.
        if (url != null && !url.equals("")) {
            videoView.setVideoPath(url);

            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    mediaPlayer.seekTo(seekPosition);
                    if ((playFlags & 1) > 0) {
                        mediaPlayer.start();
                    }
                    mediaPlayer.setLooping((playFlags & 0x10) > 0);

                    // Kept so setLooping can reach the player; until this runs, looping comes only
                    // from the saved playFlags.
                    AudioView.this.mediaPlayer = mediaPlayer;
                }
            });
        }
    }

    private void play() {
        if (!videoView.isPlaying()) {
            videoView.start();
        }
    }


    private void seekAndPause(int pos) {
        videoView.seekTo(pos);
        videoView.pause();
    }

    private void seekPausedAt(int pos) {
        videoView.seekTo(pos);
        videoView.pause();
    }

    private void seekTo(int pos) {
        videoView.seekTo(pos);
    }

    private void setLooping(boolean enable) {
        if (mediaPlayer != null) {
            mediaPlayer.setLooping(enable);
        }
    }

    /**
     * Steps run in a fixed order, so later bits win: with flags 3 and init false, play() starts
     * the audio and the bit-2 step then seeks to playTime and pauses. On init, bit 1 only seeks to
     * playTime and does not call play().
     */
    public void applyPlaybackState(int flags, int playTime, boolean init) {
        seekPosition = playTime;
        playFlags = flags;
        if (videoView == null) return;


        if (init && (flags & 1) > 0) { //第一次进入课堂
            seekTo(playTime);
        }

        if ((flags & 8) > 0) { //跳转到某一个位置
            seekTo(playTime);
        }

        if (!init && (flags & 1) > 0) { //当前处于播放状态
            play();
        }

        if ((flags & 2) > 0) { //暂停播放
            seekAndPause(playTime);
        }


        if ((flags & 4) > 0) { //未播放状态下，如果跳转，则停留在跳转位置
            seekPausedAt(playTime);
        }

        // Before the player is ready, the prepared callback applies the saved loop bit.
        if ((flags & 0x10) > 0) {
            setLooping(true);
        } else {
            setLooping(false);
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (videoView == null) return;

        if (visibility == VISIBLE) {
            videoView.setVisibility(VISIBLE);

            //如果之前处于播放状态，则播放
            if ((playFlags & 1) > 0) {
                play();
            }
        } else {
            videoView.setVisibility(GONE);
        }
    }
}
