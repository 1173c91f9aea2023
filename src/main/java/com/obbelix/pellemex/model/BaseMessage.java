/*
 * Base for the protocol messages: each subclass gives a type code and writes its JSON body, and
 * may read extra body fields.
 */
package com.obbelix.pellemex.model;

public abstract class BaseMessage {
    protected abstract void writeBody(com.google.gson.JsonObject json);

    protected void readBody(com.google.gson.JsonObject json) {
    }

    public abstract int getType();

    public <T> T cast(Class<T> clazz) {
        if (!clazz.isInstance(this)) {
            return null;
        }

        return (T)this;
    }
}
