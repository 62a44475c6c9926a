/*
 * Runs as a foreground Android service that owns one WebSocket connection, keeps it alive with a
 * JSON ping/pong heartbeat and delayed reconnects, and turns incoming frames into in-app
 * broadcasts, a local message cache and incoming-call notifications. onStartCommand either binds,
 * shows a test notification, handles an offline-push wake-up or calls connectWebSocket, whose
 * client callbacks set the shared flags. On open it sends init and starts the heartbeat; an
 * incoming init frame with client_id leads to sendBindUidMessage, and bindUid_success or
 * bindUid_failed then settles isInitialized. Socket callbacks, the heartbeat and reconnect
 * executors and main-thread handlers all read and write the same instance fields without locking,
 * while the static start flags sit under sServiceLock.
 */
package com.android.qwx.qxim.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.android.qwx.qxim.data.local.MessageCacheManager;
import com.android.qwx.qxim.data.model.Message;
import com.android.qwx.qxim.data.preferences.AppConfigPreferences;
import com.android.qwx.qxim.data.preferences.UserPreferences;
import com.android.qwx.qxim.network.ApiClient;
import com.android.qwx.qxim.network.ApiService;
import com.android.qwx.qxim.ui.MainActivity;
import com.android.qwx.qxim.ui.call.VideoCallActivity;
import com.android.qwx.qxim.utils.BroadcastReceiverHelper;
import com.android.qwx.qxim.utils.WsLocalEventLogger;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.enums.ReadyState;
import org.java_websocket.handshake.ServerHandshake;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * WebSocket 后台服务：连接建立、心跳保持、消息处理、自动重连与来电通知
 */
public class WebSocketService extends Service {
    
    private static final String TAG = "WebSocketService";
    
    
    // WebSocket连接相关
    private WebSocketClient webSocketClient;
    /**
     * True only between onOpen and the next onClose, onError, disconnectWebSocket,
     * triggerReconnect or resetAllStates; sendMessage, the heartbeat task and most bind paths
     * refuse to act while it is false.
     */
    private boolean isConnected = false;
    /**
     * Set by sendBindUidMessage right after a bind is sent and again on bindUid_success; cleared
     * by bindUid_failed and resetAllStates. While true, bindUid and sendBindUidMessage skip
     * binding unless needRebindAfterReconnect is also set.
     */
    private boolean isInitialized = false;
    /**
     * clientId, userId and token hold copies of the values in UserPreferences, reloaded by
     * connectWebSocket, initializeUserInfo and refreshUserInfo; they start as empty strings so the
     * equals checks in refreshUserInfo have a non-null value to compare against.
     */
    private String clientId = "";
    private String userId = "";
    private String token = "";
    
    // 心跳和重连配置
    private static final long HEARTBEAT_INTERVAL_MS = 20000; // 20秒心跳间隔
    /**
     * Used twice: handleConnectionTimeout waits this long before one more connect, and
     * scheduleReconnect multiplies it by (attempt + 1) with a 60 s cap, so attempts 1, 2 and 3
     * wait 30 s, 45 s and 60 s, and every later one waits 60 s. The heartbeat above ticks every 20
     * s.
     */
    private static final long RECONNECT_DELAY_MS = 15000; // 15秒重连延迟
    /**
     * sendBindUidMessage drops a bind when less than this many milliseconds have passed since the
     * last one it actually sent; a bind sent at 10000 blocks calls until 15000, when 15000 - 10000
     * is no longer below 5000.
     */
    private static final long BIND_MIN_INTERVAL_MS = 5000; // bindUid 最小发送间隔（避免重复）
    // 静音非通话相关日志开关
    private static final boolean SUPPRESS_NON_VIDEO_LOGS = true;
    /**
     * Shared cap on reconnectAttempts for the onClose and onError checks, handleConnectionTimeout
     * and scheduleReconnect; onOpen and resetAllStates put the counter back to zero.
     */
    private static final int MAX_RECONNECT_ATTEMPTS = 10; // 最大重连次数
    /**
     * Base threshold for isPongTimeout. The threshold doubles once the gap passes 60 s, and any
     * gap over 120 s has already passed 60 s, so a timeout in practice needs more than 240 s
     * without a pong.
     */
    private static final long PONG_TIMEOUT_MS = 120000; // 2分钟pong超时检测
    /**
     * Each 20 s heartbeat tick that finds a pong timeout adds one failure; with the effective 240
     * s timeout the first counted tick comes around 260 s after the last pong and the fifth around
     * 340 s, at which point the task stops itself and calls triggerReconnect.
     */
    private static final int MAX_HEARTBEAT_FAIL_COUNT = 5; // 最大心跳失败次数
    /**
     * Single-thread scheduled pools; stopHeartbeat and stopReconnect shut them down and null them,
     * and startHeartbeat and scheduleReconnect create fresh ones when they find them null or shut
     * down.
     */
    private ScheduledExecutorService heartbeatExecutor;
    private ScheduledExecutorService reconnectExecutor;
    /**
     * Receivers registered in onCreate and unregistered in onDestroy; the two registration flags
     * below guard the clear and reject receivers against registering or unregistering twice.
     */
    private BroadcastReceiver networkReceiver; // 网络监听器
    private BroadcastReceiver clearNotificationReceiver; // 清理通知记录广播接收器
    private BroadcastReceiver rejectCallReceiver; // 拒绝通话广播接收器
    
    // 服务绑定
    private final IBinder binder = new WebSocketBinder();
    
    // 服务状态管理
    private static volatile boolean sServiceRunning = false;
    /**
     * sServiceRunning and sServiceStarting are process-wide. startServiceIfNeeded sets
     * sServiceStarting before asking the system to start the service, onCreate swaps it for
     * sServiceRunning, and onDestroy clears both, so startServiceIfNeeded calls made in between
     * return without starting anything.
     */
    private static volatile boolean sServiceStarting = false;
    /**
     * Guards the two static flags above, plus isServiceDestroyed in onDestroy; the other instance
     * state in this class is read and written without it.
     */
    private static final Object sServiceLock = new Object();
    
    // 主线程Handler，用于发送广播
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    
    /** 判断消息是否为 WebRTC 相关 */
    private boolean isWebrtcLoggable(String message) {
        // Returns true when the text contains a quoted webrtc token, webrtc_signaling or WEBRTC
        // anywhere, by plain case-sensitive substring match; a null message gives false.
        if (message == null) return false;
        try {
            return message.contains("\"webrtc\"") || message.contains("webrtc_signaling")
                    || message.contains("WEBRTC");
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Created lazily by tryFetchCurrentUserInfoAndThenBind after ApiClient.init; bindGroup builds
     * its own instance on each call instead of using this one.
     */
    private ApiService apiService; // HTTP API服务
    /**
     * Shared Gson instance for parsing incoming frames and serializing the reject frame;
     * handleUserOnlineStatus creates its own.
     */
    private final Gson gson = new Gson();

    /**
     * Reconnect attempts since the last successful open; incremented by scheduleReconnect and
     * handleConnectionTimeout and compared against MAX_RECONNECT_ATTEMPTS.
     */
    private int reconnectAttempts = 0;

    // 简单限流器，避免指定tag的高频日志导致卡顿
    private final Map<String, Long> lastLogMap = new HashMap<>();
    /**
     * Logs message at most once per LOG_THROTTLE_MS (3 s) for each tag, using lastLogMap to
     * remember the last accepted time: a tag logged at 0 ms is dropped at 2999 ms and logged again
     * at 3000 ms. The map is synchronized because the heartbeat thread and the main thread both
     * call in.
     */
    private void logThrottled(String tag, String message) {
        try {
            long now = System.currentTimeMillis();
            synchronized (lastLogMap) {
                Long last = lastLogMap.get(tag);
                if (last != null && now - last < LOG_THROTTLE_MS) return;
                lastLogMap.put(tag, now);
            }
            Log.d(TAG, message);
        } catch (Exception ignored) {}
    }
    
    // 节流间隔定义
    private static final long LOG_THROTTLE_MS = 3000;
    
    // 心跳状态管理
    private long lastPongTime = 0;
    /**
     * isHeartbeatActive is set by startHeartbeat and cleared by stopHeartbeat and resetAllStates;
     * lastPongTime, set on each pong and at heartbeat start, is the point isPongTimeout measures
     * from.
     */
    private boolean isHeartbeatActive = false;
    /**
     * Counts heartbeat ticks that found a pong timeout; a pong, onOpen and stopHeartbeat zero it.
     */
    private int heartbeatFailCount = 0; // 心跳失败次数
    /**
     * Starts at zero, so the first bind is never throttled: now minus zero far exceeds
     * BIND_MIN_INTERVAL_MS.
     */
    private long lastBindUidSentTs = 0L; // 上次发送 bindUid 的时间戳
    /**
     * Stamped just before each heartbeat ping is sent; it stays 0 until the first tick, which
     * makes the pong handler skip the latency calculation.
     */
    private long lastPingTime = 0;
    /**
     * Pong time minus lastPingTime, so a ping at 1000 ms answered at 1250 ms records 250 ms. It
     * only changes when a pong arrives, so during a run of timeouts it keeps the last measured
     * value; getNetworkQuality and the heartbeat's slow-link tolerance read it.
     */
    private long networkLatency = 0; // 网络延迟
    /**
     * Timed-out ticks in a row, reset by pongs and onOpen; the heartbeat uses it to sample
     * warnings and, on slow links, to give back one failure after more than three.
     */
    private int consecutiveTimeouts = 0; // 连续超时次数
    
    // 重连状态管理
    private boolean isReconnecting = false;
    /**
     * Lets sendBindUidMessage bind even when isInitialized is true. reconnect, onOpen after a
     * reconnect, forceRebindUid and triggerReconnectBind set it; bindUid_success and
     * resetAllStates clear it. isReconnecting, set by reconnect and cleared in onOpen, tells
     * onOpen that the new connection came from a reconnect.
     */
    private boolean needRebindAfterReconnect = false; // 重连后是否需要重新绑定身份
    /**
     * True while a task waits in reconnectExecutor; scheduleReconnect skips scheduling while it is
     * set, and the task clears it when it runs on the main thread.
     */
    private boolean isReconnectScheduled = false; // 重连任务是否已调度
    
    // 触发节流与状态保护
    private long lastReconnectTs = 0L; // 上次触发重连的时间戳
    /**
     * lastReconnectTs limits triggerReconnect to one call per 5 s; this one limits
     * handleOfflinePushTrigger to one per 3 s.
     */
    private long lastOfflinePushHandleTs = 0L; // 上次处理推送触发的时间戳
    /**
     * Set at the start of connectWebSocket and cleared on open, close, error, timeout, disconnect
     * and every early exit, so overlapping connect calls return immediately.
     */
    private boolean isConnecting = false;
    /**
     * True while bindUid has a waitForConnectionAndBindUid poller running; cleared by the poller
     * itself, by bindUid_success or bindUid_failed and by disconnectWebSocket, which makes the
     * poller quit at its next check.
     */
    private boolean isBindUidWaiting = false;
    
    // 网络状态管理
    private boolean networkStatus = true; // 默认网络正常
    
    // 手动关闭控制
    private boolean isManualClose = false;
    // 服务已销毁标记，销毁后不再建立新连接
    private boolean isServiceDestroyed = false;
    
    // 重连条件标记
    private int traderDetailIndex = 100;
    /**
     * reconnect() goes ahead only when traderDetailIndex equals 2, accountStateIndex equals 1 or
     * followFlake is true. Every internal caller sets traderDetailIndex to 2 just before calling
     * reconnect and onOpen sets it to 0; the starting values 100, 100 and false pass none of the
     * three tests.
     */
    private int accountStateIndex = 100;
    private boolean followFlake = false;
    
    // 清理通知记录广播接收器
    private boolean isClearNotificationReceiverRegistered = false;
    private boolean isRejectCallReceiverRegistered = false;
    
    // 防卡死：最近一次因关系变更触发的强制重绑时间戳
    private long lastRebindOnMembershipChangeTs = 0L;
    // 最近一次 bindUid_success 的时间戳（用于校验认证进展）
    private long lastBindUidSuccessTs = 0L;
    
    // 防重复启动标记：避免频繁调用 startForeground
    private boolean isForegroundNotificationStarted = false;

    /**
     * In-process binder: clients that bind get this service instance and call its public methods
     * directly; binding alone opens no connection.
     */
    public class WebSocketBinder extends Binder {
        public WebSocketService getService() {
            return WebSocketService.this;
        }
    }

    /**
     * 获取当前生效的 WebSocket 地址
     */
    private String getCurrentWsUrl() {
        // A null or empty result makes connectWebSocket stop with an error broadcast instead of
        // building a client.
        return AppConfigPreferences.getEffectiveBaseWs(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Order matters: marking the service running first stops startServiceIfNeeded from issuing
     * another start, and ensureForegroundNotification runs early because the service is started
     * with startForegroundService, which expects startForeground soon after. No connection opens
     * here; onStartCommand does that.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        
        // 设置服务运行状态
        synchronized (sServiceLock) {
            sServiceRunning = true;
            sServiceStarting = false;
        }
        
        
        
        // 初始化数据库管理器
        messageCacheManager = MessageCacheManager.getInstance(this);
        
        // 创建前台服务通知，确保后台保活
        ensureForegroundNotification();
        
        // 初始化用户信息
        initializeUserInfo();
        
        // 注册网络监听器
        registerNetworkReceiver();
        
        // 注册清理通知记录广播接收器
        registerClearNotificationReceiver();
        
        // 注册拒绝通话广播接收器
        registerRejectCallReceiver();
    }


    /**
     * Dispatches on the string extra action: bindUid, test_notification and offline_push go to
     * their handlers, and anything else, including the null intent a START_STICKY restart
     * delivers, refreshes credentials and calls connectWebSocket, which returns early if a
     * connection exists or is under way.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        // 确保前台通知存在（仅创建一次）
        ensureForegroundNotification();
        
        // 检查是否是bindUid请求
        if (intent != null && "bindUid".equals(intent.getStringExtra("action"))) {
            // 执行bindUid逻辑
            bindUid();
        } else if (intent != null && "test_notification".equals(intent.getStringExtra("action"))) {
            // 测试通知请求
            Log.d(TAG, "收到测试通知请求");
            testIncomingCallNotification();
        } else if (intent != null && "offline_push".equals(intent.getStringExtra("action"))) {
            // 离线推送触发：确保服务已唤醒并尝试重连/同步
            Log.d(TAG, "收到离线推送触发，开始检查连接并同步");
            handleOfflinePushTrigger();
        } else {
            // 确保用户信息是最新的
            refreshUserInfo();
            // 每次启动服务都尝试连接WebSocket（connectWebSocket内部已有检查）
            connectWebSocket();
        }
        
        // Asks the system to recreate the service after it is killed; the recreated service then
        // gets a null intent and takes the connect branch above.
        return START_STICKY; // 服务被杀死后自动重启
    }

    /**
     * Teardown order: isServiceDestroyed is set first so any timer or callback that later reaches
     * connectWebSocket returns at once, then the executors stop, receivers are unregistered, the
     * socket is closed and the state reset. resetAllStates clears the isManualClose that
     * disconnectWebSocket just set, but isServiceDestroyed stays true.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "WebSocketService正在销毁，开始清理资源");
        
        // 清除服务运行状态
        synchronized (sServiceLock) {
            sServiceRunning = false;
            sServiceStarting = false;
            isServiceDestroyed = true;
        }
        
        // 停止心跳检测
        stopHeartbeat();
        
        // 停止重连
        stopReconnect();
        
        // 取消注册网络监听器
        if (networkReceiver != null) {
            // Unregistering can throw if registration never succeeded; the exception is logged and
            // teardown continues.
            try {
                unregisterReceiver(networkReceiver);
                networkReceiver = null;
                Log.d(TAG, "网络监听器已注销");
            } catch (Exception e) {
                Log.w(TAG, "注销网络监听器异常: " + e.getMessage());
            }
        }
        
        // 取消注册清理通知记录广播接收器
        if (isClearNotificationReceiverRegistered && clearNotificationReceiver != null) {
            try {
                unregisterReceiver(clearNotificationReceiver);
                clearNotificationReceiver = null;
                isClearNotificationReceiverRegistered = false;
            } catch (Exception e) {
            }
        }
        
        // 取消注册拒绝通话广播接收器
        if (isRejectCallReceiverRegistered && rejectCallReceiver != null) {
            try {
                unregisterReceiver(rejectCallReceiver);
                rejectCallReceiver = null;
                isRejectCallReceiverRegistered = false;
            } catch (Exception e) {
            }
        }
        
        // 断开WebSocket连接
        disconnectWebSocket();
        
        // 清理主线程Handler
        if (mainHandler != null) {
            // Removes only work posted through mainHandler, such as pending notification posts and
            // the delayed offline-push refresh; the Handlers created locally elsewhere post to the
            // same main looper through their own instances.
            mainHandler.removeCallbacksAndMessages(null);
        }
        
        // 重置所有状态
        resetAllStates();
        
        Log.d(TAG, "WebSocketService资源清理完成");
    }

    /**
     * 注册网络监听器
     */
    private void registerNetworkReceiver() {
        // Acts only on a change from no network to network: then, if the socket is neither
        // connected nor connecting and was not closed on purpose, it opens the reconnect gate and
        // calls reconnect. A change to no network just records the state and leaves the socket to
        // fail by itself.
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // 监听网络状态变化
                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                    boolean currentNetworkStatus = isNetworkAvailable();
                    
                    // networkStatus starts true, so a first broadcast reporting a network present
                    // is not treated as a recovery; only a previously seen outage arms this
                    // branch.
                    if (currentNetworkStatus && !networkStatus) {
                        // 网络从不可用到可用
                        networkStatus = true;
                        
                        // 网络恢复时，如果连接断开且非手动关闭，则触发重连
                        if (!isConnected && !isConnecting && !isManualClose) {
                            // reconnect() only schedules when traderDetailIndex is 2 or one of its
                            // other conditions holds, so this must be set first.
                            traderDetailIndex = 2; // 设置重连标记
                            reconnect();
                        }
                    } else if (!currentNetworkStatus) {
                        // 网络从可用到不可用
                        networkStatus = false;
                        // 网络断开时不立即关闭连接，让连接自然超时
                    }
                }
            }
        };
        
        // 注册网络监听器
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        BroadcastReceiverHelper.registerReceiver(this, networkReceiver, intentFilter);
    }
    
    /**
     * 检查网络是否可用
     */
    private boolean isNetworkAvailable() {
        // Returns true for a network that is connected or still connecting; a missing
        // ConnectivityManager or no active network gives false.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
        }
        return false;
    }

    /**
     * 连接WebSocket
     */
    public void connectWebSocket() {
        // Returns without doing anything while connected, while another attempt is in progress, or
        // after onDestroy has set isServiceDestroyed.
        if (isConnected || isConnecting || isServiceDestroyed) {
            return;
        }

        try {
            // isConnecting is raised before the checks below so parallel callers bail out, and
            // every early return and the catch lower it again. Clearing isManualClose re-enables
            // automatic reconnects after a disconnectWebSocket, and credentials are re-read so
            // onOpen's init message uses the current login.
            isConnecting = true;
            isManualClose = false; // 重置手动关闭标记
            
            // 读取用户信息
            token = UserPreferences.getToken(this);
            userId = UserPreferences.getUserId(this);
            clientId = UserPreferences.getClientId(this);
            
            // 检查网络连接
            if (!isNetworkAvailable()) {
                isConnecting = false;
                // 发送连接错误广播
                sendConnectionErrorBroadcast("Network not available");
                return;
            }
            
            // 检查WebSocket URL是否有效
            String wsUrl = getCurrentWsUrl();
            if (wsUrl == null || wsUrl.isEmpty()) {
                isConnecting = false;
                // 发送连接错误广播，提示用户配置公司信息
                sendConnectionErrorBroadcast("Invalid WebSocket URL, please configure company info");
                return;
            }
            
                // A malformed URL throws here and lands in the catch below, which clears
                // isConnecting and broadcasts the failure.
                URI uri = new URI(wsUrl);
            
            // Each attempt builds a new client; its initializer turns on the library's own
            // lost-connection check at a 30 s interval, separate from the JSON heartbeat this
            // service sends every 20 s.
            webSocketClient = new WebSocketClient(uri) {
                {
                    // 设置连接丢失检测间隔（30秒）
                    setConnectionLostTimeout(30);
                }
                
                // Called on the library's connection thread. isConnected is set before
                // sendInitMessage because sendMessage only sends while it is true, and the
                // counters reset so a fresh connection starts with a full reconnect budget and a
                // clean heartbeat.
                @Override
                public void onOpen(ServerHandshake handshakedata) {
                    Log.d(TAG, "WebSocket连接已建立");
                    isConnected = true;
                    isConnecting = false;
                    reconnectAttempts = 0;
                    heartbeatFailCount = 0; // 重置心跳失败计数
                    consecutiveTimeouts = 0; // 重置连续超时计数
                    traderDetailIndex = 0;
                    Log.d(TAG, "连接成功后重置traderDetailIndex为0");
                    
                    // 确保网络状态正确
                    if (!networkStatus) {
                        networkStatus = true;
                    }
                    
                    // 连接建立后，立即发送初始化消息
                    sendInitMessage();
                    
                    // 启动心跳检测
                    startHeartbeat();
                    
                    // 发送连接状态广播
                    sendConnectionStatusBroadcast(true);
                    
                    // 如果是重连完成，设置重连后需要重新绑定身份的标记
                    if (isReconnecting) {
                        // isReconnecting is set only by reconnect(), so a first connection does
                        // not raise needRebindAfterReconnect here; after a reconnect the flag
                        // makes the next bind ignore isInitialized.
                        isReconnecting = false;
                        needRebindAfterReconnect = true;
                        Log.d(TAG, "重连完成，准备恢复身份绑定，needRebindAfterReconnect: " + needRebindAfterReconnect);
                    }
                    
                    Log.d(TAG, "WebSocket连接初始化完成，心跳已启动");
                }

                @Override
                public void onMessage(String message) {
                    // Every text frame is dispatched synchronously on the library thread.
                    isWebrtcLoggable(message);
                    handleWebSocketMessage(message);
                }

                // Only a close started by the server schedules a reconnect here. Closes this
                // service starts itself (disconnectWebSocket, triggerReconnect, the connect
                // timeout) arrive with remote false, so they do not schedule a second reconnect
                // from this callback.
                @Override
                public void onClose(int code, String reason, boolean remote) {
                    Log.w(TAG, "wsUrl:" + wsUrl);
                    Log.w(TAG, "WebSocket连接关闭 - 代码: " + code + ", 原因: " + reason + ", 远程关闭: " + remote);
                    
                    isConnected = false;
                    isConnecting = false;
                    stopHeartbeat();
                    
                    // 发送连接状态广播
                    sendConnectionStatusBroadcast(false);
                    
                    // 连接被远程关闭且不是手动关闭，才尝试重连
                    if (remote && !isManualClose && reconnectAttempts < MAX_RECONNECT_ATTEMPTS) {
                        Log.d(TAG, "连接被远程关闭，准备重连 - 重连次数: " + reconnectAttempts + "/" + MAX_RECONNECT_ATTEMPTS);
                        // 设置重连条件
                        traderDetailIndex = 2;
                        // WebSocketClient 自身也有 reconnect()，需显式调用服务的重连流程
                        WebSocketService.this.reconnect();
                    } else {
                        Log.d(TAG, "不满足重连条件 - 远程关闭: " + remote + ", 手动关闭: " + isManualClose + ", 重连次数: " + reconnectAttempts + "/" + MAX_RECONNECT_ATTEMPTS);
                    }
                }

                // Reconnects on any error while the attempt budget lasts, whether or not the
                // server closed the link. If onClose also runs for the same failure, the
                // isReconnectScheduled flag in scheduleReconnect keeps a single task queued.
                @Override
                public void onError(Exception ex) {
                    Log.e(TAG, "WebSocket连接错误: " + ex.getMessage(), ex);
                    
                    isConnected = false;
                    isConnecting = false;
                    stopHeartbeat();
                    
                    // 连接错误时，如果不是手动关闭且重连次数未到上限，才尝试重连
                    if (!isManualClose && reconnectAttempts < MAX_RECONNECT_ATTEMPTS) {
                        Log.d(TAG, "连接错误，准备重连 - 重连次数: " + reconnectAttempts + "/" + MAX_RECONNECT_ATTEMPTS);
                        // 设置重连条件
                        traderDetailIndex = 2;
                        WebSocketService.this.reconnect();
                    } else {
                        Log.d(TAG, "连接错误但不满足重连条件 - 手动关闭: " + isManualClose + ", 重连次数: " + reconnectAttempts + "/" + MAX_RECONNECT_ATTEMPTS);
                    }
                }
            };
            
            // 发起连接
            webSocketClient.connect();
            
            // 设置连接超时
            final WebSocketClient attemptClient = webSocketClient;
            // connect() above returns immediately and the handshake continues on the library
            // thread. attemptClient pins this attempt so the 15 s timer can tell whether a newer
            // attempt replaced it; if not and it is still pending, the client is closed and
            // handleConnectionTimeout counts an attempt and may connect again after another 15 s.
            Handler connectionTimeoutHandler = new Handler(Looper.getMainLooper());
            connectionTimeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // This timer is never removed. The client and isConnecting && !isConnected
                    // checks make it a no-op once this attempt has finished or a newer one began.
                    if (webSocketClient == attemptClient && isConnecting && !isConnected) {
                        isConnecting = false;
                        if (webSocketClient != null) {
                            try {
                                webSocketClient.close();
                            } catch (Exception e) {
                                // 忽略关闭异常
                            }
                        }
                        handleConnectionTimeout();
                    }
                }
            }, 15000); // 15秒连接超时
            
        } catch (Exception e) {
            // URI errors and failures while building or starting the client end here: no retry is
            // scheduled, only an error broadcast.
            isConnecting = false;
            // 发送连接错误广播
            sendConnectionErrorBroadcast("Connection failed: " + e.getMessage());
        }
    }

    /**
     * 断开WebSocket连接
     */
    public void disconnectWebSocket() {
        // Setting isManualClose first blocks the reconnect paths (onError, the network receiver, a
        // queued reconnect task) while the socket closes. A JSON close message goes out before the
        // WebSocket close so the server receives an explicit close; the flags are then cleared
        // here instead of waiting for onClose.
        isManualClose = true;
        
        try {
            WsLocalEventLogger.append(this, "CLOSE", "disconnectWebSocket, isManualClose=" + isManualClose + ", userId=" + userId);
        } catch (Exception ignored) {}
        
        // 手动关闭连接前，发送 close 通知给服务端
        if (webSocketClient != null) {
            try {
                if (webSocketClient.isOpen()) {
                    JsonObject closeMessage = new JsonObject();
                    closeMessage.addProperty("type", "close");
                    webSocketClient.send(closeMessage.toString());
                    Log.d(TAG, "已发送 close 通知给服务端");
                }
            } catch (Exception e) {
                Log.w(TAG, "发送 close 通知失败: " + e.getMessage());
            }
            
            try {
                webSocketClient.close();
            } catch (Exception e) {
                // 忽略关闭异常
            }
        }
        
        // Cleared synchronously so callers see the disconnected state at once; isBindUidWaiting
        // false also makes any waitForConnectionAndBindUid poller stop on its next tick.
        isConnected = false;
        isConnecting = false;
        // 重置绑定等待标记
        isBindUidWaiting = false;
        stopHeartbeat();
        stopReconnect();
        
        // 发送断开连接广播
        sendConnectionStatusBroadcast(false);
    }

    /**
     * 发送消息
     */
    public void sendMessage(String message) {
        // Sends only while connected; otherwise the text is dropped, not queued, and a connection
        // is started if none is open or opening. A send that throws is swallowed, so callers get
        // no failure signal.
        if (webSocketClient != null && isConnected) {
            try {
                webSocketClient.send(message);
                isWebrtcLoggable(message);
            } catch (Exception e) {
                isWebrtcLoggable(message);
            }
        } else {
            isWebrtcLoggable(message);
            // 尝试重连
            if (!isConnected && !isConnecting) {
                connectWebSocket();
            }
        }
    }
    
    /**
     * 处理WebSocket消息
     */
    private void handleWebSocketMessage(String message) {
        // Parses the frame as a JSON object and routes it by its type field. A null parse result,
        // as Gson gives for empty input, ends handling; non-object JSON and a non-primitive type
        // value throw and are swallowed by the outer catch.
        try {
            Log.d(TAG, message);
            isWebrtcLoggable(message);
            
            JsonObject jsonMessage = gson.fromJson(message, JsonObject.class);
            if (jsonMessage == null) {
                return;
            }
            
            // A frame without type keeps the empty string and falls through the switch to default,
            // where it is ignored.
            String type = "";
            if (jsonMessage.has("type")) {
                type = jsonMessage.get("type").getAsString();
            }
            Log.d(TAG, "WebSocket收到消息, type=" + type + ", message=" + message);
            
            if ("webrtc".equals(type) || "webrtc_signaling".equals(type)) {
                // 通话相关消息：全部交给统一的 NEW_MESSAGE 链路处理（含来电判定）
            }
            
            // 处理不同类型的消息
            switch (type) {
                // Carries the server-assigned client_id that leads into the bindUid exchange.
                case "init":
                    // 处理初始化消息
                    handleInitMessage(jsonMessage);
                    break;
                // Chat payload types: handleNewMessage reparses the raw text, broadcasts it and
                // caches it.
                case "simple":
                case "group":
                case "new_message":
                case "message":
                    // 处理新消息
                    handleNewMessage(message);
                    break;
                // Relationship changes go through the same chat path, which also triggers
                // tryRebindOnMembershipChange; addGroup additionally registers the new group for
                // this client over HTTP.
                case "addGroup":
                case "friendPass":
                case "agreeFriend":
                case "friend_accept":
                    // 关系变更（同意好友/加群）也按消息链路广播，保证列表刷新与数据接收日志一致
                    Log.d(TAG, "收到关系变更消息(type=" + type + ")，走聊天消息链路分发");
                    handleNewMessage(message);
                    // 新加入群聊时，将群ID绑定到当前客户端
                    if ("addGroup".equals(type)) {
                        try {
                            if (jsonMessage.has("data")) {
                                JsonObject groupData = jsonMessage.getAsJsonObject("data");
                                if (groupData != null && groupData.has("id")) {
                                    String fullGroupId = groupData.get("id").getAsString();
                                    String currentClientId = UserPreferences.getClientId(this);
                                    // Binding needs both a non-empty group id and a non-empty
                                    // stored client id; otherwise the HTTP bind is skipped without
                                    // a log.
                                    if (!fullGroupId.isEmpty() && !currentClientId.isEmpty()) {
                                        Log.d(TAG, "新增加群聊，准备绑定群ID: " + fullGroupId + "，客户端ID: " + currentClientId);
                                        bindGroup(fullGroupId, currentClientId);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "处理addGroup消息时绑定群聊失败: " + e.getMessage(), e);
                        }
                    }
                    break;
                case "event":
                    // 处理事件消息
                    handleNewMessage(message);
                    break;
                // Call frames with a top-level action; handleCallMessage rebroadcasts them as
                // CALL_MESSAGE and also as webrtc-shaped NEW_MESSAGE broadcasts.
                case "call":
                    // 处理通话消息
                    handleCallMessage(jsonMessage);
                    break;
                case "webrtc":
                    handleNewMessage(message);
                    break;
                // Signalling frames only update the persisted call lock; nothing is broadcast for
                // them.
                case "webrtc_signaling":
                    // 处理WebRTC信令消息（来电/接听/挂断）
                    handleWebRTCSignaling(jsonMessage);
                    break;
                case "undoMessage":
                case "message_recall":
                    // 撤回消息：直接转发到 NEW_MESSAGE 链路，由下游统一处理
                    Log.d(TAG, "收到撤回消息，转发到 NEW_MESSAGE 链路: type=" + type);
                    handleNewMessage(message);
                    break;
                // Both status variants and isOnline/offline end up in handleUserOnlineStatus.
                case "user_status":
                case "status":
                    // 处理用户在线状态变化
                    handleUserStatusUpdate(message);
                    break;
                case "isOnline":
                case "offline":
                    // 处理用户在线状态变化
                    Log.d(TAG, "WebSocket收到isOnline/offline消息: " + message);
                    // 使用专门的在线状态处理方法
                    handleUserOnlineStatus(message);
                    break;
                // Typing frames and updateConfig reach handlers that do nothing.
                case "typing":
                    // 处理输入状态
                    handleTypingStatus(message);
                    break;
                // The reply goes through sendMessage, so if the socket has dropped in the meantime
                // it starts a connection instead of sending.
                case "ping":
                    // 收到服务端的ping消息，立即回复pong响应
                    Log.d(TAG, "收到服务端ping，回复pong");
                    JsonObject pongMessage = new JsonObject();
                    pongMessage.addProperty("type", "pong");
                    sendMessage(pongMessage.toString());
                    Log.d(TAG, "已发送pong响应");
                    break;
                    
                // Any pong resets both failure counters, which is what keeps the heartbeat from
                // reaching MAX_HEARTBEAT_FAIL_COUNT; latency is computed only once a ping has been
                // sent, since lastPingTime starts at 0.
                case "pong":
                    // 处理心跳pong响应
                    lastPongTime = System.currentTimeMillis();
                    heartbeatFailCount = 0; // 重置心跳失败计数
                    consecutiveTimeouts = 0; // 重置连续超时计数
                    
                    // 计算网络延迟
                    if (lastPingTime > 0) {
                        networkLatency = lastPongTime - lastPingTime;
                        Log.d(TAG, "收到pong响应，心跳正常，网络延迟: " + networkLatency + "ms，重置失败计数");
                    } else {
                        Log.d(TAG, "收到pong响应，心跳正常，重置失败计数");
                    }
                    break;
                    
                case "updateConfig":
                    // 处理配置更新
                    handleConfigUpdate(message);
                    break;
                    
                // Confirms the bind: clears the waiting flag, records the time
                // tryRebindOnMembershipChange compares against, marks the session initialized,
                // drops the reconnect rebind flag and tells in-package listeners through
                // BIND_UID_SUCCESS.
                case "bindUid_success":
                    // 处理 bindUid_success 返回事件并广播
                    isBindUidWaiting = false;
                    Log.d(TAG, "用户身份绑定成功，isInitialized: " + isInitialized + ", needRebindAfterReconnect: " + needRebindAfterReconnect + ", userId: " + (userId != null ? userId : "null") + ", clientId: " + (clientId != null ? clientId : "null"));
                    // 记录最近一次绑定成功时间，供关系变更后的兜底重连判定
                    lastBindUidSuccessTs = System.currentTimeMillis();
                    try {
                        WsLocalEventLogger.append(this, "BIND_UID_SUCCESS", "userId=" + userId + ", clientId=" + clientId + ", needRebindAfterReconnect=" + needRebindAfterReconnect);
                    } catch (Exception ignored) {}
                    // 标记已初始化，防重复绑定
                    isInitialized = true;
                    // 重连后成功恢复身份绑定，重置标记
                    if (needRebindAfterReconnect) {
                        needRebindAfterReconnect = false;
                        Log.d(TAG, "重连后身份绑定成功，重置needRebindAfterReconnect标记");
                    }
                    // 发送广播，通知UI层身份绑定完成
                    Intent bindSuccessIntent = new Intent("BIND_UID_SUCCESS");
                    bindSuccessIntent.putExtra("user_id", userId);
                    bindSuccessIntent.putExtra("client_id", clientId);
                    bindSuccessIntent.setPackage(getPackageName());
                    sendBroadcast(bindSuccessIntent);
                    Log.d(TAG, "身份绑定成功广播已发送");
                    break;
                    
                // Clearing isInitialized lets the next bindUid or sendBindUidMessage call send
                // again; the reason comes from reason, else message, else stays empty.
                case "bindUid_failed":
                    // 处理 bindUid_failed 返回事件并广播
                    isBindUidWaiting = false;
                    Log.e(TAG, "用户身份绑定失败，isInitialized: " + isInitialized + ", needRebindAfterReconnect: " + needRebindAfterReconnect);
                    // 清除初始化标记，允许重试
                    isInitialized = false;
                    // 获取失败原因
                    String failReason = "";
                    if (jsonMessage.has("reason")) {
                        failReason = jsonMessage.get("reason").getAsString();
                    } else if (jsonMessage.has("message")) {
                        failReason = jsonMessage.get("message").getAsString();
                    }
                    Log.e(TAG, "绑定失败原因: " + failReason);
                    try {
                        WsLocalEventLogger.append(this, "BIND_UID_FAILED", "userId=" + userId + ", clientId=" + clientId + ", reason=" + failReason + ", needRebindAfterReconnect=" + needRebindAfterReconnect);
                    } catch (Exception ignored) {}
                    // 发送绑定失败广播，通知UI层绑定失败
                    Intent bindFailedIntent = new Intent("BIND_UID_FAILED");
                    bindFailedIntent.putExtra("user_id", userId);
                    bindFailedIntent.putExtra("client_id", clientId);
                    bindFailedIntent.putExtra("reason", failReason);
                    bindFailedIntent.setPackage(getPackageName());
                    sendBroadcast(bindFailedIntent);
                    Log.e(TAG, "身份绑定失败广播已发送");
                    // 仅在重连场景下，重新获取用户信息并延迟重试绑定
                    if (needRebindAfterReconnect) {
                        // Retries happen only after a reconnect, and only when a user id and token
                        // can be read; outside a reconnect the failure is just reported.
                        Log.d(TAG, "重连后身份绑定失败，尝试重新绑定");
                        refreshUserInfo();
                        Log.d(TAG, "刷新后用户信息 - userId: " + (userId != null ? userId : "null") + ", token存在: " + (token != null && !token.isEmpty()) + ", clientId: " + (clientId != null ? clientId : "null"));
                        if (userId == null || userId.isEmpty() || token == null || token.isEmpty()) {
                            Log.e(TAG, "用户信息缺失，无法重试绑定，需要用户重新登录");
                            sendConnectionErrorBroadcast("用户登录信息已过期，请重新登录");
                        } else {
                            Log.d(TAG, "准备延迟重试身份绑定，最多重试3次");
                            // 最多尝试 3 次，每次延迟 5 秒
                            Handler retryHandler = new Handler(Looper.getMainLooper());
                            // The runnable re-posts itself every 5 s, at most three times,
                            // starting 5 s after the failure, and stops as soon as the socket is
                            // down or isInitialized is true. A bind it sends sets isInitialized,
                            // so the next run stops unless that send was throttled or skipped, or
                            // another bindUid_failed cleared the flag, which also starts its own
                            // chain.
                            retryHandler.postDelayed(new Runnable() {
                                private int retryCount = 0;
                                
                                @Override
                                public void run() {
                                    if (!isConnected || isInitialized) {
                                        Log.d(TAG, "连接已断开或已初始化，停止重试");
                                        return;
                                    }
                                    
                                    retryCount++;
                                    Log.d(TAG, "执行身份绑定重试 (" + retryCount + "/3)");
                                    refreshUserInfo();
                                    sendBindUidMessage();
                                    
                                    if (retryCount < 3) {
                                        // 继续重试
                                        retryHandler.postDelayed(this, 5000);
                                    } else {
                                        Log.e(TAG, "身份绑定重试次数已达上限，发送连接错误广播");
                                        sendConnectionErrorBroadcast("身份绑定重试次数已达上限，请重新登录");
                                    }
                                }
                            }, 5000);
                        }
                    }
                    break;
                    
                default:
                    break;
            }
            
        } catch (Exception e) {
            // Exceptions stop at this catch, so one malformed frame does not propagate out of
            // onMessage.
            isWebrtcLoggable(message);
        }
    }

    /**
     * 处理初始化消息
     */
    private void handleInitMessage(JsonObject jsonMessage) {
        // Only frames with client_id do anything: the id is stored in preferences and the field,
        // broadcast as CLIENT_ID_RECEIVED, and a bind is sent if a user id and token are known.
        // Both branches of the rebind check call sendBindUidMessage; they differ only in the log
        // line.
        try {
            if (jsonMessage.has("client_id")) {
                String newClientId = jsonMessage.get("client_id").getAsString();
                UserPreferences.setClientId(this, newClientId);
                this.clientId = newClientId;
                
                // 发送client_id广播
                Intent clientIdIntent = new Intent("CLIENT_ID_RECEIVED");
                clientIdIntent.putExtra("client_id", newClientId);
                clientIdIntent.setPackage(getPackageName());
                sendBroadcast(clientIdIntent);
                
                // 确保用户信息是最新的
                refreshUserInfo();
                
                // 检查用户ID和Token是否存在
                Log.d(TAG, "handleInitMessage - userId: " + (userId != null ? userId : "null") + 
                      ", token存在: " + (token != null && !token.isEmpty()) + 
                      ", clientId: " + (clientId != null ? clientId : "null") + 
                      ", needRebindAfterReconnect: " + needRebindAfterReconnect);
                
                if (userId != null && !userId.isEmpty() && token != null && !token.isEmpty()) {
                    if (needRebindAfterReconnect) {
                        Log.d(TAG, "重连后自动恢复身份绑定，用户ID: " + userId + ", clientId: " + newClientId);
                        // 重连后自动恢复身份绑定
                        sendBindUidMessage();
                    } else {
                        Log.d(TAG, "首次连接或正常连接，绑定身份，用户ID: " + userId + ", clientId: " + newClientId);
                        // 首次连接或正常连接，直接绑定
                        sendBindUidMessage();
                    }
                } else {
                    Log.w(TAG, "无法自动恢复身份绑定 - 用户ID: " + (userId != null ? userId : "null") + ", Token: " + (token != null ? "存在" : "null") + ", 需要重连绑定: " + needRebindAfterReconnect);
                    
                    // 如果重连后仍然没有用户信息，尝试刷新一次
                    if (needRebindAfterReconnect) {
                        // Only after a reconnect does missing login data get one more read and,
                        // failing that, an error broadcast; on a first connection the gap is just
                        // logged.
                        Log.d(TAG, "重连后用户信息缺失，尝试刷新用户信息");
                        refreshUserInfo();
                        if (userId != null && !userId.isEmpty() && token != null && !token.isEmpty()) {
                            Log.d(TAG, "刷新用户信息后重新尝试绑定身份");
                            sendBindUidMessage();
                        } else {
                            Log.e(TAG, "刷新用户信息后仍无法绑定身份，用户信息可能已过期");
                            sendConnectionErrorBroadcast("User authentication info expired after reconnection");
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * 处理新消息
     */
    private void handleNewMessage(String message) {
        // Reparses the raw frame, keeps only the listed chat and relationship types that have a
        // data object, and pulls out recipient, sender and group flag under fallback key names.
        // Every frame that gets this far is broadcast as NEW_MESSAGE and REFRESH_CHAT_LIST and
        // then cached; webrtc frames are finally checked for an incoming call.
        try {
            isWebrtcLoggable(message);
            
            JsonObject jsonMessage = gson.fromJson(message, JsonObject.class);
            if (jsonMessage == null) {
                return;
            }
            
            // 检查消息类型
            String messageType = jsonMessage.has("type") ? jsonMessage.get("type").getAsString() : "";
            
            // 解析消息数据
            JsonObject payload = null;
            String fromUser = "";
            String toUser = "";
            String toContactId = "";
            int isGroup = 0;
            
            // 支持simple、group、new_message、message等多种类型
            boolean isChatMessage = "simple".equals(messageType) || "group".equals(messageType) || 
                                  "new_message".equals(messageType) || "message".equals(messageType) ||
                                  "chat".equals(messageType) || "text".equals(messageType) ||
                                  "image".equals(messageType) || "voice".equals(messageType) ||
                                  "video".equals(messageType) || "file".equals(messageType) ||
                                  "webrtc".equals(messageType) || "undoMessage".equals(messageType) ||
                                  "message_recall".equals(messageType) || "event".equals(messageType) ||
                                  "addGroup".equals(messageType) || "friendPass".equals(messageType) ||
                                  "agreeFriend".equals(messageType) || "friend_accept".equals(messageType);
            
            // The list also accepts chat, text, image, voice, video and file, which
            // handleWebSocketMessage does not route here; any other type returns without a
            // broadcast.
            if (!isChatMessage) {
                return;
            }
            
            // 消息数据必须位于 data 字段
            if (!jsonMessage.has("data")) {
                return;
            }
            
            String currentUserId = UserPreferences.getUserId(this);
            // A data value that is not an object throws here and the outer catch drops the frame
            // without a log.
            payload = jsonMessage.getAsJsonObject("data");
            if (payload == null) {
                return;
            }
            
            // 宽容解析字段，兼容蛇形/驼峰/包裹对象形式
            // toContactId
            try {
                // The first present key wins: toContactId, then to_contact_id, then toContact; a
                // value that is not a primitive throws and leaves the field empty.
                if (payload.has("toContactId")) toContactId = payload.get("toContactId").getAsString();
                else if (payload.has("to_contact_id")) toContactId = payload.get("to_contact_id").getAsString();
                else if (payload.has("toContact")) toContactId = payload.get("toContact").getAsString();
            } catch (Exception e) {
            }

            // to_user / toUser
            try {
                // Same first-present rule for the recipient user: to_user, then toUser, then to.
                if (payload.has("to_user")) toUser = payload.get("to_user").getAsString();
                else if (payload.has("toUser")) toUser = payload.get("toUser").getAsString();
                else if (payload.has("to")) toUser = payload.get("to").getAsString();
            } catch (Exception e) {
            }

            // from_user（支持字符串或对象结构）
            try {
                // Sender comes from from_user, fromUser, from or sender, first present wins; an
                // object value yields its user_id, else id, else account, so from_user holding an
                // object with id 7 gives 7.
                if (payload.has("from_user")) {
                    if (payload.get("from_user").isJsonObject()) {
                        JsonObject fu = payload.getAsJsonObject("from_user");
                        if (fu.has("user_id")) fromUser = fu.get("user_id").getAsString();
                        else if (fu.has("id")) fromUser = fu.get("id").getAsString();
                        else if (fu.has("account")) fromUser = fu.get("account").getAsString();
                    } else {
                        fromUser = payload.get("from_user").getAsString();
                    }
                } else if (payload.has("fromUser")) {
                    if (payload.get("fromUser").isJsonObject()) {
                        JsonObject fu = payload.getAsJsonObject("fromUser");
                        if (fu.has("user_id")) fromUser = fu.get("user_id").getAsString();
                        else if (fu.has("id")) fromUser = fu.get("id").getAsString();
                        else if (fu.has("account")) fromUser = fu.get("account").getAsString();
                    } else {
                        fromUser = payload.get("fromUser").getAsString();
                    }
                } else if (payload.has("from")) {
                    if (payload.get("from").isJsonObject()) {
                        JsonObject fu = payload.getAsJsonObject("from");
                        if (fu.has("user_id")) fromUser = fu.get("user_id").getAsString();
                        else if (fu.has("id")) fromUser = fu.get("id").getAsString();
                        else if (fu.has("account")) fromUser = fu.get("account").getAsString();
                    } else {
                        fromUser = payload.get("from").getAsString();
                    }
                } else if (payload.has("sender")) {
                    if (payload.get("sender").isJsonObject()) {
                        JsonObject fu = payload.getAsJsonObject("sender");
                        if (fu.has("user_id")) fromUser = fu.get("user_id").getAsString();
                        else if (fu.has("id")) fromUser = fu.get("id").getAsString();
                        else if (fu.has("account")) fromUser = fu.get("account").getAsString();
                    } else {
                        fromUser = payload.get("sender").getAsString();
                    }
                }
            } catch (Exception e) {
            }

            // 处理is_group字段
            if (payload.has("is_group")) {
                // is_group is preferred over isGroup; getAsInt accepts numbers and numeric
                // strings, so 1 and the string 1 both give 1, while true or other text fails and
                // gives 0.
                try {
                    isGroup = payload.get("is_group").getAsInt();
                } catch (Exception e) {
                    Log.e(TAG, "解析is_group字段失败: " + e.getMessage(), e);
                    isGroup = 0;
                }
            } else if (payload.has("isGroup")) {
                try {
                    isGroup = payload.get("isGroup").getAsInt();
                } catch (Exception e) {
                    Log.e(TAG, "解析isGroup字段失败: " + e.getMessage(), e);
                    isGroup = 0;
                }
            }
            
            
            // 详细的调试信息
            Log.d(TAG, "群聊消息调试信息：");
            Log.d(TAG, "  isGroup: " + isGroup);
            Log.d(TAG, "  toContactId: " + toContactId);
            Log.d(TAG, "  toUser: " + toUser);
            Log.d(TAG, "  fromUser: " + fromUser);
            Log.d(TAG, "  currentUserId: " + currentUserId);
            isWebrtcLoggable(message);
            
            // 记录消息接收原因（所有消息都会被接收）
            // 1. 如果是发给当前用户的消息
            if (currentUserId != null && (currentUserId.equals(toContactId) || currentUserId.equals(toUser))) {
                Log.d(TAG, "消息接收条件满足：是发给当前用户的");
            }
            // 2. 如果是群聊消息
            else if (isGroup == 1) {
                Log.d(TAG, "消息接收条件满足：是群聊消息");
            }
            // 3. 检查消息是否包含chatId或conversationId
            else if (currentUserId != null && !currentUserId.isEmpty()) {
                String chatId = payload.has("chatId") ? payload.get("chatId").getAsString() : "";
                String conversationId = payload.has("conversationId") ? payload.get("conversationId").getAsString() : "";
                
                if (chatId.isEmpty() && conversationId.isEmpty()) {
                    Log.d(TAG, "消息接收条件满足：默认接收所有消息");
                } else {
                    Log.d(TAG, "消息接收条件满足：包含chatId或conversationId");
                }
            } else {
                // 如果无法确定用户ID，默认接收
                Log.d(TAG, "消息接收条件满足：无法确定用户ID，默认接收");
            }
            
            Log.d(TAG, "消息将被接收处理：shouldReceive=true");
            
            // Relationship frames also trigger a throttled rebind so the server refreshes what it
            // sends to this client.
            if ("addGroup".equals(messageType) || "friendPass".equals(messageType) ||
                "agreeFriend".equals(messageType) || "friend_accept".equals(messageType)) {
                // 关系变更后向服务端补一次绑定，刷新下行订阅
                tryRebindOnMembershipChange(messageType);
            }

            // 发送新消息广播，通知UI层处理
            Intent messageIntent = new Intent("NEW_MESSAGE");
            // NEW_MESSAGE is limited to this package and carries the raw frame twice, as message
            // and payload, plus the parsed sender, recipient, group flag and receive time.
            messageIntent.putExtra("message", message);
            messageIntent.putExtra("messageType", messageType);
            // 额外透传，兼容下游需要解析 webrtc 的模块
            messageIntent.putExtra("payload", message);
            messageIntent.setPackage(getPackageName());
            messageIntent.putExtra("from_user", fromUser);
            messageIntent.putExtra("to_user", toUser);
            messageIntent.putExtra("toContactId", toContactId);
            messageIntent.putExtra("is_group", isGroup);
            messageIntent.putExtra("timestamp", System.currentTimeMillis());
            isWebrtcLoggable(message);
            sendBroadcast(messageIntent);

            // 额外发送刷新聊天列表广播，保证在所有消息类型下触发列表刷新
            Intent refreshIntent = new Intent("REFRESH_CHAT_LIST");
            // Sent for every accepted type, with the same fields, so list screens refresh even for
            // frames they do not parse.
            refreshIntent.putExtra("reason", "new_message");
            refreshIntent.putExtra("messageType", messageType);
            // 透传必要字段，便于接收方按需快速定位
            refreshIntent.putExtra("payload", message);
            refreshIntent.putExtra("from_user", fromUser);
            refreshIntent.putExtra("to_user", toUser);
            refreshIntent.putExtra("toContactId", toContactId);
            refreshIntent.putExtra("is_group", isGroup);
            refreshIntent.putExtra("timestamp", System.currentTimeMillis());
            refreshIntent.setPackage(getPackageName());
            // 对webrtc消息静默处理（不打印日志）
            if ("webrtc".equals(messageType)) {
                // 静默处理，不打印日志
            }
            // After this broadcast the payload is cached; cacheMessageToLocal catches its own
            // errors, so a storage failure cannot undo or block the two broadcasts already sent.
            sendBroadcast(refreshIntent);
            
            // 缓存消息到本地数据库
            cacheMessageToLocal(payload, toContactId, fromUser, isGroup);

            // 针对WebRTC来电，额外发送来电通知
            if ("webrtc".equals(messageType)) {
                // Incoming-call check: data.extends.event must be calling or incoming, the trimmed
                // sender must differ from the logged-in user, and the trimmed to_user or
                // toContactId must equal it. For user 42, a frame from 7 with to_user 42 and event
                // calling qualifies; the same frame sent from 42 does not.
                try {
                    // 检查是否是来电（对方发给自己）
                    String currentUserIdForCall = UserPreferences.getUserId(this);
                    // 规范化判断，避免因字符串首尾空格导致误判
                    String normCurrent = currentUserIdForCall == null ? "" : currentUserIdForCall.trim();
                    String normFrom = fromUser == null ? "" : fromUser.trim();
                    String normTo = toUser == null ? "" : toUser.trim();
                    String normContact = toContactId == null ? "" : toContactId.trim();
                    String eventForCheck = "";
                    try {
                        if (payload != null && payload.has("extends") && payload.get("extends").isJsonObject()) {
                            JsonObject ext = payload.getAsJsonObject("extends");
                            if (ext.has("event") && !ext.get("event").isJsonNull()) {
                                eventForCheck = ext.get("event").getAsString();
                            }
                        }
                    } catch (Exception ignore) {}
                    boolean isIncomingByEvent = "calling".equals(eventForCheck) || "incoming".equals(eventForCheck);
                    boolean notSelfSender = !normCurrent.isEmpty() && !normCurrent.equals(normFrom);
                    boolean isForMeByNorm = !normCurrent.isEmpty() && (normCurrent.equals(normTo) || normCurrent.equals(normContact));

                    // 仅当对方为calling事件且发给当前用户时，才判定为来电
                    if (isIncomingByEvent && notSelfSender && isForMeByNorm) {
                        Log.d(TAG, "检测到WebRTC来电事件(" + eventForCheck + ")，开始处理来电通知");
                        
                        // 将通知处理移到后台线程，避免阻塞消息分发
                        final String callFromUser = fromUser;
                        final String callToUser = toUser;
                        final String callToContactId = toContactId;
                        // Notification handling leaves the socket thread so frame dispatch is not
                        // held up by its parsing and logging.
                        new Thread(() -> {
                            try {
                                handleIncomingCallNotification(message, callFromUser, callToUser, callToContactId);
                            } catch (Exception e) {
                                Log.e(TAG, "异步处理来电通知失败", e);
                            }
                        }).start();
                    } else {
                        // Goes through logThrottled, so a burst of non-call webrtc frames produces
                        // at most one line per 3 s.
                        logThrottled("webrtc_incoming_skip", "跳过来电通知: event=" + eventForCheck + ", from=" + normFrom + ", to=" + normTo + ", toContactId=" + normContact + ", myUid=" + normCurrent);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "WebRTC来电判定异常，跳过来电通知: " + e.getMessage());
                }
            }
            
        } catch (Exception e) {
            // 静默异常，不输出日志
        }
    }

    /**
     * 关系变更时尝试重绑一次（异步延迟兜底），加速下行订阅生效。
     * 实现策略：
     * 1) 避免频繁触发：短时间（3s）内只触发一次。
     * 2) 优先调用 forceRebindUid()（发送 bindUid），并在 4 秒后检查是否需要兜底重连。
     */
    private void tryRebindOnMembershipChange(String eventType) {
        // Debounced to once per 3 s, with the timestamp taken before the connection check, so a
        // call while disconnected still uses the window. forceRebindUid sends a bind; 4 s later,
        // if still connected and no bindUid_success arrived after rebindStartTs, triggerReconnect
        // runs. A success 1 s after the rebind prevents that; a bind swallowed by the 5 s throttle
        // does not.
        try {
            final long nowTs = System.currentTimeMillis();
            if (nowTs - lastRebindOnMembershipChangeTs < 3000) {
                Log.d(TAG, "关系变更(" + eventType + ")重绑被防抖拦截");
                return;
            }
            lastRebindOnMembershipChangeTs = nowTs;

            if (!isConnected) {
                Log.w(TAG, "关系变更(" + eventType + ")但WebSocket未连接，跳过快速重绑");
                return;
            }

            Log.d(TAG, "关系变更(" + eventType + ")，尝试快速重绑以刷新下行订阅（forceRebindUid）");
            final long rebindStartTs = System.currentTimeMillis();
            // 主动触发一次绑定
            forceRebindUid();

            // 延迟兜底：若 4 秒内未看到 bindUid_success 回执，则重连一次
            new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // rebindStartTs is captured before the bind, so only a success recorded
                        // after it counts.
                        if (isConnected && lastBindUidSuccessTs < rebindStartTs) {
                            Log.w(TAG, "关系变更后快速重绑疑似未生效，执行一次兜底重连");
                            triggerReconnect();
                        }
                    } catch (Exception ex) {
                        Log.w(TAG, "关系变更兜底重连失败: " + ex.getMessage());
                    }
                }
            }, 4000);
        } catch (Exception e) {
            Log.w(TAG, "关系变更触发重绑失败: " + e.getMessage());
        }
    }
    
    /**
     * 处理用户状态更新
     */
    private void handleUserStatusUpdate(String message) {
        // Status frames share the online-status handler.
        handleUserOnlineStatus(message);
    }
    

    
    /**
     * 缓存消息到本地数据库
     */
    private MessageCacheManager messageCacheManager;
    
    /**
     * Stores a chat payload in the local cache when it has an id. For one-to-one messages
     * addressed to the logged-in user the conversation key becomes the sender, so a message from 7
     * to user 42 is stored under 7; group messages keep toContactId. An existing conversation and
     * id pair is not written again.
     */
    private void cacheMessageToLocal(JsonObject messageData, String toContactId, String fromUser, int isGroup) {
        try {
            if (messageCacheManager == null || messageData == null) {
                return;
            }
            // 单聊发给我的消息归入发送者的会话，与会话列表和聊天页读取缓存的会话ID一致
            if (isGroup != 1 && toContactId != null && toContactId.equals(UserPreferences.getUserId(this))) {
                toContactId = fromUser;
            }
            
            // 提取消息信息
            String messageId = messageData.has("id") ? messageData.get("id").getAsString() : "";
            String content = messageData.has("content") ? messageData.get("content").getAsString() : "";
            // type here is the payload's own message type, defaulting to text, not the frame type.
            String type = messageData.has("type") ? messageData.get("type").getAsString() : "text";
            long timestamp = System.currentTimeMillis();
            
            // 尝试从JsonObject获取时间戳
            if (messageData.has("sendTime")) {
                // sendTime replaces the receive time when present and numeric, and is stored in
                // whatever unit the server sent.
                try {
                    JsonElement sendTimeElement = messageData.get("sendTime");
                    if (sendTimeElement != null && !sendTimeElement.isJsonNull()) {
                        timestamp = sendTimeElement.getAsLong();
                    }
                } catch (Exception e) {
                    // 如果解析失败，使用默认值
                    timestamp = System.currentTimeMillis();
                }
            }
            
            // 如果有messageId，使用MessageCacheManager缓存
            if (!messageId.isEmpty()) {
                // 创建Message对象
                String currentUserId = UserPreferences.getUserId(this);
                Message message = new Message(messageId, toContactId, fromUser, currentUserId, content, type);
                message.setTimestamp(timestamp);
                message.setGroup(isGroup == 1);
                
                // 设置其他可选字段
                if (messageData.has("mediaUrl") && !messageData.get("mediaUrl").isJsonNull()) {
                    message.setMediaUrl(messageData.get("mediaUrl").getAsString());
                }
                if (messageData.has("fileName") && !messageData.get("fileName").isJsonNull()) {
                    message.setFileName(messageData.get("fileName").getAsString());
                }
                if (messageData.has("fileSize") && !messageData.get("fileSize").isJsonNull()) {
                    try {
                        message.setFileSize(messageData.get("fileSize").getAsLong());
                    } catch (Exception e) {
                        // 忽略解析异常
                    }
                }
                if (messageData.has("extends") && !messageData.get("extends").isJsonNull()) {
                    JsonElement ext = messageData.get("extends");
                    // A primitive extends value is stored as its string, an object or array as its
                    // JSON text.
                    message.setExtendsField(ext.isJsonPrimitive() ? ext.getAsString() : ext.toString());
                }
                
                // 检查消息是否已存在，避免重复缓存
                if (!messageCacheManager.messageExists(toContactId, messageId)) {
                    // The existence check and the write are separate calls, keyed on the possibly
                    // rewritten conversation id.
                    messageCacheManager.cacheMessage(message);
                    Log.d(TAG, "消息已缓存: " + messageId + ", chatId: " + toContactId);
                } else {
                    Log.d(TAG, "消息已存在，跳过缓存: " + messageId);
                }
            }
            
        } catch (Exception e) {
            Log.e(TAG, "缓存消息失败: " + e.getMessage());
            // 不抛出异常，避免影响主流程
        }
    }
    
    /**
     * 处理用户在线状态更新
     */
    private void handleUserOnlineStatus(String message) {
        // Accepts either a data wrapper or a flat object. id is read as an int first, so 12 gives
        // 12, and a string such as u9 fails that read and is used as text; is_online defaults to 0
        // when absent. The result goes out as USER_ONLINE_STATUS.
        Log.d(TAG, "handleUserOnlineStatus 收到在线状态消息: " + message);
        try {
            Gson gson = new Gson();
            JsonObject json = gson.fromJson(message, JsonObject.class);
            
            if (json == null) return;
            
            // 提取data对象（如果存在的话）
            JsonObject data = json.has("data") ? json.getAsJsonObject("data") : json;
            if (data == null) {
                Log.e(TAG, "handleUserOnlineStatus: data is null");
                return;
            }
            
            Log.d(TAG, "handleUserOnlineStatus data keys: " + data.keySet());
            
            // 从data对象中提取用户ID，服务器使用id字段
            String userId = "";
            if (data.has("id")) {
                try {
                    userId = String.valueOf(data.get("id").getAsInt());
                } catch (Exception e) {
                    userId = data.get("id").getAsString();
                }
            }
            
            // 从data对象中提取在线状态，服务器使用is_online字段
            int isOnline = 0;
            if (data.has("is_online")) {
                isOnline = data.get("is_online").getAsInt();
            }
            
            Log.d(TAG, "handleUserOnlineStatus: userId=" + userId + ", isOnline=" + isOnline);
            try {
                // this.userId is needed because the local userId shadows the field; the log tags
                // the event SELF when it concerns the logged-in user.
                String who = (userId != null && userId.equals(this.userId)) ? "SELF" : "OTHER";
                WsLocalEventLogger.append(this, "ONLINE_STATUS", who + " userId=" + userId + ", isOnline=" + isOnline);
            } catch (Exception ignored) {}
            
            // 创建在线状态变化广播
            Intent statusIntent = new Intent("USER_ONLINE_STATUS");
            statusIntent.putExtra("user_id", userId);
            statusIntent.putExtra("is_online", isOnline);
            sendBroadcast(statusIntent);
        } catch (Exception e) {
            Log.e(TAG, "handleUserOnlineStatus error: " + e.getMessage());
        }
    }
    
    /**
     * 处理通话消息
     */
    private void handleCallMessage(JsonObject jsonMessage) {
        // Needs a top-level action; without one the frame is dropped. It rebroadcasts the raw
        // frame as CALL_MESSAGE, then builds a webrtc-style frame with data.extends.event and
        // status so NEW_MESSAGE listeners see old and new call formats alike, and finally sets the
        // call lock on calling.
        try {
            // 发送通话消息广播，通知UI层处理
            if (!jsonMessage.has("action")) {
                return;
            }
            String action = jsonMessage.get("action").getAsString();
            Intent callIntent = new Intent("CALL_MESSAGE");
            callIntent.putExtra("message", jsonMessage.toString());
            callIntent.putExtra("action", action);
            callIntent.setPackage(getPackageName());
            sendBroadcast(callIntent);

            // 同时构造统一的 NEW_MESSAGE（type=webrtc, data.extends.event=...）
            try {
                // is_video decides the call kind when present. Otherwise the top-level type is
                // parsed as an int, but for these frames it is the string call, so that parse
                // fails and the call counts as voice.
                boolean isVideo = false;
                if (jsonMessage.has("is_video")) {
                    try { isVideo = jsonMessage.get("is_video").getAsBoolean(); } catch (Exception ignore) { isVideo = false; }
                } else if (jsonMessage.has("type")) {
                    try { isVideo = jsonMessage.get("type").getAsInt() == 1; } catch (Exception ignore) { isVideo = false; }
                }
                String currentUserId = UserPreferences.getUserId(this);
                String fromUser = jsonMessage.has("from_user") ? jsonMessage.get("from_user").getAsString() : "";
                String toUser = "";
                if (jsonMessage.has("to_user")) {
                    toUser = jsonMessage.get("to_user").getAsString();
                } else if (jsonMessage.has("target_user_id")) {
                    toUser = jsonMessage.get("target_user_id").getAsString();
                } else if (jsonMessage.has("to")) {
                    try { toUser = jsonMessage.get("to").getAsString(); } catch (Exception ignore) { toUser = ""; }
                }
                String toContactId = "";
                if (jsonMessage.has("toContactId")) {
                    toContactId = jsonMessage.get("toContactId").getAsString();
                } else if (jsonMessage.has("to_contact_id")) {
                    toContactId = jsonMessage.get("to_contact_id").getAsString();
                } else if (jsonMessage.has("toContact")) {
                    toContactId = jsonMessage.get("toContact").getAsString();
                } else if (!toUser.isEmpty()) {
                    // The contact id falls back to the recipient user when no contact key is
                    // present.
                    toContactId = toUser;
                }

                // 自己呼叫自己的消息直接忽略
                String normCurrent = currentUserId != null ? currentUserId.trim() : "";
                String normFrom = fromUser != null ? fromUser.trim() : "";
                String normTo = toUser != null ? toUser.trim() : "";
                String normContact = toContactId != null ? toContactId.trim() : "";
                // A frame where the logged-in user is both sender and recipient is dropped before
                // any NEW_MESSAGE; because return leaves the whole method, the calling lock is not
                // set for it either.
                if (!normCurrent.isEmpty() && normCurrent.equals(normFrom)
                        && (normCurrent.equals(normTo) || normCurrent.equals(normContact))) {
                    logThrottled("webrtc_self_call_ignored", "handleCallMessage ignore self-call: action=" + action + ", from=" + normFrom + ", to=" + normTo + ", toContactId=" + normContact);
                    return;
                }

                JsonObject data = new JsonObject();
                // A missing id becomes call_ plus the current time, and msg_id falls back to that
                // same id.
                data.addProperty("id", jsonMessage.has("id") ? jsonMessage.get("id").getAsString() : ("call_" + System.currentTimeMillis()));
                data.addProperty("msg_id", jsonMessage.has("msg_id") ? jsonMessage.get("msg_id").getAsString() : data.get("id").getAsString());
                data.addProperty("content", buildCallContent(action, isVideo));
                data.addProperty("type", "webrtc");
                data.addProperty("from_user", fromUser);
                if (!toUser.isEmpty()) { data.addProperty("to_user", toUser); }
                data.addProperty("toContactId", toContactId);
                data.addProperty("is_group", 0);
                data.addProperty("sendTime", System.currentTimeMillis());

                JsonObject ext = new JsonObject();
                ext.addProperty("type", isVideo ? 1 : 0);
                // answer becomes acceptRtc, the event name handleWebRTCSignaling also accepts;
                // other actions pass through unchanged.
                ext.addProperty("event", "answer".equals(action) ? "acceptRtc" : action);
                // 透传可能的 status / code / callTime
                try { if (jsonMessage.has("status")) ext.addProperty("status", jsonMessage.get("status").getAsString()); } catch (Exception ignore) {}
                try { if (jsonMessage.has("code")) ext.addProperty("code", jsonMessage.get("code").getAsInt()); } catch (Exception ignore) {}
                try { if (jsonMessage.has("callTime")) ext.addProperty("callTime", jsonMessage.get("callTime").getAsString()); } catch (Exception ignore) {}
                // 若服务端未提供 status，则按 action 映射一个最小状态
                if (!ext.has("status")) {
                    // Without a server status one is derived from action: answer 2, reject -1,
                    // busy -2, hangup 0, and 1 for calling or anything else.
                    String mapped = "1"; // 默认呼叫中
                    if ("answer".equals(action)) {
                        mapped = "2"; // 通话中
                    } else if ("reject".equals(action)) {
                        mapped = "-1"; // 拒绝通话
                    } else if ("busy".equals(action)) {
                        mapped = "-2"; // 忙线中
                    } else if ("hangup".equals(action)) {
                        mapped = "0"; // 已挂断
                    }
                    ext.addProperty("status", mapped);
                }
                data.add("extends", ext);

                // 补充 fromUser 结构，便于 UI 展示来电用户名
                try {
                    // user_id and id are the sender parsed as an int, or 0 when empty or
                    // non-numeric; nickname and avatar are filled only when the logged-in user is
                    // the caller, otherwise they stay empty.
                    JsonObject fromUserObj = new JsonObject();
                    int uidInt = 0;
                    try { uidInt = fromUser != null && !fromUser.trim().isEmpty() ? Integer.parseInt(fromUser.trim()) : 0; } catch (Exception ignore) {}
                    fromUserObj.addProperty("user_id", uidInt);
                    // 自己发起时，补充真实昵称与头像；否则留空
                    String myNick = "";
                    String myAvatar = "";
                    if (currentUserId != null && currentUserId.equals(fromUser)) {
                        try {
                            try { myNick = UserPreferences.getNickname(this); } catch (Exception ignore) { myNick = ""; }
                            myAvatar = UserPreferences.getAvatar(this);
                        } catch (Exception ignore) { myAvatar = ""; }
                    }
                    fromUserObj.addProperty("realname", myNick != null ? myNick : "");
                    fromUserObj.addProperty("avatar", myAvatar != null ? myAvatar : "");
                    fromUserObj.addProperty("displayName", myNick != null ? myNick : "");
                    fromUserObj.addProperty("id", uidInt);
                    data.add("fromUser", fromUserObj);
                } catch (Exception ignore) {}

                JsonObject webrtcMessage = new JsonObject();
                webrtcMessage.addProperty("type", "webrtc");
                webrtcMessage.add("data", data);

                Intent newMsg = new Intent("NEW_MESSAGE");
                newMsg.putExtra("message", webrtcMessage.toString());
                newMsg.putExtra("messageType", "webrtc");
                newMsg.putExtra("from_user", fromUser);
                newMsg.putExtra("to_user", toUser);
                newMsg.putExtra("toContactId", toContactId);
                newMsg.putExtra("is_group", 0);
                newMsg.putExtra("timestamp", System.currentTimeMillis());
                newMsg.setPackage(getPackageName());
                sendBroadcast(newMsg);
            } catch (Exception ignore) {}

            // 设置通话锁（发起呼叫时）
            if ("calling".equals(action)) {
                // Only calling changes the lock on this path; clearing it happens in
                // handleWebRTCSignaling.
                setWebrtcLocked(true);
            }
        } catch (Exception e) {
            // 静默异常
        }
    }

    /**
     * Builds the display text from action and call kind; an unrecognised action gives just the
     * call kind.
     */
    private String buildCallContent(String action, boolean isVideo) {
        String t = isVideo ? "视频通话" : "语音通话";
        if ("calling".equals(action)) return "正在请求与您" + t;
        if ("answer".equals(action)) return t + "已接听";
        if ("reject".equals(action)) return "对方拒绝了" + t;
        if ("busy".equals(action)) return "对方" + t + "忙线中";
        if ("hangup".equals(action)) return t + "已结束";
        return t;
    }

    /**
     * The call lock lives in SharedPreferences rather than a field, so it outlives this service
     * instance and process restarts.
     */
    private static final String PREFS_WEBRTC = "qxim_webrtc_prefs";
    private static final String KEY_WEBRTC_LOCK = "webrtcLock";

    /**
     * Any failure reading preferences reports unlocked.
     */
    private boolean isWebrtcLocked() {
        try {
            SharedPreferences sp = getSharedPreferences(PREFS_WEBRTC, MODE_PRIVATE);
            return sp.getBoolean(KEY_WEBRTC_LOCK, false);
        } catch (Exception e) { return false; }
    }

    /**
     * apply() makes the value visible in this process at once and writes to disk in the
     * background; failures are ignored.
     */
    private void setWebrtcLocked(boolean locked) {
        try {
            SharedPreferences sp = getSharedPreferences(PREFS_WEBRTC, MODE_PRIVATE);
            sp.edit().putBoolean(KEY_WEBRTC_LOCK, locked).apply();
        } catch (Exception e) { }
    }
    
    /**
     * 处理WebRTC信令消息
     */
    private void handleWebRTCSignaling(JsonObject jsonMessage) {
        // Looks only at data.event: calling, acceptRtc and answer set the lock, hangup and reject
        // clear it, and other events or frames without data leave it alone. Each write happens
        // only when the stored value differs.
        try {
            // 提取信令数据
            if (jsonMessage.has("data")) {
                JsonObject data = jsonMessage.getAsJsonObject("data");
                
                // 检查data是否包含我们期望的字段
                if (data.has("event")) {
                    String event = data.get("event").getAsString();
                    
                    // 根据事件类型更新通话锁
                    if ("calling".equals(event)) {
                        // 呼叫中：加锁
                        if (!isWebrtcLocked()) {
                            setWebrtcLocked(true);
                        }
                    } else if ("acceptRtc".equals(event) || "answer".equals(event)) {
                        // 接听成功，保持锁定
                        if (!isWebrtcLocked()) {
                            setWebrtcLocked(true);
                        }
                    } else if ("hangup".equals(event) || "reject".equals(event)) {
                        // 挂断/拒绝：解锁
                        if (isWebrtcLocked()) {
                            setWebrtcLocked(false);
                        }
                    }
                }
            }
            
        } catch (Exception e) {
        }
    }
    
    
    /**
     * 外部调用：请求身份绑定（用于从外部触发bindUid）
     */
    public void requestBindUid() {
        // Same as the start-intent path but without the static 8 s throttle, for callers bound to
        // the service.
        Log.d(TAG, "外部请求身份绑定，当前状态 - 连接: " + isConnected + ", 已初始化: " + isInitialized);
        bindUid();
    }
    
    /**
     * 强制重新绑定身份（重连时使用）
     */
    public void forceRebindUid() {
        // Raising needRebindAfterReconnect makes sendBindUidMessage ignore isInitialized, but its
        // 5 s throttle still applies, so two forced rebinds within 5 s send once.
        Log.d(TAG, "强制重新绑定身份，当前状态 - 连接: " + isConnected + ", 已初始化: " + isInitialized);
        
        if (isConnected) {
            // 标记需要重新绑定
            needRebindAfterReconnect = true;
            // 发送bindUid消息
            sendBindUidMessage();
        } else {
            Log.w(TAG, "WebSocket未连接，无法强制重新绑定身份");
        }
    }

    /**
     * 通过 HTTP 接口将群聊绑定到客户端
     * @param fullGroupId 群聊完整编码ID（从addGroup消息的data.id中提取）
     * @param clientId 客户端ID
     */
    private void bindGroup(String fullGroupId, String clientId) {
        // Registers a group for this client through the HTTP API with a Bearer header built from
        // the stored token. The call is asynchronous, and no outcome changes service state;
        // responses only produce log lines.
        if (fullGroupId == null || fullGroupId.isEmpty() || clientId == null || clientId.isEmpty()) {
            Log.w(TAG, "绑定群聊失败：参数不完整");
            return;
        }
        
        // 获取用户token
        String token = UserPreferences.getToken(this);
        if (token == null || token.isEmpty()) {
            Log.e(TAG, "绑定群聊失败：Token为空");
            return;
        }
        
        // 初始化ApiService
        ApiService apiService = ApiClient.createService(ApiService.class);

        
        // 构建Authorization头 (Bearer token格式)
        String authorization = "Bearer " + token;
        
        // 记录绑定操作信息
        Log.d(TAG, "发送bindGroup请求：fullGroupId=" + fullGroupId + ", clientId=" + clientId);
        
        // 调用HTTP接口
        Call<ApiService.ApiResponse<Void>> call = apiService.bindGroup(authorization, clientId, fullGroupId);
        call.enqueue(new Callback<ApiService.ApiResponse<Void>>() {
            @Override
            public void onResponse(Call<ApiService.ApiResponse<Void>> call, Response<ApiService.ApiResponse<Void>> response) {
                if (response.isSuccessful()) {
                    ApiService.ApiResponse<Void> body = response.body();
                    // Success needs an HTTP 2xx and a body code equal to 0. Failures
                    // are only logged and never retried.
                    if (body != null && body.code == 0) {
                        Log.d(TAG, "绑定群聊成功：fullGroupId=" + fullGroupId);
                    } else {
                        Log.w(TAG, "绑定群聊失败：服务器返回错误 - " + (body != null ? body.msg : "未知错误"));
                    }
                } else {
                    Log.w(TAG, "绑定群聊失败：网络请求错误 - " + response.message());
                }
            }
            
            @Override
            public void onFailure(Call<ApiService.ApiResponse<Void>> call, Throwable t) {
                Log.e(TAG, "绑定群聊失败：网络请求异常 - " + t.getMessage(), t);
            }
        });
    }

    /**
     * 公开工具方法：向后台服务发出请求进行 bindUid
     */
    public static void requestBindUid(Context context) {
        // 请求节流：避免短时间内被高频触发
        try {
            // Throttled process-wide to one request per 8 s; the timestamp is taken before the
            // start request, so a start that fails still blocks the next 8 s. The intent carries
            // action bindUid, which onStartCommand routes to bindUid().
            long now = System.currentTimeMillis();
            if (sLastRequestBindUidTs > 0 && now - sLastRequestBindUidTs < REQUEST_BIND_UID_MIN_INTERVAL_MS) {
                return;
            }
            sLastRequestBindUidTs = now;
        } catch (Exception ignored) {}
        Intent intent = new Intent(context, WebSocketService.class);
        intent.putExtra("action", "bindUid");
        try {
            // startForegroundService obliges the service to call startForeground, which
            // onStartCommand does through ensureForegroundNotification; failures here are ignored.
            context.startForegroundService(intent);
        } catch (Exception e) {
        }
    }

    // bindUid 请求节流相关
    private static volatile long sLastRequestBindUidTs = 0L;
    /**
     * The 8 s window for the static requestBindUid throttle, measured from sLastRequestBindUidTs.
     */
    private static final long REQUEST_BIND_UID_MIN_INTERVAL_MS = 8000L; // requestBindUid 节流间隔 8s

    /**
     * 按需启动WebSocket服务
     */
    public static void startServiceIfNeeded(Context context) {
        // Checks and sets the starting flag under sServiceLock so concurrent callers start the
        // service at most once, but makes the system call outside the lock. No start is attempted
        // without an active network; when ConnectivityManager is unavailable the check is skipped.
        // A start that throws resets the flag so a later call can try again.
        synchronized (sServiceLock) {
            // 检查服务是否已经在运行或正在启动
            if (sServiceRunning) {
                return;
            }
            if (sServiceStarting) {
                return;
            }
            
            // 检查网络状态
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                if (networkInfo == null || !networkInfo.isConnectedOrConnecting()) {
                    return;
                }
            }
            
            sServiceStarting = true;
        }
        
        try {
            // 统一使用 startForegroundService，再由服务内部 startForeground
            Intent intent = new Intent(context, WebSocketService.class);
            context.startForegroundService(intent);
        } catch (Exception e) {
            synchronized (sServiceLock) {
                sServiceStarting = false;
            }
        }
    }
    
    /**
     * 启动WebSocket服务（外部调用入口）
     */
    public static void startService(Context context) {
        // Alias for startServiceIfNeeded with the same network and running checks.
        startServiceIfNeeded(context);
    }
    
    /**
     * 检查WebSocket服务是否已连接
     */
    public static boolean isConnected(Context context) {
        // Reports whether this service class is among the running services, not whether its socket
        // is open; any failure of the lookup gives false.
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (WebSocketService.class.getName().equals(service.service.getClassName())) {
                    return true; // 服务已在运行，假设WebSocket已连接
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 检查服务是否正在运行
     */
    public static boolean isServiceRunning() {
        // Reads the static flags under the same lock that writes them.
        synchronized (sServiceLock) {
            return sServiceRunning;
        }
    }
    
    /**
     * 检查服务是否正在启动
     */
    public static boolean isServiceStarting() {
        synchronized (sServiceLock) {
            return sServiceStarting;
        }
    }

    /**
     * 获取服务状态信息
     */
    public static String getServiceStatus() {
        synchronized (sServiceLock) {
            return String.format("Service Status - Running: %s, Starting: %s", sServiceRunning, sServiceStarting);
        }
    }

    /**
     * 停止WebSocket服务
     */
    public static void stopService(Context context) {
        // Stopping the service runs onDestroy, which closes the socket as a manual close.
        Intent intent = new Intent(context, WebSocketService.class);
        context.stopService(intent);
    }
    
    /**
     * Fixed ids: 1001 for the ongoing service notification, 2001 for the incoming-call
     * notification; the channel ids name the two channels created in ensureForegroundNotification.
     */
    private static final int FOREGROUND_NOTIFICATION_ID = 1001;
    private static final String NOTIFICATION_CHANNEL_ID = "ws_service_channel";
    private static final String NOTIFICATION_CHANNEL_NAME = "WebSocket Service";

    /**
     * 确保前台通知存在，提高后台保活能力
     */
    private void ensureForegroundNotification() {
        // Runs its body at most once per service instance: it creates the service channel and the
        // incoming-call channel if missing, then calls startForeground with a minimum-priority
        // ongoing notification that opens MainActivity. If anything throws, the flag stays false
        // and the next onStartCommand tries again.
        try {
            // 已经为前台服务，避免重复 startForeground
            if (isForegroundNotificationStarted) {
                return;
            }

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager != null) {
                // 创建前台服务通知渠道
                if (notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
                    NotificationChannel channel = new NotificationChannel(
                        NOTIFICATION_CHANNEL_ID,
                        NOTIFICATION_CHANNEL_NAME,
                        NotificationManager.IMPORTANCE_MIN  // 极低重要性，用户无感知
                    );
                    channel.setDescription("Keeps the WebSocket connection alive");
                    channel.setShowBadge(false);
                    channel.enableLights(false);
                    channel.enableVibration(false);
                    notificationManager.createNotificationChannel(channel);
                }
                // 创建来电通知渠道
                if (notificationManager.getNotificationChannel(INCOMING_CALL_CHANNEL_ID) == null) {
                    // Because this runs from onCreate, the incoming-call channel is normally
                    // created here; ensureIncomingCallNotificationChannel only creates it when it
                    // is absent, so its extra settings apply only in that case.
                    NotificationChannel callChannel = new NotificationChannel(
                        INCOMING_CALL_CHANNEL_ID,
                        INCOMING_CALL_CHANNEL_NAME,
                        NotificationManager.IMPORTANCE_HIGH  // 高重要性，确保能看到
                    );
                    callChannel.setDescription("Incoming call notifications");
                    // 允许显示通知与提示
                    callChannel.enableLights(true);
                    callChannel.enableVibration(true);
                    callChannel.setShowBadge(true);
                    notificationManager.createNotificationChannel(callChannel);
                }
            }

            Intent notificationIntent = new Intent(this, MainActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Request code 0 with FLAG_IMMUTABLE: the pending intent cannot be altered by whoever
            // fires it.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE
            );

            Notification notification = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setContentTitle("言栈正在保持连接")
                    .setContentText("即时通讯服务运行中，确保能接收来电")
                    .setSmallIcon(getApplicationInfo().icon)
                    .setContentIntent(pendingIntent)
                    .setOngoing(true)
                    .setPriority(Notification.PRIORITY_MIN)  // 极低优先级，用户无感知
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .build();

            // 使用 startForeground 确保服务在后台运行（仅执行一次）
            startForeground(FOREGROUND_NOTIFICATION_ID, notification);
            Log.d(TAG, "前台服务通知已启动，确保后台保活");
            isForegroundNotificationStarted = true;
            
        } catch (Exception e) {
            Log.e(TAG, "创建前台服务通知失败", e);
        }
    }
    
    // ==================== 来电通知相关常量 ====================
    private static final String INCOMING_CALL_CHANNEL_ID = "incoming_call_channel";
    private static final String INCOMING_CALL_CHANNEL_NAME = "来电通知";
    private static final int INCOMING_CALL_NOTIFICATION_ID = 2001;
    
    /**
     * 显示来电通知（Android 13+ 兼容）
     */
    public void showIncomingCallNotification(String fromUserId, String fromUserName, String fromUserAvatar, 
                                           boolean isVideoCall, String originalId, String originalMsgId) {
        // Shows one ongoing call notification under the fixed id 2001, so a newer call replaces an
        // older one. On Android 13 and later nothing is shown when notifications are disabled.
        // Tapping or the answer action opens VideoCallActivity with the caller details and
        // original ids, and the second action broadcasts REJECT_CALL to this package for
        // rejectCallReceiver.
        try {
            Log.d(TAG, "开始显示来电通知: " + fromUserName + " (" + (isVideoCall ? "视频" : "语音") + "通话)");
            
            // 检查通知权限（Android 13+）
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (!checkNotificationPermission()) {
                    Log.w(TAG, "Android 13+ 通知权限未授予，无法显示通知");
                    return;
                }
            }
            
            // 创建来电通知渠道
            ensureIncomingCallNotificationChannel();
            
            // 创建意图，点击通知时打开视频通话页面
            Intent callIntent = new Intent(this, VideoCallActivity.class);
            callIntent.putExtra("action", "answer_call");
            callIntent.putExtra("from_user_id", fromUserId);
            callIntent.putExtra("from_user_name", fromUserName);
            callIntent.putExtra("from_user_avatar", fromUserAvatar);
            callIntent.putExtra("is_video_call", isVideoCall);
            callIntent.putExtra("call_type", isVideoCall ? 1 : 0);
            
            // 传递原始ID（用于匹配挂断时的session_id）
            if (originalId != null) {
                callIntent.putExtra("original_id", originalId);
                Log.d(TAG, "传递原始ID: " + originalId);
            }
            if (originalMsgId != null) {
                callIntent.putExtra("original_msg_id", originalMsgId);
                Log.d(TAG, "传递原始msg_id: " + originalMsgId);
            }
            
            callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
                               Intent.FLAG_ACTIVITY_SINGLE_TOP | 
                               Intent.FLAG_ACTIVITY_CLEAR_TOP);
            
            // Fixed request codes with FLAG_UPDATE_CURRENT mean each new call overwrites the
            // extras of the previous pending intents; the reject one uses 2002 so it stays
            // distinct from the answer one.
            PendingIntent callPendingIntent = PendingIntent.getActivity(this, 
                INCOMING_CALL_NOTIFICATION_ID, callIntent, 
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            
            // 创建拒绝通话的广播Intent
            Intent rejectIntent = new Intent("REJECT_CALL");
            rejectIntent.putExtra("from_user_id", fromUserId);
            rejectIntent.putExtra("is_video_call", isVideoCall);
            rejectIntent.putExtra("original_id", originalId);
            rejectIntent.putExtra("original_msg_id", originalMsgId);
            rejectIntent.setPackage(getPackageName());
            
            PendingIntent rejectPendingIntent = PendingIntent.getBroadcast(this, 
                INCOMING_CALL_NOTIFICATION_ID + 1, rejectIntent, 
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            
            // 构建通知内容
            String callTypeText = isVideoCall ? "视频通话" : "语音通话";
            String title = "来电 - " + fromUserName;
            String content = "邀请您进行" + callTypeText;
            
            // setFullScreenIntent lets the system open the call screen directly where the device
            // allows it; setOngoing with no auto-cancel keeps the notification until
            // cancelIncomingCallNotification removes it.
            Notification.Builder builder = new Notification.Builder(this, INCOMING_CALL_CHANNEL_ID)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setSmallIcon(android.R.drawable.ic_menu_call)  // 使用系统电话图标
                    .setContentIntent(callPendingIntent)  // 点击通知打开通话页面
                    .addAction(android.R.drawable.ic_menu_call, "接听", callPendingIntent)
                    .addAction(android.R.drawable.ic_menu_close_clear_cancel, "忽略", rejectPendingIntent)  // 添加拒绝按钮
                    .setPriority(Notification.PRIORITY_HIGH)  // 高优先级
                    .setCategory(Notification.CATEGORY_CALL)
                    .setAutoCancel(false)  // 持续显示，直到用户操作
                    .setOngoing(true)  // 保持显示
                    .setFullScreenIntent(callPendingIntent, true);  // 全屏意图
            
            // Android 13+ 特殊处理
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                builder.setVisibility(Notification.VISIBILITY_PUBLIC);  // 锁屏可见
                
                // 使用BigTextStyle展示完整提示
                builder.setStyle(new Notification.BigTextStyle().bigText("邀请您进行" + callTypeText + "，点击接听或拒绝"));
            }
            
            // 设置提醒方式
            builder.setDefaults(Notification.DEFAULT_ALL)  // 默认提醒方式
                   .setVibrate(new long[]{0, 1000, 500, 1000})  // 震动模式
                   .setLights(0xFF0000FF, 1000, 1000);  // 蓝灯闪烁
            
            Notification notification = builder.build();
            
            // 显示通知
            NotificationManager notificationManager = 
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.notify(INCOMING_CALL_NOTIFICATION_ID, notification);
                Log.d(TAG, "来电通知已显示，通知ID: " + INCOMING_CALL_NOTIFICATION_ID);
            } else {
                Log.e(TAG, "NotificationManager为null，无法显示通知");
            }
            
        } catch (Exception e) {
            Log.e(TAG, "显示来电通知失败", e);
        }
    }
    
    /**
     * 检查通知权限（Android 13+）
     */
    private boolean checkNotificationPermission() {
        // areNotificationsEnabled reports whether the app may post notifications at all; below
        // Android 13, or without a NotificationManager, the method returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            NotificationManager notificationManager = 
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                return notificationManager.areNotificationsEnabled();
            }
        }
        return true;  // 旧版本默认允许
    }
    
    // 防重复通知相关变量
    private static final Set<String> processedNotifications = new HashSet<>();
    
    /**
     * 注册清理通知记录广播接收器
     */
    private void registerClearNotificationReceiver() {
        // Registers once per instance. A CLEAR_NOTIFICATION_RECORD broadcast with session_id
        // removes that key from processedNotifications, the static set
        // handleIncomingCallNotification uses to suppress repeat notifications, so the same call
        // id can notify again.
        try {
            if (isClearNotificationReceiverRegistered) {
                return;
            }
            
            IntentFilter filter = new IntentFilter("CLEAR_NOTIFICATION_RECORD");
            clearNotificationReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if ("CLEAR_NOTIFICATION_RECORD".equals(intent.getAction())) {
                        String sessionId = intent.getStringExtra("session_id");
                        if (sessionId != null) {
                            processedNotifications.remove(sessionId);
                            Log.d(TAG, "已清理通知记录: " + sessionId);
                        }
                    }
                }
            };
            
            // On every API level, not exporting stops other apps from sending these
            // actions. The reject PendingIntent names this package, so its broadcast still
            // arrives.
            BroadcastReceiverHelper.registerReceiver(this, clearNotificationReceiver, filter);
            
            isClearNotificationReceiverRegistered = true;
        } catch (Exception e) {
            Log.e(TAG, "注册清理通知记录广播接收器失败", e);
        }
    }
    
    /**
     * 注册拒绝通话广播接收器
     */
    private void registerRejectCallReceiver() {
        // Handles the notification's reject action. Work moves to a new thread because it writes
        // to the socket; it sends the reject frame, cancels the call notification and forgets the
        // call id so it may notify again.
        try {
            if (isRejectCallReceiverRegistered) {
                return;
            }
            
            IntentFilter filter = new IntentFilter("REJECT_CALL");
            rejectCallReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if ("REJECT_CALL".equals(intent.getAction())) {
                        // 在后台线程处理拒绝通话，避免阻塞主线程
                        new Thread(() -> {
                            try {
                                String fromUserId = intent.getStringExtra("from_user_id");
                                boolean isVideoCall = intent.getBooleanExtra("is_video_call", false);
                                String originalId = intent.getStringExtra("original_id");
                                String originalMsgId = intent.getStringExtra("original_msg_id");
                                
                                Log.d(TAG, "收到拒绝通话广播: fromUserId=" + fromUserId + ", isVideoCall=" + isVideoCall);
                                
                                // 发送拒绝消息
                                sendRejectMessage(fromUserId, isVideoCall, originalId, originalMsgId);
                                
                                // 立即取消通知
                                cancelIncomingCallNotification();
                                
                                // 清除相关通知记录
                                if (originalId != null) {
                                    processedNotifications.remove(originalId);
                                    Log.d(TAG, "已清理拒绝通话的通知记录: " + originalId);
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "处理拒绝通话失败", e);
                            }
                        }).start();
                    }
                }
            };
            
            BroadcastReceiverHelper.registerReceiver(this, rejectCallReceiver, filter);
            
            isRejectCallReceiverRegistered = true;
        } catch (Exception e) {
            Log.e(TAG, "注册拒绝通话广播接收器失败", e);
        }
    }
    
    /**
     * 创建来电通知渠道
     */
    private void ensureIncomingCallNotificationChannel() {
        // Creates the incoming-call channel only when it does not exist yet: silent, with a
        // vibration pattern and blue light, and with bubbles allowed on Android 13 and later.
        try {
            NotificationManager notificationManager = 
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null && 
                notificationManager.getNotificationChannel(INCOMING_CALL_CHANNEL_ID) == null) {
                
                NotificationChannel channel = new NotificationChannel(
                    INCOMING_CALL_CHANNEL_ID,
                    INCOMING_CALL_CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_HIGH  // 高重要性，确保能看到
                );
                
                channel.setDescription("Incoming call notifications");
                channel.enableLights(true);
                channel.enableVibration(true);
                channel.setShowBadge(true);
                
                // Android 13+ 特殊设置
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    channel.setAllowBubbles(true);  // 允许气泡通知
                }
                
                // 不设置通知声音
                channel.setSound(null, null);
                
                // 设置通知振动
                channel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
                
                // 设置通知灯光
                channel.setLightColor(0xFF0000FF);  // 蓝色灯光
                
                notificationManager.createNotificationChannel(channel);
                Log.d(TAG, "创建来电通知渠道: " + INCOMING_CALL_CHANNEL_ID);
            }
        } catch (Exception e) {
            Log.e(TAG, "创建来电通知渠道失败", e);
        }
    }
    
    /**
     * 取消来电通知
     */
    public void cancelIncomingCallNotification() {
        // Cancels the call notification by its fixed id; with nothing shown the cancel has no
        // effect.
        try {
            NotificationManager notificationManager = 
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancel(INCOMING_CALL_NOTIFICATION_ID);
                Log.d(TAG, "来电通知已取消");
            }
        } catch (Exception e) {
            Log.e(TAG, "取消来电通知失败", e);
        }
    }
    
    /**
     * 发送拒绝通话消息
     */
    private void sendRejectMessage(String fromUserId, boolean isVideoCall, String originalId, String originalMsgId) {
        // Builds a webrtc reject frame that reuses the incoming call's id and msg_id when known,
        // falling back to reject_ plus the current time, and writes it straight to the client. It
        // does not go through sendMessage, so with the socket closed the reject is only logged and
        // no connection is started.
        try {
            // 构建拒绝消息
            JsonObject rejectMessage = new JsonObject();
            rejectMessage.addProperty("type", "webrtc");
            // time is in seconds and sendTime in milliseconds: 12345678 ms gives time 12345.
            rejectMessage.addProperty("time", System.currentTimeMillis() / 1000);
            
            JsonObject messageData = new JsonObject();
            messageData.addProperty("id", originalId != null ? originalId : "reject_" + System.currentTimeMillis());
            messageData.addProperty("msg_id", originalMsgId != null ? originalMsgId : messageData.get("id").getAsString());
            messageData.addProperty("sendTime", System.currentTimeMillis());
            messageData.addProperty("toContactId", fromUserId);
            messageData.addProperty("content", "拒绝通话");
            messageData.addProperty("type", "webrtc");
            messageData.addProperty("status", "rejected");
            messageData.addProperty("is_group", 0);
            messageData.addProperty("is_read", 0);
            
            JsonObject extendsData = new JsonObject();
            extendsData.addProperty("type", isVideoCall ? "1" : "0");
            extendsData.addProperty("status", "rejected");
            extendsData.addProperty("event", "reject");
            extendsData.addProperty("callTime", "");
            extendsData.addProperty("sdp", "");
            extendsData.addProperty("code", 0);
            extendsData.addProperty("iceCandidate", "");
            extendsData.addProperty("isMobile", 1);
            
            messageData.add("extends", extendsData);
            rejectMessage.add("data", messageData);
            
            // 发送拒绝消息
            if (webSocketClient != null && webSocketClient.isOpen()) {
                String messageJson = gson.toJson(rejectMessage);
                webSocketClient.send(messageJson);
                Log.d(TAG, "拒绝消息已发送: " + messageJson);
            } else {
                Log.w(TAG, "WebSocket未连接，无法发送拒绝消息");
            }
            
        } catch (Exception e) {
            Log.e(TAG, "发送拒绝消息失败", e);
        }
    }
    
    /**
     * 手动测试来电通知（用于调试）
     */
    public void testIncomingCallNotification() {
        // Shows a notification with fixed sample values; reached through the test_notification
        // start action.
        Log.d(TAG, "开始测试来电通知");
        showIncomingCallNotification("test_user_123", "测试用户", "", true, "test_call_123", "test_msg_123");
    }
    
    /**
     * 调试消息格式 - 详细打印WebSocket消息结构
     */
    private void debugMessageFormat(String message) {
        // Logs the raw text and every top-level and data field; a data value that is not an object
        // throws and is logged as a failure.
        try {
            Log.d(TAG, "=== 消息格式调试开始 ===");
            Log.d(TAG, "原始消息: " + message);
            
            // 解析JSON
            JsonObject jsonObject = gson.fromJson(message, JsonObject.class);
            if (jsonObject != null) {
                Log.d(TAG, "解析后的JSON: " + jsonObject.toString());
                
                // 遍历所有字段
                for (String key : jsonObject.keySet()) {
                    Log.d(TAG, "顶级字段: " + key + " = " + jsonObject.get(key));
                }
                
                // 检查data字段
                if (jsonObject.has("data")) {
                    JsonObject data = jsonObject.getAsJsonObject("data");
                    Log.d(TAG, "data字段内容: " + data.toString());
                    
                    for (String key : data.keySet()) {
                        Log.d(TAG, "data字段: " + key + " = " + data.get(key));
                    }
                }
            }
            Log.d(TAG, "=== 消息格式调试结束 ===");
        } catch (Exception e) {
            Log.e(TAG, "调试消息格式失败", e);
        }
    }
    
    /**
     * 处理来电通知
     */
    private void handleIncomingCallNotification(String message, String fromUser, String toUser, String toContactId) {
        // 在后台线程中处理JSON解析，避免阻塞主线程
        new Thread(() -> {
            // Runs on its own thread. The event is looked up in data.extends, data.ext,
            // data.event, data.action, then root event or action; only calling, incoming, call,
            // networkTest, invite and ring continue. The logged-in user must match the toUser or
            // toContactId passed in, and the key is checked against processedNotifications before
            // the notification is posted to the main thread.
            try {
                Log.d(TAG, "开始处理来电通知，消息长度: " + (message != null ? message.length() : 0));
                
                // 调试消息格式
                debugMessageFormat(message);
                
                // 解析消息内容
                JsonObject jsonMessage = gson.fromJson(message, JsonObject.class);
                if (jsonMessage == null) {
                    Log.w(TAG, "消息解析失败，jsonMessage为null");
                    return;
                }
                
                // 提取来电信息 - 支持多种消息格式
                String event = null;
                String callerName = "未知用户";
                String callerAvatar = "";
                boolean isVideoCall = false;
                String originalId = null;
                String originalMsgId = null;
                String currentUserId = null;
                
                // 尝试从data字段获取信息
                if (jsonMessage.has("data")) {
                JsonObject data = jsonMessage.getAsJsonObject("data");
                    Log.d(TAG, "data字段内容: " + data.toString());
                    
                    // 从extends中获取event
                    if (data.has("extends") && data.getAsJsonObject("extends").has("event")) {
                        JsonObject extendsData = data.getAsJsonObject("extends");
                        event = extendsData.get("event").getAsString();
                        // extends.type is compared as text, so the number 1 and the string 1 both
                        // mean video; the other sources use getAsInt instead.
                        isVideoCall = extendsData.has("type") && "1".equals(extendsData.get("type").getAsString());
                        Log.d(TAG, "从data.extends获取事件: " + event);
                    } else if (data.has("ext") && data.getAsJsonObject("ext").has("event")) {
                        JsonObject extData = data.getAsJsonObject("ext");
                        event = extData.get("event").getAsString();
                        isVideoCall = extData.has("type") && extData.get("type").getAsInt() == 1;
                        Log.d(TAG, "从data.ext获取事件: " + event);
                    } else if (data.has("event")) {
                        event = data.get("event").getAsString();
                        isVideoCall = data.has("type") && data.get("type").getAsInt() == 1;
                        Log.d(TAG, "从data获取事件: " + event);
                    } else if (data.has("action")) {
                        // 兼容 action 格式
                        event = data.get("action").getAsString();
                        isVideoCall = data.has("is_video") && data.get("is_video").getAsBoolean();
                        Log.d(TAG, "从data.action获取事件: " + event);
                    }
                
                    // 获取原始ID用于后续处理
                    if (data.has("id")) {
                        originalId = data.get("id").getAsString();
                        Log.d(TAG, "原始ID: " + originalId);
                    }
                if (data.has("msg_id")) {
                        originalMsgId = data.get("msg_id").getAsString();
                        Log.d(TAG, "原始msg_id: " + originalMsgId);
                    }
                
                    // 获取当前用户ID（从toUser字段）
                    if (data.has("toUser")) {
                        // This toUser only feeds log text; the recipient check below uses the
                        // method parameters.
                        currentUserId = data.get("toUser").getAsString();
                        Log.d(TAG, "toUser: " + currentUserId);
                    }
                
                // 从data.fromUser获取发送者信息
                if (data.has("fromUser") && data.get("fromUser").isJsonObject()) {
                    // The caller name prefers displayName, then realname, then name, keeping the
                    // placeholder otherwise; avatar is read independently.
                    JsonObject fromUserObj = data.getAsJsonObject("fromUser");
                        if (fromUserObj.has("displayName")) {
                            callerName = fromUserObj.get("displayName").getAsString();
                    } else if (fromUserObj.has("realname")) {
                        callerName = fromUserObj.get("realname").getAsString();
                    } else if (fromUserObj.has("name")) {
                            callerName = fromUserObj.get("name").getAsString();
                    }
                    if (fromUserObj.has("avatar")) {
                            callerAvatar = fromUserObj.get("avatar").getAsString();
                    }
                }
                
                } // 结束 if (jsonMessage.has("data")) 块
                
                // 如果还没找到事件，尝试从根级别获取
                if (event == null) {
                    if (jsonMessage.has("event")) {
                        event = jsonMessage.get("event").getAsString();
                        isVideoCall = jsonMessage.has("type") && jsonMessage.get("type").getAsInt() == 1;
                        Log.d(TAG, "从根级别获取事件: " + event);
                    } else if (jsonMessage.has("action")) {
                        event = jsonMessage.get("action").getAsString();
                        isVideoCall = jsonMessage.has("is_video") && jsonMessage.get("is_video").getAsBoolean();
                        Log.d(TAG, "从根级别action获取事件: " + event);
                    }
                }
                
                // 检查是否找到事件
                if (event == null) {
                    Log.w(TAG, "未找到事件字段，消息格式: " + jsonMessage.toString());
                    return;
                }
                
                // 检查是否是来电事件
                if (!"calling".equals(event) && !"incoming".equals(event) && !"call".equals(event) && 
                    !"networkTest".equals(event) && !"invite".equals(event) && !"ring".equals(event)) {
                    Log.d(TAG, "不是来电事件，跳过处理: " + event);
                    return;
                }
                
                Log.d(TAG, "检测到来电事件: " + event);
                Log.d(TAG, "发送者信息: " + callerName + ", 通话类型: " + (isVideoCall ? "视频" : "语音"));
                
                // 检查当前用户是否是被叫（接收方）
                String myUserId = UserPreferences.getUserId(WebSocketService.this);
                String normMyUserId = myUserId != null ? myUserId.trim() : "";
                if (normMyUserId.isEmpty() || !(normMyUserId.equals(toUser != null ? toUser.trim() : "")
                        || normMyUserId.equals(toContactId != null ? toContactId.trim() : ""))) {
                    // A notification needs the logged-in user to equal the trimmed toUser or
                    // toContactId passed in, as in the earlier check in handleNewMessage.
                    Log.d(TAG, "当前用户是主叫，不显示通知。currentUserId: " + currentUserId + ", toUser: " + toUser);
                    return;
                }
                
                // 生成通知key，优先使用后端返回的ID来防重复
                String notificationKey = null;
                // Without data.id the key is the sender plus the current time, which changes from
                // call to call, so such calls are in practice not deduplicated. The key is
                // recorded before the notification is shown, so a repeat arriving while the post
                // is pending is already skipped.
                if (originalId != null) {
                    notificationKey = originalId;
                } else {
                    // 降级处理：使用发送者ID+时间戳
                    notificationKey = fromUser + "_" + System.currentTimeMillis();
                }
                
                // 检查是否已经处理过这个通知
                if (processedNotifications.contains(notificationKey)) {
                    Log.d(TAG, "通知已处理过，跳过显示。notificationKey: " + notificationKey);
                    return;
                }
                
                // 记录已处理的通知
                processedNotifications.add(notificationKey);
                Log.d(TAG, "记录通知处理: " + notificationKey);
                
                // 在主线程中显示通知
                final String finalCallerName = callerName;
                final String finalCallerAvatar = callerAvatar;
                final boolean finalIsVideoCall = isVideoCall;
                final String finalOriginalId = originalId;
                final String finalOriginalMsgId = originalMsgId;
                
                // Showing happens on the main thread through mainHandler, so onDestroy's
                // removeCallbacksAndMessages drops a post still waiting.
                mainHandler.post(() -> {
                    try {
                        showIncomingCallNotification(fromUser, finalCallerName, finalCallerAvatar, 
                            finalIsVideoCall, finalOriginalId, finalOriginalMsgId);
                        Log.d(TAG, "来电通知处理完成: " + finalCallerName);
                    } catch (Exception e) {
                        Log.e(TAG, "显示来电通知失败", e);
                    }
                });
                
            } catch (Exception e) {
                Log.e(TAG, "处理来电通知失败", e);
            }
        }).start();
    }
    
    /**
     * 发送初始化消息
     */
    private void sendInitMessage() {
        // Sends type init with user_id and token when they are non-empty. It goes through
        // sendMessage right after onOpen sets isConnected, so it is written to the new socket.
        try {
            JsonObject initMessage = new JsonObject();
            initMessage.addProperty("type", "init");
            
            if (userId != null && !userId.isEmpty()) {
                initMessage.addProperty("user_id", userId);
            }
            
            if (token != null && !token.isEmpty()) {
                initMessage.addProperty("token", token);
            }
            
            String jsonMessage = initMessage.toString();
            sendMessage(jsonMessage);
            
        } catch (Exception e) {
        }
    }
    
    /**
     * 绑定用户ID到WebSocket
     */
    public void bindUid() {
        // 确保用户信息是最新的
        refreshUserInfo();
        
        // After refreshing credentials, a missing user id or token ends with an error broadcast.
        // When connected it binds unless already initialized without a pending rebind. When not
        // connected it starts a connection and a poller, but only one poller at a time, tracked by
        // isBindUidWaiting.
        if (userId == null || userId.isEmpty()) {
            sendConnectionErrorBroadcast("User ID is missing for bindUid");
            return;
        }
        if (token == null || token.isEmpty()) {
            sendConnectionErrorBroadcast("Authentication token is missing for bindUid");
            return;
        }
        
        if (isConnected) {
            // 已连接且已成功初始化，跳过重复绑定
            if (isInitialized && !needRebindAfterReconnect) {
                logThrottled("bindUid_skipped_initialized", "bindUid skipped: already initialized (isInitialized=true)");
                return;
            }
            // 未初始化或需要重连后重绑，立即发送
            sendBindUidMessage();
        } else {
            // 未连接：仅在未有等待中任务时，连接并等待绑定
            if (!isBindUidWaiting) {
                isBindUidWaiting = true;
                connectWebSocket();
                waitForConnectionAndBindUid();
            } else {
                Log.d(TAG, "bindUid ignored: waiting for connection already running");
            }
        }
    }
    
    /**
     * 等待连接建立并绑定UID
     */
    private void waitForConnectionAndBindUid() {
        // Polls every 500 ms, first after 500 ms. The first poll that sees a connection sends the
        // bind and stops; while waiting it restarts a connect if the client is closed and idle.
        // The 20th poll, about 10 s in, gives up through handleConnectionTimeout. Clearing
        // isBindUidWaiting elsewhere ends the loop at its next poll.
        final Handler handler = new Handler(Looper.getMainLooper());
        
        handler.postDelayed(new Runnable() {
            private int attempts = 0;
            private static final int MAX_ATTEMPTS = 20; // 10秒超时
            
            @Override
            public void run() {
                attempts++;
                
                // 检查是否被取消
                if (!isBindUidWaiting) {
                    return;
                }
                
                if (isConnected) {
                    sendBindUidMessage();
                    isBindUidWaiting = false;
                } else if (attempts < MAX_ATTEMPTS) {
                    // 连接已关闭且未在连接中时，尝试重连
                    if (webSocketClient != null && webSocketClient.getReadyState() == ReadyState.CLOSED
                            && !isConnecting) {
                        connectWebSocket();
                    }
                    handler.postDelayed(this, 500); // 继续等待
                } else {
                    handleConnectionTimeout();
                    isBindUidWaiting = false;
                }
            }
        }, 500); // 500ms后开始检查
    }
    
    /**
     * 处理连接超时
     */
    private void handleConnectionTimeout() {
        // Counts one attempt and, below MAX_RECONNECT_ATTEMPTS, connects again after
        // RECONNECT_DELAY_MS if still idle, using a main-thread Handler rather than
        // reconnectExecutor and without the reconnect conditions. Without network, or without user
        // id and token, it only broadcasts an error. Example: reconnectAttempts at 9 becomes 10,
        // which is not below 10, so the max-attempts error goes out.
        isConnecting = false;
        
        // 检查网络状态
        if (!isNetworkAvailable()) {
            sendConnectionErrorBroadcast("Network not available");
            return;
        }
        
        // 如果还有重连机会，尝试重连
        if (userId != null && !userId.isEmpty() && token != null && !token.isEmpty()) {
            reconnectAttempts++;
            
            if (reconnectAttempts < MAX_RECONNECT_ATTEMPTS) {
                // 等待后重新连接
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isConnected && !isConnecting) {
                            connectWebSocket();
                        }
                    }
                }, RECONNECT_DELAY_MS);
            } else {
                sendConnectionErrorBroadcast("Max reconnection attempts reached");
            }
        } else {
            sendConnectionErrorBroadcast("User authentication info missing");
        }
    }
    
    /**
     * 发送连接错误广播
     */
    private void sendConnectionErrorBroadcast(String errorMessage) {
        // Broadcasts WEBSOCKET_CONNECTION_ERROR with the message text and the time it was raised.
        Intent errorIntent = new Intent("WEBSOCKET_CONNECTION_ERROR");
        errorIntent.putExtra("error", errorMessage);
        errorIntent.putExtra("timestamp", System.currentTimeMillis());
        sendBroadcast(errorIntent);
    }
    
    /**
     * 发送绑定消息
     */
    private void sendBindUidMessage() {
        // Guards run in order: refresh credentials, skip if initialized without a pending rebind,
        // skip within 5 s of the last sent bind, fetch the profile over HTTP if the user id is
        // missing, then fail with a broadcast if the token is missing or the socket is down. The
        // frame carries user_id, token and, if known, client_id; afterwards the throttle time is
        // stamped and isInitialized set before any server reply.
        try {
            // 再次检查用户ID和Token
            refreshUserInfo();
            // 若已初始化，直接跳过，避免重复 bindUid
            if (isInitialized && !needRebindAfterReconnect) {
                logThrottled("sendBindUidMessage_skipped_initialized", "sendBindUidMessage skipped: already initialized (isInitialized=true)");
                return;
            }
            // 节流：5s 内只发送一次
            long nowTs = System.currentTimeMillis();
            if (nowTs - lastBindUidSentTs < BIND_MIN_INTERVAL_MS) {
                logThrottled("sendBindUidMessage_skipped_throttled", "sendBindUidMessage skipped: throttled within " + BIND_MIN_INTERVAL_MS + "ms");
                return;
            }
            Log.d(TAG, "sendBindUidMessage - userId: " + (userId != null ? userId : "null") + 
                  ", token存在: " + (token != null && !token.isEmpty()) + 
                  ", clientId: " + (clientId != null ? clientId : "null") + 
                  ", isConnected: " + isConnected + 
                  ", needRebindAfterReconnect: " + needRebindAfterReconnect);
            
            if (userId == null || userId.isEmpty()) {
                Log.w(TAG, "用户ID缺失，尝试拉取当前用户信息后再bindUid");
                tryFetchCurrentUserInfoAndThenBind();
                return;
            }
            
            if (token == null || token.isEmpty()) {
                Log.e(TAG, "认证Token缺失，无法发送bindUid消息");
                sendConnectionErrorBroadcast("Authentication token is missing for bindUid message");
                return;
            }
            
            if (!isConnected) {
                Log.e(TAG, "WebSocket未连接，无法发送bindUid消息");
                sendConnectionErrorBroadcast("WebSocket is not connected for bindUid message");
                return;
            }
            
            // 构建绑定消息
            JsonObject bindMessage = new JsonObject();
            bindMessage.addProperty("type", "bindUid");
            bindMessage.addProperty("user_id", userId);
            bindMessage.addProperty("token", token);
            
            // 添加clientId信息，确保完整的用户识别
            if (clientId != null && !clientId.isEmpty()) {
                bindMessage.addProperty("client_id", clientId);
                Log.d(TAG, "bindUid消息包含clientId: " + clientId);
            } else {
                Log.w(TAG, "bindUid消息缺少clientId，可能影响消息接收");
            }
            
            String bindMessageJson = bindMessage.toString();
            Log.d(TAG, "发送bindUid消息: user_id=" + userId + ", client_id=" + clientId);
            sendMessage(bindMessageJson);
            lastBindUidSentTs = nowTs;
            // 乐观标记已初始化，避免短时间内重复绑定
            isInitialized = true;
            Log.d(TAG, "bindUid消息发送成功，用户身份已绑定");
            
        } catch (Exception e) {
            Log.e(TAG, "发送bindUid消息失败: " + e.getMessage(), e);
            sendConnectionErrorBroadcast("Failed to send bindUid message: " + e.getMessage());
        }
    }

    /**
     * 当 bindUid 因用户信息缺失而无法继续时，尝试拉取当前用户信息
     * 拉取成功后刷新本地用户信息并重新发送 bindUid；失败则广播错误
     */
    private volatile boolean isFetchingUserInfoForBind = false;
    /**
     * Single-flight profile fetch used when the user id is missing: it needs a token, initialises
     * ApiClient on first use, requests the current user, saves the returned profile to preferences
     * and calls sendBindUidMessage again. Every outcome clears isFetchingUserInfoForBind; failures
     * broadcast an error.
     */
    private void tryFetchCurrentUserInfoAndThenBind() {
        if (isFetchingUserInfoForBind) {
            Log.w(TAG, "已在拉取用户信息流程中，跳过重复请求");
            return;
        }
        if (token == null || token.isEmpty()) {
            Log.e(TAG, "Token缺失，无法拉取用户信息以完成bindUid");
            sendConnectionErrorBroadcast("Token missing, cannot fetch user info to bind");
            return;
        }
        isFetchingUserInfoForBind = true;
        try {
            if (apiService == null) {
                // 使用应用级 Context
                ApiClient.init(getApplicationContext());
                apiService = ApiClient.createService(ApiService.class);
            }
            ApiService.GetUserInfoRequest req = new ApiService.GetUserInfoRequest();
            req.user_id = ""; // 为空表示当前登录用户
            apiService.getUserInfo(req).enqueue(new Callback<ApiService.ApiResponse<ApiService.UserDetailItem>>() {
                @Override
                public void onResponse(Call<ApiService.ApiResponse<ApiService.UserDetailItem>> call, Response<ApiService.ApiResponse<ApiService.UserDetailItem>> response) {
                    isFetchingUserInfoForBind = false;
                    if (response.isSuccessful() && response.body() != null && response.body().code == 0 && response.body().data != null) {
                        ApiService.UserDetailItem d = response.body().data;
                        String fetchedUserId = null;
                        try { fetchedUserId = String.valueOf(d.user_id); } catch (Exception ignore) {}
                        if (fetchedUserId != null && !fetchedUserId.isEmpty()) {
                            try {
                                UserPreferences.saveUserInfo(
                                        WebSocketService.this,
                                        fetchedUserId,
                                        d.account != null ? d.account : "",
                                        d.realname != null ? d.realname : "",
                                        d.avatar != null ? d.avatar : "",
                                        "",
                                        d.email != null ? d.email : ""
                                );
                            } catch (Exception e) {
                                Log.w(TAG, "缓存用户信息失败: " + e.getMessage());
                            }
                            // 刷新本地字段后重试发送绑定
                            refreshUserInfo();
                            Log.d(TAG, "已拉取当前用户信息(user_id=" + userId + ")，继续bindUid");
                            sendBindUidMessage();
                            return;
                        }
                    }
                    Log.e(TAG, "拉取用户信息失败或数据为空，无法完成bindUid");
                    sendConnectionErrorBroadcast("Failed to fetch user info for bindUid");
                }

                @Override
                public void onFailure(Call<ApiService.ApiResponse<ApiService.UserDetailItem>> call, Throwable t) {
                    isFetchingUserInfoForBind = false;
                    Log.e(TAG, "拉取用户信息网络失败: " + t.getMessage());
                    sendConnectionErrorBroadcast("Network error fetching user info for bindUid");
                }
            });
        } catch (Exception e) {
            isFetchingUserInfoForBind = false;
            Log.e(TAG, "初始化ApiService失败，无法拉取用户信息: " + e.getMessage());
            sendConnectionErrorBroadcast("Api init failed for user info fetch");
        }
    }
    
    // ==================== 心跳检测相关 ====================
    
    /**
     * 启动心跳检测
     */
    private void startHeartbeat() {
        // Calling stopHeartbeat first cancels any earlier schedule, so each start replaces the
        // task rather than adding a second one. lastPongTime is set to now so timeouts are
        // measured from the start; left at 0, isPongTimeout would report no timeout until the
        // first pong. The task first runs 20 s after start and then every 20 s.
        try {
            // 先停止之前的心跳
            stopHeartbeat();
            
            // 确保心跳执行器存在且可用
            if (heartbeatExecutor == null || heartbeatExecutor.isShutdown()) {
                heartbeatExecutor = Executors.newScheduledThreadPool(1);
            } else {
                Log.d(TAG, "心跳执行器已存在，复用现有线程池");
            }
            
            if (heartbeatExecutor == null || heartbeatExecutor.isShutdown()) {
                Log.e(TAG, "心跳执行器创建失败");
                return;
            }
            
            // 防止重复启动
            if (isHeartbeatActive) {
                Log.d(TAG, "心跳已激活，跳过重复启动");
                return;
            }
            
            isHeartbeatActive = true;
            lastPongTime = System.currentTimeMillis();
            
            heartbeatExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                try {
                    // Each tick does nothing unless connected. A client that is not OPEN stops the
                    // heartbeat without reconnecting, leaving recovery to onClose or onError.
                    if (isConnected && heartbeatExecutor != null && !heartbeatExecutor.isShutdown()) {
                        // 检查连接状态是否正常
                        if (!checkConnectionStatus()) {
                            Log.w(TAG, "连接状态异常，停止心跳");
                            stopHeartbeat();
                            return;
                        }
                        
                        // 检查pong是否超时
                        if (isPongTimeout()) {
                            // When the last measured latency exceeds 10 s, more than three
                            // timeouts in a row give back one failure and restart the run:
                            // failures count 1, 2, 3, 4, drop to 3, then 4 and 5, so the reconnect
                            // comes one tick later than the usual fifth tick.
                            heartbeatFailCount++;
                            consecutiveTimeouts++;
                            
                            // 降低日志频率：每2次超时打印一次
                            long sinceLastPong = lastPongTime > 0 ? System.currentTimeMillis() - lastPongTime : -1;
                            if (consecutiveTimeouts % 2 == 1) {
                                Log.w(TAG, "心跳pong超时，失败次数: " + heartbeatFailCount + "/" + MAX_HEARTBEAT_FAIL_COUNT + "，距离上次pong: " + sinceLastPong + "ms，连续超时: " + consecutiveTimeouts);
                            }
                            
                            // 根据网络延迟调整容错策略
                            if (networkLatency > 10000) { // 网络延迟超过10秒，增加失败容忍度
                                if (consecutiveTimeouts % 3 == 1) { // 降低此日志频率
                                    Log.w(TAG, "网络质量较差(延迟: " + networkLatency + "ms)，增加容错");
                                }
                                // 在网络质量差时，放宽失败判定条件
                                if (consecutiveTimeouts > 3) {
                                    Log.w(TAG, "连续超时过多，重置心跳失败计数");
                                    heartbeatFailCount = Math.max(0, heartbeatFailCount - 1); // 减少失败计数
                                    consecutiveTimeouts = 0; // 重置连续超时计数
                                }
                            }
                            
                            if (heartbeatFailCount >= MAX_HEARTBEAT_FAIL_COUNT) {
                                Log.e(TAG, "心跳失败次数过多(" + heartbeatFailCount + ")，触发重连");
                                stopHeartbeat();
                                triggerReconnect();
                                return;
                            }
                        }
                        
                        // 发送心跳ping
                        lastPingTime = System.currentTimeMillis();
                        JsonObject pingMessage = new JsonObject();
                        pingMessage.addProperty("type", "ping");
                        pingMessage.addProperty("timestamp", lastPingTime);
                            
                        sendMessage(pingMessage.toString());
                        
                            // 正常情况下降低日志频率，失败时每次记录
                            if (heartbeatFailCount == 0 && lastPingTime / 10000 % 3 == 0) {
                                Log.d(TAG, "发送心跳ping，失败次数: " + heartbeatFailCount + "，延迟: " + networkLatency + "ms");
                            } else if (heartbeatFailCount > 0) {
                                Log.d(TAG, "发送心跳ping，失败次数: " + heartbeatFailCount + "，延迟: " + networkLatency + "ms");
                            }
                    }
                } catch (Exception e) {
                        Log.e(TAG, "心跳执行异常: " + e.getMessage());
                }
            }
            }, HEARTBEAT_INTERVAL_MS, HEARTBEAT_INTERVAL_MS, TimeUnit.MILLISECONDS);
            
            Log.d(TAG, "心跳检测已启动，间隔: " + HEARTBEAT_INTERVAL_MS + "ms");
            
        } catch (Exception e) {
            Log.e(TAG, "启动心跳检测失败: " + e.getMessage());
            heartbeatExecutor = null;
        }
    }
    
    /**
     * 停止心跳检测
     */
    private void stopHeartbeat() {
        // Clears the active flag and failure count, then shuts the executor down with interruption
        // and waits up to 2 s before dropping it; consecutiveTimeouts is left as it is.
        try {
            isHeartbeatActive = false;
            heartbeatFailCount = 0;
            
            if (heartbeatExecutor != null && !heartbeatExecutor.isShutdown()) {
                Log.d(TAG, "停止心跳检测");
                heartbeatExecutor.shutdownNow();
                
                // 等待执行器完全关闭
                try {
                    if (!heartbeatExecutor.awaitTermination(2, TimeUnit.SECONDS)) {
                        Log.w(TAG, "心跳执行器关闭超时");
                    }
                } catch (InterruptedException e) {
                    Log.e(TAG, "心跳执行器关闭被中断: " + e.getMessage());
                    Thread.currentThread().interrupt();
                }
                
                heartbeatExecutor = null;
                Log.d(TAG, "心跳检测已停止");
            }
        } catch (Exception e) {
            Log.e(TAG, "停止心跳检测异常: " + e.getMessage());
            heartbeatExecutor = null;
        }
    }
    
    /**
     * 重连机制
     */
    private void reconnect() {
        // Stops the heartbeat, marks a reconnect in progress with a rebind needed, then hands off
        // to scheduleReconnect only when not closed manually and one of the three reconnect
        // conditions holds.
        Log.d(TAG, "开始重连流程，重连次数: " + reconnectAttempts + "/" + MAX_RECONNECT_ATTEMPTS);
        // 先停止心跳检测
        stopHeartbeat();
        
        // 标记为重连状态
        isReconnecting = true;
        needRebindAfterReconnect = true;
        Log.d(TAG, "设置重连状态标记，重连后需要重新绑定身份");
        
        // 检查是否满足重连条件
        if (!isManualClose && (traderDetailIndex == 2 || accountStateIndex == 1 || followFlake)) {
            Log.d(TAG, "满足重连条件 - traderDetailIndex: " + traderDetailIndex + ", accountStateIndex: " + accountStateIndex + ", followFlake: " + followFlake);
            scheduleReconnect();
        } else {
            Log.d(TAG, "不满足重连条件或手动关闭，跳过重连 - 手动关闭: " + isManualClose + ", traderDetailIndex: " + traderDetailIndex + ", accountStateIndex: " + accountStateIndex + ", followFlake: " + followFlake);
        }
    }
    
    /**
     * 安排重连
     */
    private void scheduleReconnect() {
        // Refuses with an error broadcast once MAX_RECONNECT_ATTEMPTS is reached. Otherwise it
        // counts the attempt, computes the delay from the new count (attempt 1 waits min(15000 ×
        // 2, 60000) = 30000 ms) and queues at most one task; a call while a task is already queued
        // still counts an attempt. The task hops to the main thread before connecting.
        if (reconnectAttempts >= MAX_RECONNECT_ATTEMPTS) {
            Log.w(TAG, "重连次数已达上限(" + reconnectAttempts + "/" + MAX_RECONNECT_ATTEMPTS + ")，停止重连");
            sendConnectionErrorBroadcast("重连次数已达上限，请检查网络或重新登录");
            return;
        }
        
        reconnectAttempts++;
        
        // 在每次重连前刷新一次用户信息，确保bindUid能顺利执行
        refreshUserInfo();
        
        // 计算重连延迟（随次数线性增长，最大60秒）
        long delay = Math.min(RECONNECT_DELAY_MS * (reconnectAttempts + 1), 60000);
        
        Log.d(TAG, "准备重连，当前重连次数: " + reconnectAttempts + "/" + MAX_RECONNECT_ATTEMPTS + 
              "，延迟: " + delay + "ms，用户ID: " + (userId != null ? userId : "null") + 
              "，Token存在: " + (token != null && !token.isEmpty()) + 
              "，clientId: " + (clientId != null ? clientId : "null"));
        
        // 初始化重连执行器
        if (reconnectExecutor == null || reconnectExecutor.isShutdown()) {
            reconnectExecutor = Executors.newScheduledThreadPool(1);
            Log.d(TAG, "创建重连执行器");
        }
        
        // 如果已有重连任务在排队，跳过新的调度
        if (isReconnectScheduled) {
            Log.d(TAG, "已有重连任务排队，跳过新的调度");
            return;
        }
        
        isReconnectScheduled = true;
        
        reconnectExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "重连延迟时间到，检查重连条件");
                
                // 切回主线程执行重连
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // 重置重连调度标记
                        isReconnectScheduled = false;
                        
                        // 在执行重连前最后一次刷新用户信息
                        refreshUserInfo();
                        
                        // Checked again on the main thread because a connection may have opened,
                        // or disconnectWebSocket run, during the delay.
                        if (!isConnected && !isConnecting && !isManualClose) {
                            Log.d(TAG, "执行重连连接，当前状态 - 连接: " + isConnected + ", 连接中: " + isConnecting + ", 手动关闭: " + isManualClose + "，用户ID: " + (userId != null ? userId : "null") + "，Token存在: " + (token != null && !token.isEmpty()));
                            connectWebSocket();
                        } else {
                            Log.d(TAG, "重连条件不满足，跳过重连 - 连接: " + isConnected + ", 连接中: " + isConnecting + ", 手动关闭: " + isManualClose);
                        }
                    }
                });
            }
        }, delay, TimeUnit.MILLISECONDS);
    }
    
    /**
     * 停止重连执行器
     */
    private void stopReconnect() {
        // shutdownNow cancels a queued reconnect task; the method then waits up to 2 s for the
        // thread before dropping the executor.
        try {
            if (reconnectExecutor != null && !reconnectExecutor.isShutdown()) {
                Log.d(TAG, "停止重连执行器");
                reconnectExecutor.shutdownNow();
                
                // 等待执行器完全关闭
                try {
                    if (!reconnectExecutor.awaitTermination(2, TimeUnit.SECONDS)) {
                        Log.w(TAG, "重连执行器关闭超时");
                    }
                } catch (InterruptedException e) {
                    Log.e(TAG, "重连执行器关闭被中断: " + e.getMessage());
                    Thread.currentThread().interrupt();
                }
                
                reconnectExecutor = null;
                Log.d(TAG, "重连执行器已停止");
            }
        } catch (Exception e) {
            Log.e(TAG, "停止重连执行器异常: " + e.getMessage());
            reconnectExecutor = null;
        }
    }
    
    /**
     * 发送连接状态广播
     */
    private void sendConnectionStatusBroadcast(boolean isConnected) {
        // The parameter shadows the field, so the broadcast carries the value passed in; the local
        // event log records it with the current user and isInitialized.
        Intent intent = new Intent("SOCKET_STATUS");
        intent.putExtra("connected", isConnected);
        sendBroadcast(intent);

        // 本地事件日志：记录连接状态
        try {
            WsLocalEventLogger.append(this, "SOCKET_STATUS", "connected=" + isConnected + ", userId=" + userId + ", isInitialized=" + isInitialized);
        } catch (Exception ignored) {}
    }
    
    /**
     * 公开方法，供其他组件检查WebSocket连接状态
     */
    public boolean isConnected() {
        // Reflects the socket callbacks, unlike the static isConnected(Context), which only checks
        // that the service runs.
        return isConnected;
    }
    
    /**
     * 获取当前客户端ID
     */
    public String getClientId() {
        return clientId;
    }
    
    /**
     * 获取当前用户ID
     */
    public String getUserId_2() {
        return userId;
    }
    
    /**
     * 获取连接状态信息（用于调试）
     */
    public String getConnectionStatus() {
        // TimeSinceLastPong is -1 before any pong, matching getHeartbeatStatus.
        long timeSinceLastPong = lastPongTime > 0 ? System.currentTimeMillis() - lastPongTime : -1;
        
        StringBuilder statusBuilder = new StringBuilder(200); // 预分配容量，减少内存重分配
        return statusBuilder
            .append("WebSocket Status - Connected: ").append(isConnected)
            .append(", Initialized: ").append(isInitialized)
            .append(", ClientId: ").append(clientId)
            .append(", UserId: ").append(userId)
            .append(", NetworkStatus: ").append(networkStatus)
            .append(", HeartbeatActive: ").append(isHeartbeatActive)
            .append(", HeartbeatFailCount: ").append(heartbeatFailCount)
            .append(", TimeSinceLastPong: ").append(timeSinceLastPong).append("ms")
            .toString();
    }
    
    /**
     * 获取心跳状态信息（用于调试）
     */
    public String getHeartbeatStatus() {
        // Returns short text when the heartbeat is inactive or its executor gone; otherwise it
        // calls isPongTimeout, which may write log lines of its own.
        if (!isHeartbeatActive) {
            return "心跳未激活";
        }
        
        if (heartbeatExecutor == null || heartbeatExecutor.isShutdown()) {
            return "心跳执行器已关闭";
        }
        
        long timeSinceLastPong = lastPongTime > 0 ? System.currentTimeMillis() - lastPongTime : -1;
        boolean isTimeout = isPongTimeout();
        
        StringBuilder statusBuilder = new StringBuilder(150); // 预分配容量
        return statusBuilder
            .append("心跳状态 - 激活: ").append(isHeartbeatActive)
            .append(", 失败次数: ").append(heartbeatFailCount).append("/").append(MAX_HEARTBEAT_FAIL_COUNT)
            .append(", 距离上次pong: ").append(timeSinceLastPong).append("ms")
            .append(", 是否超时: ").append(isTimeout)
            .append(", 网络延迟: ").append(networkLatency).append("ms")
            .append(", 连续超时: ").append(consecutiveTimeouts)
            .append(", 网络质量: ").append(getNetworkQuality())
            .toString();
    }
    
    /**
     * 获取网络质量描述
     */
    private String getNetworkQuality() {
        // Bands the last latency: under 1 s, under 5 s, under 10 s, else the poorest band; 250 ms
        // and the 0 held before any pong both fall in the best band.
        if (networkLatency < 1000) {
            return "优秀";
        } else if (networkLatency < 5000) {
            return "良好";
        } else if (networkLatency < 10000) {
            return "一般";
        } else {
            return "较差";
        }
    }
    
    /**
     * 手动触发心跳检查（用于调试和测试）
     */
    public void triggerHeartbeatCheck() {
        // Unlike the periodic task, a single timeout here is enough to call triggerReconnect,
        // subject to its 5 s throttle.
        Log.d(TAG, "手动触发心跳检查 - 连接状态: " + isConnected + ", 心跳激活: " + isHeartbeatActive);
        
        if (!isConnected || !isHeartbeatActive) {
            Log.w(TAG, "连接未建立或心跳未激活，无法进行心跳检查 - 连接: " + isConnected + ", 心跳激活: " + isHeartbeatActive);
            return;
        }
        
        // 检查pong是否超时
        if (isPongTimeout()) {
            Log.w(TAG, "检测到心跳超时，触发重连");
            triggerReconnect();
        } else {
            long timeSinceLastPong = lastPongTime > 0 ? System.currentTimeMillis() - lastPongTime : -1;
            Log.d(TAG, "心跳状态正常，距离上次pong: " + timeSinceLastPong + "ms，失败次数: " + heartbeatFailCount);
        }
    }
    
    /**
     * 手动触发重连后身份绑定
     */
    public void triggerReconnectBind() {
        // Needs a live connection and non-empty user id and token in the fields as they stand; it
        // sets the rebind flag so an initialized session still sends, throttle permitting.
        Log.d(TAG, "手动触发重连后身份绑定 - 连接状态: " + isConnected + ", 需要重连绑定: " + needRebindAfterReconnect);
        
        if (!isConnected || userId == null || userId.isEmpty() || token == null || token.isEmpty()) {
            Log.w(TAG, "无法手动触发身份绑定 - 连接: " + isConnected + ", 用户ID: " + (userId != null ? userId : "null") + ", Token: " + (token != null ? "存在" : "null"));
            return;
        }
        
        Log.d(TAG, "手动触发身份绑定，用户ID: " + userId);
        needRebindAfterReconnect = true;
        sendBindUidMessage();
    }
    
    /**
     * 重置所有服务状态
     */
    private void resetAllStates() {
        // Returns instance fields to starting values with exceptions: networkStatus becomes false,
        // the reconnect condition fields become 0, 0 and false rather than 100, 100 and false, and
        // isServiceDestroyed, isReconnectScheduled, isBindUidWaiting and the throttle timestamps
        // are not touched.
        Log.d(TAG, "重置所有服务状态");
        
        // 重置连接状态
        isConnected = false;
        isConnecting = false;
        isInitialized = false;
        isManualClose = false;
        reconnectAttempts = 0;
        isReconnecting = false;
        needRebindAfterReconnect = false;
        
        // 重置心跳状态
        isHeartbeatActive = false;
        heartbeatFailCount = 0;
        lastPongTime = 0L;
        lastPingTime = 0L;
        
        // 重置网络状态
        networkLatency = 0L;
        consecutiveTimeouts = 0;
        networkStatus = false;
        
        // 重置用户信息
        clientId = "";
        userId = "";
        token = "";
        
        // 重置重连条件
        traderDetailIndex = 0;
        accountStateIndex = 0;
        followFlake = false;
        
        Log.d(TAG, "所有状态已重置");
    }
    
    /**
     * 手动发送测试消息（用于调试）
     */
    public void sendTestMessage() {
        // Sends a JSON ping through sendMessage; its pong is handled like a heartbeat pong and
        // resets the failure counters.
        if (isConnected) {
            try {
                JsonObject testMessage = new JsonObject();
                testMessage.addProperty("type", "ping");
                testMessage.addProperty("timestamp", System.currentTimeMillis());
                sendMessage(testMessage.toString());
                Log.d(TAG, "测试消息发送成功");
            } catch (Exception e) {
                Log.e(TAG, "发送测试消息失败: " + e.getMessage());
            }
        } else {
            Log.w(TAG, "WebSocket未连接，无法发送测试消息");
        }
    }
    
    /**
     * 获取服务内存使用情况（用于性能监控）
     */
    public String getMemoryUsage() {
        // Integer division truncates to whole MiB, so 1.9 MiB shows as 1.
        Runtime runtime = Runtime.getRuntime();
        long totalMemory = runtime.totalMemory();
        long freeMemory = runtime.freeMemory();
        long usedMemory = totalMemory - freeMemory;
        long maxMemory = runtime.maxMemory();
        
        StringBuilder memoryBuilder = new StringBuilder(100); // 预分配容量
        return memoryBuilder
            .append("内存使用 - 已用: ").append(usedMemory / 1024 / 1024).append("MB")
            .append(", 可用: ").append(freeMemory / 1024 / 1024).append("MB")
            .append(", 总计: ").append(totalMemory / 1024 / 1024).append("MB")
            .append(", 最大: ").append(maxMemory / 1024 / 1024).append("MB")
            .toString();
    }
    
    /**
     * 检查心跳执行器是否运行正常
     */
    public boolean isHeartbeatRunning() {
        return heartbeatExecutor != null && !heartbeatExecutor.isShutdown();
    }
    
    /**
     * 获取网络状态（用于调试）
     */
    public boolean getNetworkStatus() {
        return networkStatus;
    }
    
    /**
     * 设置重连条件（用于测试和调试）
     * @param traderDetailIndex 为2时满足重连条件
     * @param accountStateIndex 为1时满足重连条件
     * @param followFlake 为true时满足重连条件
     */
    public void setReconnectCondition(int traderDetailIndex, int accountStateIndex, boolean followFlake) {
        // Lets callers open the reconnect gate directly; internal paths overwrite
        // traderDetailIndex (2 before reconnect, 0 on open), while accountStateIndex and
        // followFlake change only here and in resetAllStates.
        this.traderDetailIndex = traderDetailIndex;
        this.accountStateIndex = accountStateIndex;
        this.followFlake = followFlake;
    }
    
    /**
     * 检查连接状态是否正常
     */
    private boolean checkConnectionStatus() {
        // Only OPEN passes; a missing client or one that is still connecting, closing or closed
        // fails the check.
        try {
            if (webSocketClient == null) {
                Log.w(TAG, "WebSocket客户端为空");
                return false;
            }
            
            // 检查WebSocket连接状态
            ReadyState readyState = webSocketClient.getReadyState();
            if (readyState == ReadyState.CLOSED || 
                readyState == ReadyState.CLOSING) {
                Log.w(TAG, "WebSocket连接已关闭或正在关闭，状态: " + readyState);
                return false;
            }
            
            if (readyState != ReadyState.OPEN) {
                Log.w(TAG, "WebSocket连接未打开，状态: " + readyState);
                return false;
            }
            
            return true;
        } catch (Exception e) {
            Log.e(TAG, "检查连接状态异常: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * 检查pong是否超时
     */
    private boolean isPongTimeout() {
        // Returns false until a pong or heartbeat start has set lastPongTime. A gap over 60 s
        // doubles the threshold to 240 s: a gap of 130 s is not a timeout, 250 s is.
        if (lastPongTime == 0) {
            Log.d(TAG, "还未收到过pong响应，不算超时");
            return false; // 还没收到过pong，不算超时
        }
        
        long currentTime = System.currentTimeMillis();
        long timeSinceLastPong = currentTime - lastPongTime;
        
        // 动态调整超时阈值
        long adaptiveTimeout = PONG_TIMEOUT_MS;
        if (timeSinceLastPong > 60000) { // 如果距离上次pong超过1分钟，增加超时容忍度
            adaptiveTimeout = PONG_TIMEOUT_MS * 2; // 增加到4分钟超时
            Log.d(TAG, "网络延迟较大，调整超时阈值为: " + adaptiveTimeout + "ms");
        }
        
        boolean isTimeout = timeSinceLastPong > adaptiveTimeout;
        
        if (isTimeout) {
            Log.w(TAG, "Pong超时，距离上次pong: " + timeSinceLastPong + "ms，超时阈值: " + adaptiveTimeout + "ms");
        } else if (timeSinceLastPong > 30000) { // 距离上次pong超过30秒时记录
            Log.d(TAG, "Pong未超时，距离上次pong: " + timeSinceLastPong + "ms，超时阈值: " + adaptiveTimeout + "ms");
        }
        
        return isTimeout;
    }
    
    /**
     * 初始化用户信息
     */
    private void initializeUserInfo() {
        // Loads credentials once from onCreate; a failure leaves the empty defaults in place.
        try {
            token = UserPreferences.getToken(this);
            userId = UserPreferences.getUserId(this);
            clientId = UserPreferences.getClientId(this);
        } catch (Exception e) {
        }
    }
    
    /**
     * 刷新用户信息（确保数据最新性）
     */
    private void refreshUserInfo() {
        // Re-reads token, user id and client id and replaces all three when any differs. If a
        // getter returns null, the equals call throws and the catch leaves the fields unchanged.
        try {
            // 重新读取用户信息
            String newToken = UserPreferences.getToken(this);
            String newUserId = UserPreferences.getUserId(this);
            String newClientId = UserPreferences.getClientId(this);
            
            // 检查是否有变化
            boolean hasChanges = !newToken.equals(token) || 
                               !newUserId.equals(userId) || 
                               !newClientId.equals(clientId);
            
            if (hasChanges) {
                token = newToken;
                userId = newUserId;
                clientId = newClientId;
            }
        } catch (Exception e) {
        }
    }

    private void handleConfigUpdate(String message) {
        // 暂不处理
    }

    private void handleTypingStatus(String message) {
        // 暂不处理
    }
    
    /**
     * 处理离线推送触发逻辑：唤醒服务、检查连接、触发同步
     */
    private void handleOfflinePushTrigger() {
        // Throttled to once per 3 s. When disconnected, pong-timed-out or not yet bound it goes
        // through triggerReconnect; otherwise it forces a rebind. Either way it broadcasts
        // REFRESH_CHAT_LIST now and again 2 s later through mainHandler.
        try {
            // 防抖：3秒内只处理一次
            long now = System.currentTimeMillis();
            if (now - lastOfflinePushHandleTs < 3000) {
                Log.d(TAG, "离线推送处理过于频繁，3秒内只允许一次，本次忽略");
                return;
            }
            lastOfflinePushHandleTs = now;
            // 确保前台服务通知存在
            ensureForegroundNotification();
            
            // 刷新本地用户信息
            refreshUserInfo();
            
            // 如果未连接、pong超时或未初始化，尝试重连并重新绑定，否则直接强制rebind
            boolean needRecover = !isConnected || isPongTimeout() || !isInitialized;
            if (needRecover) {
                Log.d(TAG, "离线推送触发：准备重连并重新绑定");
                triggerReconnect();
            } else {
                Log.d(TAG, "离线推送触发：连接正常，执行强制重新绑定以刷新订阅");
                forceRebindUid();
            }
            
            // 通知UI层刷新聊天列表
            Intent refreshIntent = new Intent("REFRESH_CHAT_LIST");
            refreshIntent.putExtra("reason", "offline_push");
            refreshIntent.setPackage(getPackageName());
            sendBroadcast(refreshIntent);
            
            // 延迟2秒再发一次刷新
            mainHandler.postDelayed(() -> {
                try {
                    Intent ri2 = new Intent("REFRESH_CHAT_LIST");
                    ri2.putExtra("reason", "offline_push_delayed");
                    ri2.setPackage(getPackageName());
                    sendBroadcast(ri2);
                } catch (Exception ignore) {}
            }, 2000);
        } catch (Exception e) {
            Log.w(TAG, "离线推送触发处理失败: " + e.getMessage());
        }
    }
    
    /**
     * 提供静态辅助方法，便于外部组件触发唤醒与重连
     */
    public static void triggerOfflinePushReconnect(Context context) {
        // Starts or wakes the service with action offline_push, which onStartCommand routes to
        // handleOfflinePushTrigger; start failures are ignored.
        try {
            Intent serviceIntent = new Intent(context, WebSocketService.class);
            serviceIntent.putExtra("action", "offline_push");
            context.startForegroundService(serviceIntent);
        } catch (Exception e) {
            // 忽略异常，确保不影响主流程
        }
    }

    /**
     * 触发重连机制（5秒内只允许一次）
     */
    private void triggerReconnect() {
        // Throttled to once per 5 s. It stops the heartbeat, sends a JSON close if the socket is
        // open, closes the client and clears the connection flags at once, then sets
        // traderDetailIndex to 2 and calls reconnect unless the close was manual. The local close
        // reaches onClose with remote false, so it schedules no second reconnect there.
        long now = System.currentTimeMillis();
        if (now - lastReconnectTs < 5000) {
            Log.d(TAG, "触发重连过于频繁，5秒内只允许一次，本次忽略");
            return;
        }
        lastReconnectTs = now;
        
        Log.d(TAG, "触发重连机制，当前状态 - 连接: " + isConnected + ", 手动关闭: " + isManualClose);
        try {
            WsLocalEventLogger.append(this, "RECONNECT", "triggerReconnect, heartbeatFailCount=" + heartbeatFailCount + ", consecutiveTimeouts=" + consecutiveTimeouts + ", lastPongTime=" + lastPongTime + ", isManualClose=" + isManualClose);
        } catch (Exception ignored) {}
        
        // 先停止心跳任务，再发送 close 并关闭底层 websocket，进入重连流程
        stopHeartbeat();
        try {
            if (webSocketClient != null) {
                if (webSocketClient.isOpen()) {
                    JsonObject closeMessage = new JsonObject();
                    closeMessage.addProperty("type", "close");
                    webSocketClient.send(closeMessage.toString());
                    Log.d(TAG, "pong 超时触发重连前，已发送 close 给服务端");
                    try {
                        WsLocalEventLogger.append(this, "RECONNECT_CLOSE_SENT", "pong timeout: sent close message before reconnect, userId=" + userId);
                    } catch (Exception ignored) {}
                }
                webSocketClient.close();
            }
        } catch (Exception e) {
            Log.w(TAG, "pong 超时触发重连时，发送/关闭 ws 失败: " + e.getMessage());
        }
        isConnected = false;
        isConnecting = false;
        
        // 设置重连条件
        traderDetailIndex = 2;
        Log.d(TAG, "设置重连条件 traderDetailIndex = 2");
        
        // 触发重连流程
        if (!isManualClose) {
            Log.d(TAG, "开始执行重连流程");
            reconnect();
        } else {
            Log.d(TAG, "手动关闭状态，跳过重连");
        }
    }
 
}
