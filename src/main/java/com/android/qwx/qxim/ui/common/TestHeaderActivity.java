/*
 * Demo subclass that fills the header with a title, a back button that shows a toast before
 * finishing, and two toast-only action buttons, then writes a fixed feature list into its content
 * view. initViews runs after the header exists, so the shortcut setters take effect.
 */
package com.android.qwx.qxim.ui.common;

import android.widget.TextView;

import com.android.qwx.qxim.R;
import com.android.qwx.qxim.utils.UiToast;

/**
 * 测试头部布局的Activity
 */
public class TestHeaderActivity extends BaseHeaderActivity {

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_test_header;
    }

    @Override
    protected void initViews() {
        super.initViews();

        // 设置标题
        setHeaderTitle("测试头部布局");

        // 显示返回按钮
        showBackButton(true);

        // 设置返回按钮点击监听
        setOnBackClickListener(() -> {
            // This listener replaces HeaderLayout's default finish, so it must call finish itself.
            UiToast.showShort(this, "返回按钮被点击");
            finish();
        });

        // 设置右侧操作按钮1
        getHeaderLayout().setAction1(android.R.drawable.ic_menu_edit, () -> {
            // setAction1 makes the button visible, but it appears only once showRightActions(true)
            // below shows the container.
            UiToast.showShort(this, "编辑按钮被点击");
        });

        // 设置右侧操作按钮2
        getHeaderLayout().setAction2(android.R.drawable.ic_menu_more, () -> {
            UiToast.showShort(this, "更多按钮被点击");
        });

        // 显示右侧操作按钮
        getHeaderLayout().showRightActions(true);
    }

    @Override
    protected void setupData() {
        super.setupData();

        // 设置内容文本
        TextView contentText = findViewById(R.id.tv_content);
        // findViewById returns null if activity_test_header has no tv_content, and the text is
        // then skipped.
        if (contentText != null) {
            contentText.setText("这是一个测试头部布局的页面\n\n" +
                    "特性：\n" +
                    "✓ 透明状态栏\n" +
                    "✓ 刘海屏适配\n" +
                    "✓ 动态状态栏高度\n" +
                    "✓ 返回按钮\n" +
                    "✓ 右侧操作按钮\n" +
                    "✓ 内容自动下移避免遮挡");
        }
    }
}
