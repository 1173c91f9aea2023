/*
 * Converts a network-type label to an integer code by exact, case-sensitive comparison. Null and
 * any unlisted string give 0, and no input yields 6.
 */
package com.obbelix.rtc;

public class NetworkType {
	/**
	 * 0 : 未知
	 * 1 : 无信号
	 * 2 : 2G
	 * 3 : 3G
	 * 4 : 4G
	 * 5 : WIFI
	 * 7 : 5G
	 */
	public static int getNetworkTypeCode(String NetworkTypeStr) {
		int type = 0;
		if (null != NetworkTypeStr) {
			if (NetworkTypeStr.equals("2G")) {
				type = 2;
			} else if (NetworkTypeStr.equals("3G")) {
				type = 3;
			} else if (NetworkTypeStr.equals("4G")) {
				type = 4;
			} else if (NetworkTypeStr.equals("WIFI")) {
				type = 5;
			} else if(NetworkTypeStr.equals("NO_SIGNAL")) {
				type = 1;
			} else if(NetworkTypeStr.equals("5G")) {
				type = 7;
			}
		}
		
		return type;
	}
}
