/*
 * Point message of type 65280 whose body is a 16-bit page followed by x, y and pressure as 32-bit
 * ints, 14 bytes in all. PenEventHandler creates it for stroke start and end markers.
 */
package com.obbelix.pellemex.pen;

import java.nio.ByteBuffer;

/**
 * 笔所有点消息。
 */
public class PenPointMessage extends PenMessage {

    public int x, y, pressure;

    /**
     * 页码
     */
    public int page;

    public PenPointMessage() {
    }

    @Override
    public int getType() {
        return 65280;
    }

    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    protected void writeBody(ByteBuffer dst) {
        dst.putShort((short) page);
        dst.putInt(x);
        dst.putInt(y);
        dst.putInt(pressure);
    }

    private void readPayload(ByteBuffer src) {
        // page is read as a signed short, so stored values above 32767 come back negative.
        this.page = src.getShort();
        this.x = src.getInt();
        this.y = src.getInt();
        this.pressure = src.getInt();
    }

    @Override
    protected void readBody(int version, ByteBuffer src) {
        // Only version 1 is read. Any other version consumes nothing and leaves the fields as they
        // were.
        switch (version) {
            case 1:
                readPayload(src);
                break;
            default:
                break;
        }
    }
}
