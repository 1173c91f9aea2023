/*
 * Panel that shows a ranking list through RankAdapter, with a placeholder shown when the list is
 * empty. Touches go first to a TouchDragHelper built on this view. Only those it does not consume
 * reach the normal FrameLayout handling. setActivity forwards the activity to the adapter.
 */
package com.obbelix.pellemex.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.obbelix.pellemex.R;
import com.obbelix.pellemex.adapter.RankAdapter;
import com.obbelix.pellemex.model.RankUser;
import com.obbelix.pellemex.view.tools.TouchDragHelper;

import java.util.ArrayList;
import java.util.List;

public class RankView extends FrameLayout {
    private ListView listView;
    private RankAdapter adapter;
    private List<RankUser> rankList = new ArrayList<>();
    private Context context;
    private LinearLayout noPraiseView;
    private Activity activity;

    public RankView(Context context) {
        super(context);
        initView(context);
    }

    public RankView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }


    private TouchDragHelper touchHelper;

    private void initView(Context context) {
        this.context = context;
        touchHelper = new TouchDragHelper(this);

        // Clickable makes super.onTouchEvent consume the down event, so later move events keep
        // arriving here for the drag helper.
        setClickable(true);
        View.inflate(context, R.layout.view_rank, this);
        listView = (ListView) findViewById(R.id.rank_listview);

        noPraiseView = (LinearLayout) findViewById(R.id.rank_no_praise);
        adapter = new RankAdapter(context, rankList);
        listView.setAdapter(adapter);

    }

    public void setActivity(Activity activity) {
        this.activity = activity;
        if (adapter != null) {
            adapter.setActivity(this.activity);
        }
    }

    /**
     * rankings must not be null, since size() is called on it. The list is handed to the adapter
     * as given, and the placeholder is shown exactly when it is empty.
     */
    public void setRankList(List<RankUser> rankings) {
        if (rankings.size() > 0) {
            noPraiseView.setVisibility(GONE);
        } else {
            noPraiseView.setVisibility(VISIBLE);
        }
        this.rankList = rankings;
        adapter.setRankings(rankList);
        adapter.notifyDataSetChanged();
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (touchHelper.handleTouchEvent(event)) {
            return true;
        }
        return super.onTouchEvent(event);
    }
}
