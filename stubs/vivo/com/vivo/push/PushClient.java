package com.vivo.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.vivo.push.listener.IPushQueryActionListener;

import java.util.UUID;

/**
 * Stands in for the vivo push SDK client, as VivoPushHelper calls it. There is no vivo push
 * server here: turnOnPush gives this device a registration id, generated once and kept in
 * SharedPreferences, and results are reported to the listeners before the calls return.
 */
public class PushClient {

    public static final int CODE_SUCCESS = 0;
    /** turnOnPush before initialize, or with the privacy statement not agreed. */
    public static final int CODE_NOT_INITIALIZED = 101;
    /** getRegId before push was turned on. */
    public static final int CODE_NO_REG_ID = 102;

    /** Version of this stand-in. */
    private static final String VERSION = "1.0.0";
    /** The vivo system push service this client would talk to. */
    private static final String PUSH_SERVICE_PACKAGE = "com.vivo.pushservice";

    private static final String PREFS_NAME = "com.vivo.push_preferences.client";
    private static final String KEY_REG_ID = "reg_id";

    private static PushClient instance;

    private final Context context;
    private PushConfig config;

    private PushClient(Context context) {
        this.context = context;
    }

    public static synchronized PushClient getInstance(Context context) {
        if (instance == null) {
            instance = new PushClient(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * True when the vivo system push service is installed.
     */
    public boolean isSupport() {
        try {
            context.getPackageManager().getPackageInfo(PUSH_SERVICE_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public String getVersion() {
        return VERSION;
    }

    public void initialize(PushConfig config) {
        this.config = config;
    }

    public void turnOnPush(IPushActionListener listener) {
        if (config == null || !config.isAgreePrivacyStatement()) {
            listener.onStateChanged(CODE_NOT_INITIALIZED);
            return;
        }
        SharedPreferences sp = prefs();
        if (TextUtils.isEmpty(sp.getString(KEY_REG_ID, null))) {
            sp.edit().putString(KEY_REG_ID, UUID.randomUUID().toString().replace("-", "")).apply();
        }
        listener.onStateChanged(CODE_SUCCESS);
    }

    public void getRegId(IPushQueryActionListener listener) {
        String regId = prefs().getString(KEY_REG_ID, null);
        if (TextUtils.isEmpty(regId)) {
            listener.onFail(CODE_NO_REG_ID);
        } else {
            listener.onSuccess(regId);
        }
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
