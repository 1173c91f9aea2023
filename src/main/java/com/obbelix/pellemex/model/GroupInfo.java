/*
 * Holds a group's id and name with a course time; the two-argument constructor sets courseTime to
 * 0. All three values are fixed after construction.
 */
package com.obbelix.pellemex.model;

public class GroupInfo {
    private int groupId;
    private String groupName;
    private long courseTime;

    public GroupInfo(int groupId, String groupName) {
        this(groupId, groupName, 0);
    }

    public GroupInfo(int groupId, String groupName, long courseTime) {
        this.groupId = groupId;
        this.groupName = groupName;
        this.courseTime = courseTime;
    }

    public int getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public long getCourseTime() {
        return courseTime;
    }
}
