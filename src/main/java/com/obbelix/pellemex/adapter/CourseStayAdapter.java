/*
 * Feeds an expandable list of upcoming courses, with headers from groups and rows from children, a
 * map from group position to that group's courses. As in the past-course list, group and child
 * views are inflated once and their found views are kept in a holder tag. Each row shows the
 * course name in bold, the start time, a status label chosen by the course flag and the host name.
 * It also shows the invitation code when there is one, and the teacher photo via Glide.
 */
package com.obbelix.pellemex.adapter;

import android.content.Context;
import android.graphics.Typeface;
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

public class CourseStayAdapter extends BaseExpandableListAdapter {

    private Context context;
    private List<GroupInfo> groups;
    /**
     * Keyed by group position; getChildrenCount treats a missing key as zero rows.
     */
    private HashMap<Integer, List<CourseInfo>> children;

    public CourseStayAdapter(Context context,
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
        return children.get(groupPosition) == null ? 0 : children.get(groupPosition).size();

    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Looks up both levels directly, so both positions must exist in children.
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
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_course_group, null);
            holder = new GroupHolder();
            holder.groupNameView = convertView.findViewById(R.id.course_group_tv);
            convertView.setTag(holder);
        } else {
            holder = (GroupHolder) convertView.getTag();
        }

        // No range or null check is made here, so groupPosition must lie inside groups.
        holder.groupNameView.setText(groups.get(groupPosition).getGroupName());
        holder.groupNameView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

        return convertView;
    }

    /**
     * Set on each getChildView call to the course being bound; one field shared by all rows.
     */
    private CourseInfo currentChild;

    @Override
    public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_course_stay, null);
            holder = new ChildHolder();
            holder.courseNameView = convertView.findViewById(R.id.course_coursename);
            holder.courseTimeView = convertView.findViewById(R.id.course_coursetime);
            holder.courseFlagView = convertView.findViewById(R.id.course_courseflag);
            holder.hostNameView = convertView.findViewById(R.id.course_hostname);
            holder.inviteCodeView = convertView.findViewById(R.id.course_roomid);

            holder.inviteCodeDescView = convertView.findViewById(R.id.tv_invite_code_desc);
            holder.headImageView = convertView.findViewById(R.id.course_head_img);

            convertView.setTag(holder);
        } else {
            holder = (ChildHolder) convertView.getTag();
        }

        // Both the map entry and the child index must be valid here; the list view asks only for
        // positions below getChildrenCount.
        currentChild = children.get(groupPosition).get(childPosition);

        holder.courseNameView.setText(currentChild.getCourseName());//课程名称
        holder.courseNameView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

        // The stored time is in seconds. Multiplying by 1000L gives a long millisecond value for
        // DateUtils, e.g. 1,700,000,000 becomes 1,700,000,000,000.
        holder.courseTimeView.setText(DateUtils.formatTime(currentChild.getCourseTime() * 1000L));//格式化时间

        // Flag 0 shows the start time and hides the status label. Flag 2 shows the ready text and
        // flag 3 the started text, and both leave the time view's visibility as it was. Any other
        // flag changes neither view.
        switch (currentChild.getFlag()) {
            case 0://等待上课
                holder.courseTimeView.setVisibility(View.VISIBLE);
                holder.courseFlagView.setVisibility(View.GONE);
                break;
            case 2://准备上课
                holder.courseFlagView.setText(context.getString(R.string.str_ready));
                holder.courseFlagView.setVisibility(View.VISIBLE);
                break;
            case 3://已经开始上课
                holder.courseFlagView.setText(context.getString(R.string.str_has_start));
                holder.courseFlagView.setVisibility(View.VISIBLE);
                break;
        }

        holder.hostNameView.setText(currentChild.getHostName());

        // An empty or null invitation code hides both the code and its caption; otherwise both are
        // shown and the code is written.
        if (TextUtils.isEmpty(currentChild.getInvitationCode())) {
            holder.inviteCodeView.setVisibility(View.GONE);
            holder.inviteCodeDescView.setVisibility(View.GONE);
        } else {
            holder.inviteCodeView.setVisibility(View.VISIBLE);
            holder.inviteCodeDescView.setVisibility(View.VISIBLE);
            holder.inviteCodeView.setText(currentChild.getInvitationCode());
        }

        // 主教材
        String mainmate = currentChild.getMainmate();
        String mainmateText;
        if (null != mainmate && !mainmate.equals("")) {

            if (mainmate.startsWith("/")) {
                mainmate = mainmate.substring(1);
            }
            mainmateText = mainmate;

        } else {
            mainmateText = context.getResources().getString(
                    R.string.str_no_courseware);
        }

        // 加载用户头像
        RequestOptions options = new RequestOptions().placeholder(
                R.drawable.head_default).error(R.drawable.head_default);
        // Avatars are center-cropped, then rounded at 5 dp, e.g. density 2.0 gives a 10 pixel
        // radius. head_default covers loading and failure, and RESOURCE keeps the transformed
        // image in the disk cache.
        options = options.transforms(new CenterCrop(),
                new RoundedCorners((int) (AppConfig.getInstance().getDensity() * 5)))
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE);
        Glide.with(context)
                .load(currentChild.getTeacherPhoto())
                .apply(options).into(holder.headImageView);

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    class GroupHolder {
        TextView groupNameView;
    }

    /**
     * Views of one course row in item_course_stay, found once at inflation.
     */
    class ChildHolder {
        private TextView courseNameView;
        private TextView courseTimeView;
        private TextView courseFlagView;
        private TextView hostNameView;
        private TextView inviteCodeView;

        private TextView inviteCodeDescView;
        private ImageView headImageView;

    }
}
