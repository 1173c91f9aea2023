// Part of the backend stand-in (Backend.java): the course API under https://<api host>:9667/api/v1/course/.
package standin;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

public class CourseApi {
    private final Data data;

    public CourseApi(Data data) {
        this.data = data;
    }

    public void register(HttpServer api) {
        api.createContext("/api/v1/course/get_user_courses", Http.json(this::userCourses));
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
}
