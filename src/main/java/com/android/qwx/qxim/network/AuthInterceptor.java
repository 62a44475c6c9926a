/*
 * OkHttp interceptor that adds headers built from values stored in preferences to each outgoing
 * request, sends it on, and clears the stored token when the server answers 401. The token, client
 * ids, language and company id are read again on every call, so a change in preferences applies to
 * the next request without rebuilding the client. Content-Type, clientId and cid are only set for
 * POST, PUT and PATCH. Accept, accept-language and User-Agent are added to every request.
 */
package com.android.qwx.qxim.network;

import android.content.Context;
import android.util.Log;

import com.android.qwx.qxim.data.preferences.AppConfigPreferences;
import com.android.qwx.qxim.data.preferences.UserPreferences;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 认证拦截器
 * 为所有请求自动添加Authorization header和Content-Type
 */
public class AuthInterceptor implements Interceptor {
    /**
     * Used only to read the preference values and to clear the token after a 401.
     */
    private Context context;
    private static final String TAG = "AuthInterceptor";

    public AuthInterceptor(Context context) {
        this.context = context;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request originalRequest = chain.request();
        String token = UserPreferences.getToken(context);
        String clientId = UserPreferences.getClientId(context);
        String cid = UserPreferences.getCid(context);
        String language = UserPreferences.getLanguage(context);
        String companyId = AppConfigPreferences.getCompanyId(context);
        
        Request.Builder requestBuilder = originalRequest.newBuilder();
        
        // 添加Authorization header（如果token存在）
        if (token != null && !token.isEmpty()) {
            // 规范化为 "bearer token"，兼容大小写和已带前缀的情况
            String auth = token.trim();
            // The first seven characters are compared without regard to case, so "Bearer abc" and
            // "BEARER abc" are kept unchanged and "abc" becomes "bearer abc". A token shorter than
            // seven characters never matches and always gets the prefix.
            boolean hasPrefix = auth.regionMatches(true, 0, "bearer ", 0, 7);
            if (!hasPrefix) {
                auth = "bearer " + auth;
            }
            requestBuilder.header("Authorization", auth);

            // 附加一个小写 header
            requestBuilder.header("authorization", auth);
        }
        
        // 根据请求类型自动添加Content-Type
        String method = originalRequest.method().toLowerCase();
        if ("post".equals(method) || "put".equals(method) || "patch".equals(method)) {
            // 对于POST、PUT、PATCH请求，检查是否已有Content-Type
            // 如果请求体是multipart类型，就不要强制设置 application/json
            boolean isMultipart = false;
            try {
                RequestBody rb = originalRequest.body();
                MediaType mt = rb != null ? rb.contentType() : null;
                // For multipart bodies the JSON default is skipped, so their own content type,
                // which carries the boundary, is not replaced. Any failure while reading the type
                // leaves isMultipart false.
                isMultipart = mt != null && "multipart".equalsIgnoreCase(mt.type());
            } catch (Throwable ignored) {}

            if (!isMultipart) {
                // Only the original request's explicit header is checked here, not the body's
                // media type.
                String contentType = originalRequest.header("Content-Type");
                if (contentType == null || contentType.isEmpty()) {
                    requestBuilder.header("Content-Type", "application/json");
                }
            }
            
            // 添加clientId和cid header
            if (clientId != null && !clientId.isEmpty()) {
                // addHeader appends rather than replaces, so a request that already carries
                // clientId or cid ends up with two values for it.
                requestBuilder.addHeader("clientId", clientId);
            }
            if (cid != null && !cid.isEmpty()) {
                requestBuilder.addHeader("cid", cid);
            }
        }
        
        // 添加Accept header和语言header
        requestBuilder.addHeader("Accept", "*/*");
        // When no language is stored the literal "undefined" is sent, so the header is always
        // present.
        requestBuilder.addHeader("accept-language", language != null && !language.isEmpty() ? language : "undefined");
        requestBuilder.addHeader("User-Agent", "QXIM-Android/1.0");
        
        // 添加companyId header（如果已配置）
        if (companyId != null && !companyId.isEmpty()) {
            requestBuilder.addHeader("companyId", companyId);
        }

        Request newRequest = requestBuilder.build();

        // 针对上传头像接口打印关键请求特征（不打印token）
        try {
            String urlStr = newRequest.url() != null ? newRequest.url().toString() : "";
            if (urlStr.contains("common/upload/uploadAvatar")) {
                String authHeader = newRequest.header("Authorization");
                if (authHeader == null) authHeader = newRequest.header("authorization");
                // The log shows only whether an Authorization header exists; its value is replaced
                // by a placeholder.
                String preview = authHeader == null ? "null" : "<redacted>";
                RequestBody b = newRequest.body();
                String ct = (b != null && b.contentType() != null) ? b.contentType().toString() : "null";
                Log.i(TAG, "uploadAvatar request: contentType=" + ct + ", Authorization~=" + preview);
            }
        } catch (Throwable ignored) {}

        Response resp = chain.proceed(newRequest);

        // 401时清除token
        if (resp.code() == 401) {
            // The 401 response is still returned to the caller. Clearing the token affects only
            // later requests, which then go out without an Authorization header.
            UserPreferences.clearToken(context);
        }

        return resp;
    }
}
