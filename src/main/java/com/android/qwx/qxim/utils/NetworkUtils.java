/*
 * Builds Retrofit callbacks for ApiService.ApiResponse envelopes that log each reply, show a toast
 * for each failure and optionally for success, and pass the unwrapped data or an error string to
 * an ApiCallback. A reply counts as success only when the HTTP status is 2xx, the body is non-null
 * and its code is 0. createSimpleCallback and createToastCallback are thin wrappers over
 * createCallback. createObjectCallback repeats the same flow for Object payloads, but it turns
 * transport failures into text through getNetworkErrorMessage.
 */
package com.android.qwx.qxim.utils;

import android.content.Context;
import android.util.Log;

import com.android.qwx.qxim.network.ApiService;
import com.google.gson.JsonSyntaxException;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * 网络工具类
 * 提供网络请求相关工具方法
 */
public class NetworkUtils {
    private static final String TAG = "NetworkUtils";

    /**
     * 创建标准的 API 回调
     *
     * @param context 上下文
     * @param operationName 操作名称（用于日志）
     * @param callback 结果回调
     * @param showSuccessToast 是否显示成功提示
     * @param successMsg 成功提示消息
     * @return 标准的 Callback
     */
    public static <T> Callback<ApiService.ApiResponse<T>> createCallback(
            final Context context,
            final String operationName,
            final ApiCallback<T> callback,
            final boolean showSuccessToast,
            final String successMsg) {

        // Each failure is shown as a toast before onError runs, so onError implementations receive
        // text the user has already seen.
        return new Callback<ApiService.ApiResponse<T>>() {
            @Override
            public void onResponse(Call<ApiService.ApiResponse<T>> call, Response<ApiService.ApiResponse<T>> response) {
                // The envelope code and msg are logged as "null" when there is no body, which
                // Retrofit gives for non-2xx replies because their payload sits in errorBody.
                Log.d(TAG, operationName + "响应: HTTP=" + response.code() +
                      ", body=" + (response.body() != null ? response.body().code : "null") +
                      ", msg=" + (response.body() != null ? response.body().msg : "null"));

                // Success needs all three conditions: a 2xx status, a parsed body and an envelope
                // code of 0. Any other code is a business error that carries the server's msg.
                if (response.isSuccessful() && response.body() != null) {
                    if (response.body().code == 0) {
                        if (showSuccessToast) {
                            // The toast text is the caller's successMsg if given, then the server
                            // msg, then a generic fallback.
                            String msg = successMsg != null ? successMsg :
                                (response.body().msg != null ? response.body().msg : "操作成功");
                            UiToast.showShort(context, msg);
                        }
                        if (callback != null) {
                            // data is handed over exactly as it sits in the envelope, null
                            // included.
                            callback.onSuccess(response.body().data);
                        }
                    } else {
                        String errorMsg = response.body().msg != null ? response.body().msg : "操作失败";
                        UiToast.showShort(context, errorMsg);
                        if (callback != null) {
                            callback.onError(errorMsg);
                        }
                    }
                } else {
                    // A non-2xx status reports only the numeric code, e.g. a 404 gives "HTTP错误:
                    // 404"; the error body is not read.
                    String errorMsg = "HTTP错误: " + response.code();
                    UiToast.showShort(context, errorMsg);
                    if (callback != null) {
                        callback.onError(errorMsg);
                    }
                }
            }

            @Override
            public void onFailure(Call<ApiService.ApiResponse<T>> call, Throwable t) {
                Log.e(TAG, operationName + "网络失败", t);
                // The raw exception message is used here, whereas createObjectCallback maps the
                // exception through getNetworkErrorMessage.
                String errorMsg = "网络错误: " + (t.getMessage() != null ? t.getMessage() : "连接失败");
                UiToast.showShort(context, errorMsg);
                if (callback != null) {
                    callback.onError(errorMsg);
                }
            }
        };
    }

    /**
     * 创建简化的 API 回调（不显示成功提示）
     */
    public static <T> Callback<ApiService.ApiResponse<T>> createSimpleCallback(
            Context context,
            String operationName,
            SimpleApiCallback<T> callback) {
        // Wraps the caller's success callback with an empty onError, because createCallback has
        // already toasted the error; failures reach the user only as that toast.
        return createCallback(context, operationName, new ApiCallback<T>() {
            @Override
            public void onSuccess(T data) {
                if (callback != null) {
                    callback.onSuccess(data);
                }
            }

            @Override
            public void onError(String error) {
                // 错误已经显示过，这里不再重复
            }
        }, false, null);
    }

    /**
     * 创建带成功提示的 API 回调
     */
    public static <T> Callback<ApiService.ApiResponse<T>> createToastCallback(
            Context context,
            String operationName,
            String successMsg) {
        // With a null callback only the log and toasts happen, and no data reaches the caller.
        return createCallback(context, operationName, null, true, successMsg);
    }

    /**
     * 创建用于处理 Object 数据的 API 回调
     */
    public static Callback<ApiService.ApiResponse<Object>> createObjectCallback(
            final Context context,
            final String operationName,
            final ApiCallback<Object> callback,
            final boolean showSuccessToast,
            final String successMsg) {

        // Follows the same flow as createCallback with the data type fixed to Object; only
        // onFailure differs.
        return new Callback<ApiService.ApiResponse<Object>>() {
            @Override
            public void onResponse(Call<ApiService.ApiResponse<Object>> call, Response<ApiService.ApiResponse<Object>> response) {
                Log.d(TAG, operationName + "响应: HTTP=" + response.code() +
                      ", body=" + (response.body() != null ? response.body().code : "null") +
                      ", msg=" + (response.body() != null ? response.body().msg : "null"));

                if (response.isSuccessful() && response.body() != null) {
                    if (response.body().code == 0) {
                        if (showSuccessToast) {
                            String msg = successMsg != null ? successMsg :
                                (response.body().msg != null ? response.body().msg : "操作成功");
                            UiToast.showShort(context, msg);
                        }
                        if (callback != null) {
                            callback.onSuccess(response.body().data);
                        }
                    } else {
                        String errorMsg = response.body().msg != null ? response.body().msg : "操作失败";
                        UiToast.showShort(context, errorMsg);
                        if (callback != null) {
                            callback.onError(errorMsg);
                        }
                    }
                } else {
                    String errorMsg = "HTTP错误: " + response.code();
                    UiToast.showShort(context, errorMsg);
                    if (callback != null) {
                        callback.onError(errorMsg);
                    }
                }
            }

            @Override
            public void onFailure(Call<ApiService.ApiResponse<Object>> call, Throwable t) {
                Log.e(TAG, operationName + "网络失败", t);
                // Example: a SocketTimeoutException gives "网络错误: 连接超时，请重试".
                String errorMsg = "网络错误: " + getNetworkErrorMessage(t);
                UiToast.showShort(context, errorMsg);
                if (callback != null) {
                    callback.onError(errorMsg);
                }
            }
        };
    }

    /**
     * 获取网络错误的用户友好消息
     */
    public static String getNetworkErrorMessage(Throwable t) {
        // None of the five checked types extends another, so the order of the checks does not
        // change the result. Any other throwable falls back to its own message, or a generic text
        // when that is null.
        if (t instanceof UnknownHostException) {
            return "无法连接到服务器，请检查网络";
        } else if (t instanceof SocketTimeoutException) {
            return "连接超时，请重试";
        } else if (t instanceof ConnectException) {
            return "连接失败，请检查网络";
        } else if (t instanceof HttpException) {
            // Only the status code is shown, e.g. 500 gives "服务器错误: 500".
            int code = ((HttpException) t).code();
            return "服务器错误: " + code;
        } else if (t instanceof JsonSyntaxException) {
            return "数据解析错误";
        } else {
            return t.getMessage() != null ? t.getMessage() : "未知错误";
        }
    }

    /**
     * 标准 API 回调接口
     */
    public interface ApiCallback<T> {
        /**
         * Called once per request, with the envelope's data, when the envelope code is 0.
         */
        void onSuccess(T data);
        /**
         * Receives the same text that has already been shown as a toast.
         */
        void onError(String error);
    }

    /**
     * 简化 API 回调接口（只处理成功）
     */
    public interface SimpleApiCallback<T> {
        /**
         * Only success is delivered to this callback; errors reach the user solely as toasts.
         */
        void onSuccess(T data);
    }
}
