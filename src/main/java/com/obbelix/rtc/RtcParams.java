package com.obbelix.rtc;

/**
 * The policy used to enter a live room: the SDK defaults, overridden by what the policy server
 * returns for this device.
 */
public class RtcParams extends AudioPolicy {
	/**
	 * Blocking query of the policy server; returns the decoded config JSON, or null on any failure.
	 */
	public static String loadConfig() {
		// Blocks until the server answers or fails, so keep it off the UI thread.
		return queryDeviceInfo();
	}

	public void setConfig(String configJson) {
		parseConfigJson(configJson);
	}
}
