/*
 * Message type 21 whose readBody sets number from the body's "number" member; it throws if that
 * member is absent, since get then returns null.
 */
package com.obbelix.pellemex.model;

public class NumberMessage extends BaseMessage{
    private int number;

    @Override
    public int getType() {
        return 21;
    }

    @Override
    protected void writeBody(com.google.gson.JsonObject json) {
    }

    @Override
    protected void readBody(com.google.gson.JsonObject json) {
        setNumber(json.get("number").getAsInt());
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }
}
