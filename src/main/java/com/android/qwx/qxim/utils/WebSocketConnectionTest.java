/*
 * Exercises the WebSocket library's ReadyState enum the way the app's connection code reasons
 * about it, centred on a rule that treats only the last declared constant as a reason to
 * reconnect. runAllTests calls the value, logic and transition checks in that order. Each check
 * catches its own exceptions, and none returns a result to callers.
 */
package com.android.qwx.qxim.utils;

import android.content.Context;

import org.java_websocket.enums.ReadyState;

/**
 * WebSocket连接测试类
 * 用于验证WebSocket连接状态判断逻辑
 */
public class WebSocketConnectionTest {
    
    private static final String TAG = "WebSocketConnectionTest";
    
    private Context context;
    
    public WebSocketConnectionTest(Context context) {
        this.context = context;
    }
    
    /**
     * 测试ReadyState常量值
     */
    public void testReadyStateValues() {
        try {
            ReadyState[] states = ReadyState.values();
            
            for (ReadyState state : states) {
            }
            
            // 验证实际使用的状态
            if (states.length > 0) {
                ReadyState activeState = states[0];
            }
            
        } catch (Exception e) {
        }
    }
    
    /**
     * 测试连接状态判断逻辑
     */
    public void testConnectionStateLogic() {
        try {

            ReadyState[] states = ReadyState.values();
            
            // 测试每个状态的判断逻辑
            for (ReadyState state : states) {
                // Applies the reconnect rule to every constant in declaration order; for example,
                // with four constants only the fourth yields true.
                boolean shouldReconnect = shouldReconnectBasedOnState(state);
            }
            
        } catch (Exception e) {
        }
    }
    
    /**
     * 根据状态判断是否应该重连
     */
    private boolean shouldReconnectBasedOnState(ReadyState state) {
        try {
            ReadyState[] states = ReadyState.values();
            // The rule compares by identity against the final element of values(), so it depends
            // on declaration order. An empty enum short-circuits to false before any indexing.
            return states.length > 0 && state == states[states.length - 1];
        } catch (Exception e) {
            // Any exception is reported as no reconnect.
            return false;
        }
    }
    
    /**
     * 测试状态转换
     */
    public void testStateTransitions() {
        try {
            
            ReadyState[] states = ReadyState.values();
            
            for (int i = 0; i < states.length; i++) {
            }
            
        } catch (Exception e) {
        }
    }
    
    /**
     * 运行所有测试
     */
    public void runAllTests() {
        try {
            testReadyStateValues();
            testConnectionStateLogic();
            testStateTransitions();
            
        } catch (Exception e) {
        }
    }
    
    /**
     * 清理测试资源
     */
    public void cleanup() {
    }

}
