/*
 * Drives the WebSocketDiagnostic and WebSocketUrlTest entry points through delayed main-thread
 * posts, so each method returns at once and the diagnostics run over the following seconds.
 * runFullTestSuite nests the other runners. The staggered delays space the repair paths apart, but
 * their own internal timelines can still overlap. Only testAllDiagnosticFunctions logs a failure;
 * the other methods discard exceptions.
 */
package com.android.qwx.qxim.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * WebSocket诊断功能测试类
 * 用于验证诊断功能是否正常工作
 */
public class WebSocketDiagnosticTest {
    
    private static final String TAG = "WebSocketDiagnosticTest";
    
    /**
     * 测试所有诊断功能
     * 
     * @param context 上下文
     */
    public static void testAllDiagnosticFunctions(Context context) {
        // Schedule relative to the call: basic diagnosis now, quick fix at 3000 ms, deep diagnosis
        // at 8000 ms, network report at 12000 ms and full report at 15000 ms. The quick fix's own
        // steps run until 9000 ms, so they overlap the deep diagnosis.
        try {
            // 1. 测试基础诊断功能
            WebSocketDiagnostic.diagnoseWebSocketConnection(context);
            
            // 2. 测试快速修复功能
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                WebSocketDiagnostic.quickFixWebSocketConnection(context);
            }, 3000);
            
            // 3. 测试深度诊断功能
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                WebSocketDiagnostic.deepDiagnoseWebSocketConnection(context);
            }, 8000);
            
            // 4. 测试网络诊断功能
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                WebSocketUrlTest.generateNetworkDiagnosticReport(context);
            }, 12000);
            
            // 5. 测试诊断报告生成
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                WebSocketDiagnostic.generateDiagnosticReport(context);
            }, 15000);
        } catch (Exception e) {
            // Only exceptions thrown synchronously by the basic diagnosis or by scheduling reach
            // this catch. The posted lambdas run later on the main looper, outside this try.
            Log.e(TAG, "testAllDiagnosticFunctions failed", e);
        }
    }
    
    /**
     * 测试单个诊断功能
     * 
     * @param context 上下文
     * @param functionName 测试类型
     */
    public static void testSingleDiagnosticFunction(Context context, String functionName) {
        try {
            // Switching on a null functionName throws NullPointerException, which the catch below
            // absorbs; an unrecognised name falls to default and runs nothing.
            switch (functionName) {
                case "basic":
                    WebSocketDiagnostic.diagnoseWebSocketConnection(context);
                    break;
                case "quickfix":
                    WebSocketDiagnostic.quickFixWebSocketConnection(context);
                    break;
                case "deep":
                    WebSocketDiagnostic.deepDiagnoseWebSocketConnection(context);
                    break;
                case "network":
                    WebSocketUrlTest.generateNetworkDiagnosticReport(context);
                    break;
                case "report":
                    WebSocketDiagnostic.generateDiagnosticReport(context);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }
    }
    
    /**
     * 测试服务绑定功能
     * 
     * @param context 上下文
     */
    public static void testServiceBinding(Context context) {
        try {
            // 测试服务绑定前的状态
            WebSocketDiagnostic.diagnoseWebSocketConnection(context);
            
            // 延迟后再次诊断
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                WebSocketDiagnostic.diagnoseWebSocketConnection(context);
            }, 5000);
            
        } catch (Exception e) {
        }
    }
    
    /**
     * 测试错误处理能力
     * 
     * @param context 上下文
     */
    public static void testErrorHandling(Context context) {
        try {
            // 1. 测试空上下文处理
            WebSocketDiagnostic.diagnoseWebSocketConnection(null);
        } catch (Exception e) {
        }
        
        try {
            // 2. 测试正常上下文
            WebSocketDiagnostic.diagnoseWebSocketConnection(context);
        } catch (Exception e) {
        }
    }
    
    /**
     * 运行完整的测试套件
     * 
     * @param context 上下文
     */
    public static void runFullTestSuite(Context context) {
        // Relative timeline: error handling now, then the binding test at 2000 ms with its second
        // diagnosis at 7000 ms. The full function test starts at 10000 ms and posts its last step
        // for 25000 ms.
        try {
            // 1. 错误处理测试
            testErrorHandling(context);
            
            // 2. 服务绑定测试
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                testServiceBinding(context);
            }, 2000);
            
            // 3. 完整功能测试
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                testAllDiagnosticFunctions(context);
            }, 10000);
            
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
            }, 20000);
            
        } catch (Exception e) {
        }
    }
}
