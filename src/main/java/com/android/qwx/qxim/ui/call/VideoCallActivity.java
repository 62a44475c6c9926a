/*
 * Runs a one-to-one audio or video call whose media lives in a local HTML page inside a WebView,
 * while this activity relays call signaling between that page and the server. Launch extras decide
 * whether the user is calling out (status 1) or answering (status 3), and they seed the session
 * and message IDs. Once camera and microphone permission is held, setup runs in a fixed order:
 * socket listener, reject receiver, notification cleanup, WebView setup, then a page load that
 * carries an ICE server entry in its query string. Events the page posts through the "Android"
 * bridge are sent to the server over HTTP. Socket "webrtc" messages for the locked session are
 * pushed back into the page, and the session fields shared by both directions are cleared in
 * closeCall.
 */
package com.android.qwx.qxim.ui.call;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.qwx.qxim.R;
import com.android.qwx.qxim.data.preferences.UserPreferences;
import com.android.qwx.qxim.databinding.ActivityVideoCallBinding;
import com.android.qwx.qxim.network.ApiClient;
import com.android.qwx.qxim.network.ApiService;
import com.android.qwx.qxim.service.WebSocketService;
import com.android.qwx.qxim.utils.BroadcastReceiverHelper;
import com.android.qwx.qxim.utils.CallManager;
import com.android.qwx.qxim.utils.UiToast;
import com.android.qwx.qxim.utils.WebSocketManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.net.URLEncoder;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 视频通话界面
 */
public class VideoCallActivity extends AppCompatActivity {
    private static final String TAG = "VideoCallActivity";

    private ActivityVideoCallBinding binding;
    /**
     * Obtained in initWebSocket, so it stays null when the user refuses permission; onDestroy
     * checks for null before removing the listener.
     */
    private WebSocketManager webSocketManager;
    /**
     * Assigned in initWebView and null until permission is held, which is why closeCall and
     * onDestroy test it before use.
     */
    private WebView webView;

    // 通话参数
    private String targetId;
    private String targetName;
    private String targetAvatar;
    /**
     * Sent as "1" or "0" both in the page URL's type parameter and in every signaling request's
     * type field.
     */
    private boolean isVideoCall;
    /**
     * Only 1 adds calling=1 to the page URL and starts sessionActive as true; other values start
     * it false.
     */
    private int callStatus; // 1-呼叫, 3-接听

    // 会话管理相关变量
    private String mainId;          // 会话ID
    /**
     * Falls back to mainId whenever no message ID extra is supplied.
     */
    private String msgId;           // 消息ID
    /**
     * Set true by an outgoing start, a page acceptRtc event, any HTTP response to a "calling"
     * request, or an accepted socket ID. It is cleared only in closeCall or for an answered call
     * at launch, and it gates the session lock in handleWebSocketMessage.
     */
    private boolean sessionActive = false;  // 通话状态标记
    /**
     * Becomes true the first time a socket message carries a non-empty id and is not reset by
     * closeCall; together with sessionActive it turns on the busy reply for other IDs.
     */
    private boolean hasServerSessionId = false; // 标记是否已获取过服务器分配的ID
    /**
     * Stays null when setup never ran, so onDestroy skips unregistering it.
     */
    private BroadcastReceiver rejectCallReceiver; // 拒绝通话广播接收器
    /**
     * The same instance is kept so that onDestroy can remove exactly the listener that was added.
     */
    private WebSocketManager.MessageListener wsMessageListener; // WebSocket消息监听器



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置全屏模式，隐藏状态栏
        getWindow().setFlags(
            android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN,
            android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

        // 保持屏幕常亮，防止通话期间锁屏
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        binding = ActivityVideoCallBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // Call fields are read before the permission branch because both the immediate setup below
        // and the deferred setup in onRequestPermissionsResult use them, and
        // cancelIncomingCallNotification puts mainId in its broadcast.
        getIntentData();

        // 检查权限，如果没有权限则请求
        if (!checkCallPermissions()) {
            // Setup is deferred here: the dialog either asks the system, ending in
            // onRequestPermissionsResult, or finishes the activity.
            requestCallPermissions();
        } else {
            // This order is repeated in onRequestPermissionsResult. initWebView must come before
            // loadCallPage, which calls webView.loadUrl, and the receiver must be registered for
            // onDestroy to have one to unregister.
            initWebSocket();
            registerBroadcastReceiver();
            // 取消来电通知
            cancelIncomingCallNotification();
            initWebView();
            loadCallPage();
        }
    }

    /**
     * 获取Intent数据
     */
    private void getIntentData() {
        // 检查是否是接听来电的Intent
        String action = getIntent().getStringExtra("action");
        // Two sets of extra keys are used. An answer intent reads the from_user_* keys plus
        // original_id and original_msg_id, and its video flag is is_video_call. Any other action
        // reads the target_* keys, session_id and call_status, and its video flag is is_video.
        // Both video flags default to true.
        if ("answer_call".equals(action)) {
            // 接听来电的情况
            targetId = getIntent().getStringExtra("from_user_id");
            targetName = getIntent().getStringExtra("from_user_name");
            targetAvatar = getIntent().getStringExtra("from_user_avatar");
            isVideoCall = getIntent().getBooleanExtra("is_video_call", true);
            // Answering forces status 3 whatever the extras say, so no call_status extra is read
            // on this path.
            callStatus = 3; // 状态3表示接听
            
            // 获取原始呼叫的会话ID和消息ID
            String originalSessionId = getIntent().getStringExtra("original_id");
            String originalMsgId = getIntent().getStringExtra("original_msg_id");
            
            // 使用原始的 id 作为 mainId，确保发送接听响应时使用相同的会话ID
            if (originalSessionId != null && !originalSessionId.trim().isEmpty()) {
                mainId = originalSessionId;
                Log.d(TAG, "使用原始ID作为会话ID: " + mainId);
            } else {
                // 如果没有原始ID，生成一个临时的
                mainId = "call_" + System.currentTimeMillis() + "_" + (targetId != null ? targetId : "unknown");
                Log.d(TAG, "生成新的会话ID: " + mainId);
            }
            
            // 使用原始的 msg_id，如果没有则使用 id
            if (originalMsgId != null && !originalMsgId.trim().isEmpty()) {
                msgId = originalMsgId;
                Log.d(TAG, "使用原始msg_id: " + msgId);
            } else {
                // 如果没有原始msg_id，使用id作为备用
                msgId = mainId;
                Log.d(TAG, "使用mainId作为msg_id: " + msgId);
            }
        } else {
            // 正常启动通话的情况
            targetId = getIntent().getStringExtra("target_id");
            targetName = getIntent().getStringExtra("target_name");
            targetAvatar = getIntent().getStringExtra("target_avatar");
            isVideoCall = getIntent().getBooleanExtra("is_video", true);
            // A missing call_status is treated as an outgoing call.
            callStatus = getIntent().getIntExtra("call_status", 1);
            
            // 获取会话相关参数
            mainId = getIntent().getStringExtra("session_id");
            
            // 如果没有传递会话ID，生成一个会话ID（发起者的临时ID）
            if (mainId == null || mainId.trim().isEmpty()) {
                mainId = "call_" + System.currentTimeMillis() + "_" + (targetId != null ? targetId : "unknown");
            }
        }
        
        // 获取消息ID
        String sessionMsgId = getIntent().getStringExtra("session_msg_id");
        // session_msg_id overrides any message ID chosen in the answer branch. For example,
        // original_msg_id "m1" plus session_msg_id "m2" gives msgId "m2".
        if (sessionMsgId != null && !sessionMsgId.trim().isEmpty()) {
            msgId = sessionMsgId;
        } else if (msgId == null || msgId.trim().isEmpty()) {
            msgId = mainId; // 使用会话ID作为消息ID
        }
        
        // 如果是发起通话，设置会话状态为活跃
        if (callStatus == 1) {
            sessionActive = true;
        } else if (callStatus == 3) {
            // 接听来电时，设置为非活跃状态
            sessionActive = false;
        }
    }

    /**
     * 检查通话所需权限
     */
    private boolean checkCallPermissions() {
        boolean cameraGranted = ContextCompat.checkSelfPermission(this, 
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        
        boolean audioGranted = ContextCompat.checkSelfPermission(this, 
                Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        
        // Both permissions are required, even for an audio-only call.
        return cameraGranted && audioGranted;
    }

    /**
     * 请求通话所需权限
     */
    private static final int REQUEST_CALL_PERMISSIONS = 1001;
    
    private void requestCallPermissions() {
        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        
        // The dialog cannot be dismissed by back or an outside touch, so the user must pick a
        // button and the activity never sits without setup and without finishing.
        new AlertDialog.Builder(this)
                .setTitle(R.string.permission_explain_title)
                .setMessage(R.string.permission_explain_call_video)
                .setPositiveButton(R.string.permission_explain_positive, (dialog, which) -> {
                    ActivityCompat.requestPermissions(this, permissions, REQUEST_CALL_PERMISSIONS);
                })
                .setNegativeButton(R.string.permission_explain_negative, (dialog, which) -> {
                    // 不授权则结束本次通话
                    try { CallManager.getInstance(this).forceResetCallState(); } catch (Exception ignore) {}
                    // The call state reset just above runs before finishing, and any exception
                    // from it is swallowed so the activity still closes.
                    finish();
                })
                .setCancelable(false)
                .show();
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
        if (requestCode == REQUEST_CALL_PERMISSIONS) {
            boolean allGranted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            
            // Success runs the same setup sequence as onCreate. Any denied permission instead
            // resets the call state and finishes, as the dialog's negative button does.
            if (allGranted) {
                // 权限已授予，继续初始化
                initWebSocket();
                registerBroadcastReceiver();
                cancelIncomingCallNotification();
                initWebView();
                loadCallPage();
            } else {
                // 权限被拒绝，显示提示并退出
                UiToast.showLong(this, "需要摄像头和麦克风权限才能进行通话");
                try { CallManager.getInstance(this).forceResetCallState(); } catch (Exception ignore) {}
                finish();
            }
        }
    }

    /**
     * 初始化WebSocket
     */
    private void initWebSocket() {
        webSocketManager = WebSocketManager.getInstance(this);
        
        // 注册消息监听器
        wsMessageListener = new WebSocketManager.MessageListener() {
            @Override
            public void onMessageReceived(String message, String messageType) {
                // Only "webrtc" messages reach the signaling handler; every other type is ignored
                // here.
                if (!"webrtc".equals(messageType)) return;
                handleWebSocketMessage(message);
            }
        };
        webSocketManager.addMessageListener(wsMessageListener);
        
        // 如果WebSocket未连接，尝试连接
        if (!webSocketManager.isConnected()) {
            // A connect is started only when the shared manager reports no connection. The
            // listener was already added above, so it is in place whichever way the connect turns
            // out.
            webSocketManager.connectSocketInit(null);
        }
        
        // 检查WebSocket连接状态，如果3秒后仍未连接则提示用户
        new Handler().postDelayed(() -> {
            // Runs 3000 ms later on the looper of the thread that called initWebSocket, and only
            // warns; the call goes on either way.
            if (!webSocketManager.isConnected()) {
                UiToast.showShort(this, "网络连接异常，可能影响通话质量");
            }
        }, 3000);
    }

    /**
     * 初始化WebView
     */
    private void initWebView() {
        webView = binding.webview;
        
        WebSettings settings = webView.getSettings();
        // Both the page's WebRTC script and the bridge functions injected in injectCallParameters
        // need JavaScript.
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        
        // 允许媒体自动播放，无需用户交互
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        // Pages loaded from file URLs, as the call page is, may not read other file URLs or other
        // origins through script.
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        
        settings.setPluginState(WebSettings.PluginState.ON);
        
        // 允许加载图片和媒体
        settings.setLoadsImagesAutomatically(true);
        settings.setBlockNetworkImage(false);
        settings.setBlockNetworkLoads(false);
        
        // 启用硬件加速图层
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        
        // 禁用缓存，启用DOM存储
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setDomStorageEnabled(true);
        
        // 添加自定义User-Agent，帮助web页面识别客户端
        String userAgent = settings.getUserAgentString();
        settings.setUserAgentString(userAgent + " QixinIM/1.0");
        
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Injection runs after every finished load because a page load replaces the window
                // object, which would drop functions defined earlier.
                super.onPageFinished(view, url);
                // 注入通话参数和监听器
                injectCallParameters();
            }
            
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Only a toast is shown; the page is neither retried nor closed.
                super.onReceivedError(view, errorCode, description, failingUrl);
                UiToast.showShort(VideoCallActivity.this, "页面加载失败: " + description);
            }
        });
        
        webView.setWebChromeClient(new WebChromeClient() {
            // The page's camera or microphone request is granted in full only when the app holds
            // both CAMERA and RECORD_AUDIO; otherwise the whole request is denied.
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // 检查并授予摄像头和麦克风权限
                boolean cameraPermission = hasCameraPermission();
                boolean audioPermission = ContextCompat.checkSelfPermission(VideoCallActivity.this, 
                    Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
                
                if (cameraPermission && audioPermission) {
                    // 授予所有请求的权限
                    request.grant(request.getResources());
                } else {
                    request.deny();
                }
            }
            
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Console output gets the default handling and is not logged by the app.
                return super.onConsoleMessage(consoleMessage);
            }
        });
        
        // 添加JavaScript接口类
        webView.addJavascriptInterface(new WebAppInterface(), "Android");
    }
    
    /**
     * 检查摄像头权限
     */
    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) 
            == PackageManager.PERMISSION_GRANTED;
    }
    
    /**
     * 获取WebRTC配置；读取失败时返回null
     */
    private String getRtcConfig() {
        // Builds one ICE server entry with urls, username and credential. If stunUser or stunPass
        // is missing, the result keeps only the fields added before it. If the stored config
        // cannot be parsed, or gives no urls, null is returned.
        JsonObject stunConfig = new JsonObject();
        String configStr;
        try {
            // Any exception while reading the preference yields null, which isRtcConfigValid
            // treats as invalid.
            configStr = UserPreferences.getRtcConfig(this);
        } catch (Exception e) {
            return null;
        }
        JsonObject rtcConfig;
        try {
            // A string that does not parse as a JSON object throws here, and with no urls added
            // yet the method returns null.
            rtcConfig = new JsonParser().parse(configStr).getAsJsonObject();
            // For example, {"stun":"s","stunUser":"u","stunPass":"p"} becomes
            // {"urls":"s","username":"u","credential":"p"}. An object without a stun key throws
            // nothing and returns "{}", which is non-empty.
            if (rtcConfig.has("stun")) {
                stunConfig.addProperty("urls", rtcConfig.get("stun").getAsString());
                stunConfig.addProperty("username", rtcConfig.get("stunUser").getAsString());
                stunConfig.addProperty("credential", rtcConfig.get("stunPass").getAsString());
            }
        } catch (Exception e) {
            if (!stunConfig.has("urls")) return null;
        }
        return stunConfig.toString();
    }

    /**
     * Calls getRtcConfig, so each page load reads and parses the stored config twice, once here
     * and once in loadCallPage.
     */
    private boolean isRtcConfigValid() {
        String cfg = getRtcConfig();
        return cfg != null && !cfg.trim().isEmpty();
    }

    /**
     * Uses the platform AlertDialog and cannot be cancelled. Its only button stops the socket
     * service, then after 500 ms finishes every activity in the task and ends the process.
     */
    private void showVideoServerErrorDialog() {
        new android.app.AlertDialog.Builder(this)
                .setTitle("视频服务器异常")
                .setMessage("视频服务器异常，请退出a1pp重试")
                .setPositiveButton("确定", (dialog, which) -> {
                    try { WebSocketService.stopService(this); } catch (Exception ignore) {}
                    // The main looper is named explicitly so that the delayed shutdown runs on the
                    // UI thread whichever thread shows the dialog.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        try {
                            finishAffinity();
                        } catch (Exception ignore) {}
                        try {
                            System.exit(0);
                        } catch (Exception ignore) {}
                    }, 500);
                })
                .setCancelable(false)
                .show();
    }
    
    /**
     * 加载通话页面
     */
    private void loadCallPage() {
        try {
            // The config is checked before anything is loaded, so an invalid config never reaches
            // the page.
            if (!isRtcConfigValid()) {
                showVideoServerErrorDialog();
                return;
            }
            // 构建本地WebRTC通话页面URL
            String stunConfig = getRtcConfig();
            // For a video call to target "42" with no name or avatar and status 1, the query
            // becomes target_id=42, the encoded default name, avatar empty, type=1, status=1,
            // platform=app, calling=1 and the URL-encoded ICE JSON. A null targetId makes
            // URLEncoder throw, and the catch turns that into the server error dialog.
            String url = "file:///android_asset/hybrid/html/index.html" + 
                    "?target_id=" + URLEncoder.encode(targetId, "UTF-8") +
                    "&name=" + URLEncoder.encode(targetName != null ? targetName : "未知用户", "UTF-8") +
                    "&avatar=" + URLEncoder.encode(targetAvatar != null ? targetAvatar : "", "UTF-8") +
                    "&type=" + (isVideoCall ? "1" : "0") +
                    "&status=" + callStatus +
                    "&platform=app" +
                    "&calling=" + (callStatus == 1 ? "1" : "0") +
                    "&stun=" + URLEncoder.encode(stunConfig, "UTF-8");
            webView.loadUrl(url);
        } catch (Exception e) { showVideoServerErrorDialog(); }
    }
    
    /**
     * 注入通话参数到网页中
     */
    private void injectCallParameters() {
        // Two functions are defined in the page. getUniAppMessage receives a JSON string from
        // forwardMessageToWebView, parses it and reposts it to the page's own window, or keeps it
        // in window.__lastData when postMessage is missing. uni.postMessage unwraps payload.data
        // when present and sends the result through the Android bridge to
        // WebAppInterface.postMessage.
        try {
            // 注入Android接口和监听器
            String jsCode = "console.log('开始注入Android接口...');" +
                    "window.getUniAppMessage = function(arg) {" +
                    "  console.log('收到Android消息:', arg);" +
                    "  try {" +
                    "    var parsed = JSON.parse(arg);" +
                    "    if (window.postMessage) { window.postMessage(parsed, '*'); } else { window.__lastData = parsed; }" +
                    "  } catch (e) { console.error('解析Android消息失败', e); }" +
                    "};" +
                    
                    // 注入JSBridge方法，模拟uni.postMessage
                    "window.uni = window.uni || {};" +
                    "window.uni.postMessage = function(payload){" +
                    "  try {" +
                    "    var msg = payload && payload.data ? payload.data : payload;" +
                    "    if (window.Android && Android.postMessage) {" +
                    "      Android.postMessage(JSON.stringify(msg));" +
                    "    } else { console.warn('Android.postMessage 不可用'); }" +
                    "  } catch (e) { console.error('uni.postMessage 调用失败', e); }" +
                    "};";
            
            // The script's return value is not needed, so no callback is passed.
            webView.evaluateJavascript(jsCode, null);
        } catch (Exception e) {
        }
    }


    
    /**
     * WebView JavaScript接口类
     */
    public class WebAppInterface {
        /**
         * Bridge methods run on a WebView background thread, not the UI thread, which is why the
         * handlers it reaches post UI work with runOnUiThread.
         */
        @JavascriptInterface
        public void postMessage(String data) {
            try {
                // 解析WebView传来的字符串数据
                JsonElement element = new JsonParser().parse(data);
                JsonObject jsonData = element.getAsJsonObject();
                
                // A message without an event gets "", which matches no case in handleWebMessage
                // and is still sent to the server. Input that is not a JSON object throws and is
                // dropped silently.
                String event = jsonData.has("event") ? jsonData.get("event").getAsString() : "";
                
                // 统一的消息处理函数
                handleWebMessage(jsonData, event);
                
            } catch (Exception e) {
            }
        }
    }
    
    /**
     * 统一处理WebView发来的消息
     */
    private void handleWebMessage(JsonObject jsonData, String event) {
        try {
            // Every event is sent to the server by default; only a hangup with isbtn false and a
            // mediaDevices event skip it.
            boolean shouldSendToMsg = true;
            String iceCandidateData = "";
            
            switch (event) {
                // isbtn true or absent sends the hangup to the server, while false closes locally
                // without sending. Code 907 is the same code sendBusyResponse puts in its busy
                // reply.
                case "hangup":
                    // 处理挂断事件
                    shouldSendToMsg = jsonData.has("isbtn") ? jsonData.get("isbtn").getAsBoolean() : true;
                    
                    // 处理code为907的情况（对方占线）
                    if (jsonData.has("code") && jsonData.get("code").getAsInt() == 907) {
                        UiToast.showShort(VideoCallActivity.this, "对方正在通话中");
                    }
                    
                    // 延迟关闭页面，让web有时间停止播放
                    runOnUiThread(() -> {
                        // The Handler is created inside runOnUiThread so that it binds to the main
                        // looper, and closeCall runs 500 ms after the hangup.
                        new Handler().postDelayed(() -> closeCall(), 500);
                    });
                    break;
                    
                // Marks the call as started, then falls through to sending the event like any
                // other.
                case "acceptRtc":
                    // 处理接受通话事件，标记通话开始
                    sessionActive = true;
                    break;
                
                            
                case "iceCandidate":
                    // 处理ICE候选事件
                    if (jsonData.has("iceCandidate")) {
                        // The candidate object is turned into a string here and parsed back in
                        // sendToMsg. A non-object iceCandidate throws, and the outer catch drops
                        // the whole message.
                        iceCandidateData = jsonData.getAsJsonObject("iceCandidate").toString();
                    }
                    break;
                    
                // Nothing is read here; sendToMsg copies the sdp field into the request for every
                // event.
                case "offer":
                case "answer":
                    // 处理SDP数据会在后面统一处理
                    break;
                    
                case "mediaDevices":
                    // 处理媒体设备错误（摄像头/麦克风无法访问）
                    UiToast.showShort(VideoCallActivity.this, "无法访问摄像头或麦克风");
                    // 关闭通话页面
                    closeCall();
                    // Returning here skips sendToMsg, so the server is not told about a media
                    // device failure.
                    return;
            }
            
            // 根据需要发送到消息系统
            if (shouldSendToMsg) {
                sendToMsg(jsonData, iceCandidateData);
            }
        } catch (Exception e) {
        }
    }
    
    /**
     * 将通话信令发送到消息系统
     */
    private void sendToMsg(JsonObject jsonData, String iceCandidateData) {
        try {
            ApiService.SendToMessageRequest request = new ApiService.SendToMessageRequest();
            String sessionId = mainId;
            String sessionMsgId = msgId;
            
            // 会话ID缺失时生成临时ID
            if (sessionId == null || sessionId.trim().isEmpty()) {
                // mainId is null after closeCall, so any event that arrives later is sent under a
                // freshly generated ID.
                sessionId = "call_" + System.currentTimeMillis() + "_" + (targetId == null ? "unknown" : targetId);
            }
            
            request.id = sessionId;
            // An empty or missing msgId falls back to the session ID used for this request.
            request.msg_id = (sessionMsgId == null || sessionMsgId.trim().isEmpty()) ? sessionId : sessionMsgId;
            request.toContactId = targetId;
            request.type = isVideoCall ? "1" : "0";
            request.event = jsonData.has("event") ? jsonData.get("event").getAsString() : "";
            request.status = jsonData.has("status") ? jsonData.get("status").getAsString() : "";
            
            // code 可能是数字或字符串
            int code = 0;
            try {
                if (jsonData.has("code") && jsonData.get("code").isJsonPrimitive()) {
                    JsonPrimitive codeValue = jsonData.get("code").getAsJsonPrimitive();
                    if (codeValue.isNumber()) {
                        code = codeValue.getAsInt();
                    } else if (codeValue.isString()) {
                        code = Integer.parseInt(codeValue.getAsString());
                    }
                }
            } catch (Exception ignore) {}
            request.code = code;
            
            // callTime 可能是数字或字符串
            String callTime = "";
            if (jsonData.has("callTime")) {
                try {
                    if (jsonData.get("callTime").isJsonPrimitive()) {
                        JsonPrimitive callTimeValue = jsonData.get("callTime").getAsJsonPrimitive();
                        if (callTimeValue.isNumber()) {
                            callTime = String.valueOf(callTimeValue.getAsInt());
                        } else if (callTimeValue.isString()) {
                            callTime = callTimeValue.getAsString();
                        }
                    }
                } catch (Exception e) {
                    callTime = "";
                }
            }
            request.callTime = callTime;
            request.sdp = jsonData.has("sdp") ? jsonData.get("sdp").getAsString() : "";
            
            // ICE候选优先按JSON解析，失败则按原始字符串发送
            if (iceCandidateData != null && !iceCandidateData.isEmpty()) {
                try {
                    request.iceCandidate = new JsonParser().parse(iceCandidateData);
                } catch (Exception e) {
                    request.iceCandidate = new JsonPrimitive(iceCandidateData);
                }
            }
            
            ApiService apiService = ApiClient.createService(ApiService.class);
            Call<ApiService.ApiResponse<Void>> call = apiService.sendToMessage(request);
            
            call.enqueue(new Callback<ApiService.ApiResponse<Void>>() {
                @Override
                public void onResponse(Call<ApiService.ApiResponse<Void>> call, Response<ApiService.ApiResponse<Void>> response) {
                    // Retrofit calls onResponse for any HTTP reply, error statuses included, so a
                    // "calling" event marks the session active whatever status the server returns.
                    if ("calling".equals(request.event)) {
                        sessionActive = true;
                    }
                }
                
                @Override
                public void onFailure(Call<ApiService.ApiResponse<Void>> call, Throwable t) {
                    // 忽略错误
                }
            });
        } catch (Exception e) {
        }
    }
    
    /**
     * 处理WebSocket消息
     */
    private void handleWebSocketMessage(String message) {
        try {
            JsonParser parser = new JsonParser();
            // The expected shape is an object whose "data" holds id, msg_id, a sender (from_user
            // or a fromUser object) and an "extends" object carrying the signaling event. Anything
            // else either returns here or throws and is dropped.
            JsonObject json = parser.parse(message).getAsJsonObject();
            
            if (!json.has("data")) {
                return;
            }
            
            JsonObject data = json.getAsJsonObject("data");
            if (!data.has("extends")) {
                return;
            }
            
            JsonObject extendsData = data.getAsJsonObject("extends");
            String event = extendsData.has("event") ? extendsData.get("event").getAsString() : "";
            

            // 应用层二次过滤：若为自方发出的消息，直接忽略（防止数据适配层漏过滤）
            try {
                String myId = UserPreferences.getUserId(this);
                if (myId != null) myId = myId.trim();
                if (myId == null) myId = "";
                String fromId = "";
                try {
                    // The sender ID is taken from from_user first, then from fromUser.user_id,
                    // then from fromUser.id.
                    if (data.has("from_user") && !data.get("from_user").isJsonNull()) {
                        fromId = data.get("from_user").getAsString();
                    }
                } catch (Exception ignore) {}
                if ((fromId == null || fromId.isEmpty()) && data.has("fromUser") && data.get("fromUser").isJsonObject()) {
                    JsonObject fu = data.getAsJsonObject("fromUser");
                    if (fu.has("user_id") && !fu.get("user_id").isJsonNull()) {
                        try { fromId = fu.get("user_id").getAsString(); } catch (Exception ignore) { try { fromId = String.valueOf(fu.get("user_id").getAsInt()); } catch (Exception ignore2) {} }
                    }
                    if ((fromId == null || fromId.isEmpty()) && fu.has("id") && !fu.get("id").isJsonNull()) {
                        try { fromId = fu.get("id").getAsString(); } catch (Exception ignore) { try { fromId = String.valueOf(fu.get("id").getAsInt()); } catch (Exception ignore2) {} }
                    }
                }
                if (fromId != null) fromId = fromId.trim();
                // With no stored user ID the self-check is off and every message passes.
                if (!myId.isEmpty() && myId.equals(fromId)) {
                    return; // 自方事件，跳过
                }
            } catch (Exception ignore) {}

            // A non-primitive id throws here and the outer catch drops the message.
            String receivedId = data.has("id") ? data.get("id").getAsString() : "";
            
            // 会话ID锁定机制
            if (hasServerSessionId && sessionActive && mainId != null && 
                receivedId != null && !receivedId.isEmpty() && !mainId.equals(receivedId)) {
                // 发送占线（907）通知给发起者
                sendBusyResponse(data);
                return;
            }
            
            // 接受会话ID
            if (receivedId != null && !receivedId.isEmpty()) {
                mainId = receivedId;
                msgId = data.has("msg_id") ? data.get("msg_id").getAsString() : receivedId;
                sessionActive = true;
                hasServerSessionId = true;
            }
            
            // ID匹配才转发
            if (mainId != null && mainId.equals(receivedId)) {
                forwardMessageToWebView(extendsData);
            }
            
        } catch (Exception e) {
        }
    }
    
    /**
     * 发送占线（907）响应给发起通话者
     */
    private void sendBusyResponse(JsonObject data) {
        try {
            // This needs the fromUser object with user_id, plus id, msg_id, extends.type and
            // extends.status. If any of these is missing it throws and no busy reply is sent.
            JsonObject fromUser = data.getAsJsonObject("fromUser");
            JsonObject extendsData = data.getAsJsonObject("extends");
            
            ApiService.SendToMessageRequest request = new ApiService.SendToMessageRequest();
            request.id = data.get("id").getAsString();
            request.msg_id = data.get("msg_id").getAsString();
            request.toContactId = fromUser.get("user_id").getAsString();
            request.type = extendsData.get("type").getAsString();
            // The reply copies type and status from the incoming call so that the caller sees the
            // same call kind, with event busy and code 907.
            request.event = "busy";
            request.status = extendsData.get("status").getAsString();
            request.code = 907;
            
            ApiService apiService = ApiClient.createService(ApiService.class);
            Call<ApiService.ApiResponse<Void>> call = apiService.sendToMessage(request);
            
            call.enqueue(new Callback<ApiService.ApiResponse<Void>>() {
                @Override
                public void onResponse(Call<ApiService.ApiResponse<Void>> call, Response<ApiService.ApiResponse<Void>> response) {
                    // 忽略响应
                }
                
                @Override
                public void onFailure(Call<ApiService.ApiResponse<Void>> call, Throwable t) {
                    // 忽略错误
                }
            });
            
        } catch (Exception e) {
        }
    }
    
    /**
     * 转发消息到WebView
     */
    private void forwardMessageToWebView(JsonObject extendsData) {
        try {
            String event = extendsData.has("event") ? extendsData.get("event").getAsString() : "";
            // The extends JSON is embedded twice as a JavaScript literal, once for logging and
            // once inside JSON.stringify. For example, {"event":"offer"} reaches getUniAppMessage
            // as the string '{"event":"offer"}', which it parses back.
            String jsCode = "if(window.getUniAppMessage) { " +
                        "console.log('收到Android转发消息:', " + extendsData.toString() + ");" +
                        "window.getUniAppMessage(JSON.stringify(" + extendsData.toString() + ")); " +
                        "} else { " +
                        "console.warn('getUniAppMessage不可用'); " +
                        "}";
            
            webView.evaluateJavascript(jsCode, null);
            
        } catch (Exception e) {
        }
    }
    

    
    /**
     * 关闭通话
     */
    private void closeCall() {
        // Clearing mainId and sessionActive stops further socket messages from being forwarded and
        // turns the busy lock off. The page's closeCall() and finish are both posted to the UI
        // thread, so this may be called from the bridge thread.
        try {
            // 重置会话状态
            sessionActive = false;
            mainId = null;
            msgId = null;
            try { CallManager.getInstance(this).forceResetCallState(); } catch (Exception ignore) {}
            if (webView != null) {
                runOnUiThread(() -> { try { webView.loadUrl("javascript:closeCall()"); } catch (Exception ignore) {} });
            }
            runOnUiThread(() -> { try { finish(); } catch (Exception ignore) {} });
        } catch (Exception e) { try { finish(); } catch (Exception ignore) {} }
    }

    @Override
    protected void onDestroy() {
        // Cleanup runs whether the activity closed through closeCall, a permission refusal or the
        // system, so each step checks what was actually set up.
        super.onDestroy();
        
        // 注销广播接收器（忽略未注册/注册失败导致的异常）
        if (rejectCallReceiver != null) {
            // Throws if registration never took effect; the exception is ignored.
            try { unregisterReceiver(rejectCallReceiver); } catch (Exception ignore) {}
        }
        
        // 取消来电通知
        cancelIncomingCallNotification();
        
        if (webView != null) {
            // Destroying the WebView ends the page and the media it holds.
            webView.destroy();
        }
        
        if (webSocketManager != null && wsMessageListener != null) {
            // Removing the listener stops the shared manager from calling into this destroyed
            // activity.
            webSocketManager.removeMessageListener(wsMessageListener);
            wsMessageListener = null;
        }
        // 强制重置通话状态，防止异常退出残留占线
        try {
            // This reset can run a second time after closeCall or a permission refusal.
            CallManager.getInstance(this).forceResetCallState();
        } catch (Exception ignore) {}
    }

    /**
     * 注册广播接收器
     */
    private void registerBroadcastReceiver() {
        // 注册拒接广播接收器
        rejectCallReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The work runs on a new thread that reads from_user_id and is_video_call from the
                // broadcast, sends the reject over the socket, and then finishes the activity on
                // the UI thread.
                if ("REJECT_CALL".equals(intent.getAction())) {
                    // 在后台线程处理拒接逻辑
                    new Thread(() -> {
                        try {
                            // 发送拒接消息给来电用户
                            String fromUserId = intent.getStringExtra("from_user_id");
                            boolean isVideo = intent.getBooleanExtra("is_video_call", false);
                            
                            sendRejectMessage(fromUserId, isVideo);
                            
                            // 关闭当前的视频通话界面
                            runOnUiThread(() -> finish());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }).start();
                }
            }
        };
        
        // 注册广播接收器
        IntentFilter filter = new IntentFilter("REJECT_CALL");
        // On every API level the receiver is registered as not exported, so REJECT_CALL is
        // only accepted from this app.
        BroadcastReceiverHelper.registerReceiver(this, rejectCallReceiver, filter);
    }
    
    /**
     * 取消来电通知并发送清理广播
     */
    private void cancelIncomingCallNotification() {
        // Called both during setup and in onDestroy. In onDestroy after closeCall, mainId is null,
        // so the cleanup broadcast carries a null session_id.
        try {
            android.app.NotificationManager notificationManager = (android.app.NotificationManager) 
                getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancel(2001); // 来电通知的ID
                Log.d(TAG, "来电通知已取消");
            }
            
            // 发送广播清理通知记录
            clearNotificationRecord();
        } catch (Exception e) {
            Log.e(TAG, "取消来电通知失败", e);
        }
    }
    
    /**
     * 发送清理通知记录的广播
     */
    private void clearNotificationRecord() {
        try {
            // session_id holds mainId as it is at the time of sending.
            Intent clearIntent = new Intent("CLEAR_NOTIFICATION_RECORD");
            clearIntent.putExtra("session_id", mainId);
            sendBroadcast(clearIntent);
            Log.d(TAG, "已发送清理通知记录广播");
        } catch (Exception e) {
            Log.e(TAG, "清理通知记录失败", e);
        }
    }
    
    /**
     * 发送拒绝通话消息
     */
    private void sendRejectMessage(String fromUserId, boolean isVideoCall) {
        // Nothing is sent when the socket manager was never created. For example, a reject to user
        // "42" for a video call sends
        // {"type":"webrtc","action":"reject","to_user":"42","is_video":true}.
        try {
            if (webSocketManager != null) {
                JsonObject rejectData = new JsonObject();
                rejectData.addProperty("type", "webrtc");
                rejectData.addProperty("action", "reject");
                rejectData.addProperty("to_user", fromUserId);
                rejectData.addProperty("is_video", isVideoCall);
                
                webSocketManager.send(rejectData.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Back does not close the call; the page's hangup and the other paths that call finish have to
     * end it.
     */
    @Override
    public void onBackPressed() {
        // 禁止使用返回键退出
        UiToast.showShort(this, "请使用挂断按钮结束通话");
        // 不调用 super.onBackPressed()，这样返回键就不会有任何效果
    }
}
