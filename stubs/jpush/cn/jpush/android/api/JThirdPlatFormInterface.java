package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import cn.jpush.android.helper.Logger;

/**
 * Stands in for the JPush SDK entry point of the vendor channel plugins (VivoPushHelper). What a
 * plugin reports is kept in JPushInterface's SharedPreferences: the vendor token under
 * "third_token_" + platform, the last state code under "third_code_" + platform.
 */
public class JThirdPlatFormInterface {

    private static final String TAG = "JThirdPlatFormInterface";

    /** Bundle: token (String), platform (byte). An empty token clears the stored one. */
    public static final String ACTION_REGISTER_TOKEN = "action_rregister_ttoken";
    /** Bundle: code (String, "0" = success), extra (JSON text with rom_type). */
    public static final String ACTION_SEND_EXCEPTION = "action_send_exception";

    public static final String KEY_TOKEN_PREFIX = "third_token_";
    public static final String KEY_CODE_PREFIX = "third_code_";

    public static void doAction(Context context, String action, Bundle bundle) {
        SharedPreferences.Editor editor = JPushInterface.prefs(context).edit();
        if (ACTION_REGISTER_TOKEN.equals(action)) {
            byte platform = bundle.getByte("platform");
            String token = bundle.getString("token");
            if (TextUtils.isEmpty(token)) {
                editor.remove(KEY_TOKEN_PREFIX + platform);
            } else {
                editor.putString(KEY_TOKEN_PREFIX + platform, token);
            }
            Logger.ii(TAG, "platform " + platform + " token:" + token);
        } else if (ACTION_SEND_EXCEPTION.equals(action)) {
            String code = bundle.getString("code");
            String platform = "";
            try {
                platform = new JSONObject(bundle.getString("extra")).optString("rom_type");
            } catch (Exception e) {
                Logger.ww(TAG, "bad extra:" + bundle.getString("extra"));
            }
            editor.putString(KEY_CODE_PREFIX + platform, code);
            Logger.ii(TAG, "platform " + platform + " code:" + code);
        } else {
            Logger.ww(TAG, "unknown action:" + action);
            return;
        }
        editor.apply();
    }

    static void clearToken(Context context, byte platform) {
        JPushInterface.prefs(context).edit().remove(KEY_TOKEN_PREFIX + platform).apply();
    }

    /**
     * Hex SHA-256 of the text, or "" when it cannot be computed.
     */
    public static String toHash(String data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(data.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
