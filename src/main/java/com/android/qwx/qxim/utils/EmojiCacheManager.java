package com.android.qwx.qxim.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.qwx.qxim.network.ApiClient;
import com.android.qwx.qxim.network.ApiService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 表情数据缓存管理器（静态缓存，支持多页面共享）
 * 缓存策略：
 * 1. 内存缓存：快速访问，应用运行期间有效
 * 2. 本地缓存：持久化存储，重启应用后仍有效
 * 3. 缓存过期：30分钟后重新从服务器获取
 */
public class EmojiCacheManager {
    
    private static final String PREF_NAME = "emoji_cache";
    private static final String KEY_EMOJI_LIST = "emoji_list";
    private static final String KEY_CACHE_TIME = "cache_time";
    private static final long CACHE_VALID_TIME = 30 * 60 * 1000; // 30分钟
    
    // 日志标签
    private static final String TAG = "EmojiCacheManager";
    // 静态内存缓存，多页面共享
    private static List<ApiService.EmojiItem> memoryCache = null;
    private static long memoryCacheTime = 0;
    
    private final Context context;
    private final Gson gson = new Gson();
    private final ApiService apiService;
    
    public interface EmojiListCallback {
        void onSuccess(List<ApiService.EmojiItem> emojis);
        void onError(String error);
    }
    
    public EmojiCacheManager(Context context) {
        this.context = context.getApplicationContext();
        this.apiService = ApiClient.createService(ApiService.class);
    }
    
    /**
     * 获取表情列表（优先使用缓存）
     * @param forceRefresh 是否强制刷新
     * @param callback 回调
     */
    public void getEmojiList(boolean forceRefresh, EmojiListCallback callback) {
        // 优先使用内存缓存
        if (!forceRefresh && isMemoryCacheValid()) {
            callback.onSuccess(memoryCache);
            return;
        }
        
        // 尝试使用本地缓存
        if (!forceRefresh) {
            List<ApiService.EmojiItem> localCache = getLocalCache();
            if (localCache != null && !localCache.isEmpty()) {
                // 更新内存缓存
                memoryCache = localCache;
                memoryCacheTime = System.currentTimeMillis();
                callback.onSuccess(localCache);
                
                // 后台异步刷新缓存
                refreshAsync();
                return;
            }
        }
        
        // 从服务器获取
        fetchFromNetwork(callback);
    }
    
    /**
     * 获取缓存的表情列表（同步）
     * @return 缓存的表情列表，如果没有缓存则返回 null
     */
    public List<ApiService.EmojiItem> getCachedEmojiList() {
        if (isMemoryCacheValid()) {
            return memoryCache;
        }
        return getLocalCache();
    }
    
    /**
     * 检查内存缓存是否有效
     */
    private boolean isMemoryCacheValid() {
        return memoryCache != null && !memoryCache.isEmpty() && 
               (System.currentTimeMillis() - memoryCacheTime) < CACHE_VALID_TIME;
    }
    
    /**
     * 获取本地缓存
     */
    private List<ApiService.EmojiItem> getLocalCache() {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            String json = prefs.getString(KEY_EMOJI_LIST, null);
            if (json != null) {
                Type listType = new TypeToken<ArrayList<ApiService.EmojiItem>>(){}.getType();
                return gson.fromJson(json, listType);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * 保存到本地缓存
     */
    private void saveToLocalCache(List<ApiService.EmojiItem> emojis) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            String json = gson.toJson(emojis);
            prefs.edit()
                .putString(KEY_EMOJI_LIST, json)
                .putLong(KEY_CACHE_TIME, System.currentTimeMillis())
                .apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 从网络获取表情列表
     */
    private void fetchFromNetwork(EmojiListCallback callback) {
        ApiService.GetEmojiListRequest request = new ApiService.GetEmojiListRequest();
        request.page = 1;
        request.limit = 60;
        
        apiService.getEmojiList(request).enqueue(new Callback<ApiService.ApiResponse<List<ApiService.EmojiItem>>>() {
            @Override
            public void onResponse(Call<ApiService.ApiResponse<List<ApiService.EmojiItem>>> call, 
                                  Response<ApiService.ApiResponse<List<ApiService.EmojiItem>>> response) {
                
                // 处理响应结果
                List<ApiService.EmojiItem> emojis = null;
                boolean isSuccess = false;
                
                if (response.isSuccessful() && response.body() != null) {
                    ApiService.ApiResponse<List<ApiService.EmojiItem>> body = response.body();
                    if (body.code == 0) {
                        emojis = body.data;
                        isSuccess = true;
                    }
                }
                
                if (isSuccess && emojis != null && !emojis.isEmpty()) {
                    // 成功获取数据，记录日志
                    Log.d(TAG, "获取到表情列表，共 " + emojis.size() + " 个:");
                    for (int i = 0; i < emojis.size(); i++) {
                        ApiService.EmojiItem emoji = emojis.get(i);
                        Log.d(TAG, "  [" + i + "] id=" + emoji.id + ", name=" + emoji.name + ", url=" + emoji.url);
                    }
                    
                    // 保存数据并调用成功回调
                    memoryCache = emojis;
                    memoryCacheTime = System.currentTimeMillis();
                    saveToLocalCache(emojis);
                    callback.onSuccess(emojis);
                } else {
                    // 请求失败或数据为空
                    List<ApiService.EmojiItem> localCache = getLocalCache();
                    if (localCache != null && !localCache.isEmpty()) {
                        // 有本地缓存，使用缓存数据
                        callback.onSuccess(localCache);
                    } else {
                        // 没有本地缓存，回调错误
                        callback.onError("获取表情列表失败");
                    }
                }
            }
            
            @Override
            public void onFailure(Call<ApiService.ApiResponse<List<ApiService.EmojiItem>>> call, Throwable t) {
                // 网络请求失败，尝试使用本地缓存
                List<ApiService.EmojiItem> localCache = getLocalCache();
                if (localCache != null && !localCache.isEmpty()) {
                    // 有本地缓存，使用缓存数据
                    callback.onSuccess(localCache);
                } else {
                    // 没有本地缓存，回调错误
                    callback.onError(t.getMessage());
                }
            }
        });
    }
    
    /**
     * 异步刷新缓存（不阻塞UI）
     */
    public void refreshAsync() {
        ApiService.GetEmojiListRequest request = new ApiService.GetEmojiListRequest();
        request.page = 1;
        request.limit = 60;
        
        apiService.getEmojiList(request).enqueue(new Callback<ApiService.ApiResponse<List<ApiService.EmojiItem>>>() {
            @Override
            public void onResponse(Call<ApiService.ApiResponse<List<ApiService.EmojiItem>>> call, 
                                  Response<ApiService.ApiResponse<List<ApiService.EmojiItem>>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    ApiService.ApiResponse<List<ApiService.EmojiItem>> body = response.body();
                    if (body.code == 0 && body.data != null && !body.data.isEmpty()) {
                        // 更新缓存
                        memoryCache = body.data;
                        memoryCacheTime = System.currentTimeMillis();
                        saveToLocalCache(body.data);
                    }
                }
            }
            
            @Override
            public void onFailure(Call<ApiService.ApiResponse<List<ApiService.EmojiItem>>> call, Throwable t) {
                // 静默失败，不影响用户体验
            }
        });
    }
    
    /**
     * 清除缓存
     */
    public void clearCache() {
        memoryCache = null;
        memoryCacheTime = 0;
        
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        prefs.edit()
            .remove(KEY_EMOJI_LIST)
            .remove(KEY_CACHE_TIME)
            .apply();
    }
}
