/*
 * Holds one course's details as handed to the constructor: ids, creator and host, time and
 * duration, name, mode, codes, photo and recording data. Only flag can change after construction;
 * every other field keeps the constructor's value.
 */
package com.obbelix.pellemex.model;

public class CourseInfo {
    private String courseId;
    private int roomId, hostUid, flag, kind;
    private String hostName,invitationCode,mainmate,teacherPhoto,recordurl;
    /**
     * courseTime and recordDuration are long, while duration is an int.
     */
    private long courseTime,recordDuration;
    private int duration,groupId,classMode;
    private String courseName,createName,createUid,createPhone;

    /**
     * Arguments follow a different order from the field declarations, starting with kind. Several
     * neighbouring parameters share a type, such as createUid, createPhone and createName, or flag
     * and classMode, so swapping two still compiles and stores the values in the wrong fields.
     */
    public CourseInfo(int kind, String courseId,int roomId,String createUid,String createPhone,
                      String createName, int hostUid, String hostName, long
            courseTime, int duration,String courseName,int flag,int classMode,String mainmate,String invitationCode,
                      String teacherPhoto,int groupId,String recordurl,long recordDuration) {
        this.kind = kind;
        this.courseId = courseId;
        this.roomId = roomId;
        this.createUid = createUid;
        this.createPhone = createPhone;
        this.createName = createName;
        this.hostUid = hostUid;
        this.hostName = hostName;
        this.courseTime = courseTime;
        this.duration = duration;
        this.courseName = courseName;
        this.flag = flag;
        this.classMode = classMode;
        this.mainmate = mainmate;
        this.invitationCode = invitationCode;
        this.groupId = groupId;
        this.teacherPhoto = teacherPhoto;
        this.recordurl = recordurl;
        this.recordDuration = recordDuration;
    }

    public String getCourseId() {
        return courseId;
    }

    public int getRoomId() {
        return roomId;
    }

    public int getHostUid() {
        return hostUid;
    }

    public String getHostName() {
        return hostName;
    }

    public long getCourseTime() {
        return courseTime;
    }

    public int getDuration() {
        return duration;
    }

    public String getCourseName() {
        return courseName;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public String getInvitationCode() {
        return invitationCode;
    }

    public String getMainmate() {
        return mainmate;
    }

    public int getGroupId() {
        return groupId;
    }

    public String getTeacherPhoto() {
        return teacherPhoto;
    }

    public String getRecordurl() {
        return recordurl;
    }

    public long getRecordDuration() {
        return recordDuration;
    }


}
