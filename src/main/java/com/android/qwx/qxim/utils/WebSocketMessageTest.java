/*
 * Drives WebSocketMessageExample to push sample messages through the connection, and logs only an
 * outer failure. testWebSocketMessageSending checks the connection, makes one attempt to start the
 * service if it is offline, waits 2 s and rechecks. It then runs the text, typing, heartbeat and
 * online-status sends only when connected. The other public methods each build a fresh example for
 * the given chat and send without any connection check or service start of their own.
 */
package com.android.qwx.qxim.utils;

import android.content.Context;
import android.util.Log;

/**
 * WebSocket消息测试类
 * 用于验证WebSocket消息发送功能是否正常工作
 */
public class WebSocketMessageTest {
    
    private static final String TAG = "WebSocketMessageTest";
    
    /**
     * 测试WebSocket消息发送
     * @param context Context
     * @param chatId 聊天ID
     * @param isGroup 是否为群聊消息
     */
    public static void testWebSocketMessageSending(Context context, String chatId, int isGroup) {
        try {
            // 创建WebSocket消息示例实例
            WebSocketMessageExample example = new WebSocketMessageExample(context, chatId, isGroup);
            
            // 检查WebSocket连接状态
            boolean isConnected = example.isWebSocketConnected();
            // Only one start attempt is made; if the connection is still down after the wait, no
            // sample messages are sent and nothing is logged.
            if (!isConnected) {
                // 尝试启动WebSocket服务
                example.startWebSocketService();
                
                // 等待一段时间后再次检查连接状态
                try {
                    // This blocks the calling thread for 2 s. An interrupt cuts the wait short,
                    // the recheck runs at once, and the interrupt flag is not restored.
                    Thread.sleep(2000); // 等待2秒
                } catch (InterruptedException e) {
                    // 忽略中断异常
                }
                
                // 重新检查连接状态
                isConnected = example.isWebSocketConnected();
            }
            
            // Each of the four helpers catches its own exceptions, so one failed send does not
            // stop the later ones.
            if (isConnected) {
                // 测试发送各种类型的消息
                testTextMessage(example);
                testTypingStatus(example);
                testHeartbeat(example);
                testOnlineStatus(example);
            }
            
        } catch (Exception e) {
            // 测试失败
            Log.e(TAG, "WebSocket message test failed", e);
        }
    }
    
    /**
     * 测试文本消息发送
     * @param example WebSocket消息示例实例
     */
    private static void testTextMessage(WebSocketMessageExample example) {
        try {
            // Appending the current millis makes each test text distinct, so repeated runs can be
            // told apart where they arrive.
            String testContent = "这是一条测试消息 - " + System.currentTimeMillis();
            example.sendTextMessage(testContent);
        } catch (Exception e) {
            // 测试文本消息失败
        }
    }
    
    /**
     * 测试输入状态
     * @param example WebSocket消息示例实例
     */
    private static void testTypingStatus(WebSocketMessageExample example) {
        try {
            // 发送开始输入状态
            example.sendTypingStatus(true);
            
            // 等待1秒
            try {
                // The 1 s gap between the true and false typing updates blocks the caller; an
                // interrupt skips straight to sending false.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // 忽略中断异常
            }
            
            // 发送停止输入状态
            example.sendTypingStatus(false);
        } catch (Exception e) {
            // 测试输入状态失败
        }
    }
    
    /**
     * 测试心跳包
     * @param example WebSocket消息示例实例
     */
    private static void testHeartbeat(WebSocketMessageExample example) {
        try {
            example.sendHeartbeat();
        } catch (Exception e) {
            // 测试心跳包失败
        }
    }
    
    /**
     * 测试在线状态
     * @param example WebSocket消息示例实例
     */
    private static void testOnlineStatus(WebSocketMessageExample example) {
        try {
            example.sendOnlineStatus(true);
        } catch (Exception e) {
            // 测试在线状态失败
        }
    }
    
    /**
     * 测试消息已读状态
     * @param context Context
     * @param chatId 聊天ID
     * @param isGroup 是否为群聊
     * @param messageId 消息ID
     */
    public static void testMessageReadStatus(Context context, String chatId, int isGroup, String messageId) {
        try {
            // A new example is built per call, so nothing is shared with other test runs for the
            // same chat.
            WebSocketMessageExample example = new WebSocketMessageExample(context, chatId, isGroup);
            example.sendMessageReadStatus(messageId);
        } catch (Exception e) {
            // 测试消息已读状态失败
        }
    }
    
    /**
     * 测试消息撤回通知
     * @param context Context
     * @param chatId 聊天ID
     * @param isGroup 是否为群聊
     * @param messageId 消息ID
     */
    public static void testRecallMessage(Context context, String chatId, int isGroup, String messageId) {
        try {
            WebSocketMessageExample example = new WebSocketMessageExample(context, chatId, isGroup);
            example.sendRecallMessage(messageId);
        } catch (Exception e) {
            // 测试撤回通知失败
        }
    }
    
    /**
     * 测试所有类型的消息
     * @param context Context
     * @param chatId 聊天ID
     * @param isGroup 是否为群聊
     */
    public static void testAllMessageTypes(Context context, String chatId, int isGroup) {
        try {
            // All four sends share one try, so each runs only if the one before it did not throw.
            WebSocketMessageExample example = new WebSocketMessageExample(context, chatId, isGroup);
            
            // 测试不同类型的消息
            example.sendTextMessage("测试文本消息");
            
            // 测试位置消息
            example.sendLocationMessage(39.9042, 116.4074, "北京市天安门");
            
            // 测试表情消息
            example.sendEmojiMessage("https://example.com/emoji.png");
            
            // 测试联系人消息
            example.sendContactMessage("123", "测试用户", "https://example.com/avatar.png");
            
        } catch (Exception e) {
            // 测试消息类型失败
        }
    }
}
