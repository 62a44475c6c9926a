/*
 * Shows how to use WebSocketManager. The constructor registers one status listener and one message
 * listener on the shared manager, and their callbacks only log. connectWebSocket starts the
 * connection, and the send methods go through WebSocketMessageHelper with the current user's id
 * from UserPreferences. cleanup must be called when done, since the manager keeps the listeners
 * until they are removed.
 */
package com.android.qwx.qxim.utils;

import android.content.Context;
import android.util.Log;

import com.android.qwx.qxim.data.model.Message;
import com.android.qwx.qxim.data.preferences.UserPreferences;

/**
 * WebSocket使用示例类
 * 展示如何连接、监听状态和消息、发送聊天消息和心跳
 */
public class WebSocketUsageExample {

    private static final String TAG = "WebSocketUsageExample";
    private Context context;
    private WebSocketManager webSocketManager;

    /**
     * Logs each connection stage: connection state, client id received, and success or failure of
     * binding the user.
     */
    private final WebSocketManager.StatusListener statusListener = new WebSocketManager.StatusListener() {
        @Override
        public void onConnectionStatusChanged(boolean connected) {
            Log.d(TAG, "连接状态: " + connected);
        }

        @Override
        public void onClientIdReceived(String clientId) {
            Log.d(TAG, "收到客户端ID: " + clientId);
        }

        @Override
        public void onBindUidSuccess() {
            Log.d(TAG, "绑定用户成功");
        }

        @Override
        public void onBindUidFailed() {
            Log.d(TAG, "绑定用户失败");
        }
    };

    private final WebSocketManager.MessageListener messageListener =
            (message, messageType) -> Log.d(TAG, "收到消息: type=" + messageType + ", message=" + message);

    public WebSocketUsageExample(Context context) {
        this.context = context;
        this.webSocketManager = WebSocketManager.getInstance(context);
        webSocketManager.addStatusListener(statusListener);
        webSocketManager.addMessageListener(messageListener);
    }

    /**
     * 连接WebSocket
     */
    public void connectWebSocket() {
        webSocketManager.connectSocketInit(null);
    }

    /**
     * 发送文本聊天消息
     */
    public void sendChatMessage(String toContactId, String text, boolean isGroup) {
        String userId = UserPreferences.getUserId(context);
        Message message = MessageManager.createTextMessage(toContactId, userId, toContactId, text);
        // The group flag goes to the helper as 1 for a group and 0 for a single chat.
        WebSocketMessageHelper.sendChatMessage(context, message, isGroup ? 1 : 0);
    }

    /**
     * 发送心跳包
     */
    public void sendHeartbeat() {
        WebSocketMessageHelper.sendHeartbeat(context);
    }

    /**
     * 移除监听器
     */
    public void cleanup() {
        // Removes the same listener objects that were added, which is why they are held in final
        // fields.
        webSocketManager.removeStatusListener(statusListener);
        webSocketManager.removeMessageListener(messageListener);
    }
}
