/*
 * JPush receiver that opens a screen when the user taps a notification: the login page if no user
 * is logged in, otherwise an incoming call, a chat, or the main screen. The notification extras
 * are read as a JSON string whose payload field holds a second JSON object. The call parser runs
 * first and the chat parser second, and each returns false on a mismatch or a parse error so
 * control falls through to the next option. Every failure is caught and logged, so the callback
 * never throws. Custom pass-through messages are only logged.
 */
package com.android.qwx.qxim.push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import com.android.qwx.qxim.data.preferences.UserPreferences;
import com.android.qwx.qxim.ui.MainActivity;
import com.android.qwx.qxim.ui.call.VideoCallActivity;
import com.android.qwx.qxim.ui.chat.ChatActivity;
import com.android.qwx.qxim.ui.login.LoginActivity;

import org.json.JSONObject;

/**
 * 极光推送消息接收器
 * 继承 JPushMessageReceiver 并重写回调方法，处理推送消息
 */
public class PushMessageReceiver extends JPushMessageReceiver {
    private static final String TAG = "PushMessageReceiver";
    
    // 推送消息类型常量
    private static final String PUSH_TYPE_CALL = "call";
    /**
     * Compared against pushType without regard to case; tryOpenChat also accepts a type field of
     * "chat".
     */
    private static final String PUSH_TYPE_CHAT = "chat";

    /**
     * 接收自定义消息（透传消息），仅记录日志
     */
    @Override
    public void onMessage(Context context, CustomMessage message) {
        Log.d(TAG, "[onMessage] " + message);
    }
    
    /**
     * 接收通知栏消息打开时的回调
     * 处理推送消息，根据extras中的type自动跳转到对应页面
     */
    @Override
    public void onNotifyMessageOpened(Context context, NotificationMessage message) {
        Log.d(TAG, "[onNotifyMessageOpened] " + message);
        
        try {
            // 检查用户是否已登录
            if (!UserPreferences.isLoggedIn(context)) {
                // 用户未登录，跳转到登录页面
                Intent loginIntent = new Intent(context, LoginActivity.class);
                // A receiver's context is not an Activity, so NEW_TASK is needed to start one;
                // every startActivity in this class sets it.
                loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(loginIntent);
                // The method returns before reading extras, so the notification's target is not
                // kept for after login.
                return;
            }
            
            // 获取extras中的所有数据（兼容不同JPush版本）
            String extrasStr = getNotificationExtrasSafely(message);
            Log.d(TAG, "push extras=" + extrasStr);
            if (extrasStr != null && !extrasStr.trim().isEmpty()) {
                // 仅支持聊天与音视频通话推送
                if (tryOpenCall(context, extrasStr)) return;
                if (tryOpenChat(context, extrasStr)) return;
            }
            
            // 其他未识别类型：直接打开应用首页
            Intent mainIntent = new Intent(context, MainActivity.class);
            Bundle bundle = new Bundle();
            // Title and text are copied into the main screen's extras under JPush key names. Each
            // put is guarded separately so that one failure does not drop the other.
            try { bundle.putString("cn.jpush.android.NOTIFICATION_CONTENT_TITLE", message.notificationTitle); } catch (Throwable ignored) {}
            try { bundle.putString("cn.jpush.android.ALERT", message.notificationContent); } catch (Throwable ignored) {}
            mainIntent.putExtras(bundle);
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(mainIntent);
        } catch (Throwable t) {
            Log.e(TAG, "onNotifyMessageOpened error: " + t.getMessage(), t);
        }
    }

    private boolean tryOpenChat(Context context, String extrasJson) {
        try {
            JSONObject root = new JSONObject(extrasJson);
            // optString returns an empty string when payload is missing; parsing that throws, is
            // caught below and returns false. A payload given as a nested object is turned into
            // its JSON text and parses as well.
            String payload = root.optString("payload");
            JSONObject data = new JSONObject(payload);
            String pushType = data.optString("pushType", "");
            if (!PUSH_TYPE_CHAT.equalsIgnoreCase(pushType) && !"chat".equalsIgnoreCase(data.optString("type", ""))) {
                return false;
            }
            // chat object may be nested
            JSONObject chat = data.optJSONObject("chat");
            // Fields are read from a nested chat object when one is present, otherwise from the
            // payload itself.
            if (chat == null) chat = data;
            // camelCase keys take precedence; a snake_case key is used only when its camelCase
            // form is absent.
            String chatId = chat.optString("chatId", chat.optString("chat_id", ""));
            String chatName = chat.optString("chatName", chat.optString("chat_name", ""));
            // The group flag is accepted as the number 1 or as boolean true, under either key
            // name.
            boolean isGroup = (chat.optInt("isGroup", chat.optInt("is_group", 0)) == 1) || chat.optBoolean("is_group", false) || chat.optBoolean("isGroup", false);
            if (chatId == null || chatId.trim().isEmpty()) return false;
            Intent intent = new Intent(context, ChatActivity.class);
            intent.putExtra("chat_id", chatId);
            intent.putExtra("chat_name", chatName);
            intent.putExtra("is_group", isGroup);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "tryOpenChat parse error: " + e.getMessage(), e);
            return false;
        }
    }

    private boolean tryOpenCall(Context context, String extrasJson) {
        try {
            JSONObject root = new JSONObject(extrasJson);
            String payload = root.optString("payload");
            JSONObject data = new JSONObject(payload);
            String pushType = data.optString("pushType", "");
            // Accepts pushType "call", or a type of "call" or "webrtc", all compared without
            // regard to case.
            if (!PUSH_TYPE_CALL.equalsIgnoreCase(pushType) && !PUSH_TYPE_CALL.equalsIgnoreCase(data.optString("type", ""))
                    && !"webrtc".equalsIgnoreCase(data.optString("type", ""))) {
                return false;
            }
            // call object may be nested
            JSONObject call = data.optJSONObject("call");
            if (call == null) call = data;
            String fromUserId = call.optString("fromUserId", call.optString("from_user_id", ""));
            String fromUserName = call.optString("fromUserName", call.optString("from_user_name", ""));
            String fromAvatar = call.optString("fromUserAvatar", call.optString("from_user_avatar", ""));
            int callType = call.optInt("callType", call.optInt("call_type", 1));
            // callType defaults to 1 and is_video_call defaults to true. isVideo is false only
            // when callType is present and not 1 and is_video_call is present as false. Example:
            // callType 0 with no is_video_call still gives a video call.
            boolean isVideo = callType == 1 || call.optBoolean("is_video_call", true);
            String originalId = call.optString("originalId", call.optString("original_id", ""));
            String originalMsgId = call.optString("originalMsgId", call.optString("original_msg_id", ""));
            // Without a caller id this returns false, and the payload is then offered to the chat
            // parser.
            if (fromUserId == null || fromUserId.trim().isEmpty()) return false;
            Intent intent = new Intent(context, VideoCallActivity.class);
            intent.putExtra("action", "answer_call");
            intent.putExtra("from_user_id", fromUserId);
            intent.putExtra("from_user_name", fromUserName);
            intent.putExtra("from_user_avatar", fromAvatar);
            intent.putExtra("is_video_call", isVideo);
            // call_type is derived from isVideo rather than copied from the payload, so any
            // non-video call is sent as 0.
            intent.putExtra("call_type", isVideo ? 1 : 0);
            // Optional ids are added only when non-empty, so the activity sees them as absent
            // rather than blank.
            if (originalId != null && !originalId.isEmpty()) intent.putExtra("original_id", originalId);
            if (originalMsgId != null && !originalMsgId.isEmpty()) intent.putExtra("original_msg_id", originalMsgId);
            // With SINGLE_TOP, an existing VideoCallActivity on top of the task receives the
            // intent instead of a new instance being created.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "tryOpenCall parse error: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Reads extras by reflection, so it works whether NotificationMessage exposes a public
     * notificationExtras field or a getNotificationExtras method; getField finds only public
     * fields. The field is tried first. A field that exists but holds null returns null without
     * trying the method. A non-null value is returned as its String.valueOf text.
     */
    private String getNotificationExtrasSafely(NotificationMessage message) {
        if (message == null) return null;
        try {
            java.lang.reflect.Field f = message.getClass().getField("notificationExtras");
            Object v = f.get(message);
            return v != null ? String.valueOf(v) : null;
        } catch (Throwable ignored) {}
        try {
            java.lang.reflect.Method m = message.getClass().getMethod("getNotificationExtras");
            Object v = m.invoke(message);
            return v != null ? String.valueOf(v) : null;
        } catch (Throwable ignored) {}
        return null;
    }
}
