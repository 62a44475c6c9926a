/*
 * Connects the event-log screen's layout to typed references for its refresh button, date spinner,
 * toolbar and two text views. inflate builds the view tree from activity_ws_event_log and passes
 * it to bind. bind finds each child and stores it with the root in final fields. The constructor
 * is private, so instances come only from bind: callers either inflate a new tree or bind an
 * existing one, then read the public fields.
 */
package com.android.qwx.qxim.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.android.qwx.qxim.R;

public final class ActivityWsEventLogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnRefresh;

  @NonNull
  public final Spinner spinnerDate;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView tvEmpty;

  @NonNull
  public final TextView tvLogContent;

  private ActivityWsEventLogBinding(@NonNull LinearLayout rootView, @NonNull Button btnRefresh,
      @NonNull Spinner spinnerDate, @NonNull Toolbar toolbar, @NonNull TextView tvEmpty,
      @NonNull TextView tvLogContent) {
    this.rootView = rootView;
    this.btnRefresh = btnRefresh;
    this.spinnerDate = spinnerDate;
    this.toolbar = toolbar;
    this.tvEmpty = tvEmpty;
    this.tvLogContent = tvLogContent;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWsEventLogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWsEventLogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach, so parent only lends layout parameters. The view is
    // added by hand afterwards so that root stays the inflated view rather than parent. A null
    // parent with attachToParent true makes addView throw NullPointerException.
    View root = inflater.inflate(R.layout.activity_ws_event_log, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWsEventLogBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by its resource name.
    int id;
    // If btnRefresh and tvEmpty were both absent, the first check breaks out and btnRefresh is the
    // name reported.
    missingId: {
      id = R.id.btnRefresh;
      Button btnRefresh = ViewBindings.findChildViewById(rootView, id);
      if (btnRefresh == null) {
        break missingId;
      }

      id = R.id.spinnerDate;
      Spinner spinnerDate = ViewBindings.findChildViewById(rootView, id);
      if (spinnerDate == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tvEmpty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      id = R.id.tvLogContent;
      TextView tvLogContent = ViewBindings.findChildViewById(rootView, id);
      if (tvLogContent == null) {
        break missingId;
      }

      // The LinearLayout cast comes only after all five lookups succeed, so a root of another type
      // fails here with ClassCastException.
      return new ActivityWsEventLogBinding((LinearLayout) rootView, btnRefresh, spinnerDate,
          toolbar, tvEmpty, tvLogContent);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
