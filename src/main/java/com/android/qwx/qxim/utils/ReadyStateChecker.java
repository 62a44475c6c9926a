/*
 * Reports on the WebSocket library's ReadyState enum. getReadyStateInfo is the only method that
 * returns anything: a text block giving the number of constants, followed by one line per
 * constant.
 */
package com.android.qwx.qxim.utils;

import org.java_websocket.enums.ReadyState;

/**
 * ReadyState 枚举值检查工具
 */
public class ReadyStateChecker {
    
    private static final String TAG = "ReadyStateChecker";
    
    /**
     * 检查所有 ReadyState 枚举值
     */
    public static void checkAllValues() {
        try {
            for (ReadyState state : ReadyState.values()) {
            }
        } catch (Exception e) {
            // 枚举检查失败时静默处理
        }
    }
    
    /**
     * 获取 ReadyState 枚举值的字符串表示
     */
    public static String getReadyStateInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append("ReadyState Enum Information:\n");
        
        try {
            ReadyState[] values = ReadyState.values();
            sb.append("Total values: ").append(values.length).append("\n");
            
            // Each line shows name() and toString(), which are the same unless the enum overrides
            // toString. If an exception is thrown, the text built so far is kept and the exception
            // message is appended.
            for (ReadyState state : values) {
                sb.append("  ").append(state.name())
                  .append(" = ").append(state.toString())
                  .append("\n");
            }
        } catch (Exception e) {
            sb.append("Error: ").append(e.getMessage());
        }
        
        return sb.toString();
    }
    
    /**
     * 检查特定的 ReadyState 值
     */
    public static void checkSpecificValues() {
    }
}
