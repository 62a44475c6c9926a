/*
 * Wraps one inflated received-message row: a LinearLayout root, twenty-seven child views and one
 * nested binding, all exposed as public final fields. Both inflate overloads end in bind, which
 * looks the children up one by one in a fixed order. It calls the private constructor only after
 * every lookup succeeds. Any missing child aborts with an exception, so the layout must contain
 * all of these views, and a caller never receives an instance with a null field.
 */
package com.android.qwx.qxim.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.android.qwx.qxim.R;

public final class ItemMessageReceivedBinding implements ViewBinding {
  /**
   * Returned by getRoot. bind obtains it by casting the view it was given.
   */
  private final LinearLayout rootView;

  public final ImageView ivAvatar;

  public final ImageView ivEmoji;

  public final ImageView ivFileIcon;

  public final ImageView ivImage;

  public final ImageView ivLocationMap;

  public final ImageView ivMuteIcon;

  public final ImageView ivVideoPlay;

  public final ImageView ivVideoThumb;

  public final ImageView ivVoicePlay;

  /**
   * Holds not a view but the binding for the contact-card subtree. ItemContactCardBinding.bind
   * builds it from the view with id ll_contact, so that subtree's children are reached through
   * this object.
   */
  public final ItemContactCardBinding llContact;

  public final LinearLayout llFile;

  public final LinearLayout llLocationContainer;

  public final LinearLayout llMessageContainer;

  public final LinearLayout llTextContainer;

  public final LinearLayout llVoiceContainer;

  public final RelativeLayout rlVideo;

  public final TextView tvFileName;

  public final TextView tvFileSize;

  public final TextView tvLocationAddress;

  public final TextView tvLocationTitle;

  public final TextView tvMessage;

  public final TextView tvMuteWarning;

  public final TextView tvQuote;

  public final TextView tvRole;

  public final TextView tvSenderName;

  public final TextView tvTime;

  public final TextView tvVideoDuration;

  public final TextView tvVoiceDuration;

  /**
   * Private, so instances come only from bind. It just stores each reference in the field of the
   * same name.
   */
  private ItemMessageReceivedBinding(LinearLayout rootView, ImageView ivAvatar,
      ImageView ivEmoji, ImageView ivFileIcon, ImageView ivImage, ImageView ivLocationMap,
      ImageView ivMuteIcon, ImageView ivVideoPlay, ImageView ivVideoThumb, ImageView ivVoicePlay,
      ItemContactCardBinding llContact, LinearLayout llFile, LinearLayout llLocationContainer,
      LinearLayout llMessageContainer, LinearLayout llTextContainer, LinearLayout llVoiceContainer,
      RelativeLayout rlVideo, TextView tvFileName, TextView tvFileSize, TextView tvLocationAddress,
      TextView tvLocationTitle, TextView tvMessage, TextView tvMuteWarning, TextView tvQuote,
      TextView tvRole, TextView tvSenderName, TextView tvTime, TextView tvVideoDuration,
      TextView tvVoiceDuration) {
    this.rootView = rootView;
    this.ivAvatar = ivAvatar;
    this.ivEmoji = ivEmoji;
    this.ivFileIcon = ivFileIcon;
    this.ivImage = ivImage;
    this.ivLocationMap = ivLocationMap;
    this.ivMuteIcon = ivMuteIcon;
    this.ivVideoPlay = ivVideoPlay;
    this.ivVideoThumb = ivVideoThumb;
    this.ivVoicePlay = ivVoicePlay;
    this.llContact = llContact;
    this.llFile = llFile;
    this.llLocationContainer = llLocationContainer;
    this.llMessageContainer = llMessageContainer;
    this.llTextContainer = llTextContainer;
    this.llVoiceContainer = llVoiceContainer;
    this.rlVideo = rlVideo;
    this.tvFileName = tvFileName;
    this.tvFileSize = tvFileSize;
    this.tvLocationAddress = tvLocationAddress;
    this.tvLocationTitle = tvLocationTitle;
    this.tvMessage = tvMessage;
    this.tvMuteWarning = tvMuteWarning;
    this.tvQuote = tvQuote;
    this.tvRole = tvRole;
    this.tvSenderName = tvSenderName;
    this.tvTime = tvTime;
    this.tvVideoDuration = tvVideoDuration;
    this.tvVoiceDuration = tvVoiceDuration;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static ItemMessageReceivedBinding inflate(LayoutInflater inflater) {
    // Passes a null parent and false, so the root's layout attributes have no parent to resolve
    // against.
    return inflate(inflater, null, false);
  }

  public static ItemMessageReceivedBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Inflates with attachToParent false even when the caller asks to attach, so the parent only
    // lends layout params. The addView below does the attaching, and a null parent with
    // attachToParent true fails there with NullPointerException.
    View root = inflater.inflate(R.layout.item_message_received, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ItemMessageReceivedBinding bind(View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The labeled block is the single exit for missing views. Each lookup first writes its id into
    // id, so a break leaves id naming the view not found and skips every later lookup.
    missingId: {
      // The order here decides which view an error reports. For example, if tv_quote alone were
      // missing, the twenty-two lookups before it succeed, id ends as R.id.tv_quote, and the five
      // after it never run.
      id = R.id.iv_avatar;
      ImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      id = R.id.iv_emoji;
      ImageView ivEmoji = ViewBindings.findChildViewById(rootView, id);
      if (ivEmoji == null) {
        break missingId;
      }

      id = R.id.iv_file_icon;
      ImageView ivFileIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivFileIcon == null) {
        break missingId;
      }

      id = R.id.iv_image;
      ImageView ivImage = ViewBindings.findChildViewById(rootView, id);
      if (ivImage == null) {
        break missingId;
      }

      id = R.id.iv_location_map;
      ImageView ivLocationMap = ViewBindings.findChildViewById(rootView, id);
      if (ivLocationMap == null) {
        break missingId;
      }

      id = R.id.iv_mute_icon;
      ImageView ivMuteIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivMuteIcon == null) {
        break missingId;
      }

      id = R.id.iv_video_play;
      ImageView ivVideoPlay = ViewBindings.findChildViewById(rootView, id);
      if (ivVideoPlay == null) {
        break missingId;
      }

      id = R.id.iv_video_thumb;
      ImageView ivVideoThumb = ViewBindings.findChildViewById(rootView, id);
      if (ivVideoThumb == null) {
        break missingId;
      }

      id = R.id.iv_voice_play;
      ImageView ivVoicePlay = ViewBindings.findChildViewById(rootView, id);
      if (ivVoicePlay == null) {
        break missingId;
      }

      id = R.id.ll_contact;
      // Looked up as a plain View because the field holds a binding rather than the view itself. A
      // null here still reports ll_contact through the normal path.
      View llContact = ViewBindings.findChildViewById(rootView, id);
      if (llContact == null) {
        break missingId;
      }
      // Any exception thrown while binding the subtree propagates straight out of this method,
      // because it is not a break. Such a failure bypasses the missing-id message below.
      ItemContactCardBinding binding_llContact = ItemContactCardBinding.bind(llContact);

      id = R.id.ll_file;
      LinearLayout llFile = ViewBindings.findChildViewById(rootView, id);
      if (llFile == null) {
        break missingId;
      }

      id = R.id.ll_location_container;
      LinearLayout llLocationContainer = ViewBindings.findChildViewById(rootView, id);
      if (llLocationContainer == null) {
        break missingId;
      }

      id = R.id.ll_message_container;
      LinearLayout llMessageContainer = ViewBindings.findChildViewById(rootView, id);
      if (llMessageContainer == null) {
        break missingId;
      }

      id = R.id.ll_text_container;
      LinearLayout llTextContainer = ViewBindings.findChildViewById(rootView, id);
      if (llTextContainer == null) {
        break missingId;
      }

      id = R.id.ll_voice_container;
      LinearLayout llVoiceContainer = ViewBindings.findChildViewById(rootView, id);
      if (llVoiceContainer == null) {
        break missingId;
      }

      // findChildViewById's result is converted to the declared type on assignment. A view with
      // this id that is not a RelativeLayout therefore fails with ClassCastException, not with the
      // missing-view error.
      id = R.id.rl_video;
      RelativeLayout rlVideo = ViewBindings.findChildViewById(rootView, id);
      if (rlVideo == null) {
        break missingId;
      }

      id = R.id.tv_file_name;
      TextView tvFileName = ViewBindings.findChildViewById(rootView, id);
      if (tvFileName == null) {
        break missingId;
      }

      id = R.id.tv_file_size;
      TextView tvFileSize = ViewBindings.findChildViewById(rootView, id);
      if (tvFileSize == null) {
        break missingId;
      }

      id = R.id.tv_location_address;
      TextView tvLocationAddress = ViewBindings.findChildViewById(rootView, id);
      if (tvLocationAddress == null) {
        break missingId;
      }

      id = R.id.tv_location_title;
      TextView tvLocationTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvLocationTitle == null) {
        break missingId;
      }

      id = R.id.tv_message;
      TextView tvMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvMessage == null) {
        break missingId;
      }

      id = R.id.tv_mute_warning;
      TextView tvMuteWarning = ViewBindings.findChildViewById(rootView, id);
      if (tvMuteWarning == null) {
        break missingId;
      }

      id = R.id.tv_quote;
      TextView tvQuote = ViewBindings.findChildViewById(rootView, id);
      if (tvQuote == null) {
        break missingId;
      }

      id = R.id.tv_role;
      TextView tvRole = ViewBindings.findChildViewById(rootView, id);
      if (tvRole == null) {
        break missingId;
      }

      id = R.id.tv_sender_name;
      TextView tvSenderName = ViewBindings.findChildViewById(rootView, id);
      if (tvSenderName == null) {
        break missingId;
      }

      id = R.id.tv_time;
      TextView tvTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTime == null) {
        break missingId;
      }

      id = R.id.tv_video_duration;
      TextView tvVideoDuration = ViewBindings.findChildViewById(rootView, id);
      if (tvVideoDuration == null) {
        break missingId;
      }

      // This is the last of twenty-eight lookups. Reaching the return below means every one of
      // them found its view.
      id = R.id.tv_voice_duration;
      TextView tvVoiceDuration = ViewBindings.findChildViewById(rootView, id);
      if (tvVoiceDuration == null) {
        break missingId;
      }

      // Arguments must follow the constructor's parameter order exactly. Many neighbouring
      // parameters share a type, so a swap would still compile and store the wrong view in a
      // field.
      return new ItemMessageReceivedBinding((LinearLayout) rootView, ivAvatar, ivEmoji, ivFileIcon,
          ivImage, ivLocationMap, ivMuteIcon, ivVideoPlay, ivVideoThumb, ivVoicePlay,
          binding_llContact, llFile, llLocationContainer, llMessageContainer, llTextContainer,
          llVoiceContainer, rlVideo, tvFileName, tvFileSize, tvLocationAddress, tvLocationTitle,
          tvMessage, tvMuteWarning, tvQuote, tvRole, tvSenderName, tvTime, tvVideoDuration,
          tvVoiceDuration);
    }
    // Reached only through a break. getResourceName turns id into a package:type/entry name, for
    // example one ending in id/tv_quote, for the NullPointerException message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
