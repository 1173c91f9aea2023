/*
 * Holds a user's token, uid, name, phone, photo and password, all as strings. The no-argument
 * constructor leaves every field null for callers that fill it through setters. password has no
 * setter, so only the six-argument constructor can give it a value.
 */
package com.obbelix.pellemex.model;

public class UserInfo {
    private String token,uid,userName,userPhone,userPhoto,password;

    public UserInfo() {}

    /**
     * Parameter order matches the field declarations, and all six are String, so a swap compiles
     * unnoticed.
     */
    public UserInfo(String token, String uid, String userName, String userPhone, String
            userPhoto,String password) {
        this.token = token;
        this.uid = uid;
        this.userName = userName;
        this.userPhone = userPhone;
        this.userPhoto = userPhoto;
        this.password = password;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserPhone() {
        return userPhone;
    }

    public void setUserPhone(String userPhone) {
        this.userPhone = userPhone;
    }

    public String getUserPhoto() {
        return userPhoto;
    }

    public void setUserPhoto(String userPhoto) {
        this.userPhoto = userPhoto;
    }

    public String getPassword() {
        return password;
    }


}
