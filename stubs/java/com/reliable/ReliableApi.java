// Stand-in for the closed native messaging SDK (com.reliable, JNI "jni_reliable_*"): a plain TCP
// client for the backend's push port. A frame is a big-endian int32 message id, an int32 body
// length and the body (JSON text). Message id 0 is the channel's own control frame: the client
// sends {"token":...} on it, the server sends {"error":N}, which is raised as onError(N).
package com.reliable;

import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class ReliableApi {
    private static final int CONTROL = 0;
    private static final int HEARTBEAT = 102;
    private static final int HEARTBEAT_MS = 30000;

    private static OnReliableListener listener;
    private static Socket socket;
    private static DataOutputStream out;
    private static Thread reader;
    private static Thread heartbeat;

    public static void setOnReliableListener(OnReliableListener l) {
        listener = l;
    }

    /**
     * 0: connected, reported by onConnectNotify(0) from the channel's thread; -2: the server
     * did not answer, try again later; -1: the host is unknown or the arguments are wrong.
     */
    public static synchronized int jni_reliable_init(String host, int port) {
        if (host == null || port <= 0) {
            return -1;
        }
        if (socket != null) {
            return 0;
        }
        final Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(host, port), 3000);
            socket = s;
            out = new DataOutputStream(s.getOutputStream());
        } catch (UnknownHostException e) {
            return -1;
        } catch (IOException e) {
            return -2;
        }
        reader = new Thread(new Runnable() {
            @Override
            public void run() {
                read(s);
            }
        }, "reliable-reader");
        reader.start();
        heartbeat = new Thread(new Runnable() {
            @Override
            public void run() {
                beat(s);
            }
        }, "reliable-heartbeat");
        heartbeat.start();
        return 0;
    }

    public static synchronized int jni_reliable_destroy() {
        Socket s = socket;
        socket = null;
        out = null;
        if (s == null) {
            return -1;
        }
        try {
            s.close();
        } catch (IOException ignored) {
        }
        return 0;
    }

    public static int jni_reliable_set_token(byte[] token) {
        try {
            JSONObject json = new JSONObject();
            json.put("token", new String(token, "UTF-8"));
            return jni_reliable_send_message(CONTROL, json.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            return -1;
        }
    }

    /** The number of body bytes sent, or -1 when there is no channel or the write fails. */
    public static synchronized int jni_reliable_send_message(int msgId, byte[] body) {
        if (out == null || body == null) {
            return -1;
        }
        try {
            out.writeInt(msgId);
            out.writeInt(body.length);
            out.write(body);
            out.flush();
            return body.length;
        } catch (IOException e) {
            return -1;
        }
    }

    private static void read(Socket s) {
        OnReliableListener l = listener;
        if (l != null) {
            l.onConnectNotify(0);
        }
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            while (true) {
                int msgId = in.readInt();
                byte[] body = new byte[in.readInt()];
                in.readFully(body);
                l = listener;
                if (l == null) {
                    continue;
                }
                if (msgId == CONTROL) {
                    int error = new JSONObject(new String(body, "UTF-8")).optInt("error");
                    if (error != 0) {
                        l.onError(error);
                    }
                } else {
                    l.onMessage(msgId, body);
                }
            }
        } catch (Exception e) {
            // the server closed the channel, or it was destroyed here
        }
        boolean lost;
        synchronized (ReliableApi.class) {
            lost = socket == s;
            if (lost) {
                socket = null;
                out = null;
            }
        }
        l = listener;
        if (l != null) {
            l.onDisconnectNotify();
            if (lost) {
                l.onError(1);
            }
        }
    }

    private static void beat(Socket s) {
        while (socket == s) {
            try {
                Thread.sleep(HEARTBEAT_MS);
            } catch (InterruptedException e) {
                return;
            }
            OnReliableListener l = listener;
            if (l != null && socket == s) {
                jni_reliable_send_message(HEARTBEAT, l.getClientStatus());
            }
        }
    }
}
