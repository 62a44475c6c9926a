/*
 * Binds item_contact_special, exposing an icon image, a badge text and a title text alongside the
 * LinearLayout root. The inflate overloads produce the root view and defer to bind. bind finds
 * each child once and either returns a complete binding or throws with the name of the first view
 * it could not find.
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

public final class ItemContactSpecialBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivIcon;

  @NonNull
  public final TextView tvBadge;

  @NonNull
  public final TextView tvTitle;

  /**
   * Only bind calls this, after confirming all three views exist, so the fields are never null.
   */
  private ItemContactSpecialBinding(@NonNull final LinearLayout rootView,
      @NonNull final ImageView ivIcon, @NonNull final TextView tvBadge,
      @NonNull final TextView tvTitle) {
    this.rootView = rootView;
    this.ivIcon = ivIcon;
    this.tvBadge = tvBadge;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemContactSpecialBinding inflate(@NonNull final LayoutInflater inflater) {
    // Delegates with a null parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemContactSpecialBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent, final boolean attachToParent) {
    // attachToRoot is false, so the result is the item root rather than the parent. The parent, if
    // any, contributes layout params only.
    final View root = inflater.inflate(R.layout.item_contact_special, parent, false);
    // When this is true the parent must be non-null, or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemContactSpecialBinding bind(@NonNull final View rootView) {
    // A missing view breaks out of the block with its ID left in id.
    int id;
    missingId: {
      // Lookups go iv_icon, tv_badge, tv_title. With tv_badge and tv_title both absent, the error
      // names tv_badge.
      id = R.id.iv_icon;
      final ImageView ivIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivIcon == null) {
        break missingId;
      }

      id = R.id.tv_badge;
      final TextView tvBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvBadge == null) {
        break missingId;
      }

      id = R.id.tv_title;
      final TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // A root that is not a LinearLayout throws ClassCastException here, after all three lookups
      // succeeded.
      return new ItemContactSpecialBinding((LinearLayout) rootView, ivIcon, tvBadge, tvTitle);
    }
    final String missingId = rootView.getResources().getResourceName(id);
    // The message carries the package:id/entry name resolved from the int ID in id, which makes
    // the failure traceable to the layout.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
