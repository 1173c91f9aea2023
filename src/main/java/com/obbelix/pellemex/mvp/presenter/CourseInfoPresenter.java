/*
 * Fetches course playback details for a course id on a worker thread and posts them to the view on
 * the main thread. Code 0 passes the record URL, course name and host uid from info.course_info to
 * onCourseLoaded. A nonzero code goes to onCourseFailed with that code, and an exception shows the
 * generic server error toast. An empty id returns at once without showing progress.
 */
package com.obbelix.pellemex.mvp.presenter;

import android.text.TextUtils;

import com.obbelix.pellemex.mvp.contract.CourseContract;
import com.obbelix.pellemex.thread.ThreadUtils;
import com.obbelix.pellemex.util.ApiClient;
import com.obbelix.pellemex.util.AppConfig;

import org.json.JSONObject;

public class CourseInfoPresenter extends CourseContract.CourseBasePresenter {

    public CourseInfoPresenter(CourseContract.CourseView view) {
        super(view);
    }

    public void loadCourse(String courseId) {
        if (TextUtils.isEmpty(courseId)) {
            return;
        }
        // The message is empty; the dialog is still shown whenever one exists.
        showProgress("");
        ThreadUtils.execute(() -> {
            try {
                String result = ApiClient.reportPlaybackRecord(courseId);
                AppConfig.getInstance().handleServerResult(result);
                if (TextUtils.isEmpty(result)) {
                    // An empty reply ends the task with no view callback, but the finally block
                    // still closes the dialog.
                    return;
                }
                JSONObject jsonObject = new JSONObject(result);
                int state = jsonObject.getInt("code");
                if (state == 0) {
                    JSONObject courseInfo = jsonObject.getJSONObject("info").getJSONObject("course_info");
                    final String recordUrl = courseInfo.getString("recordurl");
                    final String courseName = courseInfo.getString("course_name");
                    // host_uid is read as an int and passed on as teacherUid.
                    final int teacherUid = courseInfo.getInt("host_uid");
                    if (getView() != null) {
                        handler.post(() -> getView().onCourseLoaded(recordUrl, courseName, teacherUid));
                    }
                } else {
                    if (getView() != null) {
                        handler.post(() -> getView().onCourseFailed(state));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                handler.post(this::showServerError);
            } finally {
                handler.post(this::dismissProgress);
            }
        });

    }
}
