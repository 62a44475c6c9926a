/*
 * Builds the concrete login binding. ViewDataBinding.mapBindings walks the inflated tree once and
 * fills a fifteen-slot array: slot 0 is the root ScrollView and slots 1 to 14 hold the views
 * listed in sViewsWithIds. The private constructor casts each slot and passes it to the parent
 * constructor, then tags the root and marks the binding dirty. Because there are no variables, the
 * rebind cycle only sets and clears mDirtyFlags and never changes a view.
 */
package com.android.qwx.qxim.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.android.qwx.qxim.R;

public class ActivityLoginBindingImpl extends ActivityLoginBinding  {

    /**
     * No included layouts are mapped through this table, so mapBindings receives null.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Maps each view ID to its slot in the bindings array. For example,
        // R.id.btn_company_config goes to slot 11, and the private constructor reads bindings[11],
        // casts it to Button and passes it first as btnCompanyConfig.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.spinner_language, 1);
        sViewsWithIds.put(R.id.et_username, 2);
        sViewsWithIds.put(R.id.et_password, 3);
        sViewsWithIds.put(R.id.et_captcha, 4);
        sViewsWithIds.put(R.id.btn_send_code, 5);
        sViewsWithIds.put(R.id.cb_remember_me, 6);
        sViewsWithIds.put(R.id.btn_forgot_password, 7);
        sViewsWithIds.put(R.id.btn_login, 8);
        sViewsWithIds.put(R.id.btn_register, 9);
        sViewsWithIds.put(R.id.progress_bar, 10);
        sViewsWithIds.put(R.id.btn_company_config, 11);
        sViewsWithIds.put(R.id.cb_agree, 12);
        sViewsWithIds.put(R.id.tv_user_agreement, 13);
        sViewsWithIds.put(R.id.tv_privacy_policy, 14);
    }
    @NonNull
    private final android.widget.ScrollView mboundView0;

    public ActivityLoginBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 15 is the slot count: slot 0 for the root plus the 14 IDs in sViewsWithIds. It must stay
        // one above the highest slot number in that table.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 15, sIncludes, sViewsWithIds));
    }
    private ActivityLoginBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The casts follow the parent constructor's parameter order, not the slot numbers. A wrong
        // index throws ClassCastException when the types differ, or swaps views without any error
        // when the types match.
        super(bindingComponent, root, 0
            , (android.widget.Button) bindings[11]
            , (android.widget.Button) bindings[7]
            , (android.widget.Button) bindings[8]
            , (android.widget.Button) bindings[9]
            , (android.widget.Button) bindings[5]
            , (android.widget.CheckBox) bindings[12]
            , (android.widget.CheckBox) bindings[6]
            , (android.widget.EditText) bindings[4]
            , (android.widget.EditText) bindings[3]
            , (android.widget.EditText) bindings[2]
            , (android.widget.ProgressBar) bindings[10]
            , (android.widget.Spinner) bindings[1]
            , (android.widget.TextView) bindings[14]
            , (android.widget.TextView) bindings[13]
            );
        this.mboundView0 = (android.widget.ScrollView) bindings[0];
        // Clears the root's tag once mapBindings has used it to locate the views.
        this.mboundView0.setTag(null);
        // Records this binding on the root view so it can be looked up from that view later.
        setRootTag(root);
        // Field initializers run after super returns, so the all-ones starting value of
        // mDirtyFlags is replaced here by 1. A rebind is then scheduled, and hasPendingBindings
        // reports true until executeBindings runs.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Only bit 0 is used, so invalidation sets the value to 1 rather than to all bits.
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The layout declares no variables, so any id is accepted, the value is ignored, and true is
     * returned.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable is tracked, so a change never marks the binding dirty.
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Clearing the flags is all the work there is. Afterwards hasPendingBindings returns
            // false until invalidateAll sets bit 0 again.
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
