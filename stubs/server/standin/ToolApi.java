// Part of the backend stand-in (Backend.java): the class tools. get_class_tool, commit_answer and
// preemptive_answer under https://<api host>:9667/api/v1/course/, get_user_info under api/v1/user/,
// echo_report at the root. Each room's tool state (RoomServer.Room.tools) follows the ctrl messages
// the teacher's side sends into the room; the console's tool commands send them as the teacher.
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ToolApi implements Backend.Console {
    /** The responder's seconds before it can be tapped, and for answering. */
    public static final int PREEMPT_PREPARE = 3;
    public static final int PREEMPT_LAST = 10;

    /** One room's tools as the teacher's ctrl messages left them. */
    public static class Tools {
        /** 0 no quiz, 1 quiz shown, 2 its results shown. */
        int cardFlag;
        JSONArray options = new JSONArray();
        JSONArray results = new JSONArray();
        /** Committed answers by student_key ("uid/nick"), in order. */
        final Map<String, JSONArray> answers = new LinkedHashMap<>();
        int dice = -1;
        /** When the countdown reaches 0 (ms); 0 when none is shown. */
        long counterEnd;
        boolean responderOpen;
        int winner = -1;

        /** A ctrl message from a member of the given role; only the teacher's side sets the tools. */
        void ctrl(int role, JSONObject env) {
            JSONObject d = env.optJSONObject("data");
            if (role < 9 || d == null) {
                return;
            }
            switch (env.optInt("type")) {
                case 12:
                    int type = d.optInt("type");
                    if (type == 0) {
                        cardFlag = 1;
                        options = d.optJSONArray("options");
                        results = d.optJSONArray("results");
                        answers.clear();
                    } else if (type == 2 || type == 3) {
                        cardFlag = type == 2 ? 2 : 0;
                    }
                    break;
                case 21:
                    dice = d.optInt("number");
                    break;
                case 24:
                    counterEnd = System.currentTimeMillis() + d.optInt("time") * 1000L;
                    break;
                case 22:
                    responderOpen = d.optInt("student") == 0;
                    winner = -1;
                    break;
                case 20:
                    int state = d.optInt("type");
                    dice = state == 5 ? -1 : dice;
                    counterEnd = state == 1 ? 0 : counterEnd;
                    responderOpen = state != 2 && responderOpen;
                    break;
                default:
                    break;
            }
        }
    }

    private final Data data;
    private final RoomServer rooms;
    /** The echo reports received, newest last. */
    public final List<JSONObject> echoes = new ArrayList<>();

    public ToolApi(Data data, RoomServer rooms) {
        this.data = data;
        this.rooms = rooms;
    }

    public void register(com.sun.net.httpserver.HttpServer api) {
        api.createContext("/api/v1/course/get_class_tool", Http.json(this::classTool));
        api.createContext("/api/v1/course/commit_answer", Http.json(this::commitAnswer));
        api.createContext("/api/v1/course/preemptive_answer", Http.json(this::preemptiveAnswer));
        api.createContext("/api/v1/user/get_user_info", Http.json(this::userInfo));
        api.createContext("/echo_report", Http.json(this::echoReport));
    }

    /** The tools of the course's room, or null for an unknown course. */
    private Tools tools(Http.Request request) {
        Data.Course course = data.course(request.json.optString("course_id"));
        return course == null ? null : rooms.room(course.roomId).tools;
    }

    /** answer_card (with this student's answers), sifter, counter and preempt_answer, always all four. */
    private JSONObject classTool(Http.Request request) throws Exception {
        Tools t = tools(request);
        if (data.authorize(request) == null || t == null) {
            return Http.code(t == null ? 36 : 4);
        }
        synchronized (rooms) {
            JSONArray mine = t.answers.get(request.json.optString("student_key"));
            long left = (t.counterEnd - System.currentTimeMillis() + 999) / 1000;
            return Http.code(0)
                    .put("answer_card", new JSONObject().put("card_flag", t.cardFlag).put("card_option", t.options)
                            .put("card_result", t.results).put("user_answers", mine == null ? new JSONArray() : mine))
                    .put("sifter", new JSONObject().put("sifter_result", t.dice))
                    .put("counter", new JSONObject().put("counter_remain", t.counterEnd == 0 ? -1 : Math.max(0, left)))
                    .put("preempt_answer", new JSONObject().put("preempt_prepare_time", PREEMPT_PREPARE)
                            .put("preempt_last_time", PREEMPT_LAST));
        }
    }

    /** A student's answer to the quiz on show: code 1 when none is. */
    private JSONObject commitAnswer(Http.Request request) throws Exception {
        Tools t = tools(request);
        if (data.authorize(request) == null || t == null) {
            return Http.code(t == null ? 36 : 4);
        }
        synchronized (rooms) {
            if (t.cardFlag != 1) {
                return Http.code(1);
            }
            String key = request.json.optString("student_key");
            t.answers.computeIfAbsent(key, k -> new JSONArray()).put(new JSONObject().put("answer", request.json.optString("answer")));
            System.out.println("answer from " + key + ": " + request.json.optString("answer"));
            return Http.code(0);
        }
    }

    /** The first student to answer the open responder wins (code 0); later ones get code 1. */
    private JSONObject preemptiveAnswer(Http.Request request) throws Exception {
        Tools t = tools(request);
        Data.User user = data.authorize(request);
        if (user == null || t == null) {
            return Http.code(t == null ? 36 : 4);
        }
        synchronized (rooms) {
            if (!t.responderOpen || t.winner != -1) {
                return Http.code(1);
            }
            t.winner = user.uid;
            System.out.println("responder won by " + user.uid);
            return Http.code(0);
        }
    }

    /** uids -> infos: each known user's uid, photo_url and nick_name. */
    private JSONObject userInfo(Http.Request request) throws Exception {
        if (data.authorize(request) == null) {
            return Http.code(4);
        }
        JSONArray uids = request.json.optJSONArray("uids");
        JSONArray infos = new JSONArray();
        for (int i = 0; uids != null && i < uids.length(); i++) {
            Data.User u = data.byUid(uids.optInt(i));
            if (u != null) {
                infos.put(new JSONObject().put("uid", u.uid).put("photo_url", u.photoUrl).put("nick_name", u.nickName));
            }
        }
        return Http.code(0).put("infos", infos);
    }

    /** The device report a student sends when the teacher asks for an echo check (ctrl 8). */
    private JSONObject echoReport(Http.Request request) throws Exception {
        if (data.authorize(request) == null) {
            return Http.code(4);
        }
        synchronized (echoes) {
            echoes.add(request.json);
        }
        System.out.println("echo report: " + request.json);
        return Http.code(0);
    }

    /** The course teacher's ctrl message into the room (the teacher must have entered from the console). */
    private String send(String room, int type, JSONObject body) throws Exception {
        int teacher = -1;
        for (Data.Course c : data.courses) {
            teacher = String.valueOf(c.roomId).equals(room) ? c.teacherUid : teacher;
        }
        String json = new JSONObject().put("ver", 1).put("type", type).put("data", body).toString();
        return rooms.command(new String[]{"ctrl", room, String.valueOf(teacher), json});
    }

    @Override
    public String command(String[] w) throws Exception {
        String arg = w.length > 2 ? w[2] : "";
        switch (w.length > 1 && w[1].matches("\\d+") ? w[0] : "") {
            case "quiz":
                if (arg.equals("result") || arg.equals("close")) {
                    return send(w[1], 12, new JSONObject().put("options", new JSONArray()).put("results", new JSONArray())
                            .put("type", arg.equals("result") ? 2 : 3));
                }
                JSONArray options = new JSONArray();
                JSONArray results = new JSONArray();
                for (int i = 2; i < w.length; i++) {
                    options.put(w[i].split(":")[0]);
                    results.put(w[i].split(":")[1]);
                }
                return send(w[1], 12, new JSONObject().put("options", options).put("results", results).put("type", 0));
            case "answers":
                synchronized (rooms) {
                    return rooms.room(Integer.parseInt(w[1])).tools.answers.toString();
                }
            case "responder":
                if (arg.equals("close")) {
                    return send(w[1], 20, new JSONObject().put("type", 2));
                }
                int winner;
                synchronized (rooms) {
                    winner = rooms.room(Integer.parseInt(w[1])).tools.winner;
                }
                return arg.equals("winner") ? send(w[1], 23, new JSONObject().put("uid", winner).put("student", 0)) + ": " + winner
                        : send(w[1], 22, new JSONObject().put("uid", 0).put("student", 0));
            case "dice":
                return arg.equals("close") ? send(w[1], 20, new JSONObject().put("type", 5))
                        : send(w[1], 21, new JSONObject().put("number", Integer.parseInt(arg)));
            case "countdown":
                return arg.equals("close") ? send(w[1], 20, new JSONObject().put("type", 1))
                        : send(w[1], 24, new JSONObject().put("time", Integer.parseInt(arg)));
            case "praise":
                return send(w[1], 7, new JSONObject().put("uid", Integer.parseInt(arg)));
            case "echo":
                return send(w[1], 8, new JSONObject().put("uid", Integer.parseInt(arg)));
            case "rank":
                return rooms.command(("kv " + w[1] + " 0x07000000 " + (arg.equals("off") ? "-" : "{}")).split(" "));
            default:
                if (w[0].equals("echoes")) {
                    synchronized (echoes) {
                        return echoes.toString();
                    }
                }
                return null;
        }
    }

    @Override
    public String help() {
        return "as the course's teacher (enter it first): quiz ROOM OPTIONS:ANSWER ... (e.g. quiz 5003 ABCD:B ABC:AC) | quiz ROOM result|close;\n"
                + "answers ROOM: the students' committed answers; responder ROOM | responder ROOM winner|close;\n"
                + "dice ROOM N|close; countdown ROOM SECONDS|close; praise ROOM UID; rank ROOM on|off; echo ROOM UID; echoes: the echo reports";
    }
}
