/*
 * Holds typed references into the member detail sheet: the avatar, name, send-message and
 * remove-member views. bind searches under the root for each required id and, once all four exist,
 * wraps them with the LinearLayout root. inflate is a thin front that first builds the tree from
 * bottom_sheet_member_detail.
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

public final class BottomSheetMemberDetailBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivMemberAvatar;

  @NonNull
  public final TextView tvMemberName;

  @NonNull
  public final TextView tvRemoveMember;

  @NonNull
  public final TextView tvSendMessage;

  private BottomSheetMemberDetailBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView ivMemberAvatar, @NonNull TextView tvMemberName,
      @NonNull TextView tvRemoveMember, @NonNull TextView tvSendMessage) {
    this.rootView = rootView;
    this.ivMemberAvatar = ivMemberAvatar;
    this.tvMemberName = tvMemberName;
    this.tvRemoveMember = tvRemoveMember;
    this.tvSendMessage = tvSendMessage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomSheetMemberDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomSheetMemberDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if any, only informs layout parameters here, and the separate addView keeps the
    // returned root as the sheet itself. With attachToParent true, parent must be non-null.
    View root = inflater.inflate(R.layout.bottom_sheet_member_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomSheetMemberDetailBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by its resource name.
    int id;
    missingId: {
      // These ids are also used by the member operation sheet. Lookups are confined to this
      // rootView, so the two layouts do not interfere.
      id = R.id.iv_member_avatar;
      ImageView ivMemberAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivMemberAvatar == null) {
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

      id = R.id.tv_send_message;
      TextView tvSendMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvSendMessage == null) {
        break missingId;
      }

      // This is reached only when all four lookups found a view. The cast assumes the layout's
      // root is a LinearLayout and throws ClassCastException otherwise.
      return new BottomSheetMemberDetailBinding((LinearLayout) rootView, ivMemberAvatar,
          tvMemberName, tvRemoveMember, tvSendMessage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
