package com.obbelix.upload.model;

/**
 * Common reply of the CA proxy and the file service: a status code (negative on failure) and a
 * message that carries either the error text or the payload.
 */
public class SimpleResponse {

    /**
     * 状态码
     */
    private int status_code;

    /**
     * 消息或数据
     */
    private String msg;

    /**
     * Negative means failure and msg holds the error text; otherwise msg holds the payload, such
     * as the CA data.
     */
    public int getStatus_code() {
        return status_code;
    }

    public void setStatus_code(int status_code) {
        this.status_code = status_code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
