/*
 * Two dialogs edit stored account data, both built fresh on each open from view binding. Each
 * validates locally, disables its save button during one asynchronous request, and re-enables it
 * in both callbacks. On success the local copies in UserPreferences are updated so later screens
 * and the remembered login match the server. Errors keep the dialog open for another try. sendCode
 * is shared by both code buttons and disables only the button that was tapped.
 */
package com.android.qwx.qxim.ui.mine;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.qwx.qxim.R;
import com.android.qwx.qxim.data.preferences.UserPreferences;
import com.android.qwx.qxim.databinding.DialogChangeAccountBinding;
import com.android.qwx.qxim.databinding.DialogChangePasswordBinding;
import com.android.qwx.qxim.network.ApiClient;
import com.android.qwx.qxim.network.ApiService;
import com.android.qwx.qxim.utils.UiToast;

/**
 * Account security: change the password, or change the login account with a code sent to the old
 * account and one sent to the new one.
 */
public class SecureActivity extends AppCompatActivity {

    /**
     * Created once in onCreate and used by every request on this screen.
     */
    private ApiService apiService;
    private TextView tvAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_secure);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle("账号安全");
            setSupportActionBar(toolbar);
            toolbar.setNavigationOnClickListener(v -> finish());
        }

        apiService = ApiClient.createService(ApiService.class);

        tvAccount = findViewById(R.id.tv_account);
        // Shows the stored username; a successful account change updates this view directly.
        tvAccount.setText(UserPreferences.getUsername(this));

        findViewById(R.id.layout_change_password).setOnClickListener(v -> showChangePasswordDialog());
        findViewById(R.id.layout_change_account).setOnClickListener(v -> showChangeAccountDialog());
    }

    private void showChangePasswordDialog() {
        // A new binding each time, so the fields always start empty.
        DialogChangePasswordBinding dialogBinding = DialogChangePasswordBinding.inflate(getLayoutInflater());
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(dialogBinding.getRoot())
                .create();

        dialogBinding.tvCancel.setOnClickListener(v -> dialog.dismiss());
        dialogBinding.tvSave.setOnClickListener(v -> {
            String original = dialogBinding.etOriginalPassword.getText().toString().trim();
            String password = dialogBinding.etNewPassword.getText().toString().trim();
            String confirm = dialogBinding.etConfirmPassword.getText().toString().trim();
            // Only the original password gets an emptiness check; an empty new password has length
            // 0 and fails the length check below.
            if (TextUtils.isEmpty(original)) {
                UiToast.showShort(this, "请输入原密码");
                return;
            }
            // Counted after trimming: "abc12" is 5 characters and rejected, "abc123" passes.
            if (password.length() < 6) {
                UiToast.showValidation(this, R.string.error_password_length);
                return;
            }
            if (!password.equals(confirm)) {
                UiToast.showShort(this, "两次输入的密码不一致");
                return;
            }

            ApiService.EditPasswordRequest request = new ApiService.EditPasswordRequest();
            request.originalPassword = original;
            request.password = password;
            request.code = "";

            // Blocks double taps during the request.
            dialogBinding.tvSave.setEnabled(false);
            ApiClient.enqueue(apiService.editPassword(request), new ApiClient.ApiCallback<String>() {
                @Override
                public void onSuccess(String data, ApiService.ApiResponse<String> rawResponse) {
                    dialogBinding.tvSave.setEnabled(true);
                    // A remembered password would no longer work on the login screen.
                    String[] saved = UserPreferences.getLoginAccount(SecureActivity.this);
                    // Null when no login is remembered; otherwise the saved account is kept and
                    // only its password is replaced.
                    if (saved != null) {
                        UserPreferences.saveLoginAccount(SecureActivity.this, saved[0], password);
                    }
                    UiToast.showShort(SecureActivity.this, "密码修改成功");
                    // Dismissed only on success; on error the dialog stays with its inputs.
                    dialog.dismiss();
                }

                @Override
                public void onError(int code, String msg) {
                    dialogBinding.tvSave.setEnabled(true);
                    UiToast.showShort(SecureActivity.this, TextUtils.isEmpty(msg) ? "密码修改失败" : msg);
                }
            });
        });
        dialog.show();
    }

    private void showChangeAccountDialog() {
        DialogChangeAccountBinding dialogBinding = DialogChangeAccountBinding.inflate(getLayoutInflater());
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(dialogBinding.getRoot())
                .create();

        // Read once when the dialog opens; both the old-account code and the change request use
        // this value.
        String oldAccount = UserPreferences.getUsername(this);

        // sendCode itself rejects an empty account with the account prompt.
        dialogBinding.btnSendCode.setOnClickListener(v -> sendCode(oldAccount, dialogBinding.btnSendCode));
        // The new account is checked here, with its own message, before a code is requested for
        // it.
        dialogBinding.btnSendNewCode.setOnClickListener(v -> {
            String newAccount = dialogBinding.etNewAccount.getText().toString().trim();
            if (TextUtils.isEmpty(newAccount)) {
                UiToast.showShort(this, "请输入新账号");
                return;
            }
            sendCode(newAccount, dialogBinding.btnSendNewCode);
        });

        dialogBinding.tvCancel.setOnClickListener(v -> dialog.dismiss());
        dialogBinding.tvSave.setOnClickListener(v -> {
            String newAccount = dialogBinding.etNewAccount.getText().toString().trim();
            String code = dialogBinding.etCode.getText().toString().trim();
            String newCode = dialogBinding.etNewCode.getText().toString().trim();
            if (TextUtils.isEmpty(newAccount)) {
                UiToast.showShort(this, "请输入新账号");
                return;
            }
            // Both codes are required: one for the old account and one for the new.
            if (TextUtils.isEmpty(code) || TextUtils.isEmpty(newCode)) {
                UiToast.showValidation(this, R.string.prompt_enter_captcha);
                return;
            }

            ApiService.EditAccountRequest request = new ApiService.EditAccountRequest();
            request.old_account = oldAccount;
            request.new_account = newAccount;
            request.code = code;
            request.newCode = newCode;

            dialogBinding.tvSave.setEnabled(false);
            ApiClient.enqueue(apiService.editAccount(request), new ApiClient.ApiCallback<Void>() {
                @Override
                public void onSuccess(Void data, ApiService.ApiResponse<Void> rawResponse) {
                    dialogBinding.tvSave.setEnabled(true);
                    Context ctx = SecureActivity.this;
                    // saveUserInfo rewrites every stored profile field, so all other values are
                    // read back and passed unchanged, leaving only the username replaced.
                    UserPreferences.saveUserInfo(ctx, UserPreferences.getUserId(ctx), newAccount,
                            UserPreferences.getNickname(ctx), UserPreferences.getAvatar(ctx),
                            UserPreferences.getPhone(ctx), UserPreferences.getEmail(ctx));
                    // The remembered password is kept while the account is swapped, so the login
                    // form is filled with the new account.
                    String[] saved = UserPreferences.getLoginAccount(ctx);
                    if (saved != null) {
                        UserPreferences.saveLoginAccount(ctx, newAccount, saved[1]);
                    }
                    tvAccount.setText(newAccount);
                    UiToast.showShort(ctx, "账号修改成功");
                    dialog.dismiss();
                }

                @Override
                public void onError(int code, String msg) {
                    dialogBinding.tvSave.setEnabled(true);
                    UiToast.showShort(SecureActivity.this, TextUtils.isEmpty(msg) ? "账号修改失败" : msg);
                }
            });
        });
        dialog.show();
    }

    /**
     * Shared by both code buttons; the button passed in is disabled until the response, the other
     * stays usable.
     */
    private void sendCode(String account, Button button) {
        if (TextUtils.isEmpty(account)) {
            UiToast.showValidation(this, R.string.prompt_enter_account);
            return;
        }
        ApiService.SendCodeRequest req = new ApiService.SendCodeRequest();
        req.account = account;
        // Same type value as the registration screen's send-code request.
        req.type = 1;

        button.setEnabled(false);
        ApiClient.enqueue(apiService.sendCode(req), new ApiClient.ApiCallback<Void>() {
            @Override
            public void onSuccess(Void data, ApiService.ApiResponse<Void> rawResponse) {
                button.setEnabled(true);
                UiToast.showShort(SecureActivity.this, getString(R.string.toast_code_sent));
            }

            @Override
            public void onError(int code, String msg) {
                button.setEnabled(true);
                UiToast.showShort(SecureActivity.this, msg);
            }
        });
    }
}
