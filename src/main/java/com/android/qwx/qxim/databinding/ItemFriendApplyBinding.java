/*
 * Binds item_friend_apply: it exposes two buttons, an avatar image, five text views and a nested
 * LinearLayout, next to the LinearLayout root. Every route ends in bind, whether through an
 * inflate overload or a direct call on an existing view. bind resolves all nine children in a
 * fixed order before building the binding. If any is absent it throws a NullPointerException
 * naming the first missing ID, so a binding never carries a null field. Fields are final and set
 * once.
 */
package com.android.qwx.qxim.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.android.qwx.qxim.R;

/**
 * The root and userInfoLayout are both LinearLayout fields, but rootView stays private and is
 * exposed only through getRoot.
 */
public final class ItemFriendApplyBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnHandleApply;

  @NonNull
  public final Button btnSendMessage;

  @NonNull
  public final ImageView ivAvatar;

  @NonNull
  public final TextView tvAccount;

  @NonNull
  public final TextView tvApplyInfo;

  @NonNull
  public final TextView tvRealName;

  @NonNull
  public final TextView tvRemark;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final LinearLayout userInfoLayout;

  /**
   * The ten parameters are positional, and several share a type, such as the five TextViews.
   * Reordering them would compile but wire fields to the wrong views, so bind's call must be
   * changed in step.
   */
  private ItemFriendApplyBinding(@NonNull final LinearLayout rootView,
      @NonNull final Button btnHandleApply, @NonNull final Button btnSendMessage,
      @NonNull final ImageView ivAvatar, @NonNull final TextView tvAccount,
      @NonNull final TextView tvApplyInfo, @NonNull final TextView tvRealName,
      @NonNull final TextView tvRemark, @NonNull final TextView tvStatus,
      @NonNull final LinearLayout userInfoLayout) {
    this.rootView = rootView;
    this.btnHandleApply = btnHandleApply;
    this.btnSendMessage = btnSendMessage;
    this.ivAvatar = ivAvatar;
    this.tvAccount = tvAccount;
    this.tvApplyInfo = tvApplyInfo;
    this.tvRealName = tvRealName;
    this.tvRemark = tvRemark;
    this.tvStatus = tvStatus;
    this.userInfoLayout = userInfoLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFriendApplyBinding inflate(@NonNull final LayoutInflater inflater) {
    // Shortcut for inflate(inflater, null, false): no parent, no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFriendApplyBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent, final boolean attachToParent) {
    // attachToRoot is false so inflate returns the item root, not the parent. The parent, when
    // given, supplies layout params only.
    final View root = inflater.inflate(R.layout.item_friend_apply, parent, false);
    // A true flag requires a non-null parent; a null parent throws NullPointerException at
    // addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFriendApplyBinding bind(@NonNull final View rootView) {
    // A missing view breaks out of the block with its ID left in id.
    int id;
    missingId: {
      // The nine lookups run in this order: btnHandleApply, btnSendMessage, ivAvatar, tvAccount,
      // tvApplyInfo, tvRealName, tvRemark, tvStatus, userInfoLayout. If tvRemark and tvStatus were
      // both absent, only tvRemark would be reported.
      id = R.id.btnHandleApply;
      final Button btnHandleApply = ViewBindings.findChildViewById(rootView, id);
      if (btnHandleApply == null) {
        break missingId;
      }

      id = R.id.btnSendMessage;
      final Button btnSendMessage = ViewBindings.findChildViewById(rootView, id);
      if (btnSendMessage == null) {
        break missingId;
      }

      id = R.id.ivAvatar;
      final ImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      id = R.id.tvAccount;
      final TextView tvAccount = ViewBindings.findChildViewById(rootView, id);
      if (tvAccount == null) {
        break missingId;
      }

      id = R.id.tvApplyInfo;
      final TextView tvApplyInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvApplyInfo == null) {
        break missingId;
      }

      id = R.id.tvRealName;
      final TextView tvRealName = ViewBindings.findChildViewById(rootView, id);
      if (tvRealName == null) {
        break missingId;
      }

      id = R.id.tvRemark;
      final TextView tvRemark = ViewBindings.findChildViewById(rootView, id);
      if (tvRemark == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      final TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.userInfoLayout;
      // userInfoLayout is found by ID beneath the root like the other views. The binding exposes
      // it but not its children.
      final LinearLayout userInfoLayout = ViewBindings.findChildViewById(rootView, id);
      if (userInfoLayout == null) {
        break missingId;
      }

      // All nine references are known non-null here. The cast still throws ClassCastException if
      // the root is not a LinearLayout.
      return new ItemFriendApplyBinding((LinearLayout) rootView, btnHandleApply, btnSendMessage,
          ivAvatar, tvAccount, tvApplyInfo, tvRealName, tvRemark, tvStatus, userInfoLayout);
    }
    // getResourceName maps the int ID in id to its package:id/entry name. An ID these resources do
    // not know throws Resources.NotFoundException instead.
    final String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
