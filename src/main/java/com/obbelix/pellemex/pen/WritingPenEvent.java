/*
 * Writing-segment message of type 11 carrying pen type, page, flag, a 32-bit timestamp and two
 * endpoints, plus line width and brush size from version 2. It always writes the 26-byte version 2
 * layout, while reading accepts both the 24-byte version 1 body and the longer one.
 * PenEventHandler fills the endpoints and flag and puts the stroke number in timestamp.
 */
package com.obbelix.pellemex.pen;

import java.nio.ByteBuffer;

/**
 * 书写事件
 */
public class WritingPenEvent extends PenMessage {

    public short page;

    public int x1, y1, x2, y2;

    /** 笔类型 */
    public byte penType;
    /** 操作状态 */
    public byte flag;
    public int timestamp;

    public int lineWidth = 0;

    public int brushSize = 0;

    public boolean dirty = false;

    private static final int[] colorPalette = new int[]{
            0, -59111, -16569375, -13421773, -10968828, -3008548
    };

    public static int colorOf(int index) {
        // Indexes outside 0 to 5 fall back to 0xff333333, which equals the entry at index 3.
        if (index < 0 || index >= colorPalette.length) return 0xff333333;
        return colorPalette[index];
    }

    public WritingPenEvent() {
    }

    @Override
    public String toString() {
        return String.format("page: %d, x1: %d, y1: %d, x2: %d, y2: %d",
                this.page, this.x1, this.y1, this.x2, this.y2);
    }

    @Override
    public int getType() {
        return 11;
    }

    @Override
    public int getVersion() {
        return 2;
    }

    @Override
    protected void writeBody(ByteBuffer dst) {
        dst.put(penType);
        dst.putShort(page);
        dst.put(flag);
        dst.putInt(timestamp);
        dst.putInt(x1);
        dst.putInt(y1);
        dst.putInt(x2);
        dst.putInt(y2);
        // Widths are cut to one byte: 200 is written as -56 and read back as 200 through the 0xff
        // mask, while 300 comes back as 44.
        dst.put((byte) lineWidth);
        dst.put((byte) brushSize);
    }

    private void readBaseFields(ByteBuffer src) {
        penType = src.get();
        page = src.getShort();
        flag = src.get();
        timestamp = src.getInt();
        x1 = src.getInt();
        y1 = src.getInt();
        x2 = src.getInt();
        y2 = src.getInt();
    }

    private void readExtendedFields(ByteBuffer src) {
        readBaseFields(src);
        lineWidth = src.get() & 0xff;
        brushSize = src.get() & 0xff;
    }

    @Override
    protected void readBody(int version, ByteBuffer src) throws Exception {
        // Version 1 leaves lineWidth and brushSize untouched. Versions 2 and up read both extra
        // bytes, and version 0 throws.
        if (version == 1) {
            this.readBaseFields(src);
        } else if (version >= 2) {
            this.readExtendedFields(src);
        } else {
            throw new Exception("unknown version: " + version + ", msg type: WritingPenEvent");
        }
    }

}
