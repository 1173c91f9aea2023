/*
 * Feeds an expandable list of past courses: groups is a list of headers, and children maps each
 * group position to the courses under it. The list view calls getGroupView for headers and
 * getChildView for rows, and each inflates its layout once and keeps the found views in a holder
 * tag for reuse. Child rows show the course name and a start time converted from seconds. They
 * also show a play icon when a recording address is present, the host name, the recorded length in
 * whole minutes and a teacher photo loaded through Glide.
 */
package com.obbelix.pellemex.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.obbelix.pellemex.R;
import com.obbelix.pellemex.model.CourseInfo;
import com.obbelix.pellemex.model.GroupInfo;
import com.obbelix.pellemex.util.AppConfig;
import com.obbelix.pellemex.util.DateUtils;

import java.util.HashMap;
import java.util.List;

/**
 * 课程历史记录的Adapter
 *
 */
public class CourseHistoryAdapter extends BaseExpandableListAdapter {


    private Context context;
    private List<GroupInfo> groups;
    /**
     * Keyed by group position, so the key for the first header is 0; a group with no entry counts
     * as having no children.
     */
    private HashMap<Integer, List<CourseInfo>> children;

    public CourseHistoryAdapter(Context context,
                                List<GroupInfo> groups,
                                HashMap<Integer, List<CourseInfo>> children) {

        this.context = context;
        this.groups = groups;
        this.children = children;

    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A missing map entry yields 0 rather than failing, e.g. groups of size 3 with keys 0 and
        // 2 only gives group 1 no rows.
        return children.get(groupPosition) == null ? 0 : children.get(groupPosition).size();

    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return children.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {
        GroupHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_course_group, null);
            holder = new GroupHolder();
            holder.groupNameView = convertView.findViewById(R.id.course_group_tv);
            convertView.setTag(holder);
        } else {
            holder = (GroupHolder) convertView.getTag();
        }

        // The header text is written only when groups exists and the position lies inside it.
        if (groups != null) {
            if (groupPosition < groups.size()) {
                holder.groupNameView.setText(groups.get(groupPosition).getGroupName());
                holder.groupNameView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            }
        }

        return convertView;
    }


    /**
     * Holds the course bound by the latest getChildView call; it is one field shared across calls,
     * not one per row.
     */
    private CourseInfo currentChild;


    @Override
    public View getChildView(final int groupPosition, int childPosition, boolean isLastChild,
                             View convertView,
                             ViewGroup parent) {
        ChildHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_course_histroy, null);
            holder = new ChildHolder();
            holder.courseNameView = convertView.findViewById(R.id.course_coursename);
            holder.courseTimeView = convertView.findViewById(R.id.course_coursetime);
            holder.hostNameView = convertView.findViewById(R.id.course_hostname);
            holder.durationView = convertView.findViewById(R.id.course_duration);
            holder.headImageView = convertView.findViewById(R.id.course_head_img);

            convertView.setTag(holder);
        } else {
            holder = (ChildHolder) convertView.getTag();
        }

        List<CourseInfo> childList = children.get(groupPosition);
        if (null != childList && !childList.isEmpty()) {
            currentChild = childList.get(childPosition);
        }

        if (currentChild != null) {

            holder.courseNameView.setText(currentChild.getCourseName());//课程名称

            // With no recording address the right-hand compound drawable is cleared, since a
            // reused row may carry the play icon from an earlier course. setCompoundDrawables
            // needs bounds, so the icon gets its minimum width and height first.
            if (TextUtils.isEmpty(currentChild.getRecordurl())) {
                holder.courseTimeView
                        .setCompoundDrawables(null, null, null, null);
            } else {
                Drawable drawable = context.getResources()
                        .getDrawable(R.drawable.icon_play);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                        drawable.getMinimumHeight());
                holder.courseTimeView.setCompoundDrawables(null, null, drawable, null);
            }

            // Course time is in seconds and is multiplied by 1000L so the product is a long
            // millisecond value, e.g. 1,700,000,000 s becomes 1,700,000,000,000 ms, which would
            // overflow an int.
            holder.courseTimeView.setText(DateUtils.formatTime(
                    currentChild.getCourseTime() * 1000L));//格式化时间

            // After the host name, the recorded length is converted from milliseconds with integer
            // division that drops remainders, e.g. 5,400,000 ms gives 5400 s and then 90 minutes,
            // while 119,999 ms shows as 1 minute.
            holder.hostNameView.setText(currentChild.getHostName());//老师
            //课程时长（分钟）
            holder.durationView.setText(((currentChild.getRecordDuration() / 1000L) / 60L) + context
                    .getResources().getString(R.string.str_minute));

            // 加载用户头像
            RequestOptions options = new RequestOptions().placeholder(
                    R.drawable.head_default).error(R.drawable.head_default);
            // The photo is center-cropped and then given rounded corners of 5 dp, e.g. density 3.0
            // gives a 15 pixel radius. head_default shows while loading and on error, and RESOURCE
            // caches the transformed image on disk.
            options = options.transforms(new CenterCrop(),
                    new RoundedCorners((int) (AppConfig.getInstance().getDensity() * 5)))
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE);
            Glide.with(context)
                    .load(currentChild.getTeacherPhoto())
                    .apply(options).into(holder.headImageView);

        }


        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }


    /**
     * Views of one course row, looked up once when item_course_histroy is inflated.
     */
    class ChildHolder {
        private TextView courseNameView;
        private TextView courseTimeView;
        private TextView hostNameView;
        private TextView durationView;
        private ImageView headImageView;
    }

    class GroupHolder {
        TextView groupNameView;
    }

}
