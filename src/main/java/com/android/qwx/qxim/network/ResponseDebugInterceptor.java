/*
 * Logs the business result of JSON or text responses without changing them. It peeks at the body,
 * reads a top-level code field, and logs the msg field when code is nonzero. Every path returns
 * the original response, and all read and parse errors are logged and swallowed.
 */
package com.android.qwx.qxim.network;

import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 响应调试拦截器：打印关键字段与异常，帮助排查解析问题
 */
public class ResponseDebugInterceptor implements Interceptor {
    private static final String TAG = "ResponseDebug";

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);
        
        if (response.body() == null) {
            return response;
        }
        
        // 只处理JSON或文本响应
        String contentType = response.header("Content-Type");
        // This is a case-sensitive substring check on the header value.
        if (contentType == null || (!contentType.contains("application/json") && !contentType.contains("text/"))) {
            return response;
        }
        
        try {
            // 读取响应体
            String bodyString = response.peekBody(1024 * 1024).string();
            if (bodyString == null || bodyString.isEmpty()) {
                return response;
            }
            
            // 尝试解析为JSON，检查关键字段
            try {
                // A body whose top level is not an object, such as an array, throws here and is
                // logged as a parse failure.
                JsonObject json = new JsonParser().parse(bodyString).getAsJsonObject();
                if (json.has("code") && !json.get("code").isJsonNull()) {
                    // A code that is not a number leaves this default of 0, so the response counts
                    // as success and its msg is not logged.
                    int code = 0;
                    try {
                        code = json.get("code").getAsInt();
                    } catch (Exception ignored) {}
                    
                    // 记录code字段
                    String urlString = request.url().toString();
                    Log.d(TAG, "API响应: code=" + code + ", url=" + urlString);
                    
                    // 如果code不为0，记录错误信息
                    if (code != 0 && json.has("msg") && !json.get("msg").isJsonNull()) {
                        String msg = json.get("msg").getAsString();
                        Log.w(TAG, "API业务错误: " + msg);
                    }
                }
            } catch (Exception parseEx) {
                Log.e(TAG, "解析响应失败", parseEx);
            }
        } catch (Exception bodyEx) {
            Log.e(TAG, "读取响应失败", bodyEx);
        }
        
        return response;
    }
}
