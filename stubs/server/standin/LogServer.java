// Part of the backend stand-in (Backend.java): the file upload services as the app's upload SDK
// (com.obbelix.upload) uses them, plain HTTP: the CA proxy on 9501 (ask_auth: a session id and
// token), the file service on 11001 (try_upload), the chunked upload on 23620 (200 once the file is
// whole, 201 with "start-end/size" while bytes are missing, so an upload resumes where the server
// stands), and the telemetry servers on 8001 (code 0 for each event). Uploaded files stay in memory.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogServer {
    private static final Pattern RANGE = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)");

    /** A file being uploaded under one session. */
    private static class Upload {
        String token;
        String key;
        byte[] data;
        int received;
    }

    private final Map<String, Upload> sessions = new HashMap<>();
    /** Uploaded files by "uid/order id/file key", with the md5 the client gave, in upload order. */
    public final Map<String, byte[]> files = new LinkedHashMap<>();
    private final Map<String, String> md5s = new HashMap<>();
    public int trackEvents;

    public void register(HttpServer ca, HttpServer fileService, HttpServer upload, HttpServer telemetry) {
        ca.createContext("/ask_auth", Http.json(this::askAuth));
        fileService.createContext("/try_upload", Http.json(this::tryUpload));
        upload.createContext("/upload", exchange -> upload(new Http.Request(exchange), exchange));
        telemetry.createContext("/", Http.json(request -> {
            synchronized (this) {
                trackEvents++;
            }
            return Http.code(0);
        }));
    }

    private static JSONObject status(int code, String msg) throws Exception {
        return new JSONObject().put("status_code", code).put("msg", msg);
    }

    private synchronized JSONObject askAuth(Http.Request request) throws Exception {
        if (request.header("X-Key") == null || request.header("X-Token") == null) {
            return status(-1, "no key");
        }
        Upload session = new Upload();
        session.token = UUID.randomUUID().toString();
        String id = UUID.randomUUID().toString();
        sessions.put(id, session);
        return status(0, new JSONObject().put("session_id", id).put("token", session.token).toString());
    }

    private Upload session(Http.Request request) {
        Upload session = sessions.get(String.valueOf(request.header("Session-Id")));
        return session != null && session.token.equals(request.header("X-Token")) ? session : null;
    }

    private static String key(Http.Request request) {
        return request.header("X-Key-Uid") + "/" + request.header("X-Key-Order-Id") + "/" + request.header("X-Key-Filekey");
    }

    /** 0 when the same file is stored already, 1 when its upload may begin, negative on a refusal. */
    private synchronized JSONObject tryUpload(Http.Request request) throws Exception {
        Upload session = session(request);
        Matcher range = RANGE.matcher(String.valueOf(request.header("X-Content-Range")));
        if (session == null || !range.matches()) {
            return status(-2, "bad session or range");
        }
        session.key = key(request);
        if (files.containsKey(session.key) && md5s.get(session.key).equals(request.header("X-File-Md5"))) {
            return status(0, "stored");
        }
        session.data = new byte[Integer.parseInt(range.group(3))];
        md5s.put(session.key, request.header("X-File-Md5"));
        return status(1, "go on");
    }

    private synchronized void upload(Http.Request request, HttpExchange exchange) throws IOException {
        Upload session = session(request);
        Matcher range = RANGE.matcher(String.valueOf(request.header("X-Content-Range")));
        if (session == null || session.data == null || !range.matches()) {
            Http.send(exchange, 403, "text/plain", new byte[0]);
            return;
        }
        int start = Integer.parseInt(range.group(1));
        int end = Integer.parseInt(range.group(2));
        if (start <= session.received && end < session.data.length && request.body.length == end - start + 1) {
            System.arraycopy(request.body, 0, session.data, start, request.body.length);
            session.received = Math.max(session.received, end + 1);
        }
        if (session.received == session.data.length) {
            files.put(session.key, Arrays.copyOf(session.data, session.data.length));
            Http.send(exchange, 200, "text/plain", new byte[0]);
        } else {
            String stands = "0-" + (session.received - 1) + "/" + session.data.length;
            Http.send(exchange, 201, "text/plain", stands.getBytes(StandardCharsets.UTF_8));
        }
    }

    public synchronized String describe() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            sb.append(file.getKey()).append(' ').append(file.getValue().length).append(" bytes\n");
        }
        return sb.append(trackEvents).append(" telemetry events").toString();
    }
}
