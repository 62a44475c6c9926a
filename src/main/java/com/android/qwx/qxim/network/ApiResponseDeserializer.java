/*
 * Builds an ApiResponse from a JSON object by copying code, msg, count and page when they are
 * present and not null, then parsing data against the first type argument of the requested type. A
 * null or empty-string data becomes null, and a data value that fails to parse is also set to
 * null, so callers see null data instead of an exception. ApiClient registers it for ApiResponse
 * in the Gson used by Retrofit.
 */
package com.android.qwx.qxim.network;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * ApiResponse 自定义反序列化器
 * 自动处理 data 字段的不同类型
 */
public class ApiResponseDeserializer implements JsonDeserializer<ApiService.ApiResponse<?>> {

    @Override
    public ApiService.ApiResponse<?> deserialize(JsonElement json, Type typeOfT,
                                                JsonDeserializationContext context) throws JsonParseException {
        // Throws IllegalStateException when the body is not a JSON object, e.g. a bare array.
        JsonObject jsonObject = json.getAsJsonObject();
        ApiService.ApiResponse<Object> response = new ApiService.ApiResponse<>();

        // 解析基础字段
        if (jsonObject.has("code") && !jsonObject.get("code").isJsonNull()) {
            // A non-numeric code fails the whole parse, unlike a bad data value, which is caught
            // below.
            response.code = jsonObject.get("code").getAsInt();
        }
        if (jsonObject.has("msg") && !jsonObject.get("msg").isJsonNull()) {
            response.msg = jsonObject.get("msg").getAsString();
        }
        if (jsonObject.has("count") && !jsonObject.get("count").isJsonNull()) {
            response.count = jsonObject.get("count").getAsInt();
        }
        if (jsonObject.has("page") && !jsonObject.get("page").isJsonNull()) {
            response.page = jsonObject.get("page").getAsInt();
        }

        // 解析 data 字段 - 根据实际类型处理
        if (jsonObject.has("data")) {
            JsonElement dataElement = jsonObject.get("data");
            // Checked before typed parsing so that "data": "" yields null instead of failing
            // against an object type; numbers and booleans are not empty strings and go on to
            // parsing.
            if (dataElement.isJsonNull() || (dataElement.isJsonPrimitive() && dataElement.getAsString().isEmpty())) {
                // data 为 null 或空字符串，设置为 null
                response.data = null;
            } else {
                // 根据泛型类型进行反序列化
                Type dataType = getDataType(typeOfT);
                if (dataType != null) {
                    try {
                        // Uses the surrounding context, so adapters registered on the same Gson
                        // apply to the data type.
                        response.data = context.deserialize(dataElement, dataType);
                    } catch (Exception e) {
                        // 如果反序列化失败，设置为 null
                        response.data = null;
                    }
                }
            }
        }

        return response;
    }

    /**
     * 从泛型类型中提取 data 字段的类型
     */
    private Type getDataType(Type typeOfT) {
        // For ApiResponse<User> the result is User; a raw ApiResponse type has no type arguments
        // and falls back to Object, which Gson maps to maps, lists, strings, doubles and booleans.
        if (typeOfT instanceof ParameterizedType) {
            ParameterizedType paramType = (ParameterizedType) typeOfT;
            Type[] typeArguments = paramType.getActualTypeArguments();
            if (typeArguments != null && typeArguments.length > 0) {
                return typeArguments[0];
            }
        }
        // 默认返回 Object 类型
        return Object.class;
    }
}
