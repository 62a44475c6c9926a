/*
 * Tracks one active call in a process-wide singleton and starts VideoCallActivity for outgoing and
 * answered calls. Each initiate or answer method refuses when a call is already active and checks
 * runtime permissions through CallPermissionHelper. When a permission is missing it only shows the
 * explanation dialog and returns, so the caller must invoke proceedWithAudioCall,
 * proceedWithVideoCall or answerCall again once the grant result arrives. startCallActivity marks
 * the call active, and hangupCall or forceResetCallState clears it; the test, debug and JSON
 * launchers start the same activity without touching the call state.
 */
package com.android.qwx.qxim.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.android.qwx.qxim.ui.call.VideoCallActivity;

/**
 * 通话管理器
 * 负责管理通话发起、接听、挂断等通话生命周期
 */
public class CallManager {
    private static final String TAG = "CallManager";
    private static CallManager instance;
    
    private Context context;
    private WebSocketManager webSocketManager;
    /**
     * True from an activity launch in startCallActivity until hangupCall or forceResetCallState;
     * the initiate and answer methods check it first, so no second call launches through them
     * while it is set.
     */
    private boolean isInCall = false;
    private String currentCallId = null;
    private String currentTargetId = null;
    private boolean currentIsVideoCall = false;
    /**
     * Epoch milliseconds when an incoming call was answered; only answerCall writes a non-zero
     * value, and the dialing paths leave it at 0.
     */
    private long callStartMs = 0;
    
    private CallManager(Context context) {
        // Keeps the application context rather than the caller's, since the singleton outlives any
        // single Activity.
        this.context = context.getApplicationContext();
        this.webSocketManager = WebSocketManager.getInstance(context);
    }
    
    /**
     * Synchronized so concurrent first calls create one instance; the first caller's context is
     * used and later contexts are ignored.
     */
    public static synchronized CallManager getInstance(Context context) {
        if (instance == null) {
            instance = new CallManager(context);
        }
        return instance;
    }
    
    /**
     * 发起语音通话
     */
    public void initiateAudioCall(Activity activity, String targetUserId, String targetName, String targetAvatar) {
        // Returns without any signal to the caller when a call is already active.
        if (isInCall) {
            // 已经在通话中，不能发起新通话
            return;
        }
        
        // 检查权限
        if (!CallPermissionHelper.checkAudioCallPermissions(activity)) {
            // Only shows the explanation dialog; the system request and its result come later, so
            // no call starts here.
            CallPermissionHelper.requestAudioCallPermissions(activity);
            return;
        }
        
        // 权限已授予，直接发起通话
        proceedWithAudioCall(activity, targetUserId, targetName, targetAvatar);
    }
    
    /**
     * 权限授予后继续语音通话流程
     */
    public void proceedWithAudioCall(Activity activity, String targetUserId, String targetName, String targetAvatar) {
        // 权限已授予，直接发起通话
        startCallActivity(activity, targetUserId, targetName, targetAvatar, false, 1); // 1=拨号方
    }
    
    /**
     * 发起视频通话
     */
    public void initiateVideoCall(Activity activity, String targetUserId, String targetName, String targetAvatar) {
        if (isInCall) {
            // 已经在通话中，不能发起新通话
            return;
        }
        
        // 检查权限
        if (!CallPermissionHelper.checkVideoCallPermissions(activity)) {
            // Video needs both camera and microphone, so granting only one still ends at the
            // dialog on the next attempt.
            CallPermissionHelper.requestVideoCallPermissions(activity);
            return;
        }
        
        // 权限已授予，直接发起通话
        proceedWithVideoCall(activity, targetUserId, targetName, targetAvatar);
    }
    
    /**
     * 权限授予后继续视频通话流程
     */
    public void proceedWithVideoCall(Activity activity, String targetUserId, String targetName, String targetAvatar) {
        // 权限已授予，直接发起通话
        startCallActivity(activity, targetUserId, targetName, targetAvatar, true, 1); // 1=拨号方
    }
    
    /**
     * 接听通话
     */
    public void answerCall(Activity activity, String targetUserId, String targetName, String targetAvatar, boolean isVideoCall) {
        // Delegates with null session values, so the launched activity gets neither session extra.
        answerCall(activity, targetUserId, targetName, targetAvatar, isVideoCall, null, null);
    }
    
    /**
     * 接听通话（带会话参数）
     */
    public void answerCall(Activity activity, String targetUserId, String targetName, String targetAvatar, boolean isVideoCall, String sessionId, String sessionMsgId) {
        if (isInCall) {
            // 已经在通话中，不能接听新通话
            return;
        }
        
        // 检查权限
        if (!CallPermissionHelper.checkCallPermissions(activity, isVideoCall)) {
            // There is no separate proceed method for answering, so answerCall has to be called
            // again after the grant arrives.
            CallPermissionHelper.requestCallPermissions(activity, isVideoCall);
            return;
        }
        
        // 权限已授予，直接接听
        startCallActivity(activity, targetUserId, targetName, targetAvatar, isVideoCall, 3, sessionId, sessionMsgId); // 3=接听方
        
        // 记录通话开始时间
        callStartMs = System.currentTimeMillis();
    }
    
    /**
     * 挂断通话
     */
    public void hangupCall() {
        if (!isInCall) {
            return;
        }
        
        // 重置通话状态
        resetCallState();
    }
    
    /**
     * 启动通话Activity
     */
    private void startCallActivity(Activity activity, String targetUserId, String targetName, String targetAvatar, boolean isVideoCall, int callStatus) {
        startCallActivity(activity, targetUserId, targetName, targetAvatar, isVideoCall, callStatus, null, null);
    }
    
    /**
     * 启动通话Activity（带会话参数）
     */
    private void startCallActivity(Activity activity, String targetUserId, String targetName, String targetAvatar, boolean isVideoCall, int callStatus, String sessionId, String sessionMsgId) {
        // Builds an explicit intent; call_status carries the role code chosen by the calling
        // method.
        Intent intent = new Intent(activity, VideoCallActivity.class);
        intent.putExtra("target_id", targetUserId);
        intent.putExtra("target_name", targetName);
        intent.putExtra("target_avatar", targetAvatar);
        intent.putExtra("is_video", isVideoCall);
        intent.putExtra("call_status", callStatus);
        // Null or empty session values are left out entirely rather than stored as empty strings.
        if (sessionId != null && !sessionId.isEmpty()) {
            intent.putExtra("session_id", sessionId);
        }
        if (sessionMsgId != null && !sessionMsgId.isEmpty()) {
            intent.putExtra("session_msg_id", sessionMsgId);
        }
        // startActivity runs before the state update, so if it throws the manager stays idle; once
        // it returns the call counts as active even before the activity has opened.
        activity.startActivity(intent);
        
        // 更新通话状态
        setCallState(targetUserId, isVideoCall);
    }
    
    /**
     * 启动测试通话（用于调试）
     */
    public void startTestCall(Activity activity, String targetUserId, String targetName, String targetAvatar, boolean isVideoCall) {
        // Launches as the dialing side with test_mode set but never calls setCallState, so
        // isInCall stays false and the busy guards do not see this call.
        Intent intent = new Intent(activity, VideoCallActivity.class);
        intent.putExtra("target_id", targetUserId);
        intent.putExtra("target_name", targetName);
        intent.putExtra("target_avatar", targetAvatar);
        intent.putExtra("is_video", isVideoCall);
        intent.putExtra("call_status", 1);
        intent.putExtra("test_mode", true);
        activity.startActivity(intent);
    }

    /**
     * 启动调试通话（用于测试）
     */
    public void startDebugCall(Activity activity, String targetUserId, String targetName, String targetAvatar, boolean isVideoCall) {
        Intent intent = new Intent(activity, VideoCallActivity.class);
        intent.putExtra("target_id", targetUserId);
        intent.putExtra("target_name", targetName);
        intent.putExtra("target_avatar", targetAvatar);
        intent.putExtra("is_video", isVideoCall);
        intent.putExtra("call_status", 1);
        intent.putExtra("test_mode", true);
        intent.putExtra("debug_mode", true);
        activity.startActivity(intent);
    }

    /**
     * 启动JSON测试通话
     */
    public void startJsonTest(Activity activity) {
        // Uses fixed placeholder target values and the test_json flag instead of test_mode; no
        // call state is recorded.
        Intent intent = new Intent(activity, VideoCallActivity.class);
        intent.putExtra("target_id", "test_user");
        intent.putExtra("target_name", "测试用户");
        intent.putExtra("target_avatar", "");
        intent.putExtra("is_video", false);
        intent.putExtra("call_status", 1);
        intent.putExtra("test_json", true);
        activity.startActivity(intent);
    }
    
    /**
     * 设置通话状态
     */
    private void setCallState(String targetUserId, boolean isVideoCall) {
        // callStartMs is not set here, which is why answerCall writes it right after launching.
        isInCall = true;
        currentTargetId = targetUserId;
        currentIsVideoCall = isVideoCall;
        currentCallId = generateCallId(targetUserId);
    }
    
    /**
     * 重置通话状态
     */
    private void resetCallState() {
        // Clears every field including callStartMs, returning to the same values a new instance
        // starts with.
        isInCall = false;
        currentTargetId = null;
        currentIsVideoCall = false;
        currentCallId = null;
        callStartMs = 0;
    }
    
    /**
     * 强制重置通话状态（用于异常情况恢复）
     */
    public void forceResetCallState() {
        // Unlike hangupCall, resets even when isInCall is already false, so leftover fields are
        // cleared whatever the current state.
        resetCallState();
    }
    
    /**
     * 生成通话ID
     */
    private String generateCallId(String targetUserId) {
        // Example: target "u42" at 1000 ms gives "call_1000_u42".
        return "call_" + System.currentTimeMillis() + "_" + targetUserId;
    }
    
    /**
     * 检查是否正在通话中
     */
    public boolean isInCall() {
        return isInCall;
    }
    
    /**
     * 获取当前通话信息
     */
    public CallInfo getCurrentCallInfo() {
        // Returns a new snapshot each time, so later state changes do not alter a CallInfo already
        // handed out; null means idle.
        if (isInCall) {
            return new CallInfo(currentCallId, currentTargetId, currentIsVideoCall);
        }
        return null;
    }
    
    /**
     * 处理来电
     */
    public void handleIncomingCall(String callerId, String callerName, String callerAvatar, boolean isVideoCall) {
        // A second incoming call is rejected rather than queued.
        if (isInCall) {
            // 已经在通话中，自动拒绝来电
            rejectCall(callerId, isVideoCall);
            return;
        }
        
        // 显示来电通知
        showIncomingCallNotification(callerId, callerName, callerAvatar, isVideoCall);
    }
    
    /**
     * 显示来电通知
     */
    private void showIncomingCallNotification(String callerId, String callerName, String callerAvatar, boolean isVideoCall) {
    }
    
    /**
     * 拒绝通话
     */
    public void rejectCall(String callerId, boolean isVideoCall) {
    }
    
    /**
     * 检查权限并请求
     */
    public boolean checkAndRequestPermissions(Activity activity, boolean isVideoCall) {
        // Returns true only when every permission for the chosen call type is already granted;
        // false means the dialog was shown and the caller must wait for the permission result
        // before starting the call.
        if (isVideoCall) {
            if (CallPermissionHelper.checkVideoCallPermissions(activity)) {
                return true;
            } else {
                CallPermissionHelper.requestVideoCallPermissions(activity);
                return false;
            }
        } else {
            if (CallPermissionHelper.checkAudioCallPermissions(activity)) {
                return true;
            } else {
                CallPermissionHelper.requestAudioCallPermissions(activity);
                return false;
            }
        }
    }
    
    /**
     * 通话信息类
     */
    public static class CallInfo {
        public final String callId;
        public final String targetUserId;
        public final boolean isVideoCall;
        
        public CallInfo(String callId, String targetUserId, boolean isVideoCall) {
            this.callId = callId;
            this.targetUserId = targetUserId;
            this.isVideoCall = isVideoCall;
        }
    }
}
