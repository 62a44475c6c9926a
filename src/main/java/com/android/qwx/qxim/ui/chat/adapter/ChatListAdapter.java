package com.android.qwx.qxim.ui.chat.adapter;

import android.content.Context;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.android.qwx.qxim.R;
import com.android.qwx.qxim.data.model.Chat;
import com.android.qwx.qxim.utils.HtmlImageGetter;
import com.android.qwx.qxim.utils.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Keeps a reference to the caller's list, not a copy. addChat, updateChat and removeChat therefore
 * change that list, which must be mutable.
 */
public class ChatListAdapter extends RecyclerView.Adapter<ChatListAdapter.ChatViewHolder> {

    private List<Chat> chatList;
    private OnChatItemClickListener onChatItemClickListener;
    private OnChatItemLongClickListener onChatItemLongClickListener;

    public interface OnChatItemClickListener {
        void onChatItemClick(Chat chat);
    }

    public interface OnChatItemLongClickListener {
        void onChatItemLongClick(Chat chat, View v, int position);
    }

    public ChatListAdapter(List<Chat> chatList) {
        this.chatList = chatList;
    }

    public ChatListAdapter(List<Chat> chatList, OnChatItemClickListener listener) {
        this.chatList = chatList;
        this.onChatItemClickListener = listener;
    }

    public void setOnChatItemClickListener(OnChatItemClickListener listener) {
        this.onChatItemClickListener = listener;
    }

    public void setOnChatItemLongClickListener(OnChatItemLongClickListener listener) {
        this.onChatItemLongClickListener = listener;
    }

    @Override
    public ChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_chat_list, parent, false);
        return new ChatViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ChatViewHolder holder, int position) {
        Chat chat = chatList.get(position);
        holder.bind(chat, onChatItemClickListener, onChatItemLongClickListener);
    }

    @Override
    public int getItemCount() {
        return chatList.size();
    }

    /**
     * Replaces the backing list reference and rebinds every row. updateData does the same.
     */
    public void updateChatList(List<Chat> newChatList) {
        this.chatList = newChatList;
        notifyDataSetChanged();
    }

    public void updateData(List<Chat> newChatList) {
        this.chatList = newChatList;
        notifyDataSetChanged();
    }

    public void addChat(Chat chat) {
        chatList.add(chat);
        notifyItemInserted(chatList.size() - 1);
    }

    /**
     * Matches on chatId and replaces only the first hit. If the id is not found, nothing changes.
     * Every stored chat must have a non-null id.
     */
    public void updateChat(Chat chat) {
        for (int i = 0; i < chatList.size(); i++) {
            if (chatList.get(i).getChatId().equals(chat.getChatId())) {
                chatList.set(i, chat);
                notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Removes only the first chat with this id and animates just that row.
     */
    public void removeChat(String chatId) {
        for (int i = 0; i < chatList.size(); i++) {
            if (chatList.get(i).getChatId().equals(chatId)) {
                chatList.remove(i);
                notifyItemRemoved(i);
                break;
            }
        }
    }

    static class ChatViewHolder extends RecyclerView.ViewHolder {
        private ImageView avatar;
        private ImageView onlineStatus;
        private TextView displayName;
        private ImageView lastImageView;
        private TextView lastContent;
        private TextView timeText;
        private TextView unreadCount;
        private ImageView muteIcon;

        public ChatViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.iv_avatar);
            onlineStatus = itemView.findViewById(R.id.iv_online_status);
            displayName = itemView.findViewById(R.id.tv_display_name);
            lastContent = itemView.findViewById(R.id.tv_last_content);
            timeText = itemView.findViewById(R.id.tv_time);
            unreadCount = itemView.findViewById(R.id.tv_unread_count);
            muteIcon = itemView.findViewById(R.id.iv_mute);
            lastImageView = itemView.findViewById(R.id.iv_last_image);
        }

        public void bind(Chat chat,
                         OnChatItemClickListener clickListener,
                         OnChatItemLongClickListener longClickListener) {


            Context context = itemView.getContext();

            // Holders are recycled, so every view state below is set in both branches. Otherwise
            // values from a previous row would remain.
            if (chat.isPinned()) {
                itemView.setBackgroundColor(0xFFF5F5F5);
            } else {
                itemView.setBackgroundColor(0xFFFFFFFF);
            }

            String avatarPath = chat.getAvatar();
            if (!TextUtils.isEmpty(avatarPath)) {
                ImageLoader.loadCircleImage(context, avatarPath, avatar);
            } else {
                avatar.setImageResource(R.drawable.default_avatar);
            }

            boolean showOnlineStatus = !chat.isGroup() && chat.isOnline();
            onlineStatus.setVisibility(showOnlineStatus ? View.VISIBLE : View.GONE);


            String name = chat.getChatName();
            if (TextUtils.isEmpty(name)) {
                name = "未知用户";
            }
            displayName.setText(name);

            // This view may be absent from the layout. Here it is only ever hidden.
            if (lastImageView != null) {
                lastImageView.setVisibility(View.GONE);
            }

            String messageType = chat.getLastMessageType();
            String preview = chat.getLastMessage();
            // A null type is treated as text. Text and emoji previews are rendered as HTML with
            // inline images, and the raw string is shown if parsing throws.
            if (messageType == null || "text".equals(messageType) || "emoji".equals(messageType)) {
                if (!TextUtils.isEmpty(preview)) {
                    try {
                        String normalizedHtml = normalizeChatListHtml(preview);
                        Spanned spanned = HtmlCompat.fromHtml(normalizedHtml, HtmlCompat.FROM_HTML_MODE_LEGACY, new HtmlImageGetter(lastContent), null);
                        lastContent.setText(spanned);
                    } catch (Exception e) {
                        lastContent.setText(preview);
                    }
                } else {
                    lastContent.setText("");
                }
            } else if ("image".equals(messageType)) {
                lastContent.setText("[图片]");
            } else if ("video".equals(messageType)) {
                lastContent.setText("[视频]");
            } else if ("audio".equals(messageType) || "voice".equals(messageType)) {
                lastContent.setText("[语音]");
            } else if ("file".equals(messageType)) {
                lastContent.setText("[文件]");
            } else if ("location".equals(messageType)) {
                lastContent.setText("[位置]");
            } else if ("contact".equals(messageType)) {
                lastContent.setText("[名片]");
            } else if ("event".equals(messageType)) {
                // Event previews are reduced to one line of plain text, with the edit label
                // removed. For example, "A&nbsp;joined<br>重新编辑" becomes "A joined". Empty results
                // fall back to "[事件]".
                String eventText = preview;
                if (!TextUtils.isEmpty(eventText)) {
                    try {
                        Spanned spanned = HtmlCompat.fromHtml(normalizeChatListHtml(eventText), HtmlCompat.FROM_HTML_MODE_LEGACY);
                        eventText = spanned.toString();
                    } catch (Exception ignored) {
                    }
                    if (eventText != null) {
                        eventText = eventText.replace('\u00A0', ' ').replace('\n', ' ').replace('\r', ' ');
                        eventText = eventText.replace(" 重新编辑", "").replace("重新编辑", "").trim();
                    }
                }
                if (TextUtils.isEmpty(eventText)) eventText = "[事件]";
                lastContent.setText(eventText);
            } else {
                lastContent.setText("[消息]");
            }

            long lastMessageTime = chat.getLastMessageTime();
            timeText.setText(formatChatTime(lastMessageTime));

            Log.d("news", chat.toString());

            int unreadNum = chat.getUnreadCount();
            // The badge turns red when the chat has @-mentions and is gray otherwise. Counts above
            // 99 show "99+".
            if (unreadNum > 0) {
                unreadCount.setVisibility(View.VISIBLE);
                unreadCount.setText(getUnreadCountText(unreadNum));
                if (chat.getAtCount() > 0) {
                    unreadCount.setBackgroundResource(R.drawable.bg_unread_red);
                } else {
                    unreadCount.setBackgroundResource(R.drawable.bg_unread_gray);
                }
            } else {
                unreadCount.setVisibility(View.GONE);
            }

            if (chat.isMuted()) {
                muteIcon.setVisibility(View.VISIBLE);
                muteIcon.setImageResource(R.drawable.ic_music_forbid);
            } else {
                muteIcon.setVisibility(View.GONE);
            }

            itemView.setOnClickListener(v -> {
                if (clickListener != null) {
                    clickListener.onChatItemClick(chat);
                }
            });

            itemView.setOnLongClickListener(v -> {
                if (longClickListener != null) {
                    // Returning true consumes the long press so the click listener does not also
                    // fire. The position can be RecyclerView.NO_POSITION while the row is being
                    // removed.
                    longClickListener.onChatItemLongClick(chat, v, getAdapterPosition());
                }
                return true;
            });
        }

        /**
         * Makes line breaks uniform before parsing. Literal or escaped <br> variants become
         * "<br/>", and <p> tags, literal or escaped, are dropped. Runs of 5 or more breaks are cut
         * to 4. For example, "a<p>b</p>&lt;br&gt;c" becomes "ab<br/>c".
         */
        private static String normalizeChatListHtml(String html) {
            if (html == null) return "";
            String out = html;
            out = out.replaceAll("(?i)<br\\s*/?>", "<br/>");
            out = out.replaceAll("(?i)&lt;\\s*br\\s*/?\\s*&gt;", "<br/>");
            out = out.replaceAll("(?i)&lt;\\s*p[^&]*&gt;", "");
            out = out.replaceAll("(?i)<\\s*p[^>]*>", "");
            out = out.replaceAll("(?i)</\\s*p\\s*>", "");
            // This pattern is case-sensitive and only sees "<br/>", so it relies on the rewrites
            // above running first.
            out = out.replaceAll("(<br\\/>\\s*){5,}", "<br/><br/><br/><br/>");
            return out;
        }

        private String formatLastMessageContent(Chat chat) {
            if (chat == null) {
                return "";
            }

            String lastMessage = chat.getLastMessage();
            if (TextUtils.isEmpty(lastMessage)) {
                return "";
            }

            if (chat.getAtCount() > 0) {
                return "[" + chat.getAtCount() + "条@提醒] " + lastMessage;
            }


            String content = lastMessage.replaceAll("\\[!\\w+\\]", "[表情]");
            if (content.contains("[图片]") || content.contains("image")) {
                return "[图片]";
            } else if (content.contains("[视频]") || content.contains("video")) {
                return "[视频]";
            } else if (content.contains("[文件]") || content.contains("file")) {
                return "[文件]";
            } else if (content.contains("[语音]") || content.contains("voice")) {
                return "[语音]";
            } else if (content.contains("[位置]") || content.contains("location")) {
                return "[位置]";
            } else if (content.contains("[名片]") || content.contains("contact")) {
                return "[名片]";
            } else if (content.contains("[表情]") || content.contains("emoji")) {
                return "[表情]";
            } else if (content.contains("[通话]") || content.contains("webrtc")) {
                return "[通话]";
            }

            if (content.contains("<") && content.contains(">")) {
                content = content.replaceAll("<[^>]+>", "");
            }

            return content;
        }

        /**
         * Relative buckets use floored integer division, so a 119 s difference gives "1分钟前". Times
         * in the future fall into "刚刚". From 7 days on, only month and day are shown, with no
         * year. All thresholds fit in int, the largest being 604,800,000 ms.
         */
        private String formatChatTime(long time) {
            long currentTime = System.currentTimeMillis();
            long diff = currentTime - time;

            if (diff < 60 * 1000) {
                return "刚刚";
            } else if (diff < 60 * 60 * 1000) {
                return (diff / (60 * 1000)) + "分钟前";
            } else if (diff < 24 * 60 * 60 * 1000) {
                return (diff / (60 * 60 * 1000)) + "小时前";
            } else if (diff < 7 * 24 * 60 * 60 * 1000) {
                return (diff / (24 * 60 * 60 * 1000)) + "天前";
            } else {
                SimpleDateFormat formatter = new SimpleDateFormat("MM-dd", Locale.getDefault());
                return formatter.format(new Date(time));
            }
        }

        private String getUnreadCountText(int count) {
            if (count <= 0) {
                return "";
            } else if (count > 99) {
                return "99+";
            }
            return String.valueOf(count);
        }
    }
}
