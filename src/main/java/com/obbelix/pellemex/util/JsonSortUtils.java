/*
 * Sorts course data by course time, both as raw JSON arrays and as model lists. The JSON helpers
 * copy the array's objects into a new list and order it by course_info.course_time.
 * sortCourseLists and reverseCourseLists sort each course list in the map ascending, but order the
 * group list descending or ascending respectively. All sorts except the JSON copies work in place
 * on the lists passed in.
 */
package com.obbelix.pellemex.util;

import com.obbelix.pellemex.model.CourseInfo;
import com.obbelix.pellemex.model.GroupInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonSortUtils {

    /**
     * 按course_info.course_time升序排序
     */
    public static List<JSONObject> sortByCourseTimeAsc(JSONArray jsonArray) throws JSONException {
        List<JSONObject> jsonValues = new ArrayList<JSONObject>();
        for (int i = 0; i < jsonArray.length(); i++) {
            jsonValues.add(jsonArray.getJSONObject(i));
        }
        Collections.sort(jsonValues,
                (o1, o2) -> {
                    // A missing course_info or course_time is caught and leaves 0, so that pair
                    // counts as equal.
                    int result = 0;
                    try {
                        long course_time1 = o1.getJSONObject("course_info").getLong("course_time");
                        long course_time2 = o2.getJSONObject("course_info").getLong("course_time");
                        // Example: times 100 and 200 compare as -1, so 100 comes first.
                        if (course_time1 > course_time2) {
                            result = 1;
                        } else if (course_time1 == course_time2) {
                            result = 0;
                        } else {
                            result = -1;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return result;
                });

        return jsonValues;
    }

    /**
     * 按course_info.course_time降序排序
     */
    public static List<JSONObject> sortByCourseTimeDesc(JSONArray jsonArray) throws JSONException {
        List<JSONObject> jsonValues = new ArrayList<JSONObject>();
        for (int i = 0; i < jsonArray.length(); i++) {
            jsonValues.add(jsonArray.getJSONObject(i));
        }
        Collections.sort(jsonValues,
                (o1, o2) -> {
                    int result = 0;
                    try {
                        long course_time1 = o1.getJSONObject("course_info").getLong("course_time");
                        long course_time2 = o2.getJSONObject("course_info").getLong("course_time");
                        // Inverted test: a smaller time returns 1, so later courses come first.
                        if (course_time1 < course_time2) {
                            result = 1;
                        } else if (course_time1 == course_time2) {
                            result = 0;
                        } else {
                            result = -1;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return result;
                });

        return jsonValues;
    }

    public static void sortCourseLists(List<GroupInfo> groupInfos, HashMap<Integer, List<CourseInfo>> courseInfoMap) {
        if (courseInfoMap != null) {
            // Runs before the group sort; the two sorts are independent of each other.
            sortMapItemsAscending(courseInfoMap);//CourseInfo按上课时间升序排序
        }
        if (groupInfos != null) {
            sortListDescending(groupInfos);//GroupInfo按上课时间降序排序
        }
    }

    public static void reverseCourseLists(List<GroupInfo> groupInfos, HashMap<Integer, List<CourseInfo>> courseInfoMap) {
        if (courseInfoMap != null) {
            sortMapItemsAscending(courseInfoMap);//CourseInfo按上课时间升序排序
        }
        if (groupInfos != null) {
            sortListAscending(groupInfos);//GroupInfo按上课时间升序排序
        }
    }


    /**
     * GroupInfo list按课程时间升序排序
     */
    private static void sortListAscending(List<GroupInfo> arrayList) {
        Collections.sort(arrayList, new Comparator() {

            @Override
            public int compare(Object lhs, Object rhs) {
                return compareByCourseTime((GroupInfo) lhs, (GroupInfo) rhs);
            }

            public int compareByCourseTime(GroupInfo group1, GroupInfo group2) {
                long firstTime = group1.getCourseTime();
                long secondTime = group2.getCourseTime();
                // Explicit three-way comparison of longs, so no narrowing to int can flip the
                // sign.
                return firstTime < secondTime ? -1 : (firstTime == secondTime ? 0 : 1);
            }
        });
    }

    /**
     * GroupInfo list按课程时间降序排序
     */
    private static void sortListDescending(List<GroupInfo> arrayList) {
        Collections.sort(arrayList, new Comparator() {

            @Override
            public int compare(Object lhs, Object rhs) {
                return compareByCourseTime((GroupInfo) lhs, (GroupInfo) rhs);
            }

            public int compareByCourseTime(GroupInfo group1, GroupInfo group2) {
                long firstTime = group1.getCourseTime();
                long secondTime = group2.getCourseTime();
                // Opposite signs to sortListAscending give newest-first group order.
                return firstTime < secondTime ? 1 : (firstTime == secondTime ? 0 : -1);
            }
        });
    }

    /**
     * CourseInfo按课程时间升序排序
     */

    private static void sortMapItemsAscending(HashMap<Integer, List<CourseInfo>> map) {

        for (Integer key : map.keySet()) {
            // Sorts each list stored in the map in place; keys and map entries are left unchanged.
            Collections.sort(map.get(key), new Comparator() {

                @Override
                public int compare(Object lhs, Object rhs) {
                    return compareByCourseTime((CourseInfo) lhs, (CourseInfo) rhs);
                }

                public int compareByCourseTime(CourseInfo info1, CourseInfo info2) {
                    long firstTime = info1.getCourseTime();
                    long secondTime = info2.getCourseTime();
                    return firstTime < secondTime ? -1 : (firstTime == secondTime ? 0 : 1);
                }
            });
        }
    }
}
