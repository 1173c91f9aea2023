/*
 * Forwards connectivity change broadcasts to a listener as connected or disconnected events. It
 * checks NetworkUtil.isConnected each time instead of reading the intent extras.
 */
package com.obbelix.pellemex.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.obbelix.rtc.NetworkUtil;

public class NetworkReceiver extends BroadcastReceiver {

    /**
     * Making the no-argument constructor private means outside code can only build the receiver
     * with a listener.
     */
    private NetworkReceiver() {
    }

    private NetworkListener listener;

    public NetworkReceiver(NetworkListener networkListener) {
        listener = networkListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // All other actions are ignored.
        if (TextUtils.equals("android.net.conn.CONNECTIVITY_CHANGE", intent.getAction())) {
            if (NetworkUtil.isConnected(context)) {
                listener.onConnected();
            } else {
                listener.onDisconnected();
            }
        }
    }

    public interface NetworkListener {

        public void onConnected();

        public void onDisconnected();
    }
}
