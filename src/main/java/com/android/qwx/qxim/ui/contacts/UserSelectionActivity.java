/*
 * Lets the user pick contacts from a list fetched from the server and then, depending on the
 * integer "type" extra, either creates a group through the API (type 1) or hands the chosen user
 * IDs back to the caller (types 2 to 4). onCreate reads the type, builds the views and an adapter
 * that shares the selectedUsers list, creates the service, starts the asynchronous contact load
 * and wires the complete button. Row clicks toggle entries in selectedUsers, and the button
 * validates the selection before completeSelection dispatches on type. The isSubmitting flag keeps
 * a second group-creation request from starting while one is pending.
 */
package com.android.qwx.qxim.ui.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.android.qwx.qxim.data.model.User;
import com.android.qwx.qxim.databinding.ActivityUserSelectionBinding;
import com.android.qwx.qxim.network.ApiClient;
import com.android.qwx.qxim.network.ApiService;
import com.android.qwx.qxim.ui.chat.ChatActivity;
import com.android.qwx.qxim.ui.contacts.adapter.UserSelectionAdapter;
import com.android.qwx.qxim.utils.UiToast;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserSelectionActivity extends AppCompatActivity {

    private ActivityUserSelectionBinding binding;
    private UserSelectionAdapter adapter;
    /**
     * The adapter holds this same list object, so it is refilled in place after loading rather
     * than reassigned.
     */
    private List<User> userList;
    /**
     * Shared by reference with the adapter and toggled by its click callback; entries keep the
     * order in which they were picked, which sets the order of returned IDs and of the generated
     * group name.
     */
    private List<User> selectedUsers;
    private ApiService apiService;
    private int type;
    private boolean isSubmitting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityUserSelectionBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // A missing extra defaults to 1, so the screen falls into group-creation mode unless the
        // caller says otherwise.
        type = getIntent().getIntExtra("type", 1);
        selectedUsers = new ArrayList<>();

        // initViews must run before loadUsers because the response callback writes into userList
        // and notifies the adapter; apiService is likewise assigned before it is used by
        // loadUsers.
        initViews();
        apiService = ApiClient.createService(ApiService.class);
        loadUsers();
        setupListeners();
    }

    private void initViews() {
        setTitle(getTitleByType());
        // 检查控件是否存在，避免在某些布局中不存在时出现问题
        if (binding.layoutGroupName != null) {
            // The group-name field only matters when a group is being created, so it is hidden for
            // every other type.
            binding.layoutGroupName.setVisibility(type == 1 ? View.VISIBLE : View.GONE);
        }
        if (binding.btnComplete != null && type == 1) {
            binding.btnComplete.setText("创建");
        }

        userList = new ArrayList<>();
        // Clicking a row adds the user if absent and removes it if present; both contains and
        // remove depend on how User defines equality. The full notify redraws every row so each
        // check mark matches the shared list.
        adapter = new UserSelectionAdapter(userList, selectedUsers, user -> {
            if (selectedUsers.contains(user)) {
                selectedUsers.remove(user);
            } else {
                selectedUsers.add(user);
            }
            updateSelectedCount();
            adapter.notifyDataSetChanged();
        });

        binding.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        binding.recyclerView.setAdapter(adapter);

        // The spinner stays visible and the list hidden until either loadUsers callback swaps
        // them.
        binding.progressBar.setVisibility(View.VISIBLE);
        binding.recyclerView.setVisibility(View.GONE);

        // With nothing selected yet the count is 0, so the complete button starts disabled.
        updateSelectedCount();
    }

    private String getTitleByType() {
        switch (type) {
            case 1: return "创建群聊";
            case 2: return "邀请群成员";
            case 3: return "转发";
            case 4: return "提及某人";
            default: return "选择用户";
        }
    }

    private void setupListeners() {
        binding.btnComplete.setOnClickListener(v -> {
            if (selectedUsers.isEmpty()) {
                UiToast.showShort(this, "请至少选择一个用户");
                return;
            }

            // 创建群聊时至少需要2个用户
            if (type == 1 && selectedUsers.size() < 2) {
                UiToast.showShort(this, "创建群聊至少需要选择2个用户");
                return;
            }

            // 检查群聊人数限制
            if (type == 1 && selectedUsers.size() > 50) {
                UiToast.showShort(this, "群聊人数不能超过50人");
                return;
            }

            // Types other than 1 only need a non-empty selection.
            completeSelection();
        });
    }

    private void loadUsers() {
        // 使用联系人接口，并过滤掉群组
        apiService.getContacts().enqueue(new Callback<ApiService.ApiResponse<List<ApiService.UserItem>>>() {
            @Override
            public void onResponse(Call<ApiService.ApiResponse<List<ApiService.UserItem>>> call,
                                   Response<ApiService.ApiResponse<List<ApiService.UserItem>>> response) {
                // Both success and error responses end the loading state before the body is
                // checked.
                binding.progressBar.setVisibility(View.GONE);
                binding.recyclerView.setVisibility(View.VISIBLE);

                // A reply counts as successful only if the HTTP call succeeded, the body and its
                // data exist, and the body code is 0; anything else shows the load-failure toast.
                if (response.isSuccessful() && response.body() != null && response.body().code == 0
                        && response.body().data != null) {
                    List<ApiService.UserItem> items = response.body().data;
                    List<User> newUsers = new ArrayList<>();

                    // 安全地转换UserItem为User
                    for (ApiService.UserItem item : items) {
                        // Entries flagged as groups are skipped; a null is_group is treated as an
                        // ordinary user.
                        if (item.is_group != null && item.is_group != 0) continue;

                        // user_id is preferred and id is the fallback; an entry with neither is
                        // dropped, so every User built here has a non-empty ID.
                        String userId = item.user_id;
                        if ((userId == null || userId.isEmpty()) && item.id != null) {
                            userId = item.id;
                        }
                        if (userId == null || userId.isEmpty()) continue;

                        // realname wins when non-empty; otherwise displayName is used even if it
                        // is empty, and with neither the name stays an empty string.
                        String realName = "";
                        if (item.realname != null && !item.realname.isEmpty()) {
                            realName = item.realname;
                        } else if (item.displayName != null) {
                            realName = item.displayName;
                        }

                        User user = new User(
                                userId,
                                realName,
                                item.avatar,
                                item.account
                        );

                        // friend may arrive either as an object with a status or as a plain
                        // string; only status 1 or the string "1" mark a friend, and any other
                        // shape counts as not a friend.
                        boolean isFriend = false;
                        if (item.friend != null) {
                            if (item.friend instanceof ApiService.FriendInfo) {
                                isFriend = ((ApiService.FriendInfo) item.friend).status == 1;
                            } else if (item.friend instanceof String) {
                                isFriend = "1".equals(item.friend);
                            }
                        }
                        user.setIsFriend(isFriend);

                        newUsers.add(user);
                    }
                    // The old contents are replaced rather than appended to.
                    userList.clear();
                    userList.addAll(newUsers);
                    adapter.notifyDataSetChanged();
                } else {
                    com.android.qwx.qxim.utils.UiToast.showShort(UserSelectionActivity.this, "加载联系人失败");
                }
            }

            @Override
            public void onFailure(Call<ApiService.ApiResponse<List<ApiService.UserItem>>> call, Throwable t) {
                binding.progressBar.setVisibility(View.GONE);
                binding.recyclerView.setVisibility(View.VISIBLE);
                UiToast.showShort(UserSelectionActivity.this, "网络错误，请检查网络连接");
            }
        });
    }

    private void updateSelectedCount() {
        int count = selectedUsers.size();
        binding.tvSelectedCount.setText("已选择 " + count + " 人");
        // The button is enabled only while at least one user is selected.
        binding.btnComplete.setEnabled(count > 0);
    }

    private void completeSelection() {
        // A type outside 1 to 4 matches no case, so pressing the button does nothing.
        switch (type) {
            case 1: // 创建群聊
                createGroupChat();
                break;
            case 2: // 邀请群成员
                inviteGroupMembers();
                break;
            case 3: // 转发
                forwardMessage();
                break;
            case 4: // @提及
                mentionUsers();
                break;
        }
    }

    private void createGroupChat() {
        // Drops repeat taps while a create request is still in flight.
        if (isSubmitting) return;

        // IDs that do not parse as integers are left out; if none survive, the method stops before
        // setting any submit state.
        List<Integer> userIds = getUserIdsAsIntegers();
        if (userIds.isEmpty()) {
            UiToast.showShort(this, "没有有效的用户ID");
            return;
        }

        // Set before the request is sent and cleared in both callbacks through resetSubmitState.
        isSubmitting = true;
        binding.btnComplete.setEnabled(false);
        binding.btnComplete.setText("创建中…");

        ApiService.CreateGroupRequest request = new ApiService.CreateGroupRequest();
        // 优先使用用户在群名输入框输入的名称
        String groupNameFromUI = null;
        try {
            // 直接访问绑定中的 EditText（若布局中存在）
            if (binding.etGroupName != null) {
                groupNameFromUI = binding.etGroupName.getText().toString().trim();
            }
        } catch (Exception ignored) {
        }
        // A trimmed, non-empty name typed by the user wins; otherwise a name is built from the
        // selected members.
        String groupName = (groupNameFromUI != null && !groupNameFromUI.isEmpty())
                ? groupNameFromUI
                : buildGroupName();
        request.name = groupName;               // 使用输入或自动生成的群名
        request.user_ids = userIds;             // 使用整数ID列表

        apiService.createGroup(request).enqueue(new Callback<ApiService.ApiResponse<ApiService.GroupInfo>>() {
            @Override
            public void onResponse(Call<ApiService.ApiResponse<ApiService.GroupInfo>> call,
                                   Response<ApiService.ApiResponse<ApiService.GroupInfo>> response) {
                // Reset comes first so the button is usable again whenever the activity stays open
                // after a failure.
                resetSubmitState();
                if (response.isSuccessful() && response.body() != null && response.body().code == 0) {
                    UiToast.showShort(UserSelectionActivity.this, "群聊创建成功");
                    ApiService.GroupInfo group = response.body().data;
                    // If the server reports success with no group data, the activity still
                    // finishes, but without opening a chat or setting a result.
                    if (group != null) {
                        Intent intent = new Intent(UserSelectionActivity.this, ChatActivity.class);
                        intent.putExtra("chat_id", group.id);
                        // 优先使用后端返回的名称，其次回退到客户端生成的名称
                        String displayName = (group.name != null && !group.name.trim().isEmpty()) ? group.name : groupName;
                        intent.putExtra("chat_name", displayName);
                        intent.putExtra("is_group", true);
                        startActivity(intent);

                        // The caller also learns the new group's ID through the result, alongside
                        // the chat that was just started.
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra("action", "create_group");
                        resultIntent.putExtra("group_id", group.id);
                        setResult(RESULT_OK, resultIntent);
                    }
                    finish();
                } else {
                    String errorMsg = "创建群聊失败";
                    // The server's message, when present, is appended to the generic failure text.
                    if (response.body() != null && response.body().msg != null) {
                        errorMsg += ": " + response.body().msg;
                    }
                    com.android.qwx.qxim.utils.UiToast.showShort(UserSelectionActivity.this, errorMsg);
                }
            }

            @Override
            public void onFailure(Call<ApiService.ApiResponse<ApiService.GroupInfo>> call, Throwable t) {
                resetSubmitState();
                com.android.qwx.qxim.utils.UiToast.showShort(UserSelectionActivity.this, "网络错误: " + (t.getMessage() != null ? t.getMessage() : "连接失败"));
            }
        });
    }

    private void inviteGroupMembers() {
        UiToast.showShort(this, "正在邀请群成员...");
        // Types 2 to 4 make no network call; they return an "action" key plus the string ID array
        // for the caller to act on.
        Intent resultIntent = new Intent();
        resultIntent.putExtra("action", "invite_members");
        resultIntent.putExtra("user_ids", getUserIds());
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    private void forwardMessage() {
        UiToast.showShort(this, "正在转发消息...");
        Intent resultIntent = new Intent();
        resultIntent.putExtra("action", "forward_message");
        resultIntent.putExtra("user_ids", getUserIds());
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    private void mentionUsers() {
        UiToast.showShort(this, "正在提及用户...");
        Intent resultIntent = new Intent();
        resultIntent.putExtra("action", "mention_users");
        resultIntent.putExtra("user_ids", getUserIds());
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    // 获取字符串类型的用户ID（用于其他功能）
    private String[] getUserIds() {
        // The array follows selection order, one entry per selected user.
        String[] userIds = new String[selectedUsers.size()];
        for (int i = 0; i < selectedUsers.size(); i++) {
            userIds[i] = selectedUsers.get(i).getUserId();
        }
        return userIds;
    }

    // 获取整数类型的用户ID（用于群聊创建）
    private List<Integer> getUserIdsAsIntegers() {
        // For selected IDs "12", "abc" and "7" the result is [12, 7]; the unparsable one is only
        // logged.
        List<Integer> userIds = new ArrayList<>();
        for (User user : selectedUsers) {
            if (user.getUserId() != null) {
                try {
                    userIds.add(Integer.parseInt(user.getUserId()));
                } catch (NumberFormatException e) {
                    // 忽略无法转换的ID
                    Log.w("UserSelectionActivity", "无法转换用户ID: " + user.getUserId());
                }
            }
        }
        return userIds;
    }

    /**
     * Example: selected names "Ann" and "Bob" join into "Ann、Bob", which is 7 code points and
     * under the limit, so the fixed suffix is appended to it unchanged.
     */
    private String buildGroupName() {
        if (selectedUsers.isEmpty()) return "新群聊";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < selectedUsers.size(); i++) {
            String name = selectedUsers.get(i).getRealName();
            // A member with no real name falls back to the account, and failing that to a fixed
            // prefix plus the member's 1-based position.
            if (name == null || name.isEmpty()) name = selectedUsers.get(i).getAccount() != null ? selectedUsers.get(i).getAccount() : ("成员" + (i+1));
            if (i > 0) sb.append("、");
            sb.append(name);
        }
        String rawTitle = sb.toString();
        // 按不超过 12 个“码点”截取，避免代理对被截断
        String safe = substringByCodePoint(rawTitle, 12);
        String base = (safe == null || safe.trim().isEmpty()) ? "新" : safe;
        return base + "新群聊";
    }

    // 按 Unicode 码点安全截取最多 maxCodePoints 个字符
    private String substringByCodePoint(String input, int maxCodePoints) {
        if (input == null) return "";
        if (maxCodePoints <= 0) return "";
        // Counting code points rather than chars keeps surrogate pairs whole: for a 15-code-point
        // input, offsetByCodePoints returns the char index just past the 12th code point, so the
        // cut never falls inside a pair.
        int total = input.codePointCount(0, input.length());
        if (total <= maxCodePoints) return input;
        int endIndex = input.offsetByCodePoints(0, maxCodePoints);
        return input.substring(0, endIndex);
    }

    private void resetSubmitState() {
        isSubmitting = false;
        binding.btnComplete.setEnabled(true);
        // The label goes back to the one matching the current type.
        binding.btnComplete.setText(type == 1 ? "创建" : "完成");
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's Up arrow behaves like the back button, leaving without setting a result.
        onBackPressed();
        return true;
    }
}
