/*
 * Message type 11 whose writeBody adds nothing to the body.
 */
package com.obbelix.pellemex.model;

public class HeartbeatMessage extends BaseMessage {
    @Override
    public int getType() {
        return 11;
    }

    @Override
    protected void writeBody(com.google.gson.JsonObject json) {
    }
}
