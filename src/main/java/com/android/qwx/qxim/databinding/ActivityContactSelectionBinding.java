/*
 * Binds the contact selection layout to typed references for a search field, a contact list, a
 * toolbar and two text views, over a LinearLayout root. inflate builds the tree from
 * R.layout.activity_contact_selection and passes its root to bind. bind looks up the five children
 * in order and constructs the instance only when none is null; otherwise it throws a
 * NullPointerException naming the first missing ID.
 */
package com.android.qwx.qxim.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.android.qwx.qxim.R;

@SuppressWarnings("unchecked")
public final class ActivityContactSelectionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText etSearch;

  @NonNull
  public final RecyclerView rvContacts;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView tvComplete;

  @NonNull
  public final TextView tvSelectedCount;

  /**
   * Only bind calls this, after every lookup has returned a view, which is why the fields can be
   * declared NonNull.
   */
  private ActivityContactSelectionBinding(@NonNull LinearLayout rootView,
      @NonNull EditText etSearch, @NonNull RecyclerView rvContacts, @NonNull Toolbar toolbar,
      @NonNull TextView tvComplete, @NonNull TextView tvSelectedCount) {
    this.rootView = rootView;
    this.etSearch = etSearch;
    this.rvContacts = rvContacts;
    this.toolbar = toolbar;
    this.tvComplete = tvComplete;
    this.tvSelectedCount = tvSelectedCount;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the top view's layout_ attributes are not applied, and attaching getRoot() is
   * left to the caller.
   */
  @NonNull
  public static ActivityContactSelectionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates against parent for layout parameters but adds the view separately. When
   * attachToParent is true, a null parent fails at addView.
   */
  @NonNull
  public static ActivityContactSelectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_contact_selection, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityContactSelectionBinding bind(@NonNull View rootView) {
    // Breaks out with the ID of the first missing view.
    int id;
    // Lookup order decides which ID is reported: if tv_complete and tv_selected_count are both
    // missing, the message names tv_complete.
    missingId: {
      id = R.id.et_search;
      EditText etSearch = ViewBindings.findChildViewById(rootView, id);
      if (etSearch == null) {
        break missingId;
      }

      id = R.id.rv_contacts;
      RecyclerView rvContacts = ViewBindings.findChildViewById(rootView, id);
      if (rvContacts == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tv_complete;
      TextView tvComplete = ViewBindings.findChildViewById(rootView, id);
      if (tvComplete == null) {
        break missingId;
      }

      id = R.id.tv_selected_count;
      TextView tvSelectedCount = ViewBindings.findChildViewById(rootView, id);
      if (tvSelectedCount == null) {
        break missingId;
      }

      // The root cast happens after the five lookups, so a root that is not a LinearLayout throws
      // ClassCastException here.
      return new ActivityContactSelectionBinding((LinearLayout) rootView, etSearch, rvContacts,
          toolbar, tvComplete, tvSelectedCount);
    }
    // id keeps its last assigned value, which is the ID of the lookup that broke out.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
