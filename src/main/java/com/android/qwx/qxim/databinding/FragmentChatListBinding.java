/*
 * Gives typed access to the views of fragment_chat_list: two ImageViews, a TabLayout, a
 * SwipeRefreshLayout wrapping a RecyclerView, a ProgressBar and a FloatingActionButton. Its static
 * factories either inflate R.layout.fragment_chat_list through ViewDataBinding.inflateInternal or
 * wrap an existing root through ViewDataBinding.bind. They use
 * DataBindingUtil.getDefaultComponent() when no component is given. FragmentChatListBindingImpl
 * supplies the views, and the nested announcement binding, through the protected constructor.
 */
package com.android.qwx.qxim.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.qwx.qxim.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

/**
 * Data-binding variant for fragment_chat_list. The announcement bar is an included plain layout,
 * bound through AnnouncementBarBinding. The layout exposes views only, with no variables.
 */
public abstract class FragmentChatListBinding extends ViewDataBinding {
  /**
   * Holds a nested binding rather than a view, so the bar's children are reached through its
   * fields. The subclass passes null here when mapping found no view for the include.
   */
  @NonNull
  public final AnnouncementBarBinding announcementBar;

  @NonNull
  public final FloatingActionButton fabNewChat;

  @NonNull
  public final ImageView ivPlus;

  @NonNull
  public final ImageView ivSearch;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final TabLayout tabLayout;

  /**
   * The subclass passes 0 for _localFieldCount and builds announcementBar before it calls this
   * constructor.
   */
  protected FragmentChatListBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AnnouncementBarBinding announcementBar, FloatingActionButton fabNewChat, ImageView ivPlus,
      ImageView ivSearch, ProgressBar progressBar, RecyclerView recyclerView,
      SwipeRefreshLayout swipeRefresh, TabLayout tabLayout) {
    super(_bindingComponent, _root, _localFieldCount);
    this.announcementBar = announcementBar;
    this.fabNewChat = fabNewChat;
    this.ivPlus = ivPlus;
    this.ivSearch = ivSearch;
    this.progressBar = progressBar;
    this.recyclerView = recyclerView;
    this.swipeRefresh = swipeRefresh;
    this.tabLayout = tabLayout;
  }

  @NonNull
  public static FragmentChatListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // When attachToRoot is true the tree is added to root; when it is false, root only supplies
    // layout parameters.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentChatListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Deprecated. component may be null and goes to the binding together with the layout ID.
    return ViewDataBinding.<FragmentChatListBinding>inflateInternal(inflater, R.layout.fragment_chat_list, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentChatListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentChatListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Returns a detached tree with no parent layout parameters.
    return ViewDataBinding.<FragmentChatListBinding>inflateInternal(inflater, R.layout.fragment_chat_list, null, false, component);
  }

  @NonNull
  public static FragmentChatListBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentChatListBinding bind(@NonNull View view, @Nullable Object component) {
    // view must be the root of an inflated fragment_chat_list layout for this cast to hold.
    return (FragmentChatListBinding)bind(component, view, R.layout.fragment_chat_list);
  }
}
