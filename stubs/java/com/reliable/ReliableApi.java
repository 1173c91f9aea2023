// Stand-in for the closed native messaging SDK (com.reliable, JNI "jni_reliable_*"): a plain TCP
// client for the backend's push port. A frame is a big-endian int32 message id, an int32 body
// length and the body (JSON text). Message id 0 is the channel's own control frame: the client
// sends {"token":...} on it, the server sends {"error":N}, which is raised as onError(N) and
// ends the channel. A channel that the server closes otherwise is reconnected (see read).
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
    private static final int RETRIES = 5;
    private static final int RETRY_MS = 2000;

    private static OnReliableListener listener;
    private static Socket socket;
    private static DataOutputStream out;
    private static Thread reader;
    private static Thread heartbeat;
    private static InetSocketAddress address;
    /** Changed by init and destroy: a reconnect in progress stops when it changes. */
    private static int session;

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
        try {
            start(open(host, port), false);
        } catch (UnknownHostException e) {
            return -1;
        } catch (IOException e) {
            return -2;
        }
        address = new InetSocketAddress(host, port);
        session++;
        return 0;
    }

    private static Socket open(String host, int port) throws IOException {
        Socket s = new Socket();
        s.connect(new InetSocketAddress(host, port), 3000);
        return s;
    }

    private static synchronized void start(final Socket s, final boolean reconnected) throws IOException {
        socket = s;
        out = new DataOutputStream(s.getOutputStream());
        reader = new Thread(new Runnable() {
            @Override
            public void run() {
                read(s, reconnected);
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
    }

    public static synchronized int jni_reliable_destroy() {
        session++;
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

    /**
     * Reads the channel until it closes. A channel lost without destroy and without an error
     * frame is reconnected, every 2 s up to RETRIES times: onConnectNotify(0) (the app logs in
     * again), then onReconnectNotify(0); when every try fails, onError(1).
     */
    private static void read(Socket s, boolean reconnected) {
        OnReliableListener l = listener;
        if (l != null) {
            l.onConnectNotify(0);
            if (reconnected) {
                l.onReconnectNotify(0);
            }
        }
        boolean kicked = false;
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
                        kicked = true;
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
        int mine;
        synchronized (ReliableApi.class) {
            lost = socket == s;
            if (lost) {
                socket = null;
                out = null;
            }
            mine = session;
        }
        l = listener;
        if (l != null) {
            l.onDisconnectNotify();
        }
        if (!lost || kicked) {
            return;
        }
        for (int i = 0; i < RETRIES; i++) {
            try {
                Thread.sleep(RETRY_MS);
            } catch (InterruptedException e) {
                return;
            }
            synchronized (ReliableApi.class) {
                if (session != mine || socket != null) {
                    return;
                }
                try {
                    start(open(address.getHostString(), address.getPort()), true);
                    return;
                } catch (IOException e) {
                    // the server is not back yet
                }
            }
        }
        l = listener;
        if (l != null) {
            l.onError(1);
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
