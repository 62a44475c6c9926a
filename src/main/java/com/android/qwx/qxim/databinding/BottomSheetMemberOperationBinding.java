/*
 * Binds the member operation sheet, which shows a member's avatar, name and role tag above
 * set-manager, set-mute, transfer-owner, remove-member and cancel views. inflate turns
 * bottom_sheet_member_operation into a view tree and passes it to bind. bind requires all eight
 * children, checking them one after another, and only then builds the holder whose final fields
 * callers read. Nothing is optional: if a layout omits one of these views, bind throws rather than
 * leaving that field null.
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

public final class BottomSheetMemberOperationBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivMemberAvatar;

  @NonNull
  public final TextView tvCancel;

  @NonNull
  public final TextView tvMemberName;

  @NonNull
  public final TextView tvRemoveMember;

  @NonNull
  public final TextView tvRoleTag;

  @NonNull
  public final TextView tvSetManager;

  @NonNull
  public final TextView tvSetMute;

  @NonNull
  public final TextView tvTransferOwner;

  /**
   * Parameter order matches the alphabetical lookup order in bind, and each value is stored once
   * and never reassigned.
   */
  private BottomSheetMemberOperationBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView ivMemberAvatar, @NonNull TextView tvCancel, @NonNull TextView tvMemberName,
      @NonNull TextView tvRemoveMember, @NonNull TextView tvRoleTag,
      @NonNull TextView tvSetManager, @NonNull TextView tvSetMute,
      @NonNull TextView tvTransferOwner) {
    this.rootView = rootView;
    this.ivMemberAvatar = ivMemberAvatar;
    this.tvCancel = tvCancel;
    this.tvMemberName = tvMemberName;
    this.tvRemoveMember = tvRemoveMember;
    this.tvRoleTag = tvRoleTag;
    this.tvSetManager = tvSetManager;
    this.tvSetMute = tvSetMute;
    this.tvTransferOwner = tvTransferOwner;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomSheetMemberOperationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomSheetMemberOperationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false returns the sheet's own root. Adding it to parent
    // afterwards gives the same result as attaching while keeping that return value. A null parent
    // works only when attachToParent is false.
    View root = inflater.inflate(R.layout.bottom_sheet_member_operation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomSheetMemberOperationBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by its resource name.
    int id;
    // Checks stop at the first gap. With tv_set_mute and tv_transfer_owner both absent, six
    // lookups succeed, the seventh breaks out, and only tv_set_mute appears in the exception
    // message.
    missingId: {
      id = R.id.iv_member_avatar;
      ImageView ivMemberAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivMemberAvatar == null) {
        break missingId;
      }

      id = R.id.tv_cancel;
      TextView tvCancel = ViewBindings.findChildViewById(rootView, id);
      if (tvCancel == null) {
        break missingId;
      }

      id = R.id.tv_member_name;
      TextView tvMemberName = ViewBindings.findChildViewById(rootView, id);
      if (tvMemberName == null) {
        break missingId;
      }

      id = R.id.tv_remove_member;
      TextView tvRemoveMember = ViewBindings.findChildViewById(rootView, id);
      if (tvRemoveMember == null) {
        break missingId;
      }

      id = R.id.tv_role_tag;
      TextView tvRoleTag = ViewBindings.findChildViewById(rootView, id);
      if (tvRoleTag == null) {
        break missingId;
      }

      id = R.id.tv_set_manager;
      TextView tvSetManager = ViewBindings.findChildViewById(rootView, id);
      if (tvSetManager == null) {
        break missingId;
      }

      id = R.id.tv_set_mute;
      TextView tvSetMute = ViewBindings.findChildViewById(rootView, id);
      if (tvSetMute == null) {
        break missingId;
      }

      id = R.id.tv_transfer_owner;
      TextView tvTransferOwner = ViewBindings.findChildViewById(rootView, id);
      if (tvTransferOwner == null) {
        break missingId;
      }

      // The root cast happens only after all eight lookups, so a missing child is reported ahead
      // of a wrong root type.
      return new BottomSheetMemberOperationBinding((LinearLayout) rootView, ivMemberAvatar, tvCancel,
          tvMemberName, tvRemoveMember, tvRoleTag, tvSetManager, tvSetMute, tvTransferOwner);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
