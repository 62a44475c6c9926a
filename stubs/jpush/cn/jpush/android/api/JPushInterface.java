package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.UUID;

import cn.jpush.android.helper.Logger;
import cn.jpush.android.thirdpush.vivo.helper.VivoPushHelper;

/**
 * Stands in for the JPush SDK entry point the app calls. There is no JPush server here: the
 * registration id is generated once on this device and kept, with the alias and the
 * stopped/resumed state, in SharedPreferences. init also starts the vivo vendor channel
 * (VivoPushHelper) on devices that support it.
 */
public class JPushInterface {

    private static final String TAG = "JPushInterface";

    public static final String PREFS_NAME = "cn.jpush.android.prefs";
    private static final String KEY_REGISTRATION_ID = "registration_id";
    private static final String KEY_ALIAS = "alias";
    private static final String KEY_PUSH_STOPPED = "push_stopped";

    public static void setDebugMode(boolean debug) {
        Logger.setDebug(debug);
    }

    public static void init(Context context) {
        SharedPreferences sp = prefs(context);
        String registrationId = sp.getString(KEY_REGISTRATION_ID, null);
        if (TextUtils.isEmpty(registrationId)) {
            registrationId = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString(KEY_REGISTRATION_ID, registrationId).apply();
        }
        Logger.ii(TAG, "init, registration id:" + registrationId);
        startVivoChannel(context.getApplicationContext());
    }

    /**
     * The vivo token is reported back through JThirdPlatFormInterface.doAction. A failing
     * vendor channel leaves JPush itself initialized.
     */
    private static void startVivoChannel(Context context) {
        try {
            if (!VivoPushHelper.isSupported(context)) {
                return;
            }
            if (VivoPushHelper.shouldClearRegId(context)) {
                JThirdPlatFormInterface.clearToken(context, VivoPushHelper.getRomType(context));
            }
            VivoPushHelper.register(context, null);
            VivoPushHelper.requestRegId(context);
        } catch (Throwable e) {
            Logger.ee(TAG, "vivo channel error:" + e);
        }
    }

    /**
     * Returns "" until init has run.
     */
    public static String getRegistrationID(Context context) {
        return prefs(context).getString(KEY_REGISTRATION_ID, "");
    }

    public static void setAlias(Context context, int sequence, String alias) {
        prefs(context).edit().putString(KEY_ALIAS, alias).apply();
        Logger.ii(TAG, "setAlias sequence:" + sequence + ", alias:" + alias);
    }

    public static void deleteAlias(Context context, int sequence) {
        prefs(context).edit().remove(KEY_ALIAS).apply();
        Logger.ii(TAG, "deleteAlias sequence:" + sequence);
    }

    /**
     * While stopped, JPushMessageReceiver drops every push broadcast.
     */
    public static void stopPush(Context context) {
        prefs(context).edit().putBoolean(KEY_PUSH_STOPPED, true).apply();
        Logger.ii(TAG, "push stopped");
    }

    public static void resumePush(Context context) {
        prefs(context).edit().putBoolean(KEY_PUSH_STOPPED, false).apply();
        Logger.ii(TAG, "push resumed");
    }

    public static boolean isPushStopped(Context context) {
        return prefs(context).getBoolean(KEY_PUSH_STOPPED, false);
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
