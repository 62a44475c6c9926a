/*
 * Turns app events (a chat Message, a ping, typing, read receipts, recalls and online or offline
 * changes) into Gson JsonObject envelopes and hands them to the WebSocketManager from getInstance.
 * Each envelope has a top-level type, and all but the ping carry a data object. Every public
 * method first asks checkStatus(); when that is false, nothing is built or sent. The chat path
 * runs sendChatMessage, then buildChatMessage, then buildFromUserInfo, reading the sender's
 * identity from UserPreferences on each call. No state is kept between calls, and each public
 * method catches any exception and returns normally.
 */
package com.android.qwx.qxim.utils;

import android.content.Context;

import com.android.qwx.qxim.data.model.Message;
import com.android.qwx.qxim.data.preferences.UserPreferences;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * WebSocket消息发送辅助类
 * 提供便捷的WebSocket消息发送方法
 */
public class WebSocketMessageHelper {
    
    private static final String TAG = "WebSocketMessageHelper";
    
    /**
     * 发送聊天消息
     * @param context Context
     * @param message 消息内容
     * @param isGroup 是否为群聊消息
     */
    public static void sendChatMessage(Context context, Message message, int isGroup) {
        // Getting the manager, building and sending all sit inside one try, so any exception ends
        // the call quietly and the caller gets no result either way.
        try {
            WebSocketManager wsManager = WebSocketManager.getInstance(context);
            // An offline message is simply dropped; this method neither queues nor retries it, so
            // a caller that needs delivery must send it again later.
            if (!wsManager.checkStatus()) {
                // WebSocket不在线，不发送消息
                return;
            }
            
            // Building happens only after the online check, so the preference reads inside the
            // builders are skipped while offline.
            JsonObject wsMessage = buildChatMessage(context, message, isGroup);
            wsManager.send(wsMessage);
            
        } catch (Exception e) {
            // 发送消息失败
        }
    }

    
    /**
     * 构建聊天消息
     * @param context Context
     * @param message 消息内容
     * @param isGroup 是否为群聊消息
     * @return JsonObject
     */
    private static JsonObject buildChatMessage(Context context, Message message, int isGroup) {
        // 构建Message对象
        JsonObject wsMessage = new JsonObject();
        // The outer "type" names the envelope kind, while the Message's own type goes inside data
        // under the same key name.
        wsMessage.addProperty("type", "message");
        
        // 构建data对象
        JsonObject data = new JsonObject();
        
        // 基本消息信息
        data.addProperty("id", message.getMessageId());
        data.addProperty("sendTime", message.getTimestamp());
        // status is always "going", and is_read, file_id and file_cate are always 0, whatever the
        // Message holds.
        data.addProperty("status", "going");
        data.addProperty("type", message.getMessageType());
        data.addProperty("content", message.getContent());
        data.addProperty("is_read", 0);
        data.addProperty("is_group", isGroup);
        data.addProperty("file_id", 0);
        data.addProperty("file_cate", 0);
        // A null file name, extends value or media URL becomes an empty string, so these keys are
        // always present as strings; fileSize is written as returned.
        data.addProperty("fileName", message.getFileName() != null ? message.getFileName() : "");
        data.addProperty("fileSize", message.getFileSize());
        data.addProperty("extends", message.getExtendsField() != null ? message.getExtendsField() : "");
        data.addProperty("mediaUrl", message.getMediaUrl() != null ? message.getMediaUrl() : "");
        data.addProperty("toContactId", message.getChatId());
        // zp_index is the constant -8, and zp_unique_index appends the literal "---8" to the
        // current millis, so 12345 gives "12345---8"; two messages built in the same millisecond
        // get the same value.
        data.addProperty("zp_index", -8);
        data.addProperty("zp_unique_index", System.currentTimeMillis() + "---8");
        
        // 获取当前用户ID
        String userId = UserPreferences.getUserId(context);
        // The stored login id wins, and the Message's sender id is used only when the stored id is
        // null; an empty stored id is still sent as it is.
        data.addProperty("from_user", userId != null ? userId : message.getSenderId());
        
        // 构建fromUser对象
        JsonObject fromUser = buildFromUserInfo(context);
        // fromUser is rebuilt from preferences for every message, so profile changes appear on the
        // next send.
        data.add("fromUser", fromUser);
        
        // @用户列表
        JsonArray atArray = new JsonArray();
        // at is always an empty array, because this builder adds no mentioned users.
        data.add("at", atArray);
        
        wsMessage.add("data", data);
        return wsMessage;
    }
    
    /**
     * 构建用户信息JSON
     * @param context Context
     * @return JsonObject
     */
    private static JsonObject buildFromUserInfo(Context context) {
        JsonObject fromUser = new JsonObject();
        
        // 获取当前用户信息
        String userId = UserPreferences.getUserId(context);
        // The stored id feeds user_id, p_user_id and id as an int; a null, blank or non-numeric id
        // such as "abc", or one beyond int range, becomes 0, and surrounding spaces are trimmed
        // before parsing.
        int userIdInt = 0;
        if (userId != null && !userId.trim().isEmpty()) {
            try {
                userIdInt = Integer.parseInt(userId.trim());
            } catch (NumberFormatException e) {
                userIdInt = 0;
            }
        }
        
        fromUser.addProperty("user_id", userIdInt);
        // account, realname, avatar and email are copied from preferences as returned, and
        // displayName repeats the nickname.
        fromUser.addProperty("account", UserPreferences.getUsername(context));
        fromUser.addProperty("realname", UserPreferences.getNickname(context));
        fromUser.addProperty("avatar", UserPreferences.getAvatar(context));
        fromUser.addProperty("email", UserPreferences.getEmail(context));
        // sex through status are fixed defaults rather than values read from the user's profile.
        fromUser.addProperty("sex", 1);
        fromUser.addProperty("role", 1);
        fromUser.addProperty("motto", "");
        fromUser.addProperty("remark", "");
        fromUser.addProperty("name_py", "");
        fromUser.addProperty("cs_uid", 0);
        fromUser.addProperty("friend_limit", 0);
        fromUser.addProperty("group_limit", 0);
        fromUser.addProperty("is_auth", 0);
        // last_login_time is the current time in whole seconds (millis / 1000), not a stored login
        // time, so it changes on every send.
        fromUser.addProperty("last_login_time", System.currentTimeMillis() / 1000);
        fromUser.addProperty("last_login_ip", "");
        fromUser.addProperty("delete_time", 0);
        fromUser.addProperty("status", 1);
        fromUser.addProperty("p_user_id", userIdInt);
        fromUser.addProperty("qrUrl", "");
        fromUser.addProperty("displayName", UserPreferences.getNickname(context));
        fromUser.addProperty("id", userIdInt);
        
        // 设置对象
        JsonObject setting = new JsonObject();
        // setting holds fixed display defaults, none of them read from stored settings.
        setting.addProperty("theme", "default");
        setting.addProperty("isVoice", true);
        setting.addProperty("sendKey", 1);
        setting.addProperty("avatarCricle", false);
        setting.addProperty("hideMessageName", false);
        setting.addProperty("hideMessageTime", false);
        fromUser.add("setting", setting);
        
        return fromUser;
    }
    
    /**
     * 发送心跳包
     * @param context Context
     */
    public static void sendHeartbeat(Context context) {
        try {
            WebSocketManager wsManager = WebSocketManager.getInstance(context);
            if (!wsManager.checkStatus()) {
                return;
            }
            
            JsonObject heartbeat = new JsonObject();
            // The heartbeat is a bare {"type":"ping"} with no data object, and like every other
            // send it is skipped while offline.
            heartbeat.addProperty("type", "ping");
            wsManager.send(heartbeat);
            
        } catch (Exception e) {
            // 发送心跳包失败
        }
    }
    
    /**
     * 发送输入状态
     * @param context Context
     * @param chatId 聊天ID
     * @param isGroup 是否为群聊
     * @param isTyping 是否正在输入
     */
    public static void sendTypingStatus(Context context, String chatId, int isGroup, boolean isTyping) {
        try {
            WebSocketManager wsManager = WebSocketManager.getInstance(context);
            if (!wsManager.checkStatus()) {
                return;
            }
            
            JsonObject statusMessage = new JsonObject();
            statusMessage.addProperty("type", "typing");
            
            JsonObject data = new JsonObject();
            // These keys are camelCase (chatId, isGroup), unlike is_group in the chat envelope.
            // from_user here is the raw stored id string, with no fallback and possibly null.
            data.addProperty("chatId", chatId);
            data.addProperty("isGroup", isGroup);
            data.addProperty("isTyping", isTyping);
            data.addProperty("from_user", UserPreferences.getUserId(context));
            
            statusMessage.add("data", data);
            wsManager.send(statusMessage);
            
        } catch (Exception e) {
            // 发送输入状态失败
        }
    }
    
    /**
     * 发送消息已读状态
     * @param context Context
     * @param messageId 消息ID
     * @param chatId 聊天ID
     * @param isGroup 是否为群聊
     */
    public static void sendMessageReadStatus(Context context, String messageId, String chatId, int isGroup) {
        try {
            WebSocketManager wsManager = WebSocketManager.getInstance(context);
            if (!wsManager.checkStatus()) {
                return;
            }
            
            JsonObject readMessage = new JsonObject();
            readMessage.addProperty("type", "message_read");
            
            JsonObject data = new JsonObject();
            data.addProperty("messageId", messageId);
            data.addProperty("chatId", chatId);
            data.addProperty("isGroup", isGroup);
            data.addProperty("from_user", UserPreferences.getUserId(context));
            // readTime is epoch millis taken when the receipt is built, not when the message was
            // actually read.
            data.addProperty("readTime", System.currentTimeMillis());
            
            readMessage.add("data", data);
            wsManager.send(readMessage);
            
        } catch (Exception e) {
            // 发送已读状态失败
        }
    }
    
    /**
     * 发送消息撤回通知
     * @param context Context
     * @param messageId 消息ID
     * @param chatId 聊天ID
     * @param isGroup 是否为群聊
     */
    public static void sendRecallMessage(Context context, String messageId, String chatId, int isGroup) {
        try {
            WebSocketManager wsManager = WebSocketManager.getInstance(context);
            if (!wsManager.checkStatus()) {
                return;
            }
            
            JsonObject recallMessage = new JsonObject();
            recallMessage.addProperty("type", "message_recall");
            
            JsonObject data = new JsonObject();
            data.addProperty("messageId", messageId);
            data.addProperty("chatId", chatId);
            data.addProperty("isGroup", isGroup);
            data.addProperty("from_user", UserPreferences.getUserId(context));
            // The recall carries the same keys as the read receipt, with recallTime in epoch
            // millis in place of readTime.
            data.addProperty("recallTime", System.currentTimeMillis());
            
            recallMessage.add("data", data);
            wsManager.send(recallMessage);
            
        } catch (Exception e) {
            // 发送撤回通知失败
        }
    }
    
    /**
     * 发送用户上线状态
     * @param context Context
     * @param isOnline 是否在线
     */
    public static void sendOnlineStatus(Context context, boolean isOnline) {
        try {
            WebSocketManager wsManager = WebSocketManager.getInstance(context);
            if (!wsManager.checkStatus()) {
                return;
            }
            
            JsonObject statusMessage = new JsonObject();
            // The envelope type switches between "online" and "offline", and data.status mirrors
            // it as 1 or 0.
            statusMessage.addProperty("type", isOnline ? "online" : "offline");
            
            JsonObject data = new JsonObject();
            data.addProperty("from_user", UserPreferences.getUserId(context));
            data.addProperty("status", isOnline ? 1 : 0);
            data.addProperty("timestamp", System.currentTimeMillis());
            
            statusMessage.add("data", data);
            wsManager.send(statusMessage);
            
        } catch (Exception e) {
            // 发送在线状态失败
        }
    }
}
