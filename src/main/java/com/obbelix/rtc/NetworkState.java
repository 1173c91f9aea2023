/*
 * Sorts the active network into a coarse label: wifi, a mobile generation found from the radio
 * subtype, or a fallback value. Each call reads the current state and keeps nothing.
 */
package com.obbelix.rtc;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetworkState {
	/**
	 * Label of the active network in the form NetworkType.getNetworkTypeCode knows: "WIFI", "2G",
	 * "3G", "4G", "5G", "NO_SIGNAL" when nothing is connected, "UNKNOWN" for anything else.
	 */
	public static String current(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = (cm != null) ? cm.getActiveNetworkInfo() : null;
		// This also covers a missing ConnectivityManager and a network that is still connecting.
		if (info == null || !info.isConnected()) {
			return "NO_SIGNAL";
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return "WIFI";
		}
		// Other non-mobile transports, such as ethernet or bluetooth, get the generic label.
		if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
			return "UNKNOWN";
		}
		// The subtype is the TelephonyManager radio technology. The cases group each technology
		// under its generation.
		switch (info.getSubtype()) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
		case TelephonyManager.NETWORK_TYPE_GSM:
			return "2G";
		case TelephonyManager.NETWORK_TYPE_UMTS:
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
		case TelephonyManager.NETWORK_TYPE_HSDPA:
		case TelephonyManager.NETWORK_TYPE_HSUPA:
		case TelephonyManager.NETWORK_TYPE_HSPA:
		case TelephonyManager.NETWORK_TYPE_HSPAP:
		case TelephonyManager.NETWORK_TYPE_EHRPD:
		case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
			return "3G";
		case TelephonyManager.NETWORK_TYPE_LTE:
		case TelephonyManager.NETWORK_TYPE_IWLAN:
			// IWLAN is mobile data carried over wifi, and it counts as 4G here.
			return "4G";
		case TelephonyManager.NETWORK_TYPE_NR:
			return "5G";
		// Subtypes not listed above, including NETWORK_TYPE_UNKNOWN, give UNKNOWN.
		default:
			return "UNKNOWN";
		}
	}
}
