/*
 * Frames pen messages as a 4-byte little-endian header (type byte, version byte, 16-bit length)
 * followed by the message's own body, and maps type numbers to message classes. decode reads the
 * header, creates an empty message through the registry, then lets it read its body from the same
 * buffer position. Types 1, 11 and 12 are registered when the class loads. Calling register with
 * an existing type replaces the earlier class.
 */
package com.obbelix.pellemex.pen;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

public class MessageCodec {

    private static Map<Integer, Class<? extends PenMessage>> registry = new HashMap<Integer, Class<? extends PenMessage>>();

    static {
        register(1, PointerPenEvent.class);
        register(11, WritingPenEvent.class);
        register(12, ErasePenEvent.class);
    }

    public static void register(int type, Class<? extends PenMessage> clazz) {
        registry.put(type, clazz);
    }

    public static void encode(PenMessage msg, ByteBuffer dst) {
        dst.order(ByteOrder.LITTLE_ENDIAN);
        dst.put((byte) msg.getType());
        dst.put((byte) msg.getVersion());
        // The length is copied from msg.length, not measured from the body, so callers must set it
        // before encoding. Values above 65535 keep only their low 16 bits.
        dst.putShort((short) msg.length);
        msg.writeBody(dst); //写正文
    }

    public static PenMessage decode(ByteBuffer src) throws Exception {
        src.order(ByteOrder.LITTLE_ENDIAN);
        // Masking turns the signed byte and short into unsigned values; for example, byte 0xFF
        // gives 255 and short 0xFFFF gives 65535.
        int type = src.get() & 0xff;
        int version = src.get() & 0xff;
        int length = src.getShort() & 0xffff;

        PenMessage msg = createMessage(type);
        if (msg == null) {
            throw new Exception("unknow decoder msg type: " + type);
        }
        // The header length is stored on the message but does not limit the body read. Each
        // readBody consumes its own fixed layout.
        msg.length = length;
        msg.readBody(version, src);
        return msg;
    }

    public static PenMessage createMessage(int type) {
        Class<? extends PenMessage> clazz = registry.get(type);
        if (clazz == null) {
            return null;
        }

        try {
            // Needs an accessible no-argument constructor. Any failure falls through to null,
            // which decode reports as an unknown type.
            return clazz.newInstance();
        } catch (Exception e) {
            // 实例化失败时返回 null
        }
        return null;
    }

}
