// Part of the backend stand-in (Backend.java): the teacher's courseware tools, typed on the
// console. They write the room's key-value entries (courseware type 4, page state type 5, keys
// packed as type<<24 | object<<12 | courseware) and the graph data (pen/MessageCodec's binary
// events) that the room server keeps and relays (RoomServer); files are under files.example.
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class Courseware implements Backend.Console {
    public static final String FILES_URL = "https://files.example/courseware/";

    private final RoomServer rooms;

    public Courseware(RoomServer rooms) {
        this.rooms = rooms;
    }

    @Override
    public String command(String[] w) throws Exception {
        if (w.length < 3 || !w[1].matches("\\d+") || !w[2].matches("\\d+")) {
            return null;
        }
        int cw = w.length > 3 && w[0].matches("stroke|erase") ? Integer.parseInt(w[3]) : Integer.parseInt(w[2]);
        switch (w[0]) {
            case "cw": // ROOM CWID TYPE ZORDER [FILE]
                String file = w.length > 5 ? w[5] : "";
                return kv(w[1], 0x01000000 | cw, envelope(4, new JSONObject().put("cw_id", cw)
                        .put("cw_name", file.isEmpty() ? "board " + cw : file).put("cw_type", Integer.parseInt(w[3]))
                        .put("cw_zorder", Integer.parseInt(w[4])).put("cw_ori_url", file.isEmpty() ? "" : FILES_URL + file)
                        .put("cw_conv_url", file.isEmpty() ? "" : FILES_URL + file)));
            case "page": // ROOM CWID CMD ZORDER DETAIL
                JSONObject detail = new JSONObject(w[5]);
                int cmd = Integer.parseInt(w[3]);
                int key = cmd == 1 ? 0x03000000 | detail.getInt("object_id") << 12 | cw : 0x02000000 | cw;
                return kv(w[1], key, envelope(5, new JSONObject().put("cw_id", cw).put("cw_cmd_type", cmd)
                        .put("cw_zorder", Integer.parseInt(w[4])).put("detail", detail)));
            case "del": // ROOM CWID [OBJID]
                return kv(w[1], w.length > 3 ? 0x03000000 | Integer.parseInt(w[3]) << 12 | cw : 0x01000000 | cw, "-");
            case "stroke": // ROOM UID CWID PAGE X1 Y1 X2 Y2 [TS]
                ByteBuffer b = packet(11, 2, cw, 26).put((byte) 0).putShort(Short.parseShort(w[4])).put((byte) 1)
                        .putInt(w.length > 9 ? Integer.parseInt(w[9]) : 1);
                for (int i = 5; i < 9; i++) {
                    b.putInt(Integer.parseInt(w[i]));
                }
                return graph(w, b.put((byte) 2).put((byte) 2));
            case "erase": // ROOM UID CWID TS
                return graph(w, packet(12, 1, cw, 8).putLong((Long.parseLong(w[4]) << 32) | Integer.parseInt(w[2])));
            case "graph": // ROOM UID: the graph data that reached a console user, decoded
                return heardGraph(w);
            default:
                return null;
        }
    }

    private static JSONObject envelope(int type, JSONObject data) throws Exception {
        return new JSONObject().put("ver", 1).put("type", type).put("data", data);
    }

    private String kv(String room, int key, Object value) throws Exception {
        return rooms.command(new String[]{"kv", room, String.valueOf(key), value.toString()});
    }

    private static ByteBuffer packet(int type, int version, int cw, int body) {
        return ByteBuffer.allocate(4 + body).order(ByteOrder.LITTLE_ENDIAN).put((byte) type).put((byte) version).putShort((short) cw);
    }

    private String graph(String[] w, ByteBuffer b) throws Exception {
        RoomServer.Room room = rooms.room(Integer.parseInt(w[1]));
        if (room == null) {
            return "no such room";
        }
        JSONArray bytes = new JSONArray();
        for (byte x : b.array()) {
            bytes.put(x);
        }
        rooms.graph(room, Integer.parseInt(w[2]), 1, bytes);
        return "sent " + w[0];
    }

    private String heardGraph(String[] w) throws Exception {
        List<String> lines = new ArrayList<>();
        for (String line : rooms.command(new String[]{"heard", w[1], w[2]}).split("\n")) {
            JSONObject msg = line.startsWith("{") ? new JSONObject(line) : null;
            if (msg == null || !msg.getString("cb").equals("graph_data")) {
                continue;
            }
            JSONArray a = msg.getJSONArray("args").getJSONArray(1);
            byte[] bytes = new byte[a.length()];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) a.getInt(i);
            }
            ByteBuffer b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            int type = b.get();
            b.get();
            String from = msg.getJSONArray("args").getInt(0) + " cw " + b.getShort();
            if (type == 11) {
                int penType = b.get();
                int page = b.getShort();
                b.get();
                lines.add(String.format("%s page %d stroke %d%s (%d,%d)-(%d,%d)", from, page, b.getInt(),
                        penType == 2 ? " hover" : "", b.getInt(), b.getInt(), b.getInt(), b.getInt()));
            } else if (type == 12) {
                long key = b.getLong();
                lines.add(from + " erase stroke " + (key >>> 32) + " of " + (int) key);
            }
        }
        return String.join("\n", lines);
    }

    @Override
    public String help() {
        return "cw ROOM CWID TYPE ZORDER [FILE]: courseware (1 board, 2/3 pdf, 4 ppt, 5 audio, 6 video; FILE under " + FILES_URL + ")\n"
                + "page ROOM CWID CMD ZORDER DETAIL: its page state, e.g. cmd 4 {\"page\":1,\"offset\":5400} (1 board object, 2 scroll, 3 ppt, 5 media)\n"
                + "del ROOM CWID [OBJID]: delete a courseware or a board object\n"
                + "stroke ROOM UID CWID PAGE X1 Y1 X2 Y2 [TS]: a red stroke (19200x10800 a page); erase ROOM UID CWID TS\n"
                + "graph ROOM UID: the strokes and erases that reached a console user";
    }
}
