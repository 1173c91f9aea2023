package com.obbelix.pellemex.pen;

import android.graphics.Rect;

/**
 * 一笔画的边界，擦除选择时做命中测试使用
 */
public class StrokeBounds {
    /**
     * 作者uid
     */
    public int userId;
    /**
     * WhiteBoardView.mergeBounds keeps the lowest page the stroke has touched here.
     */
    public int penId;
    public int page;
    /**
     * 标准坐标下的边界，第一段线段到来前为null
     */
    public Rect rect;
    /**
     * 时间戳与笔id组成的key，擦除事件使用
     */
    public long key;

    /**
     * The Rect is stored by reference, not copied, so changes the caller makes to it show up here.
     */
    public StrokeBounds(int userId, int penId, int page, Rect rect, long key) {
        this.userId = userId;
        this.penId = penId;
        this.page = page;
        this.rect = rect;
        this.key = key;
    }
}
