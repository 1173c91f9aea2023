// Part of the backend stand-in (Backend.java): the live class. join_course (by invite code)
// and get_praise under https://<api host>:9667/api/v1/course/, connectRoom on
// HTTP 8600 (its data is the Base64 conn_param naming the room server), the RTC policy that
// RtcParams.loadConfig asks https://policy.example/query for, and the room server (RoomServer).
package standin;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

public class ClassApi implements Backend.Console {
    public static final int CONNECT_PORT = 8600;

    private final Data data;
    public final RoomServer rooms;
    private HttpServer connect;
    /**
     * The policy's video beauty filter ("2013"), which has the camera go through GL: off, since the
     * devices here (Robolectric) have no EGL; console "beauty on|off".
     */
    private volatile boolean beauty;

    public ClassApi(Data data) {
        this.data = data;
        this.rooms = new RoomServer(data);
    }

    public void start(HttpServer api, HttpServer web) throws Exception {
        api.createContext("/api/v1/course/join_course", Http.json(this::joinCourse));
        api.createContext("/api/v1/course/get_praise", Http.json(this::praise));
        web.createContext("/query", Http.json(this::policy));
        connect = HttpServer.create(new InetSocketAddress("127.0.0.1", CONNECT_PORT), 0);
        connect.createContext("/connectRoom", Http.json(this::connectRoom));
        connect.start();
        rooms.start();
    }

    public void stop() throws Exception {
        connect.stop(0);
        rooms.stop();
    }

    /** The course with the invite code takes the user as a student: code 32 when there is none. */
    private JSONObject joinCourse(Http.Request request) throws Exception {
        Data.User user = data.authorize(request);
        if (user == null) {
            return Http.code(4);
        }
        String code = request.json.optString("invite_code");
        synchronized (data) {
            for (Data.Course course : data.courses) {
                if (course.inviteCode.equalsIgnoreCase(code) && !course.over) {
                    if (course.teacherUid != user.uid && !course.students.contains(user.uid)) {
                        course.students.add(user.uid);
                    }
                    return Http.code(0).put("info", data.describe(course));
                }
            }
        }
        return Http.code(32);
    }

    /** The praises counted in the course's room (ctrl type 7). */
    private JSONObject praise(Http.Request request) throws Exception {
        if (data.authorize(request) == null) {
            return Http.code(4);
        }
        Data.Course course = data.course(request.json.optString("course_id"));
        if (course == null) {
            return Http.code(36);
        }
        JSONArray list = new JSONArray();
        RoomServer.Room room = rooms.room(course.roomId);
        synchronized (rooms) {
            for (Map.Entry<Integer, Integer> e : room.praises.entrySet()) {
                list.put(new JSONObject().put("uid", e.getKey()).put("praise", e.getValue()));
            }
        }
        return Http.code(0).put("praises", list);
    }

    /** The audio and video policy for the device (b brand, m model), Base64 in param. */
    private JSONObject policy(Http.Request request) throws Exception {
        String device = request.json.optString("b") + "/" + request.json.optString("m");
        JSONObject config = new JSONObject()
                .put("1000", new JSONObject().put("device_key", device).put("1011", 103)
                        .put("1001", new JSONObject().put("1002", true).put("1003", 2))
                        .put("1008", new JSONObject().put("1002", true).put("1003", 3)))
                .put("2000", new JSONObject().put("device_key", device).put("2003", "h264").put("2013", beauty));
        return Http.code(0).put("param", base64(config));
    }

    /** uid, roomid, data (device info) -> data: the conn_param for the engine; -3 for an unknown room. */
    private JSONObject connectRoom(Http.Request request) throws Exception {
        JSONObject ticket = data.byUid(request.json.optInt("uid")) == null ? null
                : rooms.ticket(request.json.optInt("uid"), request.json.optInt("roomid"));
        return ticket == null ? Http.code(-3) : Http.code(0).put("data", base64(ticket));
    }

    private static String base64(JSONObject json) {
        return Base64.getEncoder().encodeToString(json.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String command(String[] words) throws Exception {
        if (words[0].equals("beauty") && words.length == 2) {
            beauty = words[1].equals("on");
            return "video policy: beauty filter " + (beauty ? "on (GL path)" : "off (plain camera path)");
        }
        return rooms.command(words);
    }

    @Override
    public String help() {
        return rooms.help() + "\nbeauty on|off: the RTC policy's video beauty filter (GL camera path) for devices entering from now";
    }
}
