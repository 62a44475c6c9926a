/*
 * Binds the chat info screen's layout to typed view references. inflate builds the view tree from
 * R.layout.activity_chat_info and hands its root to bind. bind looks up twenty child views by ID
 * and, only when every one is found, passes them with the LinearLayout root to the private
 * constructor. Callers then reach widgets through the public final fields and the whole tree
 * through getRoot. A missing view throws a NullPointerException naming that view's resource, so no
 * partly filled instance can exist.
 */
package com.android.qwx.qxim.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.android.qwx.qxim.R;

/**
 * The unchecked suppression covers the generic findChildViewById calls in bind, which take their
 * result type from the variable they are assigned to. A layout whose view has a different class
 * therefore fails there with ClassCastException, not at compile time.
 */
@SuppressWarnings("unchecked")
public final class ActivityChatInfoBinding implements ViewBinding {
  /**
   * Private, so callers reach it only through getRoot; it is the view bind received, cast to
   * LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivGroupAvatar;

  @NonNull
  public final LinearLayout layoutClearMessages;

  @NonNull
  public final LinearLayout layoutGroupAvatar;

  @NonNull
  public final LinearLayout layoutGroupFeatures;

  @NonNull
  public final LinearLayout layoutGroupManage;

  @NonNull
  public final LinearLayout layoutGroupName;

  @NonNull
  public final LinearLayout layoutGroupNotice;

  @NonNull
  public final LinearLayout layoutGroupQr;

  @NonNull
  public final LinearLayout layoutMemberCount;

  @NonNull
  public final LinearLayout layoutReport;

  @NonNull
  public final RecyclerView rvMembers;

  @NonNull
  public final LinearLayout searchMessagesLayout;

  /**
   * Typed as the framework android.widget.Switch, and bind assigns its lookup to this type, so the
   * layout's switch_mute view must be a compatible class; the same holds for switchTop.
   */
  @NonNull
  public final Switch switchMute;

  @NonNull
  public final Switch switchTop;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView tvChatName;

  @NonNull
  public final TextView tvClearMessages;

  @NonNull
  public final TextView tvExitGroup;

  @NonNull
  public final TextView tvGroupNotice;

  @NonNull
  public final TextView tvMemberCount;

  /**
   * Private: bind is the only caller, and it passes only views it has already null-checked, which
   * is what lets every field be marked NonNull.
   */
  private ActivityChatInfoBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivGroupAvatar,
      @NonNull LinearLayout layoutClearMessages, @NonNull LinearLayout layoutGroupAvatar,
      @NonNull LinearLayout layoutGroupFeatures, @NonNull LinearLayout layoutGroupManage,
      @NonNull LinearLayout layoutGroupName, @NonNull LinearLayout layoutGroupNotice,
      @NonNull LinearLayout layoutGroupQr, @NonNull LinearLayout layoutMemberCount,
      @NonNull LinearLayout layoutReport, @NonNull RecyclerView rvMembers,
      @NonNull LinearLayout searchMessagesLayout, @NonNull Switch switchMute,
      @NonNull Switch switchTop, @NonNull Toolbar toolbar, @NonNull TextView tvChatName,
      @NonNull TextView tvClearMessages, @NonNull TextView tvExitGroup,
      @NonNull TextView tvGroupNotice, @NonNull TextView tvMemberCount) {
    this.rootView = rootView;
    this.ivGroupAvatar = ivGroupAvatar;
    this.layoutClearMessages = layoutClearMessages;
    this.layoutGroupAvatar = layoutGroupAvatar;
    this.layoutGroupFeatures = layoutGroupFeatures;
    this.layoutGroupManage = layoutGroupManage;
    this.layoutGroupName = layoutGroupName;
    this.layoutGroupNotice = layoutGroupNotice;
    this.layoutGroupQr = layoutGroupQr;
    this.layoutMemberCount = layoutMemberCount;
    this.layoutReport = layoutReport;
    this.rvMembers = rvMembers;
    this.searchMessagesLayout = searchMessagesLayout;
    this.switchMute = switchMute;
    this.switchTop = switchTop;
    this.toolbar = toolbar;
    this.tvChatName = tvChatName;
    this.tvClearMessages = tvClearMessages;
    this.tvExitGroup = tvExitGroup;
    this.tvGroupNotice = tvGroupNotice;
    this.tvMemberCount = tvMemberCount;
  }

  /**
   * Returns the same view bind was given, so for inflate results it is the freshly inflated tree,
   * whether or not it was added to a parent.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the top view's layout_ attributes are not resolved against any
   * container, and attaching the root is left to the caller.
   */
  @NonNull
  public static ActivityChatInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent only supplies layout parameters during inflation. Attaching is done afterwards with
   * addView, because LayoutInflater returns the parent when it attaches itself, and bind needs the
   * inflated root. When attachToParent is true, parent must be non-null, since addView is called
   * on it directly.
   */
  @NonNull
  public static ActivityChatInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_chat_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityChatInfoBinding bind(@NonNull View rootView) {
    // Breaks out with the ID of the first missing view.
    int id;
    // Each step stores the ID before its lookup, so when a lookup returns null, id already names
    // the view that broke out, and the views found before it are dropped. For example, if the
    // layout lacks rv_members, the ten lookups before it succeed, id is R.id.rv_members, and the
    // exception names that ID.
    missingId: {
      id = R.id.iv_group_avatar;
      ImageView ivGroupAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivGroupAvatar == null) {
        break missingId;
      }

      id = R.id.layout_clear_messages;
      LinearLayout layoutClearMessages = ViewBindings.findChildViewById(rootView, id);
      if (layoutClearMessages == null) {
        break missingId;
      }

      id = R.id.layout_group_avatar;
      LinearLayout layoutGroupAvatar = ViewBindings.findChildViewById(rootView, id);
      if (layoutGroupAvatar == null) {
        break missingId;
      }

      id = R.id.layout_group_features;
      LinearLayout layoutGroupFeatures = ViewBindings.findChildViewById(rootView, id);
      if (layoutGroupFeatures == null) {
        break missingId;
      }

      id = R.id.layout_group_manage;
      LinearLayout layoutGroupManage = ViewBindings.findChildViewById(rootView, id);
      if (layoutGroupManage == null) {
        break missingId;
      }

      id = R.id.layout_group_name;
      LinearLayout layoutGroupName = ViewBindings.findChildViewById(rootView, id);
      if (layoutGroupName == null) {
        break missingId;
      }

      id = R.id.layout_group_notice;
      LinearLayout layoutGroupNotice = ViewBindings.findChildViewById(rootView, id);
      if (layoutGroupNotice == null) {
        break missingId;
      }

      id = R.id.layout_group_qr;
      LinearLayout layoutGroupQr = ViewBindings.findChildViewById(rootView, id);
      if (layoutGroupQr == null) {
        break missingId;
      }

      id = R.id.layout_member_count;
      LinearLayout layoutMemberCount = ViewBindings.findChildViewById(rootView, id);
      if (layoutMemberCount == null) {
        break missingId;
      }

      id = R.id.layout_report;
      LinearLayout layoutReport = ViewBindings.findChildViewById(rootView, id);
      if (layoutReport == null) {
        break missingId;
      }

      id = R.id.rv_members;
      RecyclerView rvMembers = ViewBindings.findChildViewById(rootView, id);
      if (rvMembers == null) {
        break missingId;
      }

      id = R.id.search_messages_layout;
      LinearLayout searchMessagesLayout = ViewBindings.findChildViewById(rootView, id);
      if (searchMessagesLayout == null) {
        break missingId;
      }

      id = R.id.switch_mute;
      Switch switchMute = ViewBindings.findChildViewById(rootView, id);
      if (switchMute == null) {
        break missingId;
      }

      id = R.id.switch_top;
      Switch switchTop = ViewBindings.findChildViewById(rootView, id);
      if (switchTop == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tv_chat_name;
      TextView tvChatName = ViewBindings.findChildViewById(rootView, id);
      if (tvChatName == null) {
        break missingId;
      }

      id = R.id.tv_clear_messages;
      TextView tvClearMessages = ViewBindings.findChildViewById(rootView, id);
      if (tvClearMessages == null) {
        break missingId;
      }

      id = R.id.tv_exit_group;
      TextView tvExitGroup = ViewBindings.findChildViewById(rootView, id);
      if (tvExitGroup == null) {
        break missingId;
      }

      id = R.id.tv_group_notice;
      TextView tvGroupNotice = ViewBindings.findChildViewById(rootView, id);
      if (tvGroupNotice == null) {
        break missingId;
      }

      id = R.id.tv_member_count;
      TextView tvMemberCount = ViewBindings.findChildViewById(rootView, id);
      if (tvMemberCount == null) {
        break missingId;
      }

      // The root is cast only after all twenty lookups succeed, so a root that is not a
      // LinearLayout throws ClassCastException here instead of the missing-view exception.
      return new ActivityChatInfoBinding((LinearLayout) rootView, ivGroupAvatar,
          layoutClearMessages, layoutGroupAvatar, layoutGroupFeatures, layoutGroupManage,
          layoutGroupName, layoutGroupNotice, layoutGroupQr, layoutMemberCount, layoutReport,
          rvMembers, searchMessagesLayout, switchMute, switchTop, toolbar, tvChatName,
          tvClearMessages, tvExitGroup, tvGroupNotice, tvMemberCount);
    }
    // getResourceName gives the package:type/entry form, e.g. com.android.qwx.qxim:id/rv_members,
    // so the message points at the exact layout ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
