/*
 * Fills a ranking list from RankUser entries, and each row shows a rank badge, an avatar, a name
 * and a praise count. Ranks 1 to 3 get crown images in place of a number. The avatar is loaded
 * through Glide only when an activity has been set and is not finishing.
 */
package com.obbelix.pellemex.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.obbelix.pellemex.R;
import com.obbelix.pellemex.model.RankUser;
import com.obbelix.pellemex.util.AppConfig;

import java.util.List;

/**
 * 排行榜列表的Adapter
 *
 */
public class RankAdapter extends BaseAdapter {

    private Context context;
    private List<RankUser> rankings;
    /**
     * Used only as a liveness check before image loading; it stays null until setActivity is
     * called.
     */
    private Activity activity;

    public RankAdapter(Context context, List<RankUser> rankings) {
        this.context = context;
        this.rankings = rankings;
    }

    /**
     * Must be called with a live activity before rows are drawn, or avatars are never loaded.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Replaces the list reference only; the list view shows the new entries after
     * notifyDataSetChanged is called.
     */
    public void setRankings(List<RankUser> rankings) {
        this.rankings = rankings;
    }

    @Override
    public int getCount() {
        return rankings.size();
    }

    @Override
    public Object getItem(int position) {
        return rankings.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (null == convertView) {
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_rank_item, null);
            holder = new ViewHolder();
            holder.crownView = convertView.findViewById(R.id.rank_item_crown);
            holder.headView = convertView.findViewById(R.id.rank_item_head);
            holder.nameView = convertView.findViewById(R.id.rank_item_name);
            holder.priseView = convertView.findViewById(R.id.rank_item_prise);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        RankUser rank = rankings.get(position);
        // Ranks 1, 2 and 3 clear the text and use a crown background; any other rank shows its
        // number with no background, e.g. rank 4 shows 4. Both text and background are set in
        // every branch because a recycled row may hold the other state.
        if (rank.getRanking() == 1) {
            holder.crownView.setText("");
            holder.crownView.setBackgroundResource(R.drawable.ranking1);
        } else if (rank.getRanking() == 2) {
            holder.crownView.setText("");
            holder.crownView.setBackgroundResource(R.drawable.ranking2);
        } else if (rank.getRanking() == 3) {
            holder.crownView.setText("");
            holder.crownView.setBackgroundResource(R.drawable.ranking3);
        } else {
            holder.crownView.setText(rank.getRanking() + "");
            holder.crownView.setBackground(null);
        }

        /**
         * 加载用户头像
         */
        RequestOptions options = new RequestOptions().placeholder(
                R.drawable.head_default).error(R.drawable.head_default);
        // After a center crop the corners are rounded at 2 dp, e.g. density 3.0 gives a 6 pixel
        // radius.
        options = options.transforms(new CenterCrop(),
                new RoundedCorners((int) (AppConfig.getInstance().getDensity() * 2)))
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE);

        // The image load is skipped when no activity is set or the activity is finishing, so no
        // Glide request starts for a screen that is going away.
        if (activity != null && !activity.isFinishing()) {
            Glide.with(context)
                    .load(rank.getHeadurl())
                    .apply(options).into(holder.headView);
        }

        holder.nameView.setText(rank.getName());
        // The count is concatenated with an empty string because setText with an int would be
        // taken as a string resource id.
        holder.priseView.setText(rank.getPraiseCount() + "");

        return convertView;
    }

    class ViewHolder {

        private TextView nameView;//名称
        private TextView crownView;//皇冠
        private ImageView headView;//头像
        private TextView priseView;//点赞数

    }

}
