/*
 * Stores a company's identity and server addresses in a private SharedPreferences file and works
 * out which addresses the app should use. saveCompanyConfig normalizes its input before writing.
 * The stored getters return the raw values, or empty strings when nothing is saved. The effective
 * getters fall back to the built-in defaults when nothing is stored. Every accessor goes through
 * getPrefs, so all of them share the one file named by PREF_NAME.
 */
package com.android.qwx.qxim.data.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

/**
 * 应用配置持久化存储，保存公司配置和动态 API 地址。
 */
public final class AppConfigPreferences {

    private static final String PREF_NAME = "app_config_preferences";

    private static final String KEY_COMPANY_ID = "company_id";
    private static final String KEY_BASE_API = "vue_app_base_api";
    private static final String KEY_BASE_WS = "vue_app_base_wss";
    private static final String KEY_COMPANY_NAME = "company_name";
    private static final String KEY_UPDATED_AT = "company_config_updated_at";

    /**
     * Fallbacks for the effective getters when no address is stored; the API default already ends
     * with the slash that ensureEndsWithSlash would add.
     */
    private static final String DEFAULT_API_BASE = "https://im-server.example/";
    private static final String DEFAULT_WS_URL = "wss://im-server.example/wss";

    private AppConfigPreferences() {
    }

    private static SharedPreferences getPrefs(Context context) {
        // The application context is used so that no Activity is held; a null context, or one with
        // no application context, fails at once with IllegalStateException instead of a later
        // NullPointerException.
        Context ctx = context != null ? context.getApplicationContext() : null;
        if (ctx == null) {
            throw new IllegalStateException("Context must not be null");
        }
        return ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static void saveCompanyConfig(Context context,
                                         String companyId,
                                         String companyName,
                                         String baseApi,
                                         String baseWs) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString(KEY_COMPANY_ID, safe(companyId));
        editor.putString(KEY_COMPANY_NAME, safe(companyName));
        // A null or empty address is stored as an empty string, which keeps hasCompanyConfig false
        // and sends the effective getters to the defaults.
        editor.putString(KEY_BASE_API, normalizeApiBase(baseApi));
        editor.putString(KEY_BASE_WS, normalizeWsBase(baseWs));
        editor.putLong(KEY_UPDATED_AT, System.currentTimeMillis());
        // apply updates the in-memory values at once and writes to disk in the background, so
        // getters called right after this see the new config.
        editor.apply();
    }

    public static boolean hasCompanyConfig(Context context) {
        // Checks the stored values, not the effective ones, so the defaults never count as a
        // company config; both addresses must be non-empty.
        return !TextUtils.isEmpty(getStoredBaseApi(context)) &&
                !TextUtils.isEmpty(getStoredBaseWs(context));
    }

    public static String getCompanyId(Context context) {
        return getPrefs(context).getString(KEY_COMPANY_ID, "");
    }

    public static String getCompanyName(Context context) {
        return getPrefs(context).getString(KEY_COMPANY_NAME, "");
    }

    public static long getLastUpdatedAt(Context context) {
        return getPrefs(context).getLong(KEY_UPDATED_AT, 0L);
    }

    public static void clearCompanyConfig(Context context) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.remove(KEY_COMPANY_ID);
        editor.remove(KEY_COMPANY_NAME);
        editor.remove(KEY_BASE_API);
        editor.remove(KEY_BASE_WS);
        editor.remove(KEY_UPDATED_AT);
        editor.apply();
    }

    public static String getStoredBaseApi(Context context) {
        return getPrefs(context).getString(KEY_BASE_API, "");
    }

    public static String getDefaultApiBase() {
        return DEFAULT_API_BASE;
    }

    public static String getEffectiveBaseApi(Context context) {
        String stored = getStoredBaseApi(context);
        if (TextUtils.isEmpty(stored)) {
            return DEFAULT_API_BASE;
        }
        return ensureEndsWithSlash(stored);
    }

    public static String getStoredBaseWs(Context context) {
        return getPrefs(context).getString(KEY_BASE_WS, "");
    }

    public static String getDefaultWsUrl() {
        return DEFAULT_WS_URL;
    }

    public static String getEffectiveBaseWs(Context context) {
        String stored = getStoredBaseWs(context);
        if (TextUtils.isEmpty(stored)) {
            return DEFAULT_WS_URL;
        }
        // Unlike the API base, no trailing slash is added here; the value is only trimmed.
        return stored.trim();
    }

    public static String getEffectiveApiHost(Context context) {
        String base = getEffectiveBaseApi(context);
        try {
            // getHost returns null for an address that has no host part, and the catch turns any
            // parse failure into null as well.
            return Uri.parse(base).getHost();
        } catch (Exception ignore) {
            return null;
        }
    }

    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }

    private static String normalizeApiBase(String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        String v = value.trim();
        if (!v.startsWith("http://") && !v.startsWith("https://")) {
            v = "https://" + v;
        }
        return ensureEndsWithSlash(v);
    }

    private static String normalizeWsBase(String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        String v = value.trim();
        if (v.startsWith("ws://") || v.startsWith("wss://")) {
            return v;
        }
        return "wss://" + v.replaceFirst("^/?", "");
    }

    private static String ensureEndsWithSlash(String value) {
        if (TextUtils.isEmpty(value)) {
            return value;
        }
        return value.endsWith("/") ? value : value + "/";
    }
}
