/*
 * Decides whether vivo push can be used on this device and, if it can, registers with the vivo
 * PushClient, then forwards its token and status codes through JThirdPlatFormInterface.doAction.
 * init runs detection and caches the result in static flags. register stores a caller bundle and
 * loads the vivo app key and id from that bundle or from manifest meta-data; only after that does
 * it initialize the client and turn push on. Outcomes arrive later through vivo callbacks and are
 * passed on as codes via reportError, or as a token via reportToken. shouldClearRegId keeps a hash
 * of the current configuration in preferences so it can detect changes between runs.
 */
package cn.jpush.android.thirdpush.vivo.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jpush.android.api.JThirdPlatFormInterface;
import cn.jpush.android.cache.Key;
import cn.jpush.android.cache.Sp;
import cn.jpush.android.helper.JCoreHelper;
import cn.jpush.android.helper.Logger;

import com.vivo.push.IPushActionListener;
import com.vivo.push.PushClient;
import com.vivo.push.PushConfig;
import com.vivo.push.listener.IPushQueryActionListener;
import com.vivo.push.sdk.OpenClientPushMessageReceiver;

import org.json.JSONObject;

import java.lang.reflect.Method;

public abstract class VivoPushHelper {

    /**
     * Set only at the end of an init call that has a context. A null context or a thrown exception
     * leaves it false, so the next call runs detection again.
     */
    private static boolean initialized = false;
    /**
     * True only when the manufacturer is vivo, the vivo client reports support, and an enabled
     * receiver subclass is declared.
     */
    private static boolean supported = false;

    /**
     * Filled by loadConfig and read through getAppId and getAppKey, which reload while the value
     * is empty.
     */
    private static String appId;
    private static String appKey;
    /**
     * Set by register before loadConfig. Its VIVO_APPKEY and VIVO_APPID values take priority over
     * manifest meta-data only when both are non-empty.
     */
    private static Bundle configBundle;

    /**
     * Runs init on first use, so the answer is computed once per process. A missing vivo library
     * makes this throw rather than return false.
     */
    public static boolean isSupported(Context context) {
        init(context);
        return supported;
    }

    private static boolean isVivoSupported(Context context) {
        try {
            if (!PushClient.getInstance(context).isSupport()) {
                Logger.kd("VivoPushHelper", "should not Use Vivo Push");
                return false;
            }
            return hasReceiver(context);
        } catch (Throwable e) {
            Logger.ke("VivoPushHelper", "Please check *.jar files your project depends on, " +
                    "can't load class - com.vivo.push.PushClient \n" + "error:" + e);
            // Because of this rethrow, init never sets initialized, and the error reaches the
            // caller of isSupported or register.
            throw new RuntimeException("Please check *.jar files your project depends on.", e);
        }
    }

    /**
     * Looks only in the app's own package for an enabled receiver whose class extends
     * OpenClientPushMessageReceiver.
     */
    private static boolean hasReceiver(Context context) {
        ActivityInfo info = findReceiver(context, context.getPackageName(),
                OpenClientPushMessageReceiver.class);
        if (info == null) {
            Logger.ww("VivoPushHelper",
                    "AndroidManifest.xml missing receiver extends vivo's OpenClientPushMessageReceiver");
            return false;
        } else {
            Logger.d("VivoPushHelper", "found receiver:" + info.name);
            return true;
        }
    }

    public static String getAppId(Context context) {
        // Loads on demand. loadConfig assigns both key and id, so calling either getter normally
        // fills the other as well.
        if (TextUtils.isEmpty(appId)) {
            loadConfig(context);
        }
        return appId;
    }


    public static String getAppKey(Context context) {
        if (TextUtils.isEmpty(appKey)) {
            loadConfig(context);
        }
        return appKey;
    }

    /**
     * Asks the vivo client for its registration id asynchronously and always returns null. The id
     * reaches the rest of the SDK only through reportToken in the success callback.
     */
    public static String requestRegId(Context context) {
        try {
            // The callbacks use the application context rather than the passed one, because they
            // may run after this call has returned.
            final Context appContext = context.getApplicationContext();
            PushClient.getInstance(context).getRegId(new IPushQueryActionListener() {
                @Override
                public void onSuccess(String token) {
                    // Code "0" is reported before the token is forwarded, so success is recorded
                    // even if reportToken throws.
                    reportError(appContext, "0");

                    Logger.kd("VivoPushHelper", "getRegId Vivo success token:" + token);
                    reportToken(token, appContext);
                }

                @Override
                public void onFail(Integer integer) {
                    // The failure code is sent as text. For example, an Integer 10003 becomes
                    // "10003", and a null Integer becomes "null".
                    reportError(appContext, "" + integer);
                    Logger.kd("VivoPushHelper", "getRegId Vivo failed code=" + integer);
                }
            });
            Logger.kd("VivoPushHelper", "VIVO regId:" + null);
        } catch (Throwable e) {
            Logger.kw("VivoPushHelper", "get Token error#" + e);
        }

        return null;
    }

    public static String getSdkVersion(Context context) {
        try {
            // Builds "<version>_<version>" from two getVersion calls. Any failure, including a
            // missing vivo library, yields the empty string.
            return PushClient.getInstance(context).getVersion() + "_" + PushClient.getInstance(context).getVersion();
        } catch (Throwable throwable) {
        }
        return "";
    }

    public static void init(Context context) {
        if (initialized) {
            return;
        }
        // Returning here leaves initialized false, so a later call with a real context still runs
        // detection.
        if (null == context) {
            Logger.d("VivoPushHelper", "context is null");
            return;
        }
        String manufacturer = "";
        try {
            manufacturer = Build.MANUFACTURER;
        } catch (Throwable e) {
            Logger.ww("VivoPushHelper", "get MANUFACTURER failed - error:" + e);
        }
        // The manufacturer test runs first, so on other devices PushClient is never touched and a
        // missing vivo library cannot throw.
        if ("VIVO".equalsIgnoreCase(manufacturer) && isVivoSupported(context)) {
            supported = true;
        }
        Logger.kd("VivoPushHelper", (supported ? "support " : "not support ") + "VIVO");

        initialized = true;
    }

    /**
     * Gets the current process name through reflection on AndroidUtil.getCurProcessName and
     * compares it with the package name. If any reflective step fails, the method falls through
     * and answers true.
     */
    private static boolean isMainProcess(Context context) {
        try {
            Class<?>[] paramsType = {Context.class};
            Object[] paramsValue = {context};
            Class<?> classForAndroidUtil =
                    Class.forName("cn.jpush.android.util.AndroidUtil");
            Method getProcessName = classForAndroidUtil.getDeclaredMethod("getCurProcessName",
                    paramsType);
            String curProcess =
                    (String) getProcessName.invoke(classForAndroidUtil, paramsValue);

            return TextUtils.equals(curProcess, context.getPackageName());
        } catch (Throwable e) {
        }

        return true;
    }

    /**
     * Whether the plugin token should be cleared because the vivo or JPush configuration changed.
     */
    public static boolean shouldClearRegId(Context context) {
        String appKey = getAppKey(context);
        String appId = getAppId(context);
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
            Logger.ii("VivoPushHelper", "VIVOappkey or appid is empty,need not clear plugin rid");
            return false;
        }
        String jpushAppKey = JCoreHelper.getAppKey(context);
        if (TextUtils.isEmpty(jpushAppKey)) {
            Logger.ii("VivoPushHelper", "jpush appkey is empty,need not clear plugin rid");
            return false;
        }

        // Holds the hash stored by an earlier call, or nothing on first run.
        String localUuid = Sp.get(context, Key.ThirdPush_ClearFlag());
        // Concatenates the vivo key, the vivo id, the JPush app key and both SDK version ints, so
        // a change in any one of them changes the hash.
        String data = appKey + appId + jpushAppKey + JCoreHelper.getJCoreSDKVersionInt() +
                JCoreHelper.getJPushSDKVersionInt();
        String bizHash = JThirdPlatFormInterface.toHash(data);
        // On first run the hash is stored and false is returned, so a fresh install never clears.
        // Later, a changed hash is stored and true is returned once, and matching hashes return
        // false. For example, after the vivo app id changes, the next call returns true and the
        // one after it returns false. An empty hash returns true without storing anything.
        if (TextUtils.isEmpty(localUuid)) {
            Sp.set(context, Key.ThirdPush_ClearFlag().set(bizHash));
        } else if (TextUtils.isEmpty(bizHash)) {
            return true;
        } else if (!TextUtils.equals(localUuid, bizHash)) {
            Sp.set(context, Key.ThirdPush_ClearFlag().set(bizHash));
            return true;
        }

        return false;
    }

    /**
     * Loads the vivo app key and app id from the config bundle, falling back to the manifest meta-data.
     */
    private static void loadConfig(Context context) {
        if (null == context) {
            Logger.w("VivoPushHelper", "context was null");
            return;
        }

        try {
            // The bundle is used only if it supplies both key and id. Otherwise the manifest
            // lookup below replaces its values, unless the meta-data is missing.
            if (configBundle != null) {
                appKey = configBundle.getString("VIVO_APPKEY");
                appId = configBundle.getString("VIVO_APPID");
                if (!TextUtils.isEmpty(appKey) && !TextUtils.isEmpty(appId)) {
                    Logger.d("VivoPushHelper",
                            "use config data, appkey: " + appKey + ", appid: " + appId);
                    // Values taken from the bundle are also written to preferences; manifest
                    // values are not.
                    saveConfig(context);
                    return;
                }
            }

            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);

            if (null == appInfo) {
                Logger.w("VivoPushHelper", "metadata: Can not get metaData from ApplicationInfo");
                return;
            }

            Bundle metadata = appInfo.metaData;
            if (null == metadata) {
                Logger.d("VivoPushHelper", "NO meta data defined in manifest.");
                return;
            }

            appKey = metadata.getString("com.vivo.push.api_key");
            // Read as Object because a numeric meta-data value is stored as an Integer, which
            // getString would not return. String.valueOf turns 12345 into "12345".
            Object id = metadata.get("com.vivo.push.app_id");
            appId = null == id ? null : String.valueOf(id);

            // Empty or missing values end up as null. The getters call loadConfig again for as
            // long as they stay empty.
            if (TextUtils.isEmpty(appKey)) {
                Logger.w("VivoPushHelper", "metadata: com.vivo.push.api_key - not defined in manifest");
                appKey = null;
            }

            if (TextUtils.isEmpty(appId)) {
                Logger.w("VivoPushHelper", "metadata: com.vivo.push.app_id - not defined in manifest");
                appId = null;
            }
        } catch (Throwable ignored) {
            Logger.w("VivoPushHelper", "load plugin sdk config info error:" + ignored);
        }

        Logger.kd("VivoPushHelper", "com.vivo.push.api_key value:" + appKey);
        Logger.kd("VivoPushHelper", "com.vivo.push.app_id value:" + appId);
    }

    /**
     * Writes nothing unless both values are non-empty.
     */
    private static void saveConfig(Context context) {
        if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appId)) {
            return;
        }

        // Stores the same key and id under three pairs of names in one private preferences file.
        SharedPreferences sp = context.getSharedPreferences("com.vivo.push_preferences" +
                ".appconfig_v1", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("APP_APIKEY", appKey);
                editor.putString("APP_APPID", appId);

                editor.putString("com.vivo.push.api_key", appKey);
                editor.putString("com.vivo.push.app_id", appId);
                editor.putString("api_key", appKey);
                editor.putString("app_id", appId);

                // commit writes synchronously, so the values are stored before register goes on to
                // initialize the vivo client.
                editor.commit();
                Logger.d("VivoPushHelper", "update appkey config success");
            }
        }
    }

    /**
     * Finds an enabled receiver of the given package whose class extends the given class.
     *
     * @param packageName       AndroidManifest.xml package
     * @param superClassOfClass parent class of the receiver
     * @return the info of found receiver, and null if not found.
     */
    private static ActivityInfo findReceiver(Context context, String packageName,
                                             Class<?> superClassOfClass) {

        if (null == context || TextUtils.isEmpty(packageName) || null == superClassOfClass) {
            Logger.w("VivoPushHelper", "Action - hasComponent, invalid param, context:" + context
                    + ",packageName:" + packageName + ",cls:" + superClassOfClass);
            return null;
        }
        try {
            PackageInfo packageInfo = JCoreHelper.getPackageInfo(context, packageName, PackageManager
                    .GET_RECEIVERS);
            if (null != packageInfo) {
                ActivityInfo[] infos = packageInfo.receivers;
                // null - No receivers arrays.
                if (null != infos && 0 != infos.length) {
                    for (ActivityInfo info : infos) {
                        // A receiver whose class cannot be loaded is skipped rather than treated
                        // as an error.
                        try {
                            // Loads each declared class without running its static initializers,
                            // using the base class's loader. It accepts the class if it is the
                            // base class or a subclass, and the first enabled match is returned.
                            if (superClassOfClass.isAssignableFrom(Class.forName(info.name, false, superClassOfClass.getClassLoader()))) {
                                if (info.enabled) {
                                    return info;
                                }
                            }
                        } catch (Throwable e) {
                        }
                    }

                }
            }
        } catch (Throwable ignored) {
            Logger.ww("VivoPushHelper", "getReceiver error:" + ignored);
        }

        return null;
    }

    /**
     * Sends a status code through doAction, with a JSON extra holding the rom type, plugin version
     * and vendor SDK version; exceptions are swallowed. Codes used here are "0" for success,
     * vendor failure codes, turnOnPush states, "j10000" for a missing key or id, and "j10001" for
     * a setup exception.
     */
    public static void reportError(Context appContext, String code) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("code", code);

            JSONObject jsonObject = new JSONObject();
            // The rom type 5 matches the platform byte in reportToken and the value from
            // getRomType.
            jsonObject.put("rom_type", String.valueOf(5));
            jsonObject.put("plugin_sdk_ver", "6.0.1");
            jsonObject.put("vendor_sdk_ver", getSdkVersion(appContext));

            bundle.putString("extra", jsonObject.toString());

            JThirdPlatFormInterface.doAction(appContext, "action_send_exception", bundle);
        } catch (Throwable e) {
        }

    }

    /**
     * Does not check supported and proceeds whatever init decided. The bundle is stored before
     * loadConfig so its values take priority. loadConfig runs unconditionally, replacing values
     * cached by earlier getter calls, and the client is initialized before turnOnPush is called.
     */
    public static void register(final Context context, Bundle bundle) {
        init(context);

        try {
            configBundle = bundle;
            loadConfig(context);
            String vivoAppKey = getAppKey(context);
            String vivoAppId = getAppId(context);
            Logger.d("VivoPushHelper", "vivoAppKey:" + vivoAppKey + ",vivoAppId:" + vivoAppId);

            // A missing key or id is reported as "j10000", and push is not turned on.
            if (TextUtils.isEmpty(vivoAppKey) || TextUtils.isEmpty(vivoAppId)) {
                reportError(context, "j10000");
                Logger.ke("VivoPushHelper", "vivo sdk appkey or appid was empty,please check your " +
                        "manifest config");
                return;
            }

            PushConfig pushConfig = new PushConfig.Builder().agreePrivacyStatement(true).build();
            PushClient.getInstance(context).initialize(pushConfig);
            PushClient.getInstance(context).turnOnPush(new IPushActionListener() {
                @Override
                public void onStateChanged(int i) {
                    Logger.kd("VivoPushHelper", "register state:" + i);

                    // State codes are reported only from the main process. If the check cannot
                    // run, the process counts as main.
                    if (isMainProcess(context)) {
                        reportError(context, String.valueOf(i));
                    }
                }
            });
        } catch (Throwable e) {
            // Catches exceptions from loading config and from the vivo client, but not from init
            // above.
            reportError(context, "j10001");
            Logger.ee("VivoPushHelper", "register error#" + e);
        }
    }


    /**
     * Forwards the token with platform byte 5 via doAction. Unlike reportError, it does not catch
     * exceptions.
     */
    public static void reportToken(String token, Context appContext) {
        Bundle bundle = new Bundle();
        bundle.putString("token", token);
        bundle.putByte("platform", (byte) 5);
        JThirdPlatFormInterface.doAction(appContext, "action_rregister_ttoken", bundle);
    }

    /**
     * Ignores the context and returns the same constant 5 used in reportError and reportToken.
     */
    public static byte getRomType(Context context) {
        return 5;
    }
}
