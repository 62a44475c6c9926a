/*
 * Binds activity_user_selection by looking views up by ID. inflate loads
 * R.layout.activity_user_selection and passes the root to bind, which finds six child views and
 * keeps them with the root for getRoot. bind returns a binding only when all six exist. Otherwise
 * it throws a NullPointerException that names the first ID it could not find.
 */
package com.android.qwx.qxim.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.android.qwx.qxim.R;

/**
 * Holds the views of activity_user_selection: optional group name, user list and selection bar.
 */
public final class ActivityUserSelectionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnComplete;

  @NonNull
  public final EditText etGroupName;

  @NonNull
  public final LinearLayout layoutGroupName;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final TextView tvSelectedCount;

  /**
   * Reached only from bind, once every lookup has succeeded.
   */
  private ActivityUserSelectionBinding(@NonNull LinearLayout rootView, @NonNull Button btnComplete,
      @NonNull EditText etGroupName, @NonNull LinearLayout layoutGroupName,
      @NonNull ProgressBar progressBar, @NonNull RecyclerView recyclerView,
      @NonNull TextView tvSelectedCount) {
    this.rootView = rootView;
    this.btnComplete = btnComplete;
    this.etGroupName = etGroupName;
    this.layoutGroupName = layoutGroupName;
    this.progressBar = progressBar;
    this.recyclerView = recyclerView;
    this.tvSelectedCount = tvSelectedCount;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityUserSelectionBinding inflate(@NonNull LayoutInflater inflater) {
    // Returns a detached root with no parent layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityUserSelectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies layout parameters here; attaching is left to the explicit addView below.
    View root = inflater.inflate(R.layout.activity_user_selection, parent, false);
    if (attachToParent) {
      // Throws NullPointerException if attachToParent is true and parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups go btn_complete, et_group_name, layout_group_name, progress_bar, recycler_view, then
   * tv_selected_count. For example, if et_group_name is absent, the block is left with id set to
   * R.id.et_group_name and the four later lookups never run.
   */
  @NonNull
  public static ActivityUserSelectionBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its ID left in id.
    int id;
    missingId: {
      id = R.id.btn_complete;
      Button btnComplete = ViewBindings.findChildViewById(rootView, id);
      if (btnComplete == null) {
        break missingId;
      }

      id = R.id.et_group_name;
      EditText etGroupName = ViewBindings.findChildViewById(rootView, id);
      if (etGroupName == null) {
        break missingId;
      }

      id = R.id.layout_group_name;
      LinearLayout layoutGroupName = ViewBindings.findChildViewById(rootView, id);
      if (layoutGroupName == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.recycler_view;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.tv_selected_count;
      TextView tvSelectedCount = ViewBindings.findChildViewById(rootView, id);
      if (tvSelectedCount == null) {
        break missingId;
      }

      // Throws ClassCastException unless the root is a LinearLayout.
      return new ActivityUserSelectionBinding((LinearLayout) rootView, btnComplete, etGroupName,
          layoutGroupName, progressBar, recyclerView, tvSelectedCount);
    }
    // Turns the ID into its resource name so the message identifies the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
