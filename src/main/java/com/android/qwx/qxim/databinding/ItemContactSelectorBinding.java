/*
 * Binds item_contact_selector and keeps typed references to its avatar and check images and its
 * account, motto and name texts, alongside the LinearLayout root. Whether a caller inflates or
 * binds an existing view, control ends in bind. bind walks the five required IDs in a fixed order
 * and either builds the binding or throws a NullPointerException naming the first missing view.
 * Fields are final and set once, so a binding always points at the views found at bind time.
 */
package com.android.qwx.qxim.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.android.qwx.qxim.R;

public final class ItemContactSelectorBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivAvatar;

  @NonNull
  public final ImageView ivCheck;

  @NonNull
  public final TextView tvAccount;

  @NonNull
  public final TextView tvMotto;

  @NonNull
  public final TextView tvName;

  /**
   * The constructor is private, so every instance passes through bind and no field can be null.
   */
  private ItemContactSelectorBinding(@NonNull final LinearLayout rootView,
      @NonNull final ImageView ivAvatar, @NonNull final ImageView ivCheck,
      @NonNull final TextView tvAccount, @NonNull final TextView tvMotto,
      @NonNull final TextView tvName) {
    this.rootView = rootView;
    this.ivAvatar = ivAvatar;
    this.ivCheck = ivCheck;
    this.tvAccount = tvAccount;
    this.tvMotto = tvMotto;
    this.tvName = tvName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemContactSelectorBinding inflate(@NonNull final LayoutInflater inflater) {
    // Inflates with no parent: the root gets no container layout params and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemContactSelectorBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent, final boolean attachToParent) {
    // attachToRoot is always false so inflate returns this layout's root, the view bind needs. A
    // non-null parent still supplies layout params.
    final View root = inflater.inflate(R.layout.item_contact_selector, parent, false);
    // Attaching by hand needs a non-null parent; attachToParent true with null throws
    // NullPointerException here.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemContactSelectorBinding bind(@NonNull final View rootView) {
    // A missing view breaks out of the block with its ID left in id.
    int id;
    missingId: {
      // Order of checks: iv_avatar, iv_check, tv_account, tv_motto, tv_name. If tv_account and
      // tv_name were both absent, the message would name tv_account, since the block exits at the
      // first null.
      id = R.id.iv_avatar;
      final ImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      id = R.id.iv_check;
      final ImageView ivCheck = ViewBindings.findChildViewById(rootView, id);
      if (ivCheck == null) {
        break missingId;
      }

      id = R.id.tv_account;
      final TextView tvAccount = ViewBindings.findChildViewById(rootView, id);
      if (tvAccount == null) {
        break missingId;
      }

      id = R.id.tv_motto;
      final TextView tvMotto = ViewBindings.findChildViewById(rootView, id);
      if (tvMotto == null) {
        break missingId;
      }

      id = R.id.tv_name;
      final TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      // The casts and argument order must match the constructor. Swapping two TextView arguments
      // would still compile but wire fields to the wrong views.
      return new ItemContactSelectorBinding((LinearLayout) rootView, ivAvatar, ivCheck, tvAccount,
          tvMotto, tvName);
    }
    // getResourceName turns the int ID into a package:id/entry name; an ID unknown to these
    // resources throws Resources.NotFoundException instead.
    final String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
