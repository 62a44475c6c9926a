/*
 * Binds item_contact_selection to typed fields: a checkbox, an avatar image and a name text, plus
 * the LinearLayout root. Both inflate overloads produce the root view and pass it to bind. bind
 * finds each child once, in a fixed order, and either returns a fully populated binding or throws
 * naming the first missing ID.
 */
package com.android.qwx.qxim.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.android.qwx.qxim.R;

public final class ItemContactSelectionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox cbSelect;

  @NonNull
  public final ImageView ivAvatar;

  @NonNull
  public final TextView tvName;

  /**
   * Private, so a binding only exists after bind found all three views.
   */
  private ItemContactSelectionBinding(@NonNull final LinearLayout rootView,
      @NonNull final CheckBox cbSelect, @NonNull final ImageView ivAvatar,
      @NonNull final TextView tvName) {
    this.rootView = rootView;
    this.cbSelect = cbSelect;
    this.ivAvatar = ivAvatar;
    this.tvName = tvName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemContactSelectionBinding inflate(@NonNull final LayoutInflater inflater) {
    // Equivalent to inflate(inflater, null, false).
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemContactSelectionBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent, final boolean attachToParent) {
    // Inflating with attachToRoot false returns the row root itself. Attaching is done by hand
    // below so that root can still go to bind.
    final View root = inflater.inflate(R.layout.item_contact_selection, parent, false);
    // A true flag with a null parent throws NullPointerException from addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemContactSelectionBinding bind(@NonNull final View rootView) {
    // A missing view breaks out of the block with its ID left in id.
    int id;
    missingId: {
      // Lookups run cb_select, iv_avatar, tv_name. If iv_avatar and tv_name are both absent, only
      // iv_avatar is reported, because the block exits at the first null.
      id = R.id.cb_select;
      final CheckBox cbSelect = ViewBindings.findChildViewById(rootView, id);
      if (cbSelect == null) {
        break missingId;
      }

      id = R.id.iv_avatar;
      final ImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      id = R.id.tv_name;
      final TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      // The cast throws ClassCastException if rootView is not a LinearLayout, so bind only accepts
      // roots of this layout's shape.
      return new ItemContactSelectionBinding((LinearLayout) rootView, cbSelect, ivAvatar, tvName);
    }
    // Here id holds the ID that was just found missing, and getResourceName turns it into its
    // package:id/entry name for the message.
    final String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
