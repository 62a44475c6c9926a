/*
 * Wraps the item_contact_card layout in typed references to its avatar image and its two text
 * views, so callers can fill a card without repeated lookups. Both inflate overloads end in bind,
 * which resolves each child by ID once and fails fast if the layout lacks one. The resulting
 * object only holds those references and the root LinearLayout.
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

public final class ItemContactCardBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivContactAvatar;

  @NonNull
  public final TextView tvContactLabel;

  @NonNull
  public final TextView tvContactName;

  /**
   * Private, so every instance comes from bind, which has already checked that each argument is
   * non-null.
   */
  private ItemContactCardBinding(@NonNull final LinearLayout rootView,
      @NonNull final ImageView ivContactAvatar, @NonNull final TextView tvContactLabel,
      @NonNull final TextView tvContactName) {
    this.rootView = rootView;
    this.ivContactAvatar = ivContactAvatar;
    this.tvContactLabel = tvContactLabel;
    this.tvContactName = tvContactName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemContactCardBinding inflate(@NonNull final LayoutInflater inflater) {
    // Passing no parent means the root gets no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemContactCardBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent, final boolean attachToParent) {
    // attachToRoot is always false here, so inflate returns the layout's own root rather than the
    // parent. That root can then be bound directly. A non-null parent still supplies the layout
    // params.
    final View root = inflater.inflate(R.layout.item_contact_card, parent, false);
    // With attachToParent true and a null parent, addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemContactCardBinding bind(@NonNull final View rootView) {
    // A missing view breaks out of the block with its ID left in id.
    int id;
    missingId: {
      // IDs are checked in this fixed order, so when several views are missing the message names
      // the first one: with tv_contact_label and tv_contact_name both absent it reports
      // tv_contact_label.
      id = R.id.iv_contact_avatar;
      final ImageView ivContactAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivContactAvatar == null) {
        break missingId;
      }

      id = R.id.tv_contact_label;
      final TextView tvContactLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvContactLabel == null) {
        break missingId;
      }

      id = R.id.tv_contact_name;
      final TextView tvContactName = ViewBindings.findChildViewById(rootView, id);
      if (tvContactName == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the bound root is not a LinearLayout, even when its
      // children carry all three IDs.
      return new ItemContactCardBinding((LinearLayout) rootView, ivContactAvatar, tvContactLabel,
          tvContactName);
    }
    // getResourceName turns the int ID back into a readable package:type/entry name for the
    // message. It throws Resources.NotFoundException if these resources do not know the ID.
    final String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
