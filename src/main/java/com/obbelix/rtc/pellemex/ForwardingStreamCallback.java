package com.obbelix.rtc.pellemex;

/**
 * Forwards every StreamCallback event to the delegate; events are silently dropped while no
 * delegate is set.
 */
public class ForwardingStreamCallback implements StreamCallback {

    private StreamCallback delegate;

    @Override
    public void onRegionChanged(int x, int y, int width, int height, int zoom) {
        if (delegate != null) {
            delegate.onRegionChanged(x, y, width, height, zoom);
        }
    }

    @Override
    public void onStart() {
        if (delegate != null) {
            delegate.onStart();
        }
    }

    @Override
    public void onStop(int type) {
        if (delegate != null) {
            delegate.onStop(type);
        }
    }

    @Override
    public void onVideoPacket(int fmt, int arg, int flag, byte[] data) {
        if (delegate != null) {
            delegate.onVideoPacket(fmt, arg, flag, data);
        }
    }

    @Override
    public void onScreenPacket(int fmt, int arg, int flag, byte[] data) {
        if (delegate != null) {
            delegate.onScreenPacket(fmt, arg, flag, data);
        }
    }

    @Override
    public void onPause() {
        if (delegate != null) {
            delegate.onPause();
        }
    }

    @Override
    public void onResume() {
        if (delegate != null) {
            delegate.onResume();
        }
    }

    @Override
    public void onMode(int mode) {
        if (delegate != null) {
            delegate.onMode(mode);
        }
    }

    @Override
    public void onVolume(int volume) {
        if (delegate != null) {
            delegate.onVolume(volume);
        }
    }

    @Override
    public void onIds(int[] ids) {
        if (delegate != null) {
            delegate.onIds(ids);
        }
    }

    @Override
    public void onSubtitlePacket(int type, int arg, int length, byte[] data) {
        if (delegate != null) {
            delegate.onSubtitlePacket(type, arg, length, data);
        }
    }

    @Override
    public void onMetaPacket(int fmt, int arg, int length, byte[] data) {
        if (delegate != null) {
            delegate.onMetaPacket(fmt, arg, length, data);
        }
    }

    @Override
    public void onErrorPacket(int arg1, int arg2, int arg3, byte[] data) {
        if (delegate != null) {
            delegate.onErrorPacket(arg1, arg2, arg3, data);
        }
    }

    @Override
    public void onCropChanged(int x, int y, int width, int height, int zoom) {
        if (delegate != null) {
            delegate.onCropChanged(x, y, width, height, zoom);
        }
    }

    @Override
    public void onStatus(int status, int value, int secondaryValue) {
        if (delegate != null) {
            delegate.onStatus(status, value, secondaryValue);
        }
    }

    @Override
    public void onPosition(int x, int y) {
        if (delegate != null) {
            delegate.onPosition(x, y);
        }
    }

    @Override
    public void onReset() {
        if (delegate != null) {
            delegate.onReset();
        }
    }

    @Override
    public void onQuality(int mode) {
        if (delegate != null) {
            delegate.onQuality(mode);
        }
    }

    @Override
    public void onFinish() {
        if (delegate != null) {
            delegate.onFinish();
        }
    }

    @Override
    public void onDataPacket(int length, byte[] data) {
        if (delegate != null) {
            delegate.onDataPacket(length, data);
        }
    }

    @Override
    public void onAudioPacket(int fmt, int length, byte[] data) {
        if (delegate != null) {
            delegate.onAudioPacket(fmt, length, data);
        }
    }

    @Override
    public void onMessage(String message) {
        if (delegate != null) {
            delegate.onMessage(message);
        }
    }

    @Override
    public void onWarning(String message) {
        if (delegate != null) {
            delegate.onWarning(message);
        }
    }

    @Override
    public void onError(int errno) {
        if (delegate != null) {
            delegate.onError(errno);
        }
    }

    @Override
    public void onProgress(int percentage) {
        if (delegate != null) {
            delegate.onProgress(percentage);
        }
    }

    @Override
    public void onBegin() {
        if (delegate != null) {
            delegate.onBegin();
        }
    }

    @Override
    public void onResize(int width, int height) {
        if (delegate != null) {
            delegate.onResize(width, height);
        }
    }

    @Override
    public void onCode(int code) {
        if (delegate != null) {
            delegate.onCode(code);
        }
    }

    @Override
    public void onLatency(int kind, int latency) {
        if (delegate != null) {
            delegate.onLatency(kind, latency);
        }
    }

    @Override
    public void onBitrate(int fmt, int bitrate) {
        if (delegate != null) {
            delegate.onBitrate(fmt, bitrate);
        }
    }

    @Override
    public void onErrorDetail(int errno, int detail) {
        if (delegate != null) {
            delegate.onErrorDetail(errno, detail);
        }
    }

    @Override
    public void onSideData(int index, int type, byte[] data) {
        if (delegate != null) {
            delegate.onSideData(index, type, data);
        }
    }

    @Override
    public void onExtraData(int arg1, int arg2, byte[] data) {
        if (delegate != null) {
            delegate.onExtraData(arg1, arg2, data);
        }
    }

    @Override
    public void onEnd() {
        if (delegate != null) {
            delegate.onEnd();
        }
    }

    @Override
    public void onConnectResult(int result) {
        if (delegate != null) {
            delegate.onConnectResult(result);
        }
    }

    @Override
    public void onDisconnectReason(int reason) {
        if (delegate != null) {
            delegate.onDisconnectReason(reason);
        }
    }

    @Override
    public void onTimeout(int type) {
        if (delegate != null) {
            delegate.onTimeout(type);
        }
    }

    @Override
    public void onRetry(int times) {
        if (delegate != null) {
            delegate.onRetry(times);
        }
    }

    @Override
    public void onClose(int code) {
        if (delegate != null) {
            delegate.onClose(code);
        }
    }

    @Override
    public void onConnect() {
        if (delegate != null) {
            delegate.onConnect();
        }
    }

    @Override
    public void onDisconnect() {
        if (delegate != null) {
            delegate.onDisconnect();
        }
    }

    @Override
    public void onRefresh() {
        if (delegate != null) {
            delegate.onRefresh();
        }
    }

    /**
     * May be set to null to stop forwarding; replacing it affects only later events.
     */
    public void setDelegate(StreamCallback delegate) {
        this.delegate = delegate;
    }
}
