package com.obbelix.rtc.pellemex;

/**
 * Events raised by the streaming layer; parameter meanings are not fixed by this interface, and
 * ForwardingStreamCallback renames several of them.
 */
public interface StreamCallback {
    void onStart();
    void onStop(int result);
    void onPause();
    void onReset();
    void onQuality(int quality);
    void onResume();
    void onEnd();
    void onSubtitlePacket(int channel, int type, int length, byte[] data);
    void onMetaPacket(int channel, int type, int length, byte[] data);
    void onErrorPacket(int arg1, int arg2, int arg3, byte[] data);
    void onDataPacket(int length, byte[] data);
    void onAudioPacket(int channel, int length, byte[] data);
    void onVideoPacket(int channel, int length, int extra, byte[] data);
    void onScreenPacket(int channel, int length, int extra, byte[] data);
    void onMessage(String string);
    void onWarning(String message);
    void onError(int errno);
    void onProgress(int percentage);
    void onBegin();
    void onFinish();
    void onPosition(int location, int position);
    void onIds(int[] ids);
    void onResize(int width, int height);
    void onCode(int code);
    void onMode(int mode);
    void onVolume(int volume);
    void onLatency(int kind, int latency);
    void onBitrate(int fmt, int bitrate);
    void onExtraData(int arg1, int size, byte[] data);
    void onSideData(int index, int size, byte[] data);
    void onConnect();
    void onConnectResult(int success);
    void onClose(int code);
    void onDisconnect();
    void onDisconnectReason(int reason);
    void onTimeout(int reason);
    void onRetry(int retry);
    void onRegionChanged(int x, int y, int right, int bottom, int scale);
    void onCropChanged(int x, int y, int width, int height, int isCropping);
    void onErrorDetail(int arg1, int arg2);
    void onStatus(int status, int arg1, int arg2);
    void onRefresh();
}
