/*
 * Binds the dialog_chat_more layout: nine LinearLayout action rows and a TextView close control
 * under a LinearLayout root. Instances come only from bind, either called directly on an existing
 * tree or reached through inflate, which first builds the tree from the layout resource. bind
 * checks all ten children in declaration order and fails on the first one absent, so a returned
 * binding has every reference set, and those references stay fixed for its lifetime.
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

public final class DialogChatMoreBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout actionCard;

  @NonNull
  public final LinearLayout actionChatDetails;

  @NonNull
  public final LinearLayout actionFile;

  @NonNull
  public final LinearLayout actionLocation;

  @NonNull
  public final LinearLayout actionPhoto;

  @NonNull
  public final LinearLayout actionReport;

  @NonNull
  public final LinearLayout actionVideo;

  @NonNull
  public final LinearLayout actionVideoCall;

  @NonNull
  public final LinearLayout actionVoiceCall;

  @NonNull
  public final TextView btnClose;

  /**
   * Private and only called from bind once all ten views are resolved; it just stores the
   * references.
   */
  private DialogChatMoreBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout actionCard,
      @NonNull LinearLayout actionChatDetails, @NonNull LinearLayout actionFile,
      @NonNull LinearLayout actionLocation, @NonNull LinearLayout actionPhoto,
      @NonNull LinearLayout actionReport, @NonNull LinearLayout actionVideo,
      @NonNull LinearLayout actionVideoCall, @NonNull LinearLayout actionVoiceCall,
      @NonNull TextView btnClose) {
    this.rootView = rootView;
    this.actionCard = actionCard;
    this.actionChatDetails = actionChatDetails;
    this.actionFile = actionFile;
    this.actionLocation = actionLocation;
    this.actionPhoto = actionPhoto;
    this.actionReport = actionReport;
    this.actionVideo = actionVideo;
    this.actionVideoCall = actionVideoCall;
    this.actionVoiceCall = actionVoiceCall;
    this.btnClose = btnClose;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the layout root that bind received; the action views are all inside it.
    return rootView;
  }

  @NonNull
  public static DialogChatMoreBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attaching, so the root comes back detached and without parent-derived
    // layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogChatMoreBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false here in every case; attaching is done by hand so that the root handed
    // to bind is the inflated layout root, not parent. With attachToParent true, parent must not
    // be null.
    View root = inflater.inflate(R.layout.dialog_chat_more, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogChatMoreBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // Ten sequential lookups share one exit: a null at the fifth (action_photo) breaks out with id
    // equal to R.id.action_photo, and the remaining five are never searched.
    missingId: {
      id = R.id.action_card;
      LinearLayout actionCard = ViewBindings.findChildViewById(rootView, id);
      if (actionCard == null) {
        break missingId;
      }

      id = R.id.action_chat_details;
      LinearLayout actionChatDetails = ViewBindings.findChildViewById(rootView, id);
      if (actionChatDetails == null) {
        break missingId;
      }

      id = R.id.action_file;
      LinearLayout actionFile = ViewBindings.findChildViewById(rootView, id);
      if (actionFile == null) {
        break missingId;
      }

      id = R.id.action_location;
      LinearLayout actionLocation = ViewBindings.findChildViewById(rootView, id);
      if (actionLocation == null) {
        break missingId;
      }

      id = R.id.action_photo;
      LinearLayout actionPhoto = ViewBindings.findChildViewById(rootView, id);
      if (actionPhoto == null) {
        break missingId;
      }

      id = R.id.action_report;
      LinearLayout actionReport = ViewBindings.findChildViewById(rootView, id);
      if (actionReport == null) {
        break missingId;
      }

      id = R.id.action_video;
      LinearLayout actionVideo = ViewBindings.findChildViewById(rootView, id);
      if (actionVideo == null) {
        break missingId;
      }

      id = R.id.action_video_call;
      LinearLayout actionVideoCall = ViewBindings.findChildViewById(rootView, id);
      if (actionVideoCall == null) {
        break missingId;
      }

      id = R.id.action_voice_call;
      LinearLayout actionVoiceCall = ViewBindings.findChildViewById(rootView, id);
      if (actionVoiceCall == null) {
        break missingId;
      }

      id = R.id.btn_close;
      TextView btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      // Reached only if all ten lookups succeed; rootView must be a LinearLayout or the cast
      // throws ClassCastException.
      return new DialogChatMoreBinding((LinearLayout) rootView, actionCard, actionChatDetails,
          actionFile, actionLocation, actionPhoto, actionReport, actionVideo, actionVideoCall,
          actionVoiceCall, btnClose);
    }
    // id here is the one whose lookup failed, because each assignment happens just before its
    // search.
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException naming the resource, raised instead of returning a binding with a
    // null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
