/*
 * Fills public fields from a course JSON object: teacher_uid is always required and course_name
 * defaults to an empty string. When replay_file is absent, optString returns null here, so uid,
 * room_id, course_id, conn_param and nick_name are required too, and a missing or mistyped one
 * throws JSONException.
 */
package com.obbelix.pellemex;

import org.json.JSONException;
import org.json.JSONObject;

public class CourseInfo {
	public String courseName;
	public int teacherUid;
	public String replayFile;
	public int uid;
	public int roomId;
	public String nickName;
	public String courseId;
	public String connParam;

	public CourseInfo(JSONObject jsonObject) throws JSONException {
		parseJson(jsonObject);
	}

	public void parseJson(JSONObject jsonObject) throws JSONException {
		replayFile = jsonObject.optString("replay_file", null);
		courseName = jsonObject.optString("course_name","");
		teacherUid = jsonObject.getInt("teacher_uid");
		if (replayFile == null) {
			uid = jsonObject.getInt("uid");
			roomId = jsonObject.getInt("room_id");
			courseId = jsonObject.getString("course_id");
			connParam = jsonObject.getString("conn_param");
			nickName = jsonObject.getString("nick_name");
		}
	}
}
