/*
 * Binds item_contact_section_header, exposing its one header TextView and its LinearLayout root as
 * fields. Callers either inflate, which always routes through bind, or call bind on a view they
 * already have, such as a recycled row. bind throws instead of returning a binding with a null
 * field.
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

public final class ItemContactSectionHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvSectionHeader;

  /**
   * Callers cannot build this directly; bind is the only route, and it passes a non-null view.
   */
  private ItemContactSectionHeaderBinding(@NonNull final LinearLayout rootView,
      @NonNull final TextView tvSectionHeader) {
    this.rootView = rootView;
    this.tvSectionHeader = tvSectionHeader;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemContactSectionHeaderBinding inflate(@NonNull final LayoutInflater inflater) {
    // Inflates with no parent, so any layout_width or layout_height on the root is not turned into
    // params until the view is added somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemContactSectionHeaderBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent, final boolean attachToParent) {
    // attachToRoot stays false so the return value is the header root, which bind expects. Letting
    // inflate attach would return the parent instead.
    final View root = inflater.inflate(R.layout.item_contact_section_header, parent, false);
    // This requires a non-null parent; a null parent with true throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemContactSectionHeaderBinding bind(@NonNull final View rootView) {
    // A missing view breaks out of the block with its ID left in id.
    int id;
    missingId: {
      // With a single required child, the id left for the error can only be tv_section_header.
      id = R.id.tv_section_header;
      final TextView tvSectionHeader = ViewBindings.findChildViewById(rootView, id);
      if (tvSectionHeader == null) {
        break missingId;
      }

      // The cast assumes the layout root is a LinearLayout; any other root type throws
      // ClassCastException.
      return new ItemContactSectionHeaderBinding((LinearLayout) rootView, tvSectionHeader);
    }
    final String missingId = rootView.getResources().getResourceName(id);
    // NullPointerException is thrown with the resolved resource name, so the failure identifies
    // which view was absent.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
