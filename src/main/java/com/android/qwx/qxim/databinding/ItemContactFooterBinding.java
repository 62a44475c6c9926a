/*
 * Gives typed access to the single count TextView in item_contact_footer, next to its LinearLayout
 * root. Inflation and binding share one path: both inflate overloads hand the inflated root to
 * bind, which looks up the child once and throws if it is absent.
 */
package com.android.qwx.qxim.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.android.qwx.qxim.R;

public final class ItemContactFooterBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvContactCount;

  /**
   * Reachable only through bind, which guarantees tvContactCount was found.
   */
  private ItemContactFooterBinding(@NonNull final LinearLayout rootView,
      @NonNull final TextView tvContactCount) {
    this.rootView = rootView;
    this.tvContactCount = tvContactCount;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemContactFooterBinding inflate(@NonNull final LayoutInflater inflater) {
    // Same as calling the three-argument overload with a null parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemContactFooterBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent, final boolean attachToParent) {
    // The parent is used only for layout params here. Attaching happens below, so the returned
    // view is always the footer root itself.
    final View root = inflater.inflate(R.layout.item_contact_footer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemContactFooterBinding bind(@NonNull final View rootView) {
    // A missing view breaks out of the block with its ID left in id.
    int id;
    missingId: {
      // There is only one lookup, so a failure message can only name tv_contact_count.
      id = R.id.tv_contact_count;
      final TextView tvContactCount = ViewBindings.findChildViewById(rootView, id);
      if (tvContactCount == null) {
        break missingId;
      }

      // A root that is not a LinearLayout fails here with ClassCastException, not with the
      // missing-view message.
      return new ItemContactFooterBinding((LinearLayout) rootView, tvContactCount);
    }
    final String missingId = rootView.getResources().getResourceName(id);
    // The message ends with the package:id/entry name, e.g. "<package>:id/tv_contact_count", which
    // points straight at the layout that lacks the view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
