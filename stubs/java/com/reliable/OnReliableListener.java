// Stand-in for the closed messaging SDK's listener interface (com.reliable): the callbacks that
// YkService implements, raised by the ReliableApi stand-in beside this file.
package com.reliable;

public interface OnReliableListener {
    /** 0 once the channel is connected, before anything is sent on it. */
    void onConnectNotify(int result);

    void onDisconnectNotify();

    /** The channel came back after a loss; code 0 on success. */
    void onReconnectNotify(int code);

    /** 1: the channel is lost and needs a reconnect; 2: the account logged in elsewhere. */
    void onError(int code);

    void onMessage(int msgid, byte[] body);

    /** Polled for the heartbeat body. */
    byte[] getClientStatus();
}
