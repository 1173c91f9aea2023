package com.obbelix.upload.model;

/**
 * Credit data handed out by the CA proxy inside the msg of its reply; the session id and token are
 * sent with every upload request of one file.
 */
public class CAData {

    /**
     * 会话 id
     */
    private String session_id;

    /**
     * 上传令牌
     */
    private String token;

    /**
     * Null until set; session id and token belong to the upload of one file.
     */
    public String getSession_id() {
        return session_id;
    }

    public void setSession_id(String session_id) {
        this.session_id = session_id;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
