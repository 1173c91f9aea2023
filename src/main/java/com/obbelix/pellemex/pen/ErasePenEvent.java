/*
 * Erase message of type 12 whose body is one 8-byte timestamp. It uses the byte order the caller
 * sets on the buffer, which MessageCodec makes little-endian.
 */
package com.obbelix.pellemex.pen;

import java.nio.ByteBuffer;

/**
 * 橡皮擦事件
 */
public class ErasePenEvent extends PenMessage {

    public long timestamp;

    @Override
    public int getType() {
        return 12;
    }

    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    protected void writeBody(ByteBuffer dst) {
        dst.putLong(timestamp);
    }

    private void readPayload(ByteBuffer src) {
        this.timestamp = src.getLong();
    }

    @Override
    protected void readBody(int version, ByteBuffer src) throws Exception {
        // Only version 0 is rejected. Any version from 1 up is read with the same 8-byte layout.
        if (version < 1) {
            throw new Exception("unknown version: " + version + ", msg type: ErasePenEvent");
        }
        readPayload(src);
    }
}
