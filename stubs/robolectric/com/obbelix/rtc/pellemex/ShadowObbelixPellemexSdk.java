// Stand-in for the native RTC engine behind ObbelixPellemexSdk (libPellemex, the jni_* natives the
// SDK calls): jni_enter_room connects to the room server that conn_param names (the backend
// stand-in's RoomServer, one JSON object a line) and hands each {"cb":name,"args":[..]} that
// arrives to the SDK's jnicb_on_<name> (numbers as int, strings and arrays as bytes); the send
// natives go to the room server; a ping every 3 s gives the state info (rtt). Encoded video
// packets go to the room server, and a video player subscribes to the stream it plays there.
// Audio, decoding and levels are a device's and a renderer's work: the other natives stay plain (0).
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
