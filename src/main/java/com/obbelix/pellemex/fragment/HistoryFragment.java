/*
 * Shows the user's past courses in an expandable list grouped by day, with pull-to-refresh and
 * paged load-more. Each load runs on a background thread through ThreadUtils and fills fresh or
 * copied group and course collections. showCourses then copies them on the main thread into the
 * collections the adapter was built with, and finishRefresh updates the refresh layout.
 * currentPage, totalPages and isRefresh are shared between these steps and decide which page is
 * requested and how the footer ends. Picking a course opens playback, and a RESULT_OK for request
 * code 16 logs the user out.
 */
package com.obbelix.pellemex.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.obbelix.rtc.pellemex.Logger;
import com.obbelix.pellemex.R;
import com.obbelix.pellemex.YkService;
import com.obbelix.pellemex.activity.FgtActivity;
import com.obbelix.pellemex.activity.LoadPlaybackActivity;
import com.obbelix.pellemex.adapter.CourseHistoryAdapter;
import com.obbelix.pellemex.model.CourseInfo;
import com.obbelix.pellemex.model.GroupInfo;
import com.obbelix.pellemex.thread.ThreadUtils;
import com.obbelix.pellemex.util.ApiClient;
import com.obbelix.pellemex.util.AppConfig;
import com.obbelix.pellemex.util.DateUtils;
import com.obbelix.pellemex.util.JsonSortUtils;
import com.obbelix.pellemex.util.SafeClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryFragment extends BaseMainFragment {
    private final String TAG = HistoryFragment.class.getSimpleName();
    /**
     * Added to 1 to give the first page number, so loadFirstPage always starts at page 1.
     */
    private final int initialOffset = 0;

    private ExpandableListView expandableList;
    private CourseHistoryAdapter adapter;
    /**
     * Keyed by group id, not by list position. The adapter holds this map and courseGroups, so
     * they are refilled in place and never reassigned.
     */
    private HashMap<Integer, List<CourseInfo>> courseMap;
    private List<GroupInfo> courseGroups;
    private int courseType = 0;
    private int currentPage = 1;
    private int totalPages;
    private int pageSize;
    /**
     * True for pull-to-refresh and first loads, false for load-more; finishRefresh uses it to pick
     * which refresh-layout call ends the load.
     */
    private boolean isRefresh = true;
    private LinearLayout noCourseLayout;
    private ImageButton playbackButton;
    private SmartRefreshLayout refreshLayout;
    private LinearLayout noNetworkLayout;
    private TextView clickRefreshText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_history, container, false);
        initViews(rootView);
        // Starts the first-page load as soon as the views are bound.
        reload();
        return rootView;
    }

    private void initViews(View view) {
        noCourseLayout = view.findViewById(R.id.course_stay_no_class);
        playbackButton = view.findViewById(R.id.v_playback);
        expandableList = view.findViewById(R.id.course_expandlistview);
        noNetworkLayout = view.findViewById(R.id.history_nonetwork);
        clickRefreshText = view.findViewById(R.id.history_click_refresh);
        courseMap = new HashMap<>();
        courseGroups = new ArrayList<>();
        adapter = new CourseHistoryAdapter(mainActivity, courseGroups, courseMap);
        expandableList.setAdapter(adapter);
        // A child opens playback only when it has a non-empty record URL. Returning false leaves
        // the click unconsumed.
        expandableList.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
            try {
                CourseInfo item = (CourseInfo) adapter.getChild(groupPosition, childPosition);
                if (item != null && !TextUtils.isEmpty(item.getRecordurl())) {
                    Intent intent = new Intent(mainActivity, LoadPlaybackActivity.class);
                    intent.putExtra("recordUrl", item.getRecordurl());
                    intent.putExtra("courseId", item.getCourseId());
                    intent.putExtra("courseName", item.getCourseName());
                    intent.putExtra("teacher_uid", item.getHostUid());
                    // Request code 16 is shared with the search and offline-playback screens;
                    // onActivityResult checks it.
                    startActivityForResult(intent, 16);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        });
        //去掉点击选中背景
        expandableList.setSelector(new ColorDrawable(Color.TRANSPARENT));
        //禁止分组点击下拉出现
        expandableList.setOnGroupClickListener((parent, v, groupPosition, id) -> true);
        playbackButton.setOnClickListener(clickListener);
        view.findViewById(R.id.v_search).setOnClickListener(clickListener);
        refreshLayout = view.findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(refreshlayout -> reload());
        // The page counter is advanced before the bounds check. For example, with totalPages 3 and
        // currentPage 3, it becomes 4 and no request is sent.
        refreshLayout.setOnLoadMoreListener(refreshlayout -> {
            isRefresh = false;
            currentPage++;
            if (currentPage <= totalPages) {
                // Copies are passed so parseCourses adds any new groups to them. showCourses then
                // swaps the result into the displayed collections on the main thread.
                final HashMap<Integer, List<CourseInfo>> courseMapLast = new HashMap<>(courseMap);
                final List<GroupInfo> groupsLast = new ArrayList<>(courseGroups);
                loadNextPage(groupsLast, courseMapLast);
            }
        });
        //点击刷新
        clickRefreshText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reloads only when the service reports a connection; otherwise the no-network
                // view stays.
                if (YkService.networkConnected) {
                    showNetworkState(true);
                }
            }
        });
    }

    @Override
    public void loadData() {
    }

    public void reload() {
        loadFirstPage();
    }

    public void loadFirstPage() {
        isRefresh = true;
        // With initialOffset 0 this sets page 1.
        currentPage = initialOffset + 1;
        ThreadUtils.execute(() -> {
            final HashMap<Integer, List<CourseInfo>> courseMapCurr = new HashMap<>();
            final List<GroupInfo> groupsCurr = new ArrayList<>();
            try {
                String response = ApiClient.getHistoryMeta();
                if (TextUtils.isEmpty(response)) {
                    // An empty response shows the empty state; finishRefresh still runs from the
                    // finally block.
                    showCourses(groupsCurr, courseMapCurr);
                    return;
                }
                JSONObject jsObj = new JSONObject(response);
                int errcode = jsObj.getInt("code");
                if (errcode == 0) {
                    totalPages = jsObj.getInt("pages");
                    pageSize = jsObj.getInt("page_size");
                    parseCourses(jsObj, groupsCurr, courseMapCurr);
                    int currSize = jsObj.getJSONArray("course_list").length();
                    // If the first page is short but more pages exist, the next page is fetched
                    // straight away and both are shown together. For example, with page_size 20, 5
                    // courses and pages 3, currentPage becomes 2 and loadNextPage asks for 3 - 2 =
                    // 1.
                    if (currSize < pageSize && (currentPage + 1) <= totalPages) {
                        currentPage++;
                        loadNextPage(groupsCurr, courseMapCurr);
                    } else {
                        showCourses(groupsCurr, courseMapCurr);
                    }
                } else {
                    handleErrorCode(errcode);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                // Runs after success, server error, empty response or a JSON failure alike, so the
                // refresh spinner always stops.
                finishRefresh();
            }
        });
    }

    /**
     * Adds the page's courses to the given collections rather than to the displayed ones. On
     * success it shows the merged result.
     */
    private void loadNextPage(final List<GroupInfo> groupInfos, final HashMap<Integer, List<CourseInfo>> courseMap) {
        ThreadUtils.execute(() -> {
            try {
                //走到这里时总页数大于一页
                String response = ApiClient.getHistoryPage(totalPages - currentPage);
                if (TextUtils.isEmpty(response)) {
                    showCourses(groupInfos, courseMap);
                    return;
                }
                JSONObject jsObj = new JSONObject(response);
                int errcode = jsObj.getInt("code");
                if (errcode == 0) {
                    parseCourses(jsObj, groupInfos, courseMap);
                    showCourses(groupInfos, courseMap);
                } else {
                    handleErrorCode(errcode);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                finishRefresh();
            }
        });
    }

    /**
     * After a refresh, load-more is disabled when no groups are shown, enabled when currentPage <
     * totalPages, and otherwise ends with no more data. For example, with totalPages 1 and
     * currentPage 1, no more data is shown.
     */
    private void finishRefresh() {
        ThreadUtils.postMain(() -> {
            if (isRefresh) {
                if (refreshLayout != null) {
                    refreshLayout.finishRefresh();
                    if (0 == courseGroups.size()) {
                        //没有数据
                        refreshLayout.setEnableLoadMore(false);
                    } else {
                        //还有数据
                        if (currentPage < totalPages) {
                            refreshLayout.setEnableLoadMore(true);
                            refreshLayout.resetNoMoreData();
                        } else {
                            refreshLayout.finishLoadMoreWithNoMoreData();
                        }
                    }
                }
            } else {
                // After a load-more, the footer stays active only while pages remain.
                if (currentPage < totalPages) {
                    refreshLayout.finishLoadMore();
                } else {
                    refreshLayout.finishLoadMoreWithNoMoreData();
                }
            }
        });
    }

    /**
     * Appends the response's courses to the given groups and map, newest first, grouping them by
     * formatted course date. A JSON null or empty course_list adds nothing.
     */
    private void parseCourses(JSONObject jsData,
                              final List<GroupInfo> groupInfos,
                              final HashMap<Integer, List<CourseInfo>> coursesMap) throws JSONException {
        if (jsData.get("course_list") != JSONObject.NULL) {
            JSONArray courseArray = jsData.getJSONArray("course_list");
            if (courseArray == null || courseArray.length() == 0) {
                return;
            }
            List<JSONObject> objectList = JsonSortUtils.sortByCourseTimeDesc(courseArray);
            for (int m = 0; m < objectList.size(); m++) {
                JSONObject object = objectList.get(m);
                String photoUrl = object.getJSONObject("teacher_info").getString("photo_url");
                JSONObject jsCourse = object.getJSONObject("course_info");

                String today = DateUtils.today();
                long cTime = jsCourse.getLong("course_time");
                // course_time is in seconds, so it is scaled to milliseconds before formatting.
                String groupName = DateUtils.formatDate(cTime * 1000L);
                if (TextUtils.equals(groupName, today)) {
                    // Today's date is shown with the localized "today" label, and grouping matches
                    // on that label.
                    groupName = getString(R.string.str_today);
                }
                int groupId = findGroupIndex(groupInfos, groupName);
                if (groupId == -1) {
                    // A group id equal to the current group count marks a new group. Its id then
                    // equals its position in groupInfos.
                    groupId = groupInfos.size();
                }
                CourseInfo courseItem;
                if ((courseItem = AppConfig.getInstance().parseCourseInfo(jsCourse, courseType, groupId, photoUrl)) != null) {
                    // A new group is added only once a course parses, so no empty group is created
                    // for an unparseable course.
                    if (groupId == groupInfos.size()) {
                        GroupInfo group = new GroupInfo(groupId, groupName, cTime);
                        groupInfos.add(group);
                    }
                    List<CourseInfo> list = coursesMap.containsKey(groupId) ?
                            coursesMap.get(groupId) : new ArrayList<>();
                    if (list != null) {
                        list.add(courseItem);
                        coursesMap.put(groupId, list);
                    }
                }
            }
        }
    }

    private void showCourses(final List<GroupInfo> groupInfos, final HashMap<Integer, List<CourseInfo>> map) {
        // Sorting happens on the calling thread, before the collections are handed to the main
        // thread.
        JsonSortUtils.sortCourseLists(groupInfos, map);
        ThreadUtils.postMain(() -> {
            // Clearing and refilling in place keeps the adapter's references valid.
            courseMap.clear();
            courseGroups.clear();
            if (groupInfos != null && map != null) {
                courseMap.putAll(map);
                courseGroups.addAll(groupInfos);
            }
            // With no groups, the list is hidden and the "no class" layout is shown on a white
            // background.
            if (courseGroups.size() > 0) {
                noCourseLayout.setVisibility(View.GONE);
                expandableList.setVisibility(View.VISIBLE);
                refreshLayout.setBackgroundColor(mainActivity.getResources().getColor(R.color.fragment_bg));
            } else {
                noCourseLayout.setVisibility(View.VISIBLE);
                expandableList.setVisibility(View.GONE);
                refreshLayout.setBackgroundColor(Color.WHITE);
            }
            // Every group is expanded because group clicks are blocked.
            for (int i = 0; i < courseGroups.size(); i++) {
                expandableList.expandGroup(i);
            }
            adapter.notifyDataSetChanged();
        });
    }

    /**
     * Matches by group name and returns the stored group id, or -1 when none matches.
     */
    private int findGroupIndex(final List<GroupInfo> groupInfos, final String groupName) {
        for (GroupInfo g : groupInfos) {
            if (groupName.equals(g.getGroupName())) {
                return g.getGroupId();
            }
        }
        return -1;
    }

    private void handleErrorCode(int code) {
        // Code 4 logs the user out on the main thread; any other non-zero code is only logged.
        if (code == 4) {
            ThreadUtils.postMain(new Runnable() {
                @Override
                public void run() {
                    mainActivity.logout();
                }
            });
        } else {
            Logger.verbose("yttest", "parseErrCode:" + code);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any screen started with request code 16 that returns RESULT_OK ends the session.
        if (requestCode == 16 && resultCode == Activity.RESULT_OK) {
            mainActivity.logout();
        }
    }

    private SafeClickListener clickListener = new SafeClickListener() {
        @Override
        protected void onSafeClick(View view) {
            // Both buttons open FgtActivity with request code 16; the second argument picks
            // offline playback (2) or search (1).
            switch (view.getId()) {
                //离线回放
                case R.id.v_playback:
                    FgtActivity.startForResult(HistoryFragment.this, 2, 16);
                    break;
                //回放搜索
                case R.id.v_search:
                    FgtActivity.startForResult(HistoryFragment.this, 1, 16);
                    break;
            }
        }
    };

    /**
     * Nothing happens before initViews has set refreshLayout. Reconnecting hides the no-network
     * view and reloads from page 1.
     */
    public void showNetworkState(boolean isConnected) {
        if (refreshLayout != null) {
            if (isConnected) {
                noNetworkLayout.setVisibility(View.GONE);
                reload();
                refreshLayout.setVisibility(View.VISIBLE);
            } else {
                refreshLayout.setVisibility(View.GONE);
                noNetworkLayout.setVisibility(View.VISIBLE);
            }
        }
    }
}
