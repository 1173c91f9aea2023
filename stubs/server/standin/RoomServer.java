// Part of the backend stand-in (Backend.java): the live-class room server that the RTC engine
// stand-in (stubs/robolectric ShadowObbelixPellemexSdk) connects to, at the address connectRoom
// puts in conn_param. TCP, one JSON object a line (UTF-8). The engine sends {"op":..} lines
// (enter, chat_message, ctrl_message, graph_data, video_data, video_watch, ping); the server sends {"cb":name,"args":[..]},
// which the engine hands to the SDK's jnicb_on_<name> (numbers as int, strings and arrays as bytes).
// It keeps each room's users (role, permission bits), mode and key-value state; console members
// (the teacher's side, typed on the backend's console) take part without a connection.
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class RoomServer {
    public static final String HOST = "room.example";
    public static final int PORT = 9690;
    /** Room mode bit: all chat forbidden. */
    public static final int ALL_MUTED = 0x100;

    public static class Member {
        public int uid;
        public int role;
        public int perms;
        public String name;
        PrintWriter out;
        Socket socket;
        /** What reached a console member. */
        public final List<String> heard = new ArrayList<>();
        /** Video: the pics it publishes (0 camera, 1 screen), the streams it plays, the frames it sent. */
        final java.util.Set<Integer> pics = new java.util.TreeSet<>();
        final java.util.Set<String> watching = new java.util.TreeSet<>();
        int frames;
        int lastFrame;
    }

    public static class Room {
        public final int id;
        public int mode = 1;
        public final Map<Integer, Member> members = new LinkedHashMap<>();
        public final Map<Integer, String> kv = new TreeMap<>();
        public final Map<Integer, Integer> praises = new LinkedHashMap<>();
        /** The class tools as the teacher's ctrl messages left them (ToolApi). */
        public final ToolApi.Tools tools = new ToolApi.Tools();
        /** The graph history (channel 1: strokes and erases), each as {author uid, bytes}. */
        public final List<Object[]> graph = new ArrayList<>();
        /** The record: what the room relayed to everyone, each line with "t", ms since the room opened. */
        final List<String> record = new ArrayList<>();
        final long opened = System.currentTimeMillis();

        Room(int id) {
            this.id = id;
        }
    }

    private final Data data;
    private final Map<Integer, Room> rooms = new HashMap<>();
    /** connectRoom's tickets: token -> {uid, room id}. */
    private final Map<String, int[]> tickets = new HashMap<>();
    private ServerSocket server;

    public RoomServer(Data data) {
        this.data = data;
    }

    public void start() throws Exception {
        server = new ServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    new Thread(() -> serve(s), "room-conn").start();
                }
            } catch (Exception e) {
                // closed
            }
        }, "room-server");
        accept.setDaemon(true);
        accept.start();
    }

    public synchronized void stop() throws Exception {
        server.close();
        for (Room room : rooms.values()) {
            for (Member m : room.members.values()) {
                if (m.socket != null) {
                    m.socket.close();
                }
            }
        }
    }

    /** connectRoom: a ticket for the user and room, as the conn_param JSON; null for an unknown room. */
    public synchronized JSONObject ticket(int uid, int roomId) throws Exception {
        if (course(roomId) == null) {
            return null;
        }
        String token = UUID.randomUUID().toString();
        tickets.put(token, new int[]{uid, roomId});
        return new JSONObject().put("host", HOST).put("port", PORT).put("room_id", roomId).put("uid", uid).put("token", token);
    }

    private Data.Course course(int roomId) {
        for (Data.Course c : data.courses) {
            if (c.roomId == roomId) {
                return c;
            }
        }
        return null;
    }

    public synchronized Room room(int roomId) {
        Room room = rooms.get(roomId);
        if (room == null && course(roomId) != null) {
            room = new Room(roomId);
            rooms.put(roomId, room);
        }
        return room;
    }

    private void serve(Socket s) {
        Member self = null;
        Room room = null;
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            PrintWriter out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), true);
            String line;
            while ((line = in.readLine()) != null) {
                JSONObject msg = new JSONObject(line);
                synchronized (this) {
                    if (msg.getString("op").equals("enter")) {
                        int[] ticket = tickets.remove(msg.optString("token"));
                        if (ticket == null) {
                            out.println(cb("connect_notify", 101, 0, 0, 0, 0));
                            continue;
                        }
                        room = room(ticket[1]);
                        self = member(room, ticket[0], msg.optString("nick_name"));
                        self.out = out;
                        self.socket = s;
                        enter(room, self);
                    } else if (self != null) {
                        handle(room, self, msg);
                    }
                }
            }
        } catch (Exception e) {
            // the connection ended
        }
        synchronized (this) {
            try {
                if (self != null && room.members.get(self.uid) == self) {
                    leave(room, self.uid);
                }
            } catch (Exception e) {
                // nobody left to tell
            }
        }
    }

    private static String cb(String name, Object... args) throws Exception {
        return new JSONObject().put("cb", name).put("args", new JSONArray(args)).toString();
    }

    private Member member(Room room, int uid, String name) throws Exception {
        Data.User user = data.byUid(uid);
        Member m = new Member();
        m.uid = uid;
        m.role = course(room.id).teacherUid == uid ? 9 : 6;
        // teacher: mic, stage, chat, kick, pen; student: stage and chat
        m.perms = m.role == 9 ? 31 : 6;
        m.name = name.isEmpty() && user != null ? user.nickName : name;
        return m;
    }

    /** A member enters: connect notify, the others, the key-value sync ending with op 2; the others see it added. */
    private void enter(Room room, Member m) throws Exception {
        Member old = room.members.remove(m.uid);
        if (old != null && old.socket != null) {
            try {
                old.socket.close();
            } catch (Exception e) {
                // gone already
            }
        }
        send(m, cb("connect_notify", 0, m.role, m.perms, room.mode, 0));
        for (Member other : room.members.values()) {
            send(m, cb("add_user", other.uid, other.perms, other.role, other.name));
        }
        for (Map.Entry<Integer, String> e : room.kv.entrySet()) {
            send(m, cb("kv_sync_notify", 1, e.getKey(), e.getValue()));
        }
        send(m, cb("kv_sync_notify", 2, 0, ""));
        syncGraph(room, m);
        room.members.put(m.uid, m);
        enterVideo(room, m);
        broadcast(room, m.uid, cb("add_user", m.uid, m.perms, m.role, m.name));
    }

    private void leave(Room room, int uid) throws Exception {
        stopPics(room, room.members.remove(uid));
        broadcast(room, uid, cb("del_user", uid, 0, 0, ""));
    }

    private void handle(Room room, Member from, JSONObject msg) throws Exception {
        String op = msg.getString("op");
        if (op.equals("ping")) {
            send(from, new JSONObject().put("cb", "pong").put("t", msg.getLong("t")).toString());
        } else if (op.equals("graph_data")) {
            graph(room, from.uid, msg.getInt("id"), msg.getJSONArray("data"));
        } else if (op.startsWith("video_")) {
            video(room, from, msg);
        } else {
            relay(room, from, op, msg.optInt("to"), msg.optInt("pri"), msg.getString("data"));
        }
    }

    /** Graph data from a user goes to the others; channel 1 (strokes, erases) is kept for late comers. */
    public synchronized void graph(Room room, int uid, int channel, JSONArray data) throws Exception {
        if (channel == 1) {
            room.graph.add(new Object[]{uid, data});
        }
        broadcast(room, uid, cb("graph_data", uid, data));
    }

    /** The graph history as graph sync data (step 1, author, bytes), ending with step 2. */
    private void syncGraph(Room room, Member m) throws Exception {
        for (Object[] g : room.graph) {
            send(m, cb("graph_sync_data", 1, g[0], g[1]));
        }
        send(m, cb("graph_sync_data", 2, 0, new JSONArray()));
    }

    /** A chat or ctrl message to one user (to != 0) or to everyone else; a praise (ctrl type 7) is counted. */
    private void relay(Room room, Member from, String op, int to, int pri, String json) throws Exception {
        JSONObject env = new JSONObject(json);
        if (op.equals("ctrl_message") && env.optInt("type") == 7) {
            int uid = env.getJSONObject("data").getInt("uid");
            room.praises.merge(uid, 1, Integer::sum);
        }
        if (op.equals("ctrl_message")) {
            room.tools.ctrl(from.role, env);
        }
        String line = cb(op, from.uid, json.getBytes(StandardCharsets.UTF_8).length, pri, json);
        if (to != 0) {
            send(room.members.get(to), line);
        } else {
            broadcast(room, from.uid, line);
        }
    }

    private void broadcast(Room room, int except, String line) {
        record(room, line);
        for (Member m : room.members.values()) {
            if (m.uid != except) {
                send(m, line);
            }
        }
    }

    private void send(Member m, String line) {
        if (m == null) {
            return;
        }
        if (m.out != null) {
            m.out.println(line);
        } else {
            m.heard.add(line);
            System.out.println("room -> " + m.uid + ": " + line);
        }
    }

    /** The console's commands for the rooms; null when the words are not one of them. */
    public synchronized String command(String[] w) throws Exception {
        if (w[0].equals("rooms")) {
            StringBuilder sb = new StringBuilder();
            for (Room room : rooms.values()) {
                sb.append("room ").append(room.id).append(" mode ").append(room.mode).append('\n');
                for (Member m : room.members.values()) {
                    sb.append("  ").append(m.uid).append(" role ").append(m.role).append(" perms ").append(m.perms)
                            .append(' ').append(m.name).append(m.out == null ? " (console)" : "").append(describeVideo(m)).append('\n');
                }
            }
            return sb.toString().trim();
        }
        if (w.length < 2 || !w[1].matches("\\d+") || w[0].equals("drop") && w.length == 2 || !java.util.Arrays.asList("enter", "leave", "chat", "ctrl", "perms", "mute", "kv", "heard", "kick", "drop", "error", "over", "video").contains(w[0])) {
            return null;
        }
        Room room = room(Integer.parseInt(w[1]));
        if (room == null) {
            return "no such room";
        }
        String rest = w.length > 3 ? String.join(" ", java.util.Arrays.copyOfRange(w, 3, w.length)) : "";
        Member m = w.length > 2 && w[2].matches("\\d+") ? room.members.get(Integer.parseInt(w[2])) : null;
        switch (w[0]) {
            case "enter":
                m = member(room, Integer.parseInt(w[2]), rest);
                enter(room, m);
                return m.uid + " entered room " + room.id + " as role " + m.role + ", perms " + m.perms;
            case "mute":
                room.mode = w[2].equals("on") ? room.mode | ALL_MUTED : room.mode & ~ALL_MUTED;
                broadcast(room, 0, cb("room_state_notify", room.id, room.mode, 0));
                return "room " + room.id + " mode " + room.mode;
            case "kv":
                int key = Integer.decode(w[2]);
                if (rest.equals("-")) {
                    room.kv.remove(key);
                } else {
                    room.kv.put(key, rest);
                }
                broadcast(room, 0, cb("kv_op_notify", rest.equals("-") ? 2 : 1, key, rest.equals("-") ? "" : rest));
                return "kv " + room.kv.size() + " entries";
            case "over":
                broadcast(room, 0, cb("class_over_notify"));
                rooms.remove(room.id);
                course(room.id).over = true;
                return "class over in room " + room.id + writeRecord(room);
            default:
                break;
        }
        if (m == null) {
            return "no such user in room " + room.id;
        }
        switch (w[0]) {
            case "leave":
                leave(room, m.uid);
                return m.uid + " left";
            case "chat":
                relay(room, m, "chat_message", 0, 0, new JSONObject().put("ver", 1).put("type", 1)
                        .put("data", new JSONObject().put("uid", m.uid).put("msg", rest)).toString());
                return "sent";
            case "ctrl":
                relay(room, m, "ctrl_message", 0, 0, rest);
                return "sent";
            case "perms":
                int old = m.perms;
                m.perms = Integer.parseInt(rest);
                broadcast(room, 0, cb("user_state_notify", m.uid, m.perms));
                stageVideo(room, m, old);
                return m.uid + " perms " + m.perms;
            case "heard":
                return String.join("\n", m.heard);
            case "kick":
                send(m, cb("kickout_notify"));
                leave(room, m.uid);
                return m.uid + " kicked";
            case "error":
                send(m, cb("error", Integer.parseInt(rest)));
                return "sent";
            case "video":
                String[] v = rest.split(" ");
                publish(room, m, Integer.parseInt(v[0]), v.length < 2 || v[1].equals("on"));
                return m.uid + " video " + m.pics;
            default: // drop: the connection ends as a network failure would
                if (m.socket != null) {
                    m.socket.close();
                }
                return m.uid + " dropped";
        }
    }

    /** Where the records of ended classes are written, as <course id>.rec; RecordApi serves them. */
    public static final File RECORDS = new File("target/records");

    private static void record(Room room, String line) {
        try {
            room.record.add(new JSONObject(line).put("t", System.currentTimeMillis() - room.opened).toString());
        } catch (Exception e) {
            // every line is JSON
        }
    }

    /** The class is over: its record file (JSON lines, the last one the class over) and the course's record url and length. */
    private String writeRecord(Room room) throws Exception {
        Data.Course course = course(room.id);
        RECORDS.mkdirs();
        File file = new File(RECORDS, course.courseId + ".rec");
        Files.write(file.toPath(), room.record, StandardCharsets.UTF_8);
        course.recordUrl = "https://files.example/records/" + file.getName();
        course.recordDuration = new JSONObject(room.record.get(room.record.size() - 1)).getLong("t");
        return ", recorded to " + file;
    }

    public String help() {
        return "rooms: the open rooms and their users (role 6 student, 9 teacher; perms bits 1 mic, 2 stage, 4 chat, 8 kick, 16 pen, 32 head)\n"
                + "enter ROOM UID [NAME] / leave ROOM UID: a user enters or leaves from the console\n"
                + "chat ROOM UID TEXT / ctrl ROOM UID JSON: a chat or ctrl message (e.g. {\"ver\":1,\"type\":7,\"data\":{\"uid\":10001}}) from a user\n"
                + "heard ROOM UID: what reached a console user; perms ROOM UID BITS; mute ROOM on|off: all chat forbidden\n"
                + "kv ROOM KEY JSON|-: set or delete a key-value entry; kick ROOM UID; drop ROOM UID: cut the connection;\n"
                + "error ROOM UID CODE: an engine error; over ROOM: class over\n"
                + "video ROOM UID PIC on|off: a user publishes (or stops) its camera (PIC 0) or its screen (PIC 1)";
    }

    // Video: a member with the stage bit is asked to record its camera (vch_start_record pic 0,
    // res 0) and told to stop when the bit goes (vch_stop_record); a member that publishes (its first
    // video_data, or the console's video) is announced to the others (vch_start_play PIC UID) and its
    // end too (vch_stop_play); a member entering hears the streams already published.

    private void enterVideo(Room room, Member m) throws Exception {
        if ((m.perms & 2) != 0) {
            send(m, cb("vch_start_record", 0, 0));
        }
        for (Member other : room.members.values()) {
            for (int pic : other.pics) {
                if (other != m) {
                    send(m, cb("vch_start_play", pic, other.uid));
                }
            }
        }
    }

    private void stageVideo(Room room, Member m, int old) throws Exception {
        if ((m.perms & 2) != 0 && (old & 2) == 0) {
            send(m, cb("vch_start_record", 0, 0));
        } else if ((m.perms & 2) == 0 && (old & 2) != 0) {
            send(m, cb("vch_stop_record", 0));
            publish(room, m, 0, false);
        }
    }

    private void publish(Room room, Member m, int pic, boolean on) throws Exception {
        if (on ? m.pics.add(pic) : m.pics.remove(pic)) {
            broadcast(room, m.uid, cb(on ? "vch_start_play" : "vch_stop_play", pic, m.uid));
        }
    }

    private void stopPics(Room room, Member m) throws Exception {
        for (int pic : m == null ? new ArrayList<Integer>() : new ArrayList<>(m.pics)) {
            publish(room, m, pic, false);
        }
    }

    private void video(Room room, Member from, JSONObject msg) throws Exception {
        if (msg.getString("op").equals("video_data")) {
            from.frames++;
            from.lastFrame = java.util.Base64.getDecoder().decode(msg.getString("data")).length;
            if ((from.perms & 2) != 0) {
                publish(room, from, 0, true);
            }
        } else if (msg.getBoolean("on")) {
            from.watching.add(msg.getInt("uid") + "/" + msg.getInt("pic"));
        } else {
            from.watching.remove(msg.getInt("uid") + "/" + msg.getInt("pic"));
        }
    }

    private static String describeVideo(Member m) {
        return (m.pics.isEmpty() ? "" : " publishing " + m.pics)
                + (m.frames == 0 ? "" : " sent " + m.frames + " frames, the last " + m.lastFrame + " B")
                + (m.watching.isEmpty() ? "" : " watching " + m.watching);
    }
}
