/*
 * Plays one video in an ExoPlayer shown by a PlayerView placed beneath the whiteboard. The last
 * flag and position passed to applyState are kept in playFlags and startPosition. They take effect
 * at once when a player exists, and playFlags also decides whether showing the page resumes
 * playback. Hiding the page pauses the player, and onRelease, run from destroy, releases it.
 */
package com.obbelix.pellemex.view;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.ui.PlayerView;
import com.obbelix.pellemex.R;
import com.obbelix.pellemex.model.CoursewareMessage;

/**
 * Page that shows one video from the courseware's cw_ori_url; playback follows the bit flags given
 * to applyState, where bit 1 plays, 2 and 4 seek and pause, 8 seeks, and 16 loops.
 */
public class VideoPageView extends BasePageView {

    private final Context context;
    private SimpleExoPlayer player;
    private PlayerView playerView;

    private int startPosition = 0;
    private int playFlags = 1;

    private String courseName;

    public VideoPageView(Context context, CoursewareMessage message) {
        // Uses cwType 2 for the whiteboard, as PptPageView does.
        super(context, message, 2);

        this.context = context;
        courseName = message.cw_name;

        initPlayer(context,message.cw_ori_url);

    }

    private void initPlayer(final Context context, String url) {

        createPlayer(context,url);

    }

    /**
     * Builds a progressive, single-file source through a data source factory that carries the
     * app's user agent and a bandwidth meter, then prepares it and seeks to startPosition, which
     * is 0 for a new page.
     */
    private void createPlayer(Context context, String videoUrl){

        View childView = LayoutInflater.from(context).inflate(R.layout.view_exo_player, null);
        addContent(childView);
        playerView = childView.findViewById(R.id.course_video_videoview);

        // With a null or empty URL no player is built; applyState then only saves the state.
        if(videoUrl == null || videoUrl.equals("")){
            return;
        }

        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        player = new SimpleExoPlayer.Builder(context).build();
        playerView.setPlayer(player);

        // Produces DataSource instances through which media data is loaded.
        Uri videoUri = Uri.parse(videoUrl);
        DefaultDataSourceFactory dataSourceFactory =
                new DefaultDataSourceFactory(context, Util.getUserAgent(context, context.getPackageName()), bandwidthMeter);
        // This is the MediaSource representing the media to be played.
        MediaSource videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(videoUri));

        player.prepare(videoSource);
        player.seekTo(startPosition);


        // Autoplay follows bit 1 of playFlags, which starts as 1, so a new page plays at once.
        if( (playFlags & 1) > 0 )
            player.setPlayWhenReady(true);
    }

    private void play(){

        if(player == null)
            return;
        if( !player.getPlayWhenReady() )
            player.setPlayWhenReady(true);

    }

    /**
     * This and the methods below it assume a player exists; applyState returns before calling them
     * when there is none.
     */
    private void seekAndPause(int seekTo){

        player.seekTo(seekTo);
        if( player.getPlayWhenReady() )
            player.setPlayWhenReady(false);

    }

    private void pauseAtPosition(int position){
        player.seekTo(position);
        if( player.getPlayWhenReady() )
            player.setPlayWhenReady(false);
    }

    private void setLooping(boolean loop){
        if (loop)
            player.setRepeatMode(Player.REPEAT_MODE_ONE);
        else
            player.setRepeatMode(Player.REPEAT_MODE_OFF);
    }

    private void seekTo(int position){
        player.seekTo(position);
    }

    /**
     * State is stored before the null check, so it still affects visibility handling when there is
     * no player. Positions are milliseconds. For example, flag 17 with toSeek true only seeks and
     * loops; with toSeek false it calls play and loops without seeking.
     */
    public void applyState(int flag, int position, boolean toSeek){

        startPosition = position;
        playFlags = flag;

        if(player == null){
            return;
        }

        if(toSeek && ((flag & 1) > 0) ){

            seekTo(position);
        }

        if( (flag & 8) > 0 ){
            seekTo(position);
        }

        if(!toSeek && ((flag & 1) > 0) ){

            play();
        }

        if( (flag & 2) > 0 ){
            seekAndPause(position);
        }

        if( (flag & 4) > 0 ){
            pauseAtPosition(position);
        }


       // Runs on every call, so any flag without bit 16 ends in a call of setLooping(false).
       if( (flag & 16) > 0 ){
            setLooping(true);
        }else{
            setLooping(false);
        }

    }


    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {

        super.onVisibilityChanged(changedView, visibility);

        if(playerView == null)
            return;

        // Showing resumes playback only if the last flag had bit 1; hiding pauses any player that
        // was playing.
        if(visibility == View.VISIBLE){

            playerView.setVisibility(View.VISIBLE);
            if( (playFlags & 1) > 0 )
                play();

        }else{

            playerView.setVisibility(View.GONE);
            if(player!= null && player.getPlayWhenReady()){
                player.setPlayWhenReady(false);
            }
        }

    }

    @Override
    protected void onRelease() {

        // releasePlayer sets player to null, so later applyState and play calls do nothing.
        super.onRelease();
        releasePlayer();

    }

    private void releasePlayer() {

        if (player != null) {
            if(player.getPlayWhenReady())
                player.setPlayWhenReady(false);
            player.release();
            player = null;
        }
    }


}
