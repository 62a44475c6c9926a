/*
 * Each control writes its preference immediately; there is no save step. Switch states are loaded
 * before their listeners are attached. The language choice is stored, and the activity is
 * recreated so attachBaseContext applies it. Revoking the agreement clears its acceptance and
 * restarts the app at the login screen in a new task.
 */
package com.android.qwx.qxim.ui.mine;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.android.qwx.qxim.R;
import com.android.qwx.qxim.data.preferences.UserPreferences;
import com.android.qwx.qxim.ui.login.LoginActivity;
import com.android.qwx.qxim.ui.settings.CompanyConfigActivity;
import com.android.qwx.qxim.utils.AgreementUtils;
import com.android.qwx.qxim.utils.LocaleUtils;
import com.android.qwx.qxim.utils.UiToast;

/**
 * General settings: avatar style, sound and vibration switches, language, company config, and
 * revoking the agreement (which sends the user back through the agreement dialog on the login
 * screen).
 */
public class SettingsActivity extends AppCompatActivity {

    // Same choices as the login screen's language spinner.
    private static final String[] LANGUAGE_NAMES = {"中文", "English"};
    /**
     * Parallel to LANGUAGE_NAMES by index: index 0 pairs "中文" with "zh-CN", index 1 pairs
     * "English" with "en-US".
     */
    private static final String[] LANGUAGE_VALUES = {"zh-CN", "en-US"};

    private SwitchCompat switchCircleAvatar;
    private SwitchCompat switchSound;
    private SwitchCompat switchVibrate;
    private TextView tvChangeLanguage;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the stored language before any resources load, which is why
        // recreate() after a language change shows the new language.
        super.attachBaseContext(LocaleUtils.updateLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle("通用设置");
            setSupportActionBar(toolbar);
            toolbar.setNavigationOnClickListener(v -> finish());
        }

        switchCircleAvatar = findViewById(R.id.switchCircleAvatar);
        switchSound = findViewById(R.id.switchSound);
        switchVibrate = findViewById(R.id.switchVibrate);
        tvChangeLanguage = findViewById(R.id.tv_change_language);

        // States are set before the listeners below are attached, so loading them does not write
        // the preferences back.
        switchCircleAvatar.setChecked(UserPreferences.isCircleAvatar(this));
        switchSound.setChecked(UserPreferences.isSoundEnabled(this));
        switchVibrate.setChecked(UserPreferences.isVibrationEnabled(this));
        tvChangeLanguage.setText(LANGUAGE_NAMES[currentLanguageIndex()]);

        switchCircleAvatar.setOnCheckedChangeListener((b, checked) -> UserPreferences.setCircleAvatar(this, checked));
        switchSound.setOnCheckedChangeListener((b, checked) -> UserPreferences.setSoundEnabled(this, checked));
        switchVibrate.setOnCheckedChangeListener((b, checked) -> UserPreferences.setVibrationEnabled(this, checked));

        tvChangeLanguage.setOnClickListener(v -> showLanguageDialog());
        findViewById(R.id.btn_company_config).setOnClickListener(v ->
                startActivity(CompanyConfigActivity.createIntent(this, false)));
        findViewById(R.id.btn_revoke_agreement).setOnClickListener(v -> showRevokeAgreementDialog());
    }

    /**
     * Matches case-insensitively: a stored "en-us" gives 1. A null or unknown value matches
     * nothing and gives 0.
     */
    private int currentLanguageIndex() {
        String lang = UserPreferences.getLanguage(this);
        for (int i = 0; i < LANGUAGE_VALUES.length; i++) {
            if (LANGUAGE_VALUES[i].equalsIgnoreCase(lang)) {
                return i;
            }
        }
        return 0;
    }

    private void showLanguageDialog() {
        new AlertDialog.Builder(this)
                .setTitle("切换语言")
                .setSingleChoiceItems(LANGUAGE_NAMES, currentLanguageIndex(), (dialog, which) -> {
                    dialog.dismiss();
                    String currentLang = UserPreferences.getLanguage(this);
                    // A null stored value always counts as a change; choosing the current language
                    // only closes the dialog without recreating.
                    if (currentLang == null || !currentLang.equalsIgnoreCase(LANGUAGE_VALUES[which])) {
                        UserPreferences.setLanguage(this, LANGUAGE_VALUES[which]);
                        recreate();
                    }
                })
                .setNegativeButton(getString(R.string.action_cancel), null)
                .show();
    }

    private void showRevokeAgreementDialog() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.revoke_agreement_title))
                .setMessage(getString(R.string.revoke_agreement_message))
                .setNegativeButton(getString(R.string.action_cancel), null)
                .setPositiveButton(getString(R.string.action_revoke_agreement), (dialog, which) -> {
                    AgreementUtils.revokeAgreementAcceptance(this);
                    UiToast.showShort(this, getString(R.string.revoke_agreement_success));
                    // The login screen asks for the agreement again before anything else.
                    Intent intent = new Intent(this, LoginActivity.class);
                    // Clearing the task removes this screen and everything below it, so Back from
                    // the login screen cannot return into the app.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                })
                .show();
    }
}
