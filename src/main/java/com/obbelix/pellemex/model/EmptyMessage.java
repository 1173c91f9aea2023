/*
 * Message type 6 whose body writeBody leaves empty.
 */
package com.obbelix.pellemex.model;

public class EmptyMessage extends BaseMessage {
    @Override
    public int getType() {
        return 6;
    }

    @Override
    protected void writeBody(com.google.gson.JsonObject json) {
    }
}
