/*
 * Shows one tile per stage member inside the inflated container: the teacher tile at index 0, the
 * current user's tile right after it, and everyone else appended. stageViews maps each uid to its
 * entry, and all the per-uid methods look tiles up through it; the setters do nothing for an
 * unknown uid. The teacher tile is built once the view has a width and is kept in teacherTile.
 * addOrUpdateStage reuses that tile for the teacher, and resetStages rebuilds it.
 */
package com.obbelix.pellemex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.obbelix.rtc.pellemex.Logger;
import com.obbelix.rtc.pellemex.RtcFlags;
import com.obbelix.pellemex.R;
import com.obbelix.pellemex.StageMemberInfo;
import com.obbelix.pellemex.RoomSession;
import com.obbelix.pellemex.j.UserManager;

import java.util.HashMap;
import java.util.Map;

public class CourseStageView extends LinearLayout
{
    // Stage entries keyed by member uid
    private Map<Integer, StageEntry> stageViews = new HashMap<Integer, StageEntry>();
    private Context                  context;
    private LinearLayout             stageContainer;
    // The tile addTeacherStage put at index 0, null until then
    private StageItemView            teacherTile;

    public CourseStageView( Context context )
    {
        super( context );
        initViews( context );
    }

    public CourseStageView( Context context, AttributeSet attrs )
    {
        super( context, attrs );
        initViews( context );
    }

    /**
     * @param uid
     */
    public void stopVideo( int uid )
    {
        StageEntry entiry = stageViews.get( uid );
        if ( null != entiry )
        {
            StageItemView iv = entiry.getItemView();
            if ( iv != null )
            {
                iv.stopVideo();
            }
        }
    }

    /**
     * @param uid
     * @param praiseCount
     */
    public void setPraiseCount( int uid, int praiseCount )
    {
        StageEntry entiry = stageViews.get( uid );
        if ( null != entiry )
        {
            StageItemView iv = entiry.getItemView();
            if ( iv != null )
            {
                iv.setPraiseCount( praiseCount );
            }
        }
    }

    private void initViews( Context context )
    {
        this.context = context;
        // The null root drops any layout params from the XML root, so the next line supplies
        // MATCH_PARENT for both sides.
        View view = LayoutInflater.from( context ).inflate( R.layout.course_stage_view, null );
        this.addView( view, new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT ) );
        stageContainer = (LinearLayout) view.findViewById( R.id.head_headslayout );
        // Posted so that getWidth is read after construction, when the width is still 0. If the
        // width is still 0 when this runs, no teacher tile is made and teacher updates are
        // skipped.
        this.post( new Runnable()
        {

            @Override
            public void run()
            {
                addTeacherStage();
            }
        } );
    }

    private void addTeacherStage()
    {
        int w = getWidth();
        // The teacher's stage always sits at index 0
        if ( 0 != w )
        {
            // Tiles use a 4:3 width-to-height ratio with integer division, e.g. w=400 gives h=300
            // and w=401 gives 1203/4=300.
            int h = w * 3 / 4;
            StageItemView sv = new StageItemView( this.getContext(), true, RoomSession.getInstance().isVideoEnabled() );
            LayoutParams lp = new LinearLayout.LayoutParams( w, h );
            stageContainer.addView( sv, 0, lp );
            sv.reset();
            teacherTile = sv;
        }
    }

    public void updateStage( StageMemberInfo stageMemberInfo )
    {
        // Unlike addOrUpdateStage, this never creates a tile; a uid with no entry is ignored.
        StageEntry entry = stageViews.get( stageMemberInfo.uid );
        if ( null != entry )
        {
            entry.getItemView().setMemberInfo( stageMemberInfo );
        }
    }

    private StageItemView getTeacherView()
    {
        // The tile addTeacherStage added; null before that, even when the current user's tile is
        // at index 0.
        return teacherTile;
    }

    public void addOrUpdateStage( StageMemberInfo stageMemberInfo )
    {
        StageEntry entry = stageViews.get( stageMemberInfo.uid );
        if ( null != entry )
        {
            entry.getItemView().setMemberInfo( stageMemberInfo );
        }
        else
        {
            StageItemView sv = null;
            if ( stageMemberInfo.role == 9 ) // teacher
            {
                // The teacher does not get a new view. It reuses the one addTeacherStage put at
                // index 0; before that is added, nothing is recorded, so a later call tries again.
                sv = getTeacherView();
                if ( null == sv )
                {
                    return;
                }
            }
            else
            {
                // Before layout the width is 0, so such a tile gets 0x0 params.
                int w = getWidth();
                int h = w * 3 / 4;
                LayoutParams lp = new LinearLayout.LayoutParams( w, h );
                
                boolean showVideo = RoomSession.getInstance() != null ? RoomSession.getInstance().isVideoEnabled() : false;
                sv = new StageItemView( this.getContext(), true, showVideo );
                // The check comes after the tile is built but before it is added, so on failure sv
                // is dropped, neither attached nor recorded.
                if ( UserManager.getInstance().getUid() == null )
                {
                    Logger.d( "error", "CourseStageView get uid == null error!!!" );
                    return;
                }

                // The current user's stage goes right after the teacher's
                if ( stageMemberInfo.uid == Integer.parseInt( UserManager.getInstance().getUid() ) )
                {
                    // Index 1 keeps the user behind the teacher tile. With an empty container
                    // index 0 is used; a later addTeacherStage then inserts at 0 and pushes this
                    // tile to 1.
                    if ( stageContainer.getChildCount() == 0 )
                    {
                        stageContainer.addView( sv, 0, lp );
                    }
                    else
                    {
                        stageContainer.addView( sv, 1, lp );
                    }
                }
                else
                {
                    stageContainer.addView( sv, lp );
                }
            }
            // The teacher is recorded too, so per-uid calls such as setAudioLevel also reach the
            // shared teacher tile.
            sv.setMemberInfo( stageMemberInfo );
            stageViews.put( stageMemberInfo.uid, new StageEntry( stageMemberInfo, sv ) );
        }
    }

    /**
     * @param si
     */
    public void onStageEvent( StageMemberInfo si )
    {
        if ( si.role == 9 ) // teacher
        {
            // For the teacher only the tile is reset and its map entry stays; other members are
            // removed outright.
            if ( null != getTeacherView() )
            {
                getTeacherView().reset();
            }
        }
        else
        {
            removeStage( si );
        }
    }

    public void removeStage( StageMemberInfo si )
    {
        // The entry leaves the map for every role. The teacher tile stays in the container and is
        // only hidden or reset, so a later addOrUpdateStage reuses the same tile.
        StageEntry entry = stageViews.remove( si.uid );
        if ( si.role == 9 )
        {
            StageItemView teacherView = getTeacherView();
            if ( null == teacherView )
            {
                // No teacher tile yet: nothing to hide or reset
            }
            else if ( RtcFlags.hasFlag( si.status, 32 ) )
            {
                teacherView.setVisibility( GONE );
            }
            else
            {
                teacherView.reset();
            }
        }
        else
        {
            if ( entry != null )
            {
                stageContainer.removeView( entry.getItemView() );
            }
        }
    }

    public StageEntry getStageEntry( int uid )
    {
        return stageViews.get( uid );
    }

    public void setAudioLevel( int uid, int level )
    {
        StageEntry stageEntry = stageViews.get( uid );
        if ( stageEntry != null )
        {
            stageEntry.getItemView().getAudioLevelView().setLevel( level );
        }
    }

    /**
     * Clears all stages and adds the teacher's stage again.
     */
    public void resetStages( boolean isTeacher )
    {
        stageContainer.removeAllViews();
        stageViews.clear();
        // Cleared before re-adding so addOrUpdateStage never hands out a tile that removeAllViews
        // has detached.
        teacherTile = null;
        addTeacherStage();
    }

    /**
     * @param uid
     */
    public void pauseVideo( int uid )
    {
        StageEntry entiry = stageViews.get( uid );
        if ( null != entiry )
        {
            StageItemView iv = entiry.getItemView();
            if ( iv != null )
            {
                iv.pauseVideo();
            }
        }
    }
}
