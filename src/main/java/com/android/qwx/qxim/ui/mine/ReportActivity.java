/*
 * Reads two optional extras from the launching intent and shows each as a labelled line, hiding
 * the line when the extra is missing. Submitting requires non-empty text, then asks for
 * confirmation in a dialog. Only the confirm button shows the success toast and closes the screen.
 * The typed text is read only for the emptiness check.
 */
package com.android.qwx.qxim.ui.mine;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.qwx.qxim.R;
import com.android.qwx.qxim.utils.UiToast;

/**
 * Report / feedback form. Opened bare from AboutActivity, or with "chat_id" and "chat_name" (plus
 * "message_id" and "message_preview" for a single message) from the chat screens; the chat name
 * and message preview are shown as the report target. The server has no report endpoint, so a
 * submission is only validated and confirmed.
 */
public class ReportActivity extends AppCompatActivity {

    private EditText etReportContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar lookup can return null if the layout lacks it; then no title or back
        // navigation is set up.
        if (toolbar != null) {
            toolbar.setTitle(getString(R.string.report_title));
            setSupportActionBar(toolbar);
            toolbar.setNavigationOnClickListener(v -> finish());
        }

        String chatName = getIntent().getStringExtra("chat_name");
        String messagePreview = getIntent().getStringExtra("message_preview");

        TextView tvChatName = findViewById(R.id.tv_chat_name);
        // Null and empty extras both hide the line, so a bare launch shows neither target row.
        if (!TextUtils.isEmpty(chatName)) {
            tvChatName.setText("举报对象：" + chatName);
            tvChatName.setVisibility(View.VISIBLE);
        } else {
            tvChatName.setVisibility(View.GONE);
        }

        TextView tvMessageContent = findViewById(R.id.tv_message_content);
        if (!TextUtils.isEmpty(messagePreview)) {
            tvMessageContent.setText("举报消息：" + messagePreview);
            tvMessageContent.setVisibility(View.VISIBLE);
        } else {
            tvMessageContent.setVisibility(View.GONE);
        }

        etReportContent = findViewById(R.id.etReportContent);
        findViewById(R.id.btnSubmitReport).setOnClickListener(v -> submitReport());
    }

    private void submitReport() {
        String content = etReportContent.getText().toString().trim();
        // Whitespace-only input counts as empty after trimming.
        if (TextUtils.isEmpty(content)) {
            UiToast.showValidation(this, R.string.report_error_empty_content);
            etReportContent.requestFocus();
            return;
        }
        // Cancel has a null listener, so it only closes the dialog and keeps the typed text.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.report_title))
                .setMessage("确认提交举报内容？")
                .setNegativeButton(getString(R.string.action_cancel), null)
                .setPositiveButton(getString(R.string.report_submit), (dialog, which) -> {
                    UiToast.showShort(this, getString(R.string.report_submit_success));
                    // The screen closes only after confirmation; validation failures and cancel
                    // keep it open.
                    finish();
                })
                .show();
    }
}
