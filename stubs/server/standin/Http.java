// Part of the backend stand-in (Backend.java): JSON over HTTP for its handlers.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class Http {
    /** A request as the handlers see it: its headers and its body as JSON (empty when it is not). */
    public static class Request {
        public final HttpExchange exchange;
        public final byte[] body;
        public final JSONObject json;

        Request(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            this.body = readAll(exchange.getRequestBody());
            JSONObject parsed;
            try {
                parsed = new JSONObject(new String(body, StandardCharsets.UTF_8));
            } catch (Exception e) {
                parsed = new JSONObject();
            }
            this.json = parsed;
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }
    }

    public interface JsonRoute {
        JSONObject handle(Request request) throws Exception;
    }

    public static HttpHandler json(JsonRoute route) {
        return exchange -> {
            try {
                JSONObject reply = route.handle(new Request(exchange));
                send(exchange, 200, "application/json; charset=UTF-8", reply.toString().getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        };
    }

    /** Serves root/<host>/<path> for GET, 404 when there is no such file. */
    public static HttpHandler files(File root) {
        return exchange -> {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            File file = new File(new File(root, host), exchange.getRequestURI().getPath());
            if (file.isFile() && file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
                send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        };
    }

    public static JSONObject code(int code) throws Exception {
        return new JSONObject().put("code", code);
    }

    public static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
