/*
 * Makes an Activity's status bar transparent and picks dark or light status bar icons through the
 * window's insets controller; a null Activity is ignored.
 */
package com.android.qwx.qxim.utils;

import android.app.Activity;
import android.graphics.Color;
import android.view.Window;

import androidx.core.view.WindowCompat;

/**
 * 状态栏工具类
 */
public class StatusBarUtils {

    /**
     * 设置透明状态栏
     * @param lightStatusBar true 时状态栏文字/图标为深色（用于浅色背景）
     */
    public static void setTransparentStatusBar(Activity activity, boolean lightStatusBar) {
        if (activity == null) return;
        Window window = activity.getWindow();
        window.setStatusBarColor(Color.TRANSPARENT);
        WindowCompat.getInsetsController(window, window.getDecorView())
                .setAppearanceLightStatusBars(lightStatusBar);
    }
}
