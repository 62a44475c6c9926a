/*
 * Checks a server for a newer build of the running app. When the server's version code is higher,
 * it offers the build in a dialog, downloads the package through DownloadManager, shows its own
 * progress notification and launches the system installer. One lazily created instance holds the
 * application context, the update info from the last check that found a newer build, the download
 * id, and an isDownloading flag shared by a broadcast receiver and a background polling thread.
 * Whichever of those two sees completion first wins finishDownloading and goes on to installApk.
 * Installation checks the unknown-sources permission, waits for the user to grant it if needed,
 * and verifies package name and signing certificates before starting the installer. Callers start
 * with checkUpdate, and cleanup releases the receiver, permission polls and notification.
 */
package com.android.qwx.qxim.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.android.qwx.qxim.network.ApiClient;
import com.android.qwx.qxim.network.ApiService;

import java.io.File;
import java.util.Arrays;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * ========== 应用更新管理器 ==========
 * 功能：处理应用版本检查、更新对话框显示、APK下载、下载进度通知
 * 
 * 使用方式：
 * 1. UpdateManager.getInstance(context).checkUpdate(activity, false); // 静默检查更新
 * 2. UpdateManager.getInstance(context).checkUpdate(activity, true); // 手动检查更新（显示无更新提示）
 */
public class UpdateManager {
    private static final String TAG = "UpdateManager";
    /**
     * The channel id and the notification id pair every notify and cancel call below, so the
     * progress notification is replaced in place instead of stacking up.
     */
    private static final String CHANNEL_ID = "update_channel";
    private static final int NOTIFICATION_ID = 1001;

    /**
     * Set once by getInstance; the first caller's context decides which application context every
     * later call uses.
     */
    private static UpdateManager instance;
    /**
     * Only ever assigned the application context in the constructor, so it outlives any Activity;
     * dialogs and Activity toasts use the Activity passed to checkUpdate instead.
     */
    private Context context;
    private ApiService apiService;
    private DownloadManager downloadManager;
    private NotificationManager notificationManager;

    // 下载相关
    private long downloadId = -1;
    /**
     * Runtime receiver for download-complete broadcasts, registered in registerDownloadReceiver
     * and unregistered there or in cleanup. The downloadId above starts at -1, meaning no
     * download, and every consumer treats ids of zero or below as invalid.
     */
    private BroadcastReceiver downloadReceiver;
    /**
     * Assigned only when a check finds a higher server version code and never cleared here; the
     * dialog, the download file name and the notification text all read it.
     */
    private ApiService.UpdateInfo updateInfo;
    /**
     * Built fresh by showProgressNotification and set to null by dismissProgressNotification;
     * updateProgress does nothing while it is null.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Both handlers run on the main looper. Progress and dismissal runnables share this one, so
     * they execute in the order they were posted.
     */
    private Handler progressHandler; // 用于更新进度的Handler

    // 下载状态跟踪
    private boolean isDownloading = false;

    /**
     * System services come from the caller's context, but only the application context is kept.
     * The notification manager must be assigned before createNotificationChannel runs, because
     * that method uses it. permissionCheckHandler is a field declared further down.
     */
    private UpdateManager(Context context) {
        this.context = context.getApplicationContext();
        this.apiService = ApiClient.createService(ApiService.class);
        this.downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        this.progressHandler = new Handler(Looper.getMainLooper());
        this.permissionCheckHandler = new Handler(Looper.getMainLooper());
        createNotificationChannel();
    }

    /**
     * 获取单例实例
     */
    public static UpdateManager getInstance(Context context) {
        // Double-checked locking: the outer test skips the lock once the instance exists, and the
        // inner test stops two threads that both saw null from building two managers. A later call
        // with a different context still gets the first instance.
        if (instance == null) {
            synchronized (UpdateManager.class) {
                if (instance == null) {
                    instance = new UpdateManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * 检查更新（需要Activity上下文）
     * 
     * @param activity 当前Activity（用于显示Dialog）
     * @param showNoUpdateToast 是否在无更新时显示Toast提示
     */
    public void checkUpdate(Activity activity, boolean showNoUpdateToast) {
        // Sends the local version name and code to the server and acts on the asynchronous reply.
        // A newer build is offered only when HTTP succeeds, the body is present, its code is 0,
        // data is non-null and the server's version code is strictly greater. For example, local
        // 12 against server 13 opens the dialog, while 13 against 13 reports up to date. Failure
        // paths only log unless showNoUpdateToast is true and an Activity was given, in which case
        // a toast runs on that Activity's UI thread.
        try {
            String versionName = getCurrentVersionName();
            // Read once here and captured by the callback, so the comparison uses the version that
            // was sent with the request.
            int versionCode = getCurrentVersionCode();
            
            Log.d(TAG, "当前版本: " + versionName + " (" + versionCode + ")");
            
            ApiService.CheckUpdateRequest request = new ApiService.CheckUpdateRequest(versionName, versionCode);
            apiService.checkUpdate(request).enqueue(new Callback<ApiService.ApiResponse<ApiService.UpdateInfo>>() {
                @Override
                public void onResponse(Call<ApiService.ApiResponse<ApiService.UpdateInfo>> call, 
                                     Response<ApiService.ApiResponse<ApiService.UpdateInfo>> response) {
                    Log.d(TAG, "版本检查响应: " + response.code());
                    
                    if (response.body() != null) {
                        Log.d(TAG, "响应数据: code=" + response.body().code + ", msg=" + response.body().msg);
                    }
                    
                    // HTTP请求成功且code为0表示请求成功，再比较版本号
                    if (response.isSuccessful() && response.body() != null && 
                        response.body().code == 0) {
                        
                        ApiService.UpdateInfo info = response.body().data;
                        if (info != null) {
                            Log.d(TAG, "服务器版本: " + info.versionName + " (" + info.versionCode + ")");
                            
                            // Strict comparison: an equal or lower server code counts as up to
                            // date, so a lower server version is never offered.
                            if (info.versionCode > versionCode) {
                                Log.d(TAG, "发现新版本，需要更新");
                                // Stored on the manager before the dialog is shown, so that
                                // startDownload, which the dialog button calls later, reads the
                                // same info.
                                UpdateManager.this.updateInfo = info;
                                showUpdateDialog(activity);
                            } else {
                                Log.d(TAG, "当前已是最新版本");
                                if (showNoUpdateToast && activity != null) {
                                    activity.runOnUiThread(() -> 
                                        UiToast.showShort(activity, "当前已是最新版本"));
                                }
                            }
                        } else {
                            Log.w(TAG, "版本检查响应数据为空");
                            if (showNoUpdateToast && activity != null) {
                                activity.runOnUiThread(() -> 
                                    UiToast.showShort(activity, "版本检查失败"));
                            }
                        }
                    } else {
                        // Uses the server's msg when present and a generic failure text otherwise.
                        // This branch also covers non-2xx responses, where Retrofit's body() is
                        // null.
                        String msg = (response.body() != null && response.body().msg != null) 
                            ? response.body().msg : "版本检查失败";
                        Log.w(TAG, "版本检查失败: " + msg);
                        if (showNoUpdateToast && activity != null) {
                            activity.runOnUiThread(() -> UiToast.showShort(activity, msg));
                        }
                    }
                }

                @Override
                public void onFailure(Call<ApiService.ApiResponse<ApiService.UpdateInfo>> call, Throwable t) {
                    // Reached when no HTTP response was obtained at all, for example on
                    // connectivity errors or timeouts.
                    Log.e(TAG, "版本检查网络请求失败", t);
                    if (showNoUpdateToast && activity != null) {
                        activity.runOnUiThread(() -> 
                            UiToast.showShort(activity, "网络连接失败，请检查网络设置"));
                    }
                }
            });
        } catch (Exception e) {
            // Catches failures while reading package info or while building and enqueueing the
            // call. The callback runs later, so exceptions inside it are not caught here.
            Log.e(TAG, "版本检查异常", e);
            if (showNoUpdateToast && activity != null) {
                activity.runOnUiThread(() -> 
                    UiToast.showShort(activity, "版本检查异常"));
            }
        }
    }

    /**
     * 检查更新（使用当前Activity上下文）
     * 
     * @param showNoUpdateToast 是否显示无更新提示
     */
    public void checkUpdate(boolean showNoUpdateToast) {
        // 尝试获取当前Activity
        Activity currentActivity = getCurrentActivity();
        // Delegates with whatever getCurrentActivity returns. When that is null the check still
        // runs and updateInfo is still stored, but no toast is shown and showUpdateDialog returns
        // without a dialog.
        checkUpdate(currentActivity, showNoUpdateToast);
    }

    /**
     * 显示更新对话框
     */
    private void showUpdateDialog(Activity activity) {
        // Needs updateInfo to have been set by checkUpdate. The Activity is checked before posting
        // to its UI thread, so an Activity that is finishing or destroyed gets no dialog;
        // otherwise the dialog is built and shown on that UI thread.
        if (updateInfo == null) {
            return;
        }

        try {
            // 检查Activity是否可用
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                Log.w(TAG, "无法获取当前活动的Activity，无法显示更新对话框");
                return;
            }
            
            activity.runOnUiThread(() -> {
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle("发现新版本");
                    
                    StringBuilder message = new StringBuilder();
                    message.append("新版本: ").append(updateInfo.versionName).append("\n");
                    // Shows the installed version name, read at this moment, next to the server's
                    // name. The release notes prefer versiondesc and fall back to updateLog; the
                    // section is left out when both are null or empty.
                    message.append("当前版本: ").append(getCurrentVersionName());
                    
                    // 优先使用versiondesc字段，如果没有则使用updateLog字段
                    if (updateInfo.versiondesc != null && !updateInfo.versiondesc.isEmpty()) {
                        message.append("\n\n更新内容:\n").append(updateInfo.versiondesc);
                    } else if (updateInfo.updateLog != null && !updateInfo.updateLog.isEmpty()) {
                        message.append("\n\n更新日志:\n").append(updateInfo.updateLog);
                    }
                    builder.setMessage(message.toString());
                    
                    // Both buttons dismiss the dialog first. The positive button then starts the
                    // download, which works through the application context and no longer needs
                    // this Activity.
                    builder.setPositiveButton("立即更新", (dialog, which) -> {
                        dialog.dismiss();
                        startDownload();
                    });
                    
                    // For a forced update there is no negative button, and setCancelable(false)
                    // blocks back presses and outside taps, so the update button is the only way
                    // out of the dialog.
                    if (!updateInfo.forceUpdate) {
                        builder.setNegativeButton("稍后提醒", (dialog, which) -> {
                            dialog.dismiss();
                        });
                    }
                    
                    builder.setCancelable(!updateInfo.forceUpdate);
                    builder.create().show();
                } catch (Exception e) {
                    // If building or showing the dialog throws, a long toast still tells the user
                    // the new version name.
                    Log.e(TAG, "显示更新对话框失败", e);
                    // 降级方案：显示Toast提示
                    UiToast.showLong(activity, "检测到新版本: " + updateInfo.versionName);
                }
            });
        } catch (Exception e) {
            // Covers failures in the availability checks or in posting to the UI thread, where the
            // dialog runnable never started.
            Log.e(TAG, "创建更新对话框失败", e);
            // 降级方案：显示Toast提示
            if (activity != null) {
                activity.runOnUiThread(() -> 
                    UiToast.showLong(activity, "检测到新版本，但无法显示更新界面"));
            }
        }
    }

    /**
     * 获取当前Activity
     */
    private Activity getCurrentActivity() {
        // 尝试从Context获取Activity
        if (context instanceof Activity) {
            // Returns the stored context only when it is itself an Activity, otherwise null, which
            // checkUpdate passes on and showUpdateDialog handles.
            return (Activity) context;
        }
        
        // 返回null由调用方处理
        return null;
    }

    /**
     * 创建通知渠道（Android 8.0+）
     */
    private void createNotificationChannel() {
        // IMPORTANCE_LOW with vibration and sound turned off keeps the frequent progress updates
        // silent. Creating a channel whose id already exists does not reset the user's settings
        // for that channel.
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            "应用更新",
            NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("用于显示应用更新下载进度");
        channel.enableVibration(false);  // 关闭震动，避免频繁打扰用户
        channel.setSound(null, null);  // 关闭声音
        notificationManager.createNotificationChannel(channel);
        Log.d(TAG, "通知渠道已创建");
    }

    /**
     * 显示下载进度通知
     */
    private void showProgressNotification() {
        try {
            // Starts at 0 of 100, determinate, and ongoing, so the user cannot swipe it away
            // during the download. dismissProgressNotification is the only method here that
            // cancels it.
            notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)  // 使用系统下载图标
                .setContentTitle("言栈更新")
                .setContentText("正在下载 v" + updateInfo.versionName)
                .setProgress(100, 0, false)
                .setOngoing(true)  // 设置为持续通知，不能被用户滑动删除
                .setAutoCancel(false)  // 设置为不可自动取消
                .setPriority(NotificationCompat.PRIORITY_LOW);
            
            // The first notify shows the version text; updateProgress(0) then queues a second
            // update that replaces it with a 0% progress text.
            notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
            updateProgress(0);
        } catch (Exception e) {
            Log.e(TAG, "显示进度通知失败", e);
        }
    }

    /**
     * 更新下载进度
     */
    private void updateProgress(int progress) {
        // Callable from any thread, including the monitoring thread. The null check runs on the
        // caller's thread, and the builder is changed and re-posted on the main looper. progress
        // is a percentage; for 42 the bar is set to 42 of 100 and the text shows 42%.
        if (notificationBuilder == null) {
            return;
        }
        
        // 确保在主线程中更新UI
        progressHandler.post(() -> {
            try {
                notificationBuilder.setProgress(100, progress, false)
                    .setContentText("下载进度: " + progress + "%");
                
                if (notificationManager != null) {
                    notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
                }
            } catch (Exception e) {
                Log.e(TAG, "更新进度失败", e);
            }
        });
    }

    /**
     * 关闭进度通知
     */
    private void dismissProgressNotification() {
        // Posted to the same main-looper handler as the progress updates, so any updates already
        // queued run before the cancel. Setting the builder to null makes later updateProgress
        // calls return early.
        progressHandler.post(() -> {
            try {
                notificationManager.cancel(NOTIFICATION_ID);
                notificationBuilder = null;
                Log.d(TAG, "进度通知已关闭");
            } catch (Exception e) {
                Log.e(TAG, "关闭进度通知失败", e);
            }
        });
    }

    /**
     * 启动进度监控线程，主动查询下载进度作为广播的备份方案
     */
    private void startProgressMonitoring() {
        // Polls DownloadManager on a new background thread, sleeping 500 ms between passes while
        // isDownloading is true. It pushes percentage changes to the notification and acts on
        // success, failure and long PENDING states. The loop also ends on an invalid id, on
        // interruption, or when the broadcast receiver or cleanup clears isDownloading. Other
        // exceptions are logged and polling goes on.
        Log.d(TAG, "启动进度监控线程...");
        
        new Thread(() -> {
            // lastProgress uses -1 for nothing shown yet and -2 for indeterminate mode already
            // shown. Real percentages run from 0 to 100, so neither marker can be mistaken for
            // one.
            int lastProgress = -1;
            boolean monitoring = true;
            // monitoringCount counts every pass since the thread started, not only PENDING passes,
            // so the PENDING thresholds below measure time since monitoring began. At 500 ms per
            // pass, 60 passes is about 30 s and 120 about 60 s.
            int monitoringCount = 0;
            boolean pendingWarned = false;
            
            Log.d(TAG, "进度监控线程已启动，downloadId=" + downloadId + ", isDownloading=" + isDownloading);
            
            // The shared flag is re-read on every pass, which is how finishDownloading, a failure
            // or cleanup on another thread stops this loop.
            while (monitoring && isDownloading) {
                monitoringCount++;
                try {
                    Log.d(TAG, "进度监控循环 #" + monitoringCount + ", downloadId=" + downloadId);
                    
                    // 查询下载进度
                    DownloadManager.Query query = new DownloadManager.Query();
                    // Filters by the stored id. If that id is -1 or no longer exists, the cursor
                    // has no row and the else branch below runs.
                    query.setFilterById(downloadId);
                    Cursor cursor = downloadManager.query(query);
                    
                    Log.d(TAG, "查询结果: cursor=" + cursor + ", count=" + (cursor != null ? cursor.getCount() : 0));
                    
                    if (cursor != null && cursor.moveToFirst()) {
                        // 获取字段索引
                        int bytesDownloadedIndex = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                        int totalBytesIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                        int statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        int reasonIndex = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
                        int uriIndex = cursor.getColumnIndex(DownloadManager.COLUMN_URI);
                        
                        Log.d(TAG, "字段索引 - bytes: " + bytesDownloadedIndex + ", total: " + totalBytesIndex + ", status: " + statusIndex + ", reason: " + reasonIndex + ", uri: " + uriIndex);
                        
                        // Downloaded bytes, total size and status are required. Without them
                        // nothing is computed for this pass, but the cursor is still closed and
                        // polling continues.
                        if (bytesDownloadedIndex >= 0 && totalBytesIndex >= 0 && statusIndex >= 0) {
                            long bytesDownloaded = cursor.getLong(bytesDownloadedIndex);
                            long totalSize = cursor.getLong(totalBytesIndex);
                            int status = cursor.getInt(statusIndex);
                            if (uriIndex >= 0) {
                                cursor.getString(uriIndex);
                            }
                            
                            Log.d(TAG, "下载状态: " + status + ", 已下载: " + formatBytes(bytesDownloaded) + ", 总大小: " + formatBytes(totalSize));
                            
                            // 更新通知（如果需要）
                            if (totalSize > 0) {
                                // The multiplication is done in long before dividing, so large
                                // files do not overflow. For example, 3,145,728 of 10,485,760
                                // bytes gives 314,572,800 / 10,485,760 = 30. Only a value that
                                // differs from the last one triggers an update, so the
                                // notification changes once per distinct percentage.
                                int progress = (int) ((bytesDownloaded * 100) / totalSize);
                                Log.d(TAG, "计算进度: " + progress + "%, lastProgress=" + lastProgress);
                                
                                if (progress != lastProgress) {
                                    Log.d(TAG, "进度发生变化，开始更新通知: " + lastProgress + "% -> " + progress + "%");
                                    updateProgress(progress);
                                    lastProgress = progress;
                                    Log.d(TAG, "进度通知更新完成: " + progress + "% (" + 
                                          formatBytes(bytesDownloaded) + "/" + formatBytes(totalSize) + ")");
                                } else {
                                    Log.d(TAG, "进度未变化，跳过更新: " + progress + "%");
                                }
                            } else {
                                // 如果总大小未知，显示不确定进度
                                if (bytesDownloaded > 0) {
                                    // DownloadManager reports a total size of -1 until the length
                                    // is known. With bytes already arriving, the notification
                                    // switches to an indeterminate bar that shows the byte count
                                    // instead.
                                    Log.d(TAG, "文件大小未知，已下载: " + formatBytes(bytesDownloaded) + " bytes");
                                    
                                    // 避免重复更新，只在第一次切换时更新
                                    if (lastProgress != -2) {
                                        Log.d(TAG, "切换到不确定进度模式");
                                        // bytesDownloaded is fixed for this pass, so the text
                                        // shows the count from the pass that switched modes and is
                                        // not refreshed while the size stays unknown.
                                        progressHandler.post(() -> {
                                            try {
                                                if (notificationBuilder != null) {
                                                    // 注意：不确定进度模式下，setProgress(0, 0, true) 表示不确定
                                                    notificationBuilder.setProgress(0, 0, true)
                                                        .setContentText("正在下载... (" + formatBytes(bytesDownloaded) + ")");
                                                    notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
                                                    Log.d(TAG, "不确定进度通知已更新");
                                                } else {
                                                    Log.w(TAG, "notificationBuilder为null，无法更新不确定进度");
                                                }
                                            } catch (Exception e) {
                                                Log.e(TAG, "更新不确定进度失败", e);
                                            }
                                        });
                                        lastProgress = -2; // 标记为已显示不确定进度
                                    }
                                } else {
                                    Log.d(TAG, "尚未开始下载或无进度数据");
                                }
                            }
                            
                            // DownloadManager的下载状态值
                            switch (status) {
                                // This completion path races with the broadcast receiver.
                                // finishDownloading lets only the first one proceed, so installApk
                                // is reached once; if the receiver already won, this thread just
                                // stops.
                                case 8: // STATUS_SUCCESSFUL
                                    Log.d(TAG, "\n*** 在进度监控中检测到下载完成 ***");
                                    Log.d(TAG, "下载ID: " + downloadId);
                                    Log.d(TAG, "文件大小: " + formatBytes(bytesDownloaded) + "/" + formatBytes(totalSize));
                                    if (!finishDownloading()) {
                                        monitoring = false;
                                        break;
                                    }
                                    // Shows 100%, then after 500 ms on the main looper removes the
                                    // notification and starts installation, leaving the full bar
                                    // visible briefly.
                                    updateProgress(100);
                                    progressHandler.postDelayed(() -> {
                                        Log.d(TAG, "进度监控检测到完成，准备安装...");
                                        dismissProgressNotification();
                                        UiToast.showShort(context, "进度监控检测到下载完成，正在准备安装...");
                                        // 直接尝试安装
                                        Log.d(TAG, "进度监控中调用installApk()");
                                        installApk();
                                    }, 500);
                                    monitoring = false;
                                    break;
                                    
                                case 4: // STATUS_PAUSED
                                    // Paused and running passes only log; the progress update
                                    // above has already run, and polling continues.
                                    Log.w(TAG, "下载已暂停");
                                    break;
                                    
                                case 2: // STATUS_RUNNING
                                    Log.d(TAG, "下载进行中... (RUNNING)");
                                    break;
                                    
                                // Clears isDownloading directly, so a later completion broadcast
                                // for this id fails finishDownloading and does not try to install.
                                // The reason code is -1 when the column is missing and is shown in
                                // the toast.
                                case 16: // STATUS_FAILED
                                    int reason = -1;
                                    if (reasonIndex >= 0) {
                                        reason = cursor.getInt(reasonIndex);
                                    }
                                    Log.e(TAG, "\n*** 检测到下载失败 ***");
                                    Log.e(TAG, "状态: " + status + ", 原因: " + reason);
                                    Log.e(TAG, "停止进度监控");
                                    isDownloading = false;
                                    monitoring = false;
                                    dismissProgressNotification();
                                    // Copied into a final local because the lambda cannot capture
                                    // reason, which is reassigned above.
                                    final int finalReason = reason;
                                    progressHandler.post(() -> {
                                        UiToast.showLong(context, "下载失败，请检查网络后重试 (原因:" + finalReason + ")");
                                    });
                                    break;
                                    
                                case 1:  // STATUS_PENDING
                                    Log.d(TAG, "下载挂起中... (PENDING)");
                                    // 可能需要检查网络连接
                                    if (monitoringCount > 60 && !pendingWarned) { // 超过30秒还在PENDING状态
                                        Log.w(TAG, "警告：下载任务一直处于PENDING状态，可能存在问题");
                                        pendingWarned = true;
                                        progressHandler.post(() -> {
                                            UiToast.showLong(context, "下载任务等待时间过长，请检查网络和存储权限");
                                        });
                                    }
                                    // 如果超过60秒还在PENDING状态，强制停止监控
                                    if (monitoringCount > 120) { // 超过60秒
                                        // After 120 passes, about 60 s, still PENDING, monitoring
                                        // gives up: the flag is cleared, the notification removed
                                        // and a timeout toast shown.
                                        Log.e(TAG, "下载任务超时，强制停止监控");
                                        isDownloading = false;
                                        monitoring = false;
                                        dismissProgressNotification();
                                        progressHandler.post(() -> {
                                            UiToast.showLong(context, "下载超时，请重试");
                                        });
                                    }
                                    break;
                                    
                                default:
                                    Log.d(TAG, "未知下载状态: " + status);
                                    break;
                            }
                        } else {
                            Log.e(TAG, "无法获取关键字段索引，无法监控进度！");
                            Log.d(TAG, "可用列: " + Arrays.toString(cursor.getColumnNames()));
                        }
                        // Closes the cursor for the path where a row was found; the else branch
                        // closes its own.
                        cursor.close();
                    } else {
                        // cursor为null或无法移动到第一行
                        Log.e(TAG, "无法查询下载进度，cursor=" + cursor + ", downloadId=" + downloadId);
                        
                        // 尝试查询所有下载，看是否有其他下载项
                        if (downloadId > 0) {
                            // With a positive id but no matching row, every DownloadManager entry
                            // is logged for diagnosis and polling continues. With an id of zero or
                            // below, no row can match, so the flag is cleared and monitoring
                            // stops.
                            Log.d(TAG, "尝试查询所有下载项目...");
                            DownloadManager.Query allQuery = new DownloadManager.Query();
                            Cursor allCursor = downloadManager.query(allQuery);
                            if (allCursor != null) {
                                Log.d(TAG, "总下载项目数: " + allCursor.getCount());
                                while (allCursor.moveToNext()) {
                                    // These column indexes are not checked; a missing column makes
                                    // the read throw, and the exception is logged by the generic
                                    // catch below.
                                    long id = allCursor.getLong(allCursor.getColumnIndex(DownloadManager.COLUMN_ID));
                                    int status = allCursor.getInt(allCursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                                    Log.d(TAG, "发现下载项: ID=" + id + ", Status=" + status);
                                }
                                allCursor.close();
                            }
                        } else {
                            Log.e(TAG, "无效的下载ID: " + downloadId + "，停止监控");
                            isDownloading = false;
                            monitoring = false;
                        }
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    
                    // 每500ms查询一次
                    Log.d(TAG, "进度监控循环 #" + monitoringCount + " 完成，等待500ms...");
                    // The sleep sets the polling rate at about two passes per second; an interrupt
                    // during it ends the loop through the catch below.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    Log.d(TAG, "进度监控线程被中断");
                    monitoring = false;
                } catch (Exception e) {
                    Log.e(TAG, "监控下载进度时发生异常 (循环 #" + monitoringCount + ")", e);
                }
            }
            
            Log.d(TAG, "进度监控线程结束，总循环次数: " + monitoringCount);
        }).start();
    }

    /**
     * 结束下载状态，仅第一个调用者返回true
     */
    private synchronized boolean finishDownloading() {
        // Atomic test-and-clear of isDownloading under the instance lock. The broadcast receiver
        // and the monitoring thread both call it on completion, and only the first sees true and
        // goes on to install. Direct writes to the flag elsewhere, on failure or cleanup, make
        // later calls return false.
        boolean wasDownloading = isDownloading;
        isDownloading = false;
        return wasDownloading;
    }

    /**
     * 格式化字节大小显示
     */
    private String formatBytes(long bytes) {
        // Uses 1024-based units with one decimal: 1023 gives 1023 B, 1536 gives 1.5 KB and
        // 5,242,880 gives 5.0 MB. String.format uses the default locale, so the decimal separator
        // may be a comma.
        if (bytes < 1024) {
            return bytes + " B";
        } else if (bytes < 1024 * 1024) {
            return String.format("%.1f KB", bytes / 1024.0);
        } else {
            return String.format("%.1f MB", bytes / (1024.0 * 1024));
        }
    }

    /**
     * 开始下载APK
     */
    private void startDownload() {
        // Called from the dialog's update button. A missing or empty URL and an already running
        // download both stop here, so a second request does not enqueue another download while one
        // is tracked. The storage permission result is only logged, and the download goes ahead
        // either way.
        if (updateInfo == null || updateInfo.downurl == null || updateInfo.downurl.isEmpty()) {
            UiToast.showShort(context, "下载地址无效");
            return;
        }
        
        // 防止重复下载
        if (isDownloading) {
            Log.w(TAG, "已有下载任务正在进行中");
            return;
        }
        
        try {
            Log.d(TAG, "开始下载更新: " + updateInfo.downurl);
            
            // 检查存储权限
            if (context.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) 
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                Log.w(TAG, "缺少存储权限，可能影响下载");
            }
            
            continueDownload();
            
        } catch (Exception e) {
            Log.e(TAG, "启动下载失败", e);
            isDownloading = false;
            dismissProgressNotification();
            UiToast.showLong(context, "下载启动失败: " + e.getMessage());
        }
    }

    /**
     * 继续下载流程
     */
    private void continueDownload() {
        // Checks connectivity, shows the progress notification, builds and enqueues the
        // DownloadManager request, then starts both completion paths: the broadcast receiver and
        // the polling thread. Any exception clears the flag, removes the notification and reports
        // the message in a toast.
        try {
            Log.d(TAG, "开始下载更新: " + updateInfo.downurl);
            
            // 检查网络状态
            ConnectivityManager cm = (ConnectivityManager) 
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Without a connected active network the method returns before the notification is
            // shown or isDownloading is set, so a later attempt is not blocked by the duplicate
            // check in startDownload.
            if (cm != null) {
                NetworkInfo ni = cm.getActiveNetworkInfo();
                if (ni == null || !ni.isConnected()) {
                    UiToast.showShort(context, "网络连接异常，请检查网络后重试");
                    return;
                }
            }
            
            // 显示进度通知
            showProgressNotification();
            
            // 更新文件名，使用更新后的版本号命名
            String fileName = "qxim_v" + updateInfo.versionName + ".apk";
            
            // 删除已存在的同名文件
            File existingFile = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), fileName);
            // The file name comes from the server's version name; for example, version 2.3.1 gives
            // qxim_v2.3.1.apk. Any file with that name in the public Downloads directory is
            // deleted first.
            if (existingFile.exists()) {
                existingFile.delete();
            }
            
            // Uri.parse does not validate the URL. An unusable scheme makes the Request
            // constructor or enqueue throw, and the catch below reports it.
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(updateInfo.downurl));
            request.setTitle("言栈更新");
            request.setDescription("正在下载 v" + updateInfo.versionName);
            
            // 设置HTTPS下载相关的请求头
            if (updateInfo.downurl.startsWith("https://")) {
                // 设置User-Agent，某些HTTPS服务器需要
                request.addRequestHeader("User-Agent", 
                    "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + ") QXIM/1.0");
                
                // 设置Accept头
                request.addRequestHeader("Accept", "application/vnd.android.package-archive,application/octet-stream,*/*");
            }
            
            // 根据Android版本选择合适的存储路径
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10+ 使用应用专属目录，确保有权限
                request.setDestinationInExternalFilesDir(context, 
                    Environment.DIRECTORY_DOWNLOADS, fileName);
            } else {
                // Android 9及以下使用公共下载目录
                request.setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS, fileName);
            }
            // Mobile and Wi-Fi networks are both allowed, including metered and roaming
            // connections, so the download is not held back on cellular data.
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | 
                                          DownloadManager.Request.NETWORK_WIFI);
            request.setAllowedOverMetered(true);
            request.setAllowedOverRoaming(true);
            // DownloadManager also shows its own system notification during the download and after
            // it completes, alongside this manager's progress notification.
            request.setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setMimeType("application/vnd.android.package-archive");
            
            // 开始下载
            downloadId = downloadManager.enqueue(request);
            // The flag is set right after enqueueing and before the receiver and the thread start:
            // registerDownloadReceiver needs a positive downloadId, and the monitoring loop exits
            // at once if isDownloading is false.
            isDownloading = true;
            
            // 注册下载完成广播接收器
            registerDownloadReceiver();
            
            Log.d(TAG, "*** 下载任务已提交 ***");
            Log.d(TAG, "下载ID: " + downloadId);
            Log.d(TAG, "下载地址: " + updateInfo.downurl);
            Log.d(TAG, "isDownloading: " + isDownloading);
            
            // 验证下载任务是否创建成功
            if (downloadId > 0) {
                // The check one second later only logs whether the entry can be queried; it
                // changes no state.
                Log.d(TAG, "✓ 下载任务添加成功");
                
                // 在1秒后检查任务是否可以查询到
                progressHandler.postDelayed(() -> {
                    try {
                        Log.d(TAG, "验证下载任务状态...");
                        DownloadManager.Query verifyQuery = new DownloadManager.Query();
                        verifyQuery.setFilterById(downloadId);
                        Cursor verifyCursor = downloadManager.query(verifyQuery);
                        
                        if (verifyCursor != null && verifyCursor.moveToFirst()) {
                            int statusIndex = verifyCursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                            if (statusIndex >= 0) {
                                int status = verifyCursor.getInt(statusIndex);
                                Log.d(TAG, "初始任务状态: " + status);
                                Log.d(TAG, "✓ 下载任务可以正常查询");
                            }
                        } else {
                            Log.e(TAG, "⚠ 无法查询到下载任务!");
                        }
                        
                        if (verifyCursor != null) {
                            verifyCursor.close();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "验证下载任务失败", e);
                    }
                }, 1000);
            } else {
                Log.e(TAG, "⚠ 下载任务添加失败，ID无效: " + downloadId);
            }
            
            // 开始监控下载进度（备用方案）
            startProgressMonitoring();
            
            UiToast.showShort(context, "开始下载更新...");
            
        } catch (Exception e) {
            Log.e(TAG, "下载失败", e);
            isDownloading = false;
            dismissProgressNotification();
            UiToast.showLong(context, "下载失败: " + e.getMessage());
        }
    }

    /**
     * 注册下载完成广播接收器
     */
    private void registerDownloadReceiver() {
        // Replaces any previous receiver, then registers one that acts only on
        // ACTION_DOWNLOAD_COMPLETE for the current downloadId. It is registered on the application
        // context, so it stays active after an Activity closes until the next registration or
        // cleanup unregisters it.
        Log.d(TAG, "*** 开始注册下载完成接收器 ***");
        Log.d(TAG, "当前下载ID: " + downloadId);
        Log.d(TAG, "Context类型: " + context.getClass().getSimpleName());
        
        // 先取消注册旧的接收器（防止重复注册）
        if (downloadReceiver != null) {
            try {
                // Unregistering first keeps two receivers from handling the same completion. If
                // the old receiver is no longer registered, unregisterReceiver throws, and that is
                // only logged.
                context.unregisterReceiver(downloadReceiver);
                Log.d(TAG, "已注销旧的接收器");
            } catch (Exception e) {
                Log.w(TAG, "注销旧接收器失败: " + e.getMessage());
            }
            downloadReceiver = null;
        }
        
        // 确保downloadId有效后再注册
        if (downloadId <= 0) {
            // Without a valid id no receiver is registered, so completion is left to the
            // monitoring thread alone.
            Log.e(TAG, "警告：下载ID无效: " + downloadId + ", 广播可能无法正常工作");
            return;
        }
        
        Log.d(TAG, "创建新的BroadcastReceiver...");
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                try {
                    Log.d(TAG, "\n=== 接收到广播 ===");
                    Log.d(TAG, "接收器Context: " + receiverContext.getClass().getSimpleName());
                    Log.d(TAG, "Intent: " + intent);
                    Log.d(TAG, "Action: " + intent.getAction());
                    Log.d(TAG, "Intent extras: " + intent.getExtras());
                    
                    // 检查是否是我们关心的广播
                    if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                        // -1 is the default when the extra is missing, and it can never equal a
                        // positive downloadId.
                        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                        Log.d(TAG, "广播中的下载ID: " + id);
                        Log.d(TAG, "当前目标下载ID: " + downloadId);
                        Log.d(TAG, "ID匹配检查: " + (id == downloadId));
                        Log.d(TAG, "downloadId有效检查: " + (downloadId > 0));
                        
                        // 仅在ID匹配且有效时处理
                        if (id == downloadId && downloadId > 0 && finishDownloading()) {
                            // Reached only when the ids match and finishDownloading returned true.
                            // Because of the && order, finishDownloading runs only for matching
                            // broadcasts, so completions of unrelated downloads never clear the
                            // flag. The 500 ms delay lets the 100% bar show before it is removed.
                            Log.d(TAG, "*** 广播下载完成匹配成功！开始处理安装 ***");
                            
                            // 更新通知为完成状态
                            updateProgress(100);
                            
                            // 延迟关闭通知，让用户看到完成状态
                            progressHandler.postDelayed(() -> {
                                Log.d(TAG, "广播延迟处理开始...");
                                dismissProgressNotification();
                                UiToast.showShort(context, "广播检测到下载完成，正在准备安装...");
                                
                                // 调用安装
                                Log.d(TAG, "广播中准备调用installApk()");
                                installApk();
                            }, 500);
                        } else {
                            // Also reached when the monitoring thread has already handled this
                            // download, because finishDownloading then returns false.
                            Log.w(TAG, "下载ID不匹配或无效，忽略此广播.");
                            Log.w(TAG, "  - 广播ID: " + id);
                            Log.w(TAG, "  - 目标ID: " + downloadId);
                            Log.w(TAG, "  - ID匹配: " + (id == downloadId));
                            Log.w(TAG, "  - ID有效: " + (downloadId > 0));
                        }
                    } else {
                        Log.d(TAG, "非下载完成广播，忽略: " + intent.getAction());
                    }
                } catch (Exception e) {
                    Log.e(TAG, "处理下载完成广播时发生异常", e);
                }
            }
        };
        
        Log.d(TAG, "BroadcastReceiver创建完成");
        
        // 注册广播接收器
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            Log.d(TAG, "IntentFilter创建完成: " + filter.toString());
            
            // 根据Android版本选择正确的注册方式
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {  // Android 13+
                // On API 33 and later the receiver is registered with RECEIVER_NOT_EXPORTED, so
                // other apps cannot send broadcasts to it; older releases use the two-argument
                // overload.
                Log.d(TAG, "使用Android 13+注册方式...");
                // Android 13+ 使用RECEIVER_NOT_EXPORTED标记
                context.registerReceiver(downloadReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                Log.d(TAG, "✓ 已注册下载接收器 (Android 13+)");
            } else {
                Log.d(TAG, "使用传统注册方式...");
                // 较早版本的注册方式
                context.registerReceiver(downloadReceiver, filter);
                Log.d(TAG, "✓ 已注册下载接收器 (传统方式)");
            }
            
            // 验证注册状态
            Log.d(TAG, "接收器注册验证:");
            Log.d(TAG, "  - downloadReceiver不为null: " + (downloadReceiver != null));
            Log.d(TAG, "  - 下载ID: " + downloadId);
            Log.d(TAG, "  - 系统版本: " + Build.VERSION.SDK_INT);
            
        } catch (Exception e) {
            Log.e(TAG, "注册下载接收器失败", e);
            Log.e(TAG, "异常详情: " + e.getClass().getSimpleName() + ": " + e.getMessage());
            // Clearing the field after a failed registration keeps cleanup from unregistering a
            // receiver that was never registered.
            downloadReceiver = null;
        }
        
        Log.d(TAG, "*** 下载接收器注册流程完成 ***\n");
    }

    /**
     * 安装APK
     */
    private void installApk() {
        // Looks up the download row by downloadId and installs only when its status is successful
        // and a local URI is present. It then takes the URI's path as the file path, checks that
        // the file exists and passes it to installApkFile. Missing files and unsuccessful statuses
        // end in a toast; other failures only log.
        try {
            Log.d(TAG, "*** installApk() 被调用 ***");
            Log.d(TAG, "开始安装APK，下载ID: " + downloadId);
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            Cursor cursor = downloadManager.query(query);
            Log.d(TAG, "Cursor查询结果: " + (cursor != null ? "not null, count=" + cursor.getCount() : "null"));
            
            if (cursor != null && cursor.moveToFirst()) {
                int statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                int uriIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                Log.d(TAG, "statusIndex: " + statusIndex + ", uriIndex: " + uriIndex);
                
                if (statusIndex >= 0 && uriIndex >= 0) {
                    int status = cursor.getInt(statusIndex);
                    String localUri = cursor.getString(uriIndex);
                    Log.d(TAG, "下载状态: " + status + ", 文件URI: " + localUri);
                    
                    if (status == DownloadManager.STATUS_SUCCESSFUL && localUri != null) {
                        // The path part of the local URI is used directly as a filesystem path for
                        // the existence check and the install.
                        Uri fileUri = Uri.parse(localUri);
                        File file = new File(fileUri.getPath());
                        Log.d(TAG, "APK文件路径: " + file.getAbsolutePath());
                        Log.d(TAG, "APK文件是否存在: " + file.exists());
                        
                        if (file.exists()) {
                            Log.d(TAG, "APK文件存在，大小: " + file.length() + " bytes");
                            
                            // 检查安装权限并安装
                            Log.d(TAG, "调用installApkFile()");
                            installApkFile(file);
                        } else {
                            Log.e(TAG, "APK文件不存在: " + file.getAbsolutePath());
                            UiToast.showShort(context, "下载的文件不存在");
                        }
                    } else {
                        Log.e(TAG, "下载未成功或URI为null。状态: " + status + ", URI: " + localUri);
                        UiToast.showShort(context, "下载失败，请重试");
                    }
                } else {
                    Log.e(TAG, "无法获取字段索引");
                }
            } else {
                Log.e(TAG, "Cursor为null或无数据");
            }
            // Closed after every branch, including the ones that only log.
            if (cursor != null) {
                cursor.close();
                Log.d(TAG, "Cursor已关闭");
            }
        } catch (Exception e) {
            Log.e(TAG, "安装APK失败", e);
            UiToast.showLong(context, "安装失败: " + e.getMessage());
        }
    }

    /**
     * 安装APK文件
     */
    private void installApkFile(File apkFile) {
        // canRequestPackageInstalls tells whether the user has allowed this app to install unknown
        // apps. Without that permission the file is kept in pendingApkFile and the per-app
        // settings screen opens. Installation can then resume two ways: the polling runnable from
        // startPermissionMonitoring, or checkPermissionAndContinueInstall called from an
        // Activity's onResume.
        try {
            Log.d(TAG, "*** 准备安装APK ***");
            Log.d(TAG, "APK文件: " + apkFile.getAbsolutePath());
            Log.d(TAG, "APK文件存在: " + apkFile.exists());
            Log.d(TAG, "APK文件大小: " + apkFile.length() + " bytes");
            
            // 首先检查安装权限
            boolean hasInstallPermission = context.getPackageManager().canRequestPackageInstalls();
            Log.d(TAG, "安装权限检查: " + hasInstallPermission);
            
            if (!hasInstallPermission) {
                Log.w(TAG, "缺少安装权限，需要用户授权");
                
                // 保存APK文件引用，以便授权后继续安装
                pendingApkFile = apkFile;
                
                UiToast.showLong(context, "请允许安装未知来源应用，授权后将自动继续安装");
                
                // 引导用户到设置界面
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                intent.setData(Uri.parse("package:" + context.getPackageName()));
                // NEW_TASK is required because the activity is started from the application
                // context, not from an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                
                // 启动权限检查监控
                startPermissionMonitoring();
                return;
            }
            
            // 有权限，正常安装
            performInstall(apkFile);
            
        } catch (Exception e) {
            Log.e(TAG, "安装APK失败", e);
            UiToast.showLong(context, "安装准备失败: " + e.getMessage());
        }
    }
    
    // 用于监控权限变化的成员变量
    private File pendingApkFile;  // 待安装的APK文件
    /**
     * Runs permission polls on the main looper; cleanup and checkPermissionAndContinueInstall
     * remove its pending callbacks. pendingApkFile above is set only while waiting for the install
     * permission, and the resume paths, the timeout or cleanup clear it.
     */
    private Handler permissionCheckHandler;  // 权限检查Handler
    
    /**
     * 启动权限监控
     */
    private void startPermissionMonitoring() {
        // Each call builds a new runnable with its own counter. The first check runs after 1 s,
        // then one every 2 s until the permission appears or 30 checks are done, which is 1 + 29 ×
        // 2 = 59 s. The runnable stops rescheduling itself on success or timeout.
        Log.d(TAG, "*** 开始监控安装权限状态 ***");
        
        // 创建权限检查的定时器
        Runnable permissionChecker = new Runnable() {
            private int checkCount = 0;
            private static final int MAX_CHECKS = 30;  // 最多检查30次（约1分钟）
            
            @Override
            public void run() {
                checkCount++;
                Log.d(TAG, "权限检查第" + checkCount + "次...");
                
                // 检查权限状态
                boolean hasPermission = context.getPackageManager().canRequestPackageInstalls();
                Log.d(TAG, "当前安装权限状态: " + hasPermission);
                
                if (hasPermission) {
                    // 权限已授予，继续安装
                    Log.d(TAG, "*** 权限已授予，继续安装 ***");
                    
                    // On success the stored file is installed and the reference cleared, so a
                    // later checkPermissionAndContinueInstall finds nothing left to do.
                    if (pendingApkFile != null && pendingApkFile.exists()) {
                        Log.d(TAG, "找到待安装的APK文件，开始安装...");
                        UiToast.showShort(context, "权限已授予，正在安装更新...");
                        
                        // 调用安装方法
                        performInstall(pendingApkFile);
                        
                        // 清理
                        pendingApkFile = null;
                    } else {
                        Log.w(TAG, "未找到待安装的APK文件");
                        UiToast.showShort(context, "未找到安装文件，请重新下载");
                    }
                    
                } else if (checkCount >= MAX_CHECKS) {
                    // 超时，停止检查
                    Log.w(TAG, "权限检查超时，停止监控");
                    // After the last check the pending file is dropped, so returning from settings
                    // later no longer resumes the install; the user has to download again.
                    UiToast.showLong(context, "请手动允许安装权限后重新下载");
                    
                    // 清理
                    pendingApkFile = null;
                    
                } else {
                    // 继续检查
                    permissionCheckHandler.postDelayed(this, 2000);  // 2秒后再次检查
                }
            }
        };
        
        // 开始第一次检查（延迟1秒）
        permissionCheckHandler.postDelayed(permissionChecker, 1000);
    }
    
    /**
     * 执行实际的安装操作
     */
    private void performInstall(File apkFile) {
        // The final step of every install path. It refuses a file whose package name or signing
        // certificates differ from the installed app, then hands a content URI with a read grant
        // to the system installer.
        try {
            Log.d(TAG, "*** 开始执行安装 ***");
            Log.d(TAG, "APK文件: " + apkFile.getAbsolutePath());
            
            // 校验安装包的包名和签名与当前应用一致
            if (!isSignedLikeInstalledApp(apkFile)) {
                Log.e(TAG, "安装包包名或签名与当前应用不一致，取消安装");
                UiToast.showLong(context, "安装包校验失败，请重新下载");
                return;
            }
            
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // NEW_TASK is needed because the context is not an Activity. The FileProvider
            // authority is the package name plus .fileprovider; getUriForFile throws if no
            // provider with that authority covers the file's directory, and the catch below
            // reports it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            
            // 使用 FileProvider 获取安全的 URI
            Uri apkUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apkFile);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            // 添加标志确保下游应用可以访问该文件
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Log.d(TAG, "使用FileProvider: " + apkUri);
            
            context.startActivity(intent);
            Log.d(TAG, "✓ 安装程序已启动");
            
        } catch (Exception e) {
            Log.e(TAG, "启动安装程序失败", e);
            UiToast.showLong(context, "无法启动安装程序: " + e.getMessage());
        }
    }

    /**
     * 检查APK文件的包名和签名证书是否与当前已安装的应用一致
     */
    private boolean isSignedLikeInstalledApp(File apkFile) {
        // Reads the archive's package info with signing data and requires its package name to
        // equal this app's. Both signer sets must be non-empty, and every installed signer must
        // also appear in the archive's set; extra archive signers are allowed. Any exception,
        // including a parse failure, returns false, so the install is refused.
        try {
            PackageManager pm = context.getPackageManager();
            String packageName = context.getPackageName();
            // GET_SIGNING_CERTIFICATES is used on API 28 and later and GET_SIGNATURES before that;
            // getSigners reads whichever field the chosen flag fills.
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
            PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), flags);
            if (archiveInfo == null || !packageName.equals(archiveInfo.packageName)) {
                return false;
            }
            PackageInfo installedInfo = pm.getPackageInfo(packageName, flags);
            Signature[] archiveSigners = getSigners(archiveInfo);
            Signature[] installedSigners = getSigners(installedInfo);
            if (archiveSigners == null || archiveSigners.length == 0
                || installedSigners == null || installedSigners.length == 0) {
                return false;
            }
            // containsAll relies on Signature.equals, which compares the encoded certificate
            // bytes. For example, installed {A} with archive {A} passes, installed {A} with
            // archive {B} fails, and installed {A, B} with archive {A} fails.
            return Arrays.asList(archiveSigners).containsAll(Arrays.asList(installedSigners));
        } catch (Exception e) {
            Log.e(TAG, "校验安装包签名失败", e);
            return false;
        }
    }

    /**
     * With several signers the APK content signers are returned; with a single signer, the
     * certificate history, which lists the current certificate and any earlier ones from key
     * rotation. Before API 28 the legacy signatures array is used. A null signingInfo returns
     * null, which the caller treats as a failed check.
     */
    private Signature[] getSigners(PackageInfo info) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (info.signingInfo == null) {
                return null;
            }
            return info.signingInfo.hasMultipleSigners()
                ? info.signingInfo.getApkContentsSigners()
                : info.signingInfo.getSigningCertificateHistory();
        }
        return info.signatures;
    }

    /**
     * 获取当前版本名称
     */
    private String getCurrentVersionName() {
        // Falls back to 1.0 when the name is null or the lookup throws, so checkUpdate and the
        // dialog always get a non-null string.
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName != null ? packageInfo.versionName : "1.0";
        } catch (Exception e) {
            Log.e(TAG, "获取版本名称失败", e);
            return "1.0";
        }
    }

    /**
     * 获取当前版本号
     */
    private int getCurrentVersionCode() {
        // On API 28 and later the long version code is cast to int, keeping only its low 32 bits.
        // A failed lookup returns 1, which makes any server code above 1 count as newer.
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return (int) packageInfo.getLongVersionCode();
            } else {
                return packageInfo.versionCode;
            }
        } catch (Exception e) {
            Log.e(TAG, "获取版本号失败", e);
            return 1;
        }
    }

    /**
     * 清理资源
     */
    public void cleanup() {
        // Shuts down the download and install state. Clearing the flag ends the monitoring thread
        // at its next loop check and makes finishDownloading return false. Pending permission
        // polls are removed, the notification is dismissed and the receiver unregistered.
        // downloadId is reset to -1 so no later id comparison can match the old download.
        Log.d(TAG, "*** 开始清理资源 ***");
        
        // 停止下载状态
        isDownloading = false;
        
        // 停止权限监控
        if (pendingApkFile != null) {
            Log.d(TAG, "清理待安装APK文件引用");
            pendingApkFile = null;
        }
        
        if (permissionCheckHandler != null) {
            Log.d(TAG, "停止权限检查处理器");
            permissionCheckHandler.removeCallbacksAndMessages(null);
        }
        
        // 关闭进度通知
        dismissProgressNotification();
        
        if (downloadReceiver != null) {
            try {
                Log.d(TAG, "注销下载接收器...");
                context.unregisterReceiver(downloadReceiver);
                // The reference is cleared only after a successful unregister; if unregistering
                // throws, the field keeps the receiver and the next registration tries to
                // unregister it again.
                downloadReceiver = null;  // 清空引用
                Log.d(TAG, "下载接收器已注销");
            } catch (Exception e) {
                Log.w(TAG, "清理下载接收器失败: " + e.getMessage());
            }
        } else {
            Log.d(TAG, "没有需要注销的接收器");
        }
        
        // 重置下载ID
        downloadId = -1;
        
        Log.d(TAG, "资源清理完成");
    }
    
    /**
     * 手动检查并继续安装（用于用户从设置界面返回后主动检查）
     * 可在Activity的onResume()方法中调用
     */
    public void checkPermissionAndContinueInstall() {
        // Meant for an Activity's onResume after the user returns from settings. It does nothing
        // without a pending file, drops the reference when the file no longer exists, and installs
        // only once the permission has been granted.
        Log.d(TAG, "*** 手动检查安装权限 ***");
        
        if (pendingApkFile == null) {
            Log.d(TAG, "没有待安装的APK文件");
            return;
        }
        
        if (!pendingApkFile.exists()) {
            Log.w(TAG, "待安装的APK文件不存在: " + pendingApkFile.getAbsolutePath());
            pendingApkFile = null;
            return;
        }
        
        // 检查权限状态
        boolean hasPermission = context.getPackageManager().canRequestPackageInstalls();
        Log.d(TAG, "当前安装权限状态: " + hasPermission);
        
        if (hasPermission) {
            Log.d(TAG, "权限已授予，继续安装");
            // Removing the queued polls stops the permission runnable from acting on the same
            // grant; with pendingApkFile cleared below, it would otherwise report the install file
            // as missing.
            permissionCheckHandler.removeCallbacksAndMessages(null);
            UiToast.showShort(context, "权限已授予，正在安装更新...");
            
            // 直接安装
            performInstall(pendingApkFile);
            
            // 清理
            pendingApkFile = null;
        } else {
            Log.d(TAG, "权限仍未授予");
        }
    }
}
