/*
 * Holds one shared OkHttpClient and a Retrofit instance built on it, and turns Retrofit callbacks
 * for ApiResponse calls into a single success-or-error callback. init() must run before
 * getRetrofit(), getOkHttpClient() or createService(), which throw IllegalStateException
 * otherwise. Calling init() again rebuilds only the Retrofit instance, and only when the resolved
 * base URL has changed. enqueue() reports success only for an HTTP success whose body code is 0,
 * and routes business errors, HTTP errors, parsing exceptions and network failures to onError.
 * clearCache() drops both static instances so the next init() builds them anew.
 */
package com.android.qwx.qxim.network;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.qwx.qxim.data.preferences.AppConfigPreferences;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * API Client
 *
 * 实际运行时，base URL 由 {@link AppConfigPreferences#getEffectiveBaseApi(Context)} 动态决定。
 */
public class ApiClient {

    private static final String TAG = "ApiClient";

    /**
     * Shared by every caller; null until init() runs and again after clearCache().
     */
    private static Retrofit retrofit;
    /**
     * Built once by init() with the auth and response-debug interceptors, then reused across base
     * URL changes.
     */
    private static OkHttpClient okHttpClient;
    /** 最近一次用于创建 retrofit 实例的 baseUrl，用于在动态变化时重建 */
    private static String currentBaseUrl;

    /**
     * 初始化 ApiClient
     *
     * 每次调用都会重新计算有效 baseUrl（{@link AppConfigPreferences#getEffectiveBaseApi}），
     * 若与当前 retrofit 使用的 baseUrl 不一致则自动重建 Retrofit 实例。
     * okHttpClient 保持单例复用。
     */
    public static void init(Context context) {
        // The interceptors receive the application context rather than whatever context the caller
        // passed in, such as an Activity.
        Context appContext = context.getApplicationContext();

        // OkHttpClient 只创建一次，跨 base URL 复用拦截器/连接池
        if (okHttpClient == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS);

            // Application interceptors see the request in the order added, so AuthInterceptor
            // handles it before ResponseDebugInterceptor does.
            builder.addInterceptor(new AuthInterceptor(appContext));

            builder.addInterceptor(new ResponseDebugInterceptor());

            okHttpClient = builder.build();
        }

        String resolvedBase = resolveBaseUrl(appContext);

        // 如果 retrofit 已存在且 baseUrl 没变，直接复用，不要重复构建
        if (retrofit != null && TextUtils.equals(resolvedBase, currentBaseUrl)) {
            return;
        }

        // Stored before building so that buildLogPrefix reports the base used by the instance
        // built below.
        currentBaseUrl = resolvedBase;

        // Lenient parsing accepts JSON that strict parsing would reject, and serializeNulls writes
        // null fields into request bodies. ApiResponse bodies go through ApiResponseDeserializer,
        // so data is parsed against the call's declared type argument.
        Gson gson = new GsonBuilder()
                .setLenient()
                .serializeNulls()
                .setDateFormat("yyyy-MM-dd HH:mm:ss")
                .registerTypeAdapter(ApiService.ApiResponse.class, new ApiResponseDeserializer())
                .create();

        retrofit = new Retrofit.Builder()
                .baseUrl(currentBaseUrl)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
    }

    /**
     * 计算当前应当使用的 base URL，确保以 '/' 结尾。
     */
    private static String resolveBaseUrl(Context appContext) {
        String base = AppConfigPreferences.getEffectiveBaseApi(appContext);
        // Retrofit rejects a base URL whose path does not end in '/', so one is appended when it
        // is missing.
        if (!base.endsWith("/")) {
            base += "/";
        }
        return base;
    }

    /**
     * 获取 Retrofit 实例
     */
    public static Retrofit getRetrofit() {
        // Throws instead of returning null so that a missing init() shows up at the call site.
        if (retrofit == null) {
            throw new IllegalStateException("ApiClient not initialized. Call init() first.");
        }
        return retrofit;
    }

    /**
     * 获取 OkHttpClient 实例
     */
    public static OkHttpClient getOkHttpClient() {
        if (okHttpClient == null) {
            throw new IllegalStateException("ApiClient not initialized. Call init() first.");
        }
        return okHttpClient;
    }

    /**
     * 创建 API Service
     */
    public static <T> T createService(Class<T> serviceClass) {
        // Each call creates a new proxy bound to the current Retrofit instance, so a service
        // created before a base URL change keeps the old base.
        return getRetrofit().create(serviceClass);
    }

    /**
     * 通用 API 回调接口
     */
    public interface ApiCallback<D> {
        /**
         * Called with the payload and the whole response when the body code is 0; data can be
         * null.
         */
        void onSuccess(D data, ApiService.ApiResponse<D> rawResponse);

        /**
         * code is the business code from the body, the HTTP status, or -1 for exceptions and
         * network failures.
         */
        void onError(int code, String msg);
    }

    /**
     * 统一处理 ApiResponse<D> 回调
     */
    public static <D> void enqueue(Call<ApiService.ApiResponse<D>> call, final ApiCallback<D> callback) {
        // Retrofit on Android delivers these callbacks on the main thread, so the ApiCallback
        // methods run there too.
        call.enqueue(new Callback<ApiService.ApiResponse<D>>() {
            @Override
            public void onResponse(Call<ApiService.ApiResponse<D>> call, Response<ApiService.ApiResponse<D>> response) {
                try {
                    String prefix = buildLogPrefix(call);
                    Log.d(TAG, prefix + "onResponse: isSuccessful=" + response.isSuccessful()
                            + ", body=" + (response.body() != null));

                    if (response.isSuccessful() && response.body() != null) {
                        ApiService.ApiResponse<D> raw = response.body();
                        Log.d(TAG, prefix + "Response body code=" + raw.code + ", msg=" + raw.msg);
                        // Only code 0 counts as success; e.g. HTTP 200 with body code 1001 leads
                        // to onError(1001, msg).
                        if (raw.code == 0) {
                            callback.onSuccess(raw.data, raw);
                        } else {
                            // 优先使用服务器返回的 msg；若为空，则退化为 response.message()
                            String msg = (raw.msg != null && !raw.msg.trim().isEmpty())
                                    ? raw.msg
                                    : response.message();
                            Log.w(TAG, prefix + "Business error: code=" + raw.code + ", msg=" + msg);
                            callback.onError(raw.code, msg);
                        }
                    } else {
                        // Reached for non-2xx statuses and also for a 2xx with no body, in which
                        // case onError receives the 2xx status.
                        Log.e(TAG, prefix + "HTTP error or null body: code=" + response.code());
                        // 尝试从 errorBody 中提取服务器返回的 msg 字段
                        String msg = ApiErrorUtils.extractErrorMessage(response);
                        // Covers a null result from extractErrorMessage.
                        if (msg == null || msg.trim().isEmpty()) {
                            msg = response.message();
                        }
                        int httpCode = response.code();
                        callback.onError(httpCode, msg);
                    }
                } catch (Exception e) {
                    // Any exception thrown in the try block, including one thrown by onSuccess or
                    // onError, ends up as onError(-1, ...).
                    Log.e(TAG, buildLogPrefix(call) + "Exception in onResponse", e);
                    callback.onError(-1, "解析响应异常: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(Call<ApiService.ApiResponse<D>> call, Throwable t) {
                Log.e(TAG, buildLogPrefix(call) + "onFailure", t);
                // Timeouts, connection failures and cancellation arrive here; the code -1 keeps
                // them apart from HTTP statuses.
                String msg = (t != null && t.getMessage() != null) ? t.getMessage() : "network error";
                callback.onError(-1, msg);
            }
        });
    }

    /**
     * 构造日志前缀：用于区分是解析问题还是请求问题
     * 示例: [POST http://host/login?x=1] (base=http://host/)
     */
    private static String buildLogPrefix(Call<?> call) {
        // Catches Throwable so that building a log line cannot break response handling.
        try {
            Request req = call != null ? call.request() : null;
            String methodStr = req != null ? req.method() : "?";
            String urlStr = (req != null && req.url() != null) ? req.url().toString() : "unknown_url";
            // Reads the current base, which differs from the base the call was made with if init()
            // has rebuilt Retrofit since.
            String baseAtRuntime = (currentBaseUrl != null) ? currentBaseUrl : "unknown_base";
            return "[" + methodStr + " " + urlStr + "] (base=" + baseAtRuntime + ") ";
        } catch (Throwable ignore) {
            return "[unknown_request] (base=" +
                    ((currentBaseUrl != null) ? currentBaseUrl : "unknown_base") + ") ";
        }
    }

    /**
     * 清除缓存
     */
    public static void clearCache() {
        if (okHttpClient != null) {
            // okHttpClient and retrofit are reset, so the next init() builds a new client whose
            // executor accepts calls again.
            okHttpClient.dispatcher().executorService().shutdown();
            // Idle pooled connections are closed before both references are dropped.
            okHttpClient.connectionPool().evictAll();
            okHttpClient = null;
            retrofit = null;
        }
    }
}
