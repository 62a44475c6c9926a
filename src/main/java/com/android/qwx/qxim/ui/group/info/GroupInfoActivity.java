/*
 * Shows a group's avatar, title and member count fetched from the server for the group id in the
 * launching intent, and lets the user either open that group's chat or ask to join it. onCreate
 * creates the API service, binds the views, wires the buttons and then starts the fetch. The fetch
 * fills the shared groupInfo field, which updateUI and the action button both read, so the button
 * does nothing until a successful response has arrived. Joining sends the group id plus an
 * optional inviter id from the intent, then marks the group as joined locally and opens the chat.
 */
package com.android.qwx.qxim.ui.group.info;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.qwx.qxim.R;
import com.android.qwx.qxim.network.ApiClient;
import com.android.qwx.qxim.network.ApiService;
import com.android.qwx.qxim.ui.chat.ChatActivity;
import com.android.qwx.qxim.utils.ImageLoader;
import com.android.qwx.qxim.utils.UiToast;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 群组信息页面
 */
public class GroupInfoActivity extends AppCompatActivity {

    private ImageView ivAvatar;
    private TextView tvName;
    private TextView tvMemberCount;
    private Button btnAction;

    /**
     * Read from the "group_id" extra in loadGroupInfo and reused as the group_id of the join
     * request.
     */
    private String groupId;
    private ApiService apiService;
    /**
     * Stays null until getGroupInfo returns code 0 with data; the button listener, updateUI and
     * applyJoinGroup all return early while it is null.
     */
    private ApiService.GroupInfo groupInfo;
    /**
     * Inviter id from the "inviteUid" extra; it may be null, in which case the join request
     * carries an empty message.
     */
    private String inviteUid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_info);

        // Must be created before loadGroupInfo, which uses it at once.
        apiService = ApiClient.createService(ApiService.class);

        // Views are bound before setupListeners reads btnAction and before any response can reach
        // updateUI.
        initViews();
        setupListeners();
        loadGroupInfo();
    }

    private void initViews() {
        ivAvatar = findViewById(R.id.iv_avatar);
        tvName = findViewById(R.id.tv_name);
        tvMemberCount = findViewById(R.id.tv_member_count);
        btnAction = findViewById(R.id.btn_action);
    }

    private void setupListeners() {
        findViewById(R.id.iv_back).setOnClickListener(v -> onBackPressed());
        
        btnAction.setOnClickListener(v -> {
            if (groupInfo == null) return;
            
            // Any nonzero is_join counts as joined, for example the 1 set after a successful join
            // request.
            if (groupInfo.is_join != 0) {
                // 已加入，进入群聊
                Intent intent = new Intent(this, ChatActivity.class);
                intent.putExtra("chat_id", groupInfo.id);
                intent.putExtra("chat_name", groupInfo.name);
                intent.putExtra("is_group", true);
                startActivity(intent);
            } else {
                // 未加入，申请加入
                applyJoinGroup();
            }
        });
    }

    private void loadGroupInfo() {
        groupId = getIntent().getStringExtra("group_id");
        inviteUid = getIntent().getStringExtra("inviteUid");
        
        // An absent or empty id closes the page before any request is sent.
        if (groupId == null || groupId.isEmpty()) {
            UiToast.showShort(this, "群组ID无效");
            finish();
            return;
        }

        ApiService.GetGroupInfoRequest request = new ApiService.GetGroupInfoRequest();
        request.group_id = groupId;

        apiService.getGroupInfo(request).enqueue(new Callback<ApiService.ApiResponse<ApiService.GroupInfo>>() {
            @Override
            public void onResponse(Call<ApiService.ApiResponse<ApiService.GroupInfo>> call, 
                                 Response<ApiService.ApiResponse<ApiService.GroupInfo>> response) {
                // Success needs an HTTP 2xx status, a parsed body and an app-level code of 0; any
                // other combination shows the generic failure toast.
                if (response.isSuccessful() && response.body() != null && response.body().code == 0) {
                    groupInfo = response.body().data;
                    if (groupInfo != null) {
                        // 确保必要字段不为null
                        if (groupInfo.id == null || groupInfo.id.isEmpty()) {
                            // Falling back to the requested id keeps the chat_id extra non-empty
                            // when the server omits the id.
                            groupInfo.id = groupId; // 使用传入的groupId
                        }
                        // Empty defaults spare updateUI and the chat_name extra from handling
                        // null.
                        if (groupInfo.name == null) {
                            groupInfo.name = "";
                        }
                        if (groupInfo.avatar == null) {
                            groupInfo.avatar = "";
                        }
                        updateUI();
                    } else {
                        UiToast.showShort(GroupInfoActivity.this, "群组信息为空");
                    }
                } else {
                    UiToast.showShort(GroupInfoActivity.this, "加载群组信息失败");
                }
            }

            @Override
            public void onFailure(Call<ApiService.ApiResponse<ApiService.GroupInfo>> call, Throwable t) {
                UiToast.showShort(GroupInfoActivity.this, "网络错误，无法加载群组信息");
            }
        });
    }

    private void updateUI() {
        if (groupInfo == null) return;

        // A non-empty displayName wins over name; for example displayName "" with name "Dev" and
        // member_count 12 gives "Dev (12)" here and "12人" below.
        String displayTitle = groupInfo.displayName != null && !groupInfo.displayName.isEmpty() 
            ? groupInfo.displayName 
            : (groupInfo.name != null ? groupInfo.name : "");
        tvName.setText(displayTitle + " (" + groupInfo.member_count + ")");
        tvMemberCount.setText(groupInfo.member_count + "人");
        
        // An empty avatar URL shows the default drawable directly instead of going through the
        // loader.
        if (groupInfo.avatar != null && !groupInfo.avatar.isEmpty()) {
            ImageLoader.loadImage(this, groupInfo.avatar, ivAvatar, R.drawable.ic_group_default);
        } else {
            ivAvatar.setImageResource(R.drawable.ic_group_default);
        }
        
        if (groupInfo.is_join != 0) {
            btnAction.setText("进入群聊");
        } else {
            btnAction.setText("申请加入");
        }
    }

    private void applyJoinGroup() {
        if (groupInfo == null) return;
        // 若已关闭加群，则提醒
        try {
            // A setting.invite of 0 stops the join locally, without any request.
            if (groupInfo.setting != null && groupInfo.setting.invite == 0) {
                UiToast.showShort(this, "已关闭加群");
                return;
            }
        } catch (Exception ignore) {}
        
        // 显示加载提示
        ProgressDialog pd = new ProgressDialog(this);
        try {
            pd.setMessage("正在申请加入...");
            pd.setCancelable(false);
            pd.show();
        } catch (Exception ignore) {}
        
        ApiService.JoinGroupRequest request = new ApiService.JoinGroupRequest();
        request.group_id = groupId;
        // 将 inviteUid 放入 message 字段
        // 如果 inviteUid 为 null 或空，message 使用空字符串
        if (inviteUid != null && !inviteUid.isEmpty()) {
            request.message = "inviteUid=" + inviteUid;
        } else {
            request.message = ""; // 设置为空字符串而不是null
        }

        apiService.joinGroup(request).enqueue(new Callback<ApiService.ApiResponse<Void>>() {
            @Override
            public void onResponse(Call<ApiService.ApiResponse<Void>> call, Response<ApiService.ApiResponse<Void>> response) {
                try { if (pd.isShowing()) pd.dismiss(); } catch (Exception ignore) {}
                
                if (response.isSuccessful() && response.body() != null && response.body().code == 0) {
                    UiToast.showShort(GroupInfoActivity.this, "申请成功");
                    // 更新按钮状态
                    groupInfo.is_join = 1;
                    updateUI();
                    // 进入群聊
                    Intent intent = new Intent(GroupInfoActivity.this, ChatActivity.class);
                    intent.putExtra("chat_id", groupInfo.id);
                    intent.putExtra("chat_name", groupInfo.name);
                    intent.putExtra("is_group", true);
                    startActivity(intent);
                } else {
                    // The server's msg replaces this default whenever the body carries one.
                    String errorMsg = "申请失败";
                    if (response.body() != null && response.body().msg != null) {
                        errorMsg = response.body().msg;
                    }
                    UiToast.showShort(GroupInfoActivity.this, errorMsg);
                }
            }

            @Override
            public void onFailure(Call<ApiService.ApiResponse<Void>> call, Throwable t) {
                try { if (pd.isShowing()) pd.dismiss(); } catch (Exception ignore) {}
                UiToast.showShort(GroupInfoActivity.this, "网络错误，申请失败");
            }
        });
    }
}
