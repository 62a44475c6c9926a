/*
 * Wraps one inflated group-member row: a LinearLayout root plus six child views exposed as public
 * final fields, so callers read the views directly instead of searching the tree. Both inflate
 * overloads pass the new root to bind. bind looks up every child and calls the private constructor
 * only when all six are found, so any instance it returns has no null fields.
 */
package com.android.qwx.qxim.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.android.qwx.qxim.R;

public final class ItemGroupMemberListBinding implements ViewBinding {
  /**
   * Returned by getRoot. bind sets it by casting the view it was given, so a root of any other
   * type fails with ClassCastException.
   */
  private final LinearLayout rootView;

  public final ImageView ivAvatar;

  public final ImageView ivMore;

  public final TextView tvMuteStatus;

  public final TextView tvMyTag;

  public final TextView tvName;

  public final TextView tvRoleTag;

  private ItemGroupMemberListBinding(LinearLayout rootView, ImageView ivAvatar, ImageView ivMore,
      TextView tvMuteStatus, TextView tvMyTag, TextView tvName, TextView tvRoleTag) {
    this.rootView = rootView;
    this.ivAvatar = ivAvatar;
    this.ivMore = ivMore;
    this.tvMuteStatus = tvMuteStatus;
    this.tvMyTag = tvMyTag;
    this.tvName = tvName;
    this.tvRoleTag = tvRoleTag;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static ItemGroupMemberListBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ItemGroupMemberListBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Always inflates detached, but still passes parent so the root's layout attributes resolve
    // against it. Attaching happens below, so parent must be non-null whenever attachToParent is
    // true.
    View root = inflater.inflate(R.layout.item_group_member_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ItemGroupMemberListBinding bind(View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores its id before the lookup, so a break leaves id naming the first missing
    // view. For example, if only tv_name is absent, the four lookups before it succeed, the last
    // lookup never runs, and the error names tv_name.
    missingId: {
      id = R.id.iv_avatar;
      ImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      id = R.id.iv_more;
      ImageView ivMore = ViewBindings.findChildViewById(rootView, id);
      if (ivMore == null) {
        break missingId;
      }

      id = R.id.tv_mute_status;
      TextView tvMuteStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvMuteStatus == null) {
        break missingId;
      }

      id = R.id.tv_my_tag;
      TextView tvMyTag = ViewBindings.findChildViewById(rootView, id);
      if (tvMyTag == null) {
        break missingId;
      }

      id = R.id.tv_name;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      id = R.id.tv_role_tag;
      TextView tvRoleTag = ViewBindings.findChildViewById(rootView, id);
      if (tvRoleTag == null) {
        break missingId;
      }

      return new ItemGroupMemberListBinding((LinearLayout) rootView, ivAvatar, ivMore,
          tvMuteStatus, tvMyTag, tvName, tvRoleTag);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
