package com.obbelix.rtc.pellemex;

/**
 * Defaults used when a stream is configured without overrides.
 */
public class StreamConfig {
    public int codecType = 2;
    public boolean mirror = false;
    public boolean lowLatency = false;
    public int rotation = 0;
    public boolean autoReconnect = true;
    public int quality = 80;
    public int maxRetries = 5;
}
