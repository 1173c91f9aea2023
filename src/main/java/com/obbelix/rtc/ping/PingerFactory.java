/*
 * Maps a numeric pinger type to an implementation: 1 gives a ShellPinger, any other value gives
 * null.
 */
package com.obbelix.rtc.ping;

public class PingerFactory {

    public static Pinger createPinger(int type) {
        Pinger pinger = null;
        switch (type) {
            case 1:
                pinger = new ShellPinger();
                break;
            default:
                break;
        }
        return pinger;
    }
}
