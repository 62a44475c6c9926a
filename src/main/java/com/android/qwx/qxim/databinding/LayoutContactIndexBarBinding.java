/*
 * Binds the views of the layout_contact_index_bar layout to typed fields: one LinearLayout root
 * and twenty-six TextViews, one for each letter from A to Z. Callers either inflate the layout
 * with one of the two inflate methods or pass an existing root to bind. Both paths end in bind,
 * which looks up every letter view by id and only then calls the private constructor. If the
 * layout lacks any letter view, bind throws an exception naming that id, so no partly filled
 * object is returned.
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

/**
 * 通讯录字母索引栏（A-Z）
 */
public final class LayoutContactIndexBarBinding implements ViewBinding {
    /**
     * bind casts whatever root it receives to LinearLayout, so a layout whose root is another type
     * fails with a ClassCastException.
     */
    @NonNull
    private final LinearLayout rootView;

    /**
     * Each tvIndex field holds the TextView found under the matching tv_index_ id, from tv_index_a
     * here to tv_index_z below. None can be null, because bind builds the object only after all
     * twenty-six lookups succeed.
     */
    @NonNull
    public final TextView tvIndexA;

    @NonNull
    public final TextView tvIndexB;

    @NonNull
    public final TextView tvIndexC;

    @NonNull
    public final TextView tvIndexD;

    @NonNull
    public final TextView tvIndexE;

    @NonNull
    public final TextView tvIndexF;

    @NonNull
    public final TextView tvIndexG;

    @NonNull
    public final TextView tvIndexH;

    @NonNull
    public final TextView tvIndexI;

    @NonNull
    public final TextView tvIndexJ;

    @NonNull
    public final TextView tvIndexK;

    @NonNull
    public final TextView tvIndexL;

    @NonNull
    public final TextView tvIndexM;

    @NonNull
    public final TextView tvIndexN;

    @NonNull
    public final TextView tvIndexO;

    @NonNull
    public final TextView tvIndexP;

    @NonNull
    public final TextView tvIndexQ;

    @NonNull
    public final TextView tvIndexR;

    @NonNull
    public final TextView tvIndexS;

    @NonNull
    public final TextView tvIndexT;

    @NonNull
    public final TextView tvIndexU;

    @NonNull
    public final TextView tvIndexV;

    @NonNull
    public final TextView tvIndexW;

    @NonNull
    public final TextView tvIndexX;

    @NonNull
    public final TextView tvIndexY;

    @NonNull
    public final TextView tvIndexZ;

    /**
     * Being private, the constructor can only be reached through bind, which is what backs the
     * non-null contract. Every parameter has the same type, so the A to Z order here must match
     * the argument order in bind's return statement, or views would be swapped without any compile
     * error.
     */
    private LayoutContactIndexBarBinding(
        @NonNull LinearLayout rootView,
        @NonNull TextView tvIndexA,
        @NonNull TextView tvIndexB,
        @NonNull TextView tvIndexC,
        @NonNull TextView tvIndexD,
        @NonNull TextView tvIndexE,
        @NonNull TextView tvIndexF,
        @NonNull TextView tvIndexG,
        @NonNull TextView tvIndexH,
        @NonNull TextView tvIndexI,
        @NonNull TextView tvIndexJ,
        @NonNull TextView tvIndexK,
        @NonNull TextView tvIndexL,
        @NonNull TextView tvIndexM,
        @NonNull TextView tvIndexN,
        @NonNull TextView tvIndexO,
        @NonNull TextView tvIndexP,
        @NonNull TextView tvIndexQ,
        @NonNull TextView tvIndexR,
        @NonNull TextView tvIndexS,
        @NonNull TextView tvIndexT,
        @NonNull TextView tvIndexU,
        @NonNull TextView tvIndexV,
        @NonNull TextView tvIndexW,
        @NonNull TextView tvIndexX,
        @NonNull TextView tvIndexY,
        @NonNull TextView tvIndexZ
    ) {
        this.rootView = rootView;
        this.tvIndexA = tvIndexA;
        this.tvIndexB = tvIndexB;
        this.tvIndexC = tvIndexC;
        this.tvIndexD = tvIndexD;
        this.tvIndexE = tvIndexE;
        this.tvIndexF = tvIndexF;
        this.tvIndexG = tvIndexG;
        this.tvIndexH = tvIndexH;
        this.tvIndexI = tvIndexI;
        this.tvIndexJ = tvIndexJ;
        this.tvIndexK = tvIndexK;
        this.tvIndexL = tvIndexL;
        this.tvIndexM = tvIndexM;
        this.tvIndexN = tvIndexN;
        this.tvIndexO = tvIndexO;
        this.tvIndexP = tvIndexP;
        this.tvIndexQ = tvIndexQ;
        this.tvIndexR = tvIndexR;
        this.tvIndexS = tvIndexS;
        this.tvIndexT = tvIndexT;
        this.tvIndexU = tvIndexU;
        this.tvIndexV = tvIndexV;
        this.tvIndexW = tvIndexW;
        this.tvIndexX = tvIndexX;
        this.tvIndexY = tvIndexY;
        this.tvIndexZ = tvIndexZ;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static LayoutContactIndexBarBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates without a parent, so the root gets no layout params from a container and stays
        // detached until the caller adds it.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static LayoutContactIndexBarBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent, boolean attachToParent) {
        // Passes parent but never attaches here. The parent lets the inflater build layout params
        // for the root, and leaving attach off makes inflate return the layout's own root rather
        // than the parent, which is what bind needs.
        View root = inflater.inflate(R.layout.layout_contact_index_bar, parent, false);
        // When attachToParent is true, parent must be non-null, because addView is called on it
        // directly.
        if (attachToParent) {
            parent.addView(root);
        }
        // Fresh inflation and binding of an existing view share bind as their single validation
        // path.
        return bind(root);
    }

    @NonNull
    public static LayoutContactIndexBarBinding bind(@NonNull View rootView) {
        // Holds the id currently being looked up. After a break it still names the view that was
        // not found, and the error path below relies on this.
        int id;
        // The labelled block lets each failed lookup jump past the return to the error path.
        // Letters are checked from A to Z, stopping at the first absent one. For example, if
        // tv_index_a and tv_index_b exist but tv_index_c does not, the third check breaks with id
        // equal to R.id.tv_index_c, and no later letter is looked up.
        missingId: {
            id = R.id.tv_index_a;
            // findChildViewById searches the views under rootView by id and yields null when
            // nothing matches. Each check below tests only for that null.
            TextView tvIndexA = ViewBindings.findChildViewById(rootView, id);
            if (tvIndexA == null) break missingId;

            id = R.id.tv_index_b;
            TextView tvIndexB = ViewBindings.findChildViewById(rootView, id);
            if (tvIndexB == null) break missingId;

            id = R.id.tv_index_c;
            TextView tvIndexC = ViewBindings.findChildViewById(rootView, id);
            if (tvIndexC == null) break missingId;

            id = R.id.tv_index_d;
            TextView tvIndexD = ViewBindings.findChildViewById(rootView, id);
            if (tvIndexD == null) break missingId;

            id = R.id.tv_index_e;
            TextView tvIndexE = ViewBindings.findChildViewById(rootView, id);
            if (tvIndexE == null) break missingId;

            id = R.id.tv_index_f;
            TextView tvIndexF = ViewBindings.findChildViewById(rootView, id);
            if (tvIndexF == null) break missingId;

            id = R.id.tv_index_g;
            TextView tvIndexG = ViewBindings.findChildViewById(rootView, id);
            if (tvIndexG == null) break missingId;

            id = R.id.tv_index_h;
            TextView tvIndexH = ViewBindings.findChildViewById(rootView, id);
            if (tvIndexH == null) break missingId;

            id = R.id.tv_index_i;
            TextView tvIndexI = ViewBindings.findChildViewById(rootView, id);
            if (tvIndexI == null) break missingId;

            id = R.id.tv_index_j;
            TextView tvIndexJ = ViewBindings.findChildViewById(rootView, id);
            if (tvIndexJ == null) break missingId;

            id = R.id.tv_index_k;
            TextView tvIndexK = ViewBindings.findChildViewById(rootView, id);
            if (tvIndexK == null) break missingId;

            id = R.id.tv_index_l;
            TextView tvIndexL = ViewBindings.findChildViewById(rootView, id);
            if (tvIndexL == null) break missingId;

            id = R.id.tv_index_m;
            TextView tvIndexM = ViewBindings.findChildViewById(rootView, id);
            if (tvIndexM == null) break missingId;

            id = R.id.tv_index_n;
            TextView tvIndexN = ViewBindings.findChildViewById(rootView, id);
            if (tvIndexN == null) break missingId;

            id = R.id.tv_index_o;
            TextView tvIndexO = ViewBindings.findChildViewById(rootView, id);
            if (tvIndexO == null) break missingId;

            id = R.id.tv_index_p;
            TextView tvIndexP = ViewBindings.findChildViewById(rootView, id);
            if (tvIndexP == null) break missingId;

            id = R.id.tv_index_q;
            TextView tvIndexQ = ViewBindings.findChildViewById(rootView, id);
            if (tvIndexQ == null) break missingId;

            id = R.id.tv_index_r;
            TextView tvIndexR = ViewBindings.findChildViewById(rootView, id);
            if (tvIndexR == null) break missingId;

            id = R.id.tv_index_s;
            TextView tvIndexS = ViewBindings.findChildViewById(rootView, id);
            if (tvIndexS == null) break missingId;

            id = R.id.tv_index_t;
            TextView tvIndexT = ViewBindings.findChildViewById(rootView, id);
            if (tvIndexT == null) break missingId;

            id = R.id.tv_index_u;
            TextView tvIndexU = ViewBindings.findChildViewById(rootView, id);
            if (tvIndexU == null) break missingId;

            id = R.id.tv_index_v;
            TextView tvIndexV = ViewBindings.findChildViewById(rootView, id);
            if (tvIndexV == null) break missingId;

            id = R.id.tv_index_w;
            TextView tvIndexW = ViewBindings.findChildViewById(rootView, id);
            if (tvIndexW == null) break missingId;

            id = R.id.tv_index_x;
            TextView tvIndexX = ViewBindings.findChildViewById(rootView, id);
            if (tvIndexX == null) break missingId;

            id = R.id.tv_index_y;
            TextView tvIndexY = ViewBindings.findChildViewById(rootView, id);
            if (tvIndexY == null) break missingId;

            id = R.id.tv_index_z;
            TextView tvIndexZ = ViewBindings.findChildViewById(rootView, id);
            if (tvIndexZ == null) break missingId;

            // Reached only when all twenty-six lookups returned views. The cast assumes the
            // layout's root is a LinearLayout.
            return new LayoutContactIndexBarBinding((LinearLayout) rootView, tvIndexA, tvIndexB,
                tvIndexC, tvIndexD, tvIndexE, tvIndexF, tvIndexG, tvIndexH, tvIndexI, tvIndexJ,
                tvIndexK, tvIndexL, tvIndexM, tvIndexN, tvIndexO, tvIndexP, tvIndexQ, tvIndexR,
                tvIndexS, tvIndexT, tvIndexU, tvIndexV, tvIndexW, tvIndexX, tvIndexY, tvIndexZ);
        }
        // Turns the numeric id into its full resource name, such as package:id/tv_index_c in the
        // example above, so the message names the layout entry instead of an integer.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
