/*
 * Base type for pen messages. Subclasses supply a type and version for the header and read or
 * write their own body, while MessageCodec fills length on decode and reads it on encode.
 */
package com.obbelix.pellemex.pen;

import java.nio.ByteBuffer;

public abstract class PenMessage {
    public int length;
    public int sequence;

    public abstract int getType();

    public abstract int getVersion();

    protected abstract void writeBody(ByteBuffer dst);

    protected abstract void readBody(int version, ByteBuffer src) throws Exception;

    @SuppressWarnings("unchecked")
    public <T> T asType(Class<T> clazz) {
        // Returns null rather than throwing when the message is not of the requested class, for
        // example an ErasePenEvent asked for as a WritingPenEvent.
        if (!clazz.isInstance(this)) {
            return null;
        }

        return (T) this;
    }

}
