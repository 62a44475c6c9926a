/*
 * Holds a user's id, real name, avatar and account, plus whether they are already a friend. Gson
 * maps the JSON keys user_id and realname onto userId and realName; every other key must match the
 * field name.
 */
package com.android.qwx.qxim.data.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 用户
 */
public class User implements Serializable {
    /**
     * A fixed serialVersionUID lets serialized copies stay readable after compatible changes to
     * the class.
     */
    private static final long serialVersionUID = 1L;

    @SerializedName("user_id")
    private String userId;

    @SerializedName("realname")
    private String realName;

    private String avatar;

    private String account;

    /** 是否已是好友 */
    private boolean isFriend;

    public User(String userId, String realName, String avatar, String account) {
        this.userId = userId;
        this.realName = realName;
        this.avatar = avatar;
        this.account = account;
    }

    public String getUserId() {
        return userId;
    }

    public String getRealName() {
        return realName;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getAccount() {
        return account;
    }

    public boolean isFriend() {
        return isFriend;
    }

    public void setIsFriend(boolean isFriend) {
        this.isFriend = isFriend;
    }
}
