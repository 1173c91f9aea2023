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
    protected void writeBody(com.google.a.m json) {
        json.a("uid", uid);
        json.a("student", student);
    }

    /**
     * uid is required; when "student" is missing, the earlier value stays, 0 by default.
     */
    @Override
    protected void readBody(com.google.a.m json) {
        int uid = json.a("uid").e();
        // student字段可能不存在
        com.google.a.j studentEl = json.a("student");
        if (studentEl != null) {
            setStudent(studentEl.e());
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
