/*
 * Binds the layout_header layout to typed fields: a LinearLayout root, three ImageButtons, a
 * LinearLayout for right-hand actions, a plain View and a TextView title. Both inflate methods
 * lead into bind, which looks up all six children by id before constructing the object. Every
 * field is therefore non-null, or no instance exists.
 */
package com.android.qwx.qxim.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.android.qwx.qxim.R;

/**
 * Header 公共容器
 */
public final class LayoutHeaderBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageButton btnAction1;

    @NonNull
    public final ImageButton btnAction2;

    @NonNull
    public final ImageButton btnBack;

    @NonNull
    public final LinearLayout rightActions;

    /**
     * Declared as View rather than a subclass, so the lookup accepts any view type that carries
     * status_bar_placeholder.
     */
    @NonNull
    public final View statusBarPlaceholder;

    @NonNull
    public final TextView tvTitle;

    private LayoutHeaderBinding(
        @NonNull LinearLayout rootView,
        @NonNull ImageButton btnAction1,
        @NonNull ImageButton btnAction2,
        @NonNull ImageButton btnBack,
        @NonNull LinearLayout rightActions,
        @NonNull View statusBarPlaceholder,
        @NonNull TextView tvTitle
    ) {
        this.rootView = rootView;
        this.btnAction1 = btnAction1;
        this.btnAction2 = btnAction2;
        this.btnBack = btnBack;
        this.rightActions = rightActions;
        this.statusBarPlaceholder = statusBarPlaceholder;
        this.tvTitle = tvTitle;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static LayoutHeaderBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static LayoutHeaderBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent only supplies layout params while attach stays false, so the returned view is
        // the header's own root. With attachToParent true, parent must be non-null for the addView
        // call.
        View root = inflater.inflate(R.layout.layout_header, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LayoutHeaderBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            // Lookups run in the order btn_action1, btn_action2, btn_back, right_actions,
            // status_bar_placeholder, tv_title. If both the back button and the title are absent,
            // the error names btn_back, the first one reached.
            id = R.id.btn_action1;
            ImageButton btnAction1 = ViewBindings.findChildViewById(rootView, id);
            if (btnAction1 == null) break missingId;

            id = R.id.btn_action2;
            ImageButton btnAction2 = ViewBindings.findChildViewById(rootView, id);
            if (btnAction2 == null) break missingId;

            id = R.id.btn_back;
            ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
            if (btnBack == null) break missingId;

            id = R.id.right_actions;
            LinearLayout rightActions = ViewBindings.findChildViewById(rootView, id);
            if (rightActions == null) break missingId;

            id = R.id.status_bar_placeholder;
            View statusBarPlaceholder = ViewBindings.findChildViewById(rootView, id);
            if (statusBarPlaceholder == null) break missingId;

            id = R.id.tv_title;
            TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvTitle == null) break missingId;

            // Every lookup succeeded. The header's root must be a LinearLayout; otherwise this
            // cast throws a ClassCastException instead of the missing-view error.
            return new LayoutHeaderBinding((LinearLayout) rootView, btnAction1, btnAction2, btnBack,
                rightActions, statusBarPlaceholder, tvTitle);
        }
        // id still holds the first failing lookup, converted to its package:id/name form for the
        // NullPointerException message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
