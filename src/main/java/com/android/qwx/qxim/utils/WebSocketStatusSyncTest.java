/*
 * Exercises the status methods of the WebSocketManager from getInstance, using timers posted to
 * the main thread's Looper. testStatusSync reads the status, forces a sync and rechecks 3 s later;
 * the other methods chain it with WebSocketDiagnostic runs at fixed offsets. Each public method
 * returns right after posting, so the checks finish later on the main thread and no result reaches
 * the caller. runFullStatusSyncTestSuite starts four scenarios at 0, 5, 15 and 25 s, and these
 * overlap with timers that earlier scenarios posted.
 */
package com.android.qwx.qxim.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * WebSocket状态同步测试类
 * 用于验证App WebSocket状态与网页端状态同步功能
 */
public class WebSocketStatusSyncTest {
    
    private static final String TAG = "WebSocketStatusSyncTest";
    
    /**
     * 运行WebSocket状态同步测试
     * @param context Context
     */
    public static void testStatusSync(Context context) {
        try {
            WebSocketManager webSocketManager = WebSocketManager.getInstance(context);
            
            // 获取当前状态
            boolean currentStatus = webSocketManager.checkStatus();
            
            // 强制同步状态
            webSocketManager.forceSyncConnectionStatus();
            
            // 等待同步完成
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                // The Handler is bound to the main Looper, so this recheck runs on the main thread
                // 3 s later even when testStatusSync was called from a background thread.
                @Override
                public void run() {
                    // 再次检查状态
                    webSocketManager.checkStatus();
                }
            }, 3000); // 3秒后检查
            
        } catch (Exception e) {
            // 测试状态同步失败
        }
    }
    
    /**
     * 测试多次状态同步
     * @param context Context
     */
    public static void testMultipleStatusSync(Context context) {
        try {
            WebSocketManager webSocketManager = WebSocketManager.getInstance(context);
            
            // 立即测试
            testStatusSync(context);
            
            // 5秒后测试
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Syncs start at 0, 5 and 10 s, and each one posts its own 3 s recheck, so
                    // checks also run at 3, 8 and 13 s.
                    testStatusSync(context);
                }
            }, 5000);
            
            // 10秒后测试
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    testStatusSync(context);
                }
            }, 10000);
            
        } catch (Exception e) {
            // 测试多次状态同步失败
        }
    }
    
    /**
     * 测试状态同步与诊断结合
     * @param context Context
     */
    public static void testStatusSyncWithDiagnostic(Context context) {
        try {
            // 先进行诊断
            WebSocketDiagnostic.diagnoseWebSocketConnection(context);
            
            // 延迟3秒后进行状态同步
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    testStatusSync(context);
                }
            }, 3000);
            
            // 延迟8秒后再次诊断
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // This second diagnostic at 8 s comes after the sync started at 3 s has had
                    // its own recheck at 6 s, so it sees the state after that sync.
                    WebSocketDiagnostic.diagnoseWebSocketConnection(context);
                }
            }, 8000);
            
        } catch (Exception e) {
            // 测试状态同步与诊断结合功能失败
        }
    }
    
    /**
     * 测试手动状态更新
     * @param context Context
     */
    public static void testManualStatusUpdate(Context context) {
        // Forces the shared manager's connected flag to true, then after 5 s syncs the flag again
        // with the real connection status.
        try {
            WebSocketManager webSocketManager = WebSocketManager.getInstance(context);
            
            // 获取当前状态
            webSocketManager.checkStatus();
            
            // 手动设置为已连接状态
            webSocketManager.manualUpdateConnectionStatus(true);
            
            // 检查状态是否已更新
            webSocketManager.checkStatus();
            
            // 5秒后按真实连接状态同步
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Until this runs, the manual true set above stays on the manager that
                    // getInstance returns.
                    webSocketManager.forceSyncConnectionStatus();
                }
            }, 5000);
            
        } catch (Exception e) {
            // 测试手动状态更新失败
        }
    }
    
    /**
     * 运行完整的状态同步测试套件
     * @param context Context
     */
    public static void runFullStatusSyncTestSuite(Context context) {
        try {
            // 测试1：基本状态同步
            testStatusSync(context);
            
            // 延迟5秒后进行测试2：多次状态同步
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // This scenario posts its own runs at +5 and +10 s, so its last sync lands at
                    // 15 s, the same moment the diagnostic scenario below begins.
                    testMultipleStatusSync(context);
                }
            }, 5000);
            
            // 延迟15秒后进行测试3：状态同步与诊断结合
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    testStatusSyncWithDiagnostic(context);
                }
            }, 15000);
            
            // 延迟25秒后进行测试4：手动状态更新
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    testManualStatusUpdate(context);
                }
            }, 25000);
            
            // 延迟35秒后完成测试
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                }
            }, 35000);
            
        } catch (Exception e) {
            // 状态同步测试套件执行失败
        }
    }
}
