/*
 * Message type 22 carrying uid and student: writeBody writes both and readBody reads them back.
 * StudentAckMessage inherits this under a different code.
 */
package com.obbelix.pellemex.model;

// ! 学生应答消息
public class StudentMessage extends BaseMessage{
    private int uid;
    private int student;

    @Override
    public int getType() {
        return 22;
    }

    @Override
    protected void writeBody(com.google.gson.JsonObject json) {
        json.addProperty("uid", uid);
        json.addProperty("student", student);
    }

    @Override
    protected void readBody(com.google.gson.JsonObject json) {
        // uid is read before anything is set, so a body without uid throws and leaves both fields
        // untouched. An absent student keeps the field's earlier value, which is 0 for a new
        // instance.
        int uid = json.get("uid").getAsInt();
        // student字段可能不存在
        com.google.gson.JsonElement studentEl = json.get("student");
        if (studentEl != null) {
            setStudent(studentEl.getAsInt());
        }
        setUid(uid);
    }


    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public int getStudent() {
        return student;
    }

    public void setStudent(int student) {
        this.student = student;
    }
}
