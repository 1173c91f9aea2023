/*
 * Holds one tracking record and renders it as JSON with fixed ver and terminal values, the order
 * id, the creation time in milliseconds and the body.
 */
package com.obbelix.rtc.track;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackEvent {
    final int version = 1;
    final int terminal = 6;
    public String orderId;
    public JSONObject body;
    /**
     * 毫秒数
     */
    public long timestamp = System.currentTimeMillis();

    @Override
    public String toString() {
        // Returns null when body is null or building the JSON fails, so callers must handle a null
        // string.
        if (body != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("ver", version);
                jsonObject.put("terminal", terminal);

                jsonObject.put("order_id", orderId);
                jsonObject.put("ts", timestamp);

                jsonObject.put("body", body);
            } catch (JSONException ex) {
                return null;
            }
            return jsonObject.toString();
        }
        return null;
    }
}
