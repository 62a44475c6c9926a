/*
 * Drives the sign-in screen. On creation it checks three things in order: that the terms agreement
 * was accepted, that a company configuration exists, and whether a session is already stored. Only
 * when all three let it continue does it build the language picker, views and listeners and create
 * the API service. A flag switches the form between password login and code login; both post a
 * login request and, on success, store the token and profile, start push and the WebSocket
 * service, and replace the task with the main screen. Agreement state lives in a field mirrored to
 * storage and is rechecked before each network action; the dialog fragment reports back through
 * the listener callbacks.
 */
package com.android.qwx.qxim.ui.login;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import cn.jpush.android.api.JPushInterface;

import com.android.qwx.qxim.QXIMApplication;
import com.android.qwx.qxim.R;
import com.android.qwx.qxim.data.preferences.AppConfigPreferences;
import com.android.qwx.qxim.data.preferences.UserPreferences;
import com.android.qwx.qxim.databinding.ActivityLoginBinding;
import com.android.qwx.qxim.network.ApiClient;
import com.android.qwx.qxim.network.ApiService;
import com.android.qwx.qxim.service.WebSocketService;
import com.android.qwx.qxim.ui.MainActivity;
import com.android.qwx.qxim.ui.common.AgreementWebViewActivity;
import com.android.qwx.qxim.ui.settings.CompanyConfigActivity;
import com.android.qwx.qxim.utils.AgreementUtils;
import com.android.qwx.qxim.utils.LocaleUtils;
import com.android.qwx.qxim.utils.UiToast;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * User login/registration interface
 */
public class LoginActivity extends AppCompatActivity implements AgreementDialogFragment.OnAgreementResultListener {
    
    /**
     * Set in onCreate and cleared in onDestroy; network callbacks can still arrive after that,
     * which is why showLoading checks it for null.
     */
    private ActivityLoginBinding binding;
    /**
     * Created only at the end of onCreate, after every early return, so it is set exactly on the
     * path that also attaches the click listeners using it.
     */
    private ApiService apiService;
    /**
     * True means code login: the password field is hidden, the code field and send button are
     * shown, and the main button runs performCaptchaVerification instead of performLogin.
     */
    private boolean isForgetMode = false; // Forget password mode
    /**
     * Set by the checkbox listener and by loadSavedLoginInfo. Both login requests send it, and the
     * success callbacks read it again to decide whether stored credentials are kept, saved or
     * cleared.
     */
    private boolean isRememberMe = false; // Remember account password

    private boolean isDemoMode = false; // Demo mode state
    /**
     * Loaded from storage in onCreate and updated by the agreement callbacks;
     * ensureAgreementAccepted reads it before every action that reaches the server.
     */
    private boolean agreementAccepted; // Agreement acceptance state

    /**
     * List order fixes the spinner positions; index 0 is the fallback selection.
     */
    private List<LanguageItem> languageList;
    private LanguageItem selectedLanguage;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = ActivityLoginBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        setupSystemBars();

        // Returning here leaves the screen without listeners or API service; accepting calls
        // recreate, so onCreate runs again and reads the stored flag as true.
        agreementAccepted = AgreementUtils.isAgreementAccepted(this);
        if (!agreementAccepted) {
            showAgreementDialog();
            return;
        }

        // When no configuration is stored, the config screen is opened and this activity is
        // finished, so nothing below may run.
        if (!ensureCompanyConfigured()) {
            return;
        }

        // Check if already logged in
        if (agreementAccepted && UserPreferences.isLoggedIn(LoginActivity.this)) {
            // startMainActivity clears the task, so this login screen is not kept behind the main
            // screen.
            startMainActivity();
            return;
        }

        // loadSavedLoginInfo comes after initViews because initViews sets the checkbox from
        // isRememberMe, which is still false; loading afterwards can turn both back on.
        initLanguageList();
        initViews();
        setupListeners();
        loadSavedLoginInfo();

        if (!agreementAccepted) {
            showAgreementDialog();
        }

        // Initialize API service
        ApiClient.init(getApplicationContext());
        // Clicks are delivered only after onCreate returns, so this service is in place before any
        // listener can use it.
        apiService = ApiClient.createService(ApiService.class);
    }

    /**
     * Fills the spinner, restores the stored language choice and recreates the activity when the
     * user picks a different language.
     */
    private void initLanguageList() {
        languageList = new ArrayList<>();
        languageList.add(new LanguageItem("中文", "zh-CN"));
        languageList.add(new LanguageItem("English", "en-US"));
        
        selectedLanguage = languageList.get(0);

        ArrayAdapter<LanguageItem> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, languageList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        binding.spinnerLanguage.setAdapter(adapter);

        // A match ignores case, so a stored "EN-us" selects "en-US" at index 1; a null, empty or
        // unknown value keeps index 0.
        String savedLang = UserPreferences.getLanguage(this);
        int savedIndex = 0;
        if (savedLang != null && !savedLang.isEmpty()) {
            for (int i = 0; i < languageList.size(); i++) {
                if (languageList.get(i).value.equalsIgnoreCase(savedLang)) {
                    savedIndex = i;
                    break;
                }
            }
        }
        // Selecting without animation and before the listener is attached keeps this restore from
        // counting as a user choice.
        binding.spinnerLanguage.setSelection(savedIndex, false);

        binding.spinnerLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedLanguage = languageList.get(position);
                String currentLang = UserPreferences.getLanguage(LoginActivity.this);
                // The spinner can still report its initial selection; this comparison keeps that
                // from recreating in a loop. If nothing is stored, position 0 saves "zh-CN" and
                // recreates once; on the next pass the stored value matches and nothing happens.
                if (currentLang == null || !currentLang.equalsIgnoreCase(selectedLanguage.value)) {
                    UserPreferences.setLanguage(LoginActivity.this, selectedLanguage.value);
                    // Recreating runs attachBaseContext again, so the new context goes through
                    // LocaleUtils.updateLocale.
                    recreate();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Every context this activity uses, including after recreate, passes through LocaleUtils
        // first.
        super.attachBaseContext(LocaleUtils.updateLocale(newBase));
    }

    /**
     * key is the label shown in the spinner (ArrayAdapter displays toString), value is the
     * language tag compared and stored in UserPreferences.
     */
    private static class LanguageItem {
        public String key;
        public String value;

        public LanguageItem(String key, String value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public String toString() {
            return key;
        }
    }
    
    /**
     * Initialize views
     */
    private void initViews() {
        // Set title
        setTitle(getString(R.string.title_login));
        binding.cbRememberMe.setChecked(isRememberMe);

        updateForgetMode();
    }

    /**
     * Called from initViews and after each toggle, so the visible fields and button labels always
     * follow isForgetMode.
     */
    private void updateForgetMode() {
        if (isForgetMode) {
            binding.etPassword.setVisibility(View.GONE);
            binding.etCaptcha.setVisibility(View.VISIBLE);
            binding.btnSendCode.setVisibility(View.VISIBLE);
            binding.btnLogin.setText(getString(R.string.action_verify));
            binding.btnForgotPassword.setText(getString(R.string.label_password_login));
        } else {
            binding.etPassword.setVisibility(View.VISIBLE);
            binding.etCaptcha.setVisibility(View.GONE);
            binding.btnSendCode.setVisibility(View.GONE);
            binding.btnLogin.setText(getString(R.string.action_login));
            binding.btnForgotPassword.setText(getString(R.string.label_forgot_password));
        }
    }
    
    /**
     * Setup click listeners
     */
    private void setupListeners() {
        // Login button click
        binding.btnLogin.setOnClickListener(v -> {
            // Two separate gates: the checkbox on screen must be ticked, and the stored agreement
            // must have been accepted.
            if (binding.cbAgree != null && !binding.cbAgree.isChecked()) {
                UiToast.showShort(this, getString(R.string.agreement_bottom_toast));
                return;
            }
            if (!ensureAgreementAccepted()) {
                return;
            }
            if (isForgetMode) {
                performCaptchaVerification();
            } else {
                performLogin();
            }
        });
        
        // Register button click (open registration screen)
        binding.btnRegister.setOnClickListener(v -> {
            if (!ensureAgreementAccepted()) {
                return;
            }
            startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
        });
        
        // Forgot password button click
        binding.btnForgotPassword.setOnClickListener(v -> {
            // Switching modes only changes the UI, so it is not gated on the agreement.
            toggleForgetMode();
        });

        binding.btnSendCode.setOnClickListener(v -> {
            if (!ensureAgreementAccepted()) {
                return;
            }
            sendVerificationCode();
        });
        
        // Remember me checkbox
        binding.cbRememberMe.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Read at send time for the request and again at reply time for saving, so a change
            // between the two is seen only by the save step.
            isRememberMe = isChecked;
        });

        binding.btnCompanyConfig.setOnClickListener(v -> {
            // false keeps this activity alive, so the user comes back here from the config screen.
            openCompanyConfig(false);
        });
        
        // Open User Agreement
        binding.tvUserAgreement.setOnClickListener(v -> {
            // The page is opened by passing a title and an address as extras to the web view
            // screen.
            Intent intent = new Intent(LoginActivity.this, AgreementWebViewActivity.class);
            intent.putExtra("extra_title", getString(R.string.agreement_user_title));
            intent.putExtra("extra_asset_path", "https://agreements.example/user_agreement.html");
            startActivity(intent);
        });
        
        // Open Privacy Policy
        binding.tvPrivacyPolicy.setOnClickListener(v -> {
            Intent intent = new Intent(LoginActivity.this, AgreementWebViewActivity.class);
            intent.putExtra("extra_title", getString(R.string.agreement_privacy_title));
            intent.putExtra("extra_asset_path", "https://agreements.example/privacy_policy.html");
            startActivity(intent);
        });
    }

    private void toggleForgetMode() {
        isForgetMode = !isForgetMode;
        updateForgetMode();
    }

    /**
     * Asks the server to send a code to the typed account; only a non-empty, trimmed account is
     * sent.
     */
    private void sendVerificationCode() {
        String account = binding.etUsername.getText().toString().trim();
        if (TextUtils.isEmpty(account)) {
            UiToast.showValidation(this, R.string.prompt_enter_account);
            binding.etUsername.requestFocus();
            return;
        }

        ApiService.SendCodeRequest req = new ApiService.SendCodeRequest();
        req.account = account;
        // The type value is passed as it stands.
        req.type = 1;

        Call<ApiService.ApiResponse<Void>> call = apiService.sendCode(req);
        ApiClient.enqueue(call, new ApiClient.ApiCallback<Void>() {
            @Override
            public void onSuccess(Void data, ApiService.ApiResponse<Void> fullResponse) {
                // Only the success case shows feedback here; the error callback body is empty.
                UiToast.showShort(LoginActivity.this, getString(R.string.toast_code_sent));
            }

            @Override
            public void onError(int code, String message) {
            }
        });
    }

    /**
     * Code login reuses the login endpoint, sending the account with an empty password and the
     * typed code instead.
     */
    private void performCaptchaVerification() {
        String account = binding.etUsername.getText().toString().trim();
        String code = binding.etCaptcha.getText().toString().trim();
        if (TextUtils.isEmpty(account)) {
            UiToast.showValidation(this, R.string.prompt_enter_account);
            binding.etUsername.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(code)) {
            UiToast.showValidation(this, R.string.prompt_enter_captcha);
            binding.etCaptcha.requestFocus();
            return;
        }
        // Disables every action button until a callback turns them back on, so the request cannot
        // be sent twice.
        showLoading(true);

        ApiService.LoginRequest loginRequest = new ApiService.LoginRequest(account, "");
        loginRequest.code = code;
        loginRequest.client_id = "";
        loginRequest.rememberMe = isRememberMe;

        Call<ApiService.ApiResponse<ApiService.LoginResponse>> call = apiService.login(loginRequest);
        ApiClient.enqueue(call, new ApiClient.ApiCallback<ApiService.LoginResponse>() {
            @Override
            public void onSuccess(ApiService.LoginResponse data, ApiService.ApiResponse<ApiService.LoginResponse> fullResponse) {
                showLoading(false);
                // Code login has no password; keep any remembered credentials unless remember-me is off
                saveUserInfo(data);
                // Code login never has a password to store, so it can only clear stored
                // credentials, never save them.
                if (!isRememberMe) {
                    clearLoginInfo();
                }
                QXIMApplication app = QXIMApplication.getInstance();
                if (app != null) {
                    app.initPushAfterAgreementIfNeeded();
                }
                // The WebSocket service starts before navigation, then startMainActivity clears
                // the task and finish ends this screen.
                WebSocketService.startServiceIfNeeded(LoginActivity.this);
                startMainActivity();
                finish();
            }

            @Override
            public void onError(int code, String message) {
                showLoading(false);
                // A null or blank server message falls back to the generic failure text.
                String msg = (message == null || message.trim().isEmpty())
                        ? getString(R.string.toast_login_failed) : message;
                UiToast.showShort(LoginActivity.this, msg);
            }
        });
    }

    /**
     * Perform login
     */
    private void performLogin() {
        String username = binding.etUsername.getText().toString().trim();
        String password = binding.etPassword.getText().toString().trim();
        
        // The request is sent only when validation passes; otherwise focus has already moved to
        // the faulty field.
        if (validateInput(username, password)) {
            performLoginRequest(username, password);
        }
    }
    
    /**
     * Validate input
     */
    private boolean validateInput(String username, String password) {
        // Checks run in order and stop at the first failure, so only one message is shown at a
        // time.
        if (TextUtils.isEmpty(username)) {
            UiToast.showValidation(this, R.string.prompt_enter_username);
            binding.etUsername.requestFocus();
            return false;
        }
        
        if (TextUtils.isEmpty(password)) {
            UiToast.showValidation(this, R.string.prompt_enter_password);
            binding.etPassword.requestFocus();
            return false;
        }
        
        // Length is checked after trimming, so "  12345 " counts as 5 characters and is rejected,
        // while "123456" passes.
        if (password.length() < 6) {
            UiToast.showValidation(this, R.string.error_password_length);
            binding.etPassword.requestFocus();
            return false;
        }
        
        return true;
    }
    
    /**
     * Execute login request
     */
    private void performLoginRequest(String username, String password) {
        showLoading(true);
        
        // Create login request
        ApiService.LoginRequest loginRequest = new ApiService.LoginRequest(username, password, "", isRememberMe);
        
        // Unlike code login, this request carries the typed password and the remember-me flag set
        // when it is built.
        Call<ApiService.ApiResponse<ApiService.LoginResponse>> call = apiService.login(loginRequest);
        ApiClient.enqueue(call, new ApiClient.ApiCallback<ApiService.LoginResponse>() {
            @Override
            public void onSuccess(ApiService.LoginResponse data, ApiService.ApiResponse<ApiService.LoginResponse> fullResponse) {
                showLoading(false);
                // Must run first: the alias step below reads the user id this call has just
                // stored.
                saveUserInfoWithCredentials(data, username, password);
                // Any push failure, including errors thrown as Throwable, is swallowed, so the
                // WebSocket start and navigation below still happen.
                try {
                    QXIMApplication app = QXIMApplication.getInstance();
                    if (app != null) {
                        app.initPushAfterAgreementIfNeeded();
                    }
                    JPushInterface.resumePush(getApplicationContext());

                    // Bind the JPush alias to company id + user id
                    String companyId = AppConfigPreferences.getCompanyId(LoginActivity.this);
                    String backendUserId = UserPreferences.getUserId(LoginActivity.this);
                    if (companyId != null && !companyId.isEmpty() && backendUserId != null && !backendUserId.isEmpty()) {
                        // Ids are joined with no separator, so company "12" and user "345" give
                        // the alias "12345"; the alias is set only when both are non-empty.
                        String alias = companyId + backendUserId;
                        Log.i("LoginActivity", "set JPush alias after login: " + alias);
                        JPushInterface.setAlias(getApplicationContext(), 0, alias);
                    }
                } catch (Throwable ignored) {
                }
                // Start WebSocket service
                WebSocketService.startServiceIfNeeded(LoginActivity.this);
                startMainActivity();
                finish();
            }

            @Override
            public void onError(int code, String message) {
                showLoading(false);
                String msg = (message == null || message.trim().isEmpty())
                        ? getString(R.string.toast_login_failed) : message;
                UiToast.showShort(LoginActivity.this, msg);
            }
        });
    }
    
    /**
     * Save user information
     */
    private void saveUserInfo(ApiService.LoginResponse loginResponse) {
        // Save token
        UserPreferences.saveToken(this, loginResponse.authToken);

        // Save user information
        if (loginResponse.userInfo != null) {
            // Without a userInfo object only the token and the logged-in flag are stored.
            UserPreferences.saveUserInfoExtended(
                    this,
                    String.valueOf(loginResponse.userInfo.user_id),
                    loginResponse.userInfo.account,
                    loginResponse.userInfo.realname,
                    loginResponse.userInfo.avatar,
                    loginResponse.userInfo.email,
                    loginResponse.userInfo.email,
                    loginResponse.userInfo.sex,
                    loginResponse.userInfo.motto
            );

            // Also persist qrUrl (if provided)
            try {
                // A null or blank QR address is skipped and leaves any stored value unchanged; a
                // present one is stored trimmed.
                if (loginResponse.userInfo.qrUrl != null && !loginResponse.userInfo.qrUrl.trim().isEmpty()) {
                    UserPreferences.setQrUrl(this, loginResponse.userInfo.qrUrl.trim());
                }
            } catch (Exception ignored) {
            }
        }

        // Mark login state
        UserPreferences.setLoggedIn(this, true);
    }
    
    /**
     * Save user information and account password
     */
    private void saveUserInfoWithCredentials(ApiService.LoginResponse loginResponse, String username, String password) {
        // Save user information
        saveUserInfo(loginResponse);
        
        // If remember me checked, save account and password
        if (isRememberMe) {
            // Only password login reaches this; the username and password are stored exactly as
            // trimmed on input.
            saveLoginInfo(username, password);
        } else {
            // If not checked, clear saved account and password
            clearLoginInfo();
        }
    }

    /**
     * Save account and password
     */
    private void saveLoginInfo(String username, String password) {
        UserPreferences.saveLoginAccount(this, username, password);
    }

    /**
     * Clear saved account and password
     */
    private void clearLoginInfo() {
        UserPreferences.clearLoginAccount(this);
    }

    /**
     * Show register user dialog
     */
    private void showRegisterDialog() {
        // Create register dialog
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.dialog_register_simple, null);
        
        EditText etPhone = dialogView.findViewById(R.id.et_phone);
        EditText etPassword = dialogView.findViewById(R.id.et_password);
        EditText etNickname = dialogView.findViewById(R.id.et_nickname);
        EditText etEmail = dialogView.findViewById(R.id.et_email);
        
        new AlertDialog.Builder(this)
            .setTitle(getString(R.string.dialog_register_title))
            .setView(dialogView)
            .setNegativeButton(getString(R.string.action_cancel), null)
            .setPositiveButton(getString(R.string.action_register), (dialog, which) -> {
                String username = etPhone.getText().toString().trim();
                String password = etPassword.getText().toString().trim();
                String nickname = etNickname.getText().toString().trim();
                String phone = etPhone.getText().toString().trim();
                String email = etEmail.getText().toString().trim();
                
                performRegister(username, password, nickname, phone, email);
            })
            .show();
    }
    
    /**
     * Execute register request
     */
    private void performRegister(String username, String password, String nickname, String phone, String email) {
        if (TextUtils.isEmpty(username)) {
            UiToast.showShort(this, getString(R.string.prompt_enter_account));
            return;
        }
        
        if (TextUtils.isEmpty(password) || password.length() < 6) {
            UiToast.showShort(this, getString(R.string.error_password_length));
            return;
        }
        
        // If no nickname, use username as nickname
        if (TextUtils.isEmpty(nickname)) {
            nickname = username;
        }
        
        showLoading(true);
        
        // Create register request
        ApiService.RegisterRequest registerRequest = new ApiService.RegisterRequest();
        registerRequest.account = username;
        registerRequest.realname = nickname;
        registerRequest.password = password;
        registerRequest.repass = password;
        registerRequest.code = "";
        registerRequest.p_user_id = getPUserIdFromClipboard();
        
        Call<ApiService.ApiResponse<ApiService.RegisterResponse>> call = apiService.register(registerRequest);
        call.enqueue(new Callback<ApiService.ApiResponse<ApiService.RegisterResponse>>() {
            @Override
            public void onResponse(Call<ApiService.ApiResponse<ApiService.RegisterResponse>> call, 
                                 Response<ApiService.ApiResponse<ApiService.RegisterResponse>> response) {
                showLoading(false);
                
                if (response.isSuccessful() && response.body() != null) {
                    ApiService.ApiResponse<ApiService.RegisterResponse> apiResponse = response.body();
                    
                    if (apiResponse.code == 0) {
                        // Registration does not log in; the user logs in manually
                        UiToast.showShort(LoginActivity.this, getString(R.string.toast_register_success_login_manually));

                        // Pre-fill username and password
                        if (binding != null) {
                            binding.etUsername.setText(username);
                            binding.etPassword.setText(password);
                        }
                    } else {
                        String msg = apiResponse.msg;
                        UiToast.showShort(LoginActivity.this, msg);
                    }
                } else {
                    String msg = response.body() != null ? response.body().msg : getString(R.string.toast_register_failed);
                    UiToast.showShort(LoginActivity.this, msg);
                }
            }
            
            @Override
            public void onFailure(Call<ApiService.ApiResponse<ApiService.RegisterResponse>> call, Throwable t) {
                showLoading(false);
                UiToast.showShort(LoginActivity.this, getString(R.string.toast_network_error_prefix, t.getMessage()));
            }
        });
    }
    
    /**
     * Load saved login information
     */
    private void loadSavedLoginInfo() {
        // Fields are filled only when exactly two stored values come back; otherwise they stay
        // empty and remember-me stays off.
        String[] loginAccount = UserPreferences.getLoginAccount(this);
        if (loginAccount != null && loginAccount.length == 2) {
            binding.etUsername.setText(loginAccount[0]);
            binding.etPassword.setText(loginAccount[1]);
            isRememberMe = true;
            binding.cbRememberMe.setChecked(true);
        }
    }
    
    /**
     * Show/hide loading state
     */
    private void showLoading(boolean show) {
        // Network callbacks can return after onDestroy has cleared the binding, so this turns into
        // a no-op then.
        if (binding == null) {
            return;
        }
        binding.progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        // The send-code button is disabled too, even when hidden, so switching modes during a
        // request cannot start a second one.
        binding.btnLogin.setEnabled(!show);
        binding.btnRegister.setEnabled(!show);
        binding.btnForgotPassword.setEnabled(!show);
        binding.btnSendCode.setEnabled(!show);
    }
    
    /**
     * Start main Activity
     */
    private void startMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TASK together with NEW_TASK empties the current task first, so Back from the main
        // screen does not return to login.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Returns false after opening the config screen in finishing mode, and the caller must stop
     * its setup.
     */
    private boolean ensureCompanyConfigured() {
        if (AppConfigPreferences.hasCompanyConfig(this)) {
            return true;
        }
        openCompanyConfig(true);
        return false;
    }

    private void openCompanyConfig(boolean forceFinish) {
        // The same flag goes to the config screen, and here it decides whether this activity ends.
        Intent intent = CompanyConfigActivity.createIntent(this, forceFinish);
        startActivity(intent);
        if (forceFinish) {
            finish();
        }
    }

    /**
     * Generate client ID
     */
    private String generateClientId() {
        return "7f" + 
               String.format("%08x", (int)(Math.random() * 0xFFFFFFFF)) +
               String.format("%08x", (int)(Math.random() * 0xFFFFFFFF)) +
               String.format("%02x", (int)(Math.random() * 0xFF));
    }

    private String getPUserIdFromClipboard() {
        try {
            ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboardManager != null && clipboardManager.hasPrimaryClip()) {
                ClipData clipData = clipboardManager.getPrimaryClip();
                if (clipData != null && clipData.getItemCount() > 0) {
                    CharSequence clipText = clipData.getItemAt(0).getText();
                    if (clipText == null) {
                        return null;
                    }
                    String text = clipText.toString().trim();
                    if (!TextUtils.isEmpty(text) && text.matches("\\d+")) {
                        return text;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dropping the binding makes late callbacks skip their view updates through the null
        // checks.
        binding = null;
    }

    private void showAgreementDialog() {
        // The tag lookup keeps a second dialog from stacking when onCreate and a button both ask
        // for it.
        if (getSupportFragmentManager().findFragmentByTag("AgreementDialog") != null) {
            return;
        }
        AgreementDialogFragment dialog = new AgreementDialogFragment();
        dialog.show(getSupportFragmentManager(), "AgreementDialog");
    }

    /**
     * Returns true at once when accepted; otherwise it shows the dialog, shows a hint and tells
     * the caller to stop.
     */
    private boolean ensureAgreementAccepted() {
        if (agreementAccepted) {
            return true;
        }
        showAgreementDialog();
        UiToast.showShort(this, getString(R.string.agreement_dialog_toast));
        return false;
    }

    @Override
    public void onAgreementAccepted() {
        // The flag is stored before recreate so the rerun onCreate reads it as accepted and
        // continues past the agreement check.
        agreementAccepted = true;
        AgreementUtils.markAgreementAccepted(this);
        QXIMApplication app = QXIMApplication.getInstance();
        if (app != null) {
            app.initPushAfterAgreementIfNeeded();
        }
        // An existing session goes straight to the main screen; otherwise recreate builds the full
        // login form.
        if (UserPreferences.isLoggedIn(this)) {
            startMainActivity();
            finish();
            return;
        }
        recreate();
    }

    @Override
    public void onAgreementRejected() {
        // The WebSocket service is stopped first, with any error from that ignored.
        agreementAccepted = false;
        try {
            WebSocketService.stopService(this);
        } catch (Exception ignored) {
        }
        // finishAffinity closes every activity in this task; it is posted with a 300 ms delay on
        // the main looper instead of being called directly.
        new Handler(Looper.getMainLooper())
                .postDelayed(this::finishAffinity, 300);
    }

    private void setupSystemBars() {

    }
}
