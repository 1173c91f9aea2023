// Part of the backend stand-in (Backend.java): the push channel on TCP 9669 that the app's
// messaging SDK (com.reliable, stubs/java) talks to. A frame is a big-endian int32 message id, an
// int32 body length and the body (JSON text); id 0 is the channel's control frame. The app logs in
// with message 100 {uid, token, ...}; a token that is not the account's current one, or a later
// login of the same account, gets the control frame {"error":2} and the channel is closed.
// Console: "push <uid> <111-116> <course_id>" sends a course message to a user, as the teacher's
// side changes the course; "drop <uid>" closes a user's channel (the SDK reconnects).
package standin;

import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PushServer implements Backend.Console {
    public static final int LOGIN = 100;
    private final Data data;
    private final ServerSocket server;
    private final Map<Integer, Socket> online = new HashMap<>();
    private final List<Socket> sockets = new ArrayList<>();

    public PushServer(Data data, int port) throws IOException {
        this.data = data;
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", port));
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    synchronized (this) {
                        sockets.add(s);
                    }
                    new Thread(() -> serve(s), "push-" + s.getPort()).start();
                }
            } catch (IOException e) {
                // stopped
            }
        }, "push-accept");
        accept.setDaemon(true);
        accept.start();
    }

    private void serve(Socket s) {
        int uid = 0;
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            while (true) {
                int msgId = in.readInt();
                byte[] body = new byte[in.readInt()];
                in.readFully(body);
                if (msgId == LOGIN) {
                    JSONObject login = new JSONObject(new String(body, StandardCharsets.UTF_8));
                    uid = login.optInt("uid");
                    Data.User user = data.byUid(uid);
                    synchronized (data) {
                        if (user == null || user.token == null || !user.token.equals(login.optString("token"))) {
                            send(s, 0, new JSONObject().put("error", 2));
                            break;
                        }
                    }
                    Socket earlier;
                    synchronized (this) {
                        earlier = online.put(uid, s);
                    }
                    if (earlier != null) {
                        send(earlier, 0, new JSONObject().put("error", 2));
                        earlier.close();
                    }
                }
            }
        } catch (Exception e) {
            // the client closed the channel
        }
        synchronized (this) {
            online.remove(uid, s);
            sockets.remove(s);
        }
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }

    private static void send(Socket s, int msgId, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        synchronized (s) {
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            out.writeInt(msgId);
            out.writeInt(bytes.length);
            out.write(bytes);
            out.flush();
        }
    }

    public synchronized boolean isOnline(int uid) {
        return online.containsKey(uid);
    }

    /**
     * Sends a course message to the user: 111 added (the user joins the course), 112 updated,
     * 113 deleted (the user leaves it), 114 almost started, 115 started, 116 over (the course ends).
     * 111 and 112 carry the course as the lists do; all carry its courseid.
     */
    public JSONObject push(int uid, int msgId, String courseId) throws Exception {
        Data.Course course = data.course(courseId);
        if (course == null || msgId < 111 || msgId > 116) {
            throw new IllegalArgumentException("no course " + courseId + " or message " + msgId);
        }
        Socket s;
        synchronized (this) {
            s = online.get(uid);
        }
        if (s == null) {
            throw new IllegalStateException(uid + " is not online");
        }
        synchronized (data) {
            if (msgId == 111 && !course.students.contains(uid)) {
                course.students.add(uid);
            } else if (msgId == 113) {
                course.students.remove(Integer.valueOf(uid));
            } else if (msgId == 116) {
                course.over = true;
            }
        }
        JSONObject body = new JSONObject().put("courseid", courseId);
        if (msgId <= 112) {
            body.put("course", data.describe(course));
        }
        send(s, msgId, body);
        return body;
    }

    @Override
    public String command(String[] words) throws Exception {
        if (words[0].equals("push") && words.length == 4) {
            return "pushed " + push(Integer.parseInt(words[1]), Integer.parseInt(words[2]), words[3]);
        }
        if (words[0].equals("drop") && words.length == 2) {
            Socket s;
            synchronized (this) {
                s = online.remove(Integer.parseInt(words[1]));
            }
            if (s != null) {
                s.close();
            }
            return s != null ? "dropped" : "not online";
        }
        return null;
    }

    @Override
    public String help() {
        return "push <uid> <111-116> <course_id>: course added/updated/deleted/almost started/started/over\n"
                + "drop <uid>: closes the user's push channel";
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
        synchronized (this) {
            for (Socket s : sockets) {
                try {
                    s.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
