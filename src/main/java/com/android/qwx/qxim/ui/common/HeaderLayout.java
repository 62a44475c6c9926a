/*
 * Wraps an already inflated header view. It looks up the status bar placeholder, title, back
 * button and two action buttons, wires their clicks, and prepares the activity window for drawing
 * under a transparent status bar. The placeholder is then sized to the system status bar height so
 * the header content sits below the bar. Setters return this so calls can be chained. Listeners
 * live in fields read at click time, so they can be set or replaced after construction.
 */
package com.android.qwx.qxim.ui.common;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.android.qwx.qxim.R;

/**
 * 通用头部布局封装类
 * 支持刘海屏、动态获取状态栏高度，并应用透明状态栏模式
 */
public class HeaderLayout {

    private final Activity activity;
    private final View headerView;
    private final View statusBarPlaceholder;
    private final TextView titleView;
    private final ImageButton backButton;
    private final LinearLayout rightActions;
    private final ImageButton action1Button;
    private final ImageButton action2Button;

    // 点击监听器
    private OnBackClickListener onBackClickListener;
    /**
     * These fields are read inside the click lambdas on each tap; while one is null, its button
     * does nothing.
     */
    private OnActionClickListener onAction1ClickListener;
    private OnActionClickListener onAction2ClickListener;

    public HeaderLayout(Activity activity, View headerView) {
        this.activity = activity;
        this.headerView = headerView;

        // 初始化View
        statusBarPlaceholder = headerView.findViewById(R.id.status_bar_placeholder);
        // All six ids must exist in the header view, because they are used without null checks.
        titleView = headerView.findViewById(R.id.tv_title);
        backButton = headerView.findViewById(R.id.btn_back);
        rightActions = headerView.findViewById(R.id.right_actions);
        action1Button = headerView.findViewById(R.id.btn_action1);
        action2Button = headerView.findViewById(R.id.btn_action2);

        // 设置监听器
        setupListeners();

        // 设置透明状态栏
        setupStatusBar();
    }

    /**
     * 设置点击事件监听器
     */
    private void setupListeners() {
        // A back tap uses the custom listener if one is set and otherwise finishes the activity,
        // so setting a listener replaces the default close.
        backButton.setOnClickListener(v -> {
            if (onBackClickListener != null) {
                onBackClickListener.onBackClick();
            } else {
                // 默认返回行为
                activity.finish();
            }
        });

        action1Button.setOnClickListener(v -> {
            if (onAction1ClickListener != null) {
                onAction1ClickListener.onActionClick();
            }
        });

        action2Button.setOnClickListener(v -> {
            if (onAction2ClickListener != null) {
                onAction2ClickListener.onActionClick();
            }
        });
    }

    /**
     * 设置透明状态栏
     */
    private void setupStatusBar() {
        // Runs once, from the constructor, against the activity's window, so it changes window
        // state for the whole activity and not just the header.
        Window window = activity.getWindow();

        // 设置状态栏透明
        window.setStatusBarColor(Color.TRANSPARENT);

        // On API 30 and up, the insets controller turns the light-status-bar appearance off,
        // giving light icons, and leaves the bars shown. Below API 30, LAYOUT_STABLE with
        // LAYOUT_FULLSCREEN lets content draw behind the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11+ (API 30+)
            WindowInsetsControllerCompat windowInsetsController =
                    WindowCompat.getInsetsController(window, window.getDecorView());
            windowInsetsController.setAppearanceLightStatusBars(false); // false = 白色状态栏文字
            windowInsetsController.hide(WindowInsetsCompat.Type.statusBars());
            windowInsetsController.show(WindowInsetsCompat.Type.statusBars());
        } else {
            // Android 10 及以下
            View decorView = window.getDecorView();
            int flags = 0;
            flags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            flags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            decorView.setSystemUiVisibility(flags);
        }

        // 支持刘海屏全面屏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // SHORT_EDGES lets the window extend into a display cutout along the short edges of
            // the screen.
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(lp);
        }

        // 动态调整状态栏占位视图高度
        adjustStatusBarHeight();
    }

    /**
     * 动态调整状态栏占位视图高度
     */
    private void adjustStatusBarHeight() {
        // Only the height of the placeholder's existing layout params is overwritten. For example,
        // a status_bar_height of 24dp at density 3 gives 72px.
        int statusBarHeight = getStatusBarHeight();
        ViewGroup.LayoutParams params = statusBarPlaceholder.getLayoutParams();
        params.height = statusBarHeight;
        statusBarPlaceholder.setLayoutParams(params);
    }

    /**
     * 获取状态栏高度，获取不到时返回0
     */
    private int getStatusBarHeight() {
        int result = 0;
        // The platform dimen is looked up by name. A missing resource gives id 0, which leaves the
        // result at 0 and collapses the placeholder.
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");

        if (resourceId > 0) {
            result = activity.getResources().getDimensionPixelSize(resourceId);
        }

        return result;
    }

    /**
     * 设置标题
     */
    public HeaderLayout setTitle(int resId) {
        titleView.setText(resId);
        return this;
    }

    /**
     * 设置标题
     */
    public HeaderLayout setTitle(String title) {
        titleView.setText(title);
        return this;
    }

    /**
     * 隐藏/显示返回按钮
     */
    public HeaderLayout showBackButton(boolean show) {
        // GONE removes the button from layout instead of only hiding it.
        backButton.setVisibility(show ? View.VISIBLE : View.GONE);
        return this;
    }

    /**
     * 设置返回按钮点击监听
     */
    public HeaderLayout setOnBackClickListener(OnBackClickListener listener) {
        this.onBackClickListener = listener;
        return this;
    }

    /**
     * 显示/隐藏右侧操作按钮区域
     */
    public HeaderLayout showRightActions(boolean show) {
        // This toggles only the container. An action shows only when both this container and its
        // own button are visible.
        rightActions.setVisibility(show ? View.VISIBLE : View.GONE);
        return this;
    }

    /**
     * 设置操作按钮1
     * @param iconResId 图标资源ID
     * @param listener 点击监听器
     */
    public HeaderLayout setAction1(int iconResId, OnActionClickListener listener) {
        // Each call replaces both the icon and the listener. A null listener leaves the button
        // visible but inert.
        action1Button.setImageResource(iconResId);
        action1Button.setVisibility(View.VISIBLE);
        this.onAction1ClickListener = listener;
        return this;
    }

    /**
     * 设置操作按钮2
     * @param iconResId 图标资源ID
     * @param listener 点击监听器
     */
    public HeaderLayout setAction2(int iconResId, OnActionClickListener listener) {
        action2Button.setImageResource(iconResId);
        action2Button.setVisibility(View.VISIBLE);
        this.onAction2ClickListener = listener;
        return this;
    }

    /**
     * 设置背景颜色
     */
    public HeaderLayout setBackgroundColor(int color) {
        headerView.setBackgroundColor(color);
        return this;
    }

    /**
     * 设置状态栏颜色
     */
    public HeaderLayout setStatusBarColor(int color) {
        // Colors only the placeholder strip, which is what shows behind the transparent status
        // bar.
        statusBarPlaceholder.setBackgroundColor(color);
        return this;
    }

    /**
     * 设置标题颜色
     */
    public HeaderLayout setTitleColor(int color) {
        titleView.setTextColor(color);
        return this;
    }

    /**
     * 设置返回按钮图标
     */
    public HeaderLayout setBackIcon(int iconResId) {
        backButton.setImageResource(iconResId);
        return this;
    }

    /**
     * 设置返回按钮颜色
     */
    public HeaderLayout setBackIconColor(int color) {
        // setColorFilter with a plain color tints the icon using the default SRC_ATOP mode.
        backButton.setColorFilter(color);
        return this;
    }

    /**
     * 返回按钮点击监听器
     */
    public interface OnBackClickListener {
        void onBackClick();
    }

    /**
     * 操作按钮点击监听器
     */
    public interface OnActionClickListener {
        void onActionClick();
    }

    /**
     * 获取头部视图
     */
    public View getHeaderView() {
        return headerView;
    }

    /**
     * 获取标题视图
     */
    public TextView getTitleView() {
        return titleView;
    }

    /**
     * 获取返回按钮
     */
    public ImageButton getBackButton() {
        return backButton;
    }
}
