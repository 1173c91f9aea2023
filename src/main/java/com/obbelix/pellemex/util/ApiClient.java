/*
 * Wraps the app's HTTP API as static methods that each build a JSON body, append an endpoint path
 * to a base URL from AppConfig and POST it synchronously, returning the response body text or
 * null. The logins, the SMS code request and connectRoom go through postJson. Most other calls go
 * through postWithAuth, which adds the ci-uid and ci-token headers from AppConfig and sends
 * nothing when no uid is stored; uploadPhoto builds its own request with the same headers. Each
 * call blocks the calling thread until a response or a timeout, so it belongs on a worker thread.
 */
package com.obbelix.pellemex.util;

import com.obbelix.rtc.pellemex.YtLog;
import com.obbelix.pellemex.YKApplication;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class ApiClient {
    private static final String logTag = ApiClient.class.getSimpleName();

    /**
     * Content type for every request body here, including the raw bytes that uploadPhoto sends.
     */
    public static final MediaType jsonMediaType = MediaType.parse("application/json; charset=UTF-8");
    /**
     * Shared client with 10 s read, write and connect timeouts: a stalled server ends in a timeout
     * IOException, which the helpers log before returning null rather than hanging.
     */
    private static final OkHttpClient httpClient = new OkHttpClient.Builder()
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .connectTimeout(10, TimeUnit.SECONDS)
            .build();

    /**
     * Posts jsonParam unchanged and returns the whole response body as text. An HTTP error status
     * still returns its body, because only transport failures (IOException) are caught, and those
     * give null after a warning log, so callers must parse the text to tell success from failure.
     */
    private static String postJson(OkHttpClient client, String url, String jsonParam) {
        RequestBody body = RequestBody.create(jsonMediaType, jsonParam);
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        String str = null;
        try {
            str = client.newCall(request).execute().body().string();

        } catch (IOException e) {
            YtLog.warn(logTag, "yttest " + e.getMessage());

        }

        return str;
    }

    /**
     * Same as postJson but with the session headers. With no uid in AppConfig no request is made
     * and null is returned, the same result as a network failure, so callers cannot tell the two
     * apart.
     */
    private static String postWithAuth(OkHttpClient client, String url, String jsonParam) {
        RequestBody body;
        AppConfig appConf = AppConfig.getInstance();
        String str = null;
        if (appConf.getUid() != null) {
            body = RequestBody.create(jsonMediaType, jsonParam);
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .addHeader("ci-uid", AppConfig.getInstance().getUid())
                    .addHeader("ci-token", AppConfig.getInstance().getToken())
                    .build();
            try {
                str = client.newCall(request).execute().body().string();

            } catch (IOException e) {
                YtLog.warn(logTag, "yttest " + e.getMessage());
            }
        }
        return str;
    }

    /**
     * Sends the password as given, with ver fixed to a string literal rather than getVersionName()
     * as in the SMS methods; channel comes from AppMetaData using the application context.
     */
    public static String loginByPassword(String phone, String pwd) throws JSONException {
        AppConfig appConf = AppConfig.getInstance();
        // The base URL is joined to the path with no separator, so getServerUrl() must end with
        // '/'; every getServerUrl() endpoint below relies on this.
        String url = appConf.getServerUrl() + "api/v1/user/login";

        JSONObject param = new JSONObject();
        param.put("phone", phone);
        param.put("pwd", pwd);
        param.put("ver", "1.0.4.6");
        param.put("ctype", "30");
        param.put("channel", AppMetaData.getChannel(YKApplication.getInstance().getApplicationContext()));

        return postJson(httpClient(), url, param.toString());
    }

    /**
     * Same endpoint and fields as loginByPassword, except that pwd is replaced by
     * CryptoUtils.md5(pwd) before it is sent.
     */
    public static String loginWithHashedPassword(String phone, String pwd) throws JSONException {
        AppConfig appConf = AppConfig.getInstance();
        String url = appConf.getServerUrl() + "api/v1/user/login";

        JSONObject param = new JSONObject();
        param.put("phone", phone);
        String password = CryptoUtils.md5(pwd);
        param.put("pwd", password);
        param.put("ver", "1.0.4.6");

        param.put("ctype", "30");
        param.put("channel", AppMetaData.getChannel(YKApplication.getInstance().getApplicationContext()));

        return postJson(httpClient(), url, param.toString());
    }

    public static String sendSmsCode(String phone) throws JSONException {
        AppConfig appConf = AppConfig.getInstance();
        String ver = appConf.getVersionName();

        // phone must have at least four characters, or substring(0, 4) throws
        // StringIndexOutOfBoundsException; a null phone throws NullPointerException.
        String phoneFirst4Code = phone.substring(0, 4);
        // verify_code is phone#first four characters#ver#30, hashed and uppercased; e.g. phone
        // 13800001111 with ver 2.1 hashes "13800001111#1380#2.1#30". loginByCode builds the
        // identical value, so the two must change together.
        String verify_code = phone + "#" + phoneFirst4Code + "#" + ver + "#30";
        verify_code = CryptoUtils.md5(verify_code);
        // This check only guards toUpperCase().
        if (verify_code != null) {
            verify_code = verify_code.toUpperCase();
        }

        String url = appConf.getServerUrl() + "api/v1/user/get_msg_code";

        JSONObject param = new JSONObject();
        param.put("phone", phone);
        param.put("verify_code", verify_code);
        param.put("ver", ver);
        param.put("ctype", "30");

        return postJson(httpClient(), url, param.toString());
    }

    /**
     * Sends code to code_login with the same verify_code, ver and ctype as sendSmsCode, plus
     * channel.
     */
    public static String loginByCode(String phone, String code) throws JSONException {
        AppConfig appConf = AppConfig.getInstance();
        String ver = appConf.getVersionName();

        String phoneFirst4Code = phone.substring(0, 4);
        String verify_code = phone + "#" + phoneFirst4Code + "#" + ver + "#30";
        verify_code = CryptoUtils.md5(verify_code);
        if (verify_code != null) {
            verify_code = verify_code.toUpperCase();
        }

        String url = appConf.getServerUrl() + "api/v1/user/code_login";

        JSONObject param = new JSONObject();
        param.put("phone", phone);
        param.put("code", code);
        param.put("verify_code", verify_code);
        param.put("ver", ver);
        param.put("ctype", "30");
        param.put("channel", AppMetaData.getChannel(YKApplication.getInstance().getApplicationContext()));

        return postJson(httpClient(), url, param.toString());
    }

    /**
     * kind is passed through unchanged; phone_no comes from AppConfig, not from the caller.
     */
    public static String getUserCourses(int kind) throws JSONException {
        OkHttpClient client = httpClient();
        String url = AppConfig.getInstance().getServerUrl() + "api/v1/course/get_user_courses";

        JSONObject param = new JSONObject();
        param.put("kind", kind);
        param.put("phone_no", AppConfig.getInstance().getPhone());

        return postWithAuth(client, url, param.toString());
    }

    /**
     * version is always 0, here and in the other search and history requests.
     */
    public static String searchCourseMeta(String keyword) throws JSONException {
        OkHttpClient client = httpClient();
        String url = AppConfig.getInstance().getServerUrl() + "api/v1/course/search_meta";

        JSONObject param = new JSONObject();
        param.put("version", 0);
        param.put("course_name", keyword);

        return postWithAuth(client, url, param.toString());
    }

    /**
     * offset is forwarded as given; the meta request sends the same course_name without it.
     */
    public static String searchCoursePage(String keyword, int offset) throws JSONException {
        OkHttpClient client = httpClient();
        String url = AppConfig.getInstance().getServerUrl() + "api/v1/course/search_page";

        JSONObject param = new JSONObject();
        param.put("version", 0);
        param.put("course_name", keyword);
        param.put("offset", offset);

        return postWithAuth(client, url, param.toString());
    }

    public static String getHistoryMeta() throws JSONException {
        OkHttpClient client = httpClient();
        String url = AppConfig.getInstance().getServerUrl() + "api/v1/course/history_meta";

        JSONObject param = new JSONObject();
        param.put("version", 0);

        return postWithAuth(client, url, param.toString());
    }

    /**
     * index is sent under the key "offset", matching searchCoursePage.
     */
    public static String getHistoryPage(int index) throws JSONException {
        OkHttpClient client = httpClient();
        String url = AppConfig.getInstance().getServerUrl() + "api/v1/course/history_page";

        JSONObject param = new JSONObject();
        param.put("version", 0);
        param.put("offset", index);

        return postWithAuth(client, url, param.toString());
    }

    /**
     * liveCode is sent as src_url, and expire_sec 3600 asks for one hour.
     */
    public static String getRecordUrl(String liveCode) throws JSONException {
        OkHttpClient client = httpClient();
        String url = AppConfig.getInstance().getServerUrl() + "api/v1/netdisk/get_record_url";

        JSONObject param = new JSONObject();
        param.put("src_url", liveCode);
        param.put("expire_sec", 3600);

        return postWithAuth(client, url, param.toString());
    }

    public static String reportPlaybackRecord(String course_id) throws JSONException {
        OkHttpClient client = httpClient();
        String url = AppConfig.getInstance().getServerUrl() + "api/v1/course/playback_record";

        JSONObject param = new JSONObject();
        param.put("course_id", course_id);

        return postWithAuth(client, url, param.toString());
    }

    /**
     * Uses a new OkHttpClient with OkHttp's default settings instead of the shared one, targets
     * getHttpServerUrl() and sends no session headers. uid must be a decimal integer string,
     * because the NumberFormatException from Integer.parseInt is not a JSONException and reaches
     * the caller.
     */
    public static String connectRoom(String uid, int roomId, String data) throws JSONException {
        OkHttpClient client = new OkHttpClient();
        String url = AppConfig.getInstance().getHttpServerUrl() + "connectRoom";

        JSONObject param = new JSONObject();
        param.put("uid", Integer.parseInt(uid));
        param.put("roomid", roomId);
        param.put("data", data);

        return postJson(client, url, param.toString());
    }

    /**
     * Returns null when the JSON cannot be built, when no uid is stored, or on network failure; a
     * non-numeric uid still throws NumberFormatException because only JSONException is caught.
     */
    public static String keepAlive(String uid) {
        OkHttpClient client = httpClient();
        String url = AppConfig.getInstance().getServerUrl() + "api/v1/user/keepalive";
        JSONObject param = new JSONObject();
        String result = null;
        try {
            param.put("uid", Integer.parseInt(uid));
            result = postWithAuth(client, url, param.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    public static String joinCourse(String code) throws JSONException {
        OkHttpClient client = httpClient();
        String url = AppConfig.getInstance().getServerUrl() + "api/v1/course/join_course";

        JSONObject param = new JSONObject();
        param.put("invite_code", code);

        return postWithAuth(client, url, param.toString());
    }

    public static String updateNickname(String nickName) throws JSONException {
        OkHttpClient client = httpClient();
        String url = AppConfig.getInstance().getServerUrl() + "api/v1/user/update_nickname";

        JSONObject param = new JSONObject();
        param.put("nick_name", nickName);

        return postWithAuth(client, url, param.toString());
    }

    /**
     * Builds its own request because the body is raw bytes, not a JSON string. It sends the
     * session headers plus X-Key-Filekey set to key + ".png", so key "u42" gives "u42.png"; with
     * no uid stored it returns null without sending.
     */
    public static String uploadPhoto(String key, byte[] bytes) {
        String result = null;
        OkHttpClient client = httpClient();
        String url = AppConfig.getInstance().getServerUrl() + "api/v1/user/upload_photo";

        if (AppConfig.getInstance().getUid() != null) {
            RequestBody body = RequestBody.create(jsonMediaType, bytes);
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .addHeader("ci-uid", AppConfig.getInstance().getUid())
                    .addHeader("ci-token", AppConfig.getInstance().getToken())
                    .addHeader("X-Key-Filekey", key + ".png")
                    .build();
            try {
                result = client.newCall(request).execute().body().string();
            } catch (IOException e) {
                YtLog.warn(logTag, "yttest " + e.getMessage());
            }
        }

        return result;
    }

    /**
     * content must already be the full request body; it is posted unchanged to echo_report, a path
     * without the api/v1/ prefix the other endpoints use.
     */
    public static String reportEcho(String content) {
        OkHttpClient client = httpClient();
        String url = AppConfig.getInstance().getServerUrl() + "echo_report";

        return postWithAuth(client, url, content);
    }

    public static String getPraise(String courseId) throws JSONException {
        OkHttpClient client = httpClient();
        String url = AppConfig.getInstance().getServerUrl() + "api/v1/course/get_praise";

        JSONObject param = new JSONObject();
        param.put("course_id", courseId);

        return postWithAuth(client, url, param.toString());
    }

    /**
     * Copies uids into a JSONArray index by index, so [7, 9] becomes {"uids":[7,9]}; an empty list
     * sends an empty array, and a null list throws NullPointerException.
     */
    public static String getUserInfo(List<Integer> uids) throws JSONException {
        OkHttpClient client = ApiClient.httpClient();
        String url = AppConfig.getInstance().getServerUrl() + "api/v1/user/get_user_info";

        JSONObject param = new JSONObject();

        JSONArray array = new JSONArray();
        for (int i = 0; i < uids.size(); i++) {
            array.put(i, uids.get(i));
        }
        param.put("uids", array);

        return postWithAuth(client, url, param.toString());
    }

    /**
     * teacher_uid is sent under the key "role".
     */
    public static String getClassTool(String course_id, int teacher_uid, String student_key) throws JSONException {
        OkHttpClient client = httpClient();
        String url = AppConfig.getInstance().getServerUrl() + "api/v1/course/get_class_tool";

        JSONObject param = new JSONObject();
        param.put("course_id", course_id);
        param.put("role", teacher_uid);
        param.put("student_key", student_key);

        return postWithAuth(client, url, param.toString());
    }

    /**
     * role is fixed to 1 for this request.
     */
    public static String preemptiveAnswer(String course_id) throws JSONException {
        OkHttpClient client = httpClient();
        String url = AppConfig.getInstance().getServerUrl() + "api/v1/course/preemptive_answer";

        JSONObject param = new JSONObject();
        param.put("course_id", course_id);
        param.put("role", 1);

        return postWithAuth(client, url, param.toString());
    }

    public static String commitAnswer(String course_id, String answer, String student_key) throws JSONException {
        OkHttpClient client = httpClient();
        String url = AppConfig.getInstance().getServerUrl() + "api/v1/course/commit_answer";

        JSONObject param = new JSONObject();
        param.put("course_id", course_id);
        param.put("student_key", student_key);
        param.put("answer", answer);

        return postWithAuth(client, url, param.toString());
    }


    /**
     * Exposes the shared client so callers reuse its connection pool and timeouts; in this class
     * only connectRoom does not use it.
     */
    public static OkHttpClient httpClient() {
        return httpClient;
    }

}
