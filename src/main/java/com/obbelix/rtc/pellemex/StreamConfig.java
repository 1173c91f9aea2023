/*
 * Mutable encoder and render settings, defaulting to software coding with the beauty filter on.
 */
package com.obbelix.rtc.pellemex;

public class StreamConfig {
    public int encodeMode = 2;
    public boolean hardEncode = false;
    public boolean hardDecode = false;
    public int encodeCodec = 0;
    public boolean enableBeauty = true;
    public int openglIntensity = 80;
    public int openglFlag = 5;
}
