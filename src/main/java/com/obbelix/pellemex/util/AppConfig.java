/*
 * Holds app-wide state in one lazily created singleton: display metrics read at creation, the
 * signed-in user's details, a login state value and the index of the server entry to use.
 * getInstance(Context) must run once before the no-argument getInstance(), which otherwise returns
 * null. Server URLs come from two parallel arrays picked by the same index, so HTTPS and HTTP
 * calls use the same position. handleServerResult turns a raw server reply into a toast on the
 * main thread, and parseCourseInfo builds a CourseInfo from one JSON object.
 */
package com.obbelix.pellemex.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.Toast;

import com.obbelix.rtc.NetworkUtil;
import com.obbelix.rtc.pellemex.Logger;
import com.obbelix.pellemex.R;
import com.obbelix.pellemex.model.CourseInfo;
import com.obbelix.pellemex.model.UserInfo;
import com.obbelix.pellemex.thread.ThreadUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AppConfig {
    /**
     * Parallel to httpServers: entry i of each is used when serverIndex is i, so both arrays must
     * keep the same order and length.
     */
    private static final String[] httpsServers = {
            "https://172.16.31.203:9667/",
            "https://api-prod.example:9667/",
            "https://api-test.example:9667/"
    };
    private static final String[] httpServers = {
            "http://172.16.31.203:8601/",
            "http://api-prod.example:8600/",
            "http://api-test.example:8600/"
    };
    /**
     * Marked volatile so the double-checked locking in getInstance(Context) never gives another
     * thread a reference before construction finishes.
     */
    private static volatile AppConfig instance = null;
    /**
     * Starts at -1 and keeps that value until setLoginState is called.
     */
    private int loginState = -1;
    private Context context;
    /**
     * Created empty here so the delegating token, uid and profile getters work before any login.
     * setUserInfo swaps in another object, and those getters then read the new one.
     */
    private UserInfo userInfo = new UserInfo();
    private float density;
    private int densityDpi;
    private int screenWidth;
    private int screenHeight;
    private int serverIndex;

    /**
     * Returns null until getInstance(Context) has created the instance, so code that may run first
     * must use the Context overload.
     */
    public static AppConfig getInstance() {
        return instance;
    }

    /**
     * The unlocked check handles the common case cheaply. The second check inside the lock stops
     * two threads that both saw null from creating two instances. The application context is
     * stored so the singleton keeps no Activity alive.
     */
    public static AppConfig getInstance(Context context) {
        if (instance != null) {
            return instance;
        }
        synchronized (AppConfig.class) {
            if (instance == null) {
                instance = new AppConfig(context.getApplicationContext());
            }
            return instance;
        }
    }

    /**
     * Display values are captured once here and nothing in this class refreshes them, so later
     * size or density changes are not reflected.
     */
    private AppConfig(Context context) {
        this.context = context;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        density = metrics.density;
        densityDpi = metrics.densityDpi;
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }

    public int getLoginState() {
        return loginState;
    }

    public void setLoginState(int state) {
        loginState = state;
    }

    public int getServerIndex() {
        return serverIndex;
    }

    public void setServerIndex(int index) {
        this.serverIndex = index;
    }

    public float getDensity() {
        return density;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public String getToken() {
        return userInfo.getToken();
    }

    public void setToken(String token) {
        this.userInfo.setToken(token);
    }

    public String getUid() {
        return userInfo.getUid();
    }

    /**
     * The nickname is kept in UserInfo's userName.
     */
    public String getNickname() {
        return userInfo.getUserName();
    }

    public void setNickname(String nickname) {
        userInfo.setUserName(nickname);
    }

    public String getPhone() {
        return userInfo.getUserPhone();
    }

    public String getUserAvatar() {
        return userInfo.getUserPhoto();
    }

    public void setUserAvatar(String avatar) {
        userInfo.setUserPhoto(avatar);
    }

    /**
     * An index outside the array, such as -1, or 5 with three entries, falls back to entry 0
     * instead of throwing.
     */
    public String getServerUrl() {
        return (serverIndex >= 0 && serverIndex < httpsServers.length) ? httpsServers[serverIndex] : httpsServers[0];
    }

    /**
     * Uses the same bounds rule as getServerUrl, applied to the plain HTTP list.
     */
    public String getHttpServerUrl() {
        return (serverIndex >= 0 && serverIndex < httpServers.length) ? httpServers[serverIndex] : httpServers[0];
    }

    /**
     * 获取版本信息
     */
    public String getVersionName() {
        return "1.0.4.6";
    }

    /**
     * 清除用户信息
     */
    public void clearUserInfo() {
        // Clears fields on the existing UserInfo instead of replacing it, so any code holding that
        // object also sees the cleared values.
        userInfo.setToken(null);
        userInfo.setUid(null);
        userInfo.setUserName(null);
        userInfo.setUserPhone(null);
        userInfo.setUserPhoto(null);
    }

    /**
     * 处理服务器返回的错误码
     *
     * @param result 服务器返回结果
     */
    public void handleServerResult(final String result) {
        // Posted to the main thread because toasts are shown from here, and callers may deliver
        // the reply on a worker thread.
        ThreadUtils.postMain(new Runnable() {
            @Override
            public void run() {
                // A null or empty reply means no body arrived. The network check then chooses
                // between the timeout message and the no-network message.
                if (result == null || result.equals("")) {
                    if (NetworkUtil.isNetworkAvailable(context)) {
                        ToastUtil.showToastRes(context, R.string.str_net_timeout, Toast.LENGTH_SHORT);
                    } else {
                        ToastUtil.showToastRes(context, R.string.str_net_usefull, Toast.LENGTH_SHORT);
                    }
                    return;
                }
                // Stays 0 when the reply is not JSON or has no integer code. Because 0 is then
                // treated as success, such replies show nothing.
                int errCode = 0;
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    errCode = jsonObject.getInt("code");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (errCode == 0) {
                    return;
                }
                // Each known code maps to one string resource. For example, {"code":11} shows
                // str_login_pwd_err, and {"code":4} and {"code":-1} both show str_token_expired.
                // The codes from 6 onward use a long toast.
                if (errCode == 16) {
                    ToastUtil.showToastRes(context, R.string.str_invalid_params, Toast.LENGTH_SHORT);
                } else if (errCode == 11) {
                    ToastUtil.showToastRes(context, R.string.str_login_pwd_err, Toast.LENGTH_SHORT);
                } else if (errCode == 12) {
                    ToastUtil.showToastRes(context, R.string.str_login_illegal, Toast.LENGTH_SHORT);
                } else if (errCode == 4 || errCode == -1) {
                    ToastUtil.showToastRes(context, R.string.str_token_expired, Toast.LENGTH_SHORT);
                } else if (errCode == 32) {
                    ToastUtil.showToastRes(context, R.string.str_invita_code_not_found, Toast.LENGTH_SHORT);
                } else if (errCode == 36) {
                    ToastUtil.showToastRes(context, R.string.not_found_course, Toast.LENGTH_SHORT);
                } else if (errCode == -3) {
                    ToastUtil.showToastRes(context, R.string.str_no_room_id, Toast.LENGTH_SHORT);
                } else if (errCode == -5) {
                    ToastUtil.showToastRes(context, R.string.str_room_failed, Toast.LENGTH_SHORT);
                } else if (errCode == -6) {
                    ToastUtil.showToastRes(context, R.string.str_room_permission, Toast.LENGTH_SHORT);
                } else if (errCode == 13) {
                    ToastUtil.showToastRes(context, R.string.str_request_failed, Toast.LENGTH_SHORT);
                } else if (errCode == 39) {
                    ToastUtil.showToastRes(context, R.string.str_has_login_other, Toast.LENGTH_SHORT);
                } else if (errCode == 6) {  //被踢下线
                    ToastUtil.showToastRes(context, R.string.str_client_out, Toast.LENGTH_LONG);
                } else if (errCode == 43) {  //发送验证码频繁
                    ToastUtil.showToastRes(context, R.string.frequent_send_please_try_agin_later, Toast.LENGTH_LONG);
                } else if (errCode == 40) {  //发送SMS失败
                    ToastUtil.showToastRes(context, R.string.send_sms_failure, Toast.LENGTH_LONG);
                } else if (errCode == 8) {  //账号密码为空
                    ToastUtil.showToastRes(context, R.string.id_pwd_empty, Toast.LENGTH_LONG);
                } else if (errCode == 44) {  //短信验证码输入错误
                    ToastUtil.showToastRes(context, R.string.sms_input_error, Toast.LENGTH_LONG);
                } else if (errCode == 45) {  //连接ID中心错误
                    ToastUtil.showToastRes(context, R.string.linked_id_center_failure, Toast.LENGTH_LONG);
                } else if (errCode == 47) {  //自动注册失败
                    ToastUtil.showToastRes(context, R.string.auto_register_failure, Toast.LENGTH_LONG);
                } else if (errCode == 46) {  //获取用户信息状态码错误
                    ToastUtil.showToastRes(context, R.string.get_user_info_status_error, Toast.LENGTH_LONG);
                } else if (errCode == 15) {  //连接DB错误
                    ToastUtil.showToastRes(context, R.string.load_db_faild, Toast.LENGTH_LONG);
                } else if (errCode == 54) {  //昵称已经存在
                    ToastUtil.showToastRes(context, R.string.frequent_change_name, Toast.LENGTH_LONG);
                } else {
                    // Codes with no mapping show no toast and are only logged.
                    Logger.verbose("yttest", "parseServerResult code:" + errCode);
                }
            }
        });
    }

    /**
     * Every listed key must be present with the right type. One missing key throws JSONException,
     * which is caught, so the method returns null and callers must check for that. kind, groupId
     * and teacherPhoto come from the arguments, not from the JSON.
     */
    public CourseInfo parseCourseInfo(JSONObject json, int kind, int groupId, String teacherPhoto) {
        CourseInfo courseInfo = null;
        try {
            courseInfo =
                    new CourseInfo(kind, json.getString("course_id"), json.getInt("room_id"),
                            json.getString("create_uid"), json.getString("create_phone"), json.getString("createname"),
                            json.getInt("host_uid"), json.getString("hostname"), json.getLong("course_time"),
                            json.getInt("duration"), json.getString("course_name"), json.getInt("flag"),
                            json.getInt("classmode"), json.getString("mainmate"), json.getString("invitationCode"),
                            teacherPhoto, groupId, json.getString("recordurl"),
                            json.getLong("record_dura")
                    );
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return courseInfo;
    }

}
