/*
 * Mutable holder of a praising user's uid, view x and y, and a big-view flag.
 */
package com.obbelix.pellemex.model;

/**
 * 点赞用户信息
 */
public class PraiseInfo {
    public boolean isPriseBigView = false;
    public int praiseUid,praiseViewX,praiseViewY ;
}
