/*
 * Binds the seven views of activity_friend_apply: search button, back button, tab strip, list,
 * progress bar, and the empty-state container with its text. inflate always inflates without
 * attaching, adds the root to the parent only on request, and passes it to bind. bind resolves
 * each id in turn and either builds the binding or throws a NullPointerException carrying the
 * resource name of the first missing view.
 */
package com.android.qwx.qxim.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.android.qwx.qxim.R;
import com.google.android.material.tabs.TabLayout;

/**
 * Holds the views of activity_friend_apply: received/sent tabs, the apply list and its empty state.
 */
public final class ActivityFriendApplyBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnSearchFriend;

  @NonNull
  public final LinearLayout emptyView;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final TabLayout tabLayout;

  @NonNull
  public final TextView tvEmpty;

  private ActivityFriendApplyBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView btnSearchFriend, @NonNull LinearLayout emptyView,
      @NonNull ImageView ivBack, @NonNull ProgressBar progressBar,
      @NonNull RecyclerView recyclerView, @NonNull TabLayout tabLayout, @NonNull TextView tvEmpty) {
    this.rootView = rootView;
    this.btnSearchFriend = btnSearchFriend;
    this.emptyView = emptyView;
    this.ivBack = ivBack;
    this.progressBar = progressBar;
    this.recyclerView = recyclerView;
    this.tabLayout = tabLayout;
    this.tvEmpty = tvEmpty;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFriendApplyBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's XML layout params are not applied and the caller attaches the
    // view itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFriendApplyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used here only for layout params; attaching happens below, so bind always receives
    // the layout's own root.
    View root = inflater.inflate(R.layout.activity_friend_apply, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFriendApplyBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its ID left in id.
    int id;
    missingId: {
      // Ids are checked in field-name order; this one is camel-case, unlike the others, so the
      // layout must declare exactly btnSearchFriend.
      id = R.id.btnSearchFriend;
      // findChildViewById searches only below rootView, so a view with this id elsewhere in the
      // window is not found.
      ImageView btnSearchFriend = ViewBindings.findChildViewById(rootView, id);
      if (btnSearchFriend == null) {
        break missingId;
      }

      id = R.id.empty_view;
      // Each lookup runs only if every earlier one succeeded, so the first missing view stops all
      // the rest.
      LinearLayout emptyView = ViewBindings.findChildViewById(rootView, id);
      if (emptyView == null) {
        break missingId;
      }

      id = R.id.iv_back;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.recycler_view;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.tab_layout;
      TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      id = R.id.tv_empty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      // Reached only when all seven lookups returned views; the root cast again requires a
      // LinearLayout root.
      return new ActivityFriendApplyBinding((LinearLayout) rootView, btnSearchFriend, emptyView,
          ivBack, progressBar, recyclerView, tabLayout, tvEmpty);
    }
    // id still holds the id of the lookup that failed; for example, R.id.tab_layout when only the
    // tab strip is absent, so the message names that view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
