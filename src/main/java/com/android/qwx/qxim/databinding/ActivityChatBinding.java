/*
 * Gives the chat screen typed references to its views, plus static factories that produce them.
 * Each inflate overload ends in ViewDataBinding.inflateInternal with R.layout.activity_chat, and
 * each bind overload ends in ViewDataBinding.bind with the same layout id. Both hand back an
 * instance whose constructor receives the already-found views. The overloads without a component
 * use DataBindingUtil's default component, and the ones that take a component are deprecated.
 */
package com.android.qwx.qxim.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.qwx.qxim.R;

/**
 * Data-binding variant for activity_chat: header, message list, quote preview, input bar and
 * emoji panel. The layout exposes views only, with no variables.
 */
public abstract class ActivityChatBinding extends ViewDataBinding {
  /**
   * Every view field is final and marked non-null, so it is fixed for the binding's lifetime and
   * never needs a null check.
   */
  @NonNull
  public final ImageView btnEmoji;

  @NonNull
  public final ImageView btnMore;

  @NonNull
  public final Button btnSend;

  @NonNull
  public final ImageView btnVoice;

  @NonNull
  public final FrameLayout emojiPanelContainer;

  @NonNull
  public final EditText etMessage;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final ImageView ivClearQuote;

  @NonNull
  public final ImageView ivMore;

  @NonNull
  public final LinearLayout layoutAtFloat;

  @NonNull
  public final LinearLayout llInputQuoteContainer;

  @NonNull
  public final LinearLayout llInputRow;

  @NonNull
  public final RecyclerView rvMessages;

  @NonNull
  public final SwipeRefreshLayout swipeRefreshLayout;

  @NonNull
  public final TextView tvAtFloat;

  @NonNull
  public final TextView tvInputQuote;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView voiceHoldArea;

  @NonNull
  public final FrameLayout voiceHoldContainer;

  /**
   * _root is the inflated layout root, and _localFieldCount is how many observable local fields
   * the base class should track. The view arguments arrive already looked up, in the order listed
   * here.
   */
  protected ActivityChatBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView btnEmoji, ImageView btnMore, Button btnSend, ImageView btnVoice,
      FrameLayout emojiPanelContainer, EditText etMessage, ImageView ivBack, ImageView ivClearQuote,
      ImageView ivMore, LinearLayout layoutAtFloat, LinearLayout llInputQuoteContainer,
      LinearLayout llInputRow, RecyclerView rvMessages, SwipeRefreshLayout swipeRefreshLayout,
      TextView tvAtFloat, TextView tvInputQuote, TextView tvTitle, TextView voiceHoldArea,
      FrameLayout voiceHoldContainer) {
    super(_bindingComponent, _root, _localFieldCount);
    this.btnEmoji = btnEmoji;
    this.btnMore = btnMore;
    this.btnSend = btnSend;
    this.btnVoice = btnVoice;
    this.emojiPanelContainer = emojiPanelContainer;
    this.etMessage = etMessage;
    this.ivBack = ivBack;
    this.ivClearQuote = ivClearQuote;
    this.ivMore = ivMore;
    this.layoutAtFloat = layoutAtFloat;
    this.llInputQuoteContainer = llInputQuoteContainer;
    this.llInputRow = llInputRow;
    this.rvMessages = rvMessages;
    this.swipeRefreshLayout = swipeRefreshLayout;
    this.tvAtFloat = tvAtFloat;
    this.tvInputQuote = tvInputQuote;
    this.tvTitle = tvTitle;
    this.voiceHoldArea = voiceHoldArea;
    this.voiceHoldContainer = voiceHoldContainer;
  }

  @NonNull
  public static ActivityChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Passes the default component to the four-argument overload, so both routes share one
    // inflation path.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ActivityChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Inflates activity_chat into root, attaching it only when attachToRoot is true, and builds
    // the binding for the new view tree.
    return ViewDataBinding.<ActivityChatBinding>inflateInternal(inflater, R.layout.activity_chat, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityChatBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given; the two-argument overload below fixes root to null and attachToRoot to
    // false.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ActivityChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // With a null parent, the layout params declared on the XML root are not resolved against any
    // container, so the caller must attach the view itself.
    return ViewDataBinding.<ActivityChatBinding>inflateInternal(inflater, R.layout.activity_chat, null, false, component);
  }

  @NonNull
  public static ActivityChatBinding bind(@NonNull View view) {
    // For a view already inflated from activity_chat; the default component is filled in here.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ActivityChatBinding bind(@NonNull View view, @Nullable Object component) {
    // The layout id picks which binding to create for the view, and the result is cast to this
    // type.
    return (ActivityChatBinding)bind(component, view, R.layout.activity_chat);
  }
}
