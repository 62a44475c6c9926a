/*
 * Probes the pieces a WebSocket connection depends on: the active network, stored user
 * credentials, the configured URL, DNS resolution of its host and a TCP connect to port 443.
 * runFullDiagnostics runs the first three checks on the caller's thread. It hands the DNS and port
 * checks to a shared cached thread pool, so it returns before those two finish. The URL is read
 * from AppConfigPreferences each time it is needed, and the host is parsed from it again for each
 * check. Call cleanup last: once the pool is shut down, execute rejects any further DNS or port
 * check.
 */
package com.android.qwx.qxim.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.qwx.qxim.data.preferences.AppConfigPreferences;
import com.android.qwx.qxim.data.preferences.UserPreferences;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * WebSocket连接诊断工具
 */
public class WebSocketDiagnostics {
    private static final String TAG = "WebSocketDiagnostics";
    
    private Context context;
    /**
     * A cached pool reuses idle threads and creates a new one when none is free, so repeated runs
     * of the asynchronous checks don't queue behind each other.
     */
    private ExecutorService executorService;
    
    public WebSocketDiagnostics(Context context) {
        this.context = context;
        this.executorService = Executors.newCachedThreadPool();
    }
    
    /**
     * 执行完整诊断
     */
    public void runFullDiagnostics() {
        // checkWebSocketServiceStatus is not part of this sequence and has to be called on its
        // own.
        checkNetworkConnectivity();
        checkUserAuthentication();
        checkWebSocketUrl();
        checkDnsResolution();
        checkPortConnectivity();
    }
    
    /**
     * 检查网络连接状态
     */
    public void checkNetworkConnectivity() {
        ConnectivityManager connectivityManager = (ConnectivityManager) 
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        
        // getSystemService can return null; the check then stops without reading any network
        // state.
        if (connectivityManager == null) {
            return;
        }
        
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        
        // A null active network means no default network is connected, so there is nothing further
        // to inspect.
        if (networkInfo == null) {
            return;
        }
        
        boolean isConnected = networkInfo.isConnectedOrConnecting();
        String networkType = networkInfo.getTypeName();
        String networkSubtype = networkInfo.getSubtypeName();
        
    }
    
    /**
     * 检查用户认证信息
     */
    public void checkUserAuthentication() {
        String uid = UserPreferences.getUserId(context);
        String token = UserPreferences.getToken(context);
        String clientId = UserPreferences.getClientId(context);
        String cid = UserPreferences.getCid(context);
        
        boolean hasUid = uid != null && !uid.isEmpty();
        boolean hasToken = token != null && !token.isEmpty();
        boolean hasClientId = clientId != null && !clientId.isEmpty();
        
    }
    
    /**
     * 检查WebSocket URL配置
     */
    public void checkWebSocketUrl() {
        String wsUrl = getWebSocketUrl();
        
        // A missing or empty configuration ends the check before parsing, since new URI would
        // throw on null.
        if (wsUrl == null || wsUrl.isEmpty()) {
            return;
        }
        
        try {
            URI uri = new URI(wsUrl);
            boolean isSecure = "wss".equals(uri.getScheme());
            // getHost is null when the URL has no server part, for example "ws:/path".
            boolean isValidHost = uri.getHost() != null && !uri.getHost().isEmpty();
            
            if (!isSecure) {
                if ("ws".equals(uri.getScheme())) {
                }
            }
            
        } catch (Exception e) {
        }
    }
    
    /**
     * 检查DNS解析
     */
    public void checkDnsResolution() {
        // The host is resolved on the calling thread before the task is queued, so a URL change
        // after this call does not affect the lookup.
        String host = getWebSocketHost();
        
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // getAllByName returns every address known for the host; an unresolvable name
                    // throws UnknownHostException instead of returning an empty array.
                    InetAddress[] addresses = InetAddress.getAllByName(host);
                    for (InetAddress address : addresses) {
                    }
                } catch (UnknownHostException e) {
                }
            }
        });
    }
    
    /**
     * 检查端口连接性
     */
    public void checkPortConnectivity() {
        String host = getWebSocketHost();
        
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                // try-with-resources closes the socket whether or not connect succeeds.
                try (Socket socket = new Socket()) {
                    // Port 443 is used whatever the scheme, and 5000 ms bounds only the connect; a
                    // timeout surfaces as an exception caught below.
                    socket.connect(new InetSocketAddress(host, 443), 5000);
                    
                    if (socket.isConnected()) {
                        socket.close();
                    }
                } catch (Exception e) {
                }
            }
        });
    }
    
    /**
     * 检查WebSocket服务状态
     */
    public void checkWebSocketServiceStatus() {
        try {
            ActivityManager activityManager = (ActivityManager) 
                    context.getSystemService(Context.ACTIVITY_SERVICE);
            
            if (activityManager == null) {
                return;
            }
            
            // Integer.MAX_VALUE asks for all running services; on newer Android versions this call
            // reports only the app's own services.
            List<ActivityManager.RunningServiceInfo> runningServices = 
                    activityManager.getRunningServices(Integer.MAX_VALUE);
            
            boolean isServiceRunning = false;
            for (ActivityManager.RunningServiceInfo service : runningServices) {
                // Matching is by the fully qualified class name as a string, so moving or renaming
                // the service class changes the outcome.
                if ("com.android.qwx.qxim.service.WebSocketService".equals(service.service.getClassName())) {
                    isServiceRunning = true;
                    break;
                }
            }
            
        } catch (Exception e) {
        }
    }
    
    /**
     * 清理资源
     */
    public void cleanup() {
        // shutdown lets DNS and port tasks already queued finish but refuses new ones; the guard
        // makes a second call do nothing.
        if (executorService != null && !executorService.isShutdown()) {
            executorService.shutdown();
        }
    }
    
    /**
     * 快速连接测试
     */
    public void quickConnectionTest() {
        
        // 1. 网络检查
        boolean networkAvailable = isNetworkAvailable();
        
        // 2. 用户认证检查
        boolean userAuthenticated = isUserAuthenticated();
        
        // 3. URL检查
        boolean urlValid = isWebSocketUrlValid();
    }
    
    /**
     * 检查网络是否可用
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) 
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        
        if (connectivityManager == null) {
            return false;
        }
        
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }
    
    /**
     * 检查用户是否已认证
     */
    private boolean isUserAuthenticated() {
        String uid = UserPreferences.getUserId(context);
        String token = UserPreferences.getToken(context);
        return uid != null && !uid.isEmpty() && token != null && !token.isEmpty();
    }
    
    /**
     * 检查WebSocket URL是否有效
     */
    private boolean isWebSocketUrlValid() {
        String wsUrl = getWebSocketUrl();
        return wsUrl != null && !wsUrl.isEmpty() && (wsUrl.startsWith("wss://") || wsUrl.startsWith("ws://"));
    }
    
    /**
     * 获取WebSocket URL
     */
    private String getWebSocketUrl() {
        return AppConfigPreferences.getEffectiveBaseWs(context);
    }
    
    /**
     * 获取WebSocket主机地址
     */
    private String getWebSocketHost() {
        try {
            String wsUrl = getWebSocketUrl();
            // A null URL makes new URI throw, which leads to the fallback below; a URL that parses
            // but has no host returns null rather than the fallback.
            URI uri = new URI(wsUrl);
            return uri.getHost();
        } catch (Exception e) {
            return "chat-server.example"; // 默认主机
        }
    }
    
    /**
     * 生成诊断报告
     */
    public String generateDiagnosticReport() {
        StringBuilder report = new StringBuilder();
        // The report is fixed text: every section reads "Check logs for details" whatever checks
        // have run, and it ends by naming TAG as the logcat filter.
        report.append("WebSocket Connection Diagnostic Report\n");
        report.append("=====================================\n\n");
        
        // 网络状态
        report.append("Network Status: ");
        report.append("Check logs for details\n");
        
        // 用户认证
        report.append("User Auth: ");
        report.append("Check logs for details\n");
        
        // WebSocket URL
        report.append("URL Status: ");
        report.append("Check logs for details\n");
        
        // DNS解析
        report.append("DNS Resolution: ");
        report.append("Check logs for details\n");
        
        // 端口连接
        report.append("Port Connectivity: ");
        report.append("Check logs for details\n");
        
        // 服务状态
        report.append("Service Status: ");
        report.append("Check logs for details\n");
        
        report.append("\nTo view detailed diagnostics, check logcat with tag: ");
        report.append(TAG);
        report.append("\n");
        
        return report.toString();
    }
}
