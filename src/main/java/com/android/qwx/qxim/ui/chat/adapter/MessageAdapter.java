/*
 * Renders a chat conversation in a RecyclerView with three row kinds: outgoing bubbles, incoming
 * bubbles and centred event lines. getItemViewType sorts each Message by its type, then by
 * comparing its sender id with the current user id. onCreateViewHolder inflates the matching
 * layout, and onBindViewHolder hands the message, the adapter's listener fields and the playing
 * voice URL to that holder's bind. Each bubble bind first hides every content container, because
 * holders are recycled, then switches on the message type to show one container and wire its
 * handlers. Static helpers supply time and size formatting, HTML normalisation and the spinning
 * play icon.
 */
package com.android.qwx.qxim.ui.chat.adapter;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.android.qwx.qxim.R;
import com.android.qwx.qxim.data.model.Message;
import com.android.qwx.qxim.data.preferences.UserPreferences;
import com.android.qwx.qxim.ui.contacts.UserDetailActivity;
import com.android.qwx.qxim.utils.HtmlImageGetter;
import com.android.qwx.qxim.utils.ImageLoader;
import com.android.qwx.qxim.utils.MessageTypeUtils;
import com.android.qwx.qxim.utils.UiToast;
import com.android.qwx.qxim.widget.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * The message list is stored by reference, not copied, so addMessage and any change made by the
 * caller act on the same list. A change made outside this class needs its own notify call before
 * the rows reflect it.
 */
public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    
    /**
     * View-type codes returned by getItemViewType and matched in onCreateViewHolder. Any value
     * other than the sent and received codes inflates the event layout.
     */
    private static final int VIEW_TYPE_SENT = 1;
    private static final int VIEW_TYPE_RECEIVED = 2;
    private static final int VIEW_TYPE_EVENT = 3;
    
    private List<Message> messageList;
    /**
     * Listener fields may be null. They are read on each bind and passed down, and every holder
     * checks for null before calling one.
     */
    private OnVoicePlayClickListener onVoicePlayClickListener;
    private OnMessageLongClickListener onMessageLongClickListener;
    private OnEventActionClickListener onEventActionClickListener;
    private OnAvatarClickListener onAvatarClickListener;
    /**
     * URL of the voice clip now playing. A voice row spins its play icon only when its own URL
     * equals this value at the moment it is bound.
     */
    private String playingUrl;
    /**
     * Stays "me" unless the constructor receives a non-empty id. isFromCurrentUser compares each
     * sender id against this value.
     */
    private String currentUserId = "me";
    
    /**
     * All four callbacks are optional. Each bind captures whatever listener is set at that moment,
     * so a listener set later reaches only rows bound afterwards.
     */
    public interface OnVoicePlayClickListener {
        void onVoicePlayClick(Message message);
    }
    
    public interface OnMessageLongClickListener {
        /**
         * position is read with getAdapterPosition at the time of the press, not at bind time.
         * RecyclerView reports NO_POSITION (-1) if the row has just been removed.
         */
        void onMessageLongClick(Message message, View view, int position);
    }
    
    public interface OnEventActionClickListener {
        /**
         * Called only from event rows whose extends field has can_reedit equal to 1, and only when
         * this listener was set at bind time. Otherwise the re-edit link is not drawn at all.
         */
        void onReEditClick(Message message);
    }
    
    public interface OnAvatarClickListener {
        /**
         * When no avatar listener is set, sent and received rows open UserDetailActivity
         * themselves instead.
         */
        void onAvatarClick(Message message);
    }
    
    public MessageAdapter(List<Message> messageList, String currentUserId) {
        this.messageList = messageList;
        // A null or empty id leaves the default in place. For example, new MessageAdapter(list,
        // "") still compares senders against "me".
        if (currentUserId != null && !currentUserId.isEmpty()) {
            this.currentUserId = currentUserId;
        }
    }
    
    /**
     * 设置语音播放点击监听器
     */
    public MessageAdapter setOnVoicePlayClickListener(OnVoicePlayClickListener listener) {
        this.onVoicePlayClickListener = listener;
        // Returning this lets the setters be chained straight after the constructor.
        return this;
    }
    
    /**
     * 设置消息长按监听器
     */
    public MessageAdapter setOnMessageLongClickListener(OnMessageLongClickListener listener) {
        this.onMessageLongClickListener = listener;
        return this;
    }

    public MessageAdapter setOnEventActionClickListener(OnEventActionClickListener listener) {
        this.onEventActionClickListener = listener;
        return this;
    }
    
    public MessageAdapter setOnAvatarClickListener(OnAvatarClickListener listener) {
        this.onAvatarClickListener = listener;
        return this;
    }
    
    /**
     * 设置当前播放的语音URL
     */
    public void setPlayingUrl(String url) {
        // Only stores the URL. Spinner state changes when a row is rebound, so the caller must
        // notify the adapter after calling this for visible rows to start or stop spinning.
        this.playingUrl = url;
    }
    
    @Override
    public int getItemViewType(int position) {
        // Both "event" and "time_group" go to the centred event layout before the sender check. An
        // event that carries the current user's sender id therefore still does not render as a
        // sent bubble.
        Message message = messageList.get(position);
        
        // 系统事件消息优先按事件气泡展示
        if ("event".equals(message.getMessageType()) || "time_group".equals(message.getMessageType())) {
            return VIEW_TYPE_EVENT;
        }
        
        // 判断是发送还是接收
        if (isFromCurrentUser(message)) {
            return VIEW_TYPE_SENT;
        } else {
            return VIEW_TYPE_RECEIVED;
        }
    }
    
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        // Each layout is inflated with attachToRoot false, because RecyclerView attaches the row
        // view to the parent itself.
        if (viewType == VIEW_TYPE_SENT) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_message_sent, parent, false);
            return new SentMessageViewHolder(view);
        } else if (viewType == VIEW_TYPE_RECEIVED) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_message_received, parent, false);
            return new ReceivedMessageViewHolder(view);
        } else {
            // Any other view type, which here means only the event code, gets the event layout and
            // holder.
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_message_event, parent, false);
            return new EventMessageViewHolder(view);
        }
    }
    
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The position from RecyclerView indexes the shared list directly, so the list and the
        // adapter's notifications must agree on positions.
        Message message = messageList.get(position);
        
        // Dispatch goes by holder class rather than by view type. Sent and received binds take the
        // same five arguments, while event rows need only the long-press and re-edit listeners.
        if (holder instanceof SentMessageViewHolder) {
            ((SentMessageViewHolder) holder).bind(message, onVoicePlayClickListener, playingUrl, onMessageLongClickListener, onAvatarClickListener);
        } else if (holder instanceof ReceivedMessageViewHolder) {
            ((ReceivedMessageViewHolder) holder).bind(message, onVoicePlayClickListener, playingUrl, onMessageLongClickListener, onAvatarClickListener);
        } else  if (holder instanceof EventMessageViewHolder) {
            ((EventMessageViewHolder) holder).bind(message, onMessageLongClickListener, onEventActionClickListener);
        }
    }
    
    @Override
    public int getItemCount() {
        // Reads the live size of the shared list, so the count changes as soon as the list does,
        // even before any notify call.
        return messageList.size();
    }
    
    /**
     * 添加新消息
     */
    public void addMessage(Message message) {
        // Appends to the shared list and notifies only the new last index. For example, a list of
        // 5 becomes 6 and notifyItemInserted(5) is sent.
        messageList.add(message);
        notifyItemInserted(messageList.size() - 1);
    }
    
    
    /**
     * 判断消息是否来自当前用户
     */
    private boolean isFromCurrentUser(Message message) {
        // Matching is an exact string comparison first, then a numeric fallback so that ids stored
        // in different text forms still match. For example, "007" and "7", or " 42" and "42", all
        // parse to the same long. Ids that differ and are not both numeric, such as "me" and
        // "abc", throw NumberFormatException, which is swallowed, and the result is false.
        if (message == null) {
            return false;
        }
        
        // Robust comparison: handle null IDs, numeric vs string forms
        String senderId = message.getSenderId();
        if (senderId == null || currentUserId == null) {
            return false;
        }
        
        // Exact match first
        if (senderId.equals(currentUserId)) {
            return true;
        }
        
        // Fallback: numeric comparison if both are numeric strings
        try {
            long a = Long.parseLong(senderId.trim());
            long b = Long.parseLong(currentUserId.trim());
            return a == b;
        } catch (Exception ignore) {
        }
        
        return false;
    }
    
    /**
     * 启动旋转动画
     */
    private static void startSpin(ImageView iv) {
        // The running animator is kept in the ImageView's tag so a later bind of a recycled holder
        // can find it and cancel it. Any earlier animator is cancelled first, so two never run on
        // one view. One full turn takes 800 ms and repeats with no end, and the linear
        // interpolator keeps the speed even.
        ObjectAnimator anim = (ObjectAnimator) iv.getTag();
        if (anim != null) {
            anim.cancel();
        }
        anim = ObjectAnimator.ofFloat(iv, View.ROTATION, 0f, 360f);
        anim.setDuration(800);
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(ObjectAnimator.INFINITE);
        anim.start();
        iv.setTag(anim);
    }
    
    /**
     * 停止旋转动画
     */
    private static void stopSpin(ImageView iv) {
        // Cancels the stored animator and clears the tag. Rotation is then reset to 0 even when no
        // animator was stored, so a recycled icon is not left at the angle where it stopped.
        ObjectAnimator anim = (ObjectAnimator) iv.getTag();
        if (anim != null) {
            anim.cancel();
            iv.setTag(null);
        }
        iv.setRotation(0);
    }
    
    /**
     * 加载引用内容：解析 extends_field JSON，将 content 显示到引用区域
     */
    private static void bindQuoteIfNeeded(Message message, TextView tvQuote) {
        // Reads the quoted message from the extends field JSON and shows only its content key;
        // realname is read but not displayed. The quote view is hidden for an empty field, for
        // missing or blank content, and when the JSON does not parse. For example,
        // {"content":"<b>hi</b>\nthere"} contains tags, so HtmlCompat flattens it, the newline
        // becomes a space, and "hi there" is shown.
        if (tvQuote == null || message == null) {
            return;
        }
        String ext = message.getExtendsField();
        if (ext == null || ext.isEmpty()) {
            tvQuote.setVisibility(android.view.View.GONE);
            return;
        }
        try {
            org.json.JSONObject json = new org.json.JSONObject(ext);
            String realname = json.optString("realname", "");
            String quoteContent = json.optString("content", "");
            if (quoteContent == null) {
                quoteContent = "";
            }
            quoteContent = quoteContent.trim();
            if (quoteContent.isEmpty()) {
                tvQuote.setVisibility(android.view.View.GONE);
                return;
            }

            // If quote content contains HTML, render it as HtmlCompat and show plain text
            if (quoteContent.contains("<") && quoteContent.contains(">")) {
                try {
                    Spanned parsed = HtmlCompat.fromHtml(quoteContent, HtmlCompat.FROM_HTML_MODE_LEGACY);
                    quoteContent = parsed.toString();
                } catch (Exception ignored) {
                    // fall back to raw string
                }
            }

            // Normalize whitespace and replace common unicode whitespace characters
            quoteContent = quoteContent.replace('\u00A0', ' ');
            quoteContent = quoteContent.replace('\n', ' ').replace('\r', ' ').trim();
            
            // 只显示被引用的消息内容，不带发送者名字
            String display = quoteContent;
            tvQuote.setText(display);
            tvQuote.setVisibility(android.view.View.VISIBLE);
        } catch (Exception e) {
            tvQuote.setVisibility(android.view.View.GONE);
        }
    }
    
    /**
     * 格式化时间
     */
    private static String formatTime(long timestamp) {
        // A new formatter is built on each call, so no formatter is shared between calls. The
        // pattern gives 24-hour hours and minutes in the default time zone, for example 14:05.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
        return sdf.format(new Date(timestamp));
    }

    /**
     * 格式化日期
     */
    @SuppressWarnings("unused")
    private static String formatDay(long timestamp) {
        // Month and day with two digits each, for example 03-07, in the default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd", Locale.getDefault());
        return sdf.format(new Date(timestamp));
    }
    
    /**
     * 格式化视频时长
     */
    private static String formatVideoDuration(int duration) {
        // duration is in seconds. Zero or negative gives 00:00. From 60 upward the result is
        // minutes plus zero-padded seconds, so 75 gives 1:15 and 600 gives 10:00. Under 60 it is
        // the bare seconds count followed by the seconds suffix, so 45 gives 45 plus that suffix.
        if (duration <= 0) {
            return "00:00";
        }
        int minutes = duration / 60;
        int seconds = duration % 60;
        if (minutes > 0) {
            return String.format("%d:%02d", minutes, seconds);
        } else {
            return String.format("%d秒", seconds);
        }
    }
    
    /**
     * 格式化文件大小
     */
    private static String formatFileSize(long size) {
        // size is in bytes and is divided by 1024 per unit step, shown to one decimal place. Zero
        // or less returns an empty string. For example, 512 gives "512 B", 1536 gives "1.5 KB" and
        // 5,242,880 gives "5.0 MB". String.format uses the default locale, so some locales show a
        // comma as the decimal mark.
        if (size <= 0) return "";
        if (size < 1024) return size + " B";
        if (size < 1024 * 1024) return String.format("%.1f KB", size / 1024.0);
        if (size < 1024L * 1024 * 1024) return String.format("%.1f MB", size / 1024.0 / 1024.0);
        return String.format("%.1f GB", size / 1024.0 / 1024.0 / 1024.0);
    }
    
    /**
     * 获取WebRTC消息显示文本
     */
    private static String getWebRTCDisplayText(Message message) {
        // Non-empty content is shown as it is. Only null or empty content falls back to the
        // call-kind label chosen by isVideoCallFromExtends.
        String content = message.getContent();
        if (content != null && !content.isEmpty()) {
            return content;
        }
        // 根据通话类型显示不同文本（需要从extends_field中解析type字段）
        boolean isVideoCall = false;
        
        // 从extends_field中解析type字段：1=视频通话，0=语音通话
        isVideoCall = isVideoCallFromExtends(message);
        
        return isVideoCall ? "[视频通话]" : "[语音通话]";
    }
    
    /**
     * 从extends_field中解析视频通话类型
     */
    private static boolean isVideoCallFromExtends(Message message) {
        // The extends field decides whenever it is non-empty and parses. Type "1" means video, and
        // anything else means voice, including a missing key, which defaults to "0". optString
        // also turns a numeric 1 into "1". callType is consulted only when the field is empty or
        // unparseable, so {"foo":2} gives voice even if callType is 1.
        try {
            String ext = message.getExtendsField();
            if (ext != null && !ext.isEmpty()) {
                JSONObject json = new JSONObject(ext);
                String type = json.optString("type", "0");
                return "1".equals(type);
            }
        } catch (Exception ignore) {
        }
        // 回退到 callType：1=视频通话
        try {
            return message.getCallType() == 1;
        } catch (Exception ignore) {
            return false;
        }
    }
    
    /**
     * 格式化最后一条消息内容
     * @param message 消息对象
     * @return 格式化后的消息内容
     */
    private static String formatLastMessageContent(Message message) {
        // Builds a one-line preview, and the order of checks matters. A null message or empty
        // content returns "" first, so a draft is shown only when content is non-empty. A
        // non-empty draft then wins over the mention count, which wins over the type label. For
        // example, atCount 3 with content "hi" gives the bracketed three-mention prefix followed
        // by "hi".
        if (message == null) {
            return "";
        }
        
        String content = message.getContent();
        if (content == null || content.isEmpty()) {
            return "";
        }
        
        // 如果有草稿信息
        if (message.getDraft() != null && !message.getDraft().isEmpty()) {
            return "[草稿] " + message.getDraft();
        }
        
        // 如果有@提醒
        if (message.getAtCount() > 0) {
            return "[" + message.getAtCount() + "条@提醒] " + content;
        }
        
        // 根据消息类型格式化
        String messageType = message.getMessageType();
        // A missing type is treated as text and reaches the default branch.
        if (messageType == null) {
            messageType = "text";
        }
        switch (messageType) {
            case "voice":
                return "[语音]";
            case "image":
                return "[图片]";
            case "video":
                return "[视频]";
            case "file":
                return "[文件]";
            case "location":
                return "[位置]";
            case "contact":
                return "[名片]";
            case "emoji":
                return "[表情]";
            case "webrtc":
                // WebRTC 通话消息处理
                return getWebRTCDisplayText(message);
            case "quote":
                return "引用: " + (content != null ? content : "");
            case "event":
                return content;
            // For example, "<p>ok [!smile]</p>" first loses its tags, then becomes "ok " followed
            // by the emoji label. "[!a-b]" is left unchanged, because the hyphen is not a word
            // character.
            default:
                // 文本消息：移除HTML标签
                if (content.contains("<") && content.contains(">")) {
                    // Tags are stripped without decoding entities: "<b>a&amp;b</b>" becomes
                    // "a&amp;b".
                    content = content.replaceAll("<[^>]+>", "");
                }
                // 将 [!name] 形式的表情占位替换为 [表情]
                return content.replaceAll("\\[!(\\w+)\\]", "[表情]");
        }
    }
    
    /**
     * 格式化聊天时间
     */
    private static String formatChatTime(long timestamp) {
        // Elapsed time uses integer division, so each unit rounds down. For example, 59 s gives
        // the just-now label, 90 minutes gives 1 hour, and 47 hours gives 1 day. A timestamp in
        // the future makes diff negative, which also lands in the just-now branch. From 7 days on,
        // a month-day date is shown instead.
        long now = System.currentTimeMillis();
        long diff = now - timestamp;
        
        if (diff < 60 * 1000) { // 1分钟内
            return "刚刚";
        } else if (diff < 60 * 60 * 1000) { // 1小时内
            return (diff / (60 * 1000)) + "分钟前";
        } else if (diff < 24 * 60 * 60 * 1000) { // 1天内
            return (diff / (60 * 60 * 1000)) + "小时前";
        } else if (diff < 7 * 24 * 60 * 60 * 1000) { // 1周内
            return (diff / (24 * 60 * 60 * 1000)) + "天前";
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("MM-dd", Locale.getDefault());
            return sdf.format(new Date(timestamp));
        }
    }
    
    /**
     * 获取聊天项背景颜色
     */
    private static int getChatItemBackgroundColor(Message message) {
        // 置顶聊天背景：#F5F5F5
        if (message.isTop()) {
            // Both values are ARGB ints whose top byte FF makes them fully opaque. isTop alone
            // decides between them.
            return 0xFFF5F5F5;
        }
        // 普通聊天：#FFFFFF
        return 0xFFFFFFFF;
    }
    
    /**
     * 获取通知图标
     */
    private static int getNotificationIcon(boolean isMuted) {
        // 静音时使用 ic_music_forbid，否则使用 ic_music
        return isMuted ? R.drawable.ic_music_forbid : R.drawable.ic_music;
    }
    
    /**
     * 获取未读消息显示文本
     */
    private static String getUnreadCountText(int count) {
        // Badge text is empty for zero or negative counts, the exact number up to 99, and "99+"
        // from 100 up. For example, 150 gives "99+".
        if (count <= 0) {
            return "";
        }
        if (count > 99) {
            return "99+";
        }
        return String.valueOf(count);
    }

    private static int dpToPx(int dp) {
        // Uses the system display density rather than a view's context, so static code can call
        // it. For example, at density 2.75, 3 dp is 8.25, which rounds to 8 px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    private static int clamp(int v, int min, int max) {
        // Bounds are inclusive. If min were above max, min would be returned.
        return Math.max(min, Math.min(max, v));
    }

    private static int safeParseInt(String v) {
        // Any parse failure returns 0 instead of throwing. That includes null, empty text,
        // decimals such as "1.5" and values outside int range.
        try {
            return Integer.parseInt(v);
        } catch (Exception e) {
            return 0;
        }
    }
    
    /**
     * HTML 文本归一化：清理占位符与段落标签，解码数字实体，并把换行转换为 <br/>
     */
    private static String normalizeHtml(String s) {
        // Prepares rich text for HtmlCompat by turning line structure into real newlines,
        // collapsing runs of them, and finally emitting each as <br/>. Order matters: <br> must
        // become a newline before <p> tags are stripped, and entities are decoded before the last
        // step. For example, "<p dir=\"ltr\">a<br>b</p><p>c</p>" becomes "a\nbc" and then
        // "a<br/>bc".
        if (s == null) return "";
        String t = s.trim();
        // 过滤富文本中的占位符与空实体
        t = t.replace("\uFFFC", "");
        t = t.replace("&#65532;", "");
        t = t.replace("&nbsp;", " ");
        // robust br to newline
        String converted = t.replaceAll("(?i)<br\\s*/?>", "\n");
        // 将 <p dir="ltr"> 归一为 <p>
        converted = converted.replace("<p dir=\"ltr\">", "<p>");
        // Remove closing
        converted = converted.replaceAll("(?i)</p>", "");
        // Remove opening tags but keep their inner content (we'll use newline -> <br/> later)
        converted = converted.replaceAll("(?i)<p[^>]*>", "");
        // 合并连续的换行（最多保留一个）
        converted = converted.replaceAll("\\n{2,}", "\n");
        // fix occasional double quotes in attributes (e.g. href="xxx"") -> href="xxx"
        converted = converted.replaceAll("(?i)href=\"([^\"]+)\"\"", "href=\"$1\"");
        converted = converted.replaceAll("(?i)href='([^']+)''", "href='$1'");
        // 解码 &#x..; 与 &#..; 数字实体
        converted = decodeNumericEntities(converted);
        // Use <br/> for line breaks to preserve structure
        converted = converted.replace("\r\n", "\n").replace("\n", "<br/>");
        return converted;
    }

    /**
     * Loose HTML detector used to decide whether a message is HTML content.
     * Returns true if text contains <img> or common inline/block HTML tags or any closing tag.
     */
    private static boolean looksLikeHtml(String s) {
        // Tag names in the regex match in any case and across lines because of the (?is) flags,
        // but the img check is literal and catches only all-lower or all-upper spelling. "3 < 5"
        // is not HTML, because no listed tag name or closing tag follows the bracket. "x</foo>"
        // counts through the closing-tag rule.
        if (s == null) return false;
        String t = s.trim();
        if (t.isEmpty()) return false;
        // common tags & img
        if (t.contains("<img") || t.contains("<IMG")) return true;
        // detect common opening tags
        if (t.matches("(?is).*<\\s*(br|p|div|span|font|a|b|i|u|strong|em)\\b.*")) return true;
        // detect generic closing tag pattern
        return t.matches("(?is).*</\\s*\\w+\\s*>.*");
    }

    /**
     * Plain-text renderer for TextView
     */
    private static void setPlainText(TextView tv, String content) {
        if (tv == null) return;
        // Clearing the movement method undoes the LinkMovementMethod a recycled holder may have
        // received from setHtmlText, so plain text does not keep link-style touch handling.
        tv.setMovementMethod(null);
        tv.setIncludeFontPadding(true);
        tv.setText(content != null ? content : "");
    }

    /**
     * HTML renderer for TextView (uses HtmlCompat with ImageGetter)
     */
    private static void setHtmlText(TextView tv, String content) {
        if (tv == null) return;
        // Content is normalised first, so HtmlCompat sees <br/> line breaks. Images go through an
        // HtmlImageGetter tied to this TextView, and no tag handler is given. LinkMovementMethod
        // is set after the text so anchors in the message respond to taps.
        String normalized = normalizeHtml(content);
        Spanned spanned = HtmlCompat.fromHtml(
                normalized,
                HtmlCompat.FROM_HTML_MODE_LEGACY,
                new HtmlImageGetter(tv),
                null
        );
        tv.setIncludeFontPadding(true);
        tv.setText(spanned);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Decodes numeric character references in two passes, hex and then decimal, with the closing
     * semicolon optional. Each match is replaced by its code point, so "&#x41;" and "&#65" both
     * become "A". Code points above the basic plane become surrogate pairs through
     * Character.toChars.
     */
    private static String decodeNumericEntities(String s) {
        if (s == null || s.isEmpty()) {
            return s;
        }
        // Decode hex entities: &#xFFFD; or &#xFFFD (tolerant to missing ';')
        Matcher mHex = Pattern.compile("&#x([0-9a-fA-F]+);?").matcher(s);
        // Matcher.appendReplacement and appendTail build the result here; replacement text goes
        // through quoteReplacement, so a decoded "$" or backslash is not read as a group
        // reference.
        StringBuffer sbHex = new StringBuffer();
        while (mHex.find()) {
            try {
                // A number too large for int, or an invalid code point, throws and is skipped.
                // Skipped matches are never passed to appendReplacement, so the next
                // appendReplacement or appendTail copies them through unchanged.
                int code = Integer.parseInt(mHex.group(1), 16);
                // Markup characters stay encoded so HtmlCompat shows them as literal text.
                if (code == '<' || code == '>' || code == '&') continue;
                String repl = new String(Character.toChars(code));
                mHex.appendReplacement(sbHex, Matcher.quoteReplacement(repl));
            } catch (Exception ignored) {
                // ignore invalid sequences
            }
        }
        mHex.appendTail(sbHex);
        String out = sbHex.toString();

        // Decode decimal entities: &#65533; or &#65533 (tolerant)
        Matcher mDec = Pattern.compile("&#([0-9]+);?").matcher(out);
        StringBuffer sbDec = new StringBuffer();
        while (mDec.find()) {
            try {
                int code = Integer.parseInt(mDec.group(1));
                if (code == '<' || code == '>' || code == '&') continue;
                String repl = new String(Character.toChars(code));
                mDec.appendReplacement(sbDec, Matcher.quoteReplacement(repl));
            } catch (Exception ignored) {
                // ignore invalid sequences
            }
        }
        mDec.appendTail(sbDec);
        return sbDec.toString();
    }

    /**
     * 根据消息类型渲染内容文本，便于列表项复用
     */
    private static CharSequence renderContentByType(Message message) {
        // Returns the label for non-text bubbles that reach the default branch. A null, empty or
        // "text" type returns the raw content, which may be null. Unlike formatLastMessageContent,
        // it checks no draft or mention count and strips no HTML.
        String type = message.getMessageType();
        if (type == null || type.isEmpty() || "text".equals(type)) {
            return message.getContent();
        }
        switch (type) {
            case "image":
                return "[图片]";
            case "video":
                return "[视频]";
            case "voice":
                return "[语音]";
            case "file":
                return "[文件]";
            case "contact":
                return "[名片]";
            case "emoji":
                return "[表情]";
            case "location":
                return "[位置]";
            case "webrtc":
                return getWebRTCDisplayText(message);
            case "quote":
                return "引用: " + (message.getContent() != null ? message.getContent() : "");
            case "event":
                return message.getContent();
            default:
                return message.getContent();
        }
    }

    // 打开图片预览、视频播放
    private static void openImage(Context context, Message message) {
        // The URL check only decides whether to act; the whole message goes to MessageTypeUtils.
        // mediaUrl wins whenever it is non-null, so an empty mediaUrl returns early even when
        // content holds a URL. Exceptions are printed and not rethrown.
        if (message == null) return;
        try {
            // 优先使用mediaUrl，如果不存在则使用content
            String imageUrl = (message.getMediaUrl() != null) ? message.getMediaUrl() : message.getContent();
            if (imageUrl == null || imageUrl.isEmpty()) {
                return;
            }
            
            // 使用 MessageTypeUtils 处理图片点击
            MessageTypeUtils.handleMessageClick(context, message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void openVideo(Context context, String videoUrlOrPath) {
        // Wraps a bare URL or path in a new video Message with both mediaUrl and content set, so
        // MessageTypeUtils can handle it like a real video message. Any exception shows a short
        // toast instead.
        if (videoUrlOrPath == null || videoUrlOrPath.isEmpty()) return;
        try {
            // 使用 MessageTypeUtils 处理视频点击
            Message videoMessage = new Message();
            videoMessage.setMessageType("video");
            videoMessage.setMediaUrl(videoUrlOrPath);
            videoMessage.setContent(videoUrlOrPath);
            MessageTypeUtils.handleMessageClick(context, videoMessage);
        } catch (Exception e) {
            // 如果打开视频失败，显示错误提示
            UiToast.showShort(context, "无法打开视频");
        }
    }
    
    private void bindContactCard(Message message, View contactCardView) {
        // The extends field JSON takes priority. ContactInfo.fromJson always returns an object, so
        // any JSON object that parses, even one with no contact keys, replaces the message's own
        // contact fields. Those fields are used only when the field is empty or not valid JSON. An
        // unexpected error still binds the card with null, which shows the default avatar and the
        // unknown-user name.
        try {
            // Try to parse JSON if available in extendsField
            String extendsField = message.getExtendsField();
            ContactInfo contact = null;
            if (extendsField != null && !extendsField.isEmpty()) {
                try {
                    JSONObject json = new JSONObject(extendsField);
                    contact = ContactInfo.fromJson(json);
                } catch (Exception ignore) {
                    // ignore json parse error
                }
            }
            if (contact == null) {
                // fallback to simple fields
                contact = new ContactInfo();
                contact.id = message.getContactUserId();
                contact.displayName = message.getContactDisplayName();
                contact.avatar = message.getContactAvatar();
            }
            bindContactBasicInfo(contactCardView, contact);
        } catch (Exception e) {
            bindContactBasicInfo(contactCardView, null);
        }
    }

    private void bindContactBasicInfo(View contactCardView, ContactInfo contactInfo) {
        // Views are looked up inside the card, and each step is skipped if its view is absent. A
        // missing avatar is passed to ImageLoader as the name "default_avatar". A null contact, a
        // null name or an empty name all show the unknown-user label.
        CircleImageView ivContactAvatar = contactCardView.findViewById(R.id.iv_contact_avatar);
        if (ivContactAvatar != null) {
            String avatarUrl = (contactInfo != null) ? contactInfo.avatar : null;
            if (avatarUrl == null || avatarUrl.isEmpty()) {
                avatarUrl = "default_avatar";
            }
            ImageLoader.loadCircleImage(contactCardView.getContext(), avatarUrl, ivContactAvatar);
        }
        
        TextView tvContactName = contactCardView.findViewById(R.id.tv_contact_name);
        if (tvContactName != null) {
            String displayName = (contactInfo != null) ? contactInfo.displayName : "未知用户";
            tvContactName.setText(displayName != null && !displayName.isEmpty() ? displayName : "未知用户");
        }
    }
    
    // 名片联系人信息
    public static class ContactInfo {
        /**
         * Holds one shared contact. Field names match the JSON keys read by fromJson one for one.
         */
        public String id;
        public String displayName;
        public String realname;
        public String avatar;
        public String position;
        public String company;
        public String phone;
        public String email;
        public String address;
        public String motto;
        public String account;
        public int sex;
        public int role;
        public String remark;
        public String name_py;
        public int is_group;

        public static ContactInfo fromJson(JSONObject json) {
            ContactInfo info = new ContactInfo();
            try {
                // In org.json, optString with no default returns an empty string for a missing
                // key, and optInt falls back to 0. A sparse object therefore yields empty strings
                // and zeros, never nulls.
                info.id = json.optString("id");
                info.displayName = json.optString("displayName");
                info.realname = json.optString("realname");
                info.avatar = json.optString("avatar");
                info.position = json.optString("position");
                info.company = json.optString("company");
                info.phone = json.optString("phone");
                info.email = json.optString("email");
                info.address = json.optString("address");
                info.motto = json.optString("motto");
                info.account = json.optString("account");
                info.sex = json.optInt("sex", 0);
                info.role = json.optInt("role", 0);
                info.remark = json.optString("remark");
                info.name_py = json.optString("name_py");
                info.is_group = json.optInt("is_group", 0);
            } catch (Exception ignored) {
            }
            return info;
        }
    }
    
    /**
     * 发送方消息ViewHolder
     */
    static class SentMessageViewHolder extends RecyclerView.ViewHolder {
        /**
         * These views are found once per holder. The image, video, emoji, file and contact
         * containers are instead looked up on every bind.
         */
        private ImageView avatar;
        private TextView messageText;
        private TextView quoteText;
        private TextView timeText;
        private ImageView statusIcon;
        private ImageView sendFailedIcon; // 发送失败图标
        // 语音相关视图
        private LinearLayout voiceContainer;

        private TextView voiceDuration;
        private ImageView voicePlay;
        // 位置相关视图
        private LinearLayout locationContainer;
        private ImageView locationMap;
        private TextView locationTitle;
        private TextView locationAddress;
        
        public SentMessageViewHolder(@NonNull View itemView) {
            super(itemView);
            messageText = itemView.findViewById(R.id.tv_message);
            quoteText = itemView.findViewById(R.id.tv_quote);
            timeText = itemView.findViewById(R.id.tv_time);
            statusIcon = itemView.findViewById(R.id.iv_status);
            sendFailedIcon = itemView.findViewById(R.id.iv_send_failed);
            avatar = itemView.findViewById(R.id.iv_avatar);
            // 语音相关视图
            voiceContainer = itemView.findViewById(R.id.ll_voice_container);
            // 位置相关视图
            locationContainer = itemView.findViewById(R.id.ll_location_container);

            voiceDuration = itemView.findViewById(R.id.tv_voice_duration);
            voicePlay = itemView.findViewById(R.id.iv_voice_play);
            locationMap = itemView.findViewById(R.id.iv_location_map);
            locationTitle = itemView.findViewById(R.id.tv_location_title);
            locationAddress = itemView.findViewById(R.id.tv_location_address);
        }

        /**
         * Binds one outgoing message in five stages: avatar tap, hiding every content container,
         * long-press wiring, a type switch that shows one container, and finally time, delivery
         * status and own avatar. Every handler captures this call's message and listeners,
         * replacing those from the holder's previous use.
         */
        public void bind(final Message message, final OnVoicePlayClickListener listener, 
                                   final String currentPlayingUrl, final OnMessageLongClickListener longClickListener, final OnAvatarClickListener avatarClickListener) {
            // 设置头像点击事件
            if (avatar != null) {
                avatar.setClickable(true);
                avatar.setFocusable(false);
                // Without an avatar listener, a tap opens UserDetailActivity for the shared
                // contact's id if set, otherwise for the sender id. FLAG_ACTIVITY_NEW_TASK is
                // added when the context is not an Activity, because starting an activity from any
                // other context requires it. Any exception is ignored.
                avatar.setOnClickListener(v -> {
                    try {
                        if (avatarClickListener != null) {
                            avatarClickListener.onAvatarClick(message);
                        } else {
                            // Default: open UserDetailActivity for contact or sender
                            Context context = itemView.getContext();
                            String contactId = message.getContactUserId();
                            String senderId = String.valueOf(message.getSenderId());
                            String uid = (contactId != null && !contactId.isEmpty()) ? contactId : senderId;
                            Intent intent = new Intent(context, UserDetailActivity.class);
                            intent.putExtra("user_id", uid);
                            intent.putExtra("user_name", message.getSenderName());
                            intent.putExtra("user_avatar", message.getSenderAvatar());
                            if (!(context instanceof Activity)) {
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            }
                            context.startActivity(intent);
                        }
                    } catch (Exception ignored) {}
                });
            }
            // 先隐藏所有可能的视图，避免复用导致的显示问题
            voiceContainer.setVisibility(View.GONE);
            
            locationContainer.setVisibility(View.GONE);
            messageText.setVisibility(View.GONE);
            if (quoteText != null) {
                quoteText.setVisibility(View.GONE);
            }
            
            // These containers are not cached fields, so they can be null in a layout that lacks
            // them. Each use below checks for that first.
            View imageContainer = itemView.findViewById(R.id.iv_image);
            View videoContainer = itemView.findViewById(R.id.rl_video);
            View emojiContainer = itemView.findViewById(R.id.iv_emoji);
            View fileContainer = itemView.findViewById(R.id.ll_file);
            View contactCardView = itemView.findViewById(R.id.ll_contact);
            if (imageContainer != null) imageContainer.setVisibility(View.GONE);
            if (videoContainer != null) videoContainer.setVisibility(View.GONE);
            if (emojiContainer != null) emojiContainer.setVisibility(View.GONE);
            if (fileContainer != null) fileContainer.setVisibility(View.GONE);
            if (contactCardView != null) contactCardView.setVisibility(View.GONE);

            // 确保可以长按，并且长按事件会传播到整个消息项
            itemView.setLongClickable(true);
            // getAdapterPosition is read when the press happens, so the position stays correct
            // after rows are inserted above this one.
            itemView.setOnLongClickListener(v -> {
                if (longClickListener != null) {
                    longClickListener.onMessageLongClick(message, v, getAdapterPosition());
                    return true;
                }
                return true; // 即使没有监听器也消费事件，防止底层控件响应
            });
            // 为子控件也设置长按，确保点击文本或气泡也能触发菜单
            if (messageText != null) {
                messageText.setLongClickable(true);
                messageText.setOnLongClickListener(v -> {
                    if (longClickListener != null) {
                        longClickListener.onMessageLongClick(message, v, getAdapterPosition());
                    }
                    return true;
                });
            }
            if (quoteText != null) {
                quoteText.setLongClickable(true);
                quoteText.setOnLongClickListener(v -> {
                    if (longClickListener != null) {
                        longClickListener.onMessageLongClick(message, v, getAdapterPosition());
                    }
                    return true;
                });
            }
            // 优先按消息类型渲染，避免文本化通话类型导致重复
            String type = message.getMessageType();
            if (type == null) {
                type = "text";
            }
            // A null type has become "text" above. "quote" and unknown types fall to the default
            // branch, where only "text" gets quote and HTML handling.
            switch (type) {
                case "image":
                    // 有图片类型时，隐藏文本显示逻辑
                    if (imageContainer instanceof ImageView) {
                        ImageView iv = (ImageView) imageContainer;
                        iv.setVisibility(View.VISIBLE);
                        String imageUrl = (message.getContent() != null) ? message.getContent() : message.getMediaUrl();
                        if (imageUrl != null) {
                            ImageLoader.loadImageWithSize(itemView.getContext(), imageUrl, iv, 12);
                        }
                        // 点击打开图片
                        imageContainer.setOnClickListener(v -> openImage(itemView.getContext(), message));
                    }
                    break;
                case "video":
                    // 有视频类型时，隐藏文本显示逻辑
                    if (videoContainer != null) {
                        videoContainer.setVisibility(View.VISIBLE);
                        ImageView ivVideoThumb = itemView.findViewById(R.id.iv_video_thumb);
                        TextView tvVideoDuration = itemView.findViewById(R.id.tv_video_duration);
                        
                        // 设置视频缩略图（优先使用videoPoster，否则使用mediaUrl）
                        String posterUrl = message.getVideoPoster();
                        String videoUrl = (message.getMediaUrl() != null) ? message.getMediaUrl() : message.getContent();
                        
                        // 根据视频宽高设置容器大小保持比例
                        int vw = message.getVideoWidth();
                        int vh = message.getVideoHeight();
                        // Height follows the video's aspect ratio at a 220 dp reference width and
                        // is clamped to 80–300 dp. At density 2, a 1920×1080 video gives maxW 440
                        // px and 1080/1920×440 = 247.5, truncated to 247 px. A 1080×1920 portrait
                        // gives 782 px, which is clamped to 600. Without both dimensions, the
                        // container keeps whatever height it already had.
                        if (vw > 0 && vh > 0) {
                            float density = itemView.getContext().getResources().getDisplayMetrics().density;
                            int maxW = (int) (220 * density);
                            int minTarget = (int) (80 * density);
                            int maxTarget = (int) (300 * density);
                            int targetH = (int) ((float) vh / (float) vw * maxW);
                            targetH = Math.max(minTarget, Math.min(targetH, maxTarget));
                            ViewGroup.LayoutParams lp = videoContainer.getLayoutParams();
                            lp.height = targetH;
                            videoContainer.setLayoutParams(lp);
                        }
                        
                        // The poster is preferred. Without one, the video URL itself is passed to
                        // the image loader as the thumbnail source.
                        if (posterUrl != null && !posterUrl.isEmpty()) {
                            ImageLoader.loadRoundCornerImage(itemView.getContext(), posterUrl, ivVideoThumb, 12);
                        } else if (videoUrl != null && !videoUrl.isEmpty()) {
                            // 如果没有poster，尝试使用视频URL作为封面
                            ImageLoader.loadRoundCornerImage(itemView.getContext(), videoUrl, ivVideoThumb, 12);
                        }
                        
                        // 设置视频时长
                        if (message.getVideoDuration() > 0) {
                            String durationText = formatVideoDuration(message.getVideoDuration());
                            tvVideoDuration.setText(durationText);
                        } else {
                            tvVideoDuration.setText("00:00");
                        }
                        
                        // 支持点击播放（使用 MessageTypeUtils 处理）
                        final String finalVideoUrl = videoUrl;
                        // A tap does nothing when neither mediaUrl nor content gave a URL.
                        // Otherwise the message itself, not finalVideoUrl, goes to
                        // MessageTypeUtils.
                        videoContainer.setOnClickListener(v -> {
                            if (finalVideoUrl != null && !finalVideoUrl.isEmpty()) {
                                MessageTypeUtils.handleMessageClick(itemView.getContext(), message);
                            }
                        });
                    }
                    break;
                case "voice":
                    // 有语音类型时，隐藏文本显示逻辑
                    // 显示语音消息
                    voiceContainer.setVisibility(View.VISIBLE);

                    // 设置语音时长（优先使用voiceDuration，否则从content获取）
                    int voiceDuration = message.getVoiceDuration();
                    // When no duration is stored, it is read from content after removing double
                    // quotes. For example, content "12\"" becomes "12", which is 12 s. Text that
                    // is not a whole number gives 0, and null content gives 0.
                    if (voiceDuration <= 0) {
                        String durationStr = (message.getContent() != null)
                                ? message.getContent().replace("\"", "").trim()
                                : "0";
                        voiceDuration = safeParseInt(durationStr.isEmpty() ? "0" : durationStr);
                    }
                    this.voiceDuration.setText(voiceDuration + "\"");

                    // 根据时长设置容器宽度（px）：基准 60dp + 每秒 3dp，最小 60dp，最大 240dp
                    int widthPx = dpToPx(60) + voiceDuration * dpToPx(3);
                    // At density 2, 10 s gives 120 + 10×6 = 180 px, which is inside 120–480. 70 s
                    // would give 540 and is clamped to 480. dpToPx rounds the per-second step
                    // before it is multiplied.
                    widthPx = clamp(widthPx, dpToPx(60), dpToPx(240));
                    ViewGroup.LayoutParams lp = voiceContainer.getLayoutParams();
                    if (lp != null) {
                        lp.width = widthPx;
                        voiceContainer.setLayoutParams(lp);
                    }

                    // 设置语音播放点击事件
                    voiceContainer.setOnClickListener(v -> {
                        if (listener != null) {
                            listener.onVoicePlayClick(message);
                        }
                    });

                    // 更新播放状态指示（仅当前消息匹配时旋转）
                    String url = (message.getMediaUrl() != null && !message.getMediaUrl().isEmpty())
                            ? message.getMediaUrl()
                            : message.getContent();
                    // The row's voice URL is mediaUrl when non-empty, otherwise content, and it
                    // must equal the playing URL exactly to spin. A null playing URL stops the
                    // spinner on each voice row as it is bound.
                    if (url != null && url.equals(currentPlayingUrl)) {
                        startSpin(voicePlay);
                    } else {
                        stopSpin(voicePlay);
                    }
                    break;
                case "location":
                    // 显示位置消息
                    locationContainer.setVisibility(View.VISIBLE);
                    // A tap passes the whole message on. Title and address come either from the
                    // address field or from content in "title|address" form.
                    locationContainer.setOnClickListener(v -> MessageTypeUtils.handleMessageClick(itemView.getContext(), message));

                    // 获取位置地址信息
                    if (message.getAddress() != null && !message.getAddress().isEmpty()) {
                        // 使用专门的address字段
                        locationAddress.setText(message.getAddress());
                    } else if (message.getContent() != null) {
                        // 兼容content字段，使用分隔符"|"分离地址和地名
                        String[] locationParts = message.getContent().split("\\|");
                        // For example, content "Cafe|Main St 1" sets title "Cafe" and address
                        // "Main St 1". Content without "|" fills only the title, with the whole
                        // string.
                        if (locationParts.length >= 1) {
                            locationTitle.setText(locationParts[0]);
                        }
                        if (locationParts.length >= 2) {
                            locationAddress.setText(locationParts[1]);
                        }
                    }

                    // 使用 content 作为标题
                    if (message.getContent() != null && message.getAddress() != null && !message.getAddress().isEmpty()) {
                        // Only when the address field is set; otherwise the title taken from the
                        // split above is kept.
                        locationTitle.setText(message.getContent());
                    }
                    break;
                case "contact":
                    // 显示联系人卡片
                    if (contactCardView != null) {
                        contactCardView.setVisibility(View.VISIBLE);
                        contactCardView.setOnClickListener(v -> MessageTypeUtils.handleMessageClick(itemView.getContext(), message));
                        // 绑定联系人数据
                        ImageView ivContactAvatar = itemView.findViewById(R.id.iv_contact_avatar);
                        TextView tvContactName = itemView.findViewById(R.id.tv_contact_name);
                        TextView tvContactLabel = itemView.findViewById(R.id.tv_contact_label);
                        
                        // 设置联系人头像
                        String contactAvatar = message.getContactAvatar();
                        // The avatar falls back from contactAvatar to mediaUrl and then to the
                        // default drawable. The name falls back from contactDisplayName to content
                        // and then to the unknown-user label.
                        if (contactAvatar == null || contactAvatar.isEmpty()) {
                            // fallback to general mediaUrl if contactAvatar missing
                            contactAvatar = message.getMediaUrl();
                        }
                        if (contactAvatar != null && !contactAvatar.isEmpty()) {
                            ImageLoader.loadRoundCornerImage(itemView.getContext(), contactAvatar, ivContactAvatar, 10);
                        } else {
                            ivContactAvatar.setImageResource(R.drawable.default_avatar);
                        }
                        
                        // 设置联系人名称（优先使用contactDisplayName，兜底content）
                        String contactDisplayName = message.getContactDisplayName();
                        if (contactDisplayName == null || contactDisplayName.isEmpty()) {
                            contactDisplayName = message.getContent() != null ? message.getContent() : "未知用户";
                        }
                        tvContactName.setText(contactDisplayName);

                        // 设置标签
                        if (tvContactLabel != null) {
                            tvContactLabel.setText("个人名片");
                        }
                    }
                    break;
                case "emoji":
                    // 显示表情消息
                    if (emojiContainer instanceof ImageView) {
                        ImageView iv = (ImageView) emojiContainer;
                        iv.setVisibility(View.VISIBLE);
                        // An empty emojiUrl falls back to content, which is then loaded as an
                        // image URL.
                        String emojiUrl = message.getEmojiUrl();
                        if (emojiUrl == null || emojiUrl.isEmpty()) {
                            emojiUrl = message.getContent();
                        }
                        if (emojiUrl != null) {
                            ImageLoader.loadImage(itemView.getContext(), emojiUrl, iv);
                        }
                    }
                    break;
                case "file":
                    // 显示文件消息
                    if (fileContainer != null) {
                        fileContainer.setVisibility(View.VISIBLE);
                        fileContainer.setOnClickListener(v -> MessageTypeUtils.handleMessageClick(itemView.getContext(), message));
                        TextView tvFileName = itemView.findViewById(R.id.tv_file_name);
                        TextView tvFileSize = itemView.findViewById(R.id.tv_file_size);
                        
                        // 设置文件名
                        String fileName = message.getFileName();
                        // A missing file name falls back to content, then to the generic file
                        // label. Size text comes from formatFileSize, for example 2048 gives "2.0
                        // KB". A zero size clears any size text left from an earlier use of the
                        // holder.
                        if (fileName == null || fileName.isEmpty()) {
                            fileName = message.getContent() != null ? message.getContent() : "文件";
                        }
                        tvFileName.setText(fileName);
                        
                        // 设置文件大小
                        if (message.getFileSize() > 0) {
                            String sizeText = formatFileSize(message.getFileSize());
                            tvFileSize.setText(sizeText);
                        } else {
                            tvFileSize.setText("");
                        }
                    }
                    break;
                case "webrtc":
                    // WebRTC 消息使用文本展示
                    messageText.setVisibility(View.VISIBLE);
                    // Call records are shown in the text bubble as plain text from
                    // getWebRTCDisplayText.
                    messageText.setText(getWebRTCDisplayText(message));
                    break;
                default:
                    // 文本消息显示逻辑（包括 quote 类型）
                    messageText.setVisibility(View.VISIBLE);
                    // Only "text" goes through quote and HTML detection, and bindQuoteIfNeeded may
                    // show again the quote view that was hidden above. Other types get a label,
                    // and the movement method is cleared so no link handling carries over from a
                    // recycled holder.
                    if ("text".equals(type)) {
                        bindQuoteIfNeeded(message, quoteText);
                        String content = message.getContent();
                        if (looksLikeHtml(content)) {
                            setHtmlText(messageText, content);
                        } else {
                            setPlainText(messageText, content);
                        }
                    } else {
                        // quote 类型和其他类型使用 renderContentByType
                        messageText.setText(renderContentByType(message));
                        messageText.setMovementMethod(null);
                    }
                    break;
            }
            
            // 设置时间
            timeText.setText(formatTime(message.getTimestamp()));
            
            // 获取消息状态
            String status = (message.getStatus() != null) ? message.getStatus() : "";
            
            // 根据状态显示不同的图标
            if (sendFailedIcon != null && "failed".equals(status)) {
                // Status "failed" shows only the failed marker. Any other status, including a
                // missing one, shows the read or unread icon, chosen by isRead alone.
                sendFailedIcon.setVisibility(View.VISIBLE);
                statusIcon.setVisibility(View.GONE); // 发送失败时隐藏状态图标
            } else {
                sendFailedIcon.setVisibility(View.GONE);
                
                // 设置消息状态图标 - 通过isRead字段判断
                if (message.isRead()) {
                    // 已读消息
                    statusIcon.setVisibility(View.VISIBLE);
                    statusIcon.setImageResource(R.mipmap.read);
                } else {
                    // 未读消息
                    statusIcon.setVisibility(View.VISIBLE);
                    statusIcon.setImageResource(R.mipmap.unread);
                }
            }

            // 加载当前用户头像。优先使用消息携带的发送者头像，缺省则读取本地偏好
            if (avatar != null) {
                // Own avatar comes from the message's senderAvatar, then from the avatar saved in
                // UserPreferences, then from the default drawable.
                String senderAvatar = message.getSenderAvatar();
                if (senderAvatar == null || senderAvatar.isEmpty()) {
                    senderAvatar = UserPreferences.getAvatar(itemView.getContext());
                }
                if (senderAvatar != null && !senderAvatar.isEmpty()) {
                    ImageLoader.loadCircleImage(itemView.getContext(), senderAvatar, avatar);
                } else {
                    avatar.setImageResource(R.drawable.default_avatar);
                }
            }
        }

    }
    
    /**
     * 接收方消息ViewHolder
     */
    static class ReceivedMessageViewHolder extends RecyclerView.ViewHolder {
        /**
         * Same views as the outgoing holder, plus sender name, role tag and mute markers. There is
         * no delivery status icon.
         */
        private ImageView avatar;
        private ImageView muteIcon; // 禁言图标
        private TextView muteWarning; // 禁言提示文本
        private TextView senderName;
        private TextView roleTag;
        private TextView timeDay;
        private TextView messageText;
        private TextView quoteText;
        // 语音相关视图
        private LinearLayout voiceContainer;
        private LinearLayout locationContainer;
        private TextView voiceDuration;
        private ImageView voicePlay;
        // 位置相关视图
        private ImageView locationMap;
        private TextView locationTitle;
        private TextView locationAddress;
        
        public ReceivedMessageViewHolder(@NonNull View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.iv_avatar);
            muteIcon = itemView.findViewById(R.id.iv_mute_icon);
            muteWarning = itemView.findViewById(R.id.tv_mute_warning);
            senderName = itemView.findViewById(R.id.tv_sender_name);
            roleTag = itemView.findViewById(R.id.tv_role);
            timeDay = itemView.findViewById(R.id.tv_time);
            messageText = itemView.findViewById(R.id.tv_message);
            quoteText = itemView.findViewById(R.id.tv_quote);
            // 语音相关视图
            voiceContainer = itemView.findViewById(R.id.ll_voice_container);
            // 位置相关视图
            locationContainer = itemView.findViewById(R.id.ll_location_container);

            voiceDuration = itemView.findViewById(R.id.tv_voice_duration);
            voicePlay = itemView.findViewById(R.id.iv_voice_play);
            locationMap = itemView.findViewById(R.id.iv_location_map);
            locationTitle = itemView.findViewById(R.id.tv_location_title);
            locationAddress = itemView.findViewById(R.id.tv_location_address);
        }
        
        /**
         * Binds one incoming message: avatar tap and image, mute markers, sender name and time,
         * then the same hide-all, long-press and per-type rendering as outgoing rows. The time is
         * set before the type switch here.
         */
        public void bind(final Message message, final OnVoicePlayClickListener listener, 
                                   final String currentPlayingUrl, final OnMessageLongClickListener longClickListener, final OnAvatarClickListener avatarClickListener) {
            // 设置头像点击事件
            if (avatar != null) {
                avatar.setClickable(true);
                avatar.setFocusable(false);
                avatar.setOnClickListener(v -> {
                    try {
                        if (avatarClickListener != null) {
                            avatarClickListener.onAvatarClick(message);
                        } else {
                            // Default: open UserDetailActivity for contact or sender
                            Context context = itemView.getContext();
                            String contactId = message.getContactUserId();
                            String senderId = String.valueOf(message.getSenderId());
                            String uid = (contactId != null && !contactId.isEmpty()) ? contactId : senderId;
                            Intent intent = new Intent(context, UserDetailActivity.class);
                            intent.putExtra("user_id", uid);
                            intent.putExtra("user_name", message.getSenderName());
                            intent.putExtra("user_avatar", message.getSenderAvatar());
                            if (!(context instanceof Activity)) {
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            }
                            context.startActivity(intent);
                        }
                    } catch (Exception ignored) {}
                });
            }
            // 加载头像（缺省时使用默认头像）
            String senderAvatar = message.getSenderAvatar();
            // Unlike outgoing rows there is no preference fallback, so a missing senderAvatar
            // shows the default drawable at once.
            if (senderAvatar != null && !senderAvatar.isEmpty()) {
                com.android.qwx.qxim.utils.ImageLoader.loadCircleImage(itemView.getContext(), senderAvatar, avatar);
            } else {
                avatar.setImageResource(R.drawable.default_avatar);
            }

            // 检查禁言状态并显示禁言图标
            if (muteIcon != null) {
                // noSpeakTime is compared with System.currentTimeMillis, so it is read as an
                // epoch-millisecond end time. The markers show only while it is positive and still
                // in the future. Once it passes, they hide on the next bind, since nothing
                // re-checks the time between binds.
                long noSpeakTime = message.getNoSpeakTime();
                long currentTime = System.currentTimeMillis();
                boolean isMuted = noSpeakTime > 0 && noSpeakTime > currentTime;
                if (isMuted) {
                    muteIcon.setVisibility(View.VISIBLE);
                    if (muteWarning != null) {
                        muteWarning.setVisibility(View.VISIBLE);
                    }
                } else {
                    muteIcon.setVisibility(View.GONE);
                    if (muteWarning != null) {
                        muteWarning.setVisibility(View.GONE);
                    }
                }
            }

            // 显示发送者名字
            senderName.setText(message.getSenderName() != null ? message.getSenderName() : "");
            
            // 隐藏角色标签
            roleTag.setVisibility(View.GONE);
            
            // The role tag above is hidden on every bind. The time uses the same HH:mm pattern as
            // outgoing rows.
            timeDay.setText(formatTime(message.getTimestamp()));

            // 先隐藏所有可能的视图，避免复用导致的显示问题
            voiceContainer.setVisibility(View.GONE);
            
            locationContainer.setVisibility(View.GONE);
            messageText.setVisibility(View.GONE);
            if (quoteText != null) {
                quoteText.setVisibility(View.GONE);
            }
            
            // Containers are reset just as in outgoing rows, so one holder can switch message
            // types between binds.
            View imageContainer = itemView.findViewById(R.id.iv_image);
            View videoContainer = itemView.findViewById(R.id.rl_video);
            View emojiContainer = itemView.findViewById(R.id.iv_emoji);
            View fileContainer = itemView.findViewById(R.id.ll_file);
            View contactCardView = itemView.findViewById(R.id.ll_contact);
            if (imageContainer != null) imageContainer.setVisibility(View.GONE);
            if (videoContainer != null) videoContainer.setVisibility(View.GONE);
            if (emojiContainer != null) emojiContainer.setVisibility(View.GONE);
            if (fileContainer != null) fileContainer.setVisibility(View.GONE);
            if (contactCardView != null) contactCardView.setVisibility(View.GONE);

            // 确保可以长按，并且长按事件会传播到整个消息项
            itemView.setLongClickable(true);
            // As in outgoing rows, the press is consumed even when no listener is set, and the
            // position is read when the press happens.
            itemView.setOnLongClickListener(v -> {
                if (longClickListener != null) {
                    longClickListener.onMessageLongClick(message, v, getAdapterPosition());
                    return true;
                }
                return true; // 即使没有监听器也消费事件，防止底层控件响应
            });
            // 为子控件也设置长按，确保点击文本或气泡也能触发菜单
            if (messageText != null) {
                messageText.setLongClickable(true);
                messageText.setOnLongClickListener(v -> {
                    if (longClickListener != null) {
                        longClickListener.onMessageLongClick(message, v, getAdapterPosition());
                    }
                    return true;
                });
            }
            if (quoteText != null) {
                quoteText.setLongClickable(true);
                quoteText.setOnLongClickListener(v -> {
                    if (longClickListener != null) {
                        longClickListener.onMessageLongClick(message, v, getAdapterPosition());
                    }
                    return true;
                });
            }

            // 优先按消息类型渲染，避免文本化通话类型导致重复
            String type = message.getMessageType();
            if (type == null) {
                type = "text";
            }
            switch (type) {
                case "image":
                    // 有图片类型时，隐藏文本显示逻辑
                    if (imageContainer instanceof ImageView) {
                        ImageView iv = (ImageView) imageContainer;
                        iv.setVisibility(View.VISIBLE);
                        // content is tried before mediaUrl here too, while a tap goes through
                        // openImage, which tries mediaUrl first.
                        String imageUrl = (message.getContent() != null) ? message.getContent() : message.getMediaUrl();
                        if (imageUrl != null) {
                            ImageLoader.loadImageWithSize(itemView.getContext(), imageUrl, iv, 12);
                        }
                        // 点击打开图片
                        imageContainer.setOnClickListener(v -> openImage(itemView.getContext(), message));
                    }
                    break;
                case "video":
                    // 有视频类型时，隐藏文本显示逻辑
                    if (videoContainer != null) {
                        videoContainer.setVisibility(View.VISIBLE);
                        ImageView ivVideoThumb = itemView.findViewById(R.id.iv_video_thumb);
                        TextView tvVideoDuration = itemView.findViewById(R.id.tv_video_duration);
                        
                        // 设置视频缩略图（优先使用videoPoster，否则使用mediaUrl）
                        String posterUrl = message.getVideoPoster();
                        String videoUrl = (message.getMediaUrl() != null) ? message.getMediaUrl() : message.getContent();
                        
                        // 根据视频宽高设置容器大小保持比例
                        int vw = message.getVideoWidth();
                        int vh = message.getVideoHeight();
                        // At density 3, a 1280×720 video gives maxW 660 px and 720/1280×660 =
                        // 371.25, so 371 px, inside the 240–900 px bounds.
                        if (vw > 0 && vh > 0) {
                            float density = itemView.getContext().getResources().getDisplayMetrics().density;
                            int maxW = (int) (220 * density);
                            int minTarget = (int) (80 * density);
                            int maxTarget = (int) (300 * density);
                            int targetH = (int) ((float) vh / (float) vw * maxW);
                            targetH = Math.max(minTarget, Math.min(targetH, maxTarget));
                            ViewGroup.LayoutParams lp = videoContainer.getLayoutParams();
                            lp.height = targetH;
                            videoContainer.setLayoutParams(lp);
                        }
                        
                        if (posterUrl != null && !posterUrl.isEmpty()) {
                            ImageLoader.loadRoundCornerImage(itemView.getContext(), posterUrl, ivVideoThumb, 12);
                        } else if (videoUrl != null && !videoUrl.isEmpty()) {
                            // 如果没有poster，尝试使用视频URL作为封面
                            ImageLoader.loadRoundCornerImage(itemView.getContext(), videoUrl, ivVideoThumb, 12);
                        }
                        
                        // 设置视频时长
                        if (message.getVideoDuration() > 0) {
                            String durationText = formatVideoDuration(message.getVideoDuration());
                            tvVideoDuration.setText(durationText);
                        } else {
                            tvVideoDuration.setText("00:00");
                        }
                        
                        // 支持点击播放（使用 MessageTypeUtils 处理）
                        final String finalVideoUrl = videoUrl;
                        // As in outgoing rows, a tap hands the message itself on, and only when a
                        // URL was found.
                        videoContainer.setOnClickListener(v -> {
                            if (finalVideoUrl != null && !finalVideoUrl.isEmpty()) {
                                MessageTypeUtils.handleMessageClick(itemView.getContext(), message);
                            }
                        });
                    }
                    break;
                case "voice":
                    // 有语音类型时，隐藏文本显示逻辑
                    // 显示语音消息
                    voiceContainer.setVisibility(View.VISIBLE);

                    // 设置语音时长（优先使用voiceDuration，否则从content获取）
                    int voiceDuration = message.getVoiceDuration();
                    // For example, content "3" with no stored duration gives 3 s. At density 1 the
                    // width is then 60 + 3×3 = 69 px.
                    if (voiceDuration <= 0) {
                        String durationStr = (message.getContent() != null)
                                ? message.getContent().replace("\"", "").trim()
                                : "0";
                        voiceDuration = safeParseInt(durationStr.isEmpty() ? "0" : durationStr);
                    }
                    this.voiceDuration.setText(voiceDuration + "\"");

                    // 根据时长设置容器宽度（px）：基准 60dp + 每秒 3dp，最小 60dp，最大 240dp
                    int widthPx = dpToPx(60) + voiceDuration * dpToPx(3);
                    widthPx = clamp(widthPx, dpToPx(60), dpToPx(240));
                    ViewGroup.LayoutParams lp = voiceContainer.getLayoutParams();
                    if (lp != null) {
                        lp.width = widthPx;
                        voiceContainer.setLayoutParams(lp);
                    }

                    // 设置语音播放点击事件
                    voiceContainer.setOnClickListener(v -> {
                        if (listener != null) {
                            listener.onVoicePlayClick(message);
                        }
                    });

                    // 更新播放状态指示（仅当前消息匹配时旋转）
                    String url = (message.getMediaUrl() != null && !message.getMediaUrl().isEmpty())
                            ? message.getMediaUrl()
                            : message.getContent();
                    // The spinner state depends only on this row's URL and the playing URL passed
                    // in at bind time.
                    if (url != null && url.equals(currentPlayingUrl)) {
                        startSpin(voicePlay);
                    } else {
                        stopSpin(voicePlay);
                    }
                    break;
                case "location":
                    // 显示位置消息
                    locationContainer.setVisibility(View.VISIBLE);
                    locationContainer.setOnClickListener(v -> MessageTypeUtils.handleMessageClick(itemView.getContext(), message));

                    // 获取位置地址信息
                    if (message.getAddress() != null && !message.getAddress().isEmpty()) {
                        // 使用专门的address字段
                        locationAddress.setText(message.getAddress());
                    } else if (message.getContent() != null) {
                        // 兼容content字段，使用分隔符"|"分离地址和地名
                        String[] locationParts = message.getContent().split("\\|");
                        // For example, content "Park" has no separator, so only the title is set,
                        // to "Park".
                        if (locationParts.length >= 1) {
                            locationTitle.setText(locationParts[0]);
                        }
                        if (locationParts.length >= 2) {
                            locationAddress.setText(locationParts[1]);
                        }
                    }

                    // 使用 content 作为标题
                    if (message.getContent() != null && message.getAddress() != null && !message.getAddress().isEmpty()) {
                        // As for sent rows, the whole content is the title only when the address
                        // field is set; otherwise the title from the split is kept.
                        locationTitle.setText(message.getContent());
                    }
                    break;
                case "contact":
                    // 显示联系人卡片（接收方）
                    if (contactCardView != null) {
                        contactCardView.setVisibility(View.VISIBLE);
                        contactCardView.setOnClickListener(v -> MessageTypeUtils.handleMessageClick(itemView.getContext(), message));
                        // 绑定联系人数据
                        ImageView ivContactAvatar = itemView.findViewById(R.id.iv_contact_avatar);
                        TextView tvContactName = itemView.findViewById(R.id.tv_contact_name);
                        TextView tvContactLabel = itemView.findViewById(R.id.tv_contact_label);
                        
                        // 设置联系人头像
                        String contactAvatar = message.getContactAvatar();
                        if (contactAvatar == null || contactAvatar.isEmpty()) {
                            // fallback to general mediaUrl if contactAvatar missing
                            contactAvatar = message.getMediaUrl();
                        }
                        if (contactAvatar != null && !contactAvatar.isEmpty()) {
                            ImageLoader.loadRoundCornerImage(itemView.getContext(), contactAvatar, ivContactAvatar, 10);
                        } else {
                            ivContactAvatar.setImageResource(R.drawable.default_avatar);
                        }
                        
                        // 设置联系人名称（优先使用contactDisplayName，兜底content）
                        String contactDisplayName = message.getContactDisplayName();
                        // Same fallback order as outgoing rows: display name, then content, then
                        // the unknown-user label.
                        String displayName = (contactDisplayName != null && !contactDisplayName.isEmpty())
                                ? contactDisplayName
                                : (message.getContent() != null ? message.getContent() : "未知用户");
                        tvContactName.setText(displayName);
                        
                        // 设置标签
                        if (tvContactLabel != null) {
                            tvContactLabel.setText("个人名片");
                        }
                    }
                    break;
                case "emoji":
                    // 显示表情消息（接收方）
                    if (emojiContainer instanceof ImageView) {
                        ImageView iv = (ImageView) emojiContainer;
                        iv.setVisibility(View.VISIBLE);
                        String emojiUrl = message.getEmojiUrl();
                        if (emojiUrl == null || emojiUrl.isEmpty()) {
                            emojiUrl = message.getContent();
                        }
                        if (emojiUrl != null) {
                            ImageLoader.loadImage(itemView.getContext(), emojiUrl, iv);
                        }
                    }
                    break;
                case "file":
                    // 显示文件消息（接收方）
                    if (fileContainer != null) {
                        fileContainer.setVisibility(View.VISIBLE);
                        fileContainer.setOnClickListener(v -> MessageTypeUtils.handleMessageClick(itemView.getContext(), message));
                        TextView tvFileName = itemView.findViewById(R.id.tv_file_name);
                        TextView tvFileSize = itemView.findViewById(R.id.tv_file_size);
                        
                        // 设置文件名
                        String fileName = message.getFileName();
                        // For example, a fileSize of 3,000,000 bytes is 2.86 MB and shows as "2.9
                        // MB".
                        if (fileName == null || fileName.isEmpty()) {
                            fileName = message.getContent() != null ? message.getContent() : "文件";
                        }
                        tvFileName.setText(fileName);
                        
                        // 设置文件大小
                        if (message.getFileSize() > 0) {
                            String sizeText = formatFileSize(message.getFileSize());
                            tvFileSize.setText(sizeText);
                        } else {
                            tvFileSize.setText("");
                        }
                    }
                    break;
                case "webrtc":
                    // WebRTC 消息使用文本展示
                    messageText.setVisibility(View.VISIBLE);
                    messageText.setText(getWebRTCDisplayText(message));
                    break;
                default:
                    // 文本消息显示逻辑（包括 quote 类型）
                    messageText.setVisibility(View.VISIBLE);
                    // Same split as outgoing rows: only "text" gets quote and HTML handling, while
                    // other types are shown as labels.
                    if ("text".equals(type)) {
                        bindQuoteIfNeeded(message, quoteText);
                        String content = message.getContent();
                        if (looksLikeHtml(content)) {
                            setHtmlText(messageText, content);
                        } else {
                            setPlainText(messageText, content);
                        }
                    } else {
                        // quote 类型和其他类型使用 renderContentByType
                        messageText.setText(renderContentByType(message));
                        messageText.setMovementMethod(null);
                    }
                    break;
            }

        }
    }

    /**
     * Event 类型消息
     */
    static class EventMessageViewHolder extends RecyclerView.ViewHolder {

        /**
         * Event rows have one text view. Both "event" and "time_group" messages bind here.
         */
        private TextView messageText;

        public EventMessageViewHolder(@NonNull View itemView) {
            super(itemView);
            messageText = itemView.findViewById(R.id.tv_event);
        }

        public void bind(final Message message, final OnMessageLongClickListener longClickListener, final OnEventActionClickListener eventActionClickListener) {
            // canReEdit stays false for an empty or unparseable extends field, and for any
            // can_reedit value other than 1. optInt also accepts the string "1".
            boolean canReEdit = false;
            try {
                String extendsField = message.getExtendsField();
                if (extendsField != null && !extendsField.isEmpty()) {
                    JSONObject json = new JSONObject(extendsField);
                    canReEdit = json.optInt("can_reedit", 0) == 1;
                }
            } catch (Exception ignored) {
            }

            if (canReEdit && eventActionClickListener != null) {
                String eventText = message.getContent() != null ? message.getContent() : "";
                String actionText = " 重新编辑";
                // Null content becomes "". For example, 10 characters of event text give start 10
                // and end 15, since the action text is a space plus four characters. The colour,
                // bold and click spans all cover exactly that range, so tapping the event text
                // itself does nothing.
                SpannableString spannableString = new SpannableString(eventText + actionText);

                int start = eventText.length();
                int end = start + actionText.length();
                spannableString.setSpan(new ForegroundColorSpan(0xFF2D7CFF), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        eventActionClickListener.onReEditClick(message);
                    }
                }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                messageText.setText(spannableString);
                // LinkMovementMethod is what routes taps to the ClickableSpan. The transparent
                // highlight stops the tapped span from being tinted.
                messageText.setMovementMethod(LinkMovementMethod.getInstance());
                messageText.setHighlightColor(Color.TRANSPARENT);
            } else {
                messageText.setText(message.getContent());
                // The movement method is cleared because a recycled event holder may still carry
                // link handling from an event that showed the re-edit link.
                messageText.setMovementMethod(null);
            }
            // Only a row-level long press is registered for events, and it is consumed whether or
            // not a listener is set.
            itemView.setOnLongClickListener(v -> {
                if (longClickListener != null) {
                    longClickListener.onMessageLongClick(message, v, getAdapterPosition());
                    return true;
                }
                return true;
            });

        }
    }
    
}
