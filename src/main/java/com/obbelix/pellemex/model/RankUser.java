/*
 * Holds one user's ranking entry: uid, name, head url, rank and praise count. uid is fixed at
 * construction, while the other four can be replaced through setters.
 */
package com.obbelix.pellemex.model;

public class RankUser {
    private int uid,ranking,praiseCount;
    private String name,headurl;

    /**
     * Arguments run uid, name, headurl, ranking, praiseCount, which differs from the field
     * declaration order.
     */
    public RankUser(int uid, String name, String headurl, int ranking,int praiseCount) {
        this.uid = uid;
        this.name = name;
        this.ranking = ranking;
        this.headurl = headurl;
        this.praiseCount = praiseCount;
    }

    public int getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public int getRanking() {
        return ranking;
    }

    public int getPraiseCount() {
        return praiseCount;
    }

    public String getHeadurl() {
        return headurl;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setHeadurl(String headurl) {
        this.headurl = headurl;
    }

    public void setRanking(int ranking) {
        this.ranking = ranking;
    }

    public void setPraiseCount(int praiseCount) {
        this.praiseCount = praiseCount;
    }
}
