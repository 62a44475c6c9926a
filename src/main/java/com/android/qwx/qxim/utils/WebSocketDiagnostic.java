/*
 * Diagnoses and tries to repair the app's WebSocket link by probing three layers in turn. These
 * are Android system state (network and running services), WebSocketService with its static status
 * flags, and the WebSocketManager that binds to that service. The repair paths stop, restart or
 * bind the service, then check again after delays posted to a main-looper Handler, so results
 * arrive asynchronously and several probes may overlap. The entry points chain:
 * quickFixWebSocketConnection can escalate to deepDiagnoseWebSocketConnection, which can call
 * forceReconnectWebSocket. Many steps catch and discard their own exceptions.
 */
package com.android.qwx.qxim.utils;

import android.content.Context;
import android.content.Intent;

import com.android.qwx.qxim.data.preferences.AppConfigPreferences;
import com.android.qwx.qxim.data.preferences.UserPreferences;
import com.android.qwx.qxim.service.WebSocketService;

import java.util.List;

/**
 * WebSocket诊断工具
 * 用于排查WebSocket连接问题
 */
public class WebSocketDiagnostic {
    
    private static final String TAG = "WebSocketDiagnostic";
    
    /**
     * 全面诊断WebSocket连接问题
     * 
     * @param context 上下文
     */
    public static void diagnoseWebSocketConnection(Context context) {
        // 检查网络连接
        checkNetworkConnection(context);
        
        // 检查用户认证信息
        checkUserAuthentication(context);
        
        // 检查WebSocket服务状态
        checkWebSocketServiceStatus(context);
        
        // 检查WebSocket管理器状态
        checkWebSocketManagerStatus(context);
        
        // 尝试启动WebSocket服务
        tryStartWebSocketService(context);
    }
    
    /**
     * 检查网络连接状态
     */
    private static void checkNetworkConnection(Context context) {
        // diagnoseWebSocketConnection runs the network, credential, service, manager and start
        // checks in that order. This first check has no try/catch, so a null context or a failing
        // system call throws out of the whole diagnosis.
        android.net.ConnectivityManager cm = 
            (android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null ConnectivityManager or no active network ends the check without a result.
        if (cm != null) {
            android.net.NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null) {
                boolean isConnected = activeNetwork.isConnectedOrConnecting();
            }
        }
    }
    
    /**
     * 检查用户认证信息
     */
    private static void checkUserAuthentication(Context context) {
        // Reads the stored credentials through UserPreferences without a try/catch, so an
        // exception here also ends the diagnosis before the service checks run.
        String token = UserPreferences.getToken(context);
        String userId = UserPreferences.getUserId(context);
        UserPreferences.getClientId(context);
        UserPreferences.getUsername(context);
        UserPreferences.getNickname(context);
        boolean isLoggedIn = UserPreferences.isLoggedIn(context);
    }
    
    /**
     * 检查WebSocket服务状态
     */
    private static void checkWebSocketServiceStatus(Context context) {
        try {
            // 检查服务是否在运行
            android.app.ActivityManager am = 
                (android.app.ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                // Integer.MAX_VALUE asks for every running service the system will report, and the
                // loop matches WebSocketService by its fully qualified class name.
                List<android.app.ActivityManager.RunningServiceInfo> services = 
                    am.getRunningServices(Integer.MAX_VALUE);
                for (android.app.ActivityManager.RunningServiceInfo service : services) {
                    if (WebSocketService.class.getName().equals(service.service.getClassName())) {
                        return;
                    }
                }
            }
            
        } catch (Exception e) {
        }
    }
    
    /**
     * 检查WebSocket管理器状态
     */
    private static void checkWebSocketManagerStatus(Context context) {
        try {
            WebSocketManager wsManager = WebSocketManager.getInstance(context);
            
            boolean isConnected = wsManager.checkStatus();
            boolean isServiceBound = wsManager.isServiceBound();
            wsManager.getServiceBindingStatus();
            
            // There are two branches. If the manager is not bound, the service is started unless
            // its flags say it is running or starting, and binding is rechecked 5000 ms later. If
            // it is bound but not connected, a status sync is forced and rechecked 2000 ms later.
            // Bound and connected needs nothing.
            if (!isServiceBound) {
                
                // 尝试启动服务
                if (!WebSocketService.isServiceRunning() && !WebSocketService.isServiceStarting()) {
                    // Checking both flags first avoids a second start request while one is already
                    // in flight.
                    WebSocketService.startServiceIfNeeded(context);
                }
                
                // 延迟检查绑定状态
                new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
                    boolean checkBound = wsManager.isServiceBound();
                    wsManager.getServiceBindingStatus();
                }, 5000);
                
            } else if (isServiceBound && !isConnected) {
                // 强制同步状态
                wsManager.forceSyncConnectionStatus();
                
                // 延迟检查状态
                new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
                    boolean afterSyncConnected = wsManager.checkStatus();
                }, 2000);
            }
            
        } catch (Exception e) {
        }
    }
    
    /**
     * 尝试绑定服务并检查状态
     */
    private static void tryBindServiceAndCheckStatus(Context context) {
        try {
            // Opens a one-shot binding to read the service's own connection, heartbeat and network
            // status. The binder is cast to WebSocketService.WebSocketBinder, so a binder of
            // another type throws ClassCastException inside the callback, where the catch absorbs
            // it.
            android.content.ServiceConnection connection = new android.content.ServiceConnection() {
                @Override
                public void onServiceConnected(android.content.ComponentName name, android.os.IBinder service) {
                    try {
                        WebSocketService.WebSocketBinder binder = (WebSocketService.WebSocketBinder) service;
                        WebSocketService wsService = binder.getService();
                        
                        if (wsService != null) {
                            boolean serviceConnected = wsService.isConnected();
                            String serviceStatus = wsService.getConnectionStatus();
                            wsService.getHeartbeatStatus();
                            boolean networkStatus = wsService.getNetworkStatus();
                            
                        }
                        
                    } catch (Exception e) {
                    } finally {
                        try {
                            // Unbinds from inside the callback as soon as the status is read; the
                            // finally runs even when the cast or a status call fails.
                            context.unbindService(this);
                        } catch (Exception e) {
                        }
                    }
                }
                
                @Override
                public void onServiceDisconnected(android.content.ComponentName name) {
                }
            };
            
            Intent serviceIntent = new Intent(context, WebSocketService.class);
            // BIND_AUTO_CREATE creates the service if it is not running, so this probe can itself
            // start WebSocketService.
            boolean bound = context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
            
            if (bound) {
                // 延迟解绑
                new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
                    // The delayed unbind at 2000 ms covers a callback that never fires. When the
                    // callback has already unbound, Android rejects this second unbindService with
                    // IllegalArgumentException, which is caught here.
                    try {
                        context.unbindService(connection);
                    } catch (Exception e) {
                    }
                }, 2000);
            }
            
        } catch (Exception e) {
        }
    }
    
    /**
     * 尝试启动WebSocket服务
     */
    private static void tryStartWebSocketService(Context context) {
        // The two static flags guard against duplicate starts: running or starting means return,
        // and only the remaining case calls startServiceIfNeeded.
        if (WebSocketService.isServiceRunning()) {
            return;
        }
        
        if (WebSocketService.isServiceStarting()) {
            return;
        }
        
        try {
            WebSocketService.startServiceIfNeeded(context);
        } catch (Exception e) {
        }
    }
    
    /**
     * 强制重连WebSocket服务
     * 
     * @param context 上下文
     */
    public static void forceReconnectWebSocket(Context context) {
        // Timeline from the call: stop at 0 ms, then at 1000 ms a restart if the flags show the
        // service neither running nor starting, then a status check at 4000 ms. The stop comes
        // first so the flag check after the pause sees the stopped service.
        try {
            // 停止服务
            WebSocketService.stopService(context);
            
            // 延迟启动服务
            new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
                // 重新启动服务
                if (!WebSocketService.isServiceRunning() && !WebSocketService.isServiceStarting()) {
                    WebSocketService.startServiceIfNeeded(context);
                }
                
                // 延迟检查连接状态
                new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
                    try {
                        WebSocketManager wsManager = WebSocketManager.getInstance(context);
                        boolean isConnected = wsManager.checkStatus();
                    } catch (Exception e) {
                    }
                }, 3000);
                
            }, 1000);
            
        } catch (Exception e) {
        }
    }
    
    /**
     * 检查WebSocket基础URL配置
     * 
     * @param context 上下文
     */
    public static void checkWebSocketUrl(Context context) {
        String wsUrl = AppConfigPreferences.getEffectiveBaseWs(context);
        // Null or empty URLs fall outside the branch; the effective value comes from
        // AppConfigPreferences.
        if (wsUrl != null && !wsUrl.isEmpty()) {
        }
    }
    
    /**
     * 生成诊断报告
     * 
     * @param context 上下文
     */
    public static void generateDiagnosticReport(Context context) {
        // Runs the full diagnosis first and the URL check second. The diagnosis posts delayed
        // work, so the URL check runs before those delayed steps.
        diagnoseWebSocketConnection(context);
        checkWebSocketUrl(context);
    }
    
    /**
     * 快速修复WebSocket连接问题
     * 
     * @param context 上下文
     */
    public static void quickFixWebSocketConnection(Context context) {
        // Timeline from the call: stop at 0 ms, restart check at 1000 ms, connectSocketInit(null)
        // at 3000 ms and status check at 6000 ms. A connected result sends a heartbeat; a failed
        // one escalates to deepDiagnoseWebSocketConnection.
        try {
            // 1. 强制停止所有WebSocket服务
            WebSocketService.stopService(context);
            
            // 2. 延迟启动服务
            new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
                // 3. 重新启动服务
                if (!WebSocketService.isServiceRunning() && !WebSocketService.isServiceStarting()) {
                    WebSocketService.startServiceIfNeeded(context);
                }
                
                // 4. 延迟初始化连接
                new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
                    WebSocketManager wsManager = WebSocketManager.getInstance(context);
                    // The manager reference taken here is reused by the 3000 ms check below, so
                    // both steps talk to the same instance.
                    wsManager.connectSocketInit(null);
                    
                    // 5. 延迟检查连接状态
                    new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
                        if (wsManager.checkStatus()) {
                            WebSocketMessageHelper.sendHeartbeat(context);
                        } else {
                            // The escalation can end in forceReconnectWebSocket, which stops the
                            // service again and restarts it after another 1000 ms.
                            deepDiagnoseWebSocketConnection(context);
                        }
                    }, 3000);
                    
                }, 2000);
                
            }, 1000);
            
        } catch (Exception e) {
        }
    }
    
    /**
     * 深度诊断WebSocket连接问题
     * 
     * @param context 上下文
     */
    public static void deepDiagnoseWebSocketConnection(Context context) {
        // This binding passes its readings to analyzeConnectionProblem. When the service reports
        // itself disconnected, it also runs WebSocketUrlTest's server reachability check.
        try {
            // 1. 尝试绑定服务
            android.content.ServiceConnection connection = new android.content.ServiceConnection() {
                @Override
                public void onServiceConnected(android.content.ComponentName name, android.os.IBinder service) {
                    try {
                        WebSocketService.WebSocketBinder binder = (WebSocketService.WebSocketBinder) service;
                        WebSocketService wsService = binder.getService();
                        
                        if (wsService != null) {
                            boolean serviceConnected = wsService.isConnected();
                            String serviceStatus = wsService.getConnectionStatus();
                            wsService.getHeartbeatStatus();
                            boolean networkStatus = wsService.getNetworkStatus();
                            
                            // 2. 分析连接问题
                            analyzeConnectionProblem(context, serviceConnected, serviceStatus, networkStatus);
                            
                            // 3. 检查WebSocket服务器可达性
                            if (!serviceConnected) {
                                WebSocketUrlTest.testWebSocketServerReachability(context);
                            }
                        }
                        
                    } catch (Exception e) {
                    } finally {
                        try {
                            // Unbinds in finally so the binding is released even if the analysis
                            // throws. The 3000 ms fallback below handles a callback that never
                            // arrives, and whichever unbind runs second is caught.
                            context.unbindService(this);
                        } catch (Exception e) {
                        }
                    }
                }
                
                @Override
                public void onServiceDisconnected(android.content.ComponentName name) {
                }
            };
            
            Intent serviceIntent = new Intent(context, WebSocketService.class);
            // BIND_AUTO_CREATE lets this diagnosis create the service when nothing is running.
            boolean bound = context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
            
            if (bound) {
                // 延迟解绑
                new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
                    try {
                        context.unbindService(connection);
                    } catch (Exception e) {
                    }
                }, 3000);
            }
            
        } catch (Exception e) {
        }
    }
    
    /**
     * 分析连接问题
     * 
     * @param context 上下文
     * @param serviceConnected 服务连接状态
     * @param serviceStatus 服务状态
     * @param networkStatus 网络状态
     */
    private static void analyzeConnectionProblem(Context context, boolean serviceConnected, 
                                               String serviceStatus, boolean networkStatus) {
        
        // 分析网络状态
        if (!networkStatus) {
            // Order of checks: with no network the analysis stops; otherwise the service's own
            // connected flag selects reconnect or sync.
            return;
        }
        
        // 分析服务连接状态
        if (!serviceConnected) {
            // 检查认证信息
            String token = UserPreferences.getToken(context);
            String userId = UserPreferences.getUserId(context);
            UserPreferences.getClientId(context);
            
            // A reconnect is attempted only when both the token and the user id are non-empty; a
            // null or empty value for either ends the analysis without action.
            if (token == null || token.isEmpty()) {
                return;
            }
            
            if (userId == null || userId.isEmpty()) {
                return;
            }
            
            // 如果认证信息正常，尝试强制重连
            forceReconnectWebSocket(context);
            
        } else {
            // 如果服务已连接但状态不同步，尝试同步
            WebSocketManager wsManager = WebSocketManager.getInstance(context);
            // In this branch the service reports connected, so the manager is synced to it and
            // read again with checkStatus 2000 ms later.
            wsManager.forceSyncConnectionStatus();
            
            // 延迟检查状态
            new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
                boolean afterSyncConnected = wsManager.checkStatus();
            }, 2000);
        }
    }
    
    /**
     * 启动WebSocket服务状态监控
     * 
     * @param context 上下文
     */
    public static void startServiceMonitoring(Context context) {
        // 设置定时检查服务状态
        android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
        // Self-rescheduling task: first run 10000 ms after the call, then every 30000 ms, or 60000
        // ms after an exception. Each call to startServiceMonitoring builds its own Handler and
        // task, so calling it twice leaves two independent loops running.
        Runnable monitorTask = new Runnable() {
            @Override
            public void run() {
                try {
                    // 检查服务状态
                    boolean isRunning = WebSocketService.isServiceRunning();
                    boolean isStarting = WebSocketService.isServiceStarting();
                    WebSocketService.getServiceStatus();
                    
                    // 如果服务应该运行但没有运行，尝试启动
                    if (UserPreferences.isLoggedIn(context) && !isRunning && !isStarting) {
                        // Starts the service only for a logged-in user and only when it is neither
                        // running nor starting, so a stopped service gets a start request within
                        // one 30000 ms period.
                        WebSocketService.startServiceIfNeeded(context);
                    }
                    
                    // 每30秒检查一次
                    handler.postDelayed(this, 30000);
                    
                } catch (Exception e) {
                    // 发生异常时延迟重试
                    handler.postDelayed(this, 60000);
                }
            }
        };
        
        // 启动定时检查
        handler.postDelayed(monitorTask, 10000);
    }
    
    /**
     * 停止WebSocket服务状态监控
     */
    public static void stopServiceMonitoring() {
    }
    
    /**
     * 测试WebSocket状态同步
     * 
     * @param context 上下文
     */
    public static void testWebSocketStatusSync(Context context) {
        // Compares the manager's connected flag with the service's own view, but only when the
        // service is running and the manager is bound. A service that is neither running nor
        // starting gets a start request instead, and other combinations are left alone.
        try {
            // 1. 检查服务运行状态
            boolean isServiceRunning = WebSocketService.isServiceRunning();
            boolean isServiceStarting = WebSocketService.isServiceStarting();
            WebSocketService.getServiceStatus();
            
            // 2. 检查管理器状态
            WebSocketManager wsManager = WebSocketManager.getInstance(context);
            boolean managerConnected = wsManager.checkStatus();
            boolean isServiceBound = wsManager.isServiceBound();
            wsManager.getServiceBindingStatus();
            
            // 3. 分析状态一致性
            if (isServiceRunning && isServiceBound) {
                // 服务运行且已绑定，检查状态一致性
                android.content.ServiceConnection testConnection = new android.content.ServiceConnection() {
                    @Override
                    public void onServiceConnected(android.content.ComponentName name, android.os.IBinder service) {
                        try {
                            WebSocketService.WebSocketBinder binder = (WebSocketService.WebSocketBinder) service;
                            WebSocketService wsService = binder.getService();
                            
                            if (wsService != null) {
                                boolean serviceConnected = wsService.isConnected();
                                
                                // managerConnected was read before binding, so the comparison uses
                                // the manager's value at call time. A mismatch triggers
                                // forceSyncConnectionStatus and then manualSyncServiceStatus.
                                if (serviceConnected != managerConnected) {
                                    // 强制同步状态
                                    wsManager.forceSyncConnectionStatus();
                                    wsManager.manualSyncServiceStatus();
                                }
                            }
                            
                        } catch (Exception e) {
                        } finally {
                            try {
                                // Releases the test binding once the comparison is done, including
                                // after an exception.
                                context.unbindService(this);
                            } catch (Exception e) {
                            }
                        }
                    }
                    
                    @Override
                    public void onServiceDisconnected(android.content.ComponentName name) {
                    }
                };
                
                Intent serviceIntent = new Intent(context, WebSocketService.class);
                context.bindService(serviceIntent, testConnection, Context.BIND_AUTO_CREATE);
                
            } else if (!isServiceRunning && !isServiceStarting) {
                // 服务未运行，尝试启动
                WebSocketService.startServiceIfNeeded(context);
            }
            
        } catch (Exception e) {
        }
    }
}
