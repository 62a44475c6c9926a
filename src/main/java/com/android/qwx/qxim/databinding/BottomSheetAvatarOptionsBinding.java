/*
 * Gives typed access to the avatar options sheet: take-photo, pick-from-album and cancel entries,
 * all TextViews under a LinearLayout root. inflate creates the tree from
 * bottom_sheet_avatar_options and passes it to bind, which resolves the three children and builds
 * the immutable holder.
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

public final class BottomSheetAvatarOptionsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvCancel;

  @NonNull
  public final TextView tvPickFromAlbum;

  @NonNull
  public final TextView tvTakePhoto;

  /**
   * The fields are set once here, and the private constructor is reached only from bind after each
   * child lookup returned non-null.
   */
  private BottomSheetAvatarOptionsBinding(@NonNull LinearLayout rootView,
      @NonNull TextView tvCancel, @NonNull TextView tvPickFromAlbum, @NonNull TextView tvTakePhoto) {
    this.rootView = rootView;
    this.tvCancel = tvCancel;
    this.tvPickFromAlbum = tvPickFromAlbum;
    this.tvTakePhoto = tvTakePhoto;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomSheetAvatarOptionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomSheetAvatarOptionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false and adding the view afterwards keeps root pointing at the inflated
    // LinearLayout, while parent, when given, still supplies layout parameters.
    View root = inflater.inflate(R.layout.bottom_sheet_avatar_options, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomSheetAvatarOptionsBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by its resource name.
    int id;
    missingId: {
      id = R.id.tv_cancel;
      TextView tvCancel = ViewBindings.findChildViewById(rootView, id);
      if (tvCancel == null) {
        break missingId;
      }

      id = R.id.tv_pick_from_album;
      TextView tvPickFromAlbum = ViewBindings.findChildViewById(rootView, id);
      if (tvPickFromAlbum == null) {
        break missingId;
      }

      id = R.id.tv_take_photo;
      TextView tvTakePhoto = ViewBindings.findChildViewById(rootView, id);
      if (tvTakePhoto == null) {
        break missingId;
      }

      return new BottomSheetAvatarOptionsBinding((LinearLayout) rootView, tvCancel, tvPickFromAlbum,
          tvTakePhoto);
    }
    // id holds the lookup that failed, for instance R.id.tv_pick_from_album when the cancel entry
    // exists but the album entry does not. getResourceName turns it into a package:id/entry string
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
