// Stand-in for org.webrtc.voiceengine.WebRtcAudioManager of the app's customised WebRTC voice
// engine. Only initAudioMode is kept: it records the AudioManager mode (e.g. MODE_NORMAL) the
// engine is to use for its audio session.
package org.webrtc.voiceengine;

public class WebRtcAudioManager {

    private static volatile int audioMode;

    public static void initAudioMode(int mode) {
        audioMode = mode;
    }
}
