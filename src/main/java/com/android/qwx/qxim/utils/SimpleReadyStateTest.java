/*
 * Walks the constants of the WebSocket library's ReadyState enum and renders them as text.
 * runBasicTest calls three private checks in a fixed order, and each check reads
 * ReadyState.values() on its own and catches its own exceptions. getTestSummary is the one method
 * that returns a result, and no state is shared between calls besides the Context handed to the
 * constructor.
 */
package com.android.qwx.qxim.utils;

import android.content.Context;

import org.java_websocket.enums.ReadyState;

/**
 * 简单的ReadyState测试
 * 专注于验证实际可用的状态
 */
public class SimpleReadyStateTest {
    
    private static final String TAG = "SimpleReadyStateTest";
    
    private Context context;
    
    public SimpleReadyStateTest(Context context) {
        this.context = context;
    }
    
    /**
     * 运行基本测试
     */
    public void runBasicTest() {
        // The outer catch only sees exceptions that escape a check, and each check catches its
        // own, so a failure in one does not stop the next.
        try {
            // 检查枚举值
            checkEnumValues();
            
            // 测试状态比较功能
            checkStateComparison();
            
            // 测试状态转换
            checkStateTransitions();
            
        } catch (Exception e) {
        }
    }
    
    /**
     * 检查枚举值
     */
    private void checkEnumValues() {
        try {
            ReadyState[] states = ReadyState.values();
            
            for (int i = 0; i < states.length; i++) {
                ReadyState state = states[i];
            }
            
        } catch (Exception e) {
        }
    }
    
    /**
     * 检查状态比较
     */
    private void checkStateComparison() {
        try {
            ReadyState[] states = ReadyState.values();
            // The length guard keeps indexes 0 and 1 in range when the enum has fewer than two
            // constants.
            if (states.length >= 2) {
                ReadyState state1 = states[0];
                ReadyState state2 = states[1];
            }
            
        } catch (Exception e) {
        }
    }
    
    /**
     * 检查状态转换
     */
    private void checkStateTransitions() {
        try {
            ReadyState[] states = ReadyState.values();
            if (states.length >= 2) {
                for (int i = 0; i < states.length - 1; i++) {
                }
            }
            
        } catch (Exception e) {
        }
    }
    
    /**
     * 获取测试总结
     */
    public String getTestSummary() {
        StringBuilder summary = new StringBuilder();
        summary.append("ReadyState Test Summary:\n");
        summary.append("=======================\n");
        
        try {
            ReadyState[] states = ReadyState.values();
            summary.append("Total enum values: ").append(states.length).append("\n");
            for (int i = 0; i < states.length; i++) {
                // Lines are numbered from 1 and pair name() with toString(); for an enum with
                // three constants the output is the two header lines, then "Total enum values: 3",
                // then entries 1 to 3.
                summary.append((i + 1)).append(". ").append(states[i].name())
                       .append(" = ").append(states[i].toString()).append("\n");
            }
            
            
        } catch (Exception e) {
            // The error text has no trailing newline and follows whatever lines were written
            // before the exception.
            summary.append("Error: ").append(e.getMessage());
        }
        
        return summary.toString();
    }
    
    /**
     * 清理资源
     */
    public void cleanup() {
    }
}
