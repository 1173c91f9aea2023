/*
 * Shows the user's courses as an expandable list grouped by day, and opens a course's classroom
 * either from a tap on a listed course or from an invite code. loadCourseList fetches and parses
 * the list off the main thread into a fresh map and group list. It then swaps them into courseDays
 * and courseMap on the main thread, and the adapter was built from those two collections. Entering
 * a course first sets enteredCourseEndTime from the course's start and duration. enterRoom then
 * checks free space, requests connection data and starts CourseActivity with the course fields
 * plus that data. Public methods let outside callers reload, update, remove or re-flag single
 * courses and read a course's end time, all through the same shared map.
 */
package com.obbelix.pellemex.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.obbelix.rtc.pellemex.Logger;
import com.obbelix.rtc.pellemex.ObbelixPellemexSdk;
import com.obbelix.pellemex.R;
import com.obbelix.pellemex.YkService;
import com.obbelix.pellemex.activity.CourseActivity;
import com.obbelix.pellemex.adapter.CourseStayAdapter;
import com.obbelix.pellemex.log.LogFileWriter;
import com.obbelix.pellemex.model.CourseInfo;
import com.obbelix.pellemex.model.GroupInfo;
import com.obbelix.pellemex.thread.ThreadUtils;
import com.obbelix.pellemex.util.ApiClient;
import com.obbelix.pellemex.util.AppConfig;
import com.obbelix.pellemex.util.DateUtils;
import com.obbelix.pellemex.util.FileUtils;
import com.obbelix.pellemex.util.JsonSortUtils;
import com.obbelix.pellemex.util.ToastUtil;
import com.obbelix.pellemex.view.TwoButtonDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CourseFragment extends BaseMainFragment {

    private CourseStayAdapter adapter;
    private SmartRefreshLayout refreshLayout;
    // 课程列表
    private List<GroupInfo> courseDays;
    /**
     * The key is the group's position in courseDays. findOrAddDayGroup sets it as the GroupInfo id
     * when the list is built, and removeCourse moves the later keys up when a group goes.
     */
    private HashMap<Integer, List<CourseInfo>> courseMap;

    private long enteredCourseEndTime;//课程结束时间(毫秒)
    // 身份
    private int identity = 1;
    // 用户调加课接口的标记
    private boolean canJoin = true;
    private final int sourceType = 1;
    /**
     * Milliseconds added past a course's scheduled end, both in enterRoom and in getCourseEndTime,
     * so the two report the same extended end time.
     */
    private int timeOffset = 2100000;//35*60秒
    private ExpandableListView courseListView;
    private LinearLayout noNetworkView;
    private LinearLayout noClassView;
    private TextView refreshButton;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_course, container, false);

        initViews(rootView);
        // The list is fetched as soon as the views exist, because loadCourseList and
        // refreshListView need refreshLayout and the list containers that initViews has just set.
        loadCourseList();
        return rootView;
    }

    /**
     * 初始化界面
     */
    private void initViews(View rootView) {

        final ImageButton codeJoinButton = rootView.findViewById(R.id.course_code_btn);
        final EditText codeEdit = rootView.findViewById(R.id.course_code_edit);
        noClassView = rootView.findViewById(R.id.course_stay_no_class);
        courseListView = rootView.findViewById(R.id.course_expandlistview);
        TextView mainDebugShow = rootView.findViewById(R.id.main_debug_show);
        refreshLayout = rootView.findViewById(R.id.refreshLayout);
        noNetworkView = rootView.findViewById(R.id.course_nonetwork);
        refreshButton = rootView.findViewById(R.id.course_click_refresh);

        // A pull-to-refresh reloads the list, and loadCourseList ends the spinner with
        // finishRefresh in its finally block.
        refreshLayout.setOnRefreshListener(
                new OnRefreshListener() {
                    @Override
                    public void onRefresh(RefreshLayout refreshLayout) {
                        loadCourseList();
                    }
                });

        // Server index 0 shows the debug label, and any other index hides it.
        if (AppConfig.getInstance().getServerIndex() == 0) {
            mainDebugShow.setVisibility(View.VISIBLE);
        } else {
            mainDebugShow.setVisibility(View.GONE);
        }


        codeEdit.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // The join button is enabled only while the field holds text. The click
                        // handler checks the length again, together with canJoin.
                        if (s.length() > 0) {
                            codeJoinButton.setEnabled(true);
                        } else {
                            codeJoinButton.setEnabled(false);
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });

        codeJoinButton.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // canJoin is set false when the posted join job starts. It is set back to
                        // true on each exit path of that job, including the ones inside enterRoom,
                        // so a later tap can send a new request.
                        if (canJoin && codeEdit.getText().length() > 0) {
                            joinCourseByInviteCode(codeEdit.getText().toString());
                        }
                    }
                });

        // Starts disabled, and only the text watcher above enables it.
        codeJoinButton.setEnabled(false);

        // Both collections are created once here and handed to the adapter. After that they are
        // only cleared and refilled in place, never reassigned.
        courseMap = new HashMap<>();
        courseDays = new ArrayList<>();

        // 初始化ExpandableListView并设置点击课程后跳转到教室界面
        adapter = new CourseStayAdapter(mainActivity, courseDays, courseMap);
        courseListView.setAdapter(adapter);

        hideKeyboard(codeEdit);

        courseListView.setSelector(new ColorDrawable(0));//去掉点击时的背景
        courseListView.setOnChildClickListener(
                new OnChildClickListener() {
                    @Override
                    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                        // Returning false leaves the click unconsumed, so the list view's default
                        // child-click handling still runs after the room request is queued.
                        enterCourse(groupPosition, childPosition);
                        return false;
                    }
                });

        // 屏蔽GroupClick事件
        courseListView.setOnGroupClickListener(
                new OnGroupClickListener() {
                    @Override
                    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                        // Consuming every group click keeps groups from collapsing, so the
                        // expand-all in refreshListView stays in effect.
                        return true;
                    }
                });
        refreshButton.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The no-network view is hidden and the list reloaded only when YkService
                        // reports a connection. Otherwise the tap does nothing.
                        if (YkService.networkConnected) {
                            setNetworkAvailable(true);
                        }
                    }
                });
    }


    @Override
    public void loadData() {

    }



    /**
     * 进入课程
     */
    private void enterCourse(int groupPosition, int childPosition) {
        JSONObject object = new JSONObject();
        // groupPosition works as a courseMap key because each key equals its group's position in
        // courseDays.
        CourseInfo courseInfo = courseMap.get(groupPosition).get(childPosition);
        // Set before the request so that enterRoom can add timeOffset to it and open the course
        // log file.
        enteredCourseEndTime = calcCourseTimeMillis(courseInfo.getCourseTime(), courseInfo.getDuration());
        try {
            object.put("uid", AppConfig.getInstance().getUid());
            object.put("room_id", courseInfo.getRoomId());
            object.put("course_id", courseInfo.getCourseId());
            object.put("course_name", courseInfo.getCourseName());
            object.put("nick_name", AppConfig.getInstance().getNickname());
            object.put("teacher_uid", courseInfo.getHostUid());
            enterRoomAsync(AppConfig.getInstance().getUid(), courseInfo.getRoomId(), "", object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据课程id加课
     */
    private void joinCourseByInviteCode(final String code) {
        // The request is posted to ThreadUtils.postSerial. Anything it shows in the UI is sent
        // back through postMain.
        ThreadUtils.postSerial(
                new Runnable() {
                    @Override
                    public void run() {
                        canJoin = false;
                        try {
                            String result = ApiClient.joinCourse(code);
                            AppConfig.getInstance().handleServerResult(result);
                            if (result == null || result.equals("")) {
                                Logger.verbose("yttest", "joinCourseByInviteCode result:" + result);
                                canJoin = true;
                                return;
                            }
                            JSONObject json = new JSONObject(result);
                            // A reply without an integer code throws JSONException, which is
                            // caught below and releases canJoin.
                            int errorCode = json.getInt("code");
                            if (errorCode == 0) {
                                JSONObject object = json.optJSONObject("info");
                                if (object == null) {
                                    Logger.verbose("yttest ", "joinCourseByInviteCode object == null " + result);
                                    canJoin = true;
                                    ThreadUtils.postMain(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    ToastUtil.showToast(mainActivity, mainActivity.getString(R.string.str_server_error), Toast.LENGTH_SHORT);
                                                }
                                            });
                                    return;
                                }
                                // A missing course_info, or any missing field read below, also
                                // throws JSONException and ends in the same catch.
                                JSONObject courseInfo = object.getJSONObject("course_info");
                                enteredCourseEndTime = calcCourseTimeMillis(courseInfo.getLong("course_time"), courseInfo.getInt("duration"));
                                // room_id is read as an int for the connect request but stored as
                                // text in the payload. For example, a value of 42 is sent as 42
                                // and stored as "42".
                                int roomId = courseInfo.getInt("room_id");
                                JSONObject obj = new JSONObject();
                                obj.put("uid", AppConfig.getInstance().getUid());
                                obj.put("room_id", courseInfo.getString("room_id"));
                                obj.put("course_id", courseInfo.getString("course_id"));
                                obj.put("course_name", courseInfo.getString("course_name"));
                                obj.put("nick_name", AppConfig.getInstance().getNickname());
                                obj.put("teacher_uid", courseInfo.getInt("host_uid"));

                                // Calls enterRoom directly because this code is already inside the
                                // posted job. enterRoom releases canJoin on its own paths.
                                enterRoom(AppConfig.getInstance().getUid(), roomId, "", obj);
                            } else {
                                Logger.verbose("yttest ", "joinCourseByInviteCode error:" + result);
                                canJoin = true;
                                // Error code 4 logs the user out. Every other code is only logged.
                                handleErrorCode(errorCode);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            canJoin = true;
                        }
                    }
                });
    }

    /**
     * Lets the list-tap path run enterRoom inside a ThreadUtils.postSerial job, the same way the
     * invite-code path does.
     */
    private void enterRoomAsync(final String uid, final int roomId, final String password, final JSONObject courseInfo) {
        ThreadUtils.postSerial(
                new Runnable() {
                    @Override
                    public void run() {
                        enterRoom(uid, roomId, password, courseInfo);
                    }
                });
    }

    /**
     * 进入教室
     */
    private void enterRoom(String uid, int roomId, String password, JSONObject object) {
        // Entry is refused with less than 600 MB free. The dialog is then shown on the main
        // thread, and the join flag is released.
        if (FileUtils.getAvailableSpaceMb() < 600L) {
            canJoin = true;
            ThreadUtils.postMain(
                    new Runnable() {
                        @Override
                        public void run() {
                            showLowMemoryDialog();
                        }
                    });
            return;
        }
        try {
            // Device info goes with the request. canJoin is released as soon as the call returns,
            // before the reply is checked.
            String result = ApiClient.connectRoom(uid, roomId, ObbelixPellemexSdk.getDeviceInfo(mainActivity).toString());
            canJoin = true;
            AppConfig.getInstance().handleServerResult(result);

            // An empty or null reply is logged and ends the attempt, with no message to the user.
            if (result == null || result.equals("")) {
                Logger.verbose("yttest", "enterRoom result:" + result);
                return;
            }
            JSONObject json = new JSONObject(result);
            int code = json.getInt("code");
            if (code == 0) {
                // The offset is added to enteredCourseEndTime itself. Each call must therefore be
                // preceded by a fresh calcCourseTimeMillis assignment, or the offset stacks.
                if (enteredCourseEndTime != 0) {
                    // Example: course_time 1000 s and duration 3600 s give (1000 + 3600) × 1000 =
                    // 4,600,000 ms. Adding 2,100,000 gives 6,700,000.
                    enteredCourseEndTime += timeOffset;
                    // Without a LogFileWriter instance only an error is logged, and the room is
                    // still entered.
                    if (LogFileWriter.peekInstance() != null) {
                        LogFileWriter.peekInstance().openCourseFile(object.getString("course_id"), enteredCourseEndTime);
                    } else {
                        Logger.error("error", " init wenspct waps failed, LogFileWriter.instance()");
                    }
                }
                Intent intent = new Intent(mainActivity, CourseActivity.class);
                // The reply's data string is added as conn_param, and the whole object reaches
                // CourseActivity as the string extra courseParam.
                object.put("conn_param", json.getString("data"));
                intent.putExtra("courseParam", object.toString());
                startActivity(intent);
            } else {
                Logger.verbose("yttest ", "enterRoom error:" + result);
                handleErrorCode(code);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取列表，包含下拉刷新时调用
     */
    public void loadCourseList() {
        // Runs through ThreadUtils.execute and builds map and groupNameList locally. The shown
        // lists therefore change only on the main thread, in one swap.
        ThreadUtils.execute(
                new Runnable() {
                    @Override
                    public void run() {
                        final HashMap<Integer, List<CourseInfo>> map = new HashMap<>();
                        final List<GroupInfo> groupNameList = new ArrayList<>();
                        // Each course's formatted date is compared with this string so that
                        // today's courses share one group labelled with str_today.
                        String today = DateUtils.today();
                        try {
                            String result = ApiClient.getUserCourses(identity);

                            // An empty reply returns at once. The finally block still stops the
                            // refresh spinner.
                            if (result == null || result.equals("")) {
                                return;
                            }
                            JSONObject json = new JSONObject(result);
                            final int errorCode = json.getInt("code");
                            if (errorCode == 0) {
                                // A JSON null course_list means there are no courses. The old
                                // data is cleared and the list redrawn empty.
                                if (json.get("course_list") == JSONObject.NULL) {
                                    ThreadUtils.postMain(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    courseMap.clear();
                                                    courseDays.clear();
                                                    refreshListView();
                                                }
                                            });
                                    return;
                                }
                                JSONArray courseList = json.getJSONArray("course_list");
                                if (courseList == null) {
                                    return;
                                }

                                // 对课程列表进行排序
                                List<JSONObject> courses = JsonSortUtils.sortByCourseTimeAsc(courseList);
                                for (int i = 0; i < courses.size(); i++) {
                                    JSONObject courseObject = courses.get(i);
                                    String photoUrl = courseObject.getJSONObject("teacher_info").getString("photo_url");
                                    JSONObject courseInfo = courseObject.getJSONObject("course_info");
                                    // Example: courses on days A, A and B get group ids 0, 0 and
                                    // 1, so each map key equals its group's index in
                                    // groupNameList.
                                    int groupId = findOrAddDayGroup(groupNameList, courseInfo.getLong("course_time"), today);
                                    CourseInfo course = AppConfig.getInstance().parseCourseInfo(courseInfo, identity, groupId, photoUrl);
                                    // A course that fails to parse ends the whole load, and the
                                    // lists on screen stay as they were.
                                    if (course == null) {
                                        return;
                                    }
                                    List<CourseInfo> temp;
                                    // 如果含有该组件就获取已有数组，没有就新建一个数组
                                    if (map.containsKey(groupId)) {
                                        temp = map.get(groupId);
                                    } else {
                                        temp = new ArrayList<>();
                                    }
                                    temp.add(course);
                                    map.put(groupId, temp);
                                }

                                // 将日期排序和课程排序反转, 时间倒序
                                JsonSortUtils.reverseCourseLists(groupNameList, map);

                                // On the main thread the adapter's own lists are cleared and
                                // refilled from the new data, then redrawn.
                                ThreadUtils.postMain(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                // 课程嵌套：组名（日期）， 组内元素：课程
                                                courseMap.clear();
                                                courseDays.clear();
                                                courseMap.putAll(map);
                                                courseDays.addAll(groupNameList);
                                                refreshListView();
                                            }
                                        });
                            } else {
                                // handleErrorCode is called from this worker thread. Its logout
                                // for code 4 posts itself back to the main thread.
                                handleErrorCode(errorCode);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } finally {
                            // The finally block runs on every exit, including early returns and
                            // JSON errors, so the pull-to-refresh spinner is always stopped.
                            ThreadUtils.postMain(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            refreshLayout.finishRefresh();
                                        }
                                    });
                        }
                    }
                });
    }

    /**
     * An empty group list shows the no-class view on a white background. Otherwise the list is
     * shown on the fragment background colour.
     */
    private void refreshListView() {
        // 列表为空时显示未开课
        if (courseDays.size() > 0) {
            noClassView.setVisibility(View.GONE);
            courseListView.setVisibility(View.VISIBLE);
            refreshLayout.setBackgroundColor(mainActivity.getResources().getColor(R.color.fragment_bg));
        } else {
            noClassView.setVisibility(View.VISIBLE);
            courseListView.setVisibility(View.GONE);
            refreshLayout.setBackgroundColor(Color.WHITE);
        }

        // 展开所有的列表
        int groupCount = courseDays.size();
        // Every group is expanded again after each change. Group taps are consumed, so groups stay
        // open.
        for (int i = 0; i < groupCount; i++) {
            courseListView.expandGroup(i);
        }
        // The adapter is notified after the lists have changed, so it always draws the updated
        // courseDays and courseMap.
        adapter.notifyDataSetChanged();
    }

    private int findOrAddDayGroup(List<GroupInfo> groupNameList, long courseTime, String today) {
        // course_time is in seconds, and formatDate is given milliseconds. For example,
        // 1,700,000,000 s is passed as 1,700,000,000,000 ms.
        String group = DateUtils.formatDate(courseTime * 1000L);

        if (group.equals(today)) {
            group = mainActivity.getString(R.string.str_today);
        }

        // 判断group是否已经存在, 不存在返回-1，存在则返回对应的groupid
        int groupId = findGroupIndex(groupNameList, group);
        if (groupId == -1) {
            // 没有就新建一个组
            groupId = groupNameList.size();
            groupNameList.add(new GroupInfo(groupId, group));
        }

        return groupId;
    }

    /**
     * Linear search by group label that returns the stored id rather than the loop position. Both
     * are equal while ids are assigned as in findOrAddDayGroup.
     */
    private int findGroupIndex(List<GroupInfo> groupNameList, String group) {
        for (GroupInfo temp : groupNameList) {
            if (group.equals(temp.getGroupName())) {
                return temp.getGroupId();
            }
        }
        return -1;
    }

    /**
     * Code 4 logs the user out on the main thread, so this method is safe to call from worker
     * threads. Every other code is only logged.
     */
    private void handleErrorCode(int code) {
        switch (code) {
            case 4: {
                // 退出
                ThreadUtils.postMain(
                        new Runnable() {
                            @Override
                            public void run() {
                                mainActivity.logout();
                            }
                        });
            }
            break;
            default: {
                Logger.verbose("yttest", "parseErrCode:" + code);
            }
        }
    }

    /**
     * Hides the keyboard for the field now, and sets the window's soft input mode so that it stays
     * hidden.
     */
    private void hideKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
        mainActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Returns the key of the group holding the course, or -1 if the course is not listed.
     */
    private int findGroupIdByCourseId(String courseId) {
        // Walks every group and returns the first match. If a course id appears in two groups, the
        // earlier one found by the map's iteration wins.
        if (courseMap != null) {
            for (Map.Entry<Integer, List<CourseInfo>> entry : courseMap.entrySet()) {
                for (CourseInfo course : entry.getValue()) {
                    if (course.getCourseId().equals(courseId)) {
                        return entry.getKey();
                    }
                }
            }
        }

        return -1;
    }

    /**
     * jsonStr is not read. Any room change reloads the whole list from the server.
     */
    public void onRoomChanged(String jsonStr) {
        loadCourseList();
    }

    /**
     * Replaces the matching course in place with a freshly parsed copy. The group found by id is
     * kept, so a changed course time does not move the course to another day group.
     */
    public void updateCourse(String jsonStr) {
        try {
            JSONObject object = new JSONObject(jsonStr);
            JSONObject courseObj = object.getJSONObject("course");
            String photoUrl = courseObj.getJSONObject("teacher_info").getString("photo_url");
            JSONObject courseInfo = courseObj.getJSONObject("course_info");
            String courseId = courseInfo.getString("course_id");
            int groupId = findGroupIdByCourseId(courseId);
            // A course that is not listed is ignored, and no redraw happens.
            if (groupId < 0) {
                return;
            }
            CourseInfo course = AppConfig.getInstance().parseCourseInfo(courseInfo, identity, groupId, photoUrl);
            if (course == null) {
                return;
            }
            List<CourseInfo> list = courseMap.get(groupId);
            for (int i = 0; i < list.size(); i++) {
                CourseInfo temp = list.get(i);
                if (temp.getCourseId().equals(courseId)) {
                    courseMap.get(groupId).set(i, course);
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The list is redrawn even after a JSON error.
        refreshListView();
    }

    public void removeCourse(String courseId) {
        int groupId = findGroupIdByCourseId(courseId);
        if (groupId < 0) {
            return;
        }
        List<CourseInfo> list = courseMap.get(groupId);
        // Removing the last course of a group removes the whole group.
        if (list.size() == 1) {
            courseMap.remove(groupId);
            // Removes by index: the key is the position in courseDays, so the later groups' keys
            // move up one to stay their positions.
            courseDays.remove(groupId);
            // Example: with keys 0, 1 and 2, removing group 1 drops index 1 from courseDays. The
            // loop then moves key 2 to key 1 and stops, because key 3 is absent.
            for (int i = groupId; courseMap.containsKey(i + 1); i++) {
                courseMap.put(i, courseMap.remove(i + 1));
            }
        } else {
            // With other courses left in the group, only the matching course is removed and the
            // group keeps its key.
            for (CourseInfo course : list) {
                if (course.getCourseId().equals(courseId)) {
                    courseMap.get(groupId).remove(course);
                    break;
                }
            }
        }
        refreshListView();
    }

    /**
     * A deleted course is handled exactly like a removed one.
     */
    public void onCourseDeleted(String courseId) {
        removeCourse(courseId);
    }

    /**
     * Changes the flag on the listed CourseInfo object itself, then redraws. Unknown ids are
     * ignored.
     */
    public void updateCourseStatus(String courseId, int flag) {
        int groupId = findGroupIdByCourseId(courseId);
        if (groupId < 0) {
            return;
        }
        for (CourseInfo course : courseMap.get(groupId)) {
            if (course.getCourseId().equals(courseId)) {
                course.setFlag(flag);
                break;
            }
        }
        refreshListView();
    }


    /**
     * Uses the same formula as enterRoom, start plus duration in ms plus timeOffset. Returns 0
     * when the course or its group is not found.
     */
    public long getCourseEndTime(String courseId) {
        int groupId = findGroupIdByCourseId(courseId);
        if (groupId < 0) {
            return 0L;
        }
        List<CourseInfo> list = courseMap.get(groupId);
        if (list == null) {
            return 0L;
        }
        for (CourseInfo course : list) {
            if (course.getCourseId().equals(courseId)) {
                return calcCourseTimeMillis(course.getCourseTime(), course.getDuration()) + timeOffset;
            }
        }
        return 0L;
    }

    /**
     * Both inputs are in seconds. Example: 1000 + 3600 = 4600 s gives 4,600,000 ms.
     */
    private long calcCourseTimeMillis(long courseTime, int duration) {
        return (courseTime + duration) * 1000L;
    }


    /**
     * Returns quietly if called before initViews has set the views. When the network is available
     * the list is also reloaded.
     */
    public void setNetworkAvailable(boolean isAvailable) {
        if (noNetworkView == null) {
            return;
        }
        if (isAvailable) {
            noNetworkView.setVisibility(View.GONE);
            loadCourseList();
            refreshLayout.setVisibility(View.VISIBLE);
        } else {
            refreshLayout.setVisibility(View.GONE);
            noNetworkView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Reached through postMain from enterRoom. The confirm button only dismisses the dialog.
     */
    private void showLowMemoryDialog() {

        final TwoButtonDialog dialog = new TwoButtonDialog(mainActivity, R.style.CommonDialog);
        dialog.setTitle(getString(R.string.error_less_memory));
        dialog.setConfirmListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
        dialog.show();
    }
}
