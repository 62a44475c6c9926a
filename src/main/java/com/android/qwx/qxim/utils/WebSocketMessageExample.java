/*
 * Builds chat messages of each kind through MessageManager and passes them to
 * WebSocketMessageHelper, using the chat id and group flag given to the constructor. Every content
 * message gets the fixed sender "me", the receiver "other", the sender name "我" and an empty
 * avatar before it is sent. Typing, read, recall, online-status and heartbeat calls go straight to
 * WebSocketMessageHelper, while the connection methods use the WebSocketManager singleton. Every
 * method catches all exceptions, so a failed build or send stays silent to the caller.
 */
package com.android.qwx.qxim.utils;

import android.content.Context;

import com.android.qwx.qxim.data.model.Message;

/**
 * WebSocket消息发送示例类
 * 展示如何使用各种消息类型发送实时消息
 */
public class WebSocketMessageExample {
    
    private static final String TAG = "WebSocketMessageExample";
    private Context context;
    /**
     * Fixed for each instance; sending to another chat needs a new object.
     */
    private String chatId;
    /**
     * Passed unchanged to every WebSocketMessageHelper call that takes it; this class does not
     * read its value.
     */
    private int isGroup;
    
    public WebSocketMessageExample(Context context, String chatId, int isGroup) {
        this.context = context;
        this.chatId = chatId;
        this.isGroup = isGroup;
    }
    
    /**
     * 发送文本消息
     */
    public void sendTextMessage(String text) {
        try {
            // The sender and receiver ids are the literals "me" and "other", not values read from
            // the stored user identity.
            Message message = MessageManager.createTextMessage(chatId, "me", "other", text);
            message.setSenderName("我");
            // Name and avatar are set after creation, so they replace whatever the factory filled
            // in.
            message.setSenderAvatar("");
            
            WebSocketMessageHelper.sendChatMessage(context, message, isGroup);
            
        } catch (Exception e) {
        }
    }
    
    /**
     * 发送图片消息
     */
    public void sendImageMessage(String imagePath, String fileName, long fileSize) {
        try {
            Message message = MessageManager.createImageMessage(chatId, "me", "other", 
                imagePath, fileName, fileSize);
            message.setSenderName("我");
            message.setSenderAvatar("");
            
            WebSocketMessageHelper.sendChatMessage(context, message, isGroup);
            
        } catch (Exception e) {
        }
    }
    
    /**
     * 发送语音消息
     */
    public void sendVoiceMessage(String voiceUrl, int duration) {
        try {
            Message message = MessageManager.createVoiceMessage(chatId, "me", "other", 
                voiceUrl, duration);
            message.setSenderName("我");
            message.setSenderAvatar("");
            
            WebSocketMessageHelper.sendChatMessage(context, message, isGroup);
            
        } catch (Exception e) {
        }
    }
    
    /**
     * 发送视频消息
     */
    public void sendVideoMessage(String videoPath, String fileName, long fileSize) {
        try {
            Message message = MessageManager.createVideoMessage(chatId, "me", "other", 
                videoPath, fileName, fileSize, 0, 0, 0);
            message.setSenderName("我");
            message.setSenderAvatar("");
            
            WebSocketMessageHelper.sendChatMessage(context, message, isGroup);
            
        } catch (Exception e) {
        }
    }
    
    /**
     * 发送文件消息
     */
    public void sendFileMessage(String filePath, String fileName, long fileSize) {
        try {
            Message message = MessageManager.createFileMessage(chatId, "me", "other", 
                filePath, fileName, fileSize);
            message.setSenderName("我");
            message.setSenderAvatar("");
            
            WebSocketMessageHelper.sendChatMessage(context, message, isGroup);
            
        } catch (Exception e) {
        }
    }
    
    /**
     * 发送位置消息
     */
    public void sendLocationMessage(double latitude, double longitude, String address) {
        try {
            // address fills both the first and the last content argument, with latitude and
            // longitude between them.
            Message message = MessageManager.createLocationMessage(chatId, "me", "other", 
                address, latitude, longitude, address);
            message.setSenderName("我");
            message.setSenderAvatar("");
            
            WebSocketMessageHelper.sendChatMessage(context, message, isGroup);
            
        } catch (Exception e) {
        }
    }
    
    /**
     * 发送表情消息
     */
    public void sendEmojiMessage(String emojiUrl) {
        try {
            Message message = MessageManager.createEmojiMessage(chatId, "me", "other", emojiUrl);
            message.setSenderName("我");
            message.setSenderAvatar("");
            
            WebSocketMessageHelper.sendChatMessage(context, message, isGroup);
            
        } catch (Exception e) {
        }
    }
    
    /**
     * 发送联系人消息
     */
    public void sendContactMessage(String contactUserId, String contactName, String contactAvatar) {
        try {
            Message message = MessageManager.createContactMessage(chatId, "me", "other", 
                contactUserId, contactName, contactAvatar);
            message.setSenderName("我");
            message.setSenderAvatar("");
            
            WebSocketMessageHelper.sendChatMessage(context, message, isGroup);
            
        } catch (Exception e) {
        }
    }
    
    /**
     * 发送正在输入状态
     */
    public void sendTypingStatus(boolean isTyping) {
        try {
            WebSocketMessageHelper.sendTypingStatus(context, chatId, isGroup, isTyping);
        } catch (Exception e) {
        }
    }
    
    /**
     * 发送消息已读回执
     */
    public void sendMessageReadStatus(String messageId) {
        try {
            WebSocketMessageHelper.sendMessageReadStatus(context, messageId, chatId, isGroup);
        } catch (Exception e) {
        }
    }
    
    /**
     * 发送消息撤销通知
     */
    public void sendRecallMessage(String messageId) {
        try {
            WebSocketMessageHelper.sendRecallMessage(context, messageId, chatId, isGroup);
        } catch (Exception e) {
        }
    }
    
    /**
     * 发送在线状态更新
     */
    public void sendOnlineStatus(boolean isOnline) {
        try {
            // Online status is not tied to this chat; neither chatId nor isGroup is passed.
            WebSocketMessageHelper.sendOnlineStatus(context, isOnline);
        } catch (Exception e) {
        }
    }
    
    /**
     * 发送心跳消息
     */
    public void sendHeartbeat() {
        try {
            WebSocketMessageHelper.sendHeartbeat(context);
        } catch (Exception e) {
        }
    }
    
    /**
     * 检查WebSocket连接状态
     */
    public boolean isWebSocketConnected() {
        try {
            // Returns WebSocketManager's cached flag rather than probing the socket; any exception
            // reads as not connected.
            return WebSocketManager.getInstance(context).checkStatus();
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * 启动WebSocket服务
     */
    public void startWebSocketService() {
        try {
            // Returns at once; the service bind and user-id request happen later on the main
            // thread.
            WebSocketManager.getInstance(context).connectSocketInit(null);
        } catch (Exception e) {
        }
    }
    
    /**
     * 停止WebSocket服务
     */
    public void stopWebSocketService() {
        try {
            // close stops and unbinds the shared service for every user of the singleton, not only
            // for this chat.
            WebSocketManager.getInstance(context).close();
        } catch (Exception e) {
        }
    }
}
