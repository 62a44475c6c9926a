/*
 * Binds the dialog_location_selector layout: a search EditText and ImageButton, a RecyclerView of
 * results, a current-location row with its address TextView, confirm and cancel Buttons and a
 * close ImageButton, all under a LinearLayout root. inflate produces the view tree and passes it
 * to bind, which finds each of the eight children by id in declaration order and returns a binding
 * only when every one is present. The fields are final, so a binding stays tied to the one tree it
 * was built from.
 */
package com.android.qwx.qxim.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.android.qwx.qxim.R;

public final class DialogLocationSelectorBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnCancel;

  @NonNull
  public final ImageButton btnClose;

  @NonNull
  public final Button btnConfirm;

  @NonNull
  public final ImageButton btnSearch;

  @NonNull
  public final EditText etSearch;

  @NonNull
  public final LinearLayout llCurrentLocation;

  @NonNull
  public final RecyclerView rvSearchResults;

  @NonNull
  public final TextView tvCurrentAddress;

  /**
   * Only bind constructs instances, and only with eight non-null views.
   */
  private DialogLocationSelectorBinding(@NonNull LinearLayout rootView, @NonNull Button btnCancel,
      @NonNull ImageButton btnClose, @NonNull Button btnConfirm, @NonNull ImageButton btnSearch,
      @NonNull EditText etSearch, @NonNull LinearLayout llCurrentLocation,
      @NonNull RecyclerView rvSearchResults, @NonNull TextView tvCurrentAddress) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnClose = btnClose;
    this.btnConfirm = btnConfirm;
    this.btnSearch = btnSearch;
    this.etSearch = etSearch;
    this.llCurrentLocation = llCurrentLocation;
    this.rvSearchResults = rvSearchResults;
    this.tvCurrentAddress = tvCurrentAddress;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // The root is the same view that was inflated or passed to bind.
    return rootView;
  }

  @NonNull
  public static DialogLocationSelectorBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attaching: the caller must add the returned root itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogLocationSelectorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used only for layout params here; when attachToParent is true, addView attaches
    // afterwards and parent must then be non-null.
    View root = inflater.inflate(R.layout.dialog_location_selector, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogLocationSelectorBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // Eight lookups in order; the first null jumps past the constructor with id still set, so a
    // missing ll_current_location leaves id as R.id.ll_current_location, and rv_search_results and
    // tv_current_address are not searched.
    missingId: {
      id = R.id.btn_cancel;
      Button btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btn_close;
      ImageButton btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btn_confirm;
      Button btnConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirm == null) {
        break missingId;
      }

      id = R.id.btn_search;
      ImageButton btnSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnSearch == null) {
        break missingId;
      }

      id = R.id.et_search;
      EditText etSearch = ViewBindings.findChildViewById(rootView, id);
      if (etSearch == null) {
        break missingId;
      }

      id = R.id.ll_current_location;
      LinearLayout llCurrentLocation = ViewBindings.findChildViewById(rootView, id);
      if (llCurrentLocation == null) {
        break missingId;
      }

      id = R.id.rv_search_results;
      RecyclerView rvSearchResults = ViewBindings.findChildViewById(rootView, id);
      if (rvSearchResults == null) {
        break missingId;
      }

      id = R.id.tv_current_address;
      TextView tvCurrentAddress = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentAddress == null) {
        break missingId;
      }

      // Reached only after all eight checks pass; the cast requires a LinearLayout root.
      return new DialogLocationSelectorBinding((LinearLayout) rootView, btnCancel, btnClose,
          btnConfirm, btnSearch, etSearch, llCurrentLocation, rvSearchResults, tvCurrentAddress);
    }
    // Only reached through a break, so id names the view that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
