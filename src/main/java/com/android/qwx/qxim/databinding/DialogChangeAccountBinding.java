/*
 * Provides typed handles into the change-account dialog: two code-sending buttons, three input
 * fields, and cancel and save texts. inflate builds the tree from dialog_change_account and hands
 * it to bind. bind looks up all seven children in alphabetical order and stops at the first
 * missing one. The resulting instance keeps each view in a final field, so a binding always refers
 * to one view tree.
 */
package com.android.qwx.qxim.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.android.qwx.qxim.R;

public final class DialogChangeAccountBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnSendCode;

  @NonNull
  public final Button btnSendNewCode;

  @NonNull
  public final EditText etCode;

  @NonNull
  public final EditText etNewAccount;

  @NonNull
  public final EditText etNewCode;

  @NonNull
  public final TextView tvCancel;

  @NonNull
  public final TextView tvSave;

  /**
   * This is called only from bind with non-null views, and the seven children and the root stay
   * fixed for the life of the binding.
   */
  private DialogChangeAccountBinding(@NonNull LinearLayout rootView, @NonNull Button btnSendCode,
      @NonNull Button btnSendNewCode, @NonNull EditText etCode, @NonNull EditText etNewAccount,
      @NonNull EditText etNewCode, @NonNull TextView tvCancel, @NonNull TextView tvSave) {
    this.rootView = rootView;
    this.btnSendCode = btnSendCode;
    this.btnSendNewCode = btnSendNewCode;
    this.etCode = etCode;
    this.etNewAccount = etNewAccount;
    this.etNewCode = etNewCode;
    this.tvCancel = tvCancel;
    this.tvSave = tvSave;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogChangeAccountBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the root's layout attributes have no container to resolve against, and
    // the tree is returned detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogChangeAccountBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps root as the inflated dialog. The optional addView then attaches it,
    // which requires parent to be non-null.
    View root = inflater.inflate(R.layout.dialog_change_account, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogChangeAccountBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by its resource name.
    int id;
    missingId: {
      // Buttons are checked before the EditText fields, so a layout missing both btn_send_new_code
      // and et_new_account reports btn_send_new_code.
      id = R.id.btn_send_code;
      Button btnSendCode = ViewBindings.findChildViewById(rootView, id);
      if (btnSendCode == null) {
        break missingId;
      }

      id = R.id.btn_send_new_code;
      Button btnSendNewCode = ViewBindings.findChildViewById(rootView, id);
      if (btnSendNewCode == null) {
        break missingId;
      }

      id = R.id.et_code;
      EditText etCode = ViewBindings.findChildViewById(rootView, id);
      if (etCode == null) {
        break missingId;
      }

      id = R.id.et_new_account;
      EditText etNewAccount = ViewBindings.findChildViewById(rootView, id);
      if (etNewAccount == null) {
        break missingId;
      }

      id = R.id.et_new_code;
      EditText etNewCode = ViewBindings.findChildViewById(rootView, id);
      if (etNewCode == null) {
        break missingId;
      }

      id = R.id.tv_cancel;
      TextView tvCancel = ViewBindings.findChildViewById(rootView, id);
      if (tvCancel == null) {
        break missingId;
      }

      id = R.id.tv_save;
      TextView tvSave = ViewBindings.findChildViewById(rootView, id);
      if (tvSave == null) {
        break missingId;
      }

      // The cast to LinearLayout is deferred until every lookup succeeds, so ClassCastException
      // can only follow a complete set of children.
      return new DialogChangeAccountBinding((LinearLayout) rootView, btnSendCode, btnSendNewCode,
          etCode, etNewAccount, etNewCode, tvCancel, tvSave);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
