/*
 * Gives typed access to the views of the chat record layout. inflate creates the tree from
 * R.layout.activity_chat_record and passes its root to bind, which fetches nine child views in a
 * fixed order and builds the instance only if all of them exist. The fields cover a tab strip, a
 * search box, a message list, and previous/next buttons with a page label. The binding only holds
 * these references and sets no content on them.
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
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.android.qwx.qxim.R;
import com.google.android.material.tabs.TabLayout;

@SuppressWarnings("unchecked")
public final class ActivityChatRecordBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnNext;

  @NonNull
  public final Button btnPrevious;

  @NonNull
  public final EditText etSearch;

  @NonNull
  public final LinearLayout paginationContainer;

  @NonNull
  public final RecyclerView rvMessages;

  @NonNull
  public final LinearLayout searchContainer;

  /**
   * The only Material component here, so bind's lookup requires the layout to declare a TabLayout,
   * or a subclass of it, under tab_layout.
   */
  @NonNull
  public final TabLayout tabLayout;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView tvPageInfo;

  /**
   * Reached only from bind, after every view has passed its null check.
   */
  private ActivityChatRecordBinding(@NonNull LinearLayout rootView, @NonNull Button btnNext,
      @NonNull Button btnPrevious, @NonNull EditText etSearch,
      @NonNull LinearLayout paginationContainer, @NonNull RecyclerView rvMessages,
      @NonNull LinearLayout searchContainer, @NonNull TabLayout tabLayout, @NonNull Toolbar toolbar,
      @NonNull TextView tvPageInfo) {
    this.rootView = rootView;
    this.btnNext = btnNext;
    this.btnPrevious = btnPrevious;
    this.etSearch = etSearch;
    this.paginationContainer = paginationContainer;
    this.rvMessages = rvMessages;
    this.searchContainer = searchContainer;
    this.tabLayout = tabLayout;
    this.toolbar = toolbar;
    this.tvPageInfo = tvPageInfo;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityChatRecordBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Same result as the one-argument form, but with a container that supplies layout parameters.
   * The view is added with addView after inflation, and a null parent with attachToParent true
   * fails on that call.
   */
  @NonNull
  public static ActivityChatRecordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_chat_record, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityChatRecordBinding bind(@NonNull View rootView) {
    // Breaks out with the ID of the first missing view.
    int id;
    // Lookups run in alphabetical order of the IDs. If both btn_next and tv_page_info are absent,
    // the message reports btn_next, and the second gap surfaces only once the first is fixed.
    missingId: {
      id = R.id.btn_next;
      Button btnNext = ViewBindings.findChildViewById(rootView, id);
      if (btnNext == null) {
        break missingId;
      }

      id = R.id.btn_previous;
      Button btnPrevious = ViewBindings.findChildViewById(rootView, id);
      if (btnPrevious == null) {
        break missingId;
      }

      id = R.id.et_search;
      EditText etSearch = ViewBindings.findChildViewById(rootView, id);
      if (etSearch == null) {
        break missingId;
      }

      id = R.id.pagination_container;
      LinearLayout paginationContainer = ViewBindings.findChildViewById(rootView, id);
      if (paginationContainer == null) {
        break missingId;
      }

      id = R.id.rv_messages;
      RecyclerView rvMessages = ViewBindings.findChildViewById(rootView, id);
      if (rvMessages == null) {
        break missingId;
      }

      id = R.id.search_container;
      LinearLayout searchContainer = ViewBindings.findChildViewById(rootView, id);
      if (searchContainer == null) {
        break missingId;
      }

      id = R.id.tab_layout;
      TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tv_page_info;
      TextView tvPageInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvPageInfo == null) {
        break missingId;
      }

      // The root is cast last, so it must be the LinearLayout at the top of the layout, or a
      // ClassCastException follows.
      return new ActivityChatRecordBinding((LinearLayout) rootView, btnNext, btnPrevious,
          etSearch, paginationContainer, rvMessages, searchContainer, tabLayout, toolbar,
          tvPageInfo);
    }
    // Reached only through a break, with id still holding the ID of the failed lookup;
    // getResourceName turns it into a readable name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
