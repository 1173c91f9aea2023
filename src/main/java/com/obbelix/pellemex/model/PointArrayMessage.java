/*
 * Message type 9 carrying an array of user points with x and y coordinates; writeBody adds nothing
 * to the body.
 */
package com.obbelix.pellemex.model;

public class PointArrayMessage extends BaseMessage {

    @Override
    public int getType() {
        return 9;
    }

    public PointData[] data;

    public static class PointData {
        public int uid; //点的用户id
        public int x;
        public int y;
    }

    @Override
    protected void writeBody(com.google.gson.JsonObject json) {
    }
}
