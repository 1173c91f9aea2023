/*
 * Mutable holder of a mode, label and state, with static constants for the mode and state values;
 * a new instance starts disabled, off and with an empty label.
 */
package com.obbelix.rtc.track;

public class TrackInfo {
    public static String PLATFORM_ANDROID = "Android Mobile";

    // audio device
    public static String DEVICE_HEADSET = "Headset";

    public static int MODE_ENABLED = 1;
    public static int MODE_DISABLED = 0;

    public static int STATE_ON = 1;
    public static int STATE_OFF = 0;

    private int mode = MODE_DISABLED;
    private String label = "";
    private int state = STATE_OFF;

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setLabel(String label) {
        this.label = label;
    }


    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
