/*
 * Pointer message of type 1, registered in MessageCodec, whose 10-byte body is a 16-bit page
 * followed by x and y as 32-bit ints.
 */
package com.obbelix.pellemex.pen;

import java.nio.ByteBuffer;

/**
 * 点表示事件
 */
public class PointerPenEvent extends PenMessage {

    public int page, x, y;

    @Override
    public int getType() {
        return 1;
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
    }

    private void readPayload(ByteBuffer src) {
        page = src.getShort();
        x = src.getInt();
        y = src.getInt();
    }

    @Override
    protected void readBody(int version, ByteBuffer src) throws Exception {
        // Version 0 is rejected. Every higher version is read with the version 1 layout, and page
        // comes back signed from the short.
        if (version < 1) {
            throw new Exception("unknown version: " + version + ", msg type: PointerPenEvent");
        }
        readPayload(src);
    }
}
