/*
 * Describes one row of the conversation list. The constructor fixes the chat id and name and
 * derives the group flag from a type string. Everything else is filled in and updated through
 * setters: avatar, the online, pinned and muted flags, the last message's text, type, image and
 * time, and the two counters. toString gives a one-line dump for logging.
 */
package com.android.qwx.qxim.data.model;

/**
 * 会话列表项
 */
public class Chat {

    /** 好友用户ID 或 群组ID */
    private String chatId;
    private String chatName;
    private String avatar;
    private boolean group;
    private boolean online;
    private boolean pinned;
    private boolean muted;

    private String lastMessage;
    private String lastMessageType;
    private String lastMessageImage;
    /** 最后发信时间（毫秒） */
    private long lastMessageTime;

    private int unreadCount;
    private int atCount;

    /**
     * @param type "group" 为群聊，其余为单聊
     */
    public Chat(String chatId, String type, String chatName) {
        this.chatId = chatId;
        // Only the exact, case-sensitive string "group" makes a group chat; "Group", "single" or
        // null all give a one-to-one chat, and because equals is called on the literal, a null
        // type yields false instead of throwing.
        this.group = "group".equals(type);
        this.chatName = chatName;
    }

    public String getChatId() {
        return chatId;
    }

    public String getChatName() {
        return chatName;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public boolean isGroup() {
        return group;
    }

    /**
     * Replaces the flag the constructor derived from the type string, so a later call wins over
     * the constructor's choice.
     */
    public void setGroup(boolean group) {
        this.group = group;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public boolean isPinned() {
        return pinned;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public String getLastMessageType() {
        return lastMessageType;
    }

    public void setLastMessageType(String lastMessageType) {
        this.lastMessageType = lastMessageType;
    }

    public void setLastMessageImage(String lastMessageImage) {
        this.lastMessageImage = lastMessageImage;
    }

    public long getLastMessageTime() {
        return lastMessageTime;
    }

    public void setLastMessageTime(long lastMessageTime) {
        this.lastMessageTime = lastMessageTime;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    /**
     * Stored as given; nothing here keeps the count non-negative or ties it to atCount.
     */
    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public int getAtCount() {
        return atCount;
    }

    public void setAtCount(int atCount) {
        this.atCount = atCount;
    }

    @Override
    public String toString() {
        // Prints 9 of the 13 fields, leaving out avatar and the online, pinned and muted flags, so
        // those cannot be checked from this output.
        return "Chat{chatId=" + chatId + ", chatName=" + chatName + ", group=" + group
                + ", lastMessageType=" + lastMessageType + ", lastMessage=" + lastMessage
                + ", lastMessageImage=" + lastMessageImage + ", lastMessageTime=" + lastMessageTime
                + ", unreadCount=" + unreadCount + ", atCount=" + atCount + "}";
    }
}
