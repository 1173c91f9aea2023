/*
 * Pairs a view that receives either a course's record URL, name and teacher uid, or a failure
 * state code, with an abstract presenter base typed to it.
 */
package com.obbelix.pellemex.mvp.contract;

import com.obbelix.pellemex.mvp.BasePresenter;
import com.obbelix.pellemex.mvp.BaseView;

public interface CourseContract {

    interface CourseView extends BaseView {
        void onCourseLoaded(String recordUrl, String courseName, int teacherUid);

        void onCourseFailed(int state);
    }

    abstract class CourseBasePresenter extends BasePresenter<CourseContract.CourseView> {

        public CourseBasePresenter(CourseContract.CourseView view) {
            super(view);
        }
    }
}
