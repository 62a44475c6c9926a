/*
 * Shows the members of one group in a searchable list and lets the current user act on them
 * according to their role. onCreate reads the group id from the intent, wires the views, then
 * starts two independent requests: one fills allMembers and works out the user's role, the other
 * caches the group setting that decides whether a member's profile can be opened. Search text
 * narrows allMembers into filteredMembers, the list the adapter shows. Tapping a member's more
 * button opens a bottom sheet that records the member in currentMember; the confirm dialogs and
 * the role, mute, remove and transfer requests all read that field, and the first three reload the
 * list on success.
 */
package com.android.qwx.qxim.ui.chat;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.qwx.qxim.R;
import com.android.qwx.qxim.data.preferences.UserPreferences;
import com.android.qwx.qxim.network.ApiClient;
import com.android.qwx.qxim.network.ApiService;
import com.android.qwx.qxim.network.GroupMemberItem;
import com.android.qwx.qxim.ui.MainActivity;
import com.android.qwx.qxim.utils.ImageLoader;
import com.android.qwx.qxim.utils.UiToast;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 群成员列表页面
 */
public class GroupMemberListActivity extends AppCompatActivity {

    private static final String TAG = "GroupMemberList";

    // UI组件
    private Toolbar toolbar;
    private EditText searchEditText;
    private RecyclerView memberRecyclerView;

    // 数据
    private String groupId;
    private String groupName;
    /**
     * Full member list from the last successful load; it is the only source filterMembers reads
     * from, so searching never goes to the network.
     */
    private List<GroupMemberItem> allMembers = new ArrayList<>();
    /**
     * Rows currently shown. It is handed to every adapter this activity builds and is only cleared
     * and refilled in place, never reassigned, so each change is followed by notifyDataSetChanged
     * rather than a new adapter.
     */
    private List<GroupMemberItem> filteredMembers = new ArrayList<>();
    private GroupMemberListAdapter adapter;

    // 当前操作的成员（用于弹窗操作）
    private GroupMemberItem currentMember;

    // 群设置和权限
    private ApiService.GroupSetting groupSetting;
    /**
     * All three role flags start false and are set only by checkUserPermission, and only ever to
     * true; isAuth is what the adapter and canManageMember read, while isAdmin alone unlocks the
     * owner-only actions in the bottom sheet.
     */
    private boolean isAdmin = false; // 当前用户是否是群主
    private boolean isManager = false; // 当前用户是否是群管理员
    private boolean isAuth = false; // 当前用户是否有管理权限（群主或管理员）

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_member_list);

        // 获取传递的参数
        Intent intent = getIntent();
        // Either extra may be missing and come back null; loadGroupSetting then skips its request,
        // while loadGroupMembers still sends the null id.
        groupId = intent.getStringExtra("group_id");
        groupName = intent.getStringExtra("group_name");

        // 初始化UI
        initViews();
        // initViews must run first, since the toolbar, list and search setup all dereference the
        // views it looks up.
        setupToolbar();
        setupRecyclerView();
        setupSearchListener();

        // 加载成员数据
        loadGroupMembers();
        // Both requests run asynchronously and may complete in either order, so code reading
        // groupSetting must handle it still being null.
        loadGroupSetting();
    }

    /**
     * 初始化视图组件
     */
    private void initViews() {
        toolbar = findViewById(R.id.toolbar);
        searchEditText = findViewById(R.id.et_search);
        memberRecyclerView = findViewById(R.id.rv_members);
    }

    /**
     * 设置工具栏
     */
    private void setupToolbar() {
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("群成员");
        }
    }

    /**
     * 设置RecyclerView
     */
    private void setupRecyclerView() {
        // This first adapter is built while isAuth is still false, because roles are only known
        // once the member list arrives; updateAdapterWithPermission later replaces it with one
        // built from the real value.
        adapter = new GroupMemberListAdapter(this, filteredMembers, isAuth);
        adapter.setOnMemberClickListener(new GroupMemberListAdapter.OnMemberClickListener() {
            @Override
            public void onMemberClick(GroupMemberItem member) {
                // 点击成员头像，跳转到成员详细信息页面
                openMemberDetail(member);
            }

            @Override
            public void onMoreClick(GroupMemberItem member) {
                // 点击更多按钮，显示成员操作弹窗
                if (canManageMember(member)) {
                    showMemberOperationDialog(member);
                }
            }
        });

        memberRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        memberRecyclerView.setAdapter(adapter);
    }

    /**
     * 设置搜索监听器
     */
    private void setupSearchListener() {
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // 不需要实现
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit re-filters synchronously over the in-memory list.
                filterMembers(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
                // 不需要实现
            }
        });
    }

    /**
     * 加载群成员数据
     */
    private void loadGroupMembers() {
        ApiService apiService = ApiClient.createService(ApiService.class);
        ApiService.GetGroupUserListRequest request = new ApiService.GetGroupUserListRequest();
        request.group_id = groupId;
        request.page = 1;
        // Only page 1 is requested, so at most 1000 members are loaded; nothing here fetches later
        // pages.
        request.limit = 1000;

        apiService.getGroupUserList(request).enqueue(
                new Callback<ApiService.ApiResponse<List<GroupMemberItem>>>() {
                    @Override
                    public void onResponse(
                            Call<ApiService.ApiResponse<List<GroupMemberItem>>> call,
                            Response<ApiService.ApiResponse<List<GroupMemberItem>>> response) {

                        // Success requires an HTTP 2xx, a parsed body and an application code of
                        // 0; any other case, including a 200 with a non-zero code, shows the
                        // generic load-failure toast.
                        if (response.isSuccessful() && response.body() != null
                                && response.body().code == 0) {

                            allMembers.clear();
                            if (response.body().data != null) {
                                // These steps run in this order: roles are computed from the fresh
                                // list first, then the adapter is rebuilt with isAuth, and only
                                // then is filteredMembers refilled and the new adapter notified.
                                // This block also runs again after a successful role change, mute
                                // or removal.
                                allMembers.addAll(response.body().data);
                                // 检查用户权限
                                checkUserPermission();
                                // 设置adapter的权限
                                updateAdapterWithPermission();
                                // 初始化显示全部成员
                                filteredMembers.clear();
                                // The reload shows every member even if the search box still holds
                                // text; the filter is applied again only on the next edit.
                                filteredMembers.addAll(allMembers);
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            UiToast.showShort(GroupMemberListActivity.this, "加载群成员失败");
                        }
                    }

                    @Override
                    public void onFailure(
                            Call<ApiService.ApiResponse<List<GroupMemberItem>>> call,
                            Throwable t) {
                        Log.e(TAG, "加载群成员网络失败", t);
                        // When the throwable has no message, a fixed connection-failed text is
                        // shown instead of the word null.
                        UiToast.showShort(GroupMemberListActivity.this,
                                "网络错误: " + (t.getMessage() != null ? t.getMessage() : "连接失败"));
                    }
                });
    }

    /**
     * 加载群设置
     */
    private void loadGroupSetting() {
        // Without a group id there is nothing to query and groupSetting stays null, which
        // openMemberDetail treats as permission to open profiles.
        if (groupId == null || groupId.isEmpty())
            return;
        ApiService apiService = ApiClient.createService(ApiService.class);
        ApiService.GetGroupInfoRequest request = new ApiService.GetGroupInfoRequest();
        request.group_id = groupId;
        apiService.getGroupInfo(request).enqueue(
                new Callback<ApiService.ApiResponse<ApiService.GroupInfo>>() {
                    @Override
                    public void onResponse(
                            Call<ApiService.ApiResponse<ApiService.GroupInfo>> call,
                            Response<ApiService.ApiResponse<ApiService.GroupInfo>> response) {
                        if (response.isSuccessful() && response.body() != null
                                && response.body().code == 0) {
                            ApiService.GroupInfo info = response.body().data;
                            // A missing body, data or setting leaves groupSetting as it was.
                            if (info != null && info.setting != null)
                                groupSetting = info.setting;
                        }
                    }

                    @Override
                    public void onFailure(
                            Call<ApiService.ApiResponse<ApiService.GroupInfo>> call,
                            Throwable t) {
                        // Failure is only logged; the user sees nothing, and profile opening stays
                        // unrestricted while groupSetting is null.
                        Log.e(TAG, "加载群设置网络失败", t);
                    }
                });
    }

    /**
     * 检查当前用户在群中的权限
     */
    private void checkUserPermission() {
        // The stored id is a string while userInfo.id is converted with String.valueOf, so a match
        // needs identical text, e.g. id 42 matches a stored 42 but not 042.
        String currentUserId = UserPreferences.getUserId(this);

        // 在成员列表中查找当前用户
        for (GroupMemberItem member : allMembers) {
            if (member.userInfo != null && String.valueOf(member.userInfo.id).equals(currentUserId)) {
                // Role 1 marks the owner and role 2 a manager; any other role, or no matching row,
                // leaves every flag untouched, so the user stays unauthorised.
                if (member.role == 1) {
                    isAdmin = true;
                    isAuth = true;
                } else if (member.role == 2) {
                    isManager = true;
                    isAuth = true;
                }
                // Only the first row carrying the user's id is considered.
                break;
            }
        }
    }

    /**
     * 使用权限信息更新adapter
     */
    private void updateAdapterWithPermission() {
        // The adapter takes isAuth only through its constructor, so a new one is built and
        // attached once permissions are known; its listener does the same as the one in
        // setupRecyclerView so clicks behave identically.
        adapter = new GroupMemberListAdapter(this, filteredMembers, isAuth);
        adapter.setOnMemberClickListener(new GroupMemberListAdapter.OnMemberClickListener() {
            @Override
            public void onMemberClick(GroupMemberItem member) {
                // 点击成员头像，跳转到成员详细信息页面
                openMemberDetail(member);
            }

            @Override
            public void onMoreClick(GroupMemberItem member) {
                // 点击更多按钮，显示成员操作弹窗
                if (canManageMember(member)) {
                    showMemberOperationDialog(member);
                }
            }
        });
        // setAdapter swaps out the previous adapter; the caller then notifies this new one after
        // refilling filteredMembers.
        memberRecyclerView.setAdapter(adapter);
    }

    /**
     * Rebuilds filteredMembers from allMembers with a case-insensitive substring match against a
     * member's display name or pinyin name; a missing name counts as empty text, so it never
     * matches a non-empty keyword.
     */
    private void filterMembers(String keyword) {
        filteredMembers.clear();
        // A blank or whitespace-only keyword shows every member, including rows without userInfo,
        // which the matching branch below always drops.
        if (keyword.trim().isEmpty()) {
            filteredMembers.addAll(allMembers);
        } else {
            // Only the emptiness check trims; the keyword itself keeps its spaces, so typing "li "
            // matches only names containing "li" followed by a space.
            String searchKeyword = keyword.toLowerCase();
            for (GroupMemberItem member : allMembers) {
                if (member.userInfo != null) {
                    String name = member.userInfo.displayName != null
                            ? member.userInfo.displayName.toLowerCase()
                            : "";
                    String pinyin = member.userInfo.name_py != null
                            ? member.userInfo.name_py.toLowerCase()
                            : "";

                    if (name.contains(searchKeyword) || pinyin.contains(searchKeyword)) {
                        filteredMembers.add(member);
                    }
                }
            }
        }

        // Notifying after every rebuild is needed because the list is changed in place.
        adapter.notifyDataSetChanged();
    }

    /**
     * 打开成员详细信息页面
     */
    private void openMemberDetail(GroupMemberItem member) {
        String currentUserId = UserPreferences.getUserId(this);
        // Tapping yourself, or a member without userInfo, does nothing.
        if (member.userInfo == null || String.valueOf(member.userInfo.id).equals(currentUserId)) {
            return;
        }
        // While groupSetting is null, whether not yet loaded or failed, profiles open freely; once
        // loaded, any profile value other than 1 blocks navigation with a toast.
        if (groupSetting != null && groupSetting.profile != 1) {
            UiToast.showShort(this, "群设置不允许添加群成员为好友");
            return;
        }

        // The id is passed as a string; the name and avatar may be null and are forwarded as they
        // are.
        Intent intent = new Intent(this, com.android.qwx.qxim.ui.contacts.UserDetailActivity.class);
        intent.putExtra("user_id", String.valueOf(member.userInfo.id));
        intent.putExtra("user_name", member.userInfo.displayName);
        intent.putExtra("user_avatar", member.userInfo.avatar);
        startActivity(intent);
    }

    /**
     * 检查是否可以管理该成员
     */
    private boolean canManageMember(GroupMemberItem member) {
        // Managing needs an authorised viewer, a target that is not the viewer and a target role
        // above 1. For example, a manager can act on a role 3 member and on another role 2 member,
        // but the owner's row with role 1 is always refused.
        String currentUserId = UserPreferences.getUserId(this);
        if (member.userInfo == null || String.valueOf(member.userInfo.id).equals(currentUserId)) {
            return false;
        }
        return isAuth && member.role > 1;
    }

    /**
     * 显示成员操作弹窗
     */
    private void showMemberOperationDialog(GroupMemberItem member) {
        // The clicked member is kept in a field because the confirm dialogs and request methods
        // reached from this sheet take no parameter and read it instead; opening the sheet for
        // another member overwrites it.
        currentMember = member;

        BottomSheetDialog dialog = new BottomSheetDialog(this);
        View dialogView = getLayoutInflater().inflate(R.layout.bottom_sheet_member_operation, null);

        // 设置成员信息
        ImageView avatarImageView = dialogView.findViewById(R.id.iv_member_avatar);
        TextView nameTextView = dialogView.findViewById(R.id.tv_member_name);
        TextView roleTagTextView = dialogView.findViewById(R.id.tv_role_tag);

        nameTextView.setText(member.userInfo.displayName);
        if (member.userInfo.avatar != null && !member.userInfo.avatar.isEmpty()) {
            ImageLoader.loadImage(this, member.userInfo.avatar, avatarImageView, R.drawable.ic_avatar_default);
        } else {
            avatarImageView.setImageResource(R.drawable.ic_avatar_default);
        }

        // 设置角色标签
        if (member.role == 2) {
            // Only the manager role gets a tag; ordinary members show none.
            roleTagTextView.setVisibility(View.VISIBLE);
            roleTagTextView.setText("管理员");
        } else {
            roleTagTextView.setVisibility(View.GONE);
        }

        // 设置操作按钮
        TextView transferOwnerTextView = dialogView.findViewById(R.id.tv_transfer_owner);
        TextView setManagerTextView = dialogView.findViewById(R.id.tv_set_manager);
        TextView setMuteTextView = dialogView.findViewById(R.id.tv_set_mute);
        TextView removeMemberTextView = dialogView.findViewById(R.id.tv_remove_member);
        // Owners see transfer, manager toggle and mute in addition to remove; managers see only
        // remove. Visibility is set explicitly in both branches, so the layout's own defaults do
        // not decide it.
        TextView cancelTextView = dialogView.findViewById(R.id.tv_cancel);

        // 根据用户权限显示不同的操作选项
        if (isAdmin) {
            // 群主显示所有操作
            transferOwnerTextView.setVisibility(View.VISIBLE);
            transferOwnerTextView.setOnClickListener(v -> {
                dialog.dismiss();
                showTransferOwnerDialog();
            });

            setManagerTextView.setVisibility(View.VISIBLE);
            // The label reflects the toggle setMemberManager will perform: a manager is demoted,
            // anyone else promoted.
            if (member.role == 2) {
                setManagerTextView.setText("取消管理员");
            } else {
                setManagerTextView.setText("设置管理员");
            }
            // Each action dismisses the sheet before opening its own dialog or sending its
            // request.
            setManagerTextView.setOnClickListener(v -> {
                dialog.dismiss();
                setMemberManager();
            });

            setMuteTextView.setVisibility(View.VISIBLE);
            setMuteTextView.setOnClickListener(v -> {
                dialog.dismiss();
                showMuteDialog();
            });
        } else {
            // 普通管理员只能移除成员
            transferOwnerTextView.setVisibility(View.GONE);
            setManagerTextView.setVisibility(View.GONE);
            setMuteTextView.setVisibility(View.GONE);
        }

        // Removal is wired for every viewer who reaches this sheet, owner or manager.
        removeMemberTextView.setOnClickListener(v -> {
            Log.d(TAG, "点击移出成员按钮: " + member.userInfo.displayName);
            dialog.dismiss();
            showRemoveMemberDialog();
        });

        cancelTextView.setOnClickListener(v -> {
            dialog.dismiss();
        });

        dialog.setContentView(dialogView);
        dialog.show();
    }

    /**
     * 显示转让群主确认对话框
     */
    private void showTransferOwnerDialog() {
        // Nothing is sent until the positive button is pressed; cancel just closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle("转让管理权限")
                .setMessage("确定要将群主权限转让给 " + currentMember.userInfo.displayName + " 吗？")
                .setPositiveButton("确定", (dialog, which) -> {
                    transferOwner();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * 转让群主
     */
    private void transferOwner() {
        ApiService apiService = ApiClient.createService(ApiService.class);
        ApiService.ChangeOwnerRequest request = new ApiService.ChangeOwnerRequest();
        // The group id goes in the request's id field, not group_id as in the two load requests.
        request.id = groupId;
        request.user_id = String.valueOf(currentMember.userInfo.id);

        apiService.changeGroupOwner(request).enqueue(new Callback<ApiService.ApiResponse<Object>>() {
            @Override
            public void onResponse(Call<ApiService.ApiResponse<Object>> call,
                    Response<ApiService.ApiResponse<Object>> response) {
                // The log records HTTP status, application code and message, printing null when
                // there is no body.
                Log.d(TAG, "转让群主响应: HTTP=" + response.code() +
                        ", body=" + (response.body() != null ? response.body().code : "null") +
                        ", msg=" + (response.body() != null ? response.body().msg : "null"));

                if (response.isSuccessful() && response.body() != null) {
                    if (response.body().code == 0) {
                        UiToast.showShort(GroupMemberListActivity.this, "权限转让成功");

                        // 跳转到主页面
                        Intent intent = new Intent(GroupMemberListActivity.this, MainActivity.class);
                        // On success the user goes back to MainActivity; FLAG_ACTIVITY_CLEAR_TOP
                        // drops activities above an existing instance of it, and finish closes
                        // this screen, whose role flags still describe the user as owner.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    } else {
                        // The server's message is preferred, with a local fallback when it is
                        // null.
                        String errorMsg = response.body().msg != null ? response.body().msg : "权限转让失败";
                        UiToast.showShort(GroupMemberListActivity.this, errorMsg);
                    }
                } else {
                    // A non-2xx status or a missing body reports the HTTP status code.
                    UiToast.showShort(GroupMemberListActivity.this, "HTTP错误: " + response.code());
                }
            }

            @Override
            public void onFailure(Call<ApiService.ApiResponse<Object>> call, Throwable t) {
                Log.e(TAG, "转让群主网络失败", t);
                UiToast.showShort(GroupMemberListActivity.this,
                        "网络错误: " + (t.getMessage() != null ? t.getMessage() : "连接失败"));
            }
        });
    }

    /**
     * 设置群管理员
     */
    private void setMemberManager() {
        // The manager toggle: a member with role 2 is sent role 3, anyone else role 2. For
        // example, role 3 becomes 2 and the success toast reads as set-manager; role 2 becomes 3
        // and it reads as cancel-manager.
        int newRole = currentMember.role == 2 ? 3 : 2; // 2为管理员，3为普通成员

        ApiService apiService = ApiClient.createService(ApiService.class);
        ApiService.SetManagerRequest request = new ApiService.SetManagerRequest();
        request.id = groupId;
        request.user_id = String.valueOf(currentMember.userInfo.id);
        request.role = newRole;

        apiService.setGroupManager(request).enqueue(new Callback<ApiService.ApiResponse<Object>>() {
            @Override
            public void onResponse(Call<ApiService.ApiResponse<Object>> call,
                    Response<ApiService.ApiResponse<Object>> response) {
                Log.d(TAG, "管理员设置响应: HTTP=" + response.code() +
                        ", body=" + (response.body() != null ? response.body().code : "null") +
                        ", msg=" + (response.body() != null ? response.body().msg : "null"));

                if (response.isSuccessful() && response.body() != null) {
                    if (response.body().code == 0) {
                        String message = newRole == 2 ? "设置管理员成功" : "取消管理员成功";
                        // Reloading refetches members, recomputes roles and rebuilds the adapter
                        // so the new role shows.
                        UiToast.showShort(GroupMemberListActivity.this, message);

                        // 刷新成员列表
                        loadGroupMembers();
                    } else {
                        String errorMsg = response.body().msg != null ? response.body().msg : "操作失败";
                        UiToast.showShort(GroupMemberListActivity.this, errorMsg);
                    }
                } else {
                    UiToast.showShort(GroupMemberListActivity.this, "HTTP错误: " + response.code());
                }
            }

            @Override
            public void onFailure(Call<ApiService.ApiResponse<Object>> call, Throwable t) {
                Log.e(TAG, "管理员设置网络失败", t);
                UiToast.showShort(GroupMemberListActivity.this,
                        "网络错误: " + (t.getMessage() != null ? t.getMessage() : "连接失败"));
            }
        });
    }

    /**
     * 显示禁言选项对话框
     */
    private void showMuteDialog() {
        // Option order matters: the click handler maps positions 0 to 4 to minutes by index.
        String[] muteOptions = { "10分钟", "1小时", "3小时", "1天", "自定义" };

        new AlertDialog.Builder(this)
                .setTitle("设置禁言")
                .setItems(muteOptions, (dialog, which) -> {
                    // Stays 0 only for an index outside the five options.
                    int muteMinutes = 0;

                    switch (which) {
                        case 0: // 10分钟
                            muteMinutes = 10;
                            break;
                        case 1: // 1小时
                            muteMinutes = 60;
                            break;
                        case 2: // 3小时
                            muteMinutes = 180;
                            break;
                        case 3: // 1天
                            muteMinutes = 1440;
                            break;
                        case 4: // 自定义 - 按1天处理
                            // The last option sends exactly the same 1440 minutes as the one-day
                            // option.
                            muteMinutes = 1440;
                            break;
                    }

                    // The minutes are turned into the server's timer and day fields in
                    // setMemberMute.
                    setMemberMute(muteMinutes);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * 设置成员禁言
     */
    private void setMemberMute(int muteMinutes) {
        ApiService apiService = ApiClient.createService(ApiService.class);
        ApiService.SetNoSpeakRequest request = new ApiService.SetNoSpeakRequest();
        request.id = groupId;
        request.user_id = String.valueOf(currentMember.userInfo.id);
        // Each preset minute count maps to a timer code from 1 to 4 with noSpeakDay 0; for example
        // 180 minutes sends noSpeakTimer 3.
        switch (muteMinutes) {
            case 10:
                request.noSpeakTimer = 1; // 10分钟
                request.noSpeakDay = 0;
                break;
            case 60:
                request.noSpeakTimer = 2; // 1小时
                request.noSpeakDay = 0;
                break;
            case 180:
                request.noSpeakTimer = 3; // 3小时
                request.noSpeakDay = 0;
                break;
            case 1440:
                request.noSpeakTimer = 4; // 1天
                request.noSpeakDay = 0;
                break;
            default:
                // 其他时长按天数计算
                request.noSpeakTimer = 0;
                // Whole days by integer division, e.g. 2880 minutes gives 2 and 1000 minutes gives
                // 0, with the timer code set to 0.
                request.noSpeakDay = muteMinutes / 1440;
                break;
        }

        apiService.setGroupNoSpeak(request).enqueue(new Callback<ApiService.ApiResponse<Object>>() {
            @Override
            public void onResponse(Call<ApiService.ApiResponse<Object>> call,
                    Response<ApiService.ApiResponse<Object>> response) {
                Log.d(TAG, "禁言设置响应: HTTP=" + response.code() +
                        ", body=" + (response.body() != null ? response.body().code : "null") +
                        ", msg=" + (response.body() != null ? response.body().msg : "null"));

                if (response.isSuccessful() && response.body() != null) {
                    if (response.body().code == 0) {
                        // Success triggers a full reload through loadGroupMembers.
                        UiToast.showShort(GroupMemberListActivity.this, "禁言设置成功");
                        // 刷新成员列表
                        loadGroupMembers();
                    } else {
                        String errorMsg = response.body().msg != null ? response.body().msg : "禁言设置失败";
                        UiToast.showShort(GroupMemberListActivity.this, errorMsg);
                    }
                } else {
                    UiToast.showShort(GroupMemberListActivity.this, "HTTP错误: " + response.code());
                }
            }

            @Override
            public void onFailure(Call<ApiService.ApiResponse<Object>> call, Throwable t) {
                Log.e(TAG, "禁言设置网络失败", t);
                UiToast.showShort(GroupMemberListActivity.this,
                        "网络错误: " + (t.getMessage() != null ? t.getMessage() : "连接失败"));
            }
        });
    }

    /**
     * 显示移出成员确认对话框
     */
    private void showRemoveMemberDialog() {
        Log.d(TAG, "显示移出成员对话框: " + currentMember.userInfo.displayName);
        new AlertDialog.Builder(this)
                .setTitle("移出群聊")
                .setMessage("确定要将 " + currentMember.userInfo.displayName + " 移出群聊吗？")
                .setPositiveButton("确定", (dialog, which) -> {
                    // The confirm handler reads currentMember at click time rather than capturing
                    // the member when the dialog was built.
                    Log.d(TAG, "确认移出成员: " + currentMember.userInfo.displayName);
                    removeMember();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * 移出群成员
     */
    private void removeMember() {
        Log.d(TAG, "开始移出成员 API 调用: " + currentMember.userInfo.displayName);

        ApiService apiService = ApiClient.createService(ApiService.class);
        ApiService.RemoveGroupUserRequest request = new ApiService.RemoveGroupUserRequest();
        request.id = groupId;
        request.user_id = String.valueOf(currentMember.userInfo.id);

        // Logs the exact group and user ids sent.
        Log.d(TAG, "API 请求参数 - id: " + request.id + ", user_id: " + request.user_id);

        apiService.removeGroupUser(request).enqueue(new Callback<ApiService.ApiResponse<Object>>() {
            @Override
            public void onResponse(Call<ApiService.ApiResponse<Object>> call,
                    Response<ApiService.ApiResponse<Object>> response) {
                Log.d(TAG, "API 移出成员响应: HTTP=" + response.code() +
                        ", body=" + (response.body() != null ? response.body().code : "null") +
                        ", msg=" + (response.body() != null ? response.body().msg : "null"));

                if (response.isSuccessful() && response.body() != null) {
                    // Only code 0 counts as removed; the list is then refetched so the row
                    // disappears.
                    if (response.body().code == 0) {
                        UiToast.showShort(GroupMemberListActivity.this, "成员移出成功");
                        // 刷新成员列表
                        loadGroupMembers();
                    } else {
                        String errorMsg = response.body().msg != null ? response.body().msg : "移出成员失败";
                        UiToast.showShort(GroupMemberListActivity.this, errorMsg);
                    }
                } else {
                    UiToast.showShort(GroupMemberListActivity.this, "HTTP错误: " + response.code());
                }
            }

            @Override
            public void onFailure(Call<ApiService.ApiResponse<Object>> call, Throwable t) {
                Log.e(TAG, "移出成员网络失败", t);
                UiToast.showShort(GroupMemberListActivity.this,
                        "网络错误: " + (t.getMessage() != null ? t.getMessage() : "连接失败"));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        // The toolbar's up arrow, enabled in setupToolbar, simply closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
