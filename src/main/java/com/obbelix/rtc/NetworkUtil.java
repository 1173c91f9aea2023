package com.obbelix.rtc;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {
	/**
	 * True when the active network is connected and can pass data.
	 */
	public static boolean isConnected(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isConnected();
	}

	/**
	 * True when an active network exists and connecting over it is possible, even if it is still
	 * being set up.
	 */
	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		// Can be true while isConnected is still false.
		return info != null && info.isAvailable();
	}

	/**
	 * Null when there is no connectivity service or no active network; both checks then return
	 * false.
	 */
	private static NetworkInfo getActiveNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return (cm != null) ? cm.getActiveNetworkInfo() : null;
	}
}
