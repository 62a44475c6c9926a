/*
 * Shows a modal agreement prompt whose text holds tappable links to the user agreement and the
 * privacy policy, each opening a web view page with a bundled html file. The outcome goes to a
 * listener picked when the fragment attaches: the host activity if it implements the interface,
 * otherwise the parent fragment. Accepting requires the checkbox to be ticked, while rejecting
 * first goes through a confirmation dialog.
 */
package com.android.qwx.qxim.ui.login;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.android.qwx.qxim.R;
import com.android.qwx.qxim.ui.common.AgreementWebViewActivity;
import com.android.qwx.qxim.utils.UiToast;

/**
 * 用户协议弹窗。
 */
public class AgreementDialogFragment extends DialogFragment {

    public interface OnAgreementResultListener {
        void onAgreementAccepted();

        void onAgreementRejected();
    }

    /**
     * Null when neither the activity nor the parent fragment implements the interface; accepting
     * then just dismisses, and confirming rejection only closes the confirmation.
     */
    private OnAgreementResultListener listener;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The activity is checked first, so it wins when both it and the parent fragment implement
        // the interface.
        if (context instanceof OnAgreementResultListener) {
            listener = (OnAgreementResultListener) context;
        } else if (getParentFragment() instanceof OnAgreementResultListener) {
            listener = (OnAgreementResultListener) getParentFragment();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Back presses and outside taps do not dismiss it, leaving the buttons as the only way
        // out.
        setCancelable(false);
        // Inflated without a parent because the AlertDialog supplies the container through
        // setView.
        View contentView = LayoutInflater.from(requireContext())
                .inflate(R.layout.dialog_user_agreement, null, false);
        TextView tvContent = contentView.findViewById(R.id.tv_agreement_content);
        CheckBox cbAgree = contentView.findViewById(R.id.cb_agree);
        Button btnAgree = contentView.findViewById(R.id.btn_agree);
        Button btnDisagree = contentView.findViewById(R.id.btn_disagree);

        tvContent.setText(createAgreementSpannable());
        // Without LinkMovementMethod the ClickableSpans would not receive taps; the transparent
        // highlight hides the tap background.
        tvContent.setMovementMethod(LinkMovementMethod.getInstance());
        tvContent.setHighlightColor(Color.TRANSPARENT);

        btnAgree.setOnClickListener(v -> {
            // An unticked box shows a validation toast and leaves the dialog open.
            if (!cbAgree.isChecked()) {
                UiToast.showValidation(requireContext(), R.string.agreement_dialog_checkbox_error);
                cbAgree.requestFocus();
                return;
            }
            if (listener != null) {
                listener.onAgreementAccepted();
            }
            // Allowing state loss avoids an exception if the tap lands after the host has saved
            // its state.
            dismissAllowingStateLoss();
        });

        // Rejection happens only after the user confirms; the cancel button returns to the
        // agreement dialog.
        btnDisagree.setOnClickListener(v -> new AlertDialog.Builder(requireContext())
                .setTitle(R.string.agreement_dialog_exit_title)
                .setMessage(R.string.agreement_dialog_exit_message)
                .setNegativeButton(R.string.agreement_dialog_exit_cancel, null)
                .setPositiveButton(R.string.agreement_dialog_exit_confirm, (dialog, which) -> {
                    if (listener != null) {
                        // The agreement dialog is not dismissed here, so closing the screen or app
                        // is left to the listener.
                        listener.onAgreementRejected();
                    }
                })
                .show());

        return new AlertDialog.Builder(requireContext())
                .setView(contentView)
                .create();
    }

    private CharSequence createAgreementSpannable() {
        String fullText = getString(R.string.agreement_dialog_content);
        String userAgreementTitle = getString(R.string.agreement_user_title);
        String privacyPolicyTitle = getString(R.string.agreement_privacy_title);
        // indexOf finds the first occurrence only; a title missing from the text gives -1 and that
        // link is skipped.
        int userStart = fullText.indexOf(userAgreementTitle);
        int privacyStart = fullText.indexOf(privacyPolicyTitle);
        SpannableString spannableString = new SpannableString(fullText);

        if (userStart >= 0) {
            spannableString.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    openAgreementDetail(userAgreementTitle, "user_agreement.html");
                }
            }, userStart, userStart + userAgreementTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if (privacyStart >= 0) {
            spannableString.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    openAgreementDetail(privacyPolicyTitle, "privacy_policy.html");
                }
            }, privacyStart, privacyStart + privacyPolicyTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannableString;
    }

    private void openAgreementDetail(String title, String assetPath) {
        Context context = getContext();
        // The context is null once the fragment is detached, and the tap is then ignored.
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, AgreementWebViewActivity.class);
        intent.putExtra("extra_title", title);
        intent.putExtra("extra_asset_path", assetPath);
        context.startActivity(intent);
    }
}
