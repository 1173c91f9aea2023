/*
 * Message type 5 reporting a courseware command. cw_id and cw_cmd_type come in the body, and
 * readBody then parses the nested detail object into the one typed detail class that matches the
 * command. The detail fields for other commands stay null, and the nested classes are plain
 * holders for each command's values.
 */
package com.obbelix.pellemex.model;

import android.graphics.Bitmap;

import com.obbelix.rtc.pellemex.Logger;
import com.obbelix.pellemex.util.GsonUtils;

public class PageStateMessage extends BaseMessage {
    public int cw_id;
    public int cw_cmd_type; //课件指令类型
    public int cw_zorder;   //课件最顶层专用id

    public AudioVideoDetail detailAudioVideo;
    public BoardDetail detailBoard;
    public MainBoardDetail detailMainBoard;
    public PptDetail detailPPT;
    public PdfWordDetail detailPdfWord;

    @Override
    public int getType() {
        return 5;
    }

    @Override
    protected void writeBody(com.google.gson.JsonObject json) {
    }

    /**
     * Runs after GsonUtils.fromJson in MessageRegistry.decode, so cw_cmd_type already holds the
     * value that step set when the switch reads it.
     */
    @Override
    protected void readBody(com.google.gson.JsonObject json) {
        // detail must be present for every command, even 6 or an unknown one, because a missing
        // member makes get return null and this throws before the switch.
        com.google.gson.JsonObject detailObj = json.get("detail").getAsJsonObject();

        // 根据不同的指令类型初始化detail
        switch (cw_cmd_type) {
            case 1:
                detailBoard = GsonUtils.fromJson(detailObj, BoardDetail.class);
                break;
            case 2:
                detailMainBoard = GsonUtils.fromJson(detailObj, MainBoardDetail.class);
                break;
            case 3:
                detailPPT = GsonUtils.fromJson(detailObj, PptDetail.class);
                break;
            case 4:
                detailPdfWord = GsonUtils.fromJson(detailObj, PdfWordDetail.class);
                break;
            case 5:
                detailAudioVideo = GsonUtils.fromJson(detailObj, AudioVideoDetail.class);
                break;
            case 6:
                // 无课件
                break;
            // An unknown command is only logged; all detail fields remain null.
            default:
                Logger.error("CwPageStateMsg","onRawJson: unknown cmd type: " + cw_cmd_type);
                break;
        }
    }

    public static class MainBoardDetail {
        public int pos; //位置，向上为正方向
    }

    public static class BoardDetail {
        public int page;    //页码
        public boolean deleted; //是否被删除
        public int object_type;
        public int object_id;
        public String path; //绘画路径
        public int width;
        public int height;
        public int pos_x;
        public int pos_y;
        public String value;
        public int color;   // 颜色
        /**
         * Gson's default field mapping skips transient fields, so parsing leaves this null.
         */
        public transient Bitmap image;

        public int getObjectId() {
            return object_id;
        }
    }

    public static class PptDetail {
        public int slide; //当前幻灯片页
        public int step;  //当前动画效果
        public int flag;    //是否为全屏模式 全屏为1， 非全屏为0
    }

    public static class PdfWordDetail {
        public int page;
        public int offset;
    }

    public static class AudioVideoDetail {
        public int pos;
        public int flag;    //目前是播放视频还是图片 播放视频为1， 播放图片为0
    }
}
