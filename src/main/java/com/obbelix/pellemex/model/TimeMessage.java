package com.obbelix.pellemex.model;

// ! 学生计时消息
public class TimeMessage extends BaseMessage{
    private int time;

    @Override
    public int getType() {
        return 24;
    }

    @Override
    protected void writeBody(com.google.gson.JsonObject json) {
    }

    /**
     * Throws if "time" is absent, since get is then null.
     */
    @Override
    protected void readBody(com.google.gson.JsonObject json) {
        setTime(json.get("time").getAsInt());
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }
}
