/*
 * Shows the user's conversation list. It fetches chat items from ApiService.getChats and maps each
 * one to a Chat. It sorts pinned chats first and newer chats first, then keeps them in chatList.
 * filterAndShow copies the part of that list that matches the selected tab into the adapter.
 * Broadcasts either patch chatList in place or schedule a fresh fetch through a main-looper
 * handler, and every patch ends with updateTabsTitle and filterAndShow. An admin announcement bar
 * stays hidden once dismissed, using a shared-preferences flag keyed by the notice's create time.
 * onViewCreated must run initViews before any load, because the network callbacks write into
 * chatList and the adapter that initViews creates.
 */
package com.android.qwx.qxim.ui.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.qwx.qxim.R;
import com.android.qwx.qxim.data.model.AnnouncementInfo;
import com.android.qwx.qxim.data.model.Chat;
import com.android.qwx.qxim.databinding.FragmentChatListBinding;
import com.android.qwx.qxim.network.ApiClient;
import com.android.qwx.qxim.network.ApiService;
import com.android.qwx.qxim.ui.chat.adapter.ChatListAdapter;
import com.android.qwx.qxim.ui.contacts.SearchUserActivity;
import com.android.qwx.qxim.ui.contacts.UserSelectionActivity;
import com.android.qwx.qxim.utils.BroadcastReceiverHelper;
import com.android.qwx.qxim.utils.QrHelper;
import com.android.qwx.qxim.utils.UiToast;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChatListFragment extends Fragment {

    private static final String TAG = "ChatListFragment";

    /**
     * Set in onCreateView and cleared in onDestroyView, so asynchronous callbacks null-check it
     * before touching views.
     */
    private FragmentChatListBinding binding;
    /**
     * Built over chatList, but it is then fed separately filtered lists through updateData.
     */
    private ChatListAdapter adapter;
    /**
     * Master list of every conversation, sorted pinned-first then newest-first. It is refilled
     * with clear/addAll rather than reassigned, so the reference held since initViews stays valid.
     */
    private List<Chat> chatList;
    /**
     * Assigned in onViewCreated before the first load; refreshChatList and loadAnnouncement return
     * early while it is null.
     */
    private ApiService apiService;
    // 当前活动的 Tab：0 所有，1 未读，2 @我
    private int activeTab = 0;
    // 防止重复添加间距装饰
    private boolean spacingDecorationAdded = false;
    /**
     * Registered once per view and unregistered and nulled in onDestroyView.
     */
    private BroadcastReceiver messageReceiver;
    
    // 公告相关字段
    private AnnouncementInfo announcementInfo;
    /**
     * Becomes true only after a non-blank notice that the user has not dismissed is loaded;
     * closeAnnouncement sets it back to false.
     */
    private boolean showAnnouncement = false;

    /**
     * Bound to the main looper, so delayed refreshes run on the UI thread where chatList and the
     * views are touched.
     */
    private android.os.Handler refreshDelayHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * At most one delayed refresh is pending at a time: each new one removes the previous one, and
     * onDestroyView cancels whatever is left.
     */
    private Runnable pendingRefreshRunnable;

    /**
     * Request code matched in onRequestPermissionsResult to start the camera scanner after
     * permission is granted.
     */
    private static final int REQUEST_CAMERA_SCAN = 3001;
    private static final int REQUEST_PICK_QR_IMAGE = 3003;

    private static final int EXPECTED_LIST_TOP_PADDING_DP = 4;
    /**
     * -1 means no baseline recorded yet. onDestroyView does not reset these two fields, so the
     * padding of the first view created becomes the baseline for later recreated views of the same
     * fragment.
     */
    private int expectedRvPaddingTopPx = -1;
    private int expectedRvPaddingBottomPx = -1;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                           @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned root to the
        // container itself.
        binding = FragmentChatListBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 默认隐藏公告条，待公告存在时再显示
        if (binding != null && binding.announcementBar != null) {
            binding.announcementBar.getRoot().setVisibility(View.GONE);
        }

        // initViews must come first: it creates chatList and the adapter that loadChatList's
        // callback fills.
        initViews();
        apiService = ApiClient.createService(ApiService.class);
        // The chat list and the announcement load as two independent asynchronous requests; either
        // may finish first.
        loadChatList();
        loadAnnouncement(); // 加载公告
        // Listener setup and broadcast registration follow the initial load, so a refresh
        // broadcast can arrive while the first request is still in flight.
        setupListeners();

        // 注册消息接收器
        registerMessageReceiver();
    }

    @Override
    public void onResume() {
        // Each return to the page checks that the list's top and bottom padding still match the
        // recorded baseline.
        super.onResume();
        // 进入页面时恢复预期的列表 padding
        ensureRecyclerViewPadding();
    }

    /**
     * Creates the list, its adapter and item spacing, the header buttons and the three filter
     * tabs. Runs once per view creation; the spacing flag stops the decoration from stacking on
     * the same RecyclerView.
     */
    private void initViews() {
        // 初始化数据
        chatList = new ArrayList<>();
        // The click passes the Chat's id, name, group flag and online flag to ChatActivity. The
        // auto_mark_read_on_open string is also a refresh reason that the receiver below delays by
        // 2.5 s.
        adapter = new ChatListAdapter(chatList, chat -> {
            // 点击聊天项
            Intent intent = new Intent(getActivity(), ChatActivity.class);
            intent.putExtra("chat_id", chat.getChatId());
            intent.putExtra("chat_name", chat.getChatName());
            intent.putExtra("is_group", chat.isGroup());
            intent.putExtra("is_online", chat.isOnline()); // 传递在线状态
            // 用户点击会话视为已读，标记进入聊天页后自动处理未读
            intent.putExtra("auto_mark_read_on_open", true);
            startActivity(intent);
        });

        binding.recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        binding.recyclerView.setVisibility(View.VISIBLE); // 确保RecyclerView显示
        binding.recyclerView.setAdapter(adapter);
        // 不裁剪 padding 区域，内容可滚动到 padding 内
        binding.recyclerView.setClipToPadding(false);
        // 关闭默认的条目动画
        binding.recyclerView.setItemAnimator(null);

        // 记录初始 padding，作为校验基线
        if (expectedRvPaddingTopPx < 0) {
            // Padding is read here, before ensureRecyclerViewPadding ever changes it, so the
            // layout's own values become the reference.
            expectedRvPaddingTopPx = binding.recyclerView.getPaddingTop();
        }
        if (expectedRvPaddingBottomPx < 0) {
            expectedRvPaddingBottomPx = binding.recyclerView.getPaddingBottom();
        }

        // 为聊天列表添加间距，只添加一次
        if (!spacingDecorationAdded) {
            // Converts 8dp to pixels. At density 2.75 this gives 22px: the first item gets 22 on
            // top, every other item gets 11 on top, and every item gets 11 below. Adjacent items
            // are therefore separated by 11 + 11 = 22px, the same as the first item's top gap.
            final int spacePx = (int)(8 * getResources().getDisplayMetrics().density);
            binding.recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    // A view with no adapter position reports -1, so it gets the half-size top gap
                    // like any non-first item.
                    int position = parent.getChildAdapterPosition(view);
                    // 第一项顶部为完整间距，其余项顶部为一半间距
                    if (position == 0) {
                        outRect.top = spacePx;
                    } else {
                        outRect.top = spacePx / 2;
                    }
                    outRect.bottom = spacePx / 2;
                    // 移除水平方向间距，让聊天列表填满整个页面
                    outRect.left = 0;
                    outRect.right = 0;
                }
            });
            // onDestroyView clears this flag, so a recreated RecyclerView receives its own
            // decoration.
            spacingDecorationAdded = true;
        }

        // 初始化右上角 加 / 搜索 按钮
        ImageView ivPlus = binding.getRoot().findViewById(R.id.iv_plus);
        ImageView ivSearch = binding.getRoot().findViewById(R.id.iv_search);
        if (ivPlus != null) {
            ivPlus.setOnClickListener(v -> showMorePopup(v));
        }
        if (ivSearch != null) {
            ivSearch.setOnClickListener(v -> {
                try {
                    Intent i = new Intent(getActivity(), SearchActivity.class);
                    // search_type 1 is the only mode this screen requests from SearchActivity.
                    i.putExtra("search_type", 1);
                    startActivity(i);
                } catch (Exception e) {
                    UiToast.showShort(getContext(), "打开搜索页面失败");
                }
            });
        }

        // 初始化 TabLayout 并监听切换
        binding.tabLayout.addTab(binding.tabLayout.newTab().setText("所有"));
        binding.tabLayout.addTab(binding.tabLayout.newTab().setText("未读"));
        binding.tabLayout.addTab(binding.tabLayout.newTab().setText("@我"));
        binding.tabLayout.addOnTabSelectedListener(new com.google.android.material.tabs.TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(com.google.android.material.tabs.TabLayout.Tab tab) {
                // Switching tabs only re-filters the chatList already loaded; no request is made.
                activeTab = tab.getPosition();
                filterAndShow();
            }
            @Override
            public void onTabUnselected(com.google.android.material.tabs.TabLayout.Tab tab) {}
            @Override
            public void onTabReselected(com.google.android.material.tabs.TabLayout.Tab tab) {}
        });
    }

    /**
     * Restores the baseline top and bottom padding and keeps the current left and right padding.
     * Nothing is touched when both values already match, so repeated resumes cost nothing.
     */
    private void ensureRecyclerViewPadding() {
        if (binding == null || binding.recyclerView == null || getContext() == null) return;
        // 若尚未记录期望值，则记录当前值
        if (expectedRvPaddingTopPx < 0) {
            expectedRvPaddingTopPx = binding.recyclerView.getPaddingTop();
        }
        if (expectedRvPaddingBottomPx < 0) {
            expectedRvPaddingBottomPx = binding.recyclerView.getPaddingBottom();
        }
        int currentTop = binding.recyclerView.getPaddingTop();
        int currentBottom = binding.recyclerView.getPaddingBottom();
        if (currentTop != expectedRvPaddingTopPx || currentBottom != expectedRvPaddingBottomPx) {
            binding.recyclerView.setPadding(
                    binding.recyclerView.getPaddingLeft(),
                    expectedRvPaddingTopPx,
                    binding.recyclerView.getPaddingRight(),
                    expectedRvPaddingBottomPx);
            // 下一帧重新布局并刷新 ItemDecoration
            binding.recyclerView.post(() -> {
                try {
                    binding.recyclerView.requestLayout();
                    binding.recyclerView.invalidateItemDecorations();
                } catch (Exception ignored) {}
            });
        }
    }

    /**
     * Inflates a new menu each time it opens. The PopupWindow is focusable (last constructor
     * argument true), so it takes touches until dismissed.
     */
    private void showMorePopup(View anchor) {
        View content = LayoutInflater.from(getContext()).inflate(R.layout.popup_chat_list_more, null, false);
        PopupWindow pop = new PopupWindow(content,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        pop.setOutsideTouchable(true);
        // A non-null, fully transparent background is set together with outside-touchable, so taps
        // outside the popup dismiss it without drawing anything behind the content.
        pop.setBackgroundDrawable(new ColorDrawable(0x00000000));
        pop.setClippingEnabled(true);
        pop.setElevation(8f);
        pop.setAnimationStyle(android.R.style.Animation_Dialog);

        // 计算弹窗的水平偏移与垂直间距
        int width = (int)(anchor.getWidth() * 0.6);
        int margin = (int)(16 * getResources().getDisplayMetrics().density);
        pop.showAsDropDown(anchor, -width + margin, margin);

        // Each menu item starts its action first and then dismisses the popup.
        View itemRefresh = content.findViewById(R.id.item_refresh);
        View itemAddFriend = content.findViewById(R.id.item_add_friend);
        View itemCreateGroup = content.findViewById(R.id.item_create_group);
        View itemScan = content.findViewById(R.id.item_scan);

        itemRefresh.setOnClickListener(v -> {
            refreshChatList(true);
            pop.dismiss();
        });
        itemAddFriend.setOnClickListener(v -> {
            addFriend();
            pop.dismiss();
        });
        itemCreateGroup.setOnClickListener(v -> {
            createGroupChat();
            pop.dismiss();
        });
        itemScan.setOnClickListener(v -> {
            scanQRCode();
            pop.dismiss();
        });
    }

    /**
     * Silent variant used by broadcast handlers and fallbacks: no toasts, the same replacement of
     * chatList.
     */
    private void refreshChatList() { refreshChatList(false); }

    /**
     * Re-fetches every chat and replaces chatList with the sorted result. It stops the swipe
     * spinner, and when showToast is true it reports progress and the outcome. The toast is shown
     * before the apiService check, so it appears even when no request is sent.
     */
    private void refreshChatList(boolean showToast) {
        if (showToast) UiToast.showShort(getContext(), "正在更新消息...");
        if (apiService == null) return;

        apiService.getChats().enqueue(new Callback<ApiService.ApiResponse<List<ApiService.ChatItem>>>() {
            @Override
            public void onResponse(Call<ApiService.ApiResponse<List<ApiService.ChatItem>>> call,
                                 Response<ApiService.ApiResponse<List<ApiService.ChatItem>>> response) {
                // The spinner is stopped before the result is checked, so a swipe never stays
                // spinning after a reply, whether it succeeded or not.
                if (binding != null) binding.swipeRefresh.setRefreshing(false);
                if (response.isSuccessful() && response.body() != null) {
                    // code 0 with non-null data is the only accepted reply. Any other reply leaves
                    // chatList and the adapter as they were.
                    if (response.body().code == 0 && response.body().data != null) {
                        List<ApiService.ChatItem> items = response.body().data;
                        List<Chat> chats = new ArrayList<>();
                        for (ApiService.ChatItem it : items) {
                            Log.d(TAG, "会话: " + it.displayName + " unread:" + it.unread + ", type: " + it.type + ", lastContent: " + it.lastContent + ", lastImage: " + it.lastImage + " (class: " + (it.lastImage != null ? it.lastImage.getClass().getSimpleName() : "null") + ")");
                            // is_group == 1 makes a "group" chat; every other value, including 2,
                            // makes a "single" chat.
                            Chat chat = new Chat(it.id, it.is_group == 1 ? "group" : "single", it.displayName);
                            String last = processLastMessage(it.lastContent, it.type);
                            Log.d(TAG, "last: " + last);

                            // Event previews have the fixed edit-marker text removed in both
                            // spaced and unspaced forms and are then trimmed.
                            if (it.type != null && it.type.equals("event") && last != null) {
                                Log.d(TAG, "last: " + last);
                                last = last.replace(" 重新编辑", "").replace("重新编辑", "").trim();
                            }

                            chat.setLastMessage(last != null ? last : "");
                            chat.setLastMessageTime(it.lastSendTime);
                            chat.setUnreadCount(it.unread);
                            chat.setAvatar(it.avatar);
                            chat.setPinned(it.is_top == 1);
                            // is_notice == 0 marks the chat muted; muted chats are left out of the
                            // unread tab and the unread badge.
                            chat.setMuted(it.is_notice == 0);
                            chat.setGroup(it.is_group == 1);
                            chat.setAtCount(it.is_at);
                            // 设置最后一条消息类型
                            chat.setLastMessageType(it.type);
                            // 解析后端返回的最后一条图片预览
                            String lastImgUrl = parseLastImage(it.lastImage);
                            chat.setLastMessageImage(lastImgUrl);
                            
                            // 设置在线状态（仅对单聊有效）
                            if (it.is_group == 0 && it.is_online != null) {
                                chat.setOnline(it.is_online == 1);
                            } else {
                                chat.setOnline(false); // 群聊默认不显示在线状态
                            }
                            chats.add(chat);
                        }
                        // Sorting builds a new list, so clearing chatList afterwards loses
                        // nothing.
                        chats = sortChatsByUniAppLogic(chats);
                        chatList.clear();
                        chatList.addAll(chats);
                        updateTabsTitle();
                        filterAndShow();
                        if (showToast) UiToast.showShort(getContext(), "消息更新成功");
                    } else if (showToast) {
                        UiToast.showShort(getContext(), "更新失败，请重试");
                    }
                } else if (showToast) {
                    UiToast.showShort(getContext(), "更新失败，请重试");
                }
            }

            @Override
            public void onFailure(Call<ApiService.ApiResponse<List<ApiService.ChatItem>>> call, Throwable t) {
                if (binding != null) binding.swipeRefresh.setRefreshing(false);
                if (showToast) UiToast.showShort(getContext(), "网络错误，请检查网络连接");
            }
        });
    }

    /**
     * Any failure to start the add-friend screen is shown as a toast instead of propagating.
     */
    private void addFriend() {
        try { startActivity(new Intent(getActivity(), SearchUserActivity.class)); }
        catch (Exception e) { UiToast.showShort(getContext(), "功能开发中"); }
    }

    private void createGroupChat() {
        try {
            // Opens user selection in mode type 1 with request code 1001; the result comes back
            // through onActivityResult below.
            Intent i = new Intent(getActivity(), UserSelectionActivity.class);
            i.putExtra("type", 1);
            startActivityForResult(i, 1001);
        } catch (Exception e) { UiToast.showShort(getContext(), "功能开发中"); }
    }

    // 通过 QrHelper 选择扫码方式
    private void scanQRCode() {
        // Without a context no scan options are shown.
        if (getContext() == null) return;
        QrHelper.showScanOptions(this);
    }

    // 扫码相关的结果交给 QrHelper 处理
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // QrHelper returns true when it consumed the result; other request codes fall through to
        // the default handling.
        if (QrHelper.handleActivityResult(this, requestCode, resultCode, data)) return;
        super.onActivityResult(requestCode, resultCode, data);
    }

    // 摄像头权限回调
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked, which is enough because a single camera
        // permission is requested under this code.
        if (requestCode == REQUEST_CAMERA_SCAN) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                QrHelper.startCameraScan(this);
            } else {
                if (getContext() != null) UiToast.showShort(getContext(), "需要摄像头权限才能使用扫一扫");
            }
        }
    }

    /**
     * Passes a decoded scan string to QrHelper for handling.
     */
    private void handleScanResult(String scanResult) {
        QrHelper.handleScanResult(this, scanResult);
    }

    // Load real data from backend
    private void loadChatList() {
        binding.progressBar.setVisibility(View.VISIBLE);
        binding.recyclerView.setVisibility(View.GONE); // 先隐藏RecyclerView

        apiService.getChats().enqueue(new Callback<ApiService.ApiResponse<List<ApiService.ChatItem>>>() {
            @Override
            public void onResponse(Call<ApiService.ApiResponse<List<ApiService.ChatItem>>> call,
                                 Response<ApiService.ApiResponse<List<ApiService.ChatItem>>> response) {
                // 仅在 Fragment 仍然附着时更新加载状态
                if (isAdded() && binding != null) {
                    binding.progressBar.setVisibility(View.GONE);
                    // Visibility is restored before the body is checked, so even a rejected reply
                    // removes the progress bar.
                    binding.recyclerView.setVisibility(View.VISIBLE); // 显示RecyclerView
                }

                if (response.isSuccessful() && response.body() != null) {
                    if (response.body().code == 0 && response.body().data != null) {
                        List<ApiService.ChatItem> items = response.body().data;
                        List<Chat> chats = new ArrayList<>();

                        for (ApiService.ChatItem it : items) {
                            Chat chat = new Chat(it.id, it.is_group == 1 ? "group" : "single", it.displayName);
                            String last = processLastMessage(it.lastContent, it.type);

                            // Same edit-marker cleanup for event previews as in refreshChatList.
                            if (it.type != null && it.type.equals("event") && last != null) {
                                last = last.replace(" 重新编辑", "").replace("重新编辑", "").trim();
                            }

                            chat.setLastMessage(last != null ? last : "");
                            chat.setLastMessageTime(it.lastSendTime);
                            chat.setUnreadCount(it.unread);
                            chat.setAvatar(it.avatar);
                            chat.setPinned(it.is_top == 1);
                            chat.setMuted(it.is_notice == 0); // is_notice=0 表示免打扰
                            chat.setGroup(it.is_group == 1);
                            chat.setAtCount(it.is_at);
                            // 设置最后一条消息类型
                            chat.setLastMessageType(it.type);
                            // 解析后端返回的最后一条图片预览
                            String lastImgUrl = parseLastImage(it.lastImage);
                            chat.setLastMessageImage(lastImgUrl);
                            
                            // 设置在线状态（仅对单聊有效）
                            if (it.is_group == 0 && it.is_online != null) {
                                chat.setOnline(it.is_online == 1);
                            } else {
                                chat.setOnline(false); // 群聊默认不显示在线状态
                            }
                            chats.add(chat);
                        }

                        chats = sortChatsByUniAppLogic(chats);
                        chatList.clear();
                        chatList.addAll(chats);
                        updateTabsTitle();
                        filterAndShow();
                    }
                }
            }

            @Override
            public void onFailure(Call<ApiService.ApiResponse<List<ApiService.ChatItem>>> call, Throwable t) {
                // 仅在 Fragment 仍然附着时更新加载状态
                if (isAdded() && binding != null) {
                    binding.progressBar.setVisibility(View.GONE);
                    binding.recyclerView.setVisibility(View.VISIBLE); // 显示RecyclerView
                }
            }
        });
    }

    /**
     * Splits chats into pinned and unpinned and sorts each part by lastMessageTime, newest first.
     * It returns pinned followed by unpinned. Example: pinned A(t=100), unpinned B(t=300) and
     * C(t=200) give A, B, C. Collections.sort is stable, so equal times keep their input order.
     * The result is always a new list, so callers may pass chatList itself and then clear it.
     */
    private ArrayList<Chat> sortChatsByUniAppLogic(List<Chat> in) {
        List<Chat> pinned = new ArrayList<>();
        List<Chat> normal = new ArrayList<>();
        for (Chat chat : in) {
            if (chat.isPinned()) pinned.add(chat);
            else normal.add(chat);
        }
        // Arguments are swapped (b before a) to sort descending.
        Collections.sort(pinned, (a, b) -> Long.compare(b.getLastMessageTime(), a.getLastMessageTime()));
        Collections.sort(normal, (a, b) -> Long.compare(b.getLastMessageTime(), a.getLastMessageTime()));
        ArrayList<Chat> result = new ArrayList<>();
        result.addAll(pinned);
        result.addAll(normal);
        return result;
    }

    /**
     * Turns raw last-message content into preview text. An empty input gives "". Content with an
     * img tag is classified first, whatever the type: emoji-image markup gives "[表情]" plus any
     * stripped text, and any other image gives "[图片]". Types text, event, location, contact and
     * emoji, or a null type, fall through to HTML stripping. Any other type is replaced by its
     * bracket label, for example "file" gives "[文件]".
     */
    private String processLastMessage(String lastContent, String type) {
        if (lastContent == null || lastContent.isEmpty()) return "";
        // 对 HTML/图片等复杂内容进行预处理
        String text = lastContent;

        // 图片消息（HTML 包含 <img> 标签）
        boolean containsImgTag = text.toLowerCase().contains("<img");
        if (containsImgTag) {
            // 检查是否是emoji图片（emoji-image类名）
            boolean isEmojiImage = text.toLowerCase().contains("emoji-image");
            if (isEmojiImage) {
                // emoji图片消息，去除HTML标签并返回文本内容
                String plainText = stripHtmlToPlainText(text);
                if (plainText.isEmpty()) {
                    return "[表情]";
                } else {
                    return "[表情] " + plainText;
                }
            } else {
                // 普通图片消息
                return "[图片]";
            }
        }

        // 根据消息类型进行特殊处理
        if (type != null) {
            switch (type) {
                case "text":
                case "event": // 事件消息可能包含 HTML，需要清理
                case "location":
                case "contact":
                case "emoji": // 表情消息可能包含 HTML 或 emoji
                    break;
                default:
                    return getMessageTypeText(type);

            }
        }

        // 统一清理 HTML 内容为纯文本（处理 &nbsp;、换行、连续空格等）
        return stripHtmlToPlainText(text);
    }

    /**
     * Converts HTML to one line of text. Example: "a&nbsp;&nbsp;b<br>c" comes out of HtmlCompat as
     * "a", two no-break spaces, "b", a newline and "c". Those become "a  b c", and collapsing
     * whitespace runs gives "a b c".
     */
    private String stripHtmlToPlainText(String html) {
        if (html == null || html.isEmpty()) return "";
        try {
            CharSequence cs = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY);
            String plain = cs == null ? "" : cs.toString();
            // 处理不间断空格 &nbsp; 等不可见空白
            plain = plain.replace('\u00A0', ' ');
            // 换行替换为空格
            plain = plain.replace('\n', ' ').replace('\r', ' ');
            plain = plain.trim();
            // 多个空格折叠为一个
            plain = plain.replaceAll("\\s{2,}", " ");
            return plain.trim();
        } catch (Exception e) {
            // 回退：移除所有标签并退化处理
            String text = html.replaceAll("<[^>]+>", "");
            text = text.replace('\u00A0', ' ').trim();
            return text;
        }
    }

    /**
     * lastImage arrives untyped, as a string, a JSON object or nothing. A string is returned
     * unless it is empty or one of two placeholder words, compared case-insensitively. Any other
     * value is converted back into a Gson tree, and a non-empty "url" is preferred over "src".
     * Arrays, numbers and unreadable values give null.
     */
    private String parseLastImage(Object lastImageObj) {
        if (lastImageObj == null) return null;
        // String 直接返回
        if (lastImageObj instanceof String) {
            String s = (String) lastImageObj;
            if (s == null || s.isEmpty()) return null;
            // 规避后端错误的占位字符串
            String lower = s.toLowerCase();
            if ("obj".equals(lower) || "[object object]".equals(lower)) return null;
            return s;
        }
        // 其他结构（可能是 JSON 对象/数组），尝试提取常见字段
        try {
            // Gson maps JSON objects read into an Object field as maps, so toJsonTree turns them
            // back into JsonObject. A nested object under url makes getAsString throw, and that is
            // caught as null.
            com.google.gson.JsonElement el = new Gson().toJsonTree(lastImageObj);
            if (el != null && el.isJsonObject()) {
                com.google.gson.JsonObject obj = el.getAsJsonObject();
                if (obj.has("url") && !obj.get("url").isJsonNull()) {
                    String v = obj.get("url").getAsString();
                    if (v != null && !v.isEmpty()) return v;
                }
                if (obj.has("src") && !obj.get("src").isJsonNull()) {
                    String v = obj.get("src").getAsString();
                    if (v != null && !v.isEmpty()) return v;
                }
            }
        } catch (Exception ignored) {}
        return null;
    }

    @Nullable
    private String extractFirstImageUrlFromHtml(String html) {
        if (html == null || html.isEmpty()) return null;
        try {
            // 快速检查是否包含 img 标签
            if (!html.toLowerCase().contains("<img")) return null;
            // 粗略匹配 src="..." 或 src='...'
            java.util.regex.Pattern p = java.util.regex.Pattern.compile("<img[^>]+src=['\\\"]([^'\\\"]+)['\\\"][^>]*>", java.util.regex.Pattern.CASE_INSENSITIVE);
            java.util.regex.Matcher m = p.matcher(html);
            if (m.find()) {
                String url = m.group(1);
                return (url == null || url.isEmpty()) ? null : url;
            }
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Maps a message type to its bracketed preview label; unknown types get the generic "[消息]".
     */
    private String getMessageTypeText(String type) {
        switch (type) {
            case "image": return "[图片]";
            case "video": return "[视频]";
            case "contact": return "[名片]";
            case "audio": return "[语音]";
            case "location": return "[位置]";
            case "file": return "[文件]";
            case "event": return "[事件]";
            default: return "[消息]";
        }
    }

    /**
     * The FAB and pull-to-refresh both run the refresh that shows toasts.
     */
    private void setupListeners() {
        // FAB - refresh chat list
        binding.fabNewChat.setOnClickListener(v -> refreshChatList(true));

        // Swipe Refresh
        binding.swipeRefresh.setOnRefreshListener(() -> refreshChatList(true));
    }

    private void filterAndShow() {
        // 根据 activeTab 过滤并展示
        updateTabsTitle();
        List<Chat> filtered = new ArrayList<>();
        for (Chat c : chatList) {
            if (activeTab == 1) { // 未读（忽略免打扰）
                if (c.getUnreadCount() > 0 && !c.isMuted()) filtered.add(c);
            } else if (activeTab == 2) { // @我
                int atCount = c.getAtCount();
                if (atCount > 0) filtered.add(c);
            } else { // 所有：仅显示有最后消息的会话
                if (c.getLastMessage() != null && !c.getLastMessage().isEmpty()) {
                    filtered.add(c);
                }
            }
        }
        if (adapter != null) adapter.updateData(filtered);
    }

    /**
     * Totals the badges shown on the tabs. Negative counts are clamped to 0, muted chats count
     * only towards @, and totals over 99 are shown as "99+". Example: unread counts 3 and 4 plus a
     * muted chat with 10 give "未读 7"; totals of 120 show " 99+".
     */
    private void updateTabsTitle() {
        int unreadSum = 0;
        int atSum = 0;
        for (Chat c : chatList) {
            if (!c.isMuted()) {
                unreadSum += Math.max(0, c.getUnreadCount());
            }
            atSum += Math.max(0, c.getAtCount());
        }
        
        // 更新 Tab 标题
        if (binding != null && binding.tabLayout.getTabCount() >= 3) {
            TabLayout.Tab tabAll = binding.tabLayout.getTabAt(0);
            TabLayout.Tab tabUnread = binding.tabLayout.getTabAt(1);
            TabLayout.Tab tabAt = binding.tabLayout.getTabAt(2);
            
            if (tabAll != null) tabAll.setText("所有");
            if (tabUnread != null) tabUnread.setText(unreadSum > 0 ? ("未读" + (unreadSum > 99 ? " 99+" : " " + unreadSum)) : "未读");
            if (tabAt != null) tabAt.setText(atSum > 0 ? ("@我" + (atSum > 99 ? " 99+" : " " + atSum)) : "@我");
        }
    }

    /**
     * Listens for three actions. REFRESH_CHAT_LIST schedules a refresh, immediate or delayed by
     * reason. NEW_MESSAGE patches chatList locally and usually re-fetches. USER_ONLINE_STATUS
     * flips one single chat's online flag.
     */
    private void registerMessageReceiver() {
        messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Log.d(TAG, "Broadcast received: action=" + action + ", extras=" + (intent != null ? intent.getExtras() : null));
                if ("REFRESH_CHAT_LIST".equals(action)) {
                    // 处理各种刷新请求
                    String reason = intent.getStringExtra("reason");
                    String messageType = intent.getStringExtra("messageType");
                    String fromUser = intent.getStringExtra("from_user");
                    String toUser = intent.getStringExtra("to_user");
                    Log.d(TAG, "REFRESH_CHAT_LIST received, reason=" + reason + ", messageType=" + messageType + ", from=" + fromUser + ", to=" + toUser);
                    // 检查Fragment状态和Context
                    if (!isAdded() || getActivity() == null) {
                        return;
                    }

                    // Both delayed branches share pendingRefreshRunnable, so each new request
                    // replaces the one still pending. Example: new_message at 0 ms and again at
                    // 1000 ms lead to one refresh at 2500 ms. A mark-read request arriving after a
                    // new_message one replaces it with a 2500 ms wait.
                    if ("auto_mark_read_on_open".equals(reason)) {
                        // 延迟刷新，取消之前待执行的刷新
                        if (pendingRefreshRunnable != null) {
                            refreshDelayHandler.removeCallbacks(pendingRefreshRunnable);
                        }
                        pendingRefreshRunnable = () -> {
                            // The fragment may have been detached during the delay, so attachment
                            // is checked again when the runnable fires.
                            if (!isAdded() || getActivity() == null) return;
                            Log.d(TAG, "REFRESH_CHAT_LIST (delayed) -> refreshChatList()");
                            refreshChatList();
                        };
                        refreshDelayHandler.postDelayed(pendingRefreshRunnable, 2500);
                    } else if ("new_message".equals(reason)) {
                        // 新消息：取消可能待执行的延迟刷新
                        if (pendingRefreshRunnable != null) {
                            refreshDelayHandler.removeCallbacks(pendingRefreshRunnable);
                        }
                        // 轻微去抖动，聚合短时间内的多次新消息
                        pendingRefreshRunnable = () -> {
                            if (!isAdded() || getActivity() == null) return;
                            refreshChatList();
                        };
                        refreshDelayHandler.postDelayed(pendingRefreshRunnable, 1500);
                    } else {
                        // 其他情况立即刷新一次
                        Log.d(TAG, "REFRESH_CHAT_LIST -> refreshChatList()");
                        refreshChatList();
                    }
                } else if ("NEW_MESSAGE".equals(action)) {
                    // 检查消息类型，只处理需要更新聊天列表的消息
                    String messageType = intent.getStringExtra("messageType");
                    Log.d(TAG, "NEW_MESSAGE received, messageType=" + messageType);
                    // 尝试从多种可能键取 payload（兼容不同广播方式）
                    String payload = intent.getStringExtra("payload");
                    if (payload == null) payload = intent.getStringExtra("data");
                    if (payload == null) payload = intent.getStringExtra("body");
                    if (payload == null) payload = intent.getStringExtra("message");
                    Log.d(TAG, "NEW_MESSAGE payload(raw)=" + payload);

                    // 尝试在本地补充新群并更新未读
                    String messageJson = intent.getStringExtra("message");
                    if (messageJson == null) messageJson = payload; // 若未专门提供 message 字段，退化使用 payload
                    if (messageJson != null) {
                        // Both local patches change chatList at once, before any server reply. A
                        // group inserted by the first call can then be matched by the second,
                        // which rewrites its preview and adds 1 unread when the sender is someone
                        // else.
                        tryHandleNewGroupFromGenericMessage(messageJson);
                        tryApplyLocalUnreadUpdateFromIncomingMessage(messageJson, messageType);
                    }

                    // 处理新入群事件：messageType 或 payload 中包含 addGroup
                    if ("addGroup".equals(messageType) || (payload != null && payload.contains("\"type\":\"addGroup\""))) {
                        Log.d(TAG, "Detected addGroup event via messageType/payload");
                        if (payload != null) {
                            Log.d(TAG, "handleAddGroupPayload() starting");
                            handleAddGroupPayload(payload);
                            Log.d(TAG, "handleAddGroupPayload() finished");
                        } else if (isAdded() && getActivity() != null) {
                            // 没有 payload 时退化为拉取刷新
                            Log.d(TAG, "No payload; fallback refreshChatList()");
                            refreshChatList();
                        }
                        // 无论 payload 是否为空，入群后都补一次刷新，确保列表最终一致性
                        if (isAdded() && getActivity() != null) {
                            Log.d(TAG, "Post addGroup -> refreshChatList()");
                            refreshChatList();
                        }
                        // Returning here skips the friend/group test and the generic refresh
                        // below.
                        return;
                    }

                    // 好友/入群类事件：通过 messageType 或 payload 判定，统一刷新
                    if (shouldTriggerRefreshForFriendOrGroup(messageType, payload)) {
                        Log.d(TAG, "Detected friend/group related event -> refreshChatList()");
                        if (isAdded() && getActivity() != null) {
                            refreshChatList();
                        }
                        return;
                    }

                    // 除 webrtc 外的其他消息类型都刷新聊天列表
                    if (!"webrtc".equals(messageType)) {
                        Log.d(TAG, "Non-webrtc message -> refreshChatList()");
                        // 检查Fragment状态和Context
                        if (isAdded() && getActivity() != null) {
                            refreshChatList();
                        }
                    } else {
                        Log.d(TAG, "webrtc message ignored for chat list refresh");
                    }
                } else if ("USER_ONLINE_STATUS".equals(action)) {
                    // 处理好友在线状态广播
                    String userId = intent.getStringExtra("user_id");
                    // A missing extra defaults to 0 and is treated as offline.
                    int isOnline = intent.getIntExtra("is_online", 0);
                    Log.d(TAG, "收到在线状态广播: userId=" + userId + ", isOnline=" + isOnline);
                    Log.d(TAG, "chatList size=" + (chatList != null ? chatList.size() : "null"));
                    
                    if (userId != null && isAdded() && getActivity() != null) {
                        // 在会话列表中查找对应的用户并修改在线状态
                        updateChatOnlineStatus(userId, isOnline == 1);
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("REFRESH_CHAT_LIST");
        filter.addAction("NEW_MESSAGE");
        filter.addAction("USER_ONLINE_STATUS"); // 添加在线状态广播
        try {
            if (getActivity() != null) {
                // Registration goes through BroadcastReceiverHelper, and any exception it throws
                // is swallowed.
                BroadcastReceiverHelper.registerReceiver(getActivity(), messageReceiver, filter);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Nulling the field makes later calls do nothing.
     */
    private void unregisterMessageReceiver() {
        if (messageReceiver != null) {
            try { 
                getActivity().unregisterReceiver(messageReceiver); 
            } catch (Exception ignored) {}
            messageReceiver = null;
        }
    }
    
    /**
     * 加载系统公告
     */
    private void loadAnnouncement() {
        // Fetches the current admin notice with a request left at its defaults. The bar is shown
        // only when the notice content is not blank and its dismissal flag is unset. Defaults fill
        // in a missing title, missing author (falling back to create_user_name), a priority of 0
        // or less (becomes 2) and a missing type ("system"). Failures change nothing.
        if (apiService == null) return;
        
        ApiService.GetAdminNoticeRequest request = new ApiService.GetAdminNoticeRequest();
        
        apiService.getAdminNotice(request).enqueue(new Callback<ApiService.ApiResponse<ApiService.AdminNotice>>() {
            @Override
            public void onResponse(Call<ApiService.ApiResponse<ApiService.AdminNotice>> call,
                                 Response<ApiService.ApiResponse<ApiService.AdminNotice>> response) {
                if (response.isSuccessful() && response.body() != null && response.body().code == 0 && response.body().data != null) {
                    ApiService.AdminNotice notice = response.body().data;
                    // The dismissal key depends only on create_time; for example create_time 42
                    // gives "notice_42". A notice with a different create_time is shown again even
                    // after an earlier one was dismissed.
                    String cacheKey = "notice_" + notice.create_time;
                    Context context = getContext();
                    // The reply can arrive after the fragment is detached, so it stops when no
                    // context is left.
                    if (context == null) return;
                    boolean closed = context.getSharedPreferences("announcement_cache", Context.MODE_PRIVATE)
                            .getBoolean(cacheKey, false);
                    if (!closed && notice.content != null && !notice.content.trim().isEmpty()) {
                        announcementInfo = new AnnouncementInfo(notice.id, notice.title != null ? notice.title : "系统通知", notice.content, notice.create_time);
                        announcementInfo.setAuthor(notice.author != null ? notice.author : notice.create_user_name);
                        announcementInfo.setPriority(notice.priority > 0 ? notice.priority : 2);
                        announcementInfo.setType(notice.type != null ? notice.type : "system");
                        showAnnouncement = true;
                        updateAnnouncementDisplay();
                    }
                }
            }

            @Override
            public void onFailure(Call<ApiService.ApiResponse<ApiService.AdminNotice>> call, Throwable t) {
                // ignore
            }
        });
    }

    /**
     * 更新公告显示
     */
    private void updateAnnouncementDisplay() {
        // Checks the content for blankness again and hides the bar when it is blank. Otherwise it
        // fills in title and content and sets the click and close listeners, replacing any
        // listeners set before.
        if (announcementInfo != null && showAnnouncement) {
            String rawContent = announcementInfo.getContent();
            if (rawContent == null || rawContent.trim().isEmpty()) {
                // 不显示空内容公告，直接隐藏即可
                showAnnouncement = false;
                if (binding != null && binding.announcementBar != null) {
                    binding.announcementBar.getRoot().setVisibility(View.GONE);
                }
                return;
            }
            // 显示公告条
            if (binding != null && binding.announcementBar != null) {
                binding.announcementBar.getRoot().setVisibility(View.VISIBLE);
                // 设置文本内容
                binding.announcementBar.announcementTitle.setText(announcementInfo.getTitle());
                binding.announcementBar.announcementContent.setText(announcementInfo.getContent());

                // 设置点击事件
                binding.announcementBar.getRoot().setOnClickListener(v -> openAnnouncementDetail());
                binding.announcementBar.announcementClose.setOnClickListener(v -> closeAnnouncement());
            }
        }
    }
    
    /**
     * 打开公告详情
     */
    private void openAnnouncementDetail() {
        // Opens ChatActivity on a fixed system-notice conversation instead of a detail screen.
        try {
            // 跳转到系统通知会话，在会话中展示公告
            Intent intent = new Intent(getActivity(), com.android.qwx.qxim.ui.chat.ChatActivity.class);
            // 系统通知使用固定会话ID和特殊 is_group 值（2）
            intent.putExtra("chat_id", "admin_notice");
            intent.putExtra("chat_name", "系统通知");
            // Here is_group is written as an int, whereas list-item clicks write a boolean under
            // the same key.
            intent.putExtra("is_group", 2); // 2 表示系统通知会话
            intent.putExtra("toContactId", "admin_notice");
            startActivity(intent);
        } catch (Exception e) {
            UiToast.showShort(getContext(), "打开系统通知失败");
        }
    }
    
    /**
     * 关闭公告
     */
    private void closeAnnouncement() {
        // 标记该公告版本为已关闭（不再显示）
        if (announcementInfo == null) return;
        String cacheKey = "notice_" + announcementInfo.getCreateTime();
        getContext().getSharedPreferences("announcement_cache", Context.MODE_PRIVATE)
                .edit().putBoolean(cacheKey, true).apply();

        if (binding != null && binding.announcementBar != null) {
            binding.announcementBar.getRoot().setVisibility(View.GONE);
        }
        showAnnouncement = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering first stops broadcasts from reaching the fragment between now and the next
        // view creation.
        unregisterMessageReceiver();
        binding = null;
        // Cleared so that the next initViews decorates the new RecyclerView and starts on the
        // "all" tab, matching the tabs it adds again.
        spacingDecorationAdded = false;
        activeTab = 0;
        // Cancelling the delayed refresh stops it from firing for a view that no longer exists.
        if (pendingRefreshRunnable != null) {
            refreshDelayHandler.removeCallbacks(pendingRefreshRunnable);
            pendingRefreshRunnable = null;
        }
    }
    
    /**
     * 更新单个聊天的在线状态
     */
    private void updateChatOnlineStatus(String userId, boolean isOnline) {
        if (chatList == null || adapter == null) {
            Log.w(TAG, "updateChatOnlineStatus: chatList or adapter is null");
            return;
        }
        
        Log.d(TAG, "updateChatOnlineStatus: 查找 userId=" + userId);
        
        for (int i = 0; i < chatList.size(); i++) {
            Chat chat = chatList.get(i);
            Log.d(TAG, "检查 chat: id=" + chat.getChatId() + ", isGroup=" + chat.isGroup() + ", isOnline=" + chat.isOnline());
            if (!chat.isGroup() && chat.getChatId() != null && chat.getChatId().equals(userId)) {
                // 找到对应的单聊用户，更新在线状态
                chat.setOnline(isOnline);
                Log.d(TAG, "更新在线状态成功: userId=" + userId + ", isOnline=" + isOnline + ", index=" + i);
                
                // 刷新列表以显示新的在线状态
                filterAndShow();
                return;
            }
        }
        
        Log.w(TAG, "updateChatOnlineStatus: 未找到匹配的聊天 userId=" + userId);
    }

    // 处理 addGroup 推送：解析推送数据构建会话项并合并到列表
    private void handleAddGroupPayload(String payloadJson) {
        try {
            com.google.gson.JsonObject root = new com.google.gson.JsonParser().parse(payloadJson).getAsJsonObject();
            if (root == null || !root.has("data") || root.get("data").isJsonNull()) {
                Log.w(TAG, "handleAddGroupPayload: root or data missing");
                return;
            }
            com.google.gson.JsonObject data = root.getAsJsonObject("data");
            final String groupId = (data.has("id") && !data.get("id").isJsonNull()) ? data.get("id").getAsString() : null;
            if (groupId == null || groupId.isEmpty()) {
                Log.w(TAG, "handleAddGroupPayload: chatId empty");
                return;
            }

            // 直接解析消息中的数据，构建会话项
            String displayName = (data.has("displayName") && !data.get("displayName").isJsonNull()) ? data.get("displayName").getAsString() : "";
            String avatarUrl = (data.has("avatar") && !data.get("avatar").isJsonNull()) ? data.get("avatar").getAsString() : null;
            int isGroup = (data.has("is_group") && !data.get("is_group").isJsonNull()) ? data.get("is_group").getAsInt() : 1;
            String lastContent = (data.has("lastContent") && !data.get("lastContent").isJsonNull()) ? data.get("lastContent").getAsString() : "";
            long lastSendTime = (data.has("lastSendTime") && !data.get("lastSendTime").isJsonNull()) ? data.get("lastSendTime").getAsLong() : System.currentTimeMillis();
            int isNotice = (data.has("is_notice") && !data.get("is_notice").isJsonNull()) ? data.get("is_notice").getAsInt() : 1; // 1=正常, 0=免打扰
            int isTop = (data.has("is_top") && !data.get("is_top").isJsonNull()) ? data.get("is_top").getAsInt() : 0; // 1=置顶, 0=普通

            Log.d(TAG, "Parsed addGroup: id=" + groupId + ", name=" + displayName + ", is_group=" + isGroup + ", lastSendTime=" + lastSendTime + ", is_top=" + isTop + ", is_notice=" + isNotice);

            // 构建会话项
            Chat chat = new Chat(groupId, isGroup == 1 ? "group" : "single", displayName);
            // The content is always processed as an "event" preview, whatever kind of message it
            // was.
            String processedLastContent = processLastMessage(lastContent, "event");
            if (processedLastContent != null) {
                processedLastContent = processedLastContent.replace(" 重新编辑", "").replace("重新编辑", "").trim();
            }
            chat.setLastMessage(processedLastContent != null ? processedLastContent : "");
            chat.setLastMessageTime(lastSendTime);
            chat.setUnreadCount(0); // 新加入的群聊未读数为0
            chat.setAvatar(avatarUrl);
            chat.setPinned(isTop == 1);
            chat.setMuted(isNotice == 0);
            chat.setGroup(isGroup == 1);
            chat.setAtCount(0);
            chat.setLastMessageType("event");
            chat.setLastMessageImage(null);
            chat.setOnline(false);

            // 幂等化：若已存在则覆盖更新；否则直接插入列表尾部
            boolean replaced = false;
            for (int i = 0; i < chatList.size(); i++) {
                Chat existing = chatList.get(i);
                if (existing.getChatId() != null && existing.getChatId().equals(groupId)) {
                    chatList.set(i, chat);
                    replaced = true;
                    Log.d(TAG, "Updated existing chat for group: " + groupId + " at index " + i);
                    break;
                }
            }
            if (!replaced) {
                chatList.add(chat);
                Log.d(TAG, "Inserted new chat for group: " + groupId + " at tail, size now " + chatList.size());
            }

            // 按照置顶和时间排序
            ArrayList<Chat> sorted = sortChatsByUniAppLogic(chatList);
            chatList.clear();
            chatList.addAll(sorted);
            Log.d(TAG, "Sorted chatList after addGroup, size=" + chatList.size());

            updateTabsTitle();
            filterAndShow();
        } catch (Exception e) {
            Log.e(TAG, "handleAddGroupPayload parse error", e);
            // 兜底：尝试整体刷新一次，保证最终一致
            if (isAdded() && getActivity() != null) {
                refreshChatList();
            }
        }
    }

    // 通用 message 字段中若包含 addGroup/type=group/本地会话类型为群组，则尝试补充
    private void tryHandleNewGroupFromGenericMessage(String messageJson) {
        try {
            JsonElement root = new com.google.gson.JsonParser().parse(messageJson);
            if (root == null || !root.isJsonObject()) return;
            JsonObject obj = root.getAsJsonObject();
            String type = (obj.has("type") && !obj.get("type").isJsonNull()) ? obj.get("type").getAsString() : null;
            JsonObject data = obj.has("data") && obj.get("data").isJsonObject() ? obj.getAsJsonObject("data") : null;
            if (data == null) return;

            // 若 is_group == 1 或 type 指明为群事件，尝试补充到列表（避免重复）
            int isGroup = 0;
            if (data.has("is_group") && !data.get("is_group").isJsonNull()) {
                // A non-numeric flag is ignored and stays 0.
                try { isGroup = data.get("is_group").getAsInt(); } catch (Exception ignore) {}
            } else if (data.has("isGroup") && !data.get("isGroup").isJsonNull()) {
                try { isGroup = data.get("isGroup").getAsInt(); } catch (Exception ignore) {}
            }

            String chatId = null;
            if (data.has("toContactId") && !data.get("toContactId").isJsonNull()) chatId = data.get("toContactId").getAsString();
            else if (data.has("to_contact_id") && !data.get("to_contact_id").isJsonNull()) chatId = data.get("to_contact_id").getAsString();
            else if (data.has("id") && !data.get("id").isJsonNull()) chatId = data.get("id").getAsString();

            boolean looksLikeNewGroup = (isGroup == 1 && chatId != null && !chatId.isEmpty()) ||
                    (type != null && (type.equals("addGroup") || type.equals("group") || type.equals("event")));

            if (!looksLikeNewGroup) return;

            // 若本地列表已存在该 chatId，则跳过（幂等）
            for (Chat c : chatList) {
                if (c != null && chatId != null && chatId.equals(c.getChatId())) return;
            }

            // 构造一个本地群聊项
            String displayName = null;
            if (data.has("displayName") && !data.get("displayName").isJsonNull()) displayName = data.get("displayName").getAsString();
            else if (data.has("groupName") && !data.get("groupName").isJsonNull()) displayName = data.get("groupName").getAsString();
            if (displayName == null) displayName = "群聊";

            String lastContent = null;
            if (data.has("lastContent") && !data.get("lastContent").isJsonNull()) lastContent = data.get("lastContent").getAsString();
            else if (data.has("content") && !data.get("content").isJsonNull()) lastContent = data.get("content").getAsString();

            long lastSendTime = System.currentTimeMillis();
            if (data.has("lastSendTime") && !data.get("lastSendTime").isJsonNull()) {
                try { lastSendTime = data.get("lastSendTime").getAsLong(); } catch (Exception ignore) {}
            } else if (data.has("sendTime") && !data.get("sendTime").isJsonNull()) {
                try { lastSendTime = data.get("sendTime").getAsLong(); } catch (Exception ignore) {}
            }

            String avatarUrl = (data.has("avatar") && !data.get("avatar").isJsonNull()) ? data.get("avatar").getAsString() : null;
            int isTop = 0;
            if (data.has("is_top") && !data.get("is_top").isJsonNull()) {
                try { isTop = data.get("is_top").getAsInt(); } catch (Exception ignore) {}
            }
            int isNotice = 1;
            if (data.has("is_notice") && !data.get("is_notice").isJsonNull()) {
                try { isNotice = data.get("is_notice").getAsInt(); } catch (Exception ignore) {}
            }

            Chat chat = new Chat(chatId, "group", displayName);
            String processedLastContent = processLastMessage(lastContent != null ? lastContent : "[群聊创建成功]", "event");
            if (processedLastContent != null) {
                processedLastContent = processedLastContent.replace(" 重新编辑", "").replace("重新编辑", "").trim();
            }
            chat.setLastMessage(processedLastContent != null ? processedLastContent : "");
            chat.setLastMessageTime(lastSendTime);
            chat.setUnreadCount(0); // 新加入的群聊未读数为0
            chat.setAvatar(avatarUrl);
            chat.setPinned(isTop == 1);
            chat.setMuted(isNotice == 0);
            chat.setGroup(true);
            chat.setAtCount(0);

            // 设置最后消息类型为事件类型
            chat.setLastMessageType("event");
            chat.setLastMessageImage(null);

            // 群聊默认不显示在线状态
            chat.setOnline(false);

            chatList.add(chat);

            // 按照置顶和时间排序
            ArrayList<Chat> sorted = sortChatsByUniAppLogic(chatList);
            chatList.clear();
            chatList.addAll(sorted);

            updateTabsTitle();
            filterAndShow();

            Log.d(TAG, "tryHandleNewGroupFromGenericMessage: 新群已加入列表 id=" + chatId + ", name=" + displayName);
        } catch (Exception e) {
            Log.w(TAG, "tryHandleNewGroupFromGenericMessage parse fail", e);
        }
    }

    // 判断是否应触发好友/群聊统一刷新
    private boolean shouldTriggerRefreshForFriendOrGroup(String messageType, String payload) {
        try {
            // 直接根据 messageType 命中
            if ("friendPass".equals(messageType) || "agreeFriend".equals(messageType) || "friend_accept".equals(messageType)) {
                Log.d(TAG, "shouldTriggerRefreshForFriendOrGroup: hit by messageType=" + messageType);
                return true;
            }
            if ("addGroup".equals(messageType)) {
                Log.d(TAG, "shouldTriggerRefreshForFriendOrGroup: hit addGroup by messageType");
                return true;
            }

            // 再尝试解析 payload / data 里的 type 字段
            if (payload == null || payload.isEmpty()) return false;
            // 先做简单包含判断，再兜底解析
            if (payload.contains("\"type\":\"friendPass\"") || payload.contains("\"type\":\"agreeFriend\"") || payload.contains("\"type\":\"friend_accept\"")) {
                Log.d(TAG, "shouldTriggerRefreshForFriendOrGroup: hit by payload string contains(friend)");
                return true;
            }
            if (payload.contains("\"type\":\"addGroup\"")) {
                Log.d(TAG, "shouldTriggerRefreshForFriendOrGroup: hit by payload string contains(addGroup)");
                return true;
            }

            JsonElement root = new com.google.gson.JsonParser().parse(payload);
            if (root == null || !root.isJsonObject()) return false;
            JsonObject obj = root.getAsJsonObject();
            String type = null;
            if (obj.has("type") && !obj.get("type").isJsonNull()) type = obj.get("type").getAsString();
            else if (obj.has("data") && obj.get("data").isJsonObject()) {
                JsonObject data = obj.getAsJsonObject("data");
                if (data.has("type") && !data.get("type").isJsonNull()) type = data.get("type").getAsString();
            }
            if (type != null) {
                Log.d(TAG, "shouldTriggerRefreshForFriendOrGroup: parsed type=" + type);
                return ("friendPass".equals(type) || "agreeFriend".equals(type) || "friend_accept".equals(type) || "addGroup".equals(type));
            }
        } catch (Exception ignore) {}
        return false;
    }

    // 尝试在收到 NEW_MESSAGE 时本地应用 +1 未读 和 更新最后消息
    private void tryApplyLocalUnreadUpdateFromIncomingMessage(String messageJson, String messageType) {
        try {
            if (messageJson == null || messageJson.isEmpty()) return;
            if (chatList == null || chatList.isEmpty()) return;
            if ("webrtc".equals(messageType)) return;

            com.google.gson.JsonElement root = new com.google.gson.JsonParser().parse(messageJson);
            if (root == null || !root.isJsonObject()) return;
            com.google.gson.JsonObject obj = root.getAsJsonObject();
            // 仅处理带 data 对象的消息
            if (!obj.has("data") || !obj.get("data").isJsonObject()) return;
            com.google.gson.JsonObject data = obj.getAsJsonObject("data");

            String currentUserId = getContext() != null ? com.android.qwx.qxim.data.preferences.UserPreferences.getUserId(getContext()) : null;
            String fromUser = extractString(data, "from_user", "fromUser", "from", "sender");
            String toContactId = extractString(data, "toContactId", "to_contact_id", "toContact");
            String content = extractString(data, "content", "lastContent");
            // 如果 data 中带了 type，则优先使用 data 的 type
            String dataType = extractString(data, "type");
            if (dataType != null && !dataType.isEmpty()) {
                messageType = dataType;
            }
            long sendTime = extractLong(data, System.currentTimeMillis(), "sendTime", "lastSendTime", "time");
            int isGroup = (int) extractLong(data, 0, "is_group", "isGroup");

            // 推断会话 id：单聊中自己是接收方时，以发送方作为会话 id
            String chatId = toContactId;
            if (isGroup != 1 && currentUserId != null && currentUserId.equals(toContactId)) {
                chatId = fromUser; // 对方
            }
            if (chatId == null || chatId.isEmpty()) return;

            boolean applied = false;
            for (Chat c : chatList) {
                if (c == null || c.getChatId() == null) continue;
                if (chatId.equals(c.getChatId())) {
                    // 更新最后消息预览等
                    String last = processLastMessage(content != null ? content : "", messageType);
                    c.setLastMessage(last);
                    c.setLastMessageTime(sendTime);
                    // 更新最后一条消息类型与图片预览（如有）
                    c.setLastMessageType(messageType != null ? messageType : "");
                    String imgFromHtml = extractFirstImageUrlFromHtml(content);
                    if (imgFromHtml != null && !imgFromHtml.isEmpty()) {
                        c.setLastMessageImage(imgFromHtml);
                    }

                    // 若不是自己发出的消息，未读数+1
                    if (!(currentUserId != null && currentUserId.equals(fromUser))) {
                        // A negative count is clamped to 0 before adding, so -3 becomes 1.
                        int unread = Math.max(0, c.getUnreadCount());
                        c.setUnreadCount(unread + 1);
                    }
                    applied = true;
                    break;
                }
            }

            if (applied) {
                ArrayList<Chat> sorted = sortChatsByUniAppLogic(chatList);
                chatList.clear();
                chatList.addAll(sorted);
                updateTabsTitle();
                filterAndShow();
            }
        } catch (Exception e) {
            Log.w(TAG, "tryApplyLocalUnreadUpdateFromIncomingMessage fail", e);
        }
    }

    /**
     * Returns the first key whose value is present and not null. Primitives come back as strings,
     * so 7 becomes "7". Objects give their user_id, id or account, in that order; for example
     * {"from_user":{"id":7}} gives "7". Arrays, or objects without those fields, move on to the
     * next key, and so does any exception.
     */
    private String extractString(@Nullable com.google.gson.JsonObject obj, String... keys) {
        if (obj == null || keys == null) return null;
        for (String k : keys) {
            try {
                if (obj.has(k) && !obj.get(k).isJsonNull()) {
                    com.google.gson.JsonElement el = obj.get(k);
                    // 优先原始值
                    if (el.isJsonPrimitive()) {
                        return el.getAsString();
                    }
                    // 兼容对象值（例如 from_user 是对象）
                    if (el.isJsonObject()) {
                        com.google.gson.JsonObject o = el.getAsJsonObject();
                        if (o.has("user_id") && !o.get("user_id").isJsonNull()) return o.get("user_id").getAsString();
                        if (o.has("id") && !o.get("id").isJsonNull()) return o.get("id").getAsString();
                        if (o.has("account") && !o.get("account").isJsonNull()) return o.get("account").getAsString();
                    }
                }
            } catch (Exception ignore) {}
        }
        return null;
    }

    /**
     * Returns the first key whose value parses as a long; numeric strings such as "12" are
     * accepted. Example: {"sendTime":"abc","time":5} with keys sendTime, lastSendTime, time gives
     * 5. The "abc" fails to parse, the exception is swallowed, and the next key is tried.
     */
    private long extractLong(@Nullable com.google.gson.JsonObject obj, long def, String... keys) {
        if (obj == null || keys == null) return def;
        for (String k : keys) {
            try {
                if (obj.has(k) && !obj.get(k).isJsonNull()) return obj.get(k).getAsLong();
            } catch (Exception ignore) {}
        }
        return def;
    }
}
