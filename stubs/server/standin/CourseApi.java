// Part of the backend stand-in (Backend.java): the course API under https://<api host>:9667/api/v1/course/.
package standin;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

public class CourseApi {
    private final Data data;

    public CourseApi(Data data) {
        this.data = data;
    }

    public void register(HttpServer api) {
        api.createContext("/api/v1/course/get_user_courses", Http.json(this::userCourses));
        api.createContext("/api/v1/course/history_meta", Http.json(request -> finished(request, null, false)));
        api.createContext("/api/v1/course/history_page", Http.json(request -> finished(request, null, true)));
        api.createContext("/api/v1/course/search_meta", Http.json(request -> finished(request, "course_name", false)));
        api.createContext("/api/v1/course/search_page", Http.json(request -> finished(request, "course_name", true)));
        api.createContext("/api/v1/course/playback_record", Http.json(this::playbackRecord));
    }

    /** The user's courses that are not over (kind 1: as a student); a JSON null list when there are none. */
    private JSONObject userCourses(Http.Request request) throws Exception {
        Data.User user = data.authorize(request);
        if (user == null) {
            return Http.code(4);
        }
        JSONArray list = new JSONArray();
        for (Data.Course course : data.upcoming(user.uid)) {
            list.put(data.describe(course));
        }
        return Http.code(0).put("course_list", list.length() == 0 ? JSONObject.NULL : list);
    }

    /** Courses a page of history or search results holds. */
    public static final int PAGE_SIZE = 5;

    /**
     * The user's finished courses (with keyKeyword: those whose name holds that request field), in
     * pages of PAGE_SIZE counted from the oldest: page "offset" of a page request, and for the meta
     * request the last page, the newest (short when the count is no multiple of PAGE_SIZE).
     */
    private JSONObject finished(Http.Request request, String keywordKey, boolean paged) throws Exception {
        Data.User user = data.authorize(request);
        if (user == null) {
            return Http.code(4);
        }
        List<Data.Course> courses = data.finished(user.uid, keywordKey == null ? null : request.json.optString(keywordKey));
        int pages = (courses.size() + PAGE_SIZE - 1) / PAGE_SIZE;
        int offset = paged ? request.json.optInt("offset", -1) : pages - 1;
        JSONArray list = new JSONArray();
        for (int i = offset * PAGE_SIZE; i >= 0 && i < Math.min(courses.size(), (offset + 1) * PAGE_SIZE); i++) {
            list.put(data.describe(courses.get(i)));
        }
        return Http.code(0).put("pages", pages).put("page_size", PAGE_SIZE).put("course_list", list);
    }

    /** A course by its id, for its playback: code 36 when there is no such course; recordurl is empty when it has no record. */
    private JSONObject playbackRecord(Http.Request request) throws Exception {
        if (data.authorize(request) == null) {
            return Http.code(4);
        }
        Data.Course course = data.course(request.json.optString("course_id"));
        return course == null ? Http.code(36) : Http.code(0).put("info", data.describe(course));
    }
}
