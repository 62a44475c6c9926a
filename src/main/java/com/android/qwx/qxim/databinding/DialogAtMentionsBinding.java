/*
 * Ties the at-mentions dialog layout to a RecyclerView of mentions, a mark-read text and a title
 * text. inflate builds the tree from dialog_at_mentions and defers to bind, which finds the three
 * children and stores them with the LinearLayout root for callers to read through the public
 * fields.
 */
package com.android.qwx.qxim.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.android.qwx.qxim.R;

public final class DialogAtMentionsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView rvMentions;

  @NonNull
  public final TextView tvMarkRead;

  @NonNull
  public final TextView tvTitle;

  private DialogAtMentionsBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView rvMentions, @NonNull TextView tvMarkRead, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.rvMentions = rvMentions;
    this.tvMarkRead = tvMarkRead;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAtMentionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAtMentionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated detached and added to parent only on request, so the binding's root is
    // always the dialog layout and never parent. attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_at_mentions, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAtMentionsBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by its resource name.
    int id;
    missingId: {
      // The list is checked first, so when both it and tv_title are missing the exception names
      // rv_mentions.
      id = R.id.rv_mentions;
      RecyclerView rvMentions = ViewBindings.findChildViewById(rootView, id);
      if (rvMentions == null) {
        break missingId;
      }

      id = R.id.tv_mark_read;
      TextView tvMarkRead = ViewBindings.findChildViewById(rootView, id);
      if (tvMarkRead == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // This is reached only after all three lookups succeed. The cast throws ClassCastException
      // if the root is not a LinearLayout.
      return new DialogAtMentionsBinding((LinearLayout) rootView, rvMentions, tvMarkRead, tvTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
