package com.android.qwx.qxim.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.qwx.qxim.network.ApiClient;
import com.android.qwx.qxim.network.ApiService;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 好友申请管理器
 * 管理好友申请的未读数量，支持本地缓存和实时更新
 */
public class FriendApplyManager {
    // 日志标签
    private static final String TAG = "FriendApplyManager";

    private static final String PREF_NAME = "friend_apply_cache";
    private static final String KEY_UNREAD_COUNT = "unread_count";
    
    // 静态缓存，实现多页面共享
    private static int unreadCount = 0;
    
    private final Context context;
    private final ApiService apiService;
    
    public interface CountCallback {
        void onSuccess(int count);
        void onError(String error);
    }
    
    public FriendApplyManager(Context context) {
        this.context = context.getApplicationContext();
        this.apiService = ApiClient.createService(ApiService.class);
    }
    
    /**
     * 获取未读数量（静态方法，供其他地方访问）
     */
    public static int getUnreadCount() {
        Log.d(TAG, "getUnreadCount: 返回unreadCount=" + unreadCount);
        return unreadCount;
    }
    
    /**
     * 设置未读数量
     */
    public static void setUnreadCount(int count) {
        unreadCount = count;
    }
    
    /**
     * 检查是否有未读
     */
    public boolean hasUnreadApply() {
        return unreadCount > 0;
    }
    
    /**
     * 从服务器刷新未读数量
     */
    public void refreshUnreadCount(RefreshCallback callback) {
        Log.d(TAG, "refreshUnreadCount: 开始获取未读数量");
        apiService.getContacts().enqueue(new Callback<ApiService.ApiResponse<List<ApiService.UserItem>>>() {
            @Override
            public void onResponse(Call<ApiService.ApiResponse<List<ApiService.UserItem>>> call, 
                                 Response<ApiService.ApiResponse<List<ApiService.UserItem>>> response) {
                Log.d(TAG, "onResponse: isSuccessful=" + response.isSuccessful() + ", body=" + (response.body() != null));
                if (response.isSuccessful() && response.body() != null) {
                    // 好友申请未处理数量：来自根字段 count
                    int friendCount = response.body().count;
                    Log.d(TAG, "好友申请count=" + friendCount);
                    
                    // 计算消息未读数量：各联系人 unread 之和
                    java.util.List<ApiService.UserItem> contacts = response.body().data;
                    int messageUnread = 0;
                    if (contacts != null) {
                        for (ApiService.UserItem contact : contacts) {
                            if (contact.unread != null && contact.unread > 0) {
                                messageUnread += contact.unread;
                            }
                        }
                    }
                    Log.d(TAG, "消息未读数=" + messageUnread);
                    
                    // 更新静态缓存为好友申请未处理数量
                    unreadCount = friendCount;
                    // 保存到本地缓存
                    saveToLocal(friendCount);
                    // 回调好友申请数量与消息未读数量
                    callback.onSuccess(friendCount, messageUnread);
                } else {
                    // 失败时使用本地缓存
                    Log.w(TAG, "API调用失败");
                    unreadCount = getLocalCount();
                    callback.onSuccess(unreadCount, 0);
                }
            }
            
            @Override
            public void onFailure(Call<ApiService.ApiResponse<List<ApiService.UserItem>>> call, Throwable t) {
                Log.e(TAG, "网络请求失败: " + t.getMessage());
                // 失败时使用本地缓存
                unreadCount = getLocalCount();
                callback.onSuccess(unreadCount, 0);
            }
        });
    }
    
    /**
     * 减少未读数量（处理申请后调用）
     */
    public static void decreaseUnreadCount() {
        if (unreadCount > 0) {
            unreadCount--;
        }
    }
    
    /**
     * 处理申请后的更新
     */
    public static void onApplyProcessed() {
        if (unreadCount > 0) {
            unreadCount--;
        }
    }
    
    /**
     * 保存到本地
     */
    private void saveToLocal(int count) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            prefs.edit().putInt(KEY_UNREAD_COUNT, count).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 从本地获取
     */
    public int getLocalCount() {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            int count = prefs.getInt(KEY_UNREAD_COUNT, 0);
            Log.d(TAG, "getLocalCount: 返回" + count);
            return count;
        } catch (Exception e) {
            Log.e(TAG, "getLocalCount异常: " + e.getMessage());
            return 0;
        }
    }
    
    /**
     * 从本地加载到静态缓存
     */
    public static void loadLocalCount(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            unreadCount = prefs.getInt(KEY_UNREAD_COUNT, 0);
            Log.d(TAG, "loadLocalCount: 加载unreadCount=" + unreadCount);
        } catch (Exception e) {
            Log.e(TAG, "loadLocalCount异常: " + e.getMessage());
            unreadCount = 0;
        }
    }
    
    /**
     * 刷新回调接口
     */
    public interface RefreshCallback {
        void onSuccess(int friendCount, int messageUnread);
    }
}
