/*
 * Holds the outcome of one ping run, with -1 in a numeric field meaning not measured, and renders
 * it as a JSON string through toString.
 */
package com.obbelix.rtc.ping;

import org.json.JSONException;
import org.json.JSONObject;

public class PingResult {

    public String address;
    public int count   = -1;
    public int minTime = -1;
    public int maxTime = -1;
    public int timeoutCount = -1;
    public int averageTime  = -1;
    /**
     * Free-form extra text such as a status note or encoded raw output; left out of the JSON when
     * null.
     */
    protected String extMessage;

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("address", address);
            json.put("count", count);
            json.put("minTime", minTime);
            json.put("maxTime", maxTime);
            json.put("averageTime", averageTime);
            json.put("timeoutCount", timeoutCount);
            if (extMessage != null) {
                json.put("extMessage", extMessage);
            }
        } catch (JSONException e) {

        }
        return json.toString();
    }
}
