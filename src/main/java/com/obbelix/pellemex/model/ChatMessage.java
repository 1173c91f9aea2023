/*
 * Holds one chat line for display: the sender's uid, name and text, whether the current user sent
 * it, and the sender's role. Values are set once in the constructor and only read afterwards.
 */
package com.obbelix.pellemex.model;

public class ChatMessage {
    private int uid;
    private String msg = null;
    private String name = null;
    private boolean beSelf;
    private int identity;   //角色： 0.学生，1.老师


    public ChatMessage(int uid, String msg, String name, boolean beSelf, int identity) {
        this.uid = uid;
        this.msg = msg;
        this.name = name;
        this.beSelf = beSelf;
        this.identity = identity;
    }

    public String getMsg() {
        return msg;
    }

    public String getName() {
        return name;
    }

    public boolean isBeSelf() {
        return beSelf;
    }

    public int getIdentity() {
        return identity;
    }
}
