/*
 * Shows the recent messages of one conversation in a list and offers actions on each message.
 * onCreate reads chat_id, chat_name and is_group from the launching intent and builds the API
 * service. It then sets up the adapter, toolbar and long-press listener, and requests up to 50
 * messages from page 1. messageList is handed to the adapter, and each change to the list is
 * followed by a notify call. A long press opens a dialog whose labels depend on the message type,
 * and the chosen label is routed by its text to a copy, forward, quote, delete or report handler.
 */
package com.android.qwx.qxim.ui.chat;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.android.qwx.qxim.R;
import com.android.qwx.qxim.data.model.Message;
import com.android.qwx.qxim.data.preferences.UserPreferences;
import com.android.qwx.qxim.databinding.ActivityChatDetailBinding;
import com.android.qwx.qxim.network.ApiClient;
import com.android.qwx.qxim.network.ApiService;
import com.android.qwx.qxim.ui.chat.adapter.MessageAdapter;
import com.android.qwx.qxim.ui.mine.ReportActivity;
import com.android.qwx.qxim.utils.UiToast;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 聊天详情页面
 */
public class ChatDetailActivity extends AppCompatActivity {

    /**
     * View binding inflated in onCreate; every view access in this class goes through it.
     */
    private ActivityChatDetailBinding binding;
    private MessageAdapter messageAdapter;
    /**
     * Backing list passed to the adapter in initViews; it must exist before setupMessageList or
     * loadChatDetails touch it.
     */
    private List<Message> messageList;
    private String chatId;
    private String chatName;
    /**
     * Only the value 1 is treated as a group elsewhere in this class; any other value acts as a
     * single chat.
     */
    private int isGroup; // 0:单聊 1:群聊
    private ApiService apiService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = ActivityChatDetailBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // 获取传递的参数
        Intent intent = getIntent();
        chatId = intent.getStringExtra("chat_id");
        chatName = intent.getStringExtra("chat_name");
        // Falls back to 0, a single chat, when the extra is absent.
        isGroup = intent.getIntExtra("is_group", 0);

        // Must be assigned before loadChatDetails runs, because that method returns early when
        // apiService is null.
        apiService = ApiClient.createService(ApiService.class);
        // The order matters: initViews creates messageAdapter, which setupMessageList and
        // loadChatDetails then use.
        initViews();
        setupToolbar();
        setupMessageList();
        loadChatDetails();
    }

    private void initViews() {
        // 初始化消息列表
        messageList = new ArrayList<>();
        String myId = UserPreferences.getUserId(this);
        // A missing or empty user id becomes "me", so the adapter always gets a non-empty id;
        // onResponse applies the same fallback so the sender comparison stays consistent.
        if (myId == null || myId.isEmpty()) {
            myId = "me";
        }
        messageAdapter = new MessageAdapter(messageList, myId);

        binding.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        binding.recyclerView.setAdapter(messageAdapter);
    }

    private void setupToolbar() {
        setSupportActionBar(binding.toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(chatName + " - 聊天详情");
        }
    }

    private void setupMessageList() {
        messageAdapter.setOnMessageLongClickListener(new MessageAdapter.OnMessageLongClickListener() {
            @Override
            public void onMessageLongClick(Message message, View view, int position) {
                showMessageOptionsMenu(message, view, position);
            }
        });
    }

    private void loadChatDetails() {
        // 加载最近消息记录
        if (apiService == null) return;

        ApiService.GetMessageListRequest req = new ApiService.GetMessageListRequest();
        // Normalizes isGroup, so any value other than 1 is sent as 0.
        req.is_group = isGroup == 1 ? 1 : 0;
        req.toContactId = chatId;
        // last_id 0 with page 1 asks for the first page, capped at 50 items.
        req.last_id = 0L;
        req.page = 1;
        req.limit = 50;

        // 先清空
        messageList.clear();
        // The list is emptied before the request, so it holds only this response's messages; if
        // the request fails, the list stays empty.
        messageAdapter.notifyDataSetChanged();

        apiService.getMessages(req).enqueue(new Callback<ApiService.ApiResponse<List<ApiService.MessageItem>>>() {
            @Override
            public void onResponse(Call<ApiService.ApiResponse<List<ApiService.MessageItem>>> call,
                                   Response<ApiService.ApiResponse<List<ApiService.MessageItem>>> response) {
                // A non-2xx status, a missing body or a non-zero code ends the callback silently;
                // only onFailure shows a toast.
                if (!response.isSuccessful() || response.body() == null || response.body().code != 0) return;
                List<ApiService.MessageItem> items = response.body().data;
                if (items == null) return;
                String myId = UserPreferences.getUserId(ChatDetailActivity.this);
                if (myId == null || myId.isEmpty()) myId = "me";

                // 从后往前遍历并逐条插入到列表头部，列表顺序与接口返回顺序一致
                for (int i = items.size() - 1; i >= 0; i--) {
                    // Trace for items [A, B, C]: i=2 inserts C giving [C], i=1 gives [B, C], i=0
                    // gives [A, B, C].
                    ApiService.MessageItem item = items.get(i);
                    if (item == null) continue;
                    // With no fromUser, fromId is "", which never equals myId because myId is
                    // never empty, so such messages are treated as received.
                    String fromId = item.fromUser != null ? String.valueOf(item.fromUser.userId) : "";
                    // 发送者是自己时，接收方为当前会话；否则接收方为自己
                    boolean isSend = String.valueOf(myId).equals(fromId);
                    String receiverId = isSend ? ChatDetailActivity.this.chatId : String.valueOf(myId);
                    // A missing type defaults to "text".
                    String type = item.type != null ? item.type : "text";
                    // 内容中包含 <img 标签的消息按文本样式显示
                    String content = item.content != null ? item.content : "";
                    // Only the exact forms "<img" and "<IMG" are matched.
                    if (content.contains("<img") || content.contains("<IMG")) {
                        type = "text";
                    }
                    // A null server id becomes an empty string.
                    Message msg = new Message(item.id != null ? item.id : "",
                            ChatDetailActivity.this.chatId,
                            fromId,
                            receiverId,
                            content,
                            type);
                    msg.setTimestamp(item.sendTime);
                    msg.setRead(item.is_read == 1);
                    // Every loaded message gets status "received", including ones this user sent.
                    msg.setStatus("received");
                    msg.setGroup(ChatDetailActivity.this.isGroup == 1);
                    if (item.fromUser != null) {
                        // A null real name becomes ""; the avatar is passed on unchanged.
                        msg.setSenderName(item.fromUser.getRealname() != null ? item.fromUser.getRealname() : "");
                        msg.setSenderAvatar(item.fromUser.getAvatar());
                    }
                    messageList.add(0, msg);
                }
                // One full refresh after all the inserts, instead of a notify call per item.
                messageAdapter.notifyDataSetChanged();
                if (!messageList.isEmpty()) {
                    // Jumps to the last item, which is the last item of the server's list.
                    binding.recyclerView.scrollToPosition(messageList.size() - 1);
                }
            }

            @Override
            public void onFailure(Call<ApiService.ApiResponse<List<ApiService.MessageItem>>> call, Throwable t) {
                UiToast.showShort(ChatDetailActivity.this, "加载消息失败");
            }
        });
    }

    // 添加示例事件消息
    private void addSampleMessages() {
        // Builds three "event" messages: a day marker, a friend-added notice and a recall notice.
        // Each gets an id prefixed by its kind plus the current millis, and they are appended to
        // the end of the list.
        Message timeMessage = new Message();
        timeMessage.setMessageId("time_" + System.currentTimeMillis());
        timeMessage.setMessageType("event");
        timeMessage.setContent("今天");
        timeMessage.setTimestamp(System.currentTimeMillis());
        messageList.add(timeMessage);

        Message systemMessage = new Message();
        systemMessage.setMessageId("system_" + System.currentTimeMillis());
        systemMessage.setMessageType("event");
        systemMessage.setContent("您已添加对方为好友，现在可以开始聊天了");
        systemMessage.setTimestamp(System.currentTimeMillis());
        messageList.add(systemMessage);

        Message undoMessage = new Message();
        undoMessage.setMessageId("undo_" + System.currentTimeMillis());
        undoMessage.setMessageType("event");
        undoMessage.setContent("您撤回了一条消息");
        undoMessage.setTimestamp(System.currentTimeMillis());
        messageList.add(undoMessage);

        // A full refresh is needed because three items were added without item-level
        // notifications.
        messageAdapter.notifyDataSetChanged();
    }

    private void showMessageOptionsMenu(Message message, View anchorView, int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("消息操作");

        // 根据消息类型显示不同的操作选项
        final String[] options;
        // Example: a "voice" message gets only quote, delete and report; a null or unknown type
        // falls to the last branch with delete and report only.
        if ("text".equals(message.getMessageType())) {
            options = new String[]{"复制", "转发", "引用", "删除", "举报"};
        } else if ("image".equals(message.getMessageType()) ||
                   "video".equals(message.getMessageType()) ||
                   "file".equals(message.getMessageType())) {
            options = new String[]{"复制链接", "转发", "引用", "删除", "举报"};
        } else if ("voice".equals(message.getMessageType())) {
            options = new String[]{"引用", "删除", "举报"};
        } else if ("location".equals(message.getMessageType()) ||
                   "contact".equals(message.getMessageType())) {
            options = new String[]{"转发", "引用", "删除", "举报"};
        } else {
            options = new String[]{"删除", "举报"};
        }

        // which is the index of the tapped row, so options[which] is the label that
        // handleMessageOption switches on.
        builder.setItems(options, (dialog, which) -> {
            handleMessageOption(options[which], message, position);
        });

        builder.setNegativeButton("取消", null);
        builder.show();
    }

    private void handleMessageOption(String option, Message message, int position) {
        // Matches on the displayed label text, so each label in showMessageOptionsMenu must equal
        // a case here exactly; a label with no case does nothing.
        switch (option) {
            case "复制":
                copyMessage(message);
                break;
            case "复制链接":
                copyMessageLink(message);
                break;
            case "转发":
                forwardMessage(message);
                break;
            case "引用":
                quoteMessage(message);
                break;
            case "删除":
                deleteMessage(message, position);
                break;
            case "举报":
                openReportForMessage(message);
                break;
        }
    }

    private void copyMessage(Message message) {
        try {
            String content = message.getContent();
            // Null or empty content copies nothing and shows no toast.
            if (content != null && !content.isEmpty()) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("消息内容", content);
                clipboard.setPrimaryClip(clip);
                UiToast.showShort(this, "已复制到剪贴板");
            }
        } catch (Exception e) {
            // Any exception from the clipboard calls is reduced to a toast.
            UiToast.showShort(this, "复制失败");
        }
    }

    private void copyMessageLink(Message message) {
        try {
            // Copies the message content prefixed with a label, not a separate URL field.
            String link = "消息链接: " + message.getContent();
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("消息链接", link);
            clipboard.setPrimaryClip(clip);
            UiToast.showShort(this, "已复制链接到剪贴板");
        } catch (Exception e) {
            UiToast.showShort(this, "复制失败");
        }
    }

    private void forwardMessage(Message message) {
        try {
            // 创建转发意图
            android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, message.getContent());
            startActivity(android.content.Intent.createChooser(intent, "转发消息"));
            // The toast appears right after the chooser is launched, not after a target is chosen.
            UiToast.showShort(this, "选择转发方式");
        } catch (Exception e) {
            UiToast.showShort(this, "转发失败");
        }
    }

    private void quoteMessage(Message message) {
        try {
            String quotedText = message.getContent();
            // Example: with no sender name the clip reads "未知用户：" followed by the content.
            String senderName = message.getSenderName() != null ? message.getSenderName() : "未知用户";
            // The separator is a full-width colon.
            String quoteContent = senderName + "：" + quotedText;

            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("引用内容", quoteContent);
            clipboard.setPrimaryClip(clip);
            UiToast.showShort(this, "已复制引用内容");
        } catch (Exception e) {
            UiToast.showShort(this, "引用失败");
        }
    }

    private void deleteMessage(Message message, int position) {
        // Removal happens only after the user confirms in a second dialog.
        new AlertDialog.Builder(this)
                .setTitle("删除消息")
                .setMessage("确定要删除这条消息吗？")
                .setPositiveButton("删除", (dialog, which) -> {
                    try {
                        // position is the index captured when the menu was opened; if removal at
                        // that index throws, the catch shows the failure toast.
                        messageList.remove(position);
                        // An item-level notify lets the list animate the removal instead of
                        // rebuilding.
                        messageAdapter.notifyItemRemoved(position);
                        UiToast.showShort(this, "消息已删除");
                    } catch (Exception e) {
                        UiToast.showShort(this, "删除失败");
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void openReportForMessage(Message message) {
        try {
            Intent reportIntent = new Intent(ChatDetailActivity.this, ReportActivity.class);
            reportIntent.putExtra("chat_id", chatId);
            reportIntent.putExtra("chat_name", chatName);
            // Besides the chat extras, sends the message id and content so the report can refer to
            // this message.
            reportIntent.putExtra("message_id", message.getMessageId());
            reportIntent.putExtra("message_preview", message.getContent());
            startActivity(reportIntent);
        } catch (Exception e) {
            UiToast.showShort(this, "无法打开举报页面");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the chat detail menu, which holds the report-chat action handled below.
        getMenuInflater().inflate(R.menu.menu_chat_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // The toolbar up arrow, enabled in setupToolbar, closes this screen.
        if (itemId == android.R.id.home) {
            finish();
            return true;
        } else if (itemId == R.id.action_report_chat) {
            // 举报聊天
            Intent reportIntent = new Intent(ChatDetailActivity.this, ReportActivity.class);
            // Reports the whole chat, so no message_id or message_preview extras are sent.
            reportIntent.putExtra("chat_name", chatName);
            reportIntent.putExtra("chat_id", chatId);
            startActivity(reportIntent);
            return true;
        }

        // Items not handled here go to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
