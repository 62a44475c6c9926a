/*
 * Shows friend requests in two tabs, received (tab 0) and sent (tab 1), loads them page by page
 * from the server, and lets the user open a profile, start a chat, or accept or reject a received
 * request. onCreate builds the views, creates the API service, wires the listeners and then
 * fetches page 1. Scrolling to the bottom calls loadMore, which advances currentPage and fetches
 * again. The paging fields and loadGeneration are shared by the tab listener, the load callbacks
 * and handleApply. A tab switch bumps loadGeneration so that replies to the old tab's requests are
 * ignored, and a handled request reloads from page 1 and sets RESULT_REFRESH_CONTACTS as the
 * activity result.
 */
package com.android.qwx.qxim.ui.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.qwx.qxim.data.model.FriendApply;
import com.android.qwx.qxim.databinding.ActivityFriendApplyBinding;
import com.android.qwx.qxim.network.ApiClient;
import com.android.qwx.qxim.network.ApiService;
import com.android.qwx.qxim.ui.chat.ChatActivity;
import com.android.qwx.qxim.ui.contacts.adapter.FriendApplyAdapter;
import com.android.qwx.qxim.utils.FriendApplyManager;
import com.android.qwx.qxim.utils.UiToast;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FriendApplyActivity extends AppCompatActivity {
    /**
     * Result code set after a request is accepted or rejected, so the screen that started this one
     * can tell that its contacts need refreshing.
     */
    public static final int RESULT_REFRESH_CONTACTS = 100;

    private ActivityFriendApplyBinding binding;

    private ApiService apiService;
    /**
     * Cleared and refilled in place rather than replaced, and each fill is followed by
     * notifyDataSetChanged on the adapter built from it.
     */
    private List<FriendApply> applyList;
    private FriendApplyAdapter adapter;

    // 分页变量
    private int currentPage = 1;
    /**
     * Taken from the server's count field; hasMoreData and loadMore compare the list size against
     * it. For example, with a count of 23 and a page size of 10, the list holds 23 rows after page
     * 3, so no further page is requested.
     */
    private int totalCount = 0;
    private static final int PAGE_SIZE = 10;
    /**
     * Set when a page request starts and cleared only by that request's callback or by a tab
     * switch.
     */
    private boolean isLoading = false;
    private boolean hasMoreData = true;
    /**
     * Each request captures this value when it starts, and its callbacks do nothing if it has
     * changed since, which discards replies meant for the previously selected tab.
     */
    private int loadGeneration = 0;

    /**
     * Also sent as the request type, and it chooses which user info convertToFriendApply reads.
     */
    private int currentTab = 0; // 0: 接收申请，1: 发送申请，默认为0

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityFriendApplyBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // 初始化视图
        initViews();

        // 初始化API服务
        apiService = ApiClient.createService(ApiService.class);

        // 设置事件监听
        setupListeners();

        // 加载好友申请数据
        loadFriendApplies();
    }

    private void initViews() {
        setTitle("好友申请");

        // 设置TabLayout
        binding.tabLayout.addTab(binding.tabLayout.newTab().setText("接收申请"));
        binding.tabLayout.addTab(binding.tabLayout.newTab().setText("发送申请"));

        // 初始化数据
        applyList = new ArrayList<>();
        // currentTab is still 0 here, so the adapter starts in received mode; later switches reach
        // it through updateTabStatus.
        adapter = new FriendApplyAdapter(applyList, currentTab == 0, new FriendApplyAdapter.FriendApplyListener() {
            @Override
            public void onUserClick(FriendApply apply) {
                openUserDetails(apply);
            }

            @Override
            public void onSendMessage(FriendApply apply) {
                sendMessage(apply);
            }

            @Override
            public void onHandleApply(FriendApply apply) {
                if (currentTab == 0) { // 只有接收申请才能处理
                    showHandleApplyDialog(apply);
                }
            }
        });

        binding.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        binding.recyclerView.setAdapter(adapter);
        // canScrollVertically(1) is false once the last row is fully shown, and this can fire many
        // times in a row, so loadMore's own checks are what prevent duplicate page requests.
        binding.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // 滑到列表底部时加载下一页
                if (!recyclerView.canScrollVertically(1)) loadMore();
            }
        });

        // 显示加载状态
        binding.progressBar.setVisibility(View.VISIBLE);
        // The spinner shows until the first page's reply hides it.
        binding.recyclerView.setVisibility(View.GONE);
        binding.emptyView.setVisibility(View.GONE);
    }

    private void setupListeners() {
        if (binding.ivBack != null) {
            binding.ivBack.setOnClickListener(v -> onBackPressed());
        }

        // Tab切换监听
        binding.tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                currentTab = tab.getPosition();
                // Bumping the generation makes the in-flight request's callback return early, and
                // that callback then never clears isLoading. So it is cleared here, or the new
                // tab's load would be dropped by the isLoading guard.
                loadGeneration++;
                isLoading = false;
                currentPage = 1;
                hasMoreData = true;
                applyList.clear();

                // 更新适配器，显示不同的Tab类型
                adapter.updateTabStatus(currentTab == 0); // true表示接收申请，false表示发送申请

                // 重新加载数据
                loadFriendApplies();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // 添加好友按钮
        binding.btnSearchFriend.setOnClickListener(v -> {
            startActivity(new Intent(this, SearchUserActivity.class));
        });
    }

    /**
     * 加载好友申请数据
     */
    private void loadFriendApplies() {
        // Only one page request is handled at a time. A call made while one is in flight is dropped,
        // not queued.
        if (isLoading)
            return;

        isLoading = true;

        // 显示加载状态
        if (currentPage == 1) {
            // Only the first page swaps the whole screen to the spinner; later pages load while
            // the current rows stay visible.
            binding.progressBar.setVisibility(View.VISIBLE);
            binding.recyclerView.setVisibility(View.GONE);
            binding.emptyView.setVisibility(View.GONE);
        }

        // The tab index doubles as the request type: 0 for received requests, 1 for sent ones.
        ApiService.FriendApplyRequest request = new ApiService.FriendApplyRequest(currentPage, PAGE_SIZE, currentTab);
        final int generation = loadGeneration;

        // 调用API
        apiService.getFriendApplies(request).enqueue(new Callback<ApiService.ApiResponse<List<ApiService.FriendApplyItem>>>() {
            @Override
            public void onResponse(Call<ApiService.ApiResponse<List<ApiService.FriendApplyItem>>> call,
                                   Response<ApiService.ApiResponse<List<ApiService.FriendApplyItem>>> response) {
                // A stale reply leaves every field alone, because the tab listener has already
                // reset the paging state for the new tab.
                if (generation != loadGeneration) return;
                isLoading = false;
                binding.progressBar.setVisibility(View.GONE);

                // Success needs an HTTP success status, a parsed body and an application code of
                // 0. Any other case, including an HTTP error where Retrofit gives no body, goes to
                // the else branch.
                if (response.isSuccessful() && response.body() != null && response.body().code == 0) {
                    List<ApiService.FriendApplyItem> body = response.body().data;
                    totalCount = response.body().count;

                    // Page 1 replaces the rows, which also covers the reload after handleApply,
                    // when the list still holds the old rows.
                    if (currentPage == 1) {
                        applyList.clear();
                    }

                    // 转换数据
                    for (ApiService.FriendApplyItem item : body) {
                        FriendApply apply = convertToFriendApply(item);
                        applyList.add(apply);
                    }

                    // 判断是否还有更多数据
                    hasMoreData = applyList.size() < totalCount;

                    adapter.notifyDataSetChanged();
                    updateUI();

                } else {
                    // 获取失败
                    String errorMsg = response.body() != null ? response.body().msg : "加载失败";
                    // The server's msg is shown when a body exists; otherwise the generic text is
                    // used.
                    UiToast.showShort(FriendApplyActivity.this, errorMsg);
                    // Undoes loadMore's increment so the next scroll to the bottom asks for the
                    // same page again, and keeps the rows already shown. Only a failed first page
                    // replaces the list with the retry message.
                    if (currentPage > 1) currentPage--;
                    else showEmptyView("加载失败，请重试");
                }
            }

            @Override
            public void onFailure(Call<ApiService.ApiResponse<List<ApiService.FriendApplyItem>>> call, Throwable t) {
                if (generation != loadGeneration) return;
                isLoading = false;
                binding.progressBar.setVisibility(View.GONE);
                // Same rollback as a failed response: later pages keep the list and toast, while
                // the first page shows the error in the empty view.
                if (currentPage > 1) {
                    currentPage--;
                    UiToast.showShort(FriendApplyActivity.this, "网络错误，请检查网络连接");
                } else {
                    showEmptyView("网络错误，请检查网络连接");
                }
            }
        });
    }

    /**
     * 转换数据模型
     */
    private FriendApply convertToFriendApply(ApiService.FriendApplyItem item) {
        // Reads currentTab when the reply arrives. Stale replies are discarded before conversion,
        // so this is the tab the request was made for.
        FriendApply apply = new FriendApply();
        apply.setFriendId(item.friend_id);
        apply.setStatus(item.status);
        apply.setRemark(item.remark);
        apply.setCreateTime(item.createTime);

        // On the received tab the other party is the creator (create_user_info); on the sent tab
        // it is the target (user_id_info). If that info is null, the user fields keep whatever
        // FriendApply has by default.
        if (currentTab == 0) {
            // 接收方查看，显示发送者信息
            if (item.create_user_info != null) {
                apply.setUserId(String.valueOf(item.create_user_info.user_id));
                apply.setRealName(item.create_user_info.realname);
                apply.setAvatar(item.create_user_info.avatar);
                apply.setAccount(item.create_user_info.account);
            }
        } else {
            // 发送方查看，显示接收者信息
            if (item.user_id_info != null) {
                apply.setUserId(String.valueOf(item.user_id_info.user_id));
                apply.setRealName(item.user_id_info.realname);
                apply.setAvatar(item.user_id_info.avatar);
                apply.setAccount(item.user_id_info.account);
            }
        }

        return apply;
    }

    /**
     * 更新UI显示
     */
    private void updateUI() {
        // An empty result shows the no-requests text rather than an empty list.
        if (applyList.isEmpty()) {
            showEmptyView("暂无好友申请");
        } else {
            binding.recyclerView.setVisibility(View.VISIBLE);
            binding.emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * 显示空视图
     */
    private void showEmptyView(String message) {
        binding.recyclerView.setVisibility(View.GONE);
        binding.emptyView.setVisibility(View.VISIBLE);
        binding.tvEmpty.setText(message);
    }

    /**
     * 打开用户详情
     */
    private void openUserDetails(FriendApply apply) {
        Intent intent = new Intent(this, UserDetailActivity.class);
        intent.putExtra("user_id", apply.getUserId());
        startActivity(intent);
    }

    /**
     * 发送消息
     */
    private void sendMessage(FriendApply apply) {
        // Guards the chat screen against a row whose user info was missing in the reply.
        if (apply.getUserId() == null || apply.getUserId().isEmpty()) {
            UiToast.showShort(this, "用户ID为空");
            return;
        }

        // 跳转到聊天页面
        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra("chat_id", apply.getUserId());
        // Falls back to a fixed display name when the reply carried no real name.
        intent.putExtra("chat_name", apply.getRealName() != null ? apply.getRealName() : "用户");
        intent.putExtra("contact_avatar", apply.getAvatar());
        intent.putExtra("is_group", false);
        startActivity(intent);
        // Finishing removes this screen, so leaving the chat does not come back here.
        finish();
    }

    /**
     * 显示处理申请对话框
     */
    private void showHandleApplyDialog(FriendApply apply) {
        // Reject sends status 0 and accept sends status 1; closing the dialog any other way sends
        // nothing.
        new AlertDialog.Builder(this)
                .setTitle("处理好友申请")
                .setMessage("是否同意 " + apply.getRealName() + " 的好友申请？")
                .setNegativeButton("拒绝", (dialog, which) -> {
                    handleApply(apply, 0);
                })
                .setPositiveButton("同意", (dialog, which) -> {
                    handleApply(apply, 1);
                })
                .show();
    }

    /**
     * 处理好友申请
     */
    private void handleApply(FriendApply apply, int status) {
        // Accepting and rejecting use the same endpoint and differ only in the status value.
        ApiService.AcceptApplyRequest request = new ApiService.AcceptApplyRequest(apply.getFriendId(), status);

        apiService.acceptFriendApply(request).enqueue(new Callback<ApiService.ApiResponse<Void>>() {
            @Override
            public void onResponse(Call<ApiService.ApiResponse<Void>> call,
                                   Response<ApiService.ApiResponse<Void>> response) {
                if (response.isSuccessful() && response.body() != null && response.body().code == 0) {
                    String msg = status == 1 ? "已同意好友申请" : "已拒绝好友申请";
                    UiToast.showShort(FriendApplyActivity.this, msg);

                    // 通知申请已处理
                    FriendApplyManager.onApplyProcessed();

                    // 重新加载数据
                    currentPage = 1;
                    // Resetting to page 1 makes the reload replace the list with fresh rows. The
                    // result code is set only on this success path.
                    loadFriendApplies();

                    // 返回时通知刷新联系人
                    setResult(RESULT_REFRESH_CONTACTS);
                } else {
                    String errorMsg = response.body() != null ? response.body().msg : "操作失败";
                    UiToast.showShort(FriendApplyActivity.this, errorMsg);
                }
            }

            @Override
            public void onFailure(Call<ApiService.ApiResponse<Void>> call, Throwable t) {
                UiToast.showShort(FriendApplyActivity.this, "网络错误，请重试");
            }
        });
    }

    /**
     * 加载更多数据
     */
    public void loadMore() {
        // Advances the page only when no request is running and the list is still shorter than the
        // server total. A failed load later undoes this increment.
        if (!isLoading && hasMoreData && applyList.size() < totalCount) {
            currentPage++;
            loadFriendApplies();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves exactly like the back key.
        onBackPressed();
        return true;
    }
}
