/*
 * Binds the dialog_recording layout, a LinearLayout root holding an ImageView and a TextView.
 * inflate creates the tree and bind looks up both children, returning a binding only when both
 * exist and otherwise throwing with the missing view's resource name.
 */
package com.android.qwx.qxim.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.android.qwx.qxim.R;

public final class DialogRecordingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivRecordMic;

  @NonNull
  public final TextView tvRecordTip;

  private DialogRecordingBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivRecordMic,
      @NonNull TextView tvRecordTip) {
    this.rootView = rootView;
    this.ivRecordMic = ivRecordMic;
    this.tvRecordTip = tvRecordTip;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogRecordingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogRecordingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the inflater returns the layout root; addView attaches it when
    // asked, which needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_recording, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogRecordingBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // If iv_record_mic is missing, the block exits before tv_record_tip is searched, and the
    // message names iv_record_mic.
    missingId: {
      id = R.id.iv_record_mic;
      ImageView ivRecordMic = ViewBindings.findChildViewById(rootView, id);
      if (ivRecordMic == null) {
        break missingId;
      }

      id = R.id.tv_record_tip;
      TextView tvRecordTip = ViewBindings.findChildViewById(rootView, id);
      if (tvRecordTip == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout.
      return new DialogRecordingBinding((LinearLayout) rootView, ivRecordMic, tvRecordTip);
    }
    // id holds whichever of the two lookups failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
