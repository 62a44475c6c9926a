/*
 * Gives typed access to the nine views of activity_search. These are two ImageViews, a title
 * TextView, an EditText, two LinearLayout sections that each hold a RecyclerView, and a further
 * LinearLayout, layoutEmpty. Its static factories either inflate R.layout.activity_search through
 * ViewDataBinding.inflateInternal or wrap an inflated root through ViewDataBinding.bind. The
 * overloads without a component pass DataBindingUtil.getDefaultComponent().
 * ActivitySearchBindingImpl supplies the views through the protected constructor.
 */
package com.android.qwx.qxim.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.android.qwx.qxim.R;

/**
 * Data-binding variant for activity_search. The layout exposes views only, with no variables.
 */
public abstract class ActivitySearchBinding extends ViewDataBinding {
  @NonNull
  public final EditText etSearch;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final ImageView ivClear;

  @NonNull
  public final LinearLayout layoutEmpty;

  @NonNull
  public final LinearLayout layoutFriends;

  @NonNull
  public final LinearLayout layoutGroups;

  @NonNull
  public final RecyclerView recyclerFriends;

  @NonNull
  public final RecyclerView recyclerGroups;

  @NonNull
  public final TextView tvTitle;

  /**
   * The subclass passes 0 for _localFieldCount. Keep the argument order in step with it, because
   * three LinearLayouts and two RecyclerViews could be swapped without any type error.
   */
  protected ActivitySearchBinding(Object _bindingComponent, View _root, int _localFieldCount,
      EditText etSearch, ImageView ivBack, ImageView ivClear, LinearLayout layoutEmpty,
      LinearLayout layoutFriends, LinearLayout layoutGroups, RecyclerView recyclerFriends,
      RecyclerView recyclerGroups, TextView tvTitle) {
    super(_bindingComponent, _root, _localFieldCount);
    this.etSearch = etSearch;
    this.ivBack = ivBack;
    this.ivClear = ivClear;
    this.layoutEmpty = layoutEmpty;
    this.layoutFriends = layoutFriends;
    this.layoutGroups = layoutGroups;
    this.recyclerFriends = recyclerFriends;
    this.recyclerGroups = recyclerGroups;
    this.tvTitle = tvTitle;
  }

  @NonNull
  public static ActivitySearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // A non-null root gives the tree its layout parameters, and attachToRoot decides whether the
    // tree is also added to it.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ActivitySearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Deprecated. component may be null and is handed to the binding along with the layout ID that
    // selects the concrete class.
    return ViewDataBinding.<ActivitySearchBinding>inflateInternal(inflater, R.layout.activity_search, root, attachToRoot, component);
  }

  @NonNull
  public static ActivitySearchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ActivitySearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Passes a null parent and false, so the tree comes back detached.
    return ViewDataBinding.<ActivitySearchBinding>inflateInternal(inflater, R.layout.activity_search, null, false, component);
  }

  @NonNull
  public static ActivitySearchBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ActivitySearchBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast relies on view being the root of an inflated activity_search layout.
    return (ActivitySearchBinding)bind(component, view, R.layout.activity_search);
  }
}
