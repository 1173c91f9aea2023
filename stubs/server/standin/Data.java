// Part of the backend stand-in (Backend.java): its data, read from data.json, and what changes
// while it runs (tokens, nicknames, new accounts), kept in memory.
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Data {
    public static class User {
        public int uid;
        public String phone;
        public String password;
        public String nickName;
        public String photoUrl;
        public String token;
        /** The token a keep-alive replaced: still good for the calls already on their way. */
        public String keptToken;
    }

    public static class Course {
        public String courseId;
        public int roomId;
        public String name;
        public int teacherUid;
        /** Start and length in seconds; data.json gives the start in minutes from the backend's start. */
        public long start;
        public int duration;
        public String inviteCode;
        public final List<Integer> students = new ArrayList<>();
        public boolean over;
        public String recordUrl = "";
        public long recordDuration;
    }

    public final List<User> users = new ArrayList<>();
    public final List<Course> courses = new ArrayList<>();
    public final JSONObject update;

    private Data(JSONObject json) throws Exception {
        JSONArray userList = json.getJSONArray("users");
        for (int i = 0; i < userList.length(); i++) {
            JSONObject u = userList.getJSONObject(i);
            User user = new User();
            user.uid = u.getInt("uid");
            user.phone = u.getString("phone");
            user.password = u.getString("password");
            user.nickName = u.optString("nick_name");
            user.photoUrl = u.optString("photo_url");
            users.add(user);
        }
        update = json.getJSONObject("update");
        long now = System.currentTimeMillis() / 60000 * 60;
        JSONArray courseList = json.getJSONArray("courses");
        for (int i = 0; i < courseList.length(); i++) {
            JSONObject c = courseList.getJSONObject(i);
            Course course = new Course();
            course.courseId = c.getString("course_id");
            course.roomId = c.getInt("room_id");
            course.name = c.getString("course_name");
            course.teacherUid = c.getInt("teacher_uid");
            course.start = now + c.getInt("start_in_min") * 60L;
            course.duration = c.getInt("duration");
            course.inviteCode = c.getString("invite_code");
            JSONArray students = c.getJSONArray("students");
            for (int j = 0; j < students.length(); j++) {
                course.students.add(students.getInt(j));
            }
            // finished courses (history, search, playback): "over", and the record if one was made
            course.over = c.optBoolean("over");
            course.recordUrl = c.optString("record_url");
            course.recordDuration = c.optLong("record_dura");
            courses.add(course);
        }
    }

    public static Data load(File file) throws Exception {
        return new Data(new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
    }

    public synchronized User byPhone(String phone) {
        for (User user : users) {
            if (user.phone.equals(phone)) {
                return user;
            }
        }
        return null;
    }

    public synchronized User byUid(int uid) {
        for (User user : users) {
            if (user.uid == uid) {
                return user;
            }
        }
        return null;
    }

    public synchronized Course course(String courseId) {
        for (Course course : courses) {
            if (course.courseId.equals(courseId)) {
                return course;
            }
        }
        return null;
    }

    /** The courses the user takes or teaches that are not over, in data order. */
    public synchronized List<Course> upcoming(int uid) {
        List<Course> list = new ArrayList<>();
        for (Course course : courses) {
            if (!course.over && (course.teacherUid == uid || course.students.contains(uid))) {
                list.add(course);
            }
        }
        return list;
    }

    /** The finished courses the user took or taught whose name holds the keyword (null: all), oldest first. */
    public synchronized List<Course> finished(int uid, String keyword) {
        List<Course> list = new ArrayList<>();
        for (Course course : courses) {
            if (course.over && (course.teacherUid == uid || course.students.contains(uid))
                    && (keyword == null || course.name.contains(keyword))) {
                list.add(course);
            }
        }
        list.sort((a, b) -> Long.compare(a.start, b.start));
        return list;
    }

    /** 0 not started, 2 starting within ten minutes, 3 started. */
    public static int flag(Course course) {
        long now = System.currentTimeMillis() / 1000;
        return now >= course.start ? 3 : course.start - now <= 600 ? 2 : 0;
    }

    /** The course as the course lists carry it: course_info with every key the app reads, teacher_info. */
    public synchronized JSONObject describe(Course course) throws Exception {
        User teacher = byUid(course.teacherUid);
        JSONObject info = new JSONObject()
                .put("course_id", course.courseId).put("room_id", course.roomId)
                .put("create_uid", String.valueOf(teacher.uid)).put("create_phone", teacher.phone)
                .put("createname", teacher.nickName).put("host_uid", teacher.uid).put("hostname", teacher.nickName)
                .put("course_time", course.start).put("duration", course.duration).put("course_name", course.name)
                .put("flag", flag(course)).put("classmode", 1).put("mainmate", "")
                .put("invitationCode", course.inviteCode).put("recordurl", course.recordUrl)
                .put("record_dura", course.recordDuration);
        return new JSONObject().put("course_info", info)
                .put("teacher_info", new JSONObject().put("uid", teacher.uid).put("photo_url", teacher.photoUrl));
    }

    /** A first SMS login registers the phone, with no nickname and a password of its own. */
    public synchronized User register(String phone) {
        User user = new User();
        user.uid = users.get(users.size() - 1).uid + 1;
        user.phone = phone;
        user.password = UUID.randomUUID().toString().substring(0, 8);
        user.nickName = "";
        user.photoUrl = "";
        users.add(user);
        return user;
    }

    public synchronized String newToken(User user) {
        user.keptToken = null;
        user.token = UUID.randomUUID().toString().replace("-", "");
        return user.token;
    }

    /** The user whose uid and token the request's ci-uid and ci-token headers carry, or null. */
    public synchronized User authorize(Http.Request request) {
        try {
            User user = byUid(Integer.parseInt(request.header("ci-uid")));
            String token = request.header("ci-token");
            if (user != null && user.token != null && (user.token.equals(token) || user.keptToken != null && user.keptToken.equals(token))) {
                return user;
            }
        } catch (NumberFormatException e) {
            // no uid: not authorized
        }
        return null;
    }

    public synchronized String describeUsers() {
        StringBuilder sb = new StringBuilder();
        for (User user : users) {
            sb.append(user.uid).append(' ').append(user.phone).append(' ').append(user.password)
                    .append(' ').append(user.nickName).append(user.token != null ? " (logged in)" : "").append('\n');
        }
        return sb.toString().trim();
    }

    public static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
