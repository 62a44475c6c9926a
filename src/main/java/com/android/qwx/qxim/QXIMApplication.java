/*
 * Sets up process-wide state when the app starts: it applies the saved language before any
 * resources load, installs an uncaught-exception filter, initialises the network and image layers,
 * makes sure persistent client identifiers and a language are stored, and fetches server settings
 * in the background. Push registration is held back until the user has accepted the agreement. For
 * a logged-in user it also starts and monitors the WebSocket service. The static instance, set in
 * onCreate, backs the static accessors used by code that has no Context, including clearJPushAlias
 * at logout.
 */
package com.android.qwx.qxim;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.android.qwx.qxim.data.preferences.AppConfigPreferences;
import com.android.qwx.qxim.data.preferences.UserPreferences;
import com.android.qwx.qxim.network.ApiClient;
import com.android.qwx.qxim.network.ApiService;
import com.android.qwx.qxim.service.WebSocketService;
import com.android.qwx.qxim.utils.AgreementUtils;
import com.android.qwx.qxim.utils.ImageLoader;
import com.android.qwx.qxim.utils.LocaleUtils;
import com.android.qwx.qxim.utils.WebSocketDiagnostic;
import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * QXIM 应用主类
 * 初始化全局资源和配置
 */
public class QXIMApplication extends Application {

    private static final String TAG = "QXIMApplication";

    /**
     * Assigned in onCreate, so before the application is created getInstance returns null and
     * getAppContext throws.
     */
    private static QXIMApplication instance;
    /**
     * Static and volatile so every caller sees the same flag. It is set only after
     * JPushInterface.init returns without throwing, so a failed attempt is retried on the next
     * call.
     */
    private static volatile boolean jPushInitialized = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored first so the static accessors already work for the rest of startup.
        instance = this;

        // Installed before any other initialisation, so exceptions from background threads started
        // during startup are already filtered.
        setupGlobalExceptionHandler();
        
        // 初始化各个组件
        initComponents();

        // 仅在用户已同意协议的前提下再初始化极光推送
        initPushAfterAgreementIfNeeded();

        // 如果用户已登录，确保服务已启动并进行诊断
        if (UserPreferences.isLoggedIn(this)) {
            // The service and its monitoring start here only when a login is stored.
            WebSocketService.startServiceIfNeeded(this);
            WebSocketDiagnostic.startServiceMonitoring(this);
        }
    }

    /**
     * attachBaseContext runs before onCreate, so wrapping the base context here makes the saved
     * language apply to every resource lookup made through the application.
     */
    @Override
    protected void attachBaseContext(Context base) {
        // 在应用启动早期应用保存的语言设置
        Context localeContext = LocaleUtils.updateLocale(base);
        super.attachBaseContext(localeContext);
    }

    /**
     * 设置全局异常处理器，捕获并忽略摄像头相关的异常
     * 这些异常不应该导致应用崩溃
     */
    private void setupGlobalExceptionHandler() {
        // Captures the previous handler before replacing it, so exceptions that are not camera
        // errors are still passed on and end the process the usual way.
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            // Camera errors are swallowed only on background threads. On the main thread they fall
            // through to the default handler, because returning there would leave the UI thread
            // dead.
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                // 检查是否是摄像头相关的异常
                if (isCameraRelatedError(e) && t != Looper.getMainLooper().getThread()) {
                    // 记录日志但不崩溃
                    Log.w(TAG, "忽略摄像头相关错误: " + e.getMessage());
                    // Returning only skips the crash; the thread that threw has still terminated.
                    return;
                }

                // 其他异常使用默认处理
                Log.e(TAG, "全局异常: " + e.getMessage(), e);
                if (defaultHandler != null) {
                    defaultHandler.uncaughtException(t, e);
                }
            }
        });
    }

    /**
     * 检查是否是摄像头相关的错误
     */
    private boolean isCameraRelatedError(Throwable e) {
        if (e == null) return false;
        String message = e.getMessage();
        // A null message returns false before the class-name check, so an exception whose class
        // name contains Camera but has no message is not matched.
        if (message == null) return false;

        // These are case-sensitive substring tests. For example, "open failed: No such file or
        // directory" counts as camera-related, while "Camera busy" matches only through the
        // class-name test.
        return message.contains("getCameraCharacteristics") ||
               message.contains("Unable to retrieve camera characteristics") ||
               message.contains("No such file or directory") ||
               message.contains("camera") ||
               message.contains("CameraManager") ||
               e.getClass().getSimpleName().contains("Camera");
    }

    /**
     * 初始化应用组件
     */
    private void initComponents() {
        // All steps share one try block, so if an early step such as ApiClient.init throws, the
        // later identifier, language and system-info steps are skipped for this launch.
        try {
            // 初始化网络客户端
            ApiClient.init(this);

            // 初始化图片加载器
            ImageLoader.init(this);

            // 初始化客户端ID
            String clientId = UserPreferences.getClientId(this);
            // Generated only when nothing is stored yet, so the same client ID is reused on every
            // later launch.
            if (clientId == null || clientId.isEmpty()) {
                clientId = generateClientId();
                UserPreferences.setClientId(this, clientId);
            }

            String cid = UserPreferences.getCid(this);
            if (cid == null || cid.isEmpty()) {
                // Like the client ID, a random UUID is stored once and kept afterwards.
                UserPreferences.setCid(this, UUID.randomUUID().toString());
            }

            // Only on first run, the device locale is stored as a BCP 47 tag such as zh-CN.
            if (UserPreferences.getLanguage(this).isEmpty()) {
                UserPreferences.setLanguage(this, Locale.getDefault().toLanguageTag());
            }

            // 同步系统信息中的RTC配置
            fetchAndCacheSystemInfo();
        } catch (Exception e) {
        }
    }

    /**
     * 初始化极光推送（仅在用户同意协议后调用）
     */
    private void initJPush() {
        if (jPushInitialized) {
            return;
        }
        try {
            Log.i(TAG, "initJPush: start");
            JPushInterface.setDebugMode(false);
            JPushInterface.init(this);
            jPushInitialized = true;
            Log.i(TAG, "initJPush: success");
        } catch (Throwable t) {
            Log.e(TAG, "initJPush error: " + t.getMessage(), t);
        }
    }

    /**
     * 用户同意协议后调用，启动极光推送并注册 alias（登录用户）
     */
    public void initPushAfterAgreementIfNeeded() {
        // Without an accepted agreement neither JPush nor the alias is touched; a later call after
        // acceptance does both.
        if (!AgreementUtils.isAgreementAccepted(this)) {
            Log.i(TAG, "initPushAfterAgreementIfNeeded: agreement not accepted, skip");
            return;
        }
        initJPush();
        if (UserPreferences.isLoggedIn(this)) {
            // The alias needs the stored company and user IDs, so it is only set for a logged-in
            // user.
            registerJPushAliasIfNeeded();
        }
    }

    /**
     * 若用户已登录，为极光设置 alias  = companyId + userId
     */
    private void registerJPushAliasIfNeeded() {
        try {
            String companyId = AppConfigPreferences.getCompanyId(this);
            String userId = UserPreferences.getUserId(this);
            // If either ID is missing, any alias already on the device is cleared rather than left
            // pointing at someone.
            if (companyId == null || companyId.isEmpty() || userId == null || userId.isEmpty()) {
                Log.i(TAG, "registerJPushAliasIfNeeded: companyId or userId is empty, clear alias");
                JPushInterface.deleteAlias(getApplicationContext(), 0);
                return;
            }
            // The IDs are joined with no separator; for example, companyId "100" and userId "25"
            // give alias "10025".
            String alias = companyId + userId;
            Log.i(TAG, "registerJPushAliasIfNeeded: setAlias alias=" + alias);
            // clearJPushAlias stops push at logout, so push is resumed before the alias is set
            // again; otherwise the next login would stay silent.
            JPushInterface.resumePush(this);
            JPushInterface.setAlias(getApplicationContext(), 0, alias);
        } catch (Throwable t) {
            Log.e(TAG, "registerJPushAliasIfNeeded error: " + t.getMessage(), t);
        }
    }

    /**
     * 清除极光别名（登出时调用）
     */
    public static void clearJPushAlias() {
        try {
            Log.i(TAG, "clearJPushAlias: deleting alias");
            // Relies on getInstance, so it only works after onCreate has run.
            JPushInterface.deleteAlias(getInstance(), 0);
            // 停止推送
            JPushInterface.stopPush(getInstance());
            Log.i(TAG, "clearJPushAlias: alias deleted and push stopped");
        } catch (Throwable t) {
            Log.e(TAG, "clearJPushAlias error: " + t.getMessage(), t);
        }
    }

    /**
     * 拉取系统信息，并缓存 RTC 相关配置
     */
    private void fetchAndCacheSystemInfo() {
        try {
            // Enqueued asynchronously, so startup does not wait for the server and the cached
            // config is updated whenever the reply arrives.
            ApiClient.createService(ApiService.class).getSystemInfo().enqueue(new Callback<ApiService.ApiResponse<com.google.gson.JsonObject>>() {
                @Override
                public void onResponse(Call<ApiService.ApiResponse<com.google.gson.JsonObject>> call, Response<ApiService.ApiResponse<com.google.gson.JsonObject>> response) {
                    try {
                        // Any missing layer (an error status, no body, or no data) leaves the
                        // previously cached RTC config unchanged.
                        if (response.isSuccessful() && response.body() != null && response.body().data != null) {
                            com.google.gson.JsonObject data = response.body().data;
                            if (data.has("chatInfo") && data.get("chatInfo").isJsonObject()) {
                                // The whole chatInfo object is stored as JSON text, replacing the
                                // earlier value. A chatInfo that is not an object is ignored.
                                com.google.gson.JsonObject chatInfo = data.getAsJsonObject("chatInfo");
                                // 保存整段 chatInfo
                                UserPreferences.setRtcConfig(QXIMApplication.this, chatInfo.toString());
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }

                // A network failure likewise keeps whatever config was cached before.
                @Override
                public void onFailure(Call<ApiService.ApiResponse<com.google.gson.JsonObject>> call, Throwable t) {
                    // 忽略失败
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * 生成客户端ID
     */
    private String generateClientId() {
        // Builds 20 lowercase hex characters: "7f", two 8-digit parts and a 2-digit part. For
        // example, Math.random() = 0.5 gives 0x7fffffff for a 32-bit part and 127 = "7f" for the
        // last part, which ranges 0–254.
        return "7f" + String.format("%08x", (long) (Math.random() * 0xFFFFFFFFL)) +
               String.format("%08x", (long) (Math.random() * 0xFFFFFFFFL)) +
               String.format("%02x", (int)(Math.random() * 255));
    }
    
    /**
     * 获取应用实例
     */
    public static QXIMApplication getInstance() {
        return instance;
    }
    
    /**
     * 获取应用上下文
     */
    public static Context getAppContext() {
        // Throws a NullPointerException if called before onCreate has set instance.
        return instance.getApplicationContext();
    }
    
    @Override
    public void onTerminate() {
        super.onTerminate();
        // 停止服务
        WebSocketService.stopService(this);
        // 清理资源
        ApiClient.clearCache();
    }
    
    @Override
    public void onLowMemory() {
        // Only the image memory cache is released. Other caches stay in place.
        super.onLowMemory();
        // 清理图片缓存
        ImageLoader.clearMemoryCache(this);
    }
}
