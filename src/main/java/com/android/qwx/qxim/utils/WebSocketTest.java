/*
 * Runs a set of blocking checks against the WebSocketManager from getInstance, using
 * WebSocketUsageExample to connect and to send chat messages. runAllTests calls the connection,
 * sending, listener, configuration and error steps in that order. Sending runs only if the
 * connection step connected within its 5 s poll. Polling and sleeps on the calling thread can
 * block it for about 8 s in total. Each step catches its own exceptions. getTestSummary reports
 * the manager's state as text at the time it is called, and cleanup releases the example.
 */
package com.android.qwx.qxim.utils;

import android.content.Context;

import com.google.gson.JsonObject;

/**
 * WebSocket测试类
 * 用于验证WebSocket功能是否正常工作
 */
public class WebSocketTest {
    
    private static final String TAG = "WebSocketTest";
    private Context context;
    private WebSocketManager webSocketManager;
    /**
     * This single example instance is used by every test and released by cleanup().
     */
    private WebSocketUsageExample webSocketExample;
    
    public WebSocketTest(Context context) {
        this.context = context;
        this.webSocketManager = WebSocketManager.getInstance(context);
        this.webSocketExample = new WebSocketUsageExample(context);
    }
    
    /**
     * 运行所有WebSocket测试
     */
    public void runAllTests() {
        // The order matters: testMessageSending needs the connection that testBasicConnection
        // tries to make, and testConfiguration changes settings before testErrorHandling runs.
        testBasicConnection();
        testMessageSending();
        testStatusListening();
        testConfiguration();
        testErrorHandling();
    }
    
    /**
     * 测试基本连接功能
     */
    public void testBasicConnection() {
        // connectWebSocket is followed by up to 5 s of polling, and the method does not report
        // whether a connection came up.
        try {
            // 检查初始连接状态
            boolean wasConnected = webSocketManager.isConnected();
            
            // 尝试连接WebSocket
            webSocketExample.connectWebSocket();
            
            // 等待连接建立
            waitForConnection(5000);
            
            // 检查连接状态
            boolean isConnected = webSocketManager.isConnected();
            
        } catch (Exception e) {
            // 测试基本连接功能失败
        }
    }
    
    /**
     * 测试消息发送功能
     */
    public void testMessageSending() {
        try {
            // All sending is skipped when offline, the opposite of testErrorHandling, which sends
            // only when offline.
            if (!webSocketManager.isConnected()) {
                return;
            }
            
            // 发送测试消息
            JsonObject testMessage = new JsonObject();
            testMessage.addProperty("type", "test");
            testMessage.addProperty("content", "Hello from Android");
            testMessage.addProperty("timestamp", System.currentTimeMillis());
            
            // The raw test message goes straight through the manager, while the chat message and
            // heartbeat go through the example, so both send paths are exercised.
            webSocketManager.send(testMessage);
            
            // 发送聊天消息
            webSocketExample.sendChatMessage("test_user", "Test chat message", false);
            
            // 发送心跳包
            webSocketExample.sendHeartbeat();
            
        } catch (Exception e) {
            // 测试消息发送功能失败
        }
    }
    
    /**
     * 测试状态监听功能
     */
    public void testStatusListening() {
        try {
            // 创建测试用的状态监听器
            WebSocketManager.StatusListener statusListener = new WebSocketManager.StatusListener() {
                // The callbacks are empty, so registering and removing the listeners only
                // exercises the add and remove calls.
                @Override
                public void onConnectionStatusChanged(boolean isConnected) {
                    // 连接状态变化
                }
                
                @Override
                public void onClientIdReceived(String clientId) {
                    // 收到客户端ID
                }
                
                @Override
                public void onBindUidSuccess() {
                }
                
                @Override
                public void onBindUidFailed() {
                }
            };
            
            // 添加状态监听器
            webSocketManager.addStatusListener(statusListener);
            
            // 创建测试用的消息监听器
            WebSocketManager.MessageListener messageListener = new WebSocketManager.MessageListener() {
                @Override
                public void onMessageReceived(String message, String type) {
                    // 接收到消息
                }
            };
            
            // 添加消息监听器
            webSocketManager.addMessageListener(messageListener);
            
            // 等待一段时间以接收消息
            try {
                // The listeners stay registered for 3 s of blocking sleep; on interrupt the flag
                // is restored and removal follows at once.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            
            // 移除监听器
            webSocketManager.removeStatusListener(statusListener);
            // Both listeners are removed even if nothing arrived, but an exception thrown before
            // this point skips removal and leaves them registered.
            webSocketManager.removeMessageListener(messageListener);
            
        } catch (Exception e) {
            // 测试状态监听功能失败
        }
    }
    
    /**
     * 测试配置功能
     */
    public void testConfiguration() {
        // These setters change the shared manager's heartbeat (30 s) and reconnect delay (20 s)
        // and are not restored afterwards, so later code sees the new values.
        try {
            // 设置重连条件
            webSocketManager.setReconnectCondition(2, 1, false);
            
            // 设置心跳间隔
            webSocketManager.setHeartbeatInterval(30000L); // 30秒
            
            // 设置重连延迟
            webSocketManager.setReconnectDelay(20000L); // 20秒
            
            // 获取当前配置状态
            String connectionStatus = webSocketManager.getConnectionStatus();
            
        } catch (Exception e) {
            // 测试配置功能失败
        }
    }
    
    /**
     * 测试错误处理功能
     */
    public void testErrorHandling() {
        try {
            if (!webSocketManager.isConnected()) {
                
                // 尝试发送消息（应该失败）
                JsonObject testMessage = new JsonObject();
                testMessage.addProperty("type", "test");
                testMessage.addProperty("content", "This should fail");
                
                webSocketManager.send(testMessage);
                
            }
            
            // 检查状态
            webSocketManager.checkStatus();
            
        } catch (Exception e) {
            // 测试错误处理功能失败
        }
    }
    
    /**
     * 等待WebSocket连接建立
     * @param timeoutMs 超时时间（毫秒）
     */
    private void waitForConnection(long timeoutMs) {
        long startTime = System.currentTimeMillis();
        
        // This polls every 100 ms until connected or until timeoutMs has passed; for example, 5000
        // ms allows about 50 checks. On interrupt it restores the flag and stops waiting. It
        // returns nothing, so callers re-read isConnected().
        while (System.currentTimeMillis() - startTime < timeoutMs) {
            if (webSocketManager.isConnected()) {
                return;
            }
            
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
    }
    
    /**
     * 运行性能测试
     */
    public void runPerformanceTest() {
        try {
            if (!webSocketManager.isConnected()) {
                return;
            }
            
            long startTime = System.currentTimeMillis();
            // The 100 messages are sent back to back with no pause, and the two timestamps bracket
            // the loop.
            int messageCount = 100;
            
            // 发送大量消息进行性能测试
            for (int i = 0; i < messageCount; i++) {
                JsonObject perfMessage = new JsonObject();
                perfMessage.addProperty("type", "performance_test");
                perfMessage.addProperty("index", i);
                perfMessage.addProperty("timestamp", System.currentTimeMillis());
                
                webSocketManager.send(perfMessage);
            }
            
            long endTime = System.currentTimeMillis();
            
        } catch (Exception e) {
            // 性能测试失败
        }
    }
    
    /**
     * 运行压力测试
     */
    public void runStressTest() {
        try {
            if (!webSocketManager.isConnected()) {
                return;
            }
            
            long startTime = System.currentTimeMillis();
            int messageCount = 1000;
            
            // 高频发送消息进行压力测试
            for (int i = 0; i < messageCount; i++) {
                JsonObject stressMessage = new JsonObject();
                stressMessage.addProperty("type", "stress_test");
                stressMessage.addProperty("index", i);
                stressMessage.addProperty("timestamp", System.currentTimeMillis());
                
                webSocketManager.send(stressMessage);

                // 每100条消息暂停一下
                if (i % 100 == 0) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
            
            long endTime = System.currentTimeMillis();
            
        } catch (Exception e) {
            // 压力测试失败
        }
    }
    
    /**
     * 清理测试资源
     */
    public void cleanup() {
        try {
            // Only the example is released here; the manager itself is left running.
            if (webSocketExample != null) {
                webSocketExample.cleanup();
            }
        } catch (Exception e) {
            // 清理测试资源失败
        }
    }
    
    /**
     * 获取测试报告
     * @return 测试报告字符串
     */
    public String getTestSummary() {
        // Each line reads the manager's state at call time, and nothing from earlier test runs is
        // recorded.
        StringBuilder report = new StringBuilder();
        report.append("WebSocket Test Summary:\n");
        report.append("=====================\n");
        report.append("Connection Status: ").append(webSocketManager.isConnected()).append("\n");
        report.append("Initialized: ").append(webSocketManager.isInitialized()).append("\n");
        report.append("Client ID: ").append(webSocketManager.getClientId()).append("\n");
        report.append("Network Status: ").append(webSocketManager.getNetworkStatus()).append("\n");
        report.append("Connection Info: ").append(webSocketManager.getConnectionStatus());
        
        return report.toString();
    }
}
