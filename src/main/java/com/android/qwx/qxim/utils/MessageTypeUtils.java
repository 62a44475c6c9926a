/*
 * Maps message type strings such as "text", "image" or "webrtc" to display labels and to one-line
 * list previews. It also sends a tap on a message to the matching viewer: the image or video
 * preview screens, a system chooser for files and links, a geo: map intent, or the user-detail
 * screen for contact cards. All members are static and keep no state between calls. The tap
 * handlers catch their exceptions and report whether a screen was started as a boolean. The
 * predicates at the end decide which actions (preview, download, forward, recall) a type allows.
 */
package com.android.qwx.qxim.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.android.qwx.qxim.data.model.Message;
import com.android.qwx.qxim.ui.chat.ImagePreviewActivity;
import com.android.qwx.qxim.ui.chat.VideoPreviewActivity;
import com.android.qwx.qxim.ui.contacts.UserDetailActivity;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 消息类型工具类
 * 提供消息类型相关的辅助功能
 *
 * 功能：
 * 1. 消息类型名称获取
 * 2. 消息内容预览生成
 * 3. 消息交互处理
 * 4. MIME类型识别
 */
public class MessageTypeUtils {
    private static final String TAG = "MessageTypeUtils";

    /**
     * 获取消息类型的中文名称
     *
     * @param context 上下文
     * @param type 消息类型
     * @return 消息类型的中文名称
     */
    public static String getMessageTypeName(Context context, String type) {
        // A null type throws NullPointerException from this string switch; any other unrecognised
        // value falls to the unknown-message label.
        switch (type) {
            case "text": return "文本消息";
            case "image": return "图片消息";
            case "video": return "视频消息";
            case "file": return "文件消息";
            case "emoji": return "表情消息";
            case "location": return "位置消息";
            case "contact": return "名片消息";
            case "voice": return "语音消息";
            case "event": return "事件消息";
            case "webrtc": return "通话消息";
            default: return "未知消息";
        }
    }

    /**
     * 获取消息类型的简短名称
     *
     * @param context 上下文
     * @param type 消息类型
     * @return 消息类型的简短名称
     */
    public static String getMessageTypeShortName(Context context, String type) {
        // Uses the same keys as getMessageTypeName, but an unknown type falls back to a neutral
        // word for "message" instead of an unknown-message label.
        switch (type) {
            case "text": return "文本";
            case "image": return "图片";
            case "video": return "视频";
            case "file": return "文件";
            case "emoji": return "表情";
            case "location": return "位置";
            case "contact": return "名片";
            case "voice": return "语音";
            case "event": return "事件";
            case "webrtc": return "通话";
            default: return "消息";
        }
    }

    /**
     * 获取消息预览文本
     *
     * @param context 上下文
     * @param message 消息对象
     * @return 消息预览文本
     */
    public static String getMessagePreview(Context context, Message message) {
        // A null message gives an empty preview, but a non-null message with a null type still
        // throws from the switch below.
        if (message == null) return "";

        switch (message.getMessageType()) {
            case "text":
                // Text is returned unchanged, with no prefix or truncation, while every other type
                // gets a bracketed tag.
                return message.getContent();
            case "image":
                return "[图片]";
            case "video":
                // The duration part can be empty: a zero or negative duration gives "[视频] " with
                // only a trailing space.
                return "[视频] " + formatVideoDuration(message.getVideoDuration());
            case "file":
                return "[文件] " + message.getFileName();
            case "emoji":
                return "[表情]";
            case "location":
                return "[位置] " + message.getContent();
            case "contact":
                return "[名片] " + message.getContactDisplayName();
            case "voice":
                // Voice duration is printed raw in seconds, e.g. 75 gives "[语音] 75秒", whereas
                // video switches to minutes above one minute.
                return "[语音] " + message.getVoiceDuration() + "秒";
            case "event":
                return "[事件] " + message.getContent();
            case "webrtc":
                // Call messages are handed off because their text depends on the call event and
                // call type, not on the message type alone.
                return getWebRTCPreview(message);
            default:
                return "[未知消息]";
        }
    }

    /**
     * 获取通话消息预览
     *
     * @param message 消息对象
     * @return 通话消息预览
     */
    private static String getWebRTCPreview(Message message) {
        // With no event the preview is the generic call tag, the same text an unrecognised event
        // gets in the default branch.
        if (message.getCallEvent() == null) {
            return "[通话]";
        }

        switch (message.getCallEvent()) {
            // Only the calling event is bracketed and split by call type: 1 means video and any
            // other value means voice. The remaining events give bare words with no brackets.
            case "calling": return message.getCallType() == 1 ? "[视频通话]" : "[语音通话]";
            case "answer": return "接听";
            case "busy": return "忙线";
            case "hangup": return "挂断";
            case "offer": return "来电";
            default: return "[通话]";
        }
    }

    /**
     * 格式化视频时长
     *
     * @param seconds 秒数
     * @return 格式化后的时长字符串
     */
    private static String formatVideoDuration(int seconds) {
        // Zero or negative input returns an empty string, which getMessagePreview appends as it
        // is.
        if (seconds <= 0) return "";
        // Example: 75 seconds gives minutes 1 and remainder 15, formatted "1:15"; 45 seconds gives
        // minutes 0 and "45秒"; 3600 gives "60:00" because hours are never split out.
        int minutes = seconds / 60;
        seconds = seconds % 60;
        if (minutes > 0) {
            return String.format("%d:%02d", minutes, seconds);
        } else {
            return String.format("%d秒", seconds);
        }
    }

    /**
     * 处理消息点击事件
     *
     * @param context 上下文
     * @param message 消息对象
     * @return 是否处理了点击事件
     */
    public static boolean handleMessageClick(Context context, Message message) {
        // A false result means no screen was started for this message.
        if (message == null) return false;

        // The catch also covers a null message type, whose NullPointerException from the switch
        // becomes false.
        try {
            switch (message.getMessageType()) {
                case "text":
                    // 文本消息中的链接点击处理
                    String content = message.getContent();
                    // containsHttpUrl only tests whether a link exists; openUrlFromText scans
                    // again with its own pattern to pull out the first link.
                    if (content != null && containsHttpUrl(content)) {
                        return openUrlFromText(context, content);
                    }
                    // Plain text with no link is reported as not handled.
                    return false;

                case "image":
                    return openImage(context, message);

                case "video":
                    return openVideo(context, message);

                case "file":
                    return openFile(context, message);

                case "location":
                    return openLocation(context, message);

                case "contact":
                    return openContact(context, message);

                case "webrtc":
                    return handleWebRTCClick(context, message);

                // Emoji, voice and event messages, and unknown types, have no tap action here.
                default:
                    return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 判断文本中是否包含HTTP URL
     *
     * @param text 文本内容
     * @return 是否包含HTTP URL
     */
    private static boolean containsHttpUrl(String text) {
        if (text == null) return false;
        // matches() must cover the whole string, so DOTALL mode lets '.' cross line breaks. The
        // scheme test is case-sensitive.
        return text.matches("(?s).*https?://.*");
    }

    /**
     * 从文本中提取并打开URL
     *
     * @param context 上下文
     * @param text 文本内容
     * @return 是否成功打开URL
     */
    private static boolean openUrlFromText(Context context, String text) {
        if (text == null || text.isEmpty()) return false;

        // 使用正则表达式提取URL
        try {
            // A link runs from the scheme to the first whitespace character, and only the first
            // match in the text is opened.
            Pattern pattern = Pattern.compile("https?://[^\\s]+");
            Matcher matcher = pattern.matcher(text);
            if (matcher.find()) {
                String url = matcher.group();
                // 移除URL末尾的标点符号
                url = url.replaceAll("[.,;:)\"]$", "");
                return openUrl(context, url);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 打开图片预览
     *
     * @param context 上下文
     * @param message 消息对象
     * @return 是否成功打开
     */
    private static boolean openImage(Context context, Message message) {
        try {
            // The media URL wins whenever it is non-null, and the content field is used only when
            // it is null. An empty media URL is still chosen and is then rejected by the emptiness
            // check.
            String imageUrl = message.getMediaUrl() != null ? message.getMediaUrl() : message.getContent();
            if (imageUrl != null && !imageUrl.isEmpty()) {
                ImagePreviewActivity.start(context, imageUrl);
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 打开图片预览（多图）
     *
     * @param context 上下文
     * @param imageUrls 图片URL列表
     * @param currentIndex 当前显示的图片索引
     * @return 是否成功打开
     */
    public static boolean openImagePreview(Context context, List<String> imageUrls, int currentIndex) {
        try {
            // The index must lie inside the list, e.g. three URLs allow 0 to 2; any other input
            // returns false without starting the preview.
            if (imageUrls != null && !imageUrls.isEmpty() && currentIndex >= 0 && currentIndex < imageUrls.size()) {
                ImagePreviewActivity.start(context, imageUrls, currentIndex);
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 打开视频播放
     *
     * @param context 上下文
     * @param message 消息对象
     * @return 是否成功打开
     */
    private static boolean openVideo(Context context, Message message) {
        try {
            // Uses the same media-URL-then-content fallback as openImage, and passes the file name
            // through unchanged.
            String videoUrl = message.getMediaUrl() != null ? message.getMediaUrl() : message.getContent();
            if (videoUrl != null && !videoUrl.isEmpty()) {
                // 使用专用的视频播放Activity
                VideoPreviewActivity.start(context, videoUrl, message.getFileName());
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 打开文件
     *
     * @param context 上下文
     * @param message 消息对象
     * @return 是否成功打开
     */
    private static boolean openFile(Context context, Message message) {
        try {
            // Unlike images and videos, files have no content fallback: without a media URL
            // nothing opens.
            String fileUrl = message.getMediaUrl();
            if (fileUrl != null && !fileUrl.isEmpty()) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(fileUrl));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // 创建选择器，让用户选择打开方式
                Intent chooser = Intent.createChooser(intent, "选择打开方式");
                context.startActivity(chooser);
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 打开URL
     *
     * @param context 上下文
     * @param url URL地址
     * @return 是否成功打开
     */
    public static boolean openUrl(Context context, String url) {
        try {
            // A null or empty URL returns false without starting anything.
            if (url != null && !url.isEmpty()) {
                // 确保URL格式正确
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    url = "https://" + url;
                }

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // 创建选择器，让用户选择浏览器
                Intent chooser = Intent.createChooser(intent, "选择打开方式");
                context.startActivity(chooser);
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 打开位置信息
     *
     * @param context 上下文
     * @param message 消息对象
     * @return 是否成功打开
     */
    private static boolean openLocation(Context context, Message message) {
        try {
            // Locale.US in the format below keeps the decimal point a dot whatever the device
            // language, and %f writes six decimals. Example: latitude 31.2, longitude 121.5 and
            // label "A B" give geo:31.200000,121.500000?q=31.200000,121.500000(A%20B).
            double latitude = message.getLatitude();
            double longitude = message.getLongitude();

            // 使用geo协议打开地图应用
            String uri = String.format(Locale.US, "geo:%f,%f?q=%f,%f(%s)",
                    latitude, longitude, latitude, longitude, Uri.encode(message.getContent()));

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // No chooser is used here, so the default map app opens directly; if no app handles
            // geo: URIs, the exception is caught and false is returned.
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 打开联系人详情
     *
     * @param context 上下文
     * @param message 消息对象
     * @return 是否成功打开
     */
    private static boolean openContact(Context context, Message message) {
        try {
            // 1. 获取用户ID
            String contactUserId = message.getContactUserId();

            // 2. 如果getContactUserId()返回空，尝试从extends_field字段获取
            if ((contactUserId == null || contactUserId.isEmpty())
                    && message.getExtendsField() != null && !message.getExtendsField().isEmpty()) {
                try {
                    // Malformed JSON is swallowed by the inner catch, which leaves the id empty so
                    // the method returns false.
                    JSONObject extendsObj = new JSONObject(message.getExtendsField());
                    // optString returns an empty string when the key is missing, and the check
                    // below treats that the same as no contact.
                    contactUserId = extendsObj.optString("id");
                } catch (Exception ignored) {
                }
            }

            if (contactUserId != null && !contactUserId.isEmpty()) {
                // Only the user id is required; the name and avatar are passed as they are found
                // on the message, without checks.
                Intent intent = new Intent(context, UserDetailActivity.class);
                intent.putExtra("user_id", contactUserId);
                intent.putExtra("user_name", message.getContactDisplayName());
                intent.putExtra("user_avatar", message.getContactAvatar());
                // NEW_TASK is needed to start an activity from a context that is not an Activity,
                // such as the application context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 根据文件名获取MIME类型
     *
     * @param fileName 文件名
     * @return MIME类型
     */
    private static String getMimeType(String fileName) {
        if (fileName == null) return "*/*";

        String extension = "";
        int lastDot = fileName.lastIndexOf('.');
        if (lastDot > 0) {
            extension = fileName.substring(lastDot + 1).toLowerCase();
        }

        switch (extension) {
            case "pdf": return "application/pdf";
            case "doc": case "docx": return "application/msword";
            case "xls": case "xlsx": return "application/vnd.ms-excel";
            case "ppt": case "pptx": return "application/vnd.ms-powerpoint";
            case "zip": case "rar": return "application/zip";
            case "txt": return "text/plain";
            default: return "*/*";
        }
    }

    /**
     * 处理WebRTC通话消息的点击事件
     *
     * @param context 上下文
     * @param message 消息对象
     * @return 是否成功处理
     */
    private static boolean handleWebRTCClick(Context context, Message message) {
        return false;
    }

    /**
     * 判断消息类型是否支持预览
     *
     * @param type 消息类型
     * @return 是否支持预览
     */
    public static boolean isPreviewable(String type) {
        // Voice is left out here, although isDownloadable accepts it.
        return "image".equals(type) || "video".equals(type) || "file".equals(type) || "emoji".equals(type);
    }

    /**
     * 判断消息类型是否支持下载
     *
     * @param type 消息类型
     * @return 是否支持下载
     */
    public static boolean isDownloadable(String type) {
        // A null type gives false, because each test calls equals on the literal.
        return "image".equals(type) || "video".equals(type) || "file".equals(type) || "voice".equals(type) || "emoji".equals(type);
    }

    /**
     * 判断消息类型是否支持转发
     *
     * @param type 消息类型
     * @return 是否支持转发
     */
    public static boolean isForwardable(String type) {
        // This is an exclusion list, so null and any unknown type count as forwardable, unlike the
        // other three predicates.
        return !"webrtc".equals(type) && !"event".equals(type);
    }

    /**
     * 判断消息类型是否支持撤回
     *
     * @param type 消息类型
     * @return 是否支持撤回
     */
    public static boolean isRecallable(String type) {
        // Location and contact messages can be forwarded but not recalled, and webrtc and event
        // messages can be neither.
        return "text".equals(type) || "image".equals(type) || "video".equals(type) ||
                "file".equals(type) || "voice".equals(type) || "emoji".equals(type);
    }
}
