package com.obbelix.pellemex.model;

/**
 * One leaderboard entry. Everything except uid can change, so an entry can be updated in place as
 * rankings change.
 */
public class RankUser {
    private int uid,ranking,parseNum;
    private String name,headurl;

    public RankUser(int uid, String name, String headurl, int ranking,int parseNum) {
        this.uid = uid;
        this.name = name;
        this.ranking = ranking;
        this.headurl = headurl;
        this.parseNum = parseNum;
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

    public int getParseNum() {
        return parseNum;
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

    public void setParseNum(int parseNum) {
        this.parseNum = parseNum;
    }
}
