/*
 * Takes a course id typed by the user, looks up that course's recording through
 * CourseInfoPresenter, and opens LoadPlaybackActivity with the recording URL, the id, the course
 * name and the teacher uid. The text watcher keeps inputCode in step with the field and toggles
 * the clear view and the join button, and a join tap trims the text before querying. Results come
 * back through the CourseView callbacks. When the playback screen returns RESULT_OK, or the lookup
 * fails with code 4, the host activity finishes with RESULT_OK. The presenter is created on the
 * first query and destroyed with the view.
 */
package com.obbelix.pellemex.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obbelix.rtc.pellemex.Logger;
import com.obbelix.pellemex.R;
import com.obbelix.pellemex.activity.LoadPlaybackActivity;
import com.obbelix.pellemex.mvp.contract.CourseContract;
import com.obbelix.pellemex.mvp.presenter.CourseInfoPresenter;
import com.obbelix.pellemex.thread.ThreadUtils;
import com.obbelix.pellemex.util.DensityUtil;
import com.obbelix.pellemex.util.SimpleTextWatcher;
import com.obbelix.pellemex.util.ToastUtil;

public class CourseIdPlaybackFragment extends BaseFragment implements View.OnClickListener, CourseContract.CourseView {

    private EditText codeEdit;
    private String inputCode;
    private CourseInfoPresenter presenter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_course_id_playback, container, false);

        initViews(rootView);

        return rootView;
    }

    private void initViews(View rootView) {

        final View vClear = rootView.findViewById(R.id.v_clear);
        rootView.findViewById(R.id.common_back).setOnClickListener(this);
        codeEdit = rootView.findViewById(R.id.et_input);
        TextView tvTitle = rootView.findViewById(R.id.common_title);
        final TextView tvOk = rootView.findViewById(R.id.common_title_right);
        tvOk.setVisibility(View.VISIBLE);
        // The join label starts grey, matching the empty-field state set by the watcher below.
        tvOk.setText(getString(R.string.str_join));
        tvOk.setTextSize(15.0F);
        tvOk.setTextColor(Color.parseColor("#7F899A"));
        tvTitle.setText(getString(R.string.course_id_look));
        codeEdit.setPadding(DensityUtil.dpToPx(30.0F), 0, DensityUtil.dpToPx(10.0F), 0);

        vClear.setOnClickListener(this);
        tvOk.setOnClickListener(this);
        codeEdit.addTextChangedListener(
                new SimpleTextWatcher(
                        text -> {
                            // inputCode mirrors the raw text here. A join tap overwrites it with
                            // the trimmed text before the query is made.
                            inputCode = text;
                            if (TextUtils.isEmpty(text)) {
                                vClear.setVisibility(View.INVISIBLE);
                                tvOk.setTextColor(Color.parseColor("#7F899A"));
                                tvOk.setEnabled(false);
                            } else {
                                vClear.setVisibility(View.VISIBLE);
                                tvOk.setTextColor(Color.parseColor("#2E3D4B"));
                                tvOk.setEnabled(true);
                            }
                        }));
    }

    /**
     * 查询回放信息
     */
    private void queryPlayback(String courseId) {
        // The presenter is created on the first query and reused after that, until onDestroyView
        // releases it.
        if (presenter == null) {
            presenter = new CourseInfoPresenter(this);
        }
        presenter.loadCourse(courseId);
    }

    @Override
    public void onCourseLoaded(String recordUrl, String courseName, int teacherUid) {
        // An empty recording URL, or an input that has since been cleared, shows a server-error
        // toast instead of opening playback.
        if (TextUtils.isEmpty(recordUrl) || TextUtils.isEmpty(inputCode)) {
            ToastUtil.showToast(activity, getString(R.string.server_error), Toast.LENGTH_SHORT);
            return;
        }
        try {
            Intent intent = new Intent(activity, LoadPlaybackActivity.class);
            intent.putExtra("recordUrl", recordUrl);
            intent.putExtra("courseId", inputCode);
            intent.putExtra("courseName", courseName);
            intent.putExtra("teacher_uid", teacherUid);
            // The host stays open, so the result reaches the handler below.
            startActivityForResult(intent, 16);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 16 pairs with the startActivityForResult call above. Any other result
        // leaves this screen open.
        if (requestCode == 16 && resultCode == Activity.RESULT_OK) {
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        }
    }

    @Override
    public void onCourseFailed(int errCode) {
        switch (errCode) {
            case 4:
                // Code 4 finishes the host with RESULT_OK on the main thread. Every other code is
                // only logged.
                ThreadUtils.postMain(
                        () -> {
                            activity.setResult(Activity.RESULT_OK);
                            activity.finish();
                        });
                break;
            default:
                Logger.verbose("yttest", "parseErrCode:" + errCode);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_back:
                activity.finish();
                break;
            case R.id.common_title_right:
                inputCode = codeEdit.getText().toString().trim();
                // Whitespace-only input trims to empty and sends no query.
                if (!TextUtils.isEmpty(inputCode)) {
                    queryPlayback(inputCode);
                }
                break;
            case R.id.v_clear:
                codeEdit.setText("");
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulling the presenter makes a re-created view build a new one on its next query.
        if (presenter != null) {
            presenter.destroy();
            presenter = null;
        }
    }
}
