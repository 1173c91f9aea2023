// Part of the backend stand-in (Backend.java): the account API under https://<api host>:9667/api/v1/user/.
// Passwords travel as lower-case md5 hex; SMS codes are printed on the console instead of sent.
package standin;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class UserApi {
    private final Data data;
    private final Map<String, String> smsCodes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    public UserApi(Data data) {
        this.data = data;
    }

    public void register(HttpServer api) {
        api.createContext("/api/v1/user/login", Http.json(this::login));
        api.createContext("/api/v1/user/get_msg_code", Http.json(this::sendCode));
        api.createContext("/api/v1/user/code_login", Http.json(this::codeLogin));
        api.createContext("/api/v1/user/update_nickname", Http.json(this::updateNickname));
        api.createContext("/api/v1/user/keepalive", Http.json(this::keepAlive));
        api.createContext("/api/v1/user/upload_photo", Http.json(this::uploadPhoto));
    }

    /** Uploaded photos by path, kept in memory and served on the files server (https://files.example). */
    private final Map<String, byte[]> photos = new HashMap<>();
    private static final String PHOTOS = "/photos/upload/";

    public void registerPhotos(HttpServer web) {
        web.createContext(PHOTOS, exchange -> {
            byte[] photo;
            synchronized (this) {
                photo = photos.get(exchange.getRequestURI().getPath());
            }
            Http.send(exchange, photo == null ? 404 : 200, "image/png", photo == null ? new byte[0] : photo);
        });
    }

    /** The last code sent to the phone, as its owner reads it off the console. */
    public synchronized String smsCode(String phone) {
        return smsCodes.get(phone);
    }

    private JSONObject login(Http.Request request) throws Exception {
        String phone = request.json.optString("phone");
        String pwd = request.json.optString("pwd");
        if (phone.isEmpty() || pwd.isEmpty()) {
            return Http.code(8);
        }
        Data.User user = data.byPhone(phone);
        if (user == null || !Data.md5(user.password).equals(pwd)) {
            return Http.code(11);
        }
        return loggedIn(user);
    }

    /** A new token for a logged-in user; the one it replaces still works until the next login. */
    private JSONObject keepAlive(Http.Request request) throws Exception {
        Data.User user = data.authorize(request);
        if (user == null || user.uid != request.json.optInt("uid")) {
            return Http.code(4);
        }
        String kept = user.token;
        JSONObject reply = Http.code(0).put("token", data.newToken(user));
        user.keptToken = kept;
        return reply;
    }

    private JSONObject loggedIn(Data.User user) throws Exception {
        return Http.code(0).put("uid", user.uid).put("token", data.newToken(user))
                .put("nick_name", user.nickName).put("photo_url", user.photoUrl);
    }

    /** The request signature the app computes: upper-case md5 of "phone#first4#ver#30". */
    private static boolean signed(JSONObject json) {
        String phone = json.optString("phone");
        if (!phone.matches("\\d{11}")) {
            return false;
        }
        String expected = Data.md5(phone + "#" + phone.substring(0, 4) + "#" + json.optString("ver") + "#30");
        return expected.toUpperCase().equals(json.optString("verify_code"));
    }

    private JSONObject sendCode(Http.Request request) throws Exception {
        if (!signed(request.json)) {
            return Http.code(16);
        }
        String phone = request.json.getString("phone");
        String code = String.format("%04d", random.nextInt(10000));
        synchronized (this) {
            smsCodes.put(phone, code);
        }
        System.out.println("SMS code for " + phone + ": " + code);
        return Http.code(0);
    }

    private JSONObject codeLogin(Http.Request request) throws Exception {
        if (!signed(request.json)) {
            return Http.code(16);
        }
        String phone = request.json.getString("phone");
        synchronized (this) {
            String code = smsCodes.get(phone);
            if (code == null || !code.equals(request.json.optString("code"))) {
                return Http.code(44);
            }
            smsCodes.remove(phone);
        }
        Data.User user = data.byPhone(phone);
        if (user == null) {
            user = data.register(phone);
        }
        return loggedIn(user).put("pwd", Data.md5(user.password));
    }

    private JSONObject updateNickname(Http.Request request) throws Exception {
        Data.User user = data.authorize(request);
        if (user == null) {
            return Http.code(4);
        }
        String nickName = request.json.optString("nick_name");
        if (nickName.isEmpty()) {
            return Http.code(16);
        }
        synchronized (data) {
            user.nickName = nickName;
        }
        return Http.code(0);
    }

    /** The raw image body is stored under the X-Key-Filekey name and becomes the user's photo. */
    private JSONObject uploadPhoto(Http.Request request) throws Exception {
        Data.User user = data.authorize(request);
        if (user == null) {
            return Http.code(4);
        }
        String key = request.header("X-Key-Filekey");
        if (key == null || !key.matches("[\\w.-]+") || request.body.length == 0) {
            return Http.code(16);
        }
        String path = PHOTOS + user.uid + "/" + key;
        synchronized (this) {
            photos.put(path, request.body);
        }
        synchronized (data) {
            user.photoUrl = "https://files.example" + path;
        }
        return Http.code(0).put("url", user.photoUrl);
    }
}
