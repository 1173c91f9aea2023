/*
 * Offers two network probes. ping chooses a Pinger from PingerFactory and runs it.
 * getWifiSignalLevel reads a connectivity broadcast Intent and reports Wi-Fi signal strength on a
 * 0 to 9 scale, or -1 when the intent is not about Wi-Fi or no connection info is available.
 */
package com.obbelix.rtc.ping;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;

public class NetworkUtils {

    private static int lastSignal = -1;

    /**
     * Tries type 1 and falls back to type 2 only when the factory returns null. A type 1 pinger
     * whose run fails gets no fallback, so a null result can mean either no pinger or a failed
     * run.
     */
    public static PingResult ping(String destination, int count) {
        PingResult result = null;

        Pinger pinger = PingerFactory.createPinger(1);
        if (pinger != null) {
            result = pinger.ping(destination, count);
        } else {
            pinger = PingerFactory.createPinger(2);
            if (pinger != null) {
                result = pinger.ping(destination, count);
            }
        }

        return result;
    }

    public static int getWifiSignalLevel(Context context, Intent intent) {
        int signalLevel = -1;

        // -1 marks an intent with no network type extra; it never equals TYPE_WIFI, so such
        // intents return -1 below.
        int type = intent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, -1);
        Bundle bundle = intent.getExtras();

        JSONObject json = new JSONObject();
        try {
            if (bundle != null) {
                json.put("IntentExtra", intent.getExtras().toString());
            }
            if (type != -1) {
                String typeName = null;
                try {
                    // getNetworkTypeName is not public API, so it is looked up reflectively
                    Method meth = ConnectivityManager.class.getDeclaredMethod("getNetworkTypeName", int.class);
                    typeName = (String) meth.invoke(null, type);
                } catch (Exception ignored) {

                }

                if (typeName != null) {
                    json.put("NetType", typeName);
                }
            }
            if (type != ConnectivityManager.TYPE_WIFI) {
                return signalLevel;
            }

            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();
            // No connection info means no RSSI to convert, so the -1 default is returned.
            if (info == null) {
                return signalLevel;
            }

            // Maps RSSI onto 10 buckets from 0 to 9; an RSSI of -50 dBm, at or above the strong
            // end, lands in bucket 9.
            signalLevel = WifiManager.calculateSignalLevel(info.getRssi(), 10);
            try {
                json.put("WifiSignal", signalLevel);
            } catch (JSONException e) {
            }
        } catch (JSONException e) {

        }
        return signalLevel;
    }
}
