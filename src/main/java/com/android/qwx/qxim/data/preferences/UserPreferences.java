/*
 * Keeps the signed-in user's session, profile and app settings in one private SharedPreferences
 * file, through static setter and getter pairs that each open the file via getPreferences. Every
 * write uses apply, so the in-memory values change at once and the disk write happens in the
 * background. When a key is absent, each getter returns its own fixed default, such as an empty
 * string for text. clearAll wipes the file except the remembered login and the language, which it
 * reads first and writes back afterwards.
 */
package com.android.qwx.qxim.data.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * 用户偏好设置持久化存储类
 */
public class UserPreferences {

    /**
     * A different file from the one AppConfigPreferences uses, so clearAll here leaves the company
     * config untouched.
     */
    private static final String PREF_NAME = "user_preferences";
    
    // Keys
    private static final String KEY_TOKEN = "token";
    /**
     * These strings are the names stored on disk; renaming one leaves any value saved under the
     * old name unreachable.
     */
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_NICKNAME = "nickname";
    private static final String KEY_AVATAR = "avatar";
    private static final String KEY_PHONE = "phone";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_SEX = "sex";
    private static final String KEY_MOTTO = "motto";
    private static final String KEY_IS_LOGGED_IN = "is_logged_in";
    private static final String KEY_AUTO_LOGIN = "auto_login";
    private static final String KEY_NOTIFICATION_ENABLED = "notification_enabled";
    private static final String KEY_SOUND_ENABLED = "sound_enabled";
    private static final String KEY_VIBRATION_ENABLED = "vibration_enabled";
    private static final String KEY_CIRCLE_AVATAR = "circle_avatar";
    private static final String KEY_AGREEMENT_VERSION = "agreement_accepted_version";
    private static final String KEY_AGREEMENT_TIMESTAMP = "agreement_accepted_timestamp";
    private static final String KEY_LOGIN_ACCOUNT = "login_account";
    private static final String KEY_LOGIN_PASSWORD = "login_password";
    private static final String KEY_CLIENT_ID = "client_id";
    private static final String KEY_CID = "cid";
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_RTC_CONFIG_JSON = "rtc_config_json";
    private static final String KEY_QR_URL = "qr_url";
    private static final String KEY_SYSINFO_REGAUTH = "sysinfo_regauth";
    private static final String KEY_SYSINFO_REGTYPE = "sysinfo_regtype";

    private static SharedPreferences getPreferences(Context context) {
        // Has no null check, unlike AppConfigPreferences.getPrefs: a null context throws
        // NullPointerException, and the given context is used as it is rather than its application
        // context.
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 保存 Token
     */
    public static void saveToken(Context context, String token) {
        // Passing null removes the key, as SharedPreferences.Editor.putString defines, so getToken
        // then returns an empty string.
        getPreferences(context).edit()
                .putString(KEY_TOKEN, token)
                .apply();
    }

    /**
     * 获取 Token
     */
    public static String getToken(Context context) {
        // Returns "" when no token has been saved or after clearToken.
        return getPreferences(context).getString(KEY_TOKEN, "");
    }

    /**
     * 清除 Token
     */
    public static void clearToken(Context context) {
        getPreferences(context).edit()
                .remove(KEY_TOKEN)
                .apply();
    }

    /**
     * 保存用户信息
     */
    public static void saveUserInfo(Context context, String userId, String username, 
                                    String nickname, String avatar, String phone, String email) {
        // Leaves sex and motto as they were; saveUserInfoExtended overwrites those too. Any null
        // argument removes its key.
        getPreferences(context).edit()
                .putString(KEY_USER_ID, userId)
                .putString(KEY_USERNAME, username)
                .putString(KEY_NICKNAME, nickname)
                .putString(KEY_AVATAR, avatar)
                .putString(KEY_PHONE, phone)
                .putString(KEY_EMAIL, email)
                .apply();
    }

    /**
     * 保存扩展用户信息（包含性别和签名）
     */
    public static void saveUserInfoExtended(Context context, String userId, String username,
                                            String nickname, String avatar, String phone, String email,
                                            int sex, String motto) {
        // All eight values go into one editor, so a single apply saves them together.
        getPreferences(context).edit()
                .putString(KEY_USER_ID, userId)
                .putString(KEY_USERNAME, username)
                .putString(KEY_NICKNAME, nickname)
                .putString(KEY_AVATAR, avatar)
                .putString(KEY_PHONE, phone)
                .putString(KEY_EMAIL, email)
                .putInt(KEY_SEX, sex)
                .putString(KEY_MOTTO, motto)
                .apply();
    }

    /**
     * 获取用户ID
     */
    public static String getUserId(Context context) {
        return getPreferences(context).getString(KEY_USER_ID, "");
    }

    /**
     * 获取用户名
     */
    public static String getUsername(Context context) {
        return getPreferences(context).getString(KEY_USERNAME, "");
    }

    /**
     * 获取昵称
     */
    public static String getNickname(Context context) {
        return getPreferences(context).getString(KEY_NICKNAME, "");
    }

    /**
     * 获取头像
     */
    public static String getAvatar(Context context) {
        return getPreferences(context).getString(KEY_AVATAR, "");
    }

    /**
     * 获取手机号
     */
    public static String getPhone(Context context) {
        return getPreferences(context).getString(KEY_PHONE, "");
    }

    /**
     * 获取邮箱
     */
    public static String getEmail(Context context) {
        return getPreferences(context).getString(KEY_EMAIL, "");
    }

    /**
     * 获取性别
     */
    public static int getSex(Context context) {
        // Defaults to 1, not 0, when no sex has ever been saved.
        return getPreferences(context).getInt(KEY_SEX, 1);
    }

    /**
     * 获取签名
     */
    public static String getMotto(Context context) {
        return getPreferences(context).getString(KEY_MOTTO, "");
    }

    /**
     * 设置登录状态
     */
    public static void setLoggedIn(Context context, boolean isLoggedIn) {
        getPreferences(context).edit()
                .putBoolean(KEY_IS_LOGGED_IN, isLoggedIn)
                .apply();
    }

    /**
     * 是否已登录
     */
    public static boolean isLoggedIn(Context context) {
        return getPreferences(context).getBoolean(KEY_IS_LOGGED_IN, false);
    }

    /**
     * 设置自动登录
     */
    public static void setAutoLogin(Context context, boolean autoLogin) {
        getPreferences(context).edit()
                .putBoolean(KEY_AUTO_LOGIN, autoLogin)
                .apply();
    }

    /**
     * 是否自动登录
     */
    public static boolean isAutoLogin(Context context) {
        // Auto login is on by default until false is stored; isLoggedIn, by contrast, defaults to
        // false.
        return getPreferences(context).getBoolean(KEY_AUTO_LOGIN, true);
    }

    /**
     * 设置通知开关
     */
    public static void setNotificationEnabled(Context context, boolean enabled) {
        getPreferences(context).edit()
                .putBoolean(KEY_NOTIFICATION_ENABLED, enabled)
                .apply();
    }

    /**
     * 是否开启通知
     */
    public static boolean isNotificationEnabled(Context context) {
        // The notification, sound and vibration switches each default to on when unset.
        return getPreferences(context).getBoolean(KEY_NOTIFICATION_ENABLED, true);
    }

    /**
     * 设置声音开关
     */
    public static void setSoundEnabled(Context context, boolean enabled) {
        getPreferences(context).edit()
                .putBoolean(KEY_SOUND_ENABLED, enabled)
                .apply();
    }

    /**
     * 是否开启声音
     */
    public static boolean isSoundEnabled(Context context) {
        return getPreferences(context).getBoolean(KEY_SOUND_ENABLED, true);
    }

    /**
     * 设置震动开关
     */
    public static void setVibrationEnabled(Context context, boolean enabled) {
        getPreferences(context).edit()
                .putBoolean(KEY_VIBRATION_ENABLED, enabled)
                .apply();
    }

    /**
     * 是否开启震动
     */
    public static boolean isVibrationEnabled(Context context) {
        return getPreferences(context).getBoolean(KEY_VIBRATION_ENABLED, true);
    }

    /**
     * 设置是否使用圆形头像
     */
    public static void setCircleAvatar(Context context, boolean circle) {
        getPreferences(context).edit()
                .putBoolean(KEY_CIRCLE_AVATAR, circle)
                .apply();
    }

    /**
     * 是否使用圆形头像
     */
    public static boolean isCircleAvatar(Context context) {
        // Defaults to false, so only a stored true turns circle avatars on.
        return getPreferences(context).getBoolean(KEY_CIRCLE_AVATAR, false);
    }

    /**
     * 清除所有用户数据（记住的账号密码与界面语言保留）
     */
    public static void clearAll(Context context) {
        // Both values must be read before clear, because clear removes them along with everything
        // else.
        String[] loginAccount = getLoginAccount(context);
        String language = getLanguage(context);
        // The clear and the restores below use separate editors; each apply updates memory in call
        // order, so the restored values outlast the clear.
        getPreferences(context).edit()
                .clear()
                .apply();
        // Null means the account or the password was empty, so a half-saved login is not restored
        // and is lost.
        if (loginAccount != null) {
            saveLoginAccount(context, loginAccount[0], loginAccount[1]);
        }
        // The language is always written back, even when empty, and is then stored as an empty
        // string; getLanguage returns "" either way.
        setLanguage(context, language);
    }

    /**
     * 检查是否有用户信息
     */
    public static boolean hasUserInfo(Context context) {
        // Both the id and the username must be non-empty, so saving only one of them still reads
        // as no user info.
        return !getUserId(context).isEmpty() && !getUsername(context).isEmpty();
    }

    /**
     * 保存 Client ID
     */
    public static void setClientId(Context context, String clientId) {
        getPreferences(context).edit()
                .putString(KEY_CLIENT_ID, clientId)
                .apply();
    }

    /**
     * 获取 Client ID
     */
    public static String getClientId(Context context) {
        // The client ID and the CID live under separate keys and are each empty until set.
        return getPreferences(context).getString(KEY_CLIENT_ID, "");
    }

    /**
     * 保存 CID
     */
    public static void setCid(Context context, String cid) {
        getPreferences(context).edit()
                .putString(KEY_CID, cid)
                .apply();
    }

    /**
     * 获取 CID
     */
    public static String getCid(Context context) {
        return getPreferences(context).getString(KEY_CID, "");
    }

    public static void setLanguage(Context context, String language) {
        getPreferences(context).edit()
                .putString(KEY_LANGUAGE, language)
                .apply();
    }

    public static String getLanguage(Context context) {
        // Empty when unset; clearAll preserves this value.
        return getPreferences(context).getString(KEY_LANGUAGE, "");
    }

    /**
     * 保存 RTC 配置 JSON
     */
    public static void setRtcConfig(Context context, String rtcConfigJson) {
        getPreferences(context).edit()
                .putString(KEY_RTC_CONFIG_JSON, rtcConfigJson)
                .apply();
    }

    /**
     * 获取 RTC 配置 JSON
     */
    public static String getRtcConfig(Context context) {
        // Returns the JSON text exactly as stored, without parsing or checking it, and an empty
        // string when unset.
        return getPreferences(context).getString(KEY_RTC_CONFIG_JSON, "");
    }

    /**
     * 缓存二维码地址
     */
    public static void setQrUrl(Context context, String qrUrl) {
        // Null is stored as an empty string instead of removing the key; getQrUrl returns "" in
        // both cases.
        getPreferences(context).edit()
                .putString(KEY_QR_URL, qrUrl == null ? "" : qrUrl)
                .apply();
    }

    public static String getQrUrl(Context context) {
        return getPreferences(context).getString(KEY_QR_URL, "");
    }

    public static void setSysInfoRegAuth(Context context, int value) {
        getPreferences(context).edit()
                .putInt(KEY_SYSINFO_REGAUTH, value)
                .apply();
    }

    public static int getSysInfoRegAuth(Context context) {
        // Both sysinfo values default to 0 when never set.
        return getPreferences(context).getInt(KEY_SYSINFO_REGAUTH, 0);
    }

    public static void setSysInfoRegType(Context context, int value) {
        getPreferences(context).edit()
                .putInt(KEY_SYSINFO_REGTYPE, value)
                .apply();
    }

    public static int getSysInfoRegType(Context context) {
        return getPreferences(context).getInt(KEY_SYSINFO_REGTYPE, 0);
    }

    public static void setAgreementAccepted(Context context, String version, long timestamp) {
        // Version and timestamp go into one editor so they are saved together; a null version
        // removes that key.
        getPreferences(context).edit()
                .putString(KEY_AGREEMENT_VERSION, version)
                .putLong(KEY_AGREEMENT_TIMESTAMP, timestamp)
                .apply();
    }

    public static String getAgreementVersion(Context context) {
        return getPreferences(context).getString(KEY_AGREEMENT_VERSION, "");
    }

    public static long getAgreementTimestamp(Context context) {
        // 0 means no acceptance timestamp has been stored.
        return getPreferences(context).getLong(KEY_AGREEMENT_TIMESTAMP, 0L);
    }

    public static void clearAgreementAccepted(Context context) {
        // Removes only the agreement keys; clearAll drops them too, because it does not restore
        // them.
        getPreferences(context).edit()
                .remove(KEY_AGREEMENT_VERSION)
                .remove(KEY_AGREEMENT_TIMESTAMP)
                .apply();
    }

    /**
     * 保存登录账号和密码
     */
    public static void saveLoginAccount(Context context, String account, String password) {
        // The account and password are written together as given; getLoginAccount returns them
        // only when both are non-empty.
        getPreferences(context).edit()
                .putString(KEY_LOGIN_ACCOUNT, account)
                .putString(KEY_LOGIN_PASSWORD, password)
                .apply();
    }

    /**
     * 获取登录账号和密码
     * @return 数组 [account, password]，无保存返回 null
     */
    public static String[] getLoginAccount(Context context) {
        String account = getPreferences(context).getString(KEY_LOGIN_ACCOUNT, "");
        String password = getPreferences(context).getString(KEY_LOGIN_PASSWORD, "");
        // Either value being empty gives null, e.g. a saved account with an empty password returns
        // null rather than a pair.
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
            return null;
        }
        return new String[]{account, password};
    }

    /**
     * 清除登录账号和密码
     */
    public static void clearLoginAccount(Context context) {
        // Removes only the remembered login; session data such as the token stays until clearToken
        // or clearAll.
        getPreferences(context).edit()
                .remove(KEY_LOGIN_ACCOUNT)
                .remove(KEY_LOGIN_PASSWORD)
                .apply();
    }
}
