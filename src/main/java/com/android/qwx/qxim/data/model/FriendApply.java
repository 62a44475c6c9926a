/*
 * Mutable holder for one friend application. It carries the application's id, status, note and
 * time, plus the other user's id, real name, avatar and account. It is built empty and then filled
 * field by field through setters.
 */
package com.android.qwx.qxim.data.model;

/**
 * 好友申请
 */
public class FriendApply {

    /** 申请ID */
    private String friendId;

    /** 申请状态 */
    private int status;

    /** 申请备注 */
    private String remark;

    /** 申请时间（毫秒） */
    private long createTime;

    /** 对方用户信息 */
    private String userId;
    private String realName;
    private String avatar;
    private String account;

    /**
     * Every field starts at its default, so the strings read null and status and createTime read 0
     * until set.
     */
    public FriendApply() {
    }

    public String getFriendId() {
        return friendId;
    }

    public void setFriendId(String friendId) {
        this.friendId = friendId;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Any int is accepted; no status values are defined or checked in this class.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }
}
