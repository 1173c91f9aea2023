// Part of the backend stand-in (Backend.java): the playback records of ended classes, which the
// room server (RoomServer) writes to RoomServer.RECORDS: the netdisk's
// https://<api host>:9667/api/v1/netdisk/get_record_url (src_url -> dest_url, the address to download
// the record from) and https://files.example/records/<course id>.rec, the files themselves; the
// finished courses of data.json have theirs in files/files.example/records (RECORDS_SHIPPED).
package standin;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;

public class RecordApi {
    /** The records of the finished courses in data.json, served when no class held here wrote one. */
    private static final File RECORDS_SHIPPED = new File(Backend.FILES, "files.example/records");

    private final Data data;

    public RecordApi(Data data) {
        this.data = data;
    }

    public void register(HttpServer api, HttpServer web) {
        api.createContext("/api/v1/netdisk/get_record_url", Http.json(this::recordUrl));
        web.createContext("/records/", exchange -> {
            File file = record(new File(exchange.getRequestURI().getPath()).getName());
            Http.send(exchange, file.isFile() ? 200 : 404, "application/octet-stream", file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0]);
        });
    }

    /** The download address of a record the backend holds; code 36 when it holds none at src_url. */
    private JSONObject recordUrl(Http.Request request) throws Exception {
        if (data.authorize(request) == null) {
            return Http.code(4);
        }
        String name = new File(request.json.optString("src_url")).getName();
        return record(name).isFile()
                ? Http.code(0).put("dest_url", "https://files.example/records/" + name) : Http.code(36);
    }

    /** The record file of that name: one a class held here wrote, else the shipped one. */
    private static File record(String name) {
        File held = new File(RoomServer.RECORDS, name);
        return held.isFile() ? held : new File(RECORDS_SHIPPED, name);
    }
}
