/*
 * Keeps one process-wide link to WebSocketService. getInstance builds the manager once with the
 * application context and registers a receiver for the service's broadcasts; startService later
 * binds to the service. Broadcasts flow through socketStatusReceiver into updateConnectionStatus,
 * updateClientId and the notify methods, which fan out to registered listeners. A false-to-true
 * change starts a main-thread heartbeat that pings through send. A true-to-false change stops it
 * and, when setReconnectCondition allows, schedules a delayed connectSocketInit. isConnected and
 * isBound are shared by all of these paths.
 */
package com.android.qwx.qxim.utils;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.android.qwx.qxim.service.WebSocketService;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * WebSocket管理器
 * 负责WebSocket连接的生命周期管理，与WebSocketService交互
 */
public class WebSocketManager {
    
    private static final String TAG = "WebSocketManager";
    
    /**
     * Created lazily under the class lock; the second null check stops two threads that both saw
     * null from each building a manager.
     */
    private static WebSocketManager instance;
    private Context context;
    private WebSocketService webSocketService;
    /**
     * Turns true only in onServiceConnected and false again on unbind or disconnect; while a
     * bindService call is still pending it stays false.
     */
    private boolean isBound = false;
    /**
     * Holds the last status reported by broadcast, service query or manual update. Changes go
     * through updateConnectionStatus, except in close, which writes it directly.
     */
    private boolean isConnected = false;
    /**
     * Set by a BIND_UID_SUCCESS broadcast and cleared by close.
     */
    private boolean isInitialized = false;
    
    // 客户端信息
    private String clientId = "";
    private String userId = "";
    private String token = "";
    
    // 重连配置
    private int connectNum = 1;
    /**
     * With the defaults 100, 100 and false, none of the reconnect conditions holds
     * (traderDetailIndex == 2, accountStateIndex == 1, followFlake). A dropped connection is
     * therefore not retried until setReconnectCondition changes them.
     */
    private int traderDetailIndex = 100;
    private int accountStateIndex = 100;
    private boolean followFlake = false;
    
    // Handler相关
    private Handler reconnectHandler;
    private Handler heartbeatHandler;
    private Runnable reconnectRunnable;
    private Runnable heartbeatRunnable;
    
    // 配置
    private long heartbeatInterval = 25000L; // 25秒
    private long reconnectDelay = 15000L; // 15秒
    
    // 监听器
    private List<MessageListener> messageListeners = new ArrayList<>();
    private List<StatusListener> statusListeners = new ArrayList<>();
    
    // 网络状态
    private boolean networkStatus = true;
    
    public interface MessageListener {
        void onMessageReceived(String message, String messageType);
    }
    
    public interface StatusListener {
        void onConnectionStatusChanged(boolean connected);
        void onClientIdReceived(String clientId);
        void onBindUidSuccess();
        void onBindUidFailed();
    }
    
    /**
     * Dispatches on the action string. The names must match the filter built in
     * registerBroadcastReceivers and the actions the service broadcasts.
     */
    private BroadcastReceiver socketStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;
            
            switch (action) {
                case "SOCKET_STATUS":
                    // A missing extra counts as disconnected.
                    boolean connected = intent.getBooleanExtra("connected", false);
                    updateConnectionStatus(connected);
                    break;
                    
                case "CLIENT_ID_RECEIVED":
                    String newClientId = intent.getStringExtra("client_id");
                    if (newClientId != null) {
                        updateClientId(newClientId);
                    }
                    break;
                    
                case "NEW_MESSAGE":
                    String message = intent.getStringExtra("message");
                    String messageType = intent.getStringExtra("messageType");
                    // A broadcast without a message body is dropped; messageType may still be null
                    // and is passed on as it is.
                    if (message != null) {
                        notifyMessageListeners(message, messageType);
                    }
                    break;
                    
                case "BIND_UID_SUCCESS":
                    notifyBindUidSuccess();
                    break;
                    
                case "BIND_UID_FAILED":
                    notifyBindUidFailed();
                    break;
            }
        }
    };
    
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                // A binder of another type throws ClassCastException here, and the catch resets
                // the binding state.
                WebSocketService.WebSocketBinder binder = (WebSocketService.WebSocketBinder) service;
                webSocketService = binder.getService();
                isBound = true;
                
                if (webSocketService != null) {
                    // 只有在实际连接状态为 true 时才更新状态
                    if (webSocketService.isConnected()) {
                        // Only a false-to-true change is applied here, so the heartbeat is not
                        // restarted when the flag is already true. A service that reports
                        // disconnected leaves the flag as it was.
                        if (!isConnected) {
                            updateConnectionStatus(true);
                        }
                    }
                }
            } catch (Exception e) {
                isBound = false;
                webSocketService = null;
            }
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name) {
            isBound = false;
            webSocketService = null;
            // Going through updateConnectionStatus means a drop while connected stops the
            // heartbeat and may schedule a reconnect.
            updateConnectionStatus(false);
        }
    };
    
    private WebSocketManager(Context context) {
        // The application context is kept so that the long-lived singleton holds no activity.
        this.context = context.getApplicationContext();
        // Both handlers post to the main looper, so heartbeat and reconnect runnables run on the
        // UI thread and are removed by identity in stopHeartbeat and stopReconnect.
        this.reconnectHandler = new Handler(Looper.getMainLooper());
        this.heartbeatHandler = new Handler(Looper.getMainLooper());
        registerBroadcastReceivers();
    }
    
    public static WebSocketManager getInstance(Context context) {
        if (instance == null) {
            synchronized (WebSocketManager.class) {
                if (instance == null) {
                    instance = new WebSocketManager(context);
                }
            }
        }
        return instance;
    }
    
    private void registerBroadcastReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("SOCKET_STATUS");
        filter.addAction("CLIENT_ID_RECEIVED");
        filter.addAction("NEW_MESSAGE");
        filter.addAction("BIND_UID_SUCCESS");
        filter.addAction("BIND_UID_FAILED");
        BroadcastReceiverHelper.registerReceiver(context, socketStatusReceiver, filter);
    }
    
    public void startService() {
        try {
            Intent serviceIntent = new Intent(context, WebSocketService.class);
            // startForegroundService needs API 26 or later and obliges the service to call
            // startForeground soon after it starts. Binding follows at once so the manager can
            // query the service.
            context.startForegroundService(serviceIntent);
            bindToService();
        } catch (Exception e) {
        }
    }
    
    private void bindToService() {
        // Skips rebinding while a binding is held; isBound turns true only in onServiceConnected.
        if (isBound) {
            return;
        }
        
        try {
            Intent serviceIntent = new Intent(context, WebSocketService.class);
            boolean bound = context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            
            // When the system refuses the bind, another attempt is posted after 2000 ms. This
            // repeats for as long as bindService keeps returning false and isBound stays false.
            if (!bound) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isBound) {
                            bindToService();
                        }
                    }
                }, 2000);
            }
        } catch (Exception e) {
        }
    }
    
    public void stopService() {
        try {
            Intent serviceIntent = new Intent(context, WebSocketService.class);
            context.stopService(serviceIntent);
        } catch (Exception e) {
        }
    }
    
    /**
     * Starts and binds the service, then asks it to bind the user id. The first check runs 1500 ms
     * after the call. If the service is not bound yet, one more check runs 2000 ms later, 3500 ms
     * in total, and if it is still unbound then, no request is sent.
     */
    public void connectSocketInit(Object connectInfo) {
        
        startService();
        
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isBound && webSocketService != null) {
                    WebSocketService.requestBindUid(context);
                } else {
                    if (!isBound) {
                        bindToService();
                    }
                    
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isBound && webSocketService != null) {
                                WebSocketService.requestBindUid(context);
                            }
                        }
                    }, 2000);
                }
            }
        }, 1500);
    }
    
    /**
     * When disconnected, this starts a connection and retries the same payload once, 2000 ms
     * later, only if a connection exists by then. Otherwise that payload is not sent.
     */
    public void send(Object data) {
        if (!isConnected) {
            connectSocketInit(null);
            
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isConnected && webSocketService != null) {
                        send(data);
                    }
                }
            }, 2000);
            return;
        }
        
        try {
            String message;
            if (data instanceof String) {
                message = (String) data;
            } else {
                // Non-string payloads, including the heartbeat's JsonObject, are serialized with
                // Gson; a ping becomes {"type":"ping"}.
                Gson gson = new Gson();
                message = gson.toJson(data);
            }
            
            if (webSocketService != null) {
                webSocketService.sendMessage(message);
            } else {
                // When the binding is gone, rebinding starts and one send of the captured message
                // is tried after 1000 ms.
                if (!isBound) {
                    bindToService();
                    
                    final String finalMessage = message;
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (webSocketService != null) {
                                webSocketService.sendMessage(finalMessage);
                            }
                        }
                    }, 1000);
                }
            }
        } catch (Exception e) {
        }
    }
    
    public void close() {
        // Timers are stopped first so that no heartbeat or reconnect runnable fires against the
        // service being torn down.
        stopHeartbeat();
        stopReconnect();
        
        if (isBound) {
            try {
                context.unbindService(serviceConnection);
            } catch (Exception e) {
            }
            isBound = false;
            webSocketService = null;
        }
        
        stopService();
        isConnected = false;
        isInitialized = false;
        
        // Listeners are told directly rather than through updateConnectionStatus, so closing never
        // leads to reconnect().
        notifyStatusListeners(false);
    }
    
    public boolean checkStatus() {
        if (!isConnected) {
            return false;
        }
        return true;
    }
    
    public boolean isServiceBound() {
        return isBound && webSocketService != null;
    }
    
    public String getServiceBindingStatus() {
        return String.format("Service Binding - Bound: %s, Service: %s, Connected: %s", 
            isBound, webSocketService != null ? "available" : "null", isConnected);
    }
    
    /**
     * 强制同步连接状态
     */
    public void forceSyncConnectionStatus() {
        // Three cases: when not bound it binds. When bound but the service reference is lost, it
        // unbinds and binds again. When the service is available, it copies the service's
        // connection state into isConnected in either direction.
        if (!isBound) {
            bindToService();
        } else if (isBound && webSocketService == null) {
            try {
                context.unbindService(serviceConnection);
            } catch (Exception e) {
            }
            isBound = false;
            bindToService();
        } else if (webSocketService != null) {
            boolean actualConnected = webSocketService.isConnected();
            if (actualConnected && !isConnected) {
                updateConnectionStatus(true);
            } else if (!actualConnected && isConnected) {
                updateConnectionStatus(false);
            }
        }
    }
    
    /**
     * 手动同步服务连接状态
     */
    public void manualSyncServiceStatus() {
        if (webSocketService != null) {
            boolean serviceConnected = webSocketService.isConnected();
            
            // Unlike onServiceConnected, this copies the state in both directions, so a
            // true-to-false change here stops the heartbeat and may schedule a reconnect.
            if (serviceConnected != isConnected) {
                updateConnectionStatus(serviceConnected);
            }
        }
    }
    
    /**
     * 手动更新连接状态
     */
    public void manualUpdateConnectionStatus(boolean connected) {
        updateConnectionStatus(connected);
    }
    
    private void startHeartbeat() {
        // Cancels any earlier heartbeat so that two ping loops never run at once.
        stopHeartbeat();
        
        heartbeatRunnable = new Runnable() {
            @Override
            public void run() {
                // The loop ends by not reposting once disconnected. The first ping goes out one
                // full interval after connecting, 25 s with the default.
                if (isConnected) {
                    JsonObject heartData = new JsonObject();
                    heartData.addProperty("type", "ping");
                    send(heartData);
                    
                    heartbeatHandler.postDelayed(this, heartbeatInterval);
                }
            }
        };
        
        heartbeatHandler.postDelayed(heartbeatRunnable, heartbeatInterval);
    }
    
    private void stopHeartbeat() {
        if (heartbeatRunnable != null) {
            heartbeatHandler.removeCallbacks(heartbeatRunnable);
            heartbeatRunnable = null;
        }
    }
    
    private void reconnect() {
        stopHeartbeat();
        if (!isConnected) {
            // For example, after setReconnectCondition(2, 0, false) a drop schedules a retry; with
            // the defaults it does not.
            if (traderDetailIndex == 2 || accountStateIndex == 1 || followFlake) {
                scheduleReconnect();
            }
        }
    }
    
    private void scheduleReconnect() {
        // connectNum starts at 1 and is incremented before each posting, so at most nine attempts
        // are scheduled (connectNum 1 through 9) between resets.
        if (connectNum >= 10) {
            return;
        }
        connectNum++;
        reconnectRunnable = new Runnable() {
            @Override
            public void run() {
                // The retry is skipped if a connection was reported during the delay.
                if (!isConnected) {
                    connectSocketInit(null);
                }
            }
        };
        
        reconnectHandler.postDelayed(reconnectRunnable, reconnectDelay);
    }
    
    private void stopReconnect() {
        if (reconnectRunnable != null) {
            reconnectHandler.removeCallbacks(reconnectRunnable);
            reconnectRunnable = null;
        }
        // Resets the attempt budget so that the next drop starts counting again from 1.
        connectNum = 1;
    }
    
    private void updateConnectionStatus(boolean connected) {
        boolean oldStatus = isConnected;
        isConnected = connected;
        
        // Only real transitions start the heartbeat or the reconnect path; listeners are still
        // notified when the same status is reported again.
        if (connected && !oldStatus) {
            connectNum = 1;
            startHeartbeat();
        } else if (!connected && oldStatus) {
            reconnect();
        }
        
        notifyStatusListeners(connected);
    }
    
    private void updateClientId(String newClientId) {
        this.clientId = newClientId;
        
        for (StatusListener listener : statusListeners) {
            listener.onClientIdReceived(newClientId);
        }
    }
    
    private void notifyMessageListeners(String message, String messageType) {
        for (MessageListener listener : messageListeners) {
            // Each listener gets its own try, so one listener that throws does not stop the others
            // from being notified.
            try {
                listener.onMessageReceived(message, messageType);
            } catch (Exception e) {
            }
        }
    }
    
    private void notifyStatusListeners(boolean connected) {
        for (StatusListener listener : statusListeners) {
            try {
                listener.onConnectionStatusChanged(connected);
            } catch (Exception e) {
            }
        }
    }
    
    private void notifyBindUidSuccess() {
        // Success marks the manager as initialized; failure leaves isInitialized as it was.
        isInitialized = true;
        
        for (StatusListener listener : statusListeners) {
            try {
                listener.onBindUidSuccess();
            } catch (Exception e) {
            }
        }
    }
    
    private void notifyBindUidFailed() {
        for (StatusListener listener : statusListeners) {
            try {
                listener.onBindUidFailed();
            } catch (Exception e) {
            }
        }
    }
    
    public void addMessageListener(MessageListener listener) {
        // contains uses equals, so registering the same listener twice keeps one entry, and that
        // listener is notified once.
        if (!messageListeners.contains(listener)) {
            messageListeners.add(listener);
        }
    }
    
    public void removeMessageListener(MessageListener listener) {
        messageListeners.remove(listener);
    }
    
    public void addStatusListener(StatusListener listener) {
        if (!statusListeners.contains(listener)) {
            statusListeners.add(listener);
        }
    }
    
    public void removeStatusListener(StatusListener listener) {
        statusListeners.remove(listener);
    }
    
    /**
     * These three values only decide whether reconnect() schedules a retry.
     */
    public void setReconnectCondition(int traderDetailIndex, int accountStateIndex, boolean followFlake) {
        this.traderDetailIndex = traderDetailIndex;
        this.accountStateIndex = accountStateIndex;
        this.followFlake = followFlake;
    }
    
    public void setHeartbeatInterval(long interval) {
        heartbeatInterval = interval;
    }
    
    public void setReconnectDelay(long delay) {
        reconnectDelay = delay;
    }
    
    public boolean isConnected() {
        return isConnected;
    }
    
    public boolean isInitialized() {
        return isInitialized;
    }
    
    public String getClientId() {
        return clientId;
    }
    
    public boolean getNetworkStatus() {
        return networkStatus;
    }
    
    public String getConnectionStatus() {
        return String.format("WebSocket Status - Connected: %s, Initialized: %s, ClientId: %s, NetworkStatus: %s", 
            isConnected, isInitialized, clientId, networkStatus);
    }
    
    public void cleanup() {
        try {
            messageListeners.clear();
            statusListeners.clear();
            stopHeartbeat();
            stopReconnect();
            // The receiver is set to null after unregistering, so a second cleanup does not
            // unregister it again. From then on the singleton receives no service broadcasts.
            if (socketStatusReceiver != null) {
                context.unregisterReceiver(socketStatusReceiver);
                socketStatusReceiver = null;
            }
        } catch (Exception e) {
        }
    }
}
