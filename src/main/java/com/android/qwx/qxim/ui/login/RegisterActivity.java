/*
 * Two independent flows share the form fields: asking the server to send a verification code for
 * the entered account, and submitting the full registration. Each validates its own inputs
 * locally, shows the first problem as a toast and focuses that field, then makes one asynchronous
 * request through ApiClient.enqueue. Buttons are disabled while a request is running and
 * re-enabled in both callbacks. Registration success closes the screen; failures leave all input
 * in place.
 */
package com.android.qwx.qxim.ui.login;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.android.qwx.qxim.R;
import com.android.qwx.qxim.network.ApiClient;
import com.android.qwx.qxim.network.ApiService;
import com.android.qwx.qxim.utils.UiToast;

import retrofit2.Call;

/**
 * Registration screen opened from LoginActivity. Registering does not log in: on success the
 * screen closes and the user logs in on the login screen.
 */
public class RegisterActivity extends AppCompatActivity {

    private EditText etAccount;
    private EditText etPassword;
    private EditText etRepass;
    private EditText etCode;
    private Button btnSendCode;
    private Button btnRegister;
    private ProgressBar progressBar;

    /**
     * Built once in onCreate and reused for both requests.
     */
    private ApiService apiService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        etAccount = findViewById(R.id.etAccount);
        etPassword = findViewById(R.id.etPassword);
        etRepass = findViewById(R.id.etRepass);
        etCode = findViewById(R.id.etCode);
        btnSendCode = findViewById(R.id.btnSendCode);
        btnRegister = findViewById(R.id.btnRegister);
        progressBar = findViewById(R.id.progress_bar);

        apiService = ApiClient.createService(ApiService.class);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        btnSendCode.setOnClickListener(v -> sendVerificationCode());
        btnRegister.setOnClickListener(v -> performRegister());
    }

    /**
     * Needs only a non-empty account; the other fields are ignored here.
     */
    private void sendVerificationCode() {
        String account = etAccount.getText().toString().trim();
        if (TextUtils.isEmpty(account)) {
            UiToast.showValidation(this, R.string.prompt_enter_account);
            etAccount.requestFocus();
            return;
        }

        ApiService.SendCodeRequest req = new ApiService.SendCodeRequest();
        req.account = account;
        // Same type value that SecureActivity uses for its send-code request.
        req.type = 1;

        // Disabled so repeated taps cannot send several requests; it is re-enabled as soon as the
        // response arrives, with no countdown.
        btnSendCode.setEnabled(false);
        Call<ApiService.ApiResponse<Void>> call = apiService.sendCode(req);
        ApiClient.enqueue(call, new ApiClient.ApiCallback<Void>() {
            @Override
            public void onSuccess(Void data, ApiService.ApiResponse<Void> fullResponse) {
                btnSendCode.setEnabled(true);
                UiToast.showShort(RegisterActivity.this, getString(R.string.toast_code_sent));
            }

            @Override
            public void onError(int code, String message) {
                btnSendCode.setEnabled(true);
                // The server message is shown as given; unlike registration failure there is no
                // fallback text for an empty message.
                UiToast.showShort(RegisterActivity.this, message);
            }
        });
    }

    /**
     * Checks run in order (account, password present, password length, passwords match) and the
     * first failure stops with a toast and focus on that field.
     */
    private void performRegister() {
        String account = etAccount.getText().toString().trim();
        // All fields are trimmed, so leading and trailing spaces never become part of the password
        // that is checked and sent.
        String password = etPassword.getText().toString().trim();
        String repass = etRepass.getText().toString().trim();
        String code = etCode.getText().toString().trim();

        if (TextUtils.isEmpty(account)) {
            UiToast.showValidation(this, R.string.prompt_enter_account);
            etAccount.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(password)) {
            UiToast.showValidation(this, R.string.prompt_enter_password);
            etPassword.requestFocus();
            return;
        }
        // Length is counted after trimming: " 12345 " becomes "12345", 5 characters, and is
        // rejected.
        if (password.length() < 6) {
            UiToast.showValidation(this, R.string.error_password_length);
            etPassword.requestFocus();
            return;
        }
        // Both values are trimmed before comparing, so "abc123" and "abc123 " count as matching.
        if (!password.equals(repass)) {
            UiToast.showShort(this, "两次输入的密码不一致");
            etRepass.requestFocus();
            return;
        }

        // As in LoginActivity's register request, the account doubles as the display name.
        ApiService.RegisterRequest request = new ApiService.RegisterRequest();
        request.account = account;
        request.realname = account;
        request.password = password;
        request.repass = repass;
        request.code = code;

        // Disables both buttons as well, so no code request can start while registration is
        // pending.
        showLoading(true);
        Call<ApiService.ApiResponse<ApiService.RegisterResponse>> call = apiService.register(request);
        ApiClient.enqueue(call, new ApiClient.ApiCallback<ApiService.RegisterResponse>() {
            @Override
            public void onSuccess(ApiService.RegisterResponse data, ApiService.ApiResponse<ApiService.RegisterResponse> fullResponse) {
                showLoading(false);
                UiToast.showShort(RegisterActivity.this, getString(R.string.toast_register_success_login_manually));
                // Closes this screen and returns to whatever opened it, with no login state stored
                // here.
                finish();
            }

            @Override
            public void onError(int code, String message) {
                showLoading(false);
                // Null or whitespace-only messages are replaced by the generic failure string.
                String msg = (message == null || message.trim().isEmpty())
                        ? getString(R.string.toast_register_failed) : message;
                UiToast.showShort(RegisterActivity.this, msg);
            }
        });
    }

    /**
     * Re-enabling also turns the send-code button back on, even if it had been disabled by its own
     * pending request.
     */
    private void showLoading(boolean show) {
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        btnRegister.setEnabled(!show);
        btnSendCode.setEnabled(!show);
    }
}
