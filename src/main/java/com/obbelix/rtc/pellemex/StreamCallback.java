/*
 * Declares the room, user, microphone, messaging, video, key-value and replay events that the room
 * engine reports to Java code. ForwardingStreamCallback implements every method and passes each
 * call to a swappable delegate, so adding a method here needs a matching forward there or that
 * class no longer compiles.
 */
package com.obbelix.rtc.pellemex;

/**
 * Events of the room engine, raised from its native callbacks (jnicb_on_...) and delivered on the
 * main looper.
 */
public interface StreamCallback {
    void onRoomDisconnect();
    void onRoomReconnect(int result);
    void onOpenLocalMic();
    void onKickout();
    void onRoomError(int code);
    void onCloseLocalMic();
    void onClassOver();
    /**
     * len is supplied separately from data, and the forwarding layer never checks it against
     * data.length, so implementers should bound their reads by len.
     */
    void onCtrlMessage(int from, int len, int pri, byte[] data);
    void onChatMessage(int from, int len, int pri, byte[] data);
    void onBlobData(int sendId, int recvId, int token, byte[] body);
    void onGraphData(int uid, byte[] data);
    void onGraphSyncData(int step, int uid, byte[] data);
    /**
     * info arrives as a raw byte array with no decoding anywhere in the shown callback path.
     */
    void onAddUser(int uid, int perms, int role, byte[] info);
    void onDelUser(int uid, int perms, int role, byte[] info);
    void onStateReport(String stateInfo);
    void onStateInfo(String stateInfo);
    void onVideoConnect(int result);
    void onVideoError(int result);
    void onVideoDisconnect();
    void onRoomLocked();
    void onUserState(int uid, int perms);
    void onMicQueue(int[] uids);
    void onStartVideoRecord(int pic, int result);
    void onStopVideoRecord(int pic);
    void onOpenRemoteMic(int uid);
    void onCloseRemoteMic(int uid);
    void onStartVideoPlay(int pic, int uid);
    void onStopVideoPlay(int pic, int uid);
    void onKvSync(int opId, int key, byte[] data);
    void onKvOperation(int opId, int key, byte[] data);
    void onReplayFinished();
    void onReplayRead(int duration);
    void onReplaySeek(int result);
    void onAudioNoPermission();
    void onReplayReading(int percent);
    void onReplayPlaying(int position);
    void onReplaySeeking(int target);
    /**
     * The only connection event that carries role, permissions, mode and state together with the
     * result.
     */
    void onRoomConnect(int result, int role, int perms, int mode, int state);
    /**
     * The progress values are delivered raw; no caller shown here scales them.
     */
    void onBlobDataProgress(int type, int id, int token, int progress, int estimateLen);
    void onVideoState(int recvRate, int sendRate);
    void onRoomState(int roomId, int mode, int state);
    void onRefresh();
}
