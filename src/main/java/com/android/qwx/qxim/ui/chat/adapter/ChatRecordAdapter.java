/*
 * Binds chat Message objects to RecyclerView rows showing avatar, sender name, formatted time and
 * a content area. onBindViewHolder fills the header fields and then calls setMessageContent, which
 * picks a rendering by message type. Text and untyped messages are parsed directly by HtmlCompat.
 * Image and emoji content is wrapped in an img tag and sent through convertToRichText, whose
 * string passes rewrite emoji codes, image links, links and mentions before parsing. Other known
 * types show a bracketed label with a type icon. The adapter keeps the caller's list and changes
 * it in place in updateData and addData.
 */
package com.android.qwx.qxim.ui.chat.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.android.qwx.qxim.R;
import com.android.qwx.qxim.data.model.Message;
import com.android.qwx.qxim.utils.HtmlImageGetter;
import com.android.qwx.qxim.utils.ImageLoader;
import com.android.qwx.qxim.utils.TimeUtils;

import java.util.List;

/**
 * 聊天记录适配器
 * 用于显示聊天记录列表
 */
public class ChatRecordAdapter extends RecyclerView.Adapter<ChatRecordAdapter.MessageViewHolder> {

    private static final String TAG = "ChatRecordAdapter";

    private Context context;
    /**
     * This is the caller's own list instance, not a copy, so updateData and addData clear and
     * append to the same list the caller holds.
     */
    private List<Message> messageList;

    public ChatRecordAdapter(Context context, List<Message> messageList) {
        this.context = context;
        this.messageList = messageList;
    }

    @NonNull
    @Override
    public MessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View view = LayoutInflater.from(context).inflate(R.layout.item_chat_record_message, parent, false);
        return new MessageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MessageViewHolder holder, int position) {
        Message message = messageList.get(position);
        // On a null entry nothing is rebound, so the holder keeps the views from its previous
        // binding.
        if (message == null) {
            return;
        }

        // 加载头像
        if (!TextUtils.isEmpty(message.getSenderAvatar())) {
            // Holders are recycled, so the avatar is set on both branches. An empty URL falls back
            // to the default drawable instead of leaving another sender's image.
            ImageLoader.loadImage(context, message.getSenderAvatar(), holder.avatarImageView);
        } else {
            holder.avatarImageView.setImageResource(R.drawable.ic_avatar_default);
        }

        // 设置用户名
        holder.userNameText.setText(TextUtils.isEmpty(message.getSenderName()) ?
                "未知用户" : message.getSenderName());

        // 设置时间
        holder.timeText.setText(TimeUtils.formatTime(message.getTimestamp()));

        // 根据消息类型设置内容
        setMessageContent(holder, message);
    }

    /**
     * 设置消息内容，根据消息类型显示不同的内容
     */
    private void setMessageContent(@NonNull MessageViewHolder holder, @NonNull Message message) {
        // Every branch below sets both the content text and the type icon's visibility, so a
        // recycled row never keeps the icon or text of the type it showed before.
        String messageType = message.getMessageType();
        String content = message.getContent();

        // 如果消息类型为空或为文本消息，直接尝试按HTML渲染
        if (TextUtils.isEmpty(messageType) || "text".equals(messageType)) {
            if (!TextUtils.isEmpty(content)) {
                // Text bypasses convertToRichText, so :smile: codes, bare URLs and @mentions stay
                // as typed; only markup already in the content is rendered. HtmlImageGetter, bound
                // to this TextView, resolves any img tags.
                try {
                    // 直接使用HtmlCompat.fromHtml进行渲染，不需要检测HTML标签
                    Spanned spanned = HtmlCompat.fromHtml(
                        content,
                        HtmlCompat.FROM_HTML_MODE_LEGACY,
                        new HtmlImageGetter(holder.messageContentText),
                        null
                    );
                    // LinkMovementMethod makes the URLSpans produced from a tags respond to taps.
                    // It is set again on every text bind.
                    holder.messageContentText.setText(spanned);
                    // 设置链接可点击
                    holder.messageContentText.setMovementMethod(LinkMovementMethod.getInstance());
                } catch (Exception e) {
                    // HTML解析失败，作为普通文本显示
                    holder.messageContentText.setText(content);
                }
            } else {
                // 内容为空，显示空字符串
                holder.messageContentText.setText("");
            }
            holder.messageContentText.setVisibility(View.VISIBLE);
            // The icon is hidden explicitly because a row recycled from a file or voice message
            // may still show it.
            holder.messageTypeIcon.setVisibility(View.GONE);
            return;
        }

        // 根据不同的消息类型设置内容
        switch (messageType) {
            // Image and emoji differ only in the class attribute added to the generated tag.
            case "image":
                // 图片消息：将图片作为HTML图片标签显示
                setImgOrEmojiAsHtmlImage(holder, content, false);
                break;

            case "emoji":
                // 表情消息：将表情作为HTML图片标签显示
                setImgOrEmojiAsHtmlImage(holder, content, true);
                break;

            // The placeholder types ignore content and show a fixed label plus an icon. Both views
            // are made visible because an earlier text or image bind may have hidden the icon.
            case "file":
                // 文件消息：显示提示文字和文件图标
                holder.messageContentText.setText("[文件]");
                holder.messageContentText.setVisibility(View.VISIBLE);
                holder.messageTypeIcon.setImageResource(R.drawable.ic_file);
                holder.messageTypeIcon.setVisibility(View.VISIBLE);
                break;

            case "voice":
                // 语音消息：显示提示文字和语音图标
                holder.messageContentText.setText("[语音]");
                holder.messageContentText.setVisibility(View.VISIBLE);
                holder.messageTypeIcon.setImageResource(R.drawable.ic_mic);
                holder.messageTypeIcon.setVisibility(View.VISIBLE);
                break;

            case "video":
                // 视频消息：显示提示文字和视频图标
                holder.messageContentText.setText("[视频]");
                holder.messageContentText.setVisibility(View.VISIBLE);
                holder.messageTypeIcon.setImageResource(R.drawable.ic_video);
                holder.messageTypeIcon.setVisibility(View.VISIBLE);
                break;

            case "contact":
                // 名片消息：显示提示文字和名片图标
                holder.messageContentText.setText("[名片]");
                holder.messageContentText.setVisibility(View.VISIBLE);
                holder.messageTypeIcon.setImageResource(R.drawable.ic_contact);
                holder.messageTypeIcon.setVisibility(View.VISIBLE);
                break;

            case "location":
                // 位置消息：显示提示文字和位置图标
                holder.messageContentText.setText("[位置]");
                holder.messageContentText.setVisibility(View.VISIBLE);
                holder.messageTypeIcon.setImageResource(R.drawable.ic_location);
                holder.messageTypeIcon.setVisibility(View.VISIBLE);
                break;

            // An unknown type shows the raw content as plain text, so any markup in it appears
            // literally.
            default:
                // 默认情况：作为普通文本显示
                holder.messageContentText.setText(content);
                holder.messageContentText.setVisibility(View.VISIBLE);
                holder.messageTypeIcon.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * 将图片或表情作为HTML图片标签显示
     * @param holder ViewHolder
     * @param content 图片URL或表情内容
     * @param isEmoji 是否为表情（表情需要添加样式类）
     */
    private void setImgOrEmojiAsHtmlImage(@NonNull MessageViewHolder holder, String content, boolean isEmoji) {
        if (TextUtils.isEmpty(content)) {
            // 内容为空时显示空字符串
            holder.messageContentText.setText("");
            holder.messageContentText.setVisibility(View.VISIBLE);
            holder.messageTypeIcon.setVisibility(View.GONE);
            return;
        }

        // Content that already contains an img tag, matched only in all-lowercase or
        // all-uppercase, is used unchanged. Anything else is treated as a single URL or path and
        // wrapped in a tag.
        String htmlContent;

        // 检查内容是否已经是HTML格式
        if (content.contains("<img") || content.contains("<IMG")) {
            // 内容已经是HTML格式，直接使用
            htmlContent = content;
        } else {
            // 内容是URL或文件路径，转换为HTML图片标签
            // 处理URL中的特殊HTML字符
            String escapedUrl = content.trim()
                    .replace("&", "&amp;")
                    .replace("<", "&lt;")
                    .replace(">", "&gt;")
                    .replace("\"", "&quot;");
            // 生成img标签，表情额外添加样式类
            String className = isEmoji ? " class=\"emoji-image\"" : "";
            // For emoji content " a.png?x=1&y=2 ", this builds <img src="a.png?x=1&amp;y=2"
            // class="emoji-image" />. Trimming drops the spaces, and escaping the quote keeps the
            // value from closing the src attribute early.
            htmlContent = "<img src=\"" + escapedUrl + "\"" + className + " />";
        }

        // 使用convertToRichText方法渲染HTML图片
        Spanned spanned = convertToRichText(holder.messageContentText, htmlContent);
        // The generated tag contains < and >, so convertToRichText takes its HTML path. The
        // lookbehind in the image-link pass skips this URL because it follows a quote, so it is
        // not wrapped a second time.
        holder.messageContentText.setText(spanned);
        holder.messageContentText.setVisibility(View.VISIBLE);
        holder.messageTypeIcon.setVisibility(View.GONE);
    }

    @Override
    public int getItemCount() {
        return messageList.size();
    }

    /**
     * 更新数据
     */
    public void updateData(List<Message> newMessageList) {
        // The held list is cleared before newMessageList is copied in, so newMessageList must be a
        // different list object. notifyDataSetChanged then rebinds every row.
        messageList.clear();
        messageList.addAll(newMessageList);
        notifyDataSetChanged();
    }

    /**
     * 添加数据（用于加载更多）
     */
    public void addData(List<Message> newMessages) {
        // startPosition is read before appending. With 10 existing rows and 5 new ones, the
        // notification covers positions 10 through 14.
        int startPosition = messageList.size();
        messageList.addAll(newMessages);
        notifyItemRangeInserted(startPosition, newMessages.size());
    }

    /**
     * ViewHolder类，用于缓存item视图元素
     */
    static class MessageViewHolder extends RecyclerView.ViewHolder {
        /**
         * Each row's views are looked up once here. item_chat_record_message must contain all five
         * ids, because the binding code uses them without null checks.
         */
        ImageView avatarImageView;
        TextView userNameText;
        TextView timeText;
        TextView messageContentText;
        ImageView messageTypeIcon;

        public MessageViewHolder(@NonNull View itemView) {
            super(itemView);
            avatarImageView = itemView.findViewById(R.id.iv_avatar);
            userNameText = itemView.findViewById(R.id.tv_user_name);
            timeText = itemView.findViewById(R.id.tv_time);
            messageContentText = itemView.findViewById(R.id.tv_message_content);
            messageTypeIcon = itemView.findViewById(R.id.iv_message_type);
        }
    }

    /**
     * 将HTML格式的消息内容转换为富文本
     * 支持图片、表情符号和URL链接
     *
     * @param richTextView 用于处理图片的TextView，可以为null
     * @param content HTML格式的消息内容
     * @return 富文本Spanned对象
     */
    private Spanned convertToRichText(@Nullable TextView richTextView, @NonNull String content) {
        // Empty content short-circuits to an empty Spanned.
        if (TextUtils.isEmpty(content)) {
            return HtmlCompat.fromHtml("", HtmlCompat.FROM_HTML_MODE_LEGACY);
        }

        String html;

        // 判断是否包含HTML标签，包含则按HTML处理，否则按纯文本转义处理
        boolean containsHtmlTags = content.contains("<") && content.contains(">");

        // Any < together with any >, not necessarily a well-formed tag, selects the HTML path. For
        // example "a<b and c>d" is treated as markup and is not escaped.
        if (containsHtmlTags) {
            html = processHtmlContent(content);
        } else {
            html = processPlainText(content);
        }

        // 使用 HtmlCompat 解析 HTML，传入 richTextView（如果有）作为图片加载目标
        if (richTextView != null) {
            // The view is passed so HtmlImageGetter can load img sources into it. Callers without
            // a view get parsing with no image getter.
            return HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY,
                    new HtmlImageGetter(richTextView), null);
        } else {
            return HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY);
        }
    }

    /**
     * 处理HTML内容
     * 针对已经是HTML格式的消息内容处理表情、@mention和链接
     */
    private String processHtmlContent(String html) {
        // 1. 处理表情（在HTML中也可能包含表情占位符）
        html = processEmojis(html);

        // 2. 处理@mention（在HTML中也可能包含）
        html = processMentions(html);

        // 3. 统一<a>标签格式
        html = ensureClickableLinks(html);

        // HTML input is not escaped and bare links are not wrapped. The image-link pass runs
        // before mentions, so an @ inside a URL has already moved into an img attribute, where the
        // mention lookahead (?![^<>]*>) skips it. ensureClickableLinks runs last, so it also
        // normalises every a tag already present.
        return html;
    }

    /**
     * 处理纯文本内容
     * 将普通文本转换为HTML格式并进行必要的转义
     */
    private String processPlainText(String text) {
        // 转义HTML特殊字符（仅一次）
        String html = text.replace("&", "&amp;")
                         .replace("<", "&lt;")
                         .replace(">", "&gt;")
                         .replace("\"", "&quot;")
                         .replace("'", "&#39;");

        // 处理回车换行
        html = html.replace("\n", "<br/>");

        // 处理表情
        html = processEmojis(html);

        // 处理链接
        html = processLinks(html);

        // 处理@mention
        html = processMentions(html);

        return html;
    }

    /**
     * 规范HTML中<a>标签的格式
     * 带href属性的<a>标签只保留href，并加上target="_blank"
     */
    private String ensureClickableLinks(String html) {
        // Each a tag with a quoted href is rewritten to exactly href plus target="_blank", and its
        // other attributes are dropped. For example <a class="x" href='u' id=1> becomes <a
        // href="u" target="_blank">. Tags whose href is unquoted are left unchanged.
        return html.replaceAll("<a\\s+([^>]*?)href\\s*=\\s*[\"']([^\"']*)[\"']([^>]*?)>",
                               "<a href=\"$2\" target=\"_blank\">");
    }

    /**
     * 处理表情符号
     */
    private String processEmojis(String html) {
        // 常用表情映射
        html = processCustomEmojis(html);

        // 图片链接转换为表情图片
        html = processEmojiImages(html);

        // The image-link pass turns any bare http(s) URL ending in .gif, .png, .jpg or .jpeg
        // (lowercase only) into a 20px img tag. The match extends to the last such extension
        // before whitespace. The lookbehind skips a URL directly after a quote or =, so one
        // already inside an attribute is not wrapped again.
        return html;
    }

    /**
     * 处理自定义表情
     */
    private String processCustomEmojis(String html) {
        // 简单的表情替换
        String[][] emojis = {
            {":smile:", "😊"}, {":heart:", "❤️"}, {":laugh:", "😂"},
            {":cry:", "😢"}, {":angry:", "😠"}, {":love:", "😍"},
            {":cool:", "😎"}, {":wink:", "😉"}, {":sad:", "😔"},
            {":surprised:", "😮"}, {":thinking:", "🤔"}, {":thumbsup:", "👍"},
            {":thumbsdown:", "👎"}, {":clap:", "👏"}, {":fire:", "🔥"},
            {":star:", "⭐"}, {":ok:", "👌"}, {":pray:", "🙏"}
        };

        // This is plain substring replacement, so a code inside a word or a URL is replaced as
        // well. None of the replacements contain colons, so no replacement can form a new code and
        // the array order does not affect the result.
        for (String[] emoji : emojis) {
            html = html.replace(emoji[0], emoji[1]);
        }

        return html;
    }

    /**
     * 处理表情图片
     */
    private String processEmojiImages(String html) {
        // 将gif/png/jpg/jpeg图片链接替换为20px大小的img标签
        return html.replaceAll("(?<![\"'=])(https?://[^\\s]+\\.(?:gif|png|jpg|jpeg))",
                              "<img src=\"$1\" style=\"width:20px;height:20px;vertical-align:middle;\" />");
    }

    /**
     * 处理链接，转换为可点击的HTML链接
     * 包括 http:// 和 https:// 链接，以及 www. 开头的链接
     */
    private String processLinks(String html) {
        // 处理以 http:// 或 https:// 开头的链接
        html = html.replaceAll("(https?://[\\w\\-._~:/?#\\[\\]@!$&'()*+,;=%]+)\"?",
                               "<a href=\"$1\" style=\"color:#007AFF;text-decoration:none;\">$1</a>");

        // 处理以 www. 开头但没有协议的链接
        html = html.replaceAll("(?<!://)(www\\.[\\w\\-._~:/?#\\[\\]@!$&'()*+,;=%]+)\"?",
                               "<a href=\"http://$1\" style=\"color:#007AFF;text-decoration:none;\">$1</a>");

        return html;
    }

    /**
     * 处理@mention，将@后面的用户名转换为蓝色加粗的HTML标签
     */
    private String processMentions(String html) {
        // 匹配 @ 后面跟着的用户名（中文、英文、数字、下划线）
        return html.replaceAll("@([\\w\\u4e00-\\u9fa5]+)(?![^<>]*>)",
                              "<font color=\"#007AFF\" style=\"font-weight:bold;\">@$1</font>");
    }

    /**
     * 设置链接点击事件
     */
    private void setupLinkClickHandler(@NonNull TextView textView, @NonNull Spanned spanned) {
        // 获取所有URLSpan
        int length = spanned.length();
        // For every URLSpan, a ClickableSpan with the same range and flags is laid over it, so a
        // tap calls openUrl with that span's URL. Spans are added only when the Spanned is also
        // Spannable; otherwise the loop changes nothing.
        for (URLSpan urlSpan : spanned.getSpans(0, length, URLSpan.class)) {
            int start = spanned.getSpanStart(urlSpan);
            int end = spanned.getSpanEnd(urlSpan);
            int flags = spanned.getSpanFlags(urlSpan);

            // 创建可点击的Span
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    // The URL is read from the captured URLSpan at tap time, not when the span is
                    // created.
                    String url = urlSpan.getURL();
                    openUrl(url);
                }
            };

            // 在URLSpan的位置添加可点击的Span
            if (spanned instanceof Spannable) {
                ((Spannable) spanned).setSpan(clickableSpan, start, end, flags);
            }
        }
    }

    /**
     * 打开URL
     */
    private void openUrl(String url) {
        // The ACTION_VIEW intent carries FLAG_ACTIVITY_NEW_TASK so it can start from the adapter's
        // context even when that context is not an Activity. Any failure, such as no app handling
        // the URI, is silently swallowed.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            // 无法打开时忽略
        }
    }
}
