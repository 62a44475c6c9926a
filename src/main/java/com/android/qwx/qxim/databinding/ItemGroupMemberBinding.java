/*
 * Binds item_group_member, holding typed references to a member avatar, a role-badge image and a
 * member-name text, plus the LinearLayout root. Control always flows from inflate into bind, or
 * straight into bind for a view inflated elsewhere. bind resolves the three children in order and
 * throws on the first one it cannot find.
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

public final class ItemGroupMemberBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivMemberAvatar;

  @NonNull
  public final ImageView ivRoleBadge;

  @NonNull
  public final TextView tvMemberName;

  /**
   * Only bind constructs this, after each view lookup returned non-null.
   */
  private ItemGroupMemberBinding(@NonNull final LinearLayout rootView,
      @NonNull final ImageView ivMemberAvatar, @NonNull final ImageView ivRoleBadge,
      @NonNull final TextView tvMemberName) {
    this.rootView = rootView;
    this.ivMemberAvatar = ivMemberAvatar;
    this.ivRoleBadge = ivRoleBadge;
    this.tvMemberName = tvMemberName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemGroupMemberBinding inflate(@NonNull final LayoutInflater inflater) {
    // Inflates with no parent and does not attach; the root has no container layout params yet.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemGroupMemberBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent, final boolean attachToParent) {
    // With attachToRoot false inflate returns the member row itself, which is then attached by
    // hand if requested and bound.
    final View root = inflater.inflate(R.layout.item_group_member, parent, false);
    // attachToParent true needs a non-null parent, otherwise addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemGroupMemberBinding bind(@NonNull final View rootView) {
    // A missing view breaks out of the block with its ID left in id.
    int id;
    missingId: {
      // Order is iv_member_avatar, iv_role_badge, tv_member_name. If the badge and name views are
      // both absent, iv_role_badge is reported.
      id = R.id.iv_member_avatar;
      final ImageView ivMemberAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivMemberAvatar == null) {
        break missingId;
      }

      id = R.id.iv_role_badge;
      final ImageView ivRoleBadge = ViewBindings.findChildViewById(rootView, id);
      if (ivRoleBadge == null) {
        break missingId;
      }

      id = R.id.tv_member_name;
      final TextView tvMemberName = ViewBindings.findChildViewById(rootView, id);
      if (tvMemberName == null) {
        break missingId;
      }

      // Throws ClassCastException if rootView is not a LinearLayout, even when all three children
      // were found.
      return new ItemGroupMemberBinding((LinearLayout) rootView, ivMemberAvatar, ivRoleBadge,
          tvMemberName);
    }
    // getResourceName gives the package:id/entry name for the ID left in id, and throws
    // Resources.NotFoundException for an ID these resources lack.
    final String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
