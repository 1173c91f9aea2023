/*
 * Checks MessageCodec's binary form of pen events: encode writes an event into a ByteBuffer and
 * advances its position, and decode reads a buffer back into the event subclass named by its first
 * byte. Multi-byte fields are little-endian and signed, and the layout of a writing event depends
 * on its second byte.
 */
package com.obbelix.pellemex.pen;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class MessageCodecTest {

    @Test
    public void writingEventIsEncodedLittleEndianWithTheCoursewareIdInTheLengthField() throws Exception {
        WritingPenEvent stroke = new WritingPenEvent();
        stroke.length = 0x0102;
        stroke.penType = 1;
        stroke.page = 3;
        stroke.flag = 4;
        stroke.timestamp = 0x0A0B0C0D;
        stroke.x1 = 19200;
        stroke.y1 = -1;
        stroke.x2 = 5;
        stroke.y2 = 6;
        stroke.lineWidth = 200;
        stroke.brushSize = 7;
        ByteBuffer buf = ByteBuffer.allocate(50);
        MessageCodec.encode(stroke, buf);

        // encode advances the buffer's position, so only the bytes before it form the message.
        byte[] wire = Arrays.copyOf(buf.array(), buf.position());
        // Traced: length 0x0102 as 02 01, page 3 as two bytes 3 0, timestamp 0x0A0B0C0D as 0D 0C
        // 0B 0A, x1 19200 = 0x4B00 as 00 4B 00 00, y1 -1 as four 0xFF bytes, then line width 200
        // and brush size 7 as one byte each, thirty bytes in all.
        assertArrayEquals(new byte[]{11, 2, 0x02, 0x01, 1, 3, 0, 4, 0x0D, 0x0C, 0x0B, 0x0A,
                0x00, 0x4B, 0, 0, -1, -1, -1, -1, 5, 0, 0, 0, 6, 0, 0, 0, (byte) 200, 7}, wire);

        WritingPenEvent back = MessageCodec.decode(ByteBuffer.wrap(wire)).asType(WritingPenEvent.class);
        assertEquals(0x0102, back.length);
        assertEquals(3, back.page);
        assertEquals(-1, back.y1);
        assertEquals(200, back.lineWidth);
        assertEquals(7, back.brushSize);
    }

    @Test
    public void versionOneWritingBodyHasNoWidths() throws Exception {
        // With 1 as the second byte, the body ends after y2 at the four bytes holding 4; the two
        // 99s after it are not read, so lineWidth stays 0.
        byte[] wire = {11, 1, 1, 0, 0, 2, 0, 5, 9, 0, 0, 0, 1, 0, 0, 0, 2, 0, 0, 0, 3, 0, 0, 0, 4, 0, 0, 0, 99, 99};
        WritingPenEvent ev = (WritingPenEvent) MessageCodec.decode(ByteBuffer.wrap(wire));
        assertEquals(2, ev.page);
        assertEquals(5, ev.flag);
        assertEquals(9, ev.timestamp);
        assertEquals(4, ev.y2);
        assertEquals(0, ev.lineWidth);
    }

    @Test
    public void eraseAndPointerEventsRoundTrip() throws Exception {
        ErasePenEvent erase = new ErasePenEvent();
        erase.timestamp = (77L << 32) | 1234;
        ByteBuffer buf = ByteBuffer.allocate(50);
        MessageCodec.encode(erase, buf);
        // Twelve bytes for an event that carries a long timestamp.
        assertEquals(12, buf.position());
        // flip sets the limit to the written length and rewinds, where the other cases use wrap on
        // a finished array.
        buf.flip();
        assertEquals(erase.timestamp, ((ErasePenEvent) MessageCodec.decode(buf)).timestamp);

        // Page is FF FF, and x and y are FE FF FF FF each; these decode as -1 and -2, so signs are
        // kept.
        PointerPenEvent pointer = (PointerPenEvent) MessageCodec.decode(ByteBuffer.wrap(
                new byte[]{1, 1, 0, 0, -1, -1, -2, -1, -1, -1, -2, -1, -1, -1}));
        assertEquals(-1, pointer.page);
        assertEquals(-2, pointer.x);
        assertEquals(-2, pointer.y);
    }

    @Test
    public void unknownTypeAndVersionZeroAreRefused() {
        for (byte[] wire : new byte[][]{{99, 1, 0, 0}, {12, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0}}) {
            try {
                MessageCodec.decode(ByteBuffer.wrap(wire));
                // The first byte is the type, as the failure message reports; catching Exception
                // does not swallow the AssertionError from fail.
                fail("decoded type " + wire[0]);
            } catch (Exception expected) {
            }
        }
    }
}
