/*
 * Checks on a background thread whether the configured servers and the network can be reached.
 * testWebSocketServerReachability reads the effective WebSocket and API base URLs. It then makes
 * one HTTP GET to the API URL, resolves the WebSocket URL's host through DNS, and opens a raw TCP
 * socket to a fixed probe address, in that order. Each probe catches its own errors, and no result
 * is returned or logged.
 */
package com.android.qwx.qxim.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.android.qwx.qxim.data.preferences.AppConfigPreferences;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * WebSocket服务器连通性测试类
 * 用于检查配置的服务器地址与网络是否可达
 */
public class WebSocketUrlTest {
    
    private static final String TAG = "WebSocketUrlTest";
    
    /**
     * 测试WebSocket服务器可达性（替代PING）
     * @param context Context
     */
    public static void testWebSocketServerReachability(Context context) {
        // A new single-thread executor is made per call and shut down in finally, so its thread
        // ends after this one task and the network work stays off the calling thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // 获取配置的URL
                    String wsUrl = AppConfigPreferences.getEffectiveBaseWs(context);
                    String apiUrl = AppConfigPreferences.getEffectiveBaseApi(context);
                    
                    // 提取主机名
                    String host = extractHost(wsUrl);
                    
                    // 测试HTTP连接
                    testHttpConnection(apiUrl);
                    
                    // 测试网络连接
                    testNetworkConnectivity(host);
                    
                } catch (Exception e) {
                    // 测试WebSocket服务器可达性失败
                } finally {
                    executor.shutdown();
                }
            }
        });
    }
    
    /**
     * 测试HTTP连接
     * @param apiUrl API服务器URL
     */
    private static void testHttpConnection(String apiUrl) {
        HttpURLConnection connection = null;
        
        try {
            // The 10 s connect and read timeouts bound the GET. Only the response code is
            // requested, the body is never read, and the disconnect in finally releases the
            // connection whether or not the call throws.
            URL url = new URL(apiUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            
            connection.getResponseCode();
            
        } catch (IOException e) {
        } catch (Exception e) {
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
    
    /**
     * 测试网络连接
     * @param host 主机名
     */
    private static void testNetworkConnectivity(String host) {
        try {
            // 测试DNS解析
            testDnsResolution(host);
            
            // 测试基础网络连通性
            testBasicNetworkConnectivity();
            
        } catch (Exception e) {
        }
    }
    
    /**
     * 测试DNS解析
     * @param host 主机名
     */
    private static void testDnsResolution(String host) {
        try {
            // getByName blocks until resolution succeeds or fails, and success shows only as the
            // absence of an exception.
            InetAddress address = InetAddress.getByName(host);
        } catch (Exception e) {
        }
    }
    
    /**
     * 测试基础网络连通性
     */
    private static void testBasicNetworkConnectivity() {
        try {
            // 尝试连接到一个已知的服务器来测试网络连通性
            Socket socket = new Socket();
            // Makes a raw TCP connect to a fixed address on port 53 with a 5 s timeout to check
            // general connectivity, separate from the configured server. The system properties
            // qxim.netcheck.host / qxim.netcheck.port point the probe elsewhere (e.g. this machine).
            socket.connect(new InetSocketAddress(System.getProperty("qxim.netcheck.host", "8.8.8.8"),
                    Integer.getInteger("qxim.netcheck.port", 53)), 5000);
            socket.close();
        } catch (Exception e) {
        }
    }
    
    /**
     * 生成网络诊断报告
     * @param context Context
     */
    public static void generateNetworkDiagnosticReport(Context context) {
        // This returns as soon as the background checks are started; they keep running on their
        // own thread afterwards.
        testWebSocketServerReachability(context);
        
        // 延迟5秒后生成网络诊断报告
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, 5000);
    }
    
    /**
     * 从WebSocket URL中提取主机名
     * @param wsUrl WebSocket URL
     * @return 主机名
     */
    private static String extractHost(String wsUrl) {
        try {
            // 使用Android原生方法解析URL
            Uri uri = Uri.parse(wsUrl);
            // Uri.parse does not validate its input, so an input without an authority, such as
            // "abc", yields a null host and falls through to the fixed fallback host below.
            if (uri != null && uri.getHost() != null) {
                return uri.getHost();
            }
        } catch (Exception e) {
        }
        
        // 如果解析失败，返回默认主机名
        return "ws.example";
    }
}
