// Part of the backend stand-in (Backend.java): its data, read from data.json, and what changes
// while it runs (tokens, nicknames, new accounts), kept in memory.
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Data {
    public static class User {
        public int uid;
        public String phone;
        public String password;
        public String nickName;
        public String photoUrl;
        public String token;
    }

    public final List<User> users = new ArrayList<>();
    public final JSONObject update;

    private Data(JSONObject json) throws Exception {
        JSONArray list = json.getJSONArray("users");
        for (int i = 0; i < list.length(); i++) {
            JSONObject u = list.getJSONObject(i);
            User user = new User();
            user.uid = u.getInt("uid");
            user.phone = u.getString("phone");
            user.password = u.getString("password");
            user.nickName = u.optString("nick_name");
            user.photoUrl = u.optString("photo_url");
            users.add(user);
        }
        update = json.getJSONObject("update");
    }

    public static Data load(File file) throws Exception {
        return new Data(new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
    }

    public synchronized User byPhone(String phone) {
        for (User user : users) {
            if (user.phone.equals(phone)) {
                return user;
            }
        }
        return null;
    }

    public synchronized User byUid(int uid) {
        for (User user : users) {
            if (user.uid == uid) {
                return user;
            }
        }
        return null;
    }

    /** A first SMS login registers the phone, with no nickname and a password of its own. */
    public synchronized User register(String phone) {
        User user = new User();
        user.uid = users.get(users.size() - 1).uid + 1;
        user.phone = phone;
        user.password = UUID.randomUUID().toString().substring(0, 8);
        user.nickName = "";
        user.photoUrl = "";
        users.add(user);
        return user;
    }

    public synchronized String newToken(User user) {
        user.token = UUID.randomUUID().toString().replace("-", "");
        return user.token;
    }

    /** The user whose uid and token the request's ci-uid and ci-token headers carry, or null. */
    public synchronized User authorize(Http.Request request) {
        try {
            User user = byUid(Integer.parseInt(request.header("ci-uid")));
            if (user != null && user.token != null && user.token.equals(request.header("ci-token"))) {
                return user;
            }
        } catch (NumberFormatException e) {
            // no uid: not authorized
        }
        return null;
    }

    public synchronized String describeUsers() {
        StringBuilder sb = new StringBuilder();
        for (User user : users) {
            sb.append(user.uid).append(' ').append(user.phone).append(' ').append(user.password)
                    .append(' ').append(user.nickName).append(user.token != null ? " (logged in)" : "").append('\n');
        }
        return sb.toString().trim();
    }

    public static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
