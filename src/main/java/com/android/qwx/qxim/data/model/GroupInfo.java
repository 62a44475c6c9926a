/*
 * Carries one group's data as public, mutable fields with no logic: identity, owner, the caller's
 * role, member count and member list, creation time, and a nested settings object.
 */
package com.android.qwx.qxim.data.model;

import java.io.Serializable;
import java.util.List;

public class GroupInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 群ID */
    public String id;

    /** 群名称 */
    public String name;

    /** 群头像 */
    public String avatar;

    /** 群公告 */
    public String notice;

    /** 群主ID */
    public String owner_id;

    /** 群主姓名 */
    public String owner_name;

    /** 成员角色 */
    public int role;

    /** 设置 */
    public GroupSetting setting;

    /** 总人数 */
    public int member_count;

    /** 群成员列表 */
    public List<User> members;

    /** 创建时间 */
    public long create_time;

    public boolean is_join;
    public int is_group;

    /**
     * Serializable on its own, since Java serialization of a GroupInfo also writes a non-null
     * setting field.
     */
    public static class GroupSetting implements Serializable {
        private static final long serialVersionUID = 1L;

        /** 公告设置 */
        public int notice;

        /** 邀请设置 */
        public int invite;

        /** 群禁言设置 */
        public int no_speak;
    }
}
