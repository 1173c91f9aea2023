/*
 * Message type 4 describing one courseware item; writeBody adds nothing.
 */
package com.obbelix.pellemex.model;

import com.obbelix.pellemex.util.FileUtils;

public class CoursewareMessage extends BaseMessage {
    public int cw_id;      //课件id
    public String cw_name; //课件名(不含后缀名)
    public int cw_type;    //课件类型
    public int cw_zorder;  //课件最顶层专用id
    public String cw_ori_url;   //天网地址
    public String cw_conv_url;  //转码后的天网地址

    @Override
    public int getType() {
        return 4;
    }

    @Override
    protected void writeBody(com.google.gson.JsonObject json) {
    }

    public String getDisplayName() {
        // Types 2 and 3 get a name that FileUtils.buildHashedFileName builds from the original url
        // and the name; every other type shows cw_name as it is.
        if (cw_type == 3 || cw_type == 2) {
            return FileUtils.buildHashedFileName(cw_ori_url, cw_name);
        } else {
            return cw_name;
        }
    }
}
