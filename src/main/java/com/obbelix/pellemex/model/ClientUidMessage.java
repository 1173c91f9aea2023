/*
 * Message type 7 whose body carries only uid, which stays 0 unless the caller sets it.
 */
package com.obbelix.pellemex.model;

// ! 只用于客户端发送,在客户端标识用户的uid
public class ClientUidMessage extends BaseMessage {
    public int uid = 0;

    @Override
    public int getType() {
        return 7;
    }

    @Override
    protected void writeBody(com.google.gson.JsonObject json) {
        json.addProperty("uid", uid);
    }
}
