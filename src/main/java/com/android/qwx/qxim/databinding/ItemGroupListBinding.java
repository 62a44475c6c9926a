/*
 * Binds item_group_list, keeping typed references to an avatar image, an owner image and three
 * texts (member count, name, notice), plus the LinearLayout root. Both inflate overloads produce
 * the root view and pass it to bind. bind checks each required child in a fixed order and either
 * returns a fully populated binding or throws naming the first missing ID. Since every field is
 * final, the references stay tied to the views found at bind time.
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

public final class ItemGroupListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivAvatar;

  @NonNull
  public final ImageView ivOwner;

  @NonNull
  public final TextView tvMemberCount;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvNotice;

  /**
   * Private, so instances only come from bind, which has already rejected null views.
   */
  private ItemGroupListBinding(@NonNull final LinearLayout rootView,
      @NonNull final ImageView ivAvatar, @NonNull final ImageView ivOwner,
      @NonNull final TextView tvMemberCount, @NonNull final TextView tvName,
      @NonNull final TextView tvNotice) {
    this.rootView = rootView;
    this.ivAvatar = ivAvatar;
    this.ivOwner = ivOwner;
    this.tvMemberCount = tvMemberCount;
    this.tvName = tvName;
    this.tvNotice = tvNotice;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemGroupListBinding inflate(@NonNull final LayoutInflater inflater) {
    // Calls the full overload with a null parent and attachToParent false.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemGroupListBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent, final boolean attachToParent) {
    // attachToRoot is always false, so the returned view is the row root that bind needs. A
    // parent, if passed, supplies layout params.
    final View root = inflater.inflate(R.layout.item_group_list, parent, false);
    // Attaching by hand needs a parent; true with null throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemGroupListBinding bind(@NonNull final View rootView) {
    // A missing view breaks out of the block with its ID left in id.
    int id;
    missingId: {
      // Checks run iv_avatar, iv_owner, tv_member_count, tv_name, tv_notice. With iv_owner and
      // tv_notice both missing, the error names iv_owner.
      id = R.id.iv_avatar;
      final ImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      id = R.id.iv_owner;
      final ImageView ivOwner = ViewBindings.findChildViewById(rootView, id);
      if (ivOwner == null) {
        break missingId;
      }

      id = R.id.tv_member_count;
      final TextView tvMemberCount = ViewBindings.findChildViewById(rootView, id);
      if (tvMemberCount == null) {
        break missingId;
      }

      id = R.id.tv_name;
      final TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      id = R.id.tv_notice;
      final TextView tvNotice = ViewBindings.findChildViewById(rootView, id);
      if (tvNotice == null) {
        break missingId;
      }

      // Argument order must follow the constructor's parameter list. The three TextViews could be
      // swapped without a compile error.
      return new ItemGroupListBinding((LinearLayout) rootView, ivAvatar, ivOwner, tvMemberCount,
          tvName, tvNotice);
    }
    // The int ID still in id is turned into its package:id/entry name so the exception states
    // which view is absent.
    final String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
