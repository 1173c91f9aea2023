// Stand-in for org.webrtc.voiceengine.WebRtcAudioTrack of the app's customised WebRTC voice engine
// (native audio playout). Only the stream-type hook the SDK installs is kept: the hook decides the
// AudioManager stream that remote audio is played on.
package org.webrtc.voiceengine;

public class WebRtcAudioTrack {

    public interface StreamHook {
        int getStreamType();
    }

    private static volatile StreamHook streamHook;

    public static void setStreamHook(StreamHook hook) {
        streamHook = hook;
    }
}
