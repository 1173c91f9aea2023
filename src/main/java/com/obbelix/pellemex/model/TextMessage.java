/*
 * Message type 1 whose body carries the sender uid and the text msg.
 */
package com.obbelix.pellemex.model;

public class TextMessage extends BaseMessage {
    public String msg;
    public int uid;

    @Override
    public int getType() {
        return 1;
    }

    @Override
    protected void writeBody(com.google.gson.JsonObject json) {
        json.addProperty("uid", uid);
        json.addProperty("msg", msg);
    }
}
