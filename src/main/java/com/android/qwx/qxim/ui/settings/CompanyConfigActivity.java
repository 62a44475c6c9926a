/*
 * Lets the user enter a company ID, sends it to the backend's checkCompany call, and when the
 * reply holds both a base API and a base WS address, saves them with the company name through
 * AppConfigPreferences and re-initializes ApiClient. With no cached ID the field is prefilled with
 * "123" and the request starts at once; otherwise the cached ID and the stored result card are
 * shown. The ID cached at creation is kept as a snapshot: a successful fetch for a different ID
 * asks the user to confirm, then stops WebSocketService and kills the process, while any other
 * success returns to LoginActivity.
 */
package com.android.qwx.qxim.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.qwx.qxim.R;
import com.android.qwx.qxim.data.preferences.AppConfigPreferences;
import com.android.qwx.qxim.databinding.ActivityCompanyConfigBinding;
import com.android.qwx.qxim.network.ApiClient;
import com.android.qwx.qxim.network.ApiService;
import com.android.qwx.qxim.service.WebSocketService;
import com.android.qwx.qxim.ui.login.LoginActivity;
import com.android.qwx.qxim.utils.UiToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.HttpUrl;

import retrofit2.Call;

public class CompanyConfigActivity extends AppCompatActivity {

    private static final String TAG = "CompanyConfigActivity";

    /**
     * With forceRestart, NEW_TASK lets a caller outside an activity start it, and CLEAR_TOP
     * removes activities above an existing instance.
     */
    public static Intent createIntent(Context context, boolean forceRestart) {
        Intent intent = new Intent(context, CompanyConfigActivity.class);
        if (forceRestart) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        return intent;
    }

    private ActivityCompanyConfigBinding binding;
    /**
     * Formats the last-update timestamp in the device locale for the result card.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
    private ApiService apiService;
    /**
     * Set once from preferences in populateCachedInfo and not refreshed after a save; empty when
     * nothing was cached, so a first-time setup never counts as a company switch.
     */
    private String currentCompanyIdSnapshot = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityCompanyConfigBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // ApiClient is initialized before the service is created from it.
        ApiClient.init(getApplicationContext());
        apiService = ApiClient.createService(ApiService.class);

        populateCachedInfo();
        setupListeners();
    }

    private void setupListeners() {
        binding.btnFetch.setOnClickListener(v -> fetchCompanyConfig());
        binding.btnBackLogin.setOnClickListener(v -> navigateBackToLogin());
    }

    private void populateCachedInfo() {
        String cachedCompanyId = AppConfigPreferences.getCompanyId(this);
        currentCompanyIdSnapshot = cachedCompanyId;
        if (!TextUtils.isEmpty(cachedCompanyId)) {
            binding.etCompanyId.setText(cachedCompanyId);
            // Puts the caret after the cached text.
            binding.etCompanyId.setSelection(cachedCompanyId.length());
            updateResultCard();
        } else {
            // 默认填充 123，并自动请求后台配置
            binding.etCompanyId.setText("123");
            binding.etCompanyId.setSelection(3);
            // Runs from onCreate before setupListeners; the request itself needs no listeners,
            // only the binding and apiService already set.
            fetchCompanyConfig();
        }
    }

    private void updateResultCard() {
        String baseApi = AppConfigPreferences.getStoredBaseApi(this);
        String baseWs = AppConfigPreferences.getStoredBaseWs(this);

        // The card is shown only when both base addresses are stored; a missing company name alone
        // still shows it, with "-".
        if (TextUtils.isEmpty(baseApi) || TextUtils.isEmpty(baseWs)) {
            binding.groupResult.setVisibility(View.GONE);
            return;
        }

        binding.groupResult.setVisibility(View.VISIBLE);
        String companyName = AppConfigPreferences.getCompanyName(this);
        binding.tvCompanyName.setText(getString(R.string.company_config_company_name_label,
                TextUtils.isEmpty(companyName) ? "-" : companyName));
        binding.tvBaseApi.setText(getString(R.string.company_config_base_api_label, baseApi));
        binding.tvBaseWs.setText(getString(R.string.company_config_base_ws_label, baseWs));

        long lastUpdated = AppConfigPreferences.getLastUpdatedAt(this);
        // A value of 0 or less means no update time was stored, so the line is blanked.
        if (lastUpdated > 0) {
            binding.tvLastUpdate.setText(getString(R.string.company_config_last_update, dateFormat.format(new Date(lastUpdated))));
        } else {
            binding.tvLastUpdate.setText("");
        }
    }

    private void fetchCompanyConfig() {
        String companyId = binding.etCompanyId.getText().toString().trim();
        if (TextUtils.isEmpty(companyId)) {
            UiToast.showValidation(this, R.string.company_config_error_missing_id);
            binding.etCompanyId.requestFocus();
            return;
        }

        // Snapshot "123" with entered "456" gives true; snapshot "123" with "123" gives false; an
        // empty snapshot gives false whatever is entered.
        final boolean isCompanySwitched = !TextUtils.isEmpty(currentCompanyIdSnapshot)
                && !TextUtils.equals(currentCompanyIdSnapshot, companyId);

        // 调试：打印请求发起前最终生效的 base
        try {
            // Errors while reading the effective values are caught and only logged, so the request
            // is still sent.
            Log.d(TAG, "fetchCompanyConfig: companyId=" + companyId
                    + ", effectiveBaseApi=" + AppConfigPreferences.getEffectiveBaseApi(this)
                    + ", effectiveBaseWs=" + AppConfigPreferences.getEffectiveBaseWs(this)
                    + ", effectiveApiHost=" + AppConfigPreferences.getEffectiveApiHost(this));
        } catch (Exception e) {
            Log.w(TAG, "fetchCompanyConfig: print effective base failed", e);
        }

        // Disables the fetch button while the call is pending so it cannot be sent twice; both
        // callbacks turn it back on.
        showLoading(true);
        ApiService.CheckCompanyRequest request = new ApiService.CheckCompanyRequest(companyId);
        Call<ApiService.ApiResponse<ApiService.CompanyConfigResponse>> call = apiService.checkCompany(request);
        try {
            // Builds the request only to log its URL and host; the call is not executed here.
            HttpUrl url = call.request().url();
            Log.d(TAG, "checkCompany requestUrl=" + url + ", host=" + url.host());
        } catch (Exception e) {
            Log.w(TAG, "checkCompany: cannot read request url", e);
        }
        ApiClient.enqueue(call, new ApiClient.ApiCallback<ApiService.CompanyConfigResponse>() {
            @Override
            public void onSuccess(ApiService.CompanyConfigResponse data,
                                   ApiService.ApiResponse<ApiService.CompanyConfigResponse> response) {
                // The activity may already be destroyed when the reply arrives; a null binding
                // means skip all UI work.
                if (binding == null) return;
                showLoading(false);

                Log.d(TAG, "checkCompany onSuccess: companyId=" + companyId
                        + ", respBaseApi=" + (data != null ? data.baseApi : null)
                        + ", respBaseWs=" + (data != null ? data.baseWs : null)
                        + ", respCompanyName=" + (data != null ? data.companyName : null));

                // Both base addresses are required before anything is saved; the company name may
                // be empty.
                if (data == null || TextUtils.isEmpty(data.baseApi) || TextUtils.isEmpty(data.baseWs)) {
                    UiToast.showShort(CompanyConfigActivity.this, getString(R.string.company_config_error_empty_result));
                    return;
                }

                AppConfigPreferences.saveCompanyConfig(CompanyConfigActivity.this,
                        companyId,
                        data.companyName,
                        data.baseApi,
                        data.baseWs);

                // 持久化后，用新的 base 重新初始化网络层
                ApiClient.init(getApplicationContext());
                // Reads back from preferences, so the card shows what was just saved.
                updateResultCard();
                UiToast.showShort(CompanyConfigActivity.this, getString(R.string.company_config_success));

                // Uses the value captured when the request was sent, not one recomputed from the
                // field.
                if (isCompanySwitched) {
                    // 更换公司后，退出 APP（关闭所有 ws）
                    showExitAppDialogAndKill();
                } else {
                    navigateBackToLogin();
                }
            }

            @Override
            public void onError(int code, String message) {
                if (binding == null) return;
                showLoading(false);
                Log.w(TAG, "checkCompany onError: code=" + code + ", message=" + message);
                // A null or blank server message falls back to the empty-result string.
                String msg = (message == null || message.trim().isEmpty())
                        ? getString(R.string.company_config_error_empty_result)
                        : message;
                UiToast.showShort(CompanyConfigActivity.this, msg);
            }
        });
    }

    private void showLoading(boolean show) {
        binding.progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        binding.btnFetch.setEnabled(!show);
    }

    private void navigateBackToLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        // CLEAR_TOP removes activities above an existing LoginActivity, and finish closes this
        // screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private void showExitAppDialogAndKill() {
        // Not cancelable, so the only way out is to confirm. The order is to stop the service,
        // close all activities in the task, then after 500 ms on the main looper kill the process
        // and call System.exit. Each step has its own try, so a failure in one does not skip the
        // rest.
        new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("需要退出APP生效。点击确定杀死app，断开所有ws链接。")
                .setPositiveButton("确定", (dialog, which) -> {
                    try {
                        WebSocketService.stopService(this);
                    } catch (Exception ignored) {
                    }
                    try {
                        finishAffinity();
                    } catch (Exception ignored) {
                    }
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        try {
                            android.os.Process.killProcess(android.os.Process.myPid());
                        } catch (Exception ignored) {
                        }
                        System.exit(0);
                    }, 500);
                })
                .setCancelable(false)
                .show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared so callbacks arriving after destruction see null and return early.
        binding = null;
    }
}
