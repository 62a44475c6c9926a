/*
 * Binds the dialog_group_manage layout: a RadioGroup with three RadioButtons, four Switch toggles
 * and two TextView actions inside a LinearLayout root. Callers get an instance from inflate, which
 * inflates the layout resource and passes the tree to bind, or by calling bind on a tree they
 * already hold. bind looks up all ten children in a fixed order and throws on the first one
 * absent, so every public field of a returned binding refers to a real view.
 */
package com.android.qwx.qxim.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.android.qwx.qxim.R;

public final class DialogGroupManageBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Resolved independently of the three radio_nospeak buttons below; bind does not check that
   * those buttons sit inside this group.
   */
  @NonNull
  public final RadioGroup radioGroupNospeak;

  @NonNull
  public final RadioButton radioNospeakClose;

  @NonNull
  public final RadioButton radioNospeakManage;

  @NonNull
  public final RadioButton radioNospeakOwner;

  @NonNull
  public final Switch switchHistory;

  @NonNull
  public final Switch switchInvite;

  @NonNull
  public final Switch switchManage;

  @NonNull
  public final Switch switchProfile;

  @NonNull
  public final TextView tvCancel;

  @NonNull
  public final TextView tvSave;

  /**
   * Private; bind supplies all ten views after its null checks, so none are repeated here.
   */
  private DialogGroupManageBinding(@NonNull LinearLayout rootView,
      @NonNull RadioGroup radioGroupNospeak, @NonNull RadioButton radioNospeakClose,
      @NonNull RadioButton radioNospeakManage, @NonNull RadioButton radioNospeakOwner,
      @NonNull Switch switchHistory, @NonNull Switch switchInvite, @NonNull Switch switchManage,
      @NonNull Switch switchProfile, @NonNull TextView tvCancel, @NonNull TextView tvSave) {
    this.rootView = rootView;
    this.radioGroupNospeak = radioGroupNospeak;
    this.radioNospeakClose = radioNospeakClose;
    this.radioNospeakManage = radioNospeakManage;
    this.radioNospeakOwner = radioNospeakOwner;
    this.switchHistory = switchHistory;
    this.switchInvite = switchInvite;
    this.switchManage = switchManage;
    this.switchProfile = switchProfile;
    this.tvCancel = tvCancel;
    this.tvSave = tvSave;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogGroupManageBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogGroupManageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToRoot false even when attaching, because attaching through the inflater
    // would make it return parent; addView keeps the layout root as the value passed to bind. A
    // null parent with attachToParent true throws at addView.
    View root = inflater.inflate(R.layout.dialog_group_manage, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogGroupManageBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // The labeled block stands in for early returns: each failed lookup jumps past the constructor
    // call to the throw, carrying the id it just tried.
    missingId: {
      id = R.id.radio_group_nospeak;
      RadioGroup radioGroupNospeak = ViewBindings.findChildViewById(rootView, id);
      if (radioGroupNospeak == null) {
        break missingId;
      }

      id = R.id.radio_nospeak_close;
      RadioButton radioNospeakClose = ViewBindings.findChildViewById(rootView, id);
      if (radioNospeakClose == null) {
        break missingId;
      }

      id = R.id.radio_nospeak_manage;
      RadioButton radioNospeakManage = ViewBindings.findChildViewById(rootView, id);
      if (radioNospeakManage == null) {
        break missingId;
      }

      id = R.id.radio_nospeak_owner;
      RadioButton radioNospeakOwner = ViewBindings.findChildViewById(rootView, id);
      if (radioNospeakOwner == null) {
        break missingId;
      }

      // Switch lookups start only after every radio view is found; a missing radio_nospeak_owner
      // means none of the Switches are searched.
      id = R.id.switch_history;
      Switch switchHistory = ViewBindings.findChildViewById(rootView, id);
      if (switchHistory == null) {
        break missingId;
      }

      id = R.id.switch_invite;
      Switch switchInvite = ViewBindings.findChildViewById(rootView, id);
      if (switchInvite == null) {
        break missingId;
      }

      id = R.id.switch_manage;
      Switch switchManage = ViewBindings.findChildViewById(rootView, id);
      if (switchManage == null) {
        break missingId;
      }

      id = R.id.switch_profile;
      Switch switchProfile = ViewBindings.findChildViewById(rootView, id);
      if (switchProfile == null) {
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

      // A layout whose root is not a LinearLayout fails here with ClassCastException.
      return new DialogGroupManageBinding((LinearLayout) rootView, radioGroupNospeak,
          radioNospeakClose, radioNospeakManage, radioNospeakOwner, switchHistory, switchInvite,
          switchManage, switchProfile, tvCancel, tvSave);
    }
    // For example, a missing switch_invite leaves id as R.id.switch_invite, and the message ends
    // with its full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
