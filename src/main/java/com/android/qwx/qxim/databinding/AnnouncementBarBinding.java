/*
 * Binds the announcement bar layout, whose root LinearLayout is itself the bar, to a close icon
 * and two MarqueeTextView children. inflate builds the tree from announcement_bar and hands it to
 * bind. bind stores the root under both rootView and announcementBar, then finds the three
 * children. Callers reach the views through the public final fields, and getRoot and
 * announcementBar return the same object.
 */
package com.android.qwx.qxim.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.android.qwx.qxim.R;
import com.android.qwx.qxim.ui.widget.MarqueeTextView;

public final class AnnouncementBarBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout announcementBar;

  @NonNull
  public final ImageView announcementClose;

  @NonNull
  public final MarqueeTextView announcementContent;

  @NonNull
  public final MarqueeTextView announcementTitle;

  private AnnouncementBarBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout announcementBar, @NonNull ImageView announcementClose,
      @NonNull MarqueeTextView announcementContent, @NonNull MarqueeTextView announcementTitle) {
    this.rootView = rootView;
    this.announcementBar = announcementBar;
    this.announcementClose = announcementClose;
    this.announcementContent = announcementContent;
    this.announcementTitle = announcementTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AnnouncementBarBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent the tree stays detached, and its root's layout parameters are not resolved
    // against any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AnnouncementBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is done by hand after inflation so that root is always the bar itself rather than
    // parent. attachToParent true with a null parent throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.announcement_bar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AnnouncementBarBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by its resource name.
    int id;
    missingId: {
      // Unlike the child lookups, this cast runs first, so a root that is not a LinearLayout
      // throws ClassCastException before any child is checked.
      LinearLayout announcementBar = (LinearLayout) rootView;

      id = R.id.announcement_close;
      ImageView announcementClose = ViewBindings.findChildViewById(rootView, id);
      if (announcementClose == null) {
        break missingId;
      }

      id = R.id.announcement_content;
      MarqueeTextView announcementContent = ViewBindings.findChildViewById(rootView, id);
      if (announcementContent == null) {
        break missingId;
      }

      id = R.id.announcement_title;
      MarqueeTextView announcementTitle = ViewBindings.findChildViewById(rootView, id);
      if (announcementTitle == null) {
        break missingId;
      }

      return new AnnouncementBarBinding((LinearLayout) rootView, announcementBar, announcementClose,
          announcementContent, announcementTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
