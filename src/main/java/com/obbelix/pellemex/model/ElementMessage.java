/*
 * Message type 30 for an element event on a courseware item, where flag selects the kind;
 * writeBody adds nothing.
 */
package com.obbelix.pellemex.model;

// 点赞和大奖杯消息
public class ElementMessage extends BaseMessage {
    public int cw_id;
    public int value;
    public String element_id;
    public int flag;    //点赞 : flag = 0   大奖杯 :  flag = 1

    @Override
    public int getType() {
        return 30;
    }

    @Override
    protected void writeBody(com.google.gson.JsonObject json) {
    }
}
