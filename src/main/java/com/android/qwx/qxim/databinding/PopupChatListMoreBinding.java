/*
 * Binds the popup_chat_list_more layout to its LinearLayout root and four LinearLayout menu rows.
 * The inflate methods end in bind, which resolves all four rows by id and constructs the object
 * only when none is missing. Callers can therefore attach click listeners to each field without
 * null checks.
 */
package com.android.qwx.qxim.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.android.qwx.qxim.R;

/**
 * Chat List 更多菜单：扫一扫 / 加好友 / 建群 / 刷新
 */
public final class PopupChatListMoreBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    /** 添加好友 */
    @NonNull
    public final LinearLayout itemAddFriend;

    /** 创建群组 */
    @NonNull
    public final LinearLayout itemCreateGroup;

    /** 刷新 */
    @NonNull
    public final LinearLayout itemRefresh;

    /** 扫一扫 */
    @NonNull
    public final LinearLayout itemScan;

    private PopupChatListMoreBinding(
        @NonNull LinearLayout rootView,
        @NonNull LinearLayout itemAddFriend,
        @NonNull LinearLayout itemCreateGroup,
        @NonNull LinearLayout itemRefresh,
        @NonNull LinearLayout itemScan
    ) {
        this.rootView = rootView;
        this.itemAddFriend = itemAddFriend;
        this.itemCreateGroup = itemCreateGroup;
        this.itemRefresh = itemRefresh;
        this.itemScan = itemScan;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static PopupChatListMoreBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static PopupChatListMoreBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent only shapes layout params, and attaching is done through addView, which needs
        // a non-null parent when attachToParent is true.
        View root = inflater.inflate(R.layout.popup_chat_list_more, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static PopupChatListMoreBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            // Rows are checked in the order add friend, create group, refresh, scan. The first
            // null result breaks out with id naming that row, so a layout missing both refresh and
            // scan reports item_refresh.
            id = R.id.item_add_friend;
            LinearLayout itemAddFriend = ViewBindings.findChildViewById(rootView, id);
            if (itemAddFriend == null) break missingId;

            id = R.id.item_create_group;
            LinearLayout itemCreateGroup = ViewBindings.findChildViewById(rootView, id);
            if (itemCreateGroup == null) break missingId;

            id = R.id.item_refresh;
            LinearLayout itemRefresh = ViewBindings.findChildViewById(rootView, id);
            if (itemRefresh == null) break missingId;

            id = R.id.item_scan;
            LinearLayout itemScan = ViewBindings.findChildViewById(rootView, id);
            if (itemScan == null) break missingId;

            // All four rows were found. The root must be a LinearLayout for this cast to succeed.
            return new PopupChatListMoreBinding((LinearLayout) rootView, itemAddFriend,
                itemCreateGroup, itemRefresh, itemScan);
        }
        // Builds the message from the missing row's resource name; it ends in id/item_scan when
        // only the scan row is absent.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
