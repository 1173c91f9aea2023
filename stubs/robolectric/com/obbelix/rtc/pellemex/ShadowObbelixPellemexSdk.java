// Stand-in for the native RTC engine behind ObbelixPellemexSdk (libPellemex, the jni_* natives the
// SDK calls): jni_enter_room connects to the room server that conn_param names (the backend
// stand-in's RoomServer, one JSON object a line) and hands each {"cb":name,"args":[..]} that
// arrives to the SDK's jnicb_on_<name> (numbers as int, strings and arrays as bytes); the send
// natives go to the room server; a ping every 3 s gives the state info (rtt). Encoded video
// packets go to the room server, and a video player subscribes to the stream it plays there.
// Audio, decoding and levels are a device's and a renderer's work: the other natives stay plain (0).
// jni_enter_room_replay plays a record file the room server wrote (JSON lines, the room server's
// own lines with "t", ms from the start; the last is the class over) back at its times through the
// same callbacks, with the rep_* callbacks for its length, position, seek and end.
package com.obbelix.rtc.pellemex;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

@Implements(value = ObbelixPellemexSdk.class, isInAndroidSdk = false)
public class ShadowObbelixPellemexSdk {
    @RealObject
    private ObbelixPellemexSdk sdk;
    private Socket socket;
    private PrintWriter out;
    private volatile boolean leaving;

    @Implementation
    protected int jni_enter_room(String json) {
        try {
            JSONObject cfg = new JSONObject(json);
            JSONObject conn = new JSONObject(new String(Base64.getMimeDecoder().decode(cfg.getString("conn_param")), StandardCharsets.UTF_8));
            Socket s = new Socket();
            s.connect(new InetSocketAddress(conn.getString("host"), conn.getInt("port")), 3000);
            socket = s;
            out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), true);
            send(new JSONObject().put("op", "enter").put("token", conn.getString("token")).put("nick_name", cfg.optString("nick_name")));
            Thread reader = new Thread(() -> read(s), "engine-room");
            reader.setDaemon(true);
            reader.start();
            return 0;
        } catch (Exception e) {
            return -1001;
        }
    }

    private void read(Socket s) {
        Thread pinger = new Thread(() -> {
            try {
                while (!s.isClosed()) {
                    send(new JSONObject().put("op", "ping").put("t", System.currentTimeMillis()));
                    Thread.sleep(3000);
                }
            } catch (Exception e) {
                // the connection ended
            }
        }, "engine-ping");
        pinger.setDaemon(true);
        pinger.start();
        // closing the reader closes the socket, which ends the ping
        try (BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                deliver(new JSONObject(line));
            }
        } catch (Exception e) {
            // the connection ended
        }
        if (!leaving) {
            call("jnicb_on_disconnect_notify");
        }
    }

    private void deliver(JSONObject msg) throws Exception {
        String name = msg.getString("cb");
        if (name.equals("pong")) {
            call("jnicb_on_state_info", "{\"rtt\":" + (System.currentTimeMillis() - msg.getLong("t")) + ",\"loss\":0}");
            return;
        }
        leaving |= name.equals("kickout_notify") || name.equals("class_over_notify");
        JSONArray args = msg.getJSONArray("args");
        Object[] values = new Object[args.length()];
        for (int i = 0; i < values.length; i++) {
            Object a = args.get(i);
            if (a instanceof String) {
                values[i] = ((String) a).getBytes(StandardCharsets.UTF_8);
            } else if (a instanceof JSONArray) {
                byte[] bytes = new byte[((JSONArray) a).length()];
                for (int j = 0; j < bytes.length; j++) {
                    bytes[j] = (byte) ((JSONArray) a).getInt(j);
                }
                values[i] = bytes;
            } else {
                values[i] = ((Number) a).intValue();
            }
        }
        call("jnicb_on_" + name, values);
    }

    private void call(String method, Object... args) {
        ClassParameter<?>[] params = new ClassParameter<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            params[i] = args[i] instanceof Integer ? ClassParameter.from(int.class, args[i])
                    : ClassParameter.from(args[i].getClass(), args[i]);
        }
        ReflectionHelpers.callInstanceMethod(sdk, method, params);
    }

    private synchronized int send(JSONObject msg) {
        if (out == null) {
            return -1;
        }
        out.println(msg);
        return out.checkError() ? -1 : 0;
    }

    @Implementation
    protected int jni_send_chat_message(int to, int pri, byte[] json) throws Exception {
        return send(new JSONObject().put("op", "chat_message").put("to", to).put("pri", pri).put("data", new String(json, StandardCharsets.UTF_8)));
    }

    @Implementation
    protected int jni_send_ctrl_message(int to, int pri, byte[] json) throws Exception {
        return send(new JSONObject().put("op", "ctrl_message").put("to", to).put("pri", pri).put("data", new String(json, StandardCharsets.UTF_8)));
    }

    @Implementation
    protected int jni_send_graph_data(int id, byte[] packet, int len) throws Exception {
        JSONArray bytes = new JSONArray();
        for (int i = 0; i < len; i++) {
            bytes.put(packet[i]);
        }
        return send(new JSONObject().put("op", "graph_data").put("id", id).put("data", bytes));
    }

    @Implementation
    protected int jni_sdk_stop() throws Exception {
        leaving = true;
        if (socket != null) {
            socket.close();
        }
        return 0;
    }

    // ---- replay ----
    private final Object replayLock = new Object();
    private boolean replayPaused;
    private long replaySeekTo = -1;

    @Implementation
    protected int jni_enter_room_replay(String json) {
        try {
            java.util.List<JSONObject> events = new java.util.ArrayList<>();
            for (String line : java.nio.file.Files.readAllLines(java.nio.file.Paths.get(new JSONObject(json).getString("replay_path")), StandardCharsets.UTF_8)) {
                events.add(new JSONObject(line));
            }
            Thread player = new Thread(() -> replay(events), "engine-replay");
            player.setDaemon(true);
            player.start();
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    /** Plays the events at their times; a seek first gives the state at its position (users, key-value and graph sync). */
    private void replay(java.util.List<JSONObject> events) {
        try {
            long duration = events.isEmpty() ? 0 : events.get(events.size() - 1).getLong("t");
            call("jnicb_on_rep_read_notify", (int) duration);
            int next = replayState(events, 0);
            long position = 0;
            long tick = System.currentTimeMillis();
            boolean finished = false;
            while (!leaving) {
                Thread.sleep(50);
                long now = System.currentTimeMillis();
                long seek;
                synchronized (replayLock) {
                    seek = replaySeekTo;
                    replaySeekTo = -1;
                    position += replayPaused || finished ? 0 : now - tick;
                }
                tick = now;
                if (seek >= 0) {
                    call("jnicb_on_rep_seek_notify", 0);
                    position = Math.min(seek, duration);
                    next = replayState(events, position);
                    finished = false;
                }
                for (; next < events.size() && events.get(next).getLong("t") <= position; next++) {
                    if (!events.get(next).getString("cb").equals("class_over_notify")) {
                        deliver(events.get(next));
                    }
                }
                if (!finished) {
                    call("jnicb_on_rep_playing", (int) Math.min(position, duration));
                }
                if (!finished && position >= duration) {
                    finished = true;
                    call("jnicb_on_rep_finished_notify");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The room as it was at the position: its users and states, key-value sync and graph sync; returns the next event. */
    private int replayState(java.util.List<JSONObject> events, long position) throws Exception {
        java.util.Map<Integer, String> kv = new java.util.TreeMap<>();
        java.util.List<JSONObject> graph = new java.util.ArrayList<>();
        int i = 0;
        for (; i < events.size() && events.get(i).getLong("t") < position; i++) {
            JSONObject e = events.get(i);
            JSONArray args = e.getJSONArray("args");
            String name = e.getString("cb");
            if (name.equals("kv_op_notify") && args.getInt(0) == 1) {
                kv.put(args.getInt(1), args.getString(2));
            } else if (name.equals("kv_op_notify")) {
                kv.remove(args.getInt(1));
            } else if (name.equals("graph_data")) {
                graph.add(new JSONObject().put("cb", "graph_sync_data").put("args", new JSONArray().put(1).put(args.get(0)).put(args.get(1))));
            } else if (name.endsWith("_user") || name.endsWith("state_notify")) {
                deliver(e);
            }
        }
        for (java.util.Map.Entry<Integer, String> e : kv.entrySet()) {
            deliver(new JSONObject().put("cb", "kv_sync_notify").put("args", new JSONArray().put(1).put(e.getKey()).put(e.getValue())));
        }
        deliver(new JSONObject().put("cb", "kv_sync_notify").put("args", new JSONArray().put(2).put(0).put("")));
        for (JSONObject g : graph) {
            deliver(g);
        }
        deliver(new JSONObject().put("cb", "graph_sync_data").put("args", new JSONArray().put(2).put(0).put(new JSONArray())));
        return i;
    }

    @Implementation
    protected int jni_replay_seek(int position) {
        synchronized (replayLock) {
            replaySeekTo = position;
        }
        return 0;
    }

    @Implementation
    protected int jni_replay_pause() {
        synchronized (replayLock) {
            replayPaused = true;
        }
        return 0;
    }

    @Implementation
    protected int jni_replay_resume() {
        synchronized (replayLock) {
            replayPaused = false;
        }
        return 0;
    }

    @Implementation
    protected int jni_send_video_data(int sn, int key, int codec, byte[] data, int offset, int len) throws Exception {
        return send(new JSONObject().put("op", "video_data").put("key", key)
                .put("data", Base64.getEncoder().encodeToString(java.util.Arrays.copyOfRange(data, offset, offset + len))));
    }

    @Implementation
    protected int jni_start_video_player(int uid, int pic, VideoPlayer player, boolean hardDecode) throws Exception {
        return send(new JSONObject().put("op", "video_watch").put("uid", uid).put("pic", pic).put("on", true));
    }

    @Implementation
    protected int jni_stop_video_player(int uid, int pic) throws Exception {
        return send(new JSONObject().put("op", "video_watch").put("uid", uid).put("pic", pic).put("on", false));
    }
}
