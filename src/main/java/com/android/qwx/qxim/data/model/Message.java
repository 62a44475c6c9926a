/*
 * Represents one chat message and is also a row of the Room table messages. Room maps each field
 * not marked @Ignore to a column named after the field, unless @ColumnInfo renames it to
 * message_id, chat_id or is_group. Payloads for each message type sit side by side as flat
 * columns: voice and video durations, video size and poster, emoji URL, location, shared contact
 * and call fields. The server's extends object is kept as raw JSON text. draft, atCount, top and
 * noSpeakTime live only in memory.
 */
package com.android.qwx.qxim.data.model;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

/**
 * 聊天消息，同时是本地缓存表 messages 的行
 */
@Entity(tableName = "messages")
public class Message {

    /** 本地ID（缓存主键），优先取服务器 msg_id */
    @PrimaryKey
    @NonNull
    private String id = "";

    /** 消息ID */
    @ColumnInfo(name = "message_id")
    private String messageId;

    /** 会话ID（好友用户ID 或 群组ID） */
    @ColumnInfo(name = "chat_id")
    private String chatId;

    private String senderId;
    private String receiverId;
    private String content;

    /** text/voice/image/video/file/emoji/location/contact/webrtc/event */
    private String messageType;

    /** 发送时间（毫秒） */
    private long timestamp;

    /** sending/sent/succeed/received/failed */
    private String status;

    /**
     * Room stores this boolean as an INTEGER column holding 0 or 1.
     */
    private boolean read;

    /**
     * The column is is_group, while Room reaches the field through isGroup and setGroup.
     */
    @ColumnInfo(name = "is_group")
    private boolean group;

    private String senderName;
    private String senderAvatar;
    private String mediaUrl;
    private String fileName;
    /**
     * A long, so sizes beyond the int range fit; this class fixes no unit.
     */
    private long fileSize;

    /** 服务器 extends 对象的 JSON 文本 */
    private String extendsField;

    /** 语音时长（秒） */
    private int voiceDuration;

    /** 视频时长（秒） */
    private int videoDuration;
    private int videoWidth;
    private int videoHeight;
    private String videoPoster;

    private String emojiUrl;

    /**
     * Stored as REAL columns; both read 0.0 on any message whose location setters were never
     * called.
     */
    private double latitude;
    private double longitude;
    private String address;

    private String contactUserId;
    private String contactDisplayName;
    private String contactAvatar;

    /** 通话类型：1=视频, 0=语音 */
    private int callType;
    private String callEvent;
    private int callCode;

    @Ignore
    private String draft;

    @Ignore
    private int atCount;

    @Ignore
    private boolean top;

    /** 禁言截止时间（毫秒） */
    @Ignore
    private long noSpeakTime;

    public Message() {
    }

    /**
     * The id serves as both the cache key and the message ID.
     */
    @Ignore
    public Message(String id, String chatId, String senderId, String receiverId, String content, String messageType) {
        // Besides the shared id, timestamp, status and read stay 0, null and false until set, and
        // group stays false even for a group chat.
        this.id = id;
        this.messageId = id;
        this.chatId = chatId;
        this.senderId = senderId;
        this.receiverId = receiverId;
        this.content = content;
        this.messageType = messageType;
    }

    @NonNull
    public String getId() {
        return id;
    }

    public void setId(@NonNull String id) {
        this.id = id;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getChatId() {
        return chatId;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public String getReceiverId() {
        return receiverId;
    }

    public void setReceiverId(String receiverId) {
        this.receiverId = receiverId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        // Nothing checks the value against the listed types, so any string is stored as is.
        this.messageType = messageType;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        // Stored unchecked, like messageType; any string is accepted.
        this.status = status;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public boolean isGroup() {
        return group;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public String getSenderAvatar() {
        return senderAvatar;
    }

    public void setSenderAvatar(String senderAvatar) {
        this.senderAvatar = senderAvatar;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * Returns the JSON text exactly as stored; parsing it into fields is left to whoever reads it.
     */
    public String getExtendsField() {
        return extendsField;
    }

    public void setExtendsField(String extendsField) {
        this.extendsField = extendsField;
    }

    public int getVoiceDuration() {
        return voiceDuration;
    }

    public void setVoiceDuration(int voiceDuration) {
        this.voiceDuration = voiceDuration;
    }

    public int getVideoDuration() {
        return videoDuration;
    }

    public void setVideoDuration(int videoDuration) {
        this.videoDuration = videoDuration;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    /**
     * A plain int with no unit fixed here; it stays 0 until set.
     */
    public void setVideoWidth(int videoWidth) {
        this.videoWidth = videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public void setVideoHeight(int videoHeight) {
        this.videoHeight = videoHeight;
    }

    public String getVideoPoster() {
        return videoPoster;
    }

    public void setVideoPoster(String videoPoster) {
        this.videoPoster = videoPoster;
    }

    public String getEmojiUrl() {
        return emojiUrl;
    }

    public void setEmojiUrl(String emojiUrl) {
        this.emojiUrl = emojiUrl;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getContactUserId() {
        return contactUserId;
    }

    public void setContactUserId(String contactUserId) {
        this.contactUserId = contactUserId;
    }

    public String getContactDisplayName() {
        return contactDisplayName;
    }

    public void setContactDisplayName(String contactDisplayName) {
        this.contactDisplayName = contactDisplayName;
    }

    public String getContactAvatar() {
        return contactAvatar;
    }

    public void setContactAvatar(String contactAvatar) {
        this.contactAvatar = contactAvatar;
    }

    public int getCallType() {
        return callType;
    }

    public void setCallType(int callType) {
        this.callType = callType;
    }

    public String getCallEvent() {
        return callEvent;
    }

    /**
     * Stored as free text with no check against any set of values.
     */
    public void setCallEvent(String callEvent) {
        this.callEvent = callEvent;
    }

    public int getCallCode() {
        return callCode;
    }

    public void setCallCode(int callCode) {
        this.callCode = callCode;
    }

    public String getDraft() {
        return draft;
    }

    public int getAtCount() {
        return atCount;
    }

    public boolean isTop() {
        return top;
    }

    public long getNoSpeakTime() {
        return noSpeakTime;
    }
}
