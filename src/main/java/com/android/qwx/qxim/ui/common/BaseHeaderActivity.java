/*
 * Builds each subclass's layout in code: a vertical LinearLayout holding the inflated header above
 * a FrameLayout that fills the remaining height, into which the subclass's content layout is
 * inflated. onCreate fixes the order: theme, root view, HeaderLayout, content, then the initViews
 * and setupData hooks. Because of that order, both hooks can find content views and use the header
 * shortcuts. The shortcut methods forward to HeaderLayout and do nothing while it is still null.
 */
package com.android.qwx.qxim.ui.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.android.qwx.qxim.R;

/**
 * 基础标题栏Activity
 * 所有需要使用通用头部布局的Activity继承此类
 */
public abstract class BaseHeaderActivity extends AppCompatActivity {

    protected HeaderLayout headerLayout;
    protected FrameLayout contentContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before any view is inflated below, so the header and content layouts
        // pick up its attributes.
        setTheme(R.style.Theme_QXIM_TransparentStatusBar);

        // 创建根布局
        View rootView = createRootLayout();
        setContentView(rootView);

        // 初始化头部
        initHeaderLayout();

        // 加载内容
        loadContentLayout();

        // 初始化视图
        initViews();
        setupData();
    }

    /**
     * 创建根布局
     */
    private View createRootLayout() {
        // 创建根LinearLayout（纵向排列头部与内容）
        LinearLayout rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // 加载并添加header布局
        LayoutInflater inflater = LayoutInflater.from(this);
        // attachToRoot is false, so the header receives layout params from rootLayout and is then
        // added first, above the content.
        View headerView = inflater.inflate(R.layout.layout_header, rootLayout, false);
        rootLayout.addView(headerView);

        // 创建内容容器
        contentContainer = new FrameLayout(this);
        // Height 0 with weight 1 makes the container take all the vertical space left below the
        // header.
        contentContainer.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0, 1f));
        rootLayout.addView(contentContainer);

        return rootLayout;
    }

    /**
     * 初始化HeaderLayout
     */
    private void initHeaderLayout() {
        // The header root is found as the parent of the status bar placeholder, so layout_header
        // must keep that id as a direct child of its root view.
        View statusBarPlaceholder = findViewById(R.id.status_bar_placeholder);
        View headerView = (View) statusBarPlaceholder.getParent();

        headerLayout = new HeaderLayout(this, headerView);
        // 设置默认显示左侧返回按钮
        headerLayout.showBackButton(true);

        // 设置标题（如果Activity有指定的标题）
        String title = getTitle().toString();
        // The activity title, such as the manifest label, becomes the default header text. An
        // empty title leaves the layout's own text in place.
        if (title != null && !title.isEmpty()) {
            headerLayout.setTitle(title);
        }
    }

    /**
     * 加载内容布局
     */
    private void loadContentLayout() {
        int contentLayoutId = getContentLayoutId();
        // A subclass returning 0 gets an empty container. Otherwise its layout is inflated
        // straight into the container with attachToRoot true.
        if (contentLayoutId != 0) {
            LayoutInflater inflater = LayoutInflater.from(this);
            inflater.inflate(contentLayoutId, contentContainer, true);
        }
    }

    /**
     * 初始化视图
     * 子类可重写此方法进行自定义初始化
     */
    protected void initViews() {
        // 默认空实现
    }

    /**
     * 设置数据
     * 子类可重写此方法加载数据
     */
    protected void setupData() {
        // 默认空实现
    }

    /**
     * 获取内容布局ID
     * 子类必须实现此方法返回内容区域的布局
     */
    protected abstract int getContentLayoutId();

    /**
     * 设置标题（快捷方法）
     */
    public void setHeaderTitle(String title) {
        // headerLayout is null only before initHeaderLayout has run, for example when a subclass
        // calls this before super.onCreate.
        if (headerLayout != null) {
            headerLayout.setTitle(title);
        }
    }

    /**
     * 设置标题（快捷方法）
     */
    public void setHeaderTitle(int resId) {
        if (headerLayout != null) {
            headerLayout.setTitle(resId);
        }
    }

    /**
     * 显示/隐藏返回按钮（快捷方法）
     */
    public void showBackButton(boolean show) {
        if (headerLayout != null) {
            headerLayout.showBackButton(show);
        }
    }

    /**
     * 设置返回按钮点击监听（快捷方法）
     */
    public void setOnBackClickListener(HeaderLayout.OnBackClickListener listener) {
        if (headerLayout != null) {
            headerLayout.setOnBackClickListener(listener);
        }
    }

    /**
     * 获取HeaderLayout对象（用于自定义操作）
     */
    public HeaderLayout getHeaderLayout() {
        return headerLayout;
    }
}
