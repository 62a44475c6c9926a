/*
 * Holds one announcement: the constructor fixes id, title, content and creation timestamp, while
 * author, priority and type are filled in later through setters.
 */
package com.android.qwx.qxim.data.model;

/**
 * 系统公告
 */
public class AnnouncementInfo {

    private String id;
    private String title;
    private String content;
    /** 创建时间（时间戳） */
    private long createTime;
    private String author;
    private int priority;
    private String type;

    /**
     * author, priority and type are not set here, so they read null, 0 and null until their
     * setters run.
     */
    public AnnouncementInfo(String id, String title, String content, long createTime) {
        this.id = id;
        this.title = title;
        this.content = content;
        this.createTime = createTime;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setType(String type) {
        this.type = type;
    }
}
