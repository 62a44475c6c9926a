/*
 * Plain data holder for one member of a group: membership fields such as role, status, unread
 * count, mute and delete times, plus a nested UserInfo with the member's account, avatar and
 * names. It has no behavior, and every field is public and mutable.
 */
package com.android.qwx.qxim.network;

/**
 * 群成员列表项
 */
public class GroupMemberItem {
    public int id;
    public String group_id;
    public String user_id;
    public String invite_id;
    public int role;
    public String create_time;
    public int status;
    public int is_top;
    public int unread;
    public long no_speak_time;
    public int is_notice;
    public long delete_time;
    public UserInfo userInfo;

    /**
     * 群成员用户信息
     */
    public static class UserInfo {
        public int id;
        public String account;
        public String avatar;
        public String name_py;
        public String displayName;
    }
}
