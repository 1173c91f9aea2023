package com.obbelix.upload.model;

/**
 * Reply of the telemetry server to one reported event.
 */
public class TrackResponse {

    /**
     * 结果码
     */
    private int code;

    /**
     * 0 until set from the server's reply.
     */
    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
