/*
 * Message type 2 whose body carries a single uid.
 */
package com.obbelix.pellemex.model;

public class UidMessage extends BaseMessage {
    public int uid;

    @Override
    public int getType() {
        return 2;
    }

    @Override
    protected void writeBody(com.google.gson.JsonObject json) {
        json.addProperty("uid", uid);
    }
}
