/*
 * Builds outgoing Message objects for each supported type, converts server MessageItem records
 * into Message objects, and checks messages for required fields. Each create method assigns a
 * fresh random UUID as the message id and the current wall-clock time, and marks the message
 * "sending". The exception is event messages, which are attributed to "system" and marked "sent".
 * parseFromApiResponse copies the common fields, then lets parseExtendsField fill type-specific
 * ones from the extends data, and validateMessage applies per-type rules keyed on the same type
 * strings. Preview text and click handling are passed unchanged to MessageTypeUtils.
 */
package com.android.qwx.qxim.utils;

import android.content.Context;

import com.android.qwx.qxim.data.model.Message;
import com.android.qwx.qxim.network.ApiService;

import java.util.UUID;

/**
 * 消息管理工具类
 * 用于创建不同类型的消息对象
 */
public class MessageManager {
    
    private static final String TAG = "MessageManager";
    
    /**
     * 创建文本消息
     */
    public static Message createTextMessage(String chatId, String senderId, String receiverId, String content) {
        // The raw text is the content; validateMessage later requires it to be non-empty.
        Message message = new Message(generateMessageId(), chatId, senderId, receiverId, content, "text");
        message.setTimestamp(System.currentTimeMillis());
        message.setStatus("sending");
        return message;
    }
    
    /**
     * 创建语音消息
     */
    public static Message createVoiceMessage(String chatId, String senderId, String receiverId, String voiceUrl, int duration) {
        // The content holds the duration as text, so 7 seconds gives "7", while the audio URL goes
        // to mediaUrl. validateMessage needs that URL non-empty and a duration above 0.
        Message message = new Message(generateMessageId(), chatId, senderId, receiverId, String.valueOf(duration), "voice");
        message.setMediaUrl(voiceUrl);
        message.setVoiceDuration(duration);
        message.setTimestamp(System.currentTimeMillis());
        message.setStatus("sending");
        return message;
    }
    
    /**
     * 创建图片消息
     */
    public static Message createImageMessage(String chatId, String senderId, String receiverId, String imageUrl, String fileName, long fileSize) {
        // The image URL is passed as the content, with name and size stored alongside.
        Message message = new Message(generateMessageId(), chatId, senderId, receiverId, imageUrl, "image");
        message.setFileName(fileName);
        message.setFileSize(fileSize);
        message.setTimestamp(System.currentTimeMillis());
        message.setStatus("sending");
        return message;
    }
    
    /**
     * 创建视频消息
     */
    public static Message createVideoMessage(String chatId, String senderId, String receiverId, String videoUrl, 
                                           String fileName, long fileSize, int duration, int width, int height) {
        // Duration, width and height are stored in separate video fields, and the URL is the
        // content.
        Message message = new Message(generateMessageId(), chatId, senderId, receiverId, videoUrl, "video");
        message.setFileName(fileName);
        message.setFileSize(fileSize);
        message.setVideoDuration(duration);
        message.setVideoWidth(width);
        message.setVideoHeight(height);
        message.setTimestamp(System.currentTimeMillis());
        message.setStatus("sending");
        return message;
    }
    
    /**
     * 创建文件消息
     */
    public static Message createFileMessage(String chatId, String senderId, String receiverId, String fileUrl, String fileName, long fileSize) {
        // Same layout as an image message with type "file": the URL is the content, plus name and
        // size.
        Message message = new Message(generateMessageId(), chatId, senderId, receiverId, fileUrl, "file");
        message.setFileName(fileName);
        message.setFileSize(fileSize);
        message.setTimestamp(System.currentTimeMillis());
        message.setStatus("sending");
        return message;
    }
    
    /**
     * 创建表情消息
     */
    public static Message createEmojiMessage(String chatId, String senderId, String receiverId, String emojiUrl) {
        // The emoji URL is stored both as content and as emojiUrl; validation checks only
        // emojiUrl.
        Message message = new Message(generateMessageId(), chatId, senderId, receiverId, emojiUrl, "emoji");
        message.setEmojiUrl(emojiUrl);
        message.setTimestamp(System.currentTimeMillis());
        message.setStatus("sending");
        return message;
    }
    
    /**
     * 创建位置消息
     */
    public static Message createLocationMessage(String chatId, String senderId, String receiverId, 
                                              String locationName, double latitude, double longitude, String address) {
        // The place name is the content, and the coordinates and address go to their own fields.
        Message message = new Message(generateMessageId(), chatId, senderId, receiverId, locationName, "location");
        message.setLatitude(latitude);
        message.setLongitude(longitude);
        message.setAddress(address);
        message.setTimestamp(System.currentTimeMillis());
        message.setStatus("sending");
        return message;
    }
    
    /**
     * 创建联系人消息
     */
    public static Message createContactMessage(String chatId, String senderId, String receiverId, 
                                             String contactUserId, String contactDisplayName, String contactAvatar) {
        // The display name doubles as the content; validation requires contactUserId to be
        // non-empty.
        Message message = new Message(generateMessageId(), chatId, senderId, receiverId, contactDisplayName, "contact");
        message.setContactUserId(contactUserId);
        message.setContactDisplayName(contactDisplayName);
        message.setContactAvatar(contactAvatar);
        message.setTimestamp(System.currentTimeMillis());
        message.setStatus("sending");
        return message;
    }
    
    /**
     * 创建WebRTC消息
     */
    public static Message createWebRTCMessage(String chatId, String senderId, String receiverId, 
                                            String content, int callType, String callEvent, int callCode) {
        // Call type, event and code are stored separately from the content; validation requires a
        // non-empty callEvent.
        Message message = new Message(generateMessageId(), chatId, senderId, receiverId, content, "webrtc");
        message.setCallType(callType);
        message.setCallEvent(callEvent);
        message.setCallCode(callCode);
        message.setTimestamp(System.currentTimeMillis());
        message.setStatus("sending");
        return message;
    }
    
    /**
     * 创建事件消息
     */
    public static Message createEventMessage(String chatId, String content) {
        // Both sender and receiver are "system", and the status starts at "sent" instead of
        // "sending".
        Message message = new Message(generateMessageId(), chatId, "system", "system", content, "event");
        message.setTimestamp(System.currentTimeMillis());
        message.setStatus("sent");
        return message;
    }
    
    /**
     * 从API返回的消息数据解析Message对象
     */
    public static Message parseFromApiResponse(ApiService.MessageItem apiMessage, String chatId) {
        // For msg_id "m1" and id "42", messageId becomes "42" and id becomes "m1"; with msg_id
        // blank, both are "42". Whitespace-only values count as missing.
        Message message = new Message();
        // id优先取msg_id，没有时用id兜底
        if (apiMessage.id != null && !apiMessage.id.trim().isEmpty()) {
            message.setMessageId(apiMessage.id);
        }
        if (apiMessage.msg_id != null && !apiMessage.msg_id.trim().isEmpty()) {
            message.setId(apiMessage.msg_id);
        } else if (apiMessage.id != null && !apiMessage.id.trim().isEmpty()) {
            message.setId(apiMessage.id);
        }

        message.setChatId(chatId);
        if (apiMessage.fromUser != null) {
            // The numeric userId is turned into text; without fromUser, the sender id and sender
            // name/avatar are left unset.
            message.setSenderId(String.valueOf(apiMessage.fromUser.userId));
        }
        message.setReceiverId(apiMessage.toContactId);
        message.setContent(apiMessage.content);
        message.setMessageType(apiMessage.type);
        // The content is copied into mediaUrl for every type, so media messages expose their URL
        // through getMediaUrl as well.
        message.setMediaUrl(apiMessage.content);
        message.setTimestamp(apiMessage.sendTime);
        message.setStatus("succeed");  // 从服务器获取的消息都是已发送状态
        
        // 设置文件相关信息
        message.setFileName(apiMessage.fileName);
        // File name and size are copied for every type, even when the server leaves them empty.
        message.setFileSize(apiMessage.fileSize);
        
        // 设置消息类型相关信息
        message.setGroup(apiMessage.is_group == 1);
        
        // 设置发送者信息
        if (apiMessage.fromUser != null) {
            message.setSenderName(apiMessage.fromUser.getRealname());
            message.setSenderAvatar(apiMessage.fromUser.getAvatar());
        }
        
        // 解析扩展字段并根据消息类型设置相应字段
        parseExtendsField(message, apiMessage.extendsData);
        
        return message;
    }
    
    /**
     * 解析Extends字段并根据消息类型设置相应字段
     */
    private static void parseExtendsField(Message message, ApiService.MessageExtends extendsData) {
        // A null extends object leaves every type-specific field at its default.
        if (extendsData == null) return;
        
        String messageType = message.getMessageType();
        // Only voice, video, location and webrtc read extends data; other types are left
        // untouched.
        switch (messageType) {
            case "voice":
                if (extendsData.duration != null) {
                    // The duration is rounded to the nearest whole number, so 2.5 gives 3 and 2.4
                    // gives 2.
                    message.setVoiceDuration((int)Math.round(extendsData.duration.doubleValue()));
                }
                break;
            case "video":
                if (extendsData.duration != null) {
                    message.setVideoDuration((int)Math.round(extendsData.duration.doubleValue()));
                }
                if (extendsData.width != null) {
                    message.setVideoWidth(extendsData.width);
                }
                if (extendsData.height != null) {
                    message.setVideoHeight(extendsData.height);
                }
                if (extendsData.poster != null) {
                    message.setVideoPoster(extendsData.poster);
                }
                break;
            case "location":
                if (extendsData.address != null) {
                    message.setAddress(extendsData.address);
                }
                // Coordinates are set only as a pair; if either is missing, neither is written.
                if (extendsData.latitude != null && extendsData.longitude != null) {
                    message.setLatitude(extendsData.latitude);
                    message.setLongitude(extendsData.longitude);
                }
                break;
            case "webrtc":
                if (extendsData.type != null) {
                    message.setCallType(extendsData.type);
                }
                if (extendsData.event != null) {
                    message.setCallEvent(extendsData.event);
                }
                if (extendsData.code != null) {
                    try {
                        // The code arrives as text, so "486" becomes 486; a non-numeric value
                        // leaves the call code unchanged.
                        message.setCallCode(Integer.parseInt(extendsData.code));
                    } catch (NumberFormatException e) {
                        // 解析失败，使用默认值
                    }
                }
                break;
        }
    }
    
    /**
     * 生成消息ID
     */
    private static String generateMessageId() {
        // A random UUID string, 36 characters with hyphens, generated fresh for each created
        // message.
        return UUID.randomUUID().toString();
    }
    
    /**
     * 验证消息数据完整性
     */
    public static boolean validateMessage(Message message) {
        // The four common fields must be present and non-empty before the type rule is checked; an
        // unknown type returns false.
        if (message == null) return false;
        
        // 基本字段验证
        if (message.getMessageId() == null || message.getMessageId().isEmpty()) return false;
        if (message.getChatId() == null || message.getChatId().isEmpty()) return false;
        if (message.getSenderId() == null || message.getSenderId().isEmpty()) return false;
        if (message.getMessageType() == null || message.getMessageType().isEmpty()) return false;
        
        // 根据消息类型验证特定字段
        switch (message.getMessageType()) {
            case "text":
                return message.getContent() != null && !message.getContent().isEmpty();
                
            case "voice":
                return message.getMediaUrl() != null && !message.getMediaUrl().isEmpty() 
                    && message.getVoiceDuration() > 0;
                    
            case "image":
            case "file":
            case "video":
                return message.getMediaUrl() != null && !message.getMediaUrl().isEmpty();
                
            case "emoji":
                return message.getEmojiUrl() != null && !message.getEmojiUrl().isEmpty();
                
            case "location":
                // Both coordinates must be non-zero, so a message at exactly latitude 0.0 or
                // longitude 0.0 fails.
                return message.getLatitude() != 0 && message.getLongitude() != 0;
                
            case "contact":
                return message.getContactUserId() != null && !message.getContactUserId().isEmpty();
                
            case "webrtc":
                return message.getCallEvent() != null && !message.getCallEvent().isEmpty();
                
            // Event messages use the same rule as text: the content must be non-empty.
            case "event":
                return message.getContent() != null && !message.getContent().isEmpty();
                
            default:
                return false;
        }
    }
    
    /**
     * 获取消息预览文本
     */
    public static String getMessagePreview(Context context, Message message) {
        // Both remaining methods pass their arguments straight to MessageTypeUtils and return its
        // result.
        return MessageTypeUtils.getMessagePreview(context, message);
    }
    
    /**
     * 处理消息点击事件
     */
    public static boolean handleMessageClick(Context context, Message message) {
        return MessageTypeUtils.handleMessageClick(context, message);
    }
}
