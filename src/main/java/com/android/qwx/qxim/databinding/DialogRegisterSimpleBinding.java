/*
 * Binds the dialog_register_simple layout, four EditText fields inside a LinearLayout root.
 * inflate builds the tree from the layout resource and calls bind, which resolves the fields by id
 * in order and throws on the first one absent, so a returned binding never holds a null field.
 */
package com.android.qwx.qxim.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.android.qwx.qxim.R;

public final class DialogRegisterSimpleBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText etEmail;

  @NonNull
  public final EditText etNickname;

  @NonNull
  public final EditText etPassword;

  @NonNull
  public final EditText etPhone;

  /**
   * Private; bind is the only caller.
   */
  private DialogRegisterSimpleBinding(@NonNull LinearLayout rootView, @NonNull EditText etEmail,
      @NonNull EditText etNickname, @NonNull EditText etPassword, @NonNull EditText etPhone) {
    this.rootView = rootView;
    this.etEmail = etEmail;
    this.etNickname = etNickname;
    this.etPassword = etPassword;
    this.etPhone = etPhone;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogRegisterSimpleBinding inflate(@NonNull LayoutInflater inflater) {
    // Returns an unattached root with no parent-supplied layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogRegisterSimpleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets it supply layout params without attaching; the explicit
    // addView does the attaching and needs parent to be non-null.
    View root = inflater.inflate(R.layout.dialog_register_simple, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogRegisterSimpleBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // Lookups go email, nickname, password, phone; with et_password absent, id is R.id.et_password
    // at the throw and et_phone is never searched.
    missingId: {
      id = R.id.et_email;
      EditText etEmail = ViewBindings.findChildViewById(rootView, id);
      if (etEmail == null) {
        break missingId;
      }

      id = R.id.et_nickname;
      EditText etNickname = ViewBindings.findChildViewById(rootView, id);
      if (etNickname == null) {
        break missingId;
      }

      id = R.id.et_password;
      EditText etPassword = ViewBindings.findChildViewById(rootView, id);
      if (etPassword == null) {
        break missingId;
      }

      id = R.id.et_phone;
      EditText etPhone = ViewBindings.findChildViewById(rootView, id);
      if (etPhone == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout.
      return new DialogRegisterSimpleBinding((LinearLayout) rootView, etEmail, etNickname,
          etPassword, etPhone);
    }
    // The resource name makes the failure identify the missing view rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
