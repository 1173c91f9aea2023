/*
 * Message type 8 whose body carries a single uid, the same shape as type 2.
 */
package com.obbelix.pellemex.model;

public class UserIdMessage extends BaseMessage {
    public int uid;

    @Override
    public int getType() {
        return 8;
    }

    @Override
    protected void writeBody(com.google.gson.JsonObject json) {
        json.addProperty("uid", uid);
    }
}
