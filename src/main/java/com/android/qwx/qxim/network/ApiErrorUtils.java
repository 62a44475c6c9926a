/*
 * Pulls a readable error message out of a failed Retrofit response. It tries the error body's
 * top-level msg field first, then an ApiResponse parse, then the HTTP reason phrase, and returns
 * null when none of these yields non-blank text.
 */
package com.android.qwx.qxim.network;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Response;

/**
 * 从 Retrofit Response 的 errorBody (JSON) 中提取 "msg" 字段
 */
public final class ApiErrorUtils {

    private static final Gson gson = new Gson();

    private ApiErrorUtils() {
    }

    public static String extractErrorMessage(Response<?> response) {
        if (response == null) {
            return null;
        }
        try {
            ResponseBody errorBody = response.errorBody();
            if (errorBody != null) {
                // string() reads the whole body and closes it, so the text is not available to any
                // later reader of this response.
                String bodyString = errorBody.string();
                if (bodyString != null && !bodyString.isEmpty()) {
                    // 1) 先尝试直接按 JSON 对象读取 msg 字段
                    try {
                        // Throws for non-JSON text or a JSON array, and getAsString throws for a
                        // msg that is an object or array; any of these sends control to the
                        // fallback below.
                        JsonObject obj = new JsonParser().parse(bodyString).getAsJsonObject();
                        if (obj.has("msg") && !obj.get("msg").isJsonNull()) {
                            String msgStr = obj.get("msg").getAsString();
                            if (msgStr != null && !msgStr.trim().isEmpty()) {
                                return msgStr;
                            }
                        }
                    } catch (Exception e) {
                        // 2) 不是标准 JSON 对象时，按 ApiResponse 结构反序列化，再看 msg
                        try {
                            // This plain Gson has no ApiResponseDeserializer registered, so it
                            // parses the fields reflectively.
                            ApiService.ApiResponse<?> resp = gson.fromJson(bodyString, ApiService.ApiResponse.class);
                            if (resp != null && resp.msg != null && !resp.msg.trim().isEmpty()) {
                                return resp.msg;
                            }
                        } catch (Exception ignore) {
                            // 忽略解析异常，最终会退化为 message
                        }
                    }
                }
            }
        } catch (IOException ignore) {
            // 读取失败时最终退化为 message
        }
        // Reached when the body is absent, blank or unreadable, or has no usable msg; e.g. a 404
        // with an HTML body returns the reason phrase, such as Not Found.
        if (response.message() != null && !response.message().trim().isEmpty()) {
            return response.message();
        }
        return null;
    }
}
