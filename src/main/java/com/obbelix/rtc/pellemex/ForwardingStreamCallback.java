/*
 * Passes every StreamCallback event unchanged to a replaceable delegate, so callers can register
 * one fixed callback object and swap the receiver behind it with setDelegate. Each override checks
 * the delegate for null first and does nothing when none is set, so events raised before
 * setDelegate, or after it is cleared, are dropped rather than queued or replayed. Arguments,
 * arrays and strings included, go through as the same references, with no copying, filtering,
 * reordering or thread switching at this layer.
 */
package com.obbelix.rtc.pellemex;

public class ForwardingStreamCallback implements StreamCallback {

    /**
     * Receiver of all forwarded events; it starts as null, which turns every callback into a no-op
     * until setDelegate supplies one.
     */
    private StreamCallback delegate;

    @Override
    public void onRoomConnect(int result, int role, int perms, int mode, int state) {
        if (delegate != null) {
            delegate.onRoomConnect(result, role, perms, mode, state);
        }
    }

    @Override
    public void onRoomDisconnect() {
        if (delegate != null) {
            delegate.onRoomDisconnect();
        }
    }

    @Override
    public void onRoomReconnect(int result) {
        if (delegate != null) {
            delegate.onRoomReconnect(result);
        }
    }

    @Override
    public void onAddUser(int uid, int perms, int role, byte[] info) {
        if (delegate != null) {
            delegate.onAddUser(uid, perms, role, info);
        }
    }

    @Override
    public void onDelUser(int uid, int perms, int role, byte[] info) {
        if (delegate != null) {
            delegate.onDelUser(uid, perms, role, info);
        }
    }

    @Override
    public void onOpenLocalMic() {
        if (delegate != null) {
            delegate.onOpenLocalMic();
        }
    }

    @Override
    public void onCloseLocalMic() {
        if (delegate != null) {
            delegate.onCloseLocalMic();
        }
    }

    @Override
    public void onOpenRemoteMic(int uid) {
        if (delegate != null) {
            delegate.onOpenRemoteMic(uid);
        }
    }

    @Override
    public void onCloseRemoteMic(int uid) {
        if (delegate != null) {
            delegate.onCloseRemoteMic(uid);
        }
    }

    @Override
    public void onMicQueue(int[] uids) {
        if (delegate != null) {
            delegate.onMicQueue(uids);
        }
    }

    @Override
    public void onCtrlMessage(int from, int len, int pri, byte[] data) {
        if (delegate != null) {
            delegate.onCtrlMessage(from, len, pri, data);
        }
    }

    @Override
    public void onChatMessage(int from, int len, int pri, byte[] data) {
        if (delegate != null) {
            delegate.onChatMessage(from, len, pri, data);
        }
    }

    @Override
    public void onBlobData(int sendId, int recvId, int token, byte[] body) {
        if (delegate != null) {
            delegate.onBlobData(sendId, recvId, token, body);
        }
    }

    @Override
    public void onBlobDataProgress(int type, int id, int token, int progress, int estimateLen) {
        if (delegate != null) {
            delegate.onBlobDataProgress(type, id, token, progress, estimateLen);
        }
    }

    @Override
    public void onRoomState(int roomId, int mode, int state) {
        if (delegate != null) {
            delegate.onRoomState(roomId, mode, state);
        }
    }

    @Override
    public void onUserState(int uid, int perms) {
        if (delegate != null) {
            delegate.onUserState(uid, perms);
        }
    }

    @Override
    public void onKickout() {
        if (delegate != null) {
            delegate.onKickout();
        }
    }

    @Override
    public void onRoomError(int code) {
        if (delegate != null) {
            delegate.onRoomError(code);
        }
    }

    @Override
    public void onRoomLocked() {
        if (delegate != null) {
            delegate.onRoomLocked();
        }
    }

    @Override
    public void onGraphData(int uid, byte[] data) {
        if (delegate != null) {
            delegate.onGraphData(uid, data);
        }
    }

    @Override
    public void onGraphSyncData(int step, int uid, byte[] data) {
        if (delegate != null) {
            delegate.onGraphSyncData(step, uid, data);
        }
    }

    @Override
    public void onStateReport(String stateInfo) {
        if (delegate != null) {
            delegate.onStateReport(stateInfo);
        }
    }

    @Override
    public void onStateInfo(String stateInfo) {
        if (delegate != null) {
            delegate.onStateInfo(stateInfo);
        }
    }

    @Override
    public void onVideoConnect(int result) {
        if (delegate != null) {
            delegate.onVideoConnect(result);
        }
    }

    @Override
    public void onVideoError(int result) {
        if (delegate != null) {
            delegate.onVideoError(result);
        }
    }

    @Override
    public void onVideoDisconnect() {
        if (delegate != null) {
            delegate.onVideoDisconnect();
        }
    }

    @Override
    public void onStartVideoRecord(int pic, int result) {
        if (delegate != null) {
            delegate.onStartVideoRecord(pic, result);
        }
    }

    @Override
    public void onStopVideoRecord(int pic) {
        if (delegate != null) {
            delegate.onStopVideoRecord(pic);
        }
    }

    @Override
    public void onStartVideoPlay(int pic, int uid) {
        if (delegate != null) {
            delegate.onStartVideoPlay(pic, uid);
        }
    }

    @Override
    public void onStopVideoPlay(int pic, int uid) {
        if (delegate != null) {
            delegate.onStopVideoPlay(pic, uid);
        }
    }

    @Override
    public void onVideoState(int recvRate, int sendRate) {
        if (delegate != null) {
            delegate.onVideoState(recvRate, sendRate);
        }
    }

    @Override
    public void onKvOperation(int opId, int key, byte[] data) {
        if (delegate != null) {
            delegate.onKvOperation(opId, key, data);
        }
    }

    @Override
    public void onKvSync(int opId, int key, byte[] data) {
        if (delegate != null) {
            delegate.onKvSync(opId, key, data);
        }
    }

    @Override
    public void onClassOver() {
        if (delegate != null) {
            delegate.onClassOver();
        }
    }

    @Override
    public void onReplayRead(int duration) {
        if (delegate != null) {
            delegate.onReplayRead(duration);
        }
    }

    @Override
    public void onReplayReading(int percent) {
        if (delegate != null) {
            delegate.onReplayReading(percent);
        }
    }

    @Override
    public void onReplayPlaying(int position) {
        if (delegate != null) {
            delegate.onReplayPlaying(position);
        }
    }

    @Override
    public void onReplaySeeking(int target) {
        if (delegate != null) {
            delegate.onReplaySeeking(target);
        }
    }

    @Override
    public void onReplaySeek(int result) {
        if (delegate != null) {
            delegate.onReplaySeek(result);
        }
    }

    @Override
    public void onReplayFinished() {
        if (delegate != null) {
            delegate.onReplayFinished();
        }
    }

    @Override
    public void onAudioNoPermission() {
        if (delegate != null) {
            delegate.onAudioNoPermission();
        }
    }

    @Override
    public void onRefresh() {
        if (delegate != null) {
            delegate.onRefresh();
        }
    }

    /**
     * Replaces the receiver for all later events, and null stops forwarding. Nothing already
     * delivered to the previous delegate is undone, and no earlier event is replayed to the new
     * one.
     */
    public void setDelegate(StreamCallback delegate) {
        this.delegate = delegate;
    }
}
