/*
 * Searches courses by keyword and shows them grouped by course date in an expandable list with
 * pull-to-refresh and load-more. Each keyword change or refresh goes through resetAndSearch, which
 * clears the list for an empty keyword or calls searchCourses. searchCourses and loadMore fetch
 * and parse on a background thread into their own group list and child map. showResults then swaps
 * those into courseGroups and childrenMap on the main thread, and updateRefreshState settles the
 * refresh layout. currentPage, totalPages and isRefresh are shared by these paths and decide
 * whether another page is fetched and which refresh state is shown.
 */
package com.obbelix.pellemex.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.obbelix.rtc.pellemex.Logger;
import com.obbelix.pellemex.R;
import com.obbelix.pellemex.activity.LoadPlaybackActivity;
import com.obbelix.pellemex.adapter.CourseHistoryAdapter;
import com.obbelix.pellemex.model.CourseInfo;
import com.obbelix.pellemex.model.GroupInfo;
import com.obbelix.pellemex.thread.ThreadUtils;
import com.obbelix.pellemex.util.ApiClient;
import com.obbelix.pellemex.util.AppConfig;
import com.obbelix.pellemex.util.DateUtils;
import com.obbelix.pellemex.util.JsonSortUtils;
import com.obbelix.pellemex.util.SimpleTextWatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchCourseFragment extends BaseFragment {
    private ExpandableListView courseListView;
    private CourseHistoryAdapter courseAdapter;
    private SmartRefreshLayout refreshLayout;
    private View emptyView, clearView;

    /**
     * These are the same list and map objects passed to the adapter's constructor, so showResults
     * refills them in place rather than reassigning them.
     */
    private List<GroupInfo> courseGroups = new ArrayList<>();
    private HashMap<Integer, List<CourseInfo>> childrenMap = new HashMap<>();
    /**
     * Taken from the first-page response: totalPages bounds load-more, and pageSize decides
     * whether a short first page is topped up.
     */
    private int totalPages, pageSize;
    private final int initialPage = 0;
    /**
     * True for a reset search and false once load-more starts; it picks the branch in
     * updateRefreshState.
     */
    private boolean isRefresh = true;
    private String keyword = "";
    /**
     * One-based page counter, reset to 1 by resetAndSearch and advanced by load-more and by a
     * short first page.
     */
    private int currentPage = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_course, container, false);
        // initViews must run first because resetAndSearch uses clearView and refreshLayout; with
        // the initial empty keyword it only clears the list.
        initViews(view);
        toggleKeyboard();
        resetAndSearch();
        return view;
    }

    private void initViews(View view) {
        emptyView = view.findViewById(R.id.v_empty);
        EditText searchKeyEditText = view.findViewById(R.id.et_search_key);
        clearView = view.findViewById(R.id.v_clear);
        courseListView = view.findViewById(R.id.v_course_list);
        // Only children with a non-empty record URL open playback, and request code 16 is matched
        // in onActivityResult; returning false leaves the click unconsumed.
        courseListView.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
            try {
                CourseInfo course = (CourseInfo) courseAdapter.getChild(groupPosition, childPosition);
                if (course != null && !TextUtils.isEmpty(course.getRecordurl())) {
                    Intent intent = new Intent(activity, LoadPlaybackActivity.class);
                    intent.putExtra("recordUrl", course.getRecordurl());
                    intent.putExtra("courseId", course.getCourseId());
                    intent.putExtra("courseName", course.getCourseName());
                    intent.putExtra("teacher_uid", course.getHostUid());
                    startActivityForResult(intent, 16);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        });
        // Returning true consumes group clicks, so groups stay as expanded as showResults left
        // them.
        courseListView.setOnGroupClickListener((parent, v, groupPosition, id) -> true);
        view.findViewById(R.id.v_cancel).setOnClickListener(v -> activity.finish());
        clearView.setOnClickListener(v -> searchKeyEditText.setText(""));
        searchKeyEditText.addTextChangedListener(new SimpleTextWatcher(s -> {
            // Skips watcher calls where the text equals the current keyword, so the same search is
            // not repeated.
            if (!TextUtils.equals(keyword, s)) {
                keyword = s;
                resetAndSearch();
            }
        }));
        courseAdapter = new CourseHistoryAdapter(activity, courseGroups, childrenMap);
        courseListView.setAdapter(courseAdapter);
        courseListView.setSelector(new ColorDrawable(0));
        // refresh
        refreshLayout = view.findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(refreshLayoutItf -> resetAndSearch());
        // Works on copies of the current groups and children so the background load does not
        // change the lists the adapter reads; past the last page nothing is fetched.
        refreshLayout.setOnLoadMoreListener(refreshLayoutItf -> {
            isRefresh = false;
            currentPage++;
            if (currentPage <= totalPages) {
                HashMap<Integer, List<CourseInfo>> childMap = new HashMap<>();
                for (Integer key : childrenMap.keySet()) {
                    childMap.put(key, new ArrayList<>(childrenMap.get(key)));
                }
                List<GroupInfo> groups = new ArrayList<>(courseGroups);
                loadMore(groups, childMap);
            }
        });
    }

    /**
     * Resets paging for a fresh search; an empty keyword hides the clear icon, ends the refresh
     * animation and clears the list without a request.
     */
    private void resetAndSearch() {
        isRefresh = true;
        currentPage = 1;
        if (TextUtils.isEmpty(keyword)) {
            clearView.setVisibility(View.GONE);
            refreshLayout.finishRefresh();
            showResults(null, null);
        } else {
            clearView.setVisibility(View.VISIBLE);
            searchCourses();
        }
    }

    /**
     * Fetches the first page on a background thread. Example: page_size 20, a first page of 5
     * courses and pages 3 with currentPage 1 moves currentPage to 2 and chains loadMore onto the
     * same lists before anything is shown. A full page or a single-page result is shown directly.
     */
    public void searchCourses() {
        ThreadUtils.execute(() -> {
            HashMap<Integer, List<CourseInfo>> childMap = new HashMap<>();
            ArrayList<GroupInfo> groups = new ArrayList<>();
            try {
                String response = ApiClient.searchCourseMeta(keyword);
                // An empty response shows the empty lists, which clears the display.
                if (TextUtils.isEmpty(response)) {
                    showResults(groups, childMap);
                    return;
                }

                JSONObject jObject = new JSONObject(response);
                int errCode = jObject.getInt("code");
                if (errCode == 0) {
                    totalPages = jObject.getInt("pages");
                    pageSize = jObject.getInt("page_size");
                    parseCourses(jObject, groups, childMap);
                    JSONArray dataArray = jObject.getJSONArray("course_list");
                    if (dataArray.length() < pageSize && currentPage + 1 <= totalPages) {
                        currentPage = currentPage + 1;
                        loadMore(groups, childMap);
                    } else {
                        showResults(groups, childMap);
                    }
                } else {
                    handleErrorCode(errCode);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                // Runs on every exit, including the early return and the chained loadMore case,
                // where loadMore calls it again when it finishes.
                updateRefreshState();
            }
        });
    }

    private void loadMore(List<GroupInfo> groups, HashMap<Integer, List<CourseInfo>> childMap) {
        ThreadUtils.execute(() -> {
            try {
                // The page argument counts down from totalPages: with 3 pages it is 1 for
                // currentPage 2 and 0 for currentPage 3.
                String response = ApiClient.searchCoursePage(keyword, totalPages - currentPage);
                if (TextUtils.isEmpty(response)) {
                    showResults(groups, childMap);
                    return;
                }

                JSONObject jObject = new JSONObject(response);
                int errCode = jObject.getInt("code");
                if (errCode == 0) {
                    parseCourses(jObject, groups, childMap);
                    // Shows the merged result: the groups and children passed in plus this page's
                    // courses.
                    showResults(groups, childMap);
                } else {
                    handleErrorCode(errCode);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                updateRefreshState();
            }
        });
    }

    private void updateRefreshState() {
        // Works only while not paused; all layout calls go to the main thread.
        if (!paused) {
            ThreadUtils.postMain(() -> {
                // After a reset, load-more is disabled for an empty result, re-armed while pages
                // remain, or marked finished on the last page; after load-more only the footer
                // state is set.
                if (isRefresh) {
                    refreshLayout.finishRefresh();
                    // courseGroups is read when the posted task runs, not when updateRefreshState
                    // is called.
                    if (courseGroups.size() == 0) {
                        refreshLayout.setEnableLoadMore(false);
                    } else {
                        if (currentPage < totalPages) {
                            refreshLayout.setEnableLoadMore(true);
                            refreshLayout.resetNoMoreData();
                        } else {
                            refreshLayout.finishLoadMoreWithNoMoreData();
                        }
                    }
                } else {
                    if (currentPage < totalPages) {
                        refreshLayout.finishLoadMore();
                    } else {
                        refreshLayout.finishLoadMoreWithNoMoreData();
                    }
                }
            });
        }
    }

    // 解析课程列表
    private void parseCourses(JSONObject jObject, List<GroupInfo> groups, HashMap<Integer, List<CourseInfo>> childMap) throws JSONException {
        // Adds each course in course_list to the given lists, newest first, grouped by formatted
        // course date, with today's date shown as the str_today string. course_time is in seconds,
        // hence the multiply by 1000 before formatting.
        final JSONArray dataArray = jObject.getJSONArray("course_list");
        if (dataArray == null || dataArray.length() == 0)
            return;

        final List<JSONObject> jObjectList = JsonSortUtils.sortByCourseTimeDesc(dataArray);
        for (int i = 0; i < jObjectList.size(); i++) {
            JSONObject jo = jObjectList.get(i);
            JSONObject teacherJo = jo.getJSONObject("teacher_info");
            String tPhotoUrl = teacherJo.getString("photo_url");

            JSONObject courseJo = jo.getJSONObject("course_info");
            String todayText = DateUtils.today();
            String courseTime = DateUtils.formatDate(courseJo.getLong("course_time") * 1000L);
            if (TextUtils.equals(courseTime, todayText)) {
                courseTime = getString(R.string.str_today);
            }
            // findGroupIndex returns a group's id, not its position, and new ids equal the list
            // size, so id and index match. Example: with groups 0 and 1, a new date gets id 2 and
            // lands at index 2.
            int groupId = findGroupIndex(groups, courseTime);

            if (groupId == -1) {
                groupId = groups.size();
            }
            CourseInfo ci = AppConfig.getInstance().parseCourseInfo(courseJo, 0, groupId, tPhotoUrl);
            // A new group is created only when its first course parses, so no group is left
            // without children.
            if (ci != null) {
                if (groupId == groups.size()) {
                    GroupInfo g = new GroupInfo(groupId, courseTime);
                    groups.add(g);
                }

                List<CourseInfo> childList = null;
                if (childMap.containsKey(groupId)) {
                    childList = childMap.get(groupId);
                } else {
                    childList = new ArrayList<>();
                }
                if (childList != null) {
                    childList.add(ci);
                    childMap.put(groupId, childList);
                }
            }
        }
    }

    /**
     * Null arguments clear the list, as resetAndSearch does for an empty keyword. Sorting happens
     * on the calling thread, and nothing happens while paused, so results that arrive then are
     * dropped.
     */
    private void showResults(final List<GroupInfo> groups, final HashMap<Integer, List<CourseInfo>> childMap) {
        if (!paused) {
            JsonSortUtils.sortCourseLists(groups, childMap);
            ThreadUtils.postMain(() -> {
                childrenMap.clear();
                courseGroups.clear();
                if (groups != null && childMap != null) {
                    childrenMap.putAll(childMap);
                    courseGroups.addAll(groups);
                }
                if (courseGroups.size() > 0) {
                    emptyView.setVisibility(View.GONE);
                    courseListView.setVisibility(View.VISIBLE);
                } else {
                    // The empty view appears only for a non-empty keyword, so an empty search box
                    // shows neither the list nor the empty message.
                    emptyView.setVisibility(TextUtils.isEmpty(keyword) ? View.GONE : View.VISIBLE);
                    courseListView.setVisibility(View.GONE);
                }
                // Each group is expanded after the refill; with the consuming group click
                // listener, groups stay open.
                for (int i = 0; i < courseGroups.size(); i++) {
                    courseListView.expandGroup(i);
                }
                courseAdapter.notifyDataSetChanged();
            });
        }
    }

    /**
     * Linear scan by group name that returns the stored group id of the first match, or -1.
     */
    private int findGroupIndex(List<GroupInfo> groupList, String groupName) {
        int ret = -1;
        for (GroupInfo g : groupList) {
            if (groupName.equals(g.getGroupName())) {
                ret = g.getGroupId();
                return ret;
            }
        }
        return ret;
    }

    /**
     * Code 4 closes the host with RESULT_OK on the main thread unless paused; any other nonzero
     * code is only logged and the list is left as it was.
     */
    private void handleErrorCode(int errCode) {
        if (errCode == 4) {
            ThreadUtils.postMain(() -> {
                if (!paused) {
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                }
            });
        } else {
            Logger.verbose("yttest", "parseErrCode:" + errCode);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When playback started with request code 16 returns OK, the host also finishes with OK.
        if (requestCode == 16 && resultCode == Activity.RESULT_OK) {
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        }
    }
}
