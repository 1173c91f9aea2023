/*
 * Message type 20 whose readBody copies the body's "type" member into a private field exposed as
 * getState and setState. That field has nothing to do with getType, which returns 20.
 */
package com.obbelix.pellemex.model;

// ! 未上课老师状态消息
public class StateMessage extends BaseMessage{
    private int type;

    @Override
    public int getType() {
        return 20;
    }

    @Override
    protected void writeBody(com.google.gson.JsonObject json) {
    }

    @Override
    protected void readBody(com.google.gson.JsonObject json) {
        setState(json.get("type").getAsInt());
    }

    public int getState() {
        return type;
    }

    public void setState(int type) {
        this.type = type;
    }
}
