/*
 * Shows and edits the settings page for one conversation, either a group or a one-to-one chat,
 * chosen by the chat_id, chat_name and is_group extras. onCreate binds views, wires every click
 * listener, then starts asynchronous Retrofit calls. One call reads the chat list for the mute and
 * pin switches. The others fetch either the group details plus the first page of members, or the
 * other user's profile. The group member answer sets the role flags isAdmin, isManager and isAuth,
 * and those flags together with groupSetting decide which rows are shown and which actions each
 * click allows. Member rows live in one shared memberList that every GroupMemberAdapter instance
 * reads, and results from the contact picker, the gallery and the camera come back through
 * onActivityResult.
 */
package com.android.qwx.qxim.ui.chat;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.qwx.qxim.R;
import com.android.qwx.qxim.data.model.Contact;
import com.android.qwx.qxim.network.ApiClient;
import com.android.qwx.qxim.network.ApiService;
import com.android.qwx.qxim.ui.mine.ReportActivity;
import com.android.qwx.qxim.utils.UiToast;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 聊天信息页面
 */
public class ChatInfoActivity extends AppCompatActivity {
    private static final String TAG = "ChatInfoActivity";
    /**
     * Request codes for the avatar flows; they differ from 1001 and 1002, which the contact picker
     * uses, so onActivityResult can tell the results apart.
     */
    private static final int REQUEST_CODE_PICK_IMAGE = 2001;
    private static final int REQUEST_CODE_TAKE_PHOTO = 2002;
    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult to resume the
     * camera flow after the user answers.
     */
    private static final int REQUEST_CODE_CAMERA_PERMISSION = 2003;

    private Toolbar toolbar;
    private RecyclerView memberRecyclerView;
    private TextView chatNameText;
    private TextView memberCountText;
    private ImageView ivGroupAvatar;
    private Switch muteSwitch;
    private Switch topSwitch;
    private TextView clearMessagesText;
    private TextView exitGroupText;
    private TextView tvGroupNotice;

    private String chatId;
    private String chatName;
    private boolean isGroup;
    /**
     * True only when the current user's member row has role 1; it selects dissolve instead of
     * leave in showExitDialog and is the only flag that lets clearing history through.
     */
    private boolean isAdmin = false;
    private boolean isManager = false; // 管理员
    /**
     * Set when the role is 1 or 2; the name, avatar, notice and manage rows and the member
     * adapter's flags all read it. Like the other two role flags, checkUserPermission only ever
     * sets it to true.
     */
    private boolean isAuth = false; // 群主或管理员都有权限
    /**
     * Raised only inside setCheckedQuietly, so the switch listeners skip the network call when the
     * code, not the user, moves a switch.
     */
    private boolean loadingSwitches; // 加载开关初始状态时不提交
    /**
     * Null until loadGroupDetails answers; canAddMembers and showGroupManageDialog both treat null
     * as not yet known.
     */
    private ApiService.GroupSetting groupSetting;
    
    private GroupMemberAdapter memberAdapter;
    /**
     * One list instance shared by every adapter created here; loaders clear and refill it in place
     * and then notify, so replacing the list object would detach it from the adapters.
     */
    private List<com.android.qwx.qxim.data.model.Contact> memberList = new ArrayList<>();
    private com.android.qwx.qxim.data.model.Contact contact;
    /**
     * Set by openCamera before the capture intent starts and read back in onActivityResult,
     * because the camera writes to this URI and its result intent may carry no data.
     */
    private Uri currentPhotoUri; // 相机拍照的URI

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_info);

        // 获取传递的参数
        Intent intent = getIntent();
        // In a group chatId is the group id, and in a private chat it is the other user's id,
        // which loadContactInfo sends as user_id.
        chatId = intent.getStringExtra("chat_id");
        chatName = intent.getStringExtra("chat_name");
        isGroup = intent.getBooleanExtra("is_group", false);

        // Order matters: views must be bound before setupToolbar uses toolbar and before
        // loadChatInfo writes text and starts requests whose callbacks touch the views.
        initViews();
        setupToolbar();
        loadChatInfo();
    }

    /**
     * Binds every view field once; all later code assumes these are non-null, so each id must
     * exist in activity_chat_info.
     */
    private void initViews() {
        toolbar = findViewById(R.id.toolbar);
        memberRecyclerView = findViewById(R.id.rv_members);
        chatNameText = findViewById(R.id.tv_chat_name);
        memberCountText = findViewById(R.id.tv_member_count);
        muteSwitch = findViewById(R.id.switch_mute);
        topSwitch = findViewById(R.id.switch_top);
        clearMessagesText = findViewById(R.id.tv_clear_messages);
        exitGroupText = findViewById(R.id.tv_exit_group);
        tvGroupNotice = findViewById(R.id.tv_group_notice);
        ivGroupAvatar = findViewById(R.id.iv_group_avatar);

        // Listeners are attached only after every findViewById above, since they capture
        // muteSwitch, topSwitch and the other fields.
        setupClickListeners();
    }

    /**
     * The toolbar becomes the action bar so that its up arrow reaches onOptionsItemSelected as
     * android.R.id.home.
     */
    private void setupToolbar() {
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("聊天信息");
        }
    }

    private void setupClickListeners() {
        // 免打扰开关 - 开关状态与免打扰相反
        muteSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Skipped while loadingSwitches is true, so restoring a state from the server or after
            // a failed request sends nothing.
            if (!loadingSwitches) setMuteStatus(!isChecked); // 开关打开=关闭免打扰，关闭=开启免打扰
        });

        // 置顶开关
        topSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Same guard as the mute switch, but here the checked state goes to setTopStatus as
            // is, not inverted.
            if (!loadingSwitches) setTopStatus(isChecked);
        });

        // 查找聊天内容
        findViewById(R.id.search_messages_layout).setOnClickListener(v -> {
            // Passes on the same three extras this page received, so the search page addresses the
            // same conversation.
            Intent intent = new Intent(this, ChatRecordActivity.class);
            intent.putExtra("chat_id", chatId);
            intent.putExtra("chat_name", chatName);
            intent.putExtra("is_group", isGroup);
            startActivity(intent);
        });

        // 清空聊天记录
        clearMessagesText.setOnClickListener(v -> {
            // Only the owner passes. A manager sees this row, because updateUIByPermission shows
            // it for isAuth, but gets this toast. Private chats hide the row entirely.
            if (isGroup && isAdmin) {
                showClearMessagesDialog();
            } else {
                UiToast.showShort(this, "只有群主可以清空聊天记录");
            }
        });

        // 举报
        findViewById(R.id.layout_report).setOnClickListener(v -> {
            Intent intent = new Intent(this, ReportActivity.class);
            intent.putExtra("chat_id", chatId);
            intent.putExtra("chat_name", chatName);
            startActivity(intent);
        });

        // 退出群聊/删除好友
        exitGroupText.setOnClickListener(v -> {
            // One dialog covers three outcomes; showExitDialog picks dissolve, leave or delete
            // friend from isGroup and isAdmin.
            showExitDialog();
        });

        // 群聊名称
        findViewById(R.id.layout_group_name).setOnClickListener(v -> {
            // Private chats fall through both branches and nothing happens, while ordinary group
            // members get a toast; the avatar, notice and manage rows follow the same pattern.
            if (isGroup && isAuth) {
                showEditGroupNameDialog();
            } else if (isGroup) {
                UiToast.showShort(this, "只有群主和管理员可以修改群名");
            }
        });

        // 群头像
        findViewById(R.id.layout_group_avatar).setOnClickListener(v -> {
            if (isGroup && isAuth) {
                showAvatarOptionsDialog();
            } else if (isGroup) {
                UiToast.showShort(this, "只有群主和管理员可以修改群头像");
            }
        });

        // 群二维码
        findViewById(R.id.layout_group_qr).setOnClickListener(v -> {
            // No role check here: any group member may open the QR page.
            if (isGroup) {
                openGroupQrCode();
            }
        });

        // 群公告
        findViewById(R.id.layout_group_notice).setOnClickListener(v -> {
            if (isGroup && isAuth) {
                showEditGroupNoticeDialog();
            } else if (isGroup) {
                UiToast.showShort(this, "只有群主和管理员可以编辑群公告");
            }
        });

        // 群管理
        findViewById(R.id.layout_group_manage).setOnClickListener(v -> {
            if (isGroup && isAuth) {
                showGroupManageDialog();
            } else if (isGroup) {
                UiToast.showShort(this, "只有群主和管理员可以管理群设置");
            }
        });
    }

    private void loadChatInfo() {
        // The name from the intent is shown at once and is later overwritten by the group or
        // contact name when the network answers.
        chatNameText.setText(chatName);
        // Runs for both chat kinds and is independent of the requests started below; their
        // callbacks can arrive in any order.
        loadSwitchStates();

        // 根据是否为群聊显示不同的UI
        if (isGroup) {
            loadGroupInfo();
        } else {
            loadPrivateChatInfo();
        }
    }

    /**
     * 开关初始状态取自会话列表（is_notice、is_top）
     */
    private void loadSwitchStates() {
        // Fetches the whole chat list and picks this conversation out of it, because the mute and
        // pin states are read from the chat list entries.
        ApiClient.createService(ApiService.class).getChats().enqueue(new Callback<ApiService.ApiResponse<List<ApiService.ChatItem>>>() {
            @Override
            public void onResponse(Call<ApiService.ApiResponse<List<ApiService.ChatItem>>> call, Response<ApiService.ApiResponse<List<ApiService.ChatItem>>> response) {
                // On any unsuccessful or empty answer the switches simply keep their layout
                // defaults.
                if (!response.isSuccessful() || response.body() == null || response.body().data == null) return;
                for (ApiService.ChatItem item : response.body().data) {
                    // Matches on both id and group flag, so a private chat and a group that share
                    // an id string are kept apart; e.g. id '42' with is_group 1 matches only when
                    // isGroup is true. The loop does not stop early, so if several entries match,
                    // the last one wins.
                    if (item.id != null && item.id.equals(chatId) && (item.is_group == 1) == isGroup) {
                        // is_notice 0 means muted, so any non-zero value shows the switch checked;
                        // is_top must be exactly 1 to show the chat as pinned.
                        setCheckedQuietly(muteSwitch, item.is_notice != 0);
                        setCheckedQuietly(topSwitch, item.is_top == 1);
                    }
                }
            }

            @Override
            public void onFailure(Call<ApiService.ApiResponse<List<ApiService.ChatItem>>> call, Throwable t) {
                Log.e("ChatInfo", "开关状态加载失败", t);
            }
        });
    }

    /**
     * 设置开关状态而不提交（loadingSwitches 挡住监听器）
     */
    private void setCheckedQuietly(Switch s, boolean checked) {
        // setChecked calls the listener synchronously when the state changes, so the flag must be
        // raised before that call and lowered after it for the listener to see it. Retrofit
        // delivers callbacks on the Android main thread, as it does clicks, so nothing else runs
        // between these lines.
        loadingSwitches = true;
        s.setChecked(checked);
        loadingSwitches = false;
    }

    /**
     * Starts two requests and builds a first adapter; their answers, not this method, set the real
     * members, roles and group settings.
     */
    private void loadGroupInfo() {
        // 群聊：显示成员数量和群聊功能按钮
        findViewById(R.id.layout_member_count).setVisibility(View.VISIBLE);
        findViewById(R.id.layout_group_features).setVisibility(View.VISIBLE);

        // 加载群聊真实数据
        loadGroupDetails();
        loadGroupMembers();

        // 初始化成员适配器（使用基本配置，权限确定后再更新）
        setupMemberAdapter();

        // 根据权限更新UI
        updateUIByPermission();
    }

    /**
     * Private path: a one-member grid whose plus button starts a new group, filled first from the
     * intent extras and then from the server.
     */
    private void loadPrivateChatInfo() {
        // 私聊：隐藏成员数量和群聊功能，只显示删除好友
        findViewById(R.id.layout_member_count).setVisibility(View.GONE);
        findViewById(R.id.layout_group_features).setVisibility(View.GONE);
        // Clearing history is offered only for groups, so its row is hidden here along with the
        // group features.
        findViewById(R.id.layout_clear_messages).setVisibility(View.GONE);
        exitGroupText.setText("删除好友");

        // 使用网格布局显示好友
        setupPrivateChatMemberList();

        // 先用传入的数据设置好友信息
        try {
            Intent intent = getIntent();
            String userId = intent.getStringExtra("user_id");
            String userName = intent.getStringExtra("user_name");
            String userAvatar = intent.getStringExtra("user_avatar");

            // The intent's user data gives an immediate one-member grid; without a user_id nothing
            // is shown until loadContactInfo answers.
            if (userId != null && !userId.isEmpty()) {
                // 创建联系人对象
                com.android.qwx.qxim.data.model.Contact contact = new com.android.qwx.qxim.data.model.Contact();
                contact.setId(userId);
                if (userName != null && !userName.isEmpty()) {
                    contact.setDisplayName(userName);
                }
                if (userAvatar != null && !userAvatar.isEmpty()) {
                    contact.setAvatar(userAvatar);
                }

                // 更新成员列表
                memberList.clear();
                // In private mode the list holds exactly one contact; every later loader clears it
                // first, which keeps that true.
                memberList.add(contact);

                if (memberAdapter != null) {
                    memberAdapter.notifyDataSetChanged();
                }

                if (userName != null && !userName.isEmpty()) {
                    chatNameText.setText(userName);
                }
            }
        } catch (Exception e) {
            // 静默处理异常
        }

        // 加载好友真实信息
        loadContactInfo();
    }

    /**
     * 加载群聊详细信息
     */
    private void loadGroupDetails() {
        ApiService apiService = ApiClient.createService(ApiService.class);
        ApiService.GetGroupInfoRequest request = new ApiService.GetGroupInfoRequest();
        // For groups chatId is the group id itself.
        request.group_id = chatId;

        apiService.getGroupInfo(request).enqueue(new Callback<ApiService.ApiResponse<ApiService.GroupInfo>>() {
            @Override
            public void onResponse(Call<ApiService.ApiResponse<ApiService.GroupInfo>> call,
                    Response<ApiService.ApiResponse<ApiService.GroupInfo>> response) {
                // Only a successful HTTP status with business code 0 updates the page; other
                // answers are dropped silently, while network failures show a toast.
                if (response.isSuccessful() && response.body() != null && response.body().code == 0) {
                    ApiService.GroupInfo groupInfo = response.body().data;

                    System.out.println("groupInfo---------" + groupInfo);
                    // updateGroupInfo ignores a null data field, so a code 0 answer without data
                    // changes nothing.
                    updateGroupInfo(groupInfo);
                }
            }

            @Override
            public void onFailure(Call<ApiService.ApiResponse<ApiService.GroupInfo>> call, Throwable t) {
                Log.e("ChatInfo", "加载群信息网络失败", t);
                // The throwable's message can be null, so a fixed text stands in for it in the
                // toast.
                String errorMsg = "网络错误: " + (t.getMessage() != null ? t.getMessage() : "连接失败");
                UiToast.showShort(ChatInfoActivity.this, errorMsg);
            }
        });
    }

    /**
     * 加载群聊成员列表
     */
    private void loadGroupMembers() {
        ApiService apiService = ApiClient.createService(ApiService.class);
        ApiService.GetGroupUserListRequest request = new ApiService.GetGroupUserListRequest();
        request.group_id = chatId;
        request.page = 1;
        // The grid shows only the first 18 members. The count row uses the response's count field,
        // and the full list is reached through GroupMemberListActivity.
        request.limit = 18; // 只加载前18个成员

        apiService.getGroupUserList(request).enqueue(new Callback<ApiService.ApiResponse<List<com.android.qwx.qxim.network.GroupMemberItem>>>() {
            @Override
            public void onResponse(Call<ApiService.ApiResponse<List<com.android.qwx.qxim.network.GroupMemberItem>>> call,
                    Response<ApiService.ApiResponse<List<com.android.qwx.qxim.network.GroupMemberItem>>> response) {
                if (response.isSuccessful() && response.body() != null && response.body().code == 0) {
                    // Cleared only on a successful answer, so a failed reload keeps the members
                    // already shown.
                    memberList.clear();

                    // 转换成员数据
                    if (response.body().data != null) {
                        for (com.android.qwx.qxim.network.GroupMemberItem member : response.body().data) {
                            // Entries without userInfo are skipped, so the grid may hold fewer
                            // rows than were returned; the numeric user id is turned into the
                            // string id Contact uses.
                            if (member.userInfo != null) {
                                Contact contact = new Contact();
                                contact.setId(String.valueOf(member.userInfo.id));
                                contact.setDisplayName(member.userInfo.displayName);
                                contact.setAvatar(member.userInfo.avatar);
                                memberList.add(contact);

                                // 调试日志：记录头像URL和角色
                                Log.d("ChatInfo", "加载成员: " + member.userInfo.displayName + ", 头像: " + member.userInfo.avatar + ", 角色: " + member.role);
                            }
                        }
                    }

                    // 更新权限检查（使用最新的成员数据）
                    checkUserPermission(response.body().data);

                    // The count text, adapter refresh and count-row click are set together.
                    // Permissions are recomputed afterwards because checkUserPermission may have
                    // just raised isAuth.
                    updateMemberList(response.body().count);
                    // 更新UI权限
                    updateUIByPermission();
                } else {
                    // 详细的错误处理
                    String errorMsg = "加载群成员失败";
                    String logMsg = "加载群成员失败: HTTP=" + response.code() + ", body=" +
                            (response.body() != null ? response.body().code : "null") +
                            ", msg=" + (response.body() != null ? response.body().msg : "null");
                    Log.w("ChatInfo", logMsg);

                    // Prefers the server's message and falls back to a fixed text; the HTTP code
                    // goes only to the log.
                    if (response.body() != null && response.body().msg != null) {
                        errorMsg = response.body().msg;
                    } else {
                        errorMsg = "加载群成员失败";
                    }

                    UiToast.showShort(ChatInfoActivity.this, errorMsg);
                }
            }

            @Override
            public void onFailure(Call<ApiService.ApiResponse<List<com.android.qwx.qxim.network.GroupMemberItem>>> call, Throwable t) {
                Log.e("ChatInfo", "加载群成员网络失败", t);
                String errorMsg = "网络错误: " + (t.getMessage() != null ? t.getMessage() : "连接失败");
                UiToast.showShort(ChatInfoActivity.this, errorMsg);
            }
        });
    }

    /**
     * 加载联系人信息
     */
    private void loadContactInfo() {
        ApiService apiService = ApiClient.createService(ApiService.class);

        // The try guards only building and enqueuing the call; code inside the callbacks runs
        // later and is not covered by this catch.
        try {
            // 使用GetContactInfoRequest来获取联系人信息
            ApiService.GetContactInfoRequest request = new ApiService.GetContactInfoRequest();
            // In a private chat chatId is the other user's id, so it is sent as user_id.
            request.user_id = chatId;

            apiService.getContactInfo(request).enqueue(new Callback<ApiService.ApiResponse<ApiService.ContactInfo>>() {
                @Override
                public void onResponse(Call<ApiService.ApiResponse<ApiService.ContactInfo>> call, Response<ApiService.ApiResponse<ApiService.ContactInfo>> response) {
                    // A non-zero code, an empty body or null data falls through to the user info
                    // endpoint instead of showing an error.
                    if (response.isSuccessful() && response.body() != null && response.body().code == 0 && response.body().data != null) {
                        ApiService.ContactInfo contactInfo = response.body().data;
                        // 直接更新联系人信息
                        Contact contact = new Contact();
                        contact.setId(contactInfo.user_id);
                        // 优先使用realname，为空则使用账号
                        String displayName = (contactInfo.realname != null && !contactInfo.realname.isEmpty()) ?
                                contactInfo.realname : contactInfo.account;
                        // An empty realname counts as missing here too, e.g. realname '' with
                        // account 'u100' gives 'u100'.
                        contact.setDisplayName(displayName);
                        contact.setAvatar(contactInfo.avatar);

                        memberList.clear();
                        memberList.add(contact);

                        if (memberAdapter != null) {
                            memberAdapter.notifyDataSetChanged();
                        }

                        // The header keeps its previous name when both realname and account are
                        // empty.
                        if (displayName != null && !displayName.isEmpty()) {
                            chatNameText.setText(displayName);
                        }
                    } else {
                        // 如果获取联系人信息失败，回退到用户信息接口
                        loadContactInfoFallback(apiService);
                    }
                }

                @Override
                public void onFailure(Call<ApiService.ApiResponse<ApiService.ContactInfo>> call, Throwable t) {
                    // 如果获取联系人信息失败，回退到用户信息接口
                    loadContactInfoFallback(apiService);
                }
            });
        } catch (Exception e) {
            // 如果发生异常，回退到用户信息接口
            loadContactInfoFallback(apiService);
        }
    }

    /**
     * 加载联系人信息 - 降级方案
     */
    private void loadContactInfoFallback(ApiService apiService) {
        try {
            ApiService.GetUserInfoRequest request = new ApiService.GetUserInfoRequest();
            // Same id as the first attempt, sent to the user info endpoint instead.
            request.user_id = chatId;

            apiService.getUserInfo(request).enqueue(new Callback<ApiService.ApiResponse<ApiService.UserDetailItem>>() {
                @Override
                public void onResponse(Call<ApiService.ApiResponse<ApiService.UserDetailItem>> call, Response<ApiService.ApiResponse<ApiService.UserDetailItem>> response) {
                    if (response.isSuccessful() && response.body() != null && response.body().code == 0 && response.body().data != null) {
                        ApiService.UserDetailItem userDetail = response.body().data;
                        // updateContactInfo replaces the single grid entry; the header is set
                        // separately just below.
                        updateContactInfo(userDetail);

                        // 更新聊天名称
                        if (userDetail.realname != null && !userDetail.realname.isEmpty()) {
                            chatNameText.setText(userDetail.realname);
                        } else if (userDetail.account != null) {
                            chatNameText.setText(userDetail.account);
                        }
                    }
                }

                @Override
                public void onFailure(Call<ApiService.ApiResponse<ApiService.UserDetailItem>> call, Throwable t) {
                    // 如果获取用户信息也失败，保留传入的参数
                }
            });
        } catch (Exception e) {
            // 如果发生异常，保留传入的参数
        }
    }

    /**
     * 更新群聊信息
     */
    private void updateGroupInfo(ApiService.GroupInfo groupInfo) {
        if (groupInfo != null) {
            // The server name replaces only the header text; chatName keeps the value from the
            // intent, and that is what later intents carry.
            chatNameText.setText(groupInfo.name);

            // 保存群设置信息
            this.groupSetting = groupInfo.setting;
            // Defaults are filled in when the server sends no setting, so canAddMembers and the
            // manage dialog have values once group info has loaded; with invite 1, ordinary
            // members may add people.
            if (this.groupSetting == null) {
                // 如果后端没有返回setting，初始化默认设置
                this.groupSetting = new ApiService.GroupSetting();
                this.groupSetting.invite = 1; // 默认开启邀请
                this.groupSetting.history = 1; // 默认开启历史
                this.groupSetting.profile = 1; // 默认开启头像昵称修改
                this.groupSetting.manage = 0; // 默认关闭管理权限
                this.groupSetting.nospeak = 0; // 默认关闭静言
            }

            // 更新群公告显示
            if (groupInfo.notice != null && !groupInfo.notice.trim().isEmpty()) {
                tvGroupNotice.setText(groupInfo.notice);
                tvGroupNotice.setTextColor(getResources().getColor(R.color.text_primary));
            } else {
                tvGroupNotice.setText("暂无公告");
                tvGroupNotice.setTextColor(getResources().getColor(R.color.text_secondary));
            }

            // 更新群头像显示
            if (groupInfo.avatar != null && !groupInfo.avatar.isEmpty()) {
                // The default drawable is passed as placeholder, so a failed load still shows an
                // image.
                com.android.qwx.qxim.utils.ImageLoader.loadImage(this, groupInfo.avatar, ivGroupAvatar, R.drawable.ic_group_default);
            } else {
                ivGroupAvatar.setImageResource(R.drawable.ic_group_default);
            }

            // 重新更新UI权限（确保基于最新的群设置）
            updateUIByPermission();
        }
    }

    /**
     * 更新联系人信息
     */
    private void updateContactInfo(ApiService.UserDetailItem userDetail) {
        if (userDetail != null) {
            // 更新成员列表中的联系人信息
            Contact contact = new Contact();
            // The user id is turned into its text form for Contact.
            contact.setId(String.valueOf(userDetail.user_id));
            // Falls back to account only when realname is null; an empty realname is kept as is.
            contact.setDisplayName(userDetail.realname != null ? userDetail.realname : userDetail.account);
            contact.setAvatar(userDetail.avatar);

            memberList.clear();
            memberList.add(contact);

            if (memberAdapter != null) {
                memberAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * 检查用户权限
     */
    private void checkUserPermission(List<com.android.qwx.qxim.network.GroupMemberItem> members) {
        // A null list leaves all role flags unchanged.
        if (members == null) {
            return;
        }

        // 获取当前用户信息
        String currentUserId = com.android.qwx.qxim.data.preferences.UserPreferences.getUserId(this);

        // 遍历成员列表，找到当前用户的角色
        for (com.android.qwx.qxim.network.GroupMemberItem member : members) {
            if (member.userInfo != null && String.valueOf(member.userInfo.id).equals(currentUserId)) {
                // Role 1 raises isAdmin and isAuth, role 2 raises isManager and isAuth, and any
                // other role raises nothing; the loop stops at the first match, and no flag is
                // ever set back to false here.
                if (member.role == 1) {
                    isAdmin = true; // 群主
                    isAuth = true;
                } else if (member.role == 2) {
                    isManager = true; // 管理员
                    isAuth = true;
                }
                break;
            }
        }

    }

    /**
     * 更新成员列表
     */
    private void updateMemberList(int totalCount) {
        // 更新成员数量
        memberCountText.setText(totalCount + " 人");

        // 通知适配器数据更新
        if (memberAdapter != null) {
            memberAdapter.notifyDataSetChanged();
        }

        // 设置查看群成员点击
        findViewById(R.id.layout_member_count).setOnClickListener(v -> {
            Intent intent = new Intent(this, GroupMemberListActivity.class);
            intent.putExtra("group_id", chatId);
            intent.putExtra("group_name", chatName);
            startActivity(intent);
        });

    }

    /**
     * 设置成员网格适配器
     */
    private void setupMemberAdapter() {
        // Five columns per row, the same grid the private path uses.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 5);
        memberRecyclerView.setLayoutManager(layoutManager);

        // 初始化适配器（使用基本配置，权限确定后再更新）
        memberAdapter = new GroupMemberAdapter(this, memberList, true, true); // 默认显示所有按钮
        memberAdapter.setOnMemberClickListener(new GroupMemberAdapter.OnMemberClickListener() {
            @Override
            public void onMemberClick(com.android.qwx.qxim.data.model.Contact member) {
                // 点击成员事件 - 直接打开用户详情页
                openUserDetailPage(member);
            }

            @Override
            public void onAddMemberClick() {
                // 添加成员按钮
                addGroupMember();
            }

            @Override
            public void onRemoveMemberClick() {
                // 移除成员按钮 - 使用独立的页面而不是弹窗
                Intent intent = new Intent(ChatInfoActivity.this, GroupMemberListActivity.class);
                // Removal goes through the member list page; this page's own removal code is not
                // reached from the grid.
                intent.putExtra("group_id", chatId);
                intent.putExtra("group_name", chatName);
                startActivity(intent);
            }
        });
        memberRecyclerView.setAdapter(memberAdapter);

    }

    /**
     * 设置私聊成员列表（显示好友和添加按钮，不显示删除按钮）
     */
    private void setupPrivateChatMemberList() {
        // 使用网格布局显示好友
        GridLayoutManager layoutManager = new GridLayoutManager(this, 5);
        memberRecyclerView.setLayoutManager(layoutManager);

        // 创建适配器，私聊模式显示添加按钮，不显示删除按钮
        memberAdapter = new GroupMemberAdapter(this, memberList, true, false);
        memberAdapter.setOnMemberClickListener(new GroupMemberAdapter.OnMemberClickListener() {
            @Override
            public void onMemberClick(com.android.qwx.qxim.data.model.Contact member) {
                // 点击成员事件 - 直接打开用户详情页
                openUserDetailPage(member);
            }

            @Override
            public void onAddMemberClick() {
                // 私聊模式，点击加号进入创建群聊页面
                createGroupChat();
            }

            @Override
            public void onRemoveMemberClick() {
                // 私聊模式不需要删除功能
            }
        });
        memberRecyclerView.setAdapter(memberAdapter);

    }

    /**
     * 创建群聊
     */
    private void createGroupChat() {
        Intent intent = new Intent(this, com.android.qwx.qxim.ui.contacts.ContactSelectionActivity.class);
        // Mode 1 plus the current partner's id lets the picker start a group that includes this
        // user; the result returns under request code 1002.
        intent.putExtra("selection_type", 1); // 创建群聊模式
        intent.putExtra("other_user_id", chatId); // 传递当前聊天的用户ID
        startActivityForResult(intent, 1002); // 使用请求码1002区分创建群聊
    }

    /**
     * 判断是否可以添加成员
     */
    private boolean canAddMembers() {
        // Example: a role-0 member gets true when invite is 1, but gets false before group info
        // arrives, because groupSetting is still null. Owners and managers get true as soon as
        // isAuth is set, and private chats always get false.
        Log.d("ChatInfoActivity", "groupSetting" + this.groupSetting);
        if (!isGroup) return false; // 私聊不能添加成员

        // 群主和管理员总是可以添加成员
        if (isAuth) {
            return true;
        }

        // 普通成员根据群设置决定
        return groupSetting != null && groupSetting.invite == 1;
    }

    /**
     * 根据权限更新UI
     */
    private void updateUIByPermission() {
        // 根据权限显示/隐藏清空聊天记录按钮
        if (isGroup) {
            // Hidden until the role is known; shown once isAuth (owner or manager) is set.
            findViewById(R.id.layout_clear_messages).setVisibility(isAuth ? View.VISIBLE : View.GONE);
        }

        // 更新成员适配器的权限状态
        if (isGroup && memberAdapter != null) {
            // Recomputed on each call, so it reflects whichever of the role flags and groupSetting
            // have arrived so far.
            boolean canAddMembers = canAddMembers();
            // The adapter's owner flag is fed from isAuth, so managers get the same adapter flags
            // as the owner.
            boolean isGroupOwner = isAuth;

            // 重新创建适配器以更新权限状态
            memberAdapter = new GroupMemberAdapter(this, memberList, canAddMembers, isGroupOwner);
            memberAdapter.setOnMemberClickListener(new GroupMemberAdapter.OnMemberClickListener() {
                @Override
                public void onMemberClick(com.android.qwx.qxim.data.model.Contact member) {
                    openUserDetailPage(member);
                }

                @Override
                public void onAddMemberClick() {
                    addGroupMember();
                }

                @Override
                public void onRemoveMemberClick() {
                    Intent intent = new Intent(ChatInfoActivity.this, GroupMemberListActivity.class);
                    intent.putExtra("group_id", chatId);
                    intent.putExtra("group_name", chatName);
                    startActivity(intent);
                }
            });
            memberRecyclerView.setAdapter(memberAdapter);

        }
    }

    /**
     * 设置免打扰状态
     */
    private void setMuteStatus(boolean isMute) {
        ApiService apiService = ApiClient.createService(ApiService.class);
        ApiService.SetNoticeRequest request = new ApiService.SetNoticeRequest();
        // The same id and group flag that picked this chat out of the chat list identify it to the
        // server.
        request.id = chatId;
        request.is_group = isGroup ? 1 : 0;
        // is_notice=1表示接收消息通知（关闭免打扰），is_notice=0表示开启免打扰
        request.is_notice = !isMute ? 1 : 0;

        apiService.setNotice(request).enqueue(new Callback<ApiService.ApiResponse<Object>>() {
            @Override
            public void onResponse(Call<ApiService.ApiResponse<Object>> call, Response<ApiService.ApiResponse<Object>> response) {
                String debugMsg = "免打扰设置响应: " + "HTTP=" + response.code() + ", body=" +
                        (response.body() != null ? response.body().code : "null") +
                        ", msg=" + (response.body() != null ? response.body().msg : "null");
                Log.d("ChatInfo", debugMsg);

                if (response.isSuccessful() && response.body() != null) {
                    if (response.body().code == 0) {
                        // The toast describes the requested state, e.g. isMute true shows the
                        // mute-on text.
                        String successMsg = isMute ? "已开启免打扰" : "已关闭免打扰";
                        UiToast.showShort(ChatInfoActivity.this, successMsg);
                    } else {
                        String errorMsg = response.body().msg != null ? response.body().msg : "设置失败";
                        UiToast.showShort(ChatInfoActivity.this, errorMsg);
                        // Put back once, with the listener held off: no second request.
                        setCheckedQuietly(muteSwitch, isMute);
                    }
                } else {
                    UiToast.showShort(ChatInfoActivity.this, "HTTP错误: " + response.code());
                    // Passing isMute restores the old state because the switch is the inverse of
                    // mute: before the tap it was checked exactly when isMute is now true.
                    setCheckedQuietly(muteSwitch, isMute);
                }
            }

            @Override
            public void onFailure(Call<ApiService.ApiResponse<Object>> call, Throwable t) {
                Log.e("ChatInfo", "免打扰设置网络失败", t);
                String errorMsg = "网络错误: " + (t.getMessage() != null ? t.getMessage() : "连接失败");
                UiToast.showShort(ChatInfoActivity.this, errorMsg);
                // A network failure restores the switch as well; no retry is made.
                setCheckedQuietly(muteSwitch, isMute);
            }
        });
    }

    /**
     * 设置置顶状态
     */
    private void setTopStatus(boolean isTop) {
        ApiService apiService = ApiClient.createService(ApiService.class);
        ApiService.SetChatTopRequest request = new ApiService.SetChatTopRequest();
        request.id = chatId;
        request.is_group = isGroup ? 1 : 0;
        // Sent straight from the switch state, unlike mute, which is inverted.
        request.is_top = isTop ? 1 : 0;

        apiService.setChatTop(request).enqueue(new Callback<ApiService.ApiResponse<Object>>() {
            @Override
            public void onResponse(Call<ApiService.ApiResponse<Object>> call, Response<ApiService.ApiResponse<Object>> response) {
                String debugMsg = "置顶设置响应: " + "HTTP=" + response.code() + ", body=" +
                        (response.body() != null ? response.body().code : "null") +
                        ", msg=" + (response.body() != null ? response.body().msg : "null");
                Log.d("ChatInfo", debugMsg);

                if (response.isSuccessful() && response.body() != null) {
                    if (response.body().code == 0) {
                        String successMsg = isTop ? "已置顶" : "已取消置顶";
                        UiToast.showShort(ChatInfoActivity.this, successMsg);
                    } else {
                        String errorMsg = response.body().msg != null ? response.body().msg : "设置失败";
                        UiToast.showShort(ChatInfoActivity.this, errorMsg);
                        // This puts the switch back to its previous state, with the listener held
                        // off, so no second request is sent.
                        setCheckedQuietly(topSwitch, !isTop);
                    }
                } else {
                    UiToast.showShort(ChatInfoActivity.this, "HTTP错误: " + response.code());
                    // The previous state is the opposite of the requested one, e.g. a failed pin
                    // request (isTop true) unchecks the switch again.
                    setCheckedQuietly(topSwitch, !isTop);
                }
            }

            @Override
            public void onFailure(Call<ApiService.ApiResponse<Object>> call, Throwable t) {
                Log.e("ChatInfo", "置顶设置网络失败", t);
                String errorMsg = "网络错误: " + (t.getMessage() != null ? t.getMessage() : "连接失败");
                UiToast.showShort(ChatInfoActivity.this, errorMsg);
                // 恢复开关状态
                setCheckedQuietly(topSwitch, !isTop);
            }
        });
    }

    /**
     * 显示清空聊天记录确认对话框
     */
    private void showClearMessagesDialog() {
        // Reached only by the group owner; the request runs only after the user confirms.
        new AlertDialog.Builder(this)
                .setTitle("清空聊天记录")
                .setMessage("确定要清空所有聊天记录吗？此操作不可恢复。")
                .setPositiveButton("确定", (dialog, which) -> {
                    clearMessages();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * 清空聊天记录
     */
    private void clearMessages() {
        ApiService apiService = ApiClient.createService(ApiService.class);
        ApiService.ClearGroupMessageRequest request = new ApiService.ClearGroupMessageRequest();
        // Only a group id is sent, matching the rule that clearing is offered only for groups.
        request.group_id = chatId;

        apiService.clearGroupMessage(request).enqueue(new Callback<ApiService.ApiResponse<Object>>() {
            @Override
            public void onResponse(Call<ApiService.ApiResponse<Object>> call, Response<ApiService.ApiResponse<Object>> response) {
                String debugMsg = "清空消息响应: " + "HTTP=" + response.code() + ", body=" +
                        (response.body() != null ? response.body().code : "null") +
                        ", msg=" + (response.body() != null ? response.body().msg : "null");
                Log.d("ChatInfo", debugMsg);

                if (response.isSuccessful() && response.body() != null) {
                    // Success only shows a toast; this page holds no messages to refresh.
                    if (response.body().code == 0) {
                        UiToast.showShort(ChatInfoActivity.this, "聊天记录已清空");
                    } else {
                        String errorMsg = response.body().msg != null ? response.body().msg : "清空失败";
                        UiToast.showShort(ChatInfoActivity.this, errorMsg);
                    }
                } else {
                    UiToast.showShort(ChatInfoActivity.this, "HTTP错误: " + response.code());
                }
            }

            @Override
            public void onFailure(Call<ApiService.ApiResponse<Object>> call, Throwable t) {
                Log.e("ChatInfo", "清空消息网络失败", t);
                String errorMsg = "网络错误: " + (t.getMessage() != null ? t.getMessage() : "连接失败");
                UiToast.showShort(ChatInfoActivity.this, errorMsg);
            }
        });
    }

    /**
     * 显示退出群聊/解散群聊/删除好友确认对话框
     */
    private void showExitDialog() {
        // isAdmin is true only for role 1, so managers and members see leave while the owner sees
        // dissolve; private chats always get delete friend.
        String title = isGroup ? (isAdmin ? "解散群聊" : "退出群聊") : "删除好友";
        String message = isGroup ?
                (isAdmin ? "确定要解散群聊吗？" : "确定要退出群聊吗？") :
                "确定要删除好友吗？";

        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("确定", (dialog, which) -> {
                    if (isGroup) {
                        if (isAdmin) {
                            deleteGroup();
                        } else {
                            exitGroup();
                        }
                    } else {
                        deleteFriend();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * 解散群聊
     */
    private void deleteGroup() {
        ApiService apiService = ApiClient.createService(ApiService.class);
        ApiService.RemoveGroupRequest request = new ApiService.RemoveGroupRequest();
        request.group_id = chatId;

        apiService.removeGroup(request).enqueue(new Callback<ApiService.ApiResponse<Object>>() {
            @Override
            public void onResponse(Call<ApiService.ApiResponse<Object>> call, Response<ApiService.ApiResponse<Object>> response) {
                // Only code 0 closes the page; any other answer shows a fixed text and ignores the
                // server's message.
                if (response.isSuccessful() && response.body() != null && response.body().code == 0) {
                    UiToast.showShort(ChatInfoActivity.this, "群聊已解散");
                    setResult(RESULT_OK); // 聊天页随之关闭
                    finish();
                } else {
                    UiToast.showShort(ChatInfoActivity.this, "解散失败");
                }
            }

            @Override
            public void onFailure(Call<ApiService.ApiResponse<Object>> call, Throwable t) {
                UiToast.showShort(ChatInfoActivity.this, "网络错误");
            }
        });
    }

    /**
     * 退出群聊
     */
    private void exitGroup() {
        ApiService apiService = ApiClient.createService(ApiService.class);
        ApiService.RemoveGroupUserRequest request = new ApiService.RemoveGroupUserRequest();
        request.id = chatId;
        // Leaving sends the stored id of the current user to the same remove-member endpoint used
        // for removing others.
        request.user_id = com.android.qwx.qxim.data.preferences.UserPreferences.getUserId(this);

        apiService.removeGroupUser(request).enqueue(new Callback<ApiService.ApiResponse<Object>>() {
            @Override
            public void onResponse(Call<ApiService.ApiResponse<Object>> call, Response<ApiService.ApiResponse<Object>> response) {
                if (response.isSuccessful() && response.body() != null && response.body().code == 0) {
                    UiToast.showShort(ChatInfoActivity.this, "已退出群聊");
                    setResult(RESULT_OK); // 聊天页随之关闭
                    finish();
                } else {
                    UiToast.showShort(ChatInfoActivity.this, "退出失败");
                }
            }

            @Override
            public void onFailure(Call<ApiService.ApiResponse<Object>> call, Throwable t) {
                UiToast.showShort(ChatInfoActivity.this, "网络错误");
            }
        });
    }

    /**
     * 删除好友
     */
    private void deleteFriend() {
        // TODO: 实现删除好友功能
        UiToast.showShort(this, "删除好友功能开发中");
        finish();
    }

    /**
     * 打开用户详情页
     */
    private void openUserDetailPage(com.android.qwx.qxim.data.model.Contact member) {
        Intent intent = new Intent(this, com.android.qwx.qxim.ui.contacts.UserDetailActivity.class);
        // These three extras mirror the ones this page reads for private chats, so the detail page
        // has a name and avatar before any request returns.
        intent.putExtra("user_id", member.getId());
        intent.putExtra("user_name", member.getDisplayName());
        intent.putExtra("user_avatar", member.getAvatar());
        startActivity(intent);
    }

    /**
     * 显示成员详情
     */
    private void showMemberDetail(com.android.qwx.qxim.data.model.Contact member) {
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
        View view = LayoutInflater.from(this).inflate(R.layout.bottom_sheet_member_detail, null);
        bottomSheetDialog.setContentView(view);

        // 初始化视图
        ImageView ivMemberAvatar = view.findViewById(R.id.iv_member_avatar);
        TextView tvMemberName = view.findViewById(R.id.tv_member_name);
        TextView tvSendMessage = view.findViewById(R.id.tv_send_message);
        TextView tvRemoveMember = view.findViewById(R.id.tv_remove_member);

        // 设置成员信息
        tvMemberName.setText(member.getDisplayName());
        if (member.getAvatar() != null && !member.getAvatar().isEmpty()) {
            com.android.qwx.qxim.utils.ImageLoader.loadImage(this, member.getAvatar(), ivMemberAvatar, R.drawable.ic_avatar_default);
        } else {
            ivMemberAvatar.setImageResource(R.drawable.ic_avatar_default);
        }

        // 发消息选项
        tvSendMessage.setOnClickListener(v -> {
            bottomSheetDialog.dismiss();
            // 打开与该成员的聊天
            Intent intent = new Intent(this, ChatActivity.class);
            intent.putExtra("chat_id", member.getId());
            intent.putExtra("chat_name", member.getDisplayName());
            intent.putExtra("is_group", false);
            startActivity(intent);
        });

        // 移除成员选项 (仅管理员和群主可见)
        if (isAuth) {
            tvRemoveMember.setVisibility(View.VISIBLE);
            tvRemoveMember.setOnClickListener(v -> {
                bottomSheetDialog.dismiss();
                removeMember(member);
            });
        } else {
            tvRemoveMember.setVisibility(View.GONE);
        }

        bottomSheetDialog.show();
    }

    /**
     * 添加群成员
     */
    private void addGroupMember() {
        Intent intent = new Intent(this, com.android.qwx.qxim.ui.contacts.ContactSelectionActivity.class);
        // Mode 2 with group_id tells the picker to add people to this group; the result comes back
        // under request code 1001.
        intent.putExtra("selection_type", 2); // 添加成员模式
        intent.putExtra("group_id", chatId);

        // 获取现有成员ID列表
        ArrayList<String> existingMemberIds = new ArrayList<>();
        // Built from the loaded members only, which is at most the first page from
        // loadGroupMembers.
        for (com.android.qwx.qxim.data.model.Contact member : memberList) {
            existingMemberIds.add(member.getId());
        }
        intent.putStringArrayListExtra("existing_member_ids", existingMemberIds);

        startActivityForResult(intent, 1001); // 使用请求码1001
    }

    /**
     * 移除群成员
     */
    private void removeMember(com.android.qwx.qxim.data.model.Contact member) {
        new AlertDialog.Builder(this)
                .setTitle("移除成员")
                .setMessage("确定要移除 " + member.getDisplayName() + " 吗？")
                .setPositiveButton("确定", (dialog, which) -> {
                    performRemoveMember(member);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * 执行移除成员操作
     */
    private void performRemoveMember(com.android.qwx.qxim.data.model.Contact member) {
        ApiService apiService = ApiClient.createService(ApiService.class);
        ApiService.RemoveGroupUserRequest request = new ApiService.RemoveGroupUserRequest();
        request.id = chatId;
        request.user_id = member.getId();

        apiService.removeGroupUser(request).enqueue(new Callback<ApiService.ApiResponse<Object>>() {
            @Override
            public void onResponse(Call<ApiService.ApiResponse<Object>> call, Response<ApiService.ApiResponse<Object>> response) {
                if (response.isSuccessful() && response.body() != null && response.body().code == 0) {
                    UiToast.showShort(ChatInfoActivity.this, "已移除成员");

                    // 从本地列表移除
                    memberList.remove(member);
                    if (memberAdapter != null) {
                        memberAdapter.notifyDataSetChanged();
                    }

                    // 更新成员数量显示
                    memberCountText.setText(memberList.size() + " 人");
                } else {
                    UiToast.showShort(ChatInfoActivity.this, "移除失败");
                }
            }

            @Override
            public void onFailure(Call<ApiService.ApiResponse<Object>> call, Throwable t) {
                UiToast.showShort(ChatInfoActivity.this, "网络错误");
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 1001 is the picker in add mode; a null or empty selection does nothing.
        if (requestCode == 1001 && resultCode == RESULT_OK && data != null) {
            // 联系人选择完成 (添加成员)
            ArrayList<String> selectedUserIds = data.getStringArrayListExtra("selected_user_ids");
            if (selectedUserIds != null && !selectedUserIds.isEmpty()) {
                // 调用添加成员API
                addMembersToGroup(selectedUserIds.toArray(new String[0]));
            }
        } else if (requestCode == 1002 && resultCode == RESULT_OK && data != null) {
            // 创建群聊完成
            String groupId = data.getStringExtra("group_id");
            String groupName = data.getStringExtra("group_name");

            // Without a group_id nothing happens; a null name is passed on as is.
            if (groupId != null) {
                UiToast.showShort(this, "群聊创建成功");
                // 跳转到群聊页面
                Intent intent = new Intent(this, ChatActivity.class);
                intent.putExtra("chat_id", groupId);
                intent.putExtra("chat_name", groupName);
                intent.putExtra("is_group", true);
                startActivity(intent);
                finish(); // 关闭当前页面
            }
        } else if (resultCode == RESULT_OK) {
            // 处理图片选择或拍照返回
            Uri imageUri = null;

            // Any other RESULT_OK is treated as an image result: the gallery returns its URI in
            // data, while the camera writes to currentPhotoUri and may return no data at all.
            if (requestCode == REQUEST_CODE_PICK_IMAGE && data != null) {
                imageUri = data.getData();
            } else if (requestCode == REQUEST_CODE_TAKE_PHOTO) {
                // 相机拍照，使用之前保存的URI
                if (currentPhotoUri != null) {
                    imageUri = currentPhotoUri;
                }
            }

            // Cancelled pickers never get here, since resultCode must be RESULT_OK; a null URI
            // simply skips the upload.
            if (imageUri != null) {
                uploadGroupAvatar(imageUri);
            }
        }
    }

    /**
     * 添加成员到群组
     */
    private void addMembersToGroup(String[] userIds) {
        // 显示加载对话框
        android.app.ProgressDialog progressDialog = new android.app.ProgressDialog(this);
        // Not cancelable, so it stays until a callback dismisses it.
        progressDialog.setMessage("正在添加成员...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        ApiService apiService = ApiClient.createService(ApiService.class);
        ApiService.AddGroupUserRequest request = new ApiService.AddGroupUserRequest();
        request.id = chatId;

        // 将字符串数组转换为Integer列表
        List<Integer> userIdList = new ArrayList<>();
        // Ids that are not decimal integers are logged and dropped, e.g. ["12", "ab"] sends [12];
        // if every id fails, the request still goes out with an empty list.
        for (String userId : userIds) {
            try {
                userIdList.add(Integer.parseInt(userId));
            } catch (NumberFormatException e) {
                Log.w("ChatInfo", "无法转换用户ID: " + userId);
            }
        }
        request.user_ids = userIdList;

        apiService.addGroupUser(request).enqueue(new Callback<ApiService.ApiResponse<Object>>() {
            @Override
            public void onResponse(Call<ApiService.ApiResponse<Object>> call, Response<ApiService.ApiResponse<Object>> response) {
                progressDialog.dismiss();

                // On success the first page is reloaded, which also recomputes roles and rebuilds
                // the adapter.
                if (response.isSuccessful() && response.body() != null && response.body().code == 0) {
                    UiToast.showShort(ChatInfoActivity.this, "成员添加成功");

                    // 重新加载成员列表
                    loadGroupMembers();
                } else {
                    String errorMsg = "添加成员失败";
                    if (response.body() != null && response.body().msg != null) {
                        errorMsg = "添加成员失败: " + response.body().msg;
                    }
                    UiToast.showShort(ChatInfoActivity.this, errorMsg);
                }
            }

            @Override
            public void onFailure(Call<ApiService.ApiResponse<Object>> call, Throwable t) {
                progressDialog.dismiss();
                String errorMsg = "网络错误: " + t.getMessage();
                UiToast.showShort(ChatInfoActivity.this, errorMsg);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The up arrow enabled in setupToolbar just closes this page.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 显示编辑群聊名称对话框
     */
    private void showEditGroupNameDialog() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle("修改群聊名称");

        // 创建输入框
        final android.widget.EditText input = new android.widget.EditText(this);
        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
        // The box opens holding the current chatName, with the cursor placed after its last
        // character.
        input.setText(chatName); // 默认显示当前名称
        input.setSelection(chatName.length()); // 光标放在文本末尾
        input.setHint("请输入群聊名称");

        // 设置输入框的边距
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        input.setPadding(padding, padding, padding, padding);

        builder.setView(input);

        // 设置按钮
        builder.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface dialog, int which) {
                // AlertDialog closes on any button press, so a rejected name shows a toast and the
                // typed text is lost with the dialog.
                String newName = input.getText().toString().trim();
                // The input is trimmed first, so a name of only spaces counts as empty.
                if (newName.isEmpty()) {
                    UiToast.showShort(ChatInfoActivity.this, "群聊名称不能为空");
                    return;
                }

                // length counts Java chars, i.e. UTF-16 units; each common Chinese character
                // counts as one, so 20 such characters pass and 21 do not.
                if (newName.length() > 20) {
                    UiToast.showShort(ChatInfoActivity.this, "群聊名称不能超过20个字符");
                    return;
                }

                // 调用API修改群名
                editGroupName(newName);
            }
        });

        builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // 显示对话框
        android.app.AlertDialog dialog = builder.create();
        dialog.show();

        // 弹出软键盘
        dialog.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * 编辑群聊名称
     */
    private void editGroupName(String newName) {
        Log.d("ChatInfo", "修改群名: " + newName);
        // 添加调试日志
        Log.d("ChatInfo", "API请求参数: {id: \"" + chatId + "\", displayName: \"" + newName + "\"}");
        
        ApiService apiService = ApiClient.createService(ApiService.class);
        // The group id and new name go into the request through its constructor.
        ApiService.EditGroupNameRequest request = new ApiService.EditGroupNameRequest(chatId, newName);

        apiService.editGroupName(request).enqueue(new Callback<ApiService.ApiResponse<Object>>() {
            @Override
            public void onResponse(Call<ApiService.ApiResponse<Object>> call, Response<ApiService.ApiResponse<Object>> response) {
                String debugMsg = "修改群名响应: " + "HTTP=" + response.code() + ", body=" +
                        (response.body() != null ? response.body().code : "null") +
                        ", msg=" + (response.body() != null ? response.body().msg : "null");
                Log.d("ChatInfo", debugMsg);

                if (response.isSuccessful() && response.body() != null) {
                    if (response.body().code == 0) {
                        // 更新本地数据
                        chatName = newName;
                        // chatName is updated as well, so the QR page and member list opened later
                        // receive the new name.
                        chatNameText.setText(newName);
                        UiToast.showShort(ChatInfoActivity.this, "修改成功");

                        // 发送广播通知群名变更
                        android.content.Intent intent = new android.content.Intent("action.group.name.changed");
                        intent.putExtra("group_id", chatId);
                        intent.putExtra("new_name", newName);
                        // The broadcast carries group_id and new_name so any receiver of that
                        // action can refresh its copy.
                        sendBroadcast(intent);
                    } else {
                        String errorMsg = response.body().msg != null ? response.body().msg : "修改失败";
                        UiToast.showShort(ChatInfoActivity.this, errorMsg);
                    }
                } else {
                    UiToast.showShort(ChatInfoActivity.this, "HTTP错误: " + response.code());
                }
            }

            @Override
            public void onFailure(Call<ApiService.ApiResponse<Object>> call, Throwable t) {
                Log.e("ChatInfo", "修改群名网络失败", t);
                String errorMsg = "网络错误: " + (t.getMessage() != null ? t.getMessage() : "连接失败");
                UiToast.showShort(ChatInfoActivity.this, errorMsg);
            }
        });
    }

    /**
     * 显示编辑群公告对话框
     */
    private void showEditGroupNoticeDialog() {
        String currentNotice = tvGroupNotice.getText().toString();
        // The placeholder shown for an empty notice is mapped back to an empty string, so editing
        // starts blank rather than with that text.
        if ("暂无公告".equals(currentNotice)) {
            currentNotice = "";
        }

        // 创建输入框
        android.widget.EditText input = new android.widget.EditText(this);
        input.setText(currentNotice);
        input.setSelection(currentNotice.length()); // 光标放在文本末尾
        input.setHint("请输入群公告内容");

        // 设置输入框的行数和样式
        input.setMaxLines(5);
        input.setMinLines(3);
        input.setGravity(android.view.Gravity.TOP);
        input.setVerticalScrollBarEnabled(true);

        // 设置布局参数 - 使用wrap_content
        android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        // These margins are raw pixels, not dp.
        params.setMargins(50, 20, 50, 20); // 设置边距
        input.setLayoutParams(params);

        new AlertDialog.Builder(this)
                .setTitle("编辑群公告")
                .setView(input)
                .setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        // An empty result is sent as well, which clears the notice on the server.
                        String newNotice = input.getText().toString().trim();
                        editGroupNotice(newNotice);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * 编辑群公告
     */
    private void editGroupNotice(String newNotice) {
        ApiService apiService = ApiClient.createService(ApiService.class);
        ApiService.SetGroupNoticeRequest request = new ApiService.SetGroupNoticeRequest();
        request.id = chatId;
        request.notice = newNotice;

        apiService.setGroupNotice(request).enqueue(new Callback<ApiService.ApiResponse<String>>() {
            @Override
            public void onResponse(Call<ApiService.ApiResponse<String>> call, Response<ApiService.ApiResponse<String>> response) {
                String debugMsg = "编辑群公告响应: " + "HTTP=" + response.code() + ", body=" +
                        (response.body() != null ? response.body().code : "null") +
                        ", msg=" + (response.body() != null ? response.body().msg : "null");
                Log.d("ChatInfo", debugMsg);

                if (response.isSuccessful() && response.body() != null) {
                    if (response.body().code == 0) {
                        // 更新本地显示
                        if (newNotice != null && !newNotice.isEmpty()) {
                            tvGroupNotice.setText(newNotice);
                            tvGroupNotice.setTextColor(getResources().getColor(R.color.text_primary));
                        } else {
                            tvGroupNotice.setText("暂无公告");
                            tvGroupNotice.setTextColor(getResources().getColor(R.color.text_secondary));
                        }
                        UiToast.showShort(ChatInfoActivity.this, "群公告设置成功");
                    } else {
                        String errorMsg = response.body().msg != null ? response.body().msg : "设置失败";
                        UiToast.showShort(ChatInfoActivity.this, errorMsg);
                    }
                } else {
                    UiToast.showShort(ChatInfoActivity.this, "HTTP错误: " + response.code());
                }
            }

            @Override
            public void onFailure(Call<ApiService.ApiResponse<String>> call, Throwable t) {
                Log.e("ChatInfo", "编辑群公告网络失败", t);
                String errorMsg = "网络错误: " + (t.getMessage() != null ? t.getMessage() : "连接失败");
                UiToast.showShort(ChatInfoActivity.this, errorMsg);
            }
        });
    }

    /**
     * 显示群管理对话框
     */
    private void showGroupManageDialog() {
        // updateGroupInfo fills groupSetting, with defaults when the server sent none, so null
        // here only means the group info has not arrived yet.
        if (groupSetting == null) {
            UiToast.showShort(this, "群设置信息加载中请稍后");
            return;
        }

        BottomSheetDialog dialog = new BottomSheetDialog(this);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_group_manage, null);
        dialog.setContentView(view);

        // 初始化控件
        TextView tvCancel = view.findViewById(R.id.tv_cancel);
        TextView tvSave = view.findViewById(R.id.tv_save);
        Switch switchManage = view.findViewById(R.id.switch_manage);
        Switch switchInvite = view.findViewById(R.id.switch_invite);
        Switch switchHistory = view.findViewById(R.id.switch_history);
        Switch switchProfile = view.findViewById(R.id.switch_profile);
        RadioGroup radioGroupNospeak = view.findViewById(R.id.radio_group_nospeak);

        // 设置当前值
        switchManage.setChecked(groupSetting.manage == 1);
        switchInvite.setChecked(groupSetting.invite == 1);
        switchHistory.setChecked(groupSetting.history == 1);
        switchProfile.setChecked(groupSetting.profile == 1);

        // 设置静言过滤类型
        switch (groupSetting.nospeak) {
            // Values 0, 1 and 2 select the three radio buttons; any other value leaves none
            // checked.
            case 0:
                radioGroupNospeak.check(R.id.radio_nospeak_close);
                break;
            case 1:
                radioGroupNospeak.check(R.id.radio_nospeak_manage);
                break;
            case 2:
                radioGroupNospeak.check(R.id.radio_nospeak_owner);
                break;
        }

        // 设置按钮点击事件
        tvCancel.setOnClickListener(v -> dialog.dismiss());
        tvSave.setOnClickListener(v -> {
            // 获取新值
            ApiService.GroupSetting newSetting = new ApiService.GroupSetting();
            // Every switch is written back as 1 or 0, so the saved object carries all fields, not
            // just the changed ones.
            newSetting.manage = switchManage.isChecked() ? 1 : 0;
            newSetting.invite = switchInvite.isChecked() ? 1 : 0;
            newSetting.history = switchHistory.isChecked() ? 1 : 0;
            newSetting.profile = switchProfile.isChecked() ? 1 : 0;

            // 获取静言过滤类型
            int selectedRadioId = radioGroupNospeak.getCheckedRadioButtonId();
            // The reverse of the mapping above; if no button is checked, nospeak is left as the
            // new GroupSetting holds it.
            if (selectedRadioId == R.id.radio_nospeak_close) {
                newSetting.nospeak = 0;
            } else if (selectedRadioId == R.id.radio_nospeak_manage) {
                newSetting.nospeak = 1;
            } else if (selectedRadioId == R.id.radio_nospeak_owner) {
                newSetting.nospeak = 2;
            }

            // 保存设置
            saveGroupSetting(newSetting);
            // The sheet closes at once; the outcome arrives later as a toast.
            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * 保存群设置
     */
    private void saveGroupSetting(ApiService.GroupSetting newSetting) {
        ApiService apiService = ApiClient.createService(ApiService.class);
        ApiService.SetGroupSettingRequest request = new ApiService.SetGroupSettingRequest();
        // The whole setting object is sent, replacing the group's settings in one request.
        request.id = chatId;
        request.setting = newSetting;

        apiService.setGroupSetting(request).enqueue(new Callback<ApiService.ApiResponse<String>>() {
            @Override
            public void onResponse(Call<ApiService.ApiResponse<String>> call, Response<ApiService.ApiResponse<String>> response) {
                String debugMsg = "群设置响应: " + "HTTP=" + response.code() + ", body=" +
                        (response.body() != null ? response.body().code : "null") +
                        ", msg=" + (response.body() != null ? response.body().msg : "null");
                Log.d("ChatInfo", debugMsg);

                if (response.isSuccessful() && response.body() != null) {
                    // The local copy changes only on success, so after a failed save the dialog
                    // reopens with the old values.
                    if (response.body().code == 0) {
                        // 更新本地设置
                        groupSetting = newSetting;
                        UiToast.showShort(ChatInfoActivity.this, "群设置保存成功");
                    } else {
                        String errorMsg = response.body().msg != null ? response.body().msg : "设置失败";
                        UiToast.showShort(ChatInfoActivity.this, errorMsg);
                    }
                } else {
                    UiToast.showShort(ChatInfoActivity.this, "HTTP错误: " + response.code());
                }
            }

            @Override
            public void onFailure(Call<ApiService.ApiResponse<String>> call, Throwable t) {
                Log.e("ChatInfo", "群设置网络失败", t);
                String errorMsg = "网络错误: " + (t.getMessage() != null ? t.getMessage() : "连接失败");
                UiToast.showShort(ChatInfoActivity.this, errorMsg);
            }
        });
    }

    /**
     * 打开群二维码页面
     */
    private void openGroupQrCode() {
        // Opens for any group member, with the chatName current at that moment.
        Intent intent = new Intent(this, com.android.qwx.qxim.ui.group.GroupQrCodeActivity.class);
        intent.putExtra("group_id", chatId);
        intent.putExtra("group_name", chatName);
        startActivity(intent);
    }

    /**
     * 显示头像选择对话框
     */
    private void showAvatarOptionsDialog() {
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
        View view = LayoutInflater.from(this).inflate(R.layout.bottom_sheet_avatar_options, null);
        bottomSheetDialog.setContentView(view);

        // 从相册选择
        view.findViewById(R.id.tv_pick_from_album).setOnClickListener(v -> {
            bottomSheetDialog.dismiss();
            pickImageFromAlbum();
        });

        // 相机拍照
        view.findViewById(R.id.tv_take_photo).setOnClickListener(v -> {
            bottomSheetDialog.dismiss();
            takePhoto();
        });

        // 取消
        view.findViewById(R.id.tv_cancel).setOnClickListener(v -> {
            bottomSheetDialog.dismiss();
        });

        bottomSheetDialog.show();
    }

    /**
     * 从相册选择图片
     */
    private void pickImageFromAlbum() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
        } else {
            UiToast.showShort(this, "没有可用的相册应用");
        }
    }

    /**
     * 拍照
     */
    private void takePhoto() {
        // 检查相机权限
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // 请求相机权限
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    REQUEST_CODE_CAMERA_PERMISSION);
        } else {
            // 已有权限，直接打开相机
            openCamera();
        }
    }

    /**
     * 打开相机
     */
    private void openCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // resolveActivity returns null when no app can take pictures, and then only a toast is
        // shown.
        if (intent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                // 创建一个临时文件
                File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                if (storageDir != null) {
                    // The millisecond timestamp in the prefix plus createTempFile's own random
                    // part keep each file name unique.
                    photoFile = File.createTempFile(
                            "group_avatar_" + System.currentTimeMillis() + "_",
                            ".jpg",
                            storageDir
                    );
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            
            if (photoFile != null) {
                // 保存拍照的URI
                currentPhotoUri = FileProvider.getUriForFile(
                        this,
                        getPackageName() + ".fileprovider",
                        photoFile
                );
                // The camera writes the full picture to this content URI; FileProvider throws
                // IllegalArgumentException if no provider with this authority covers the
                // directory.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, currentPhotoUri);
                startActivityForResult(intent, REQUEST_CODE_TAKE_PHOTO);
            } else {
                UiToast.showShort(this, "无法创建相机文件");
            }
        } else {
            UiToast.showShort(this, "没有可用的相机应用");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
        if (requestCode == REQUEST_CODE_CAMERA_PERMISSION) {
            // An empty result array, which happens when the request is interrupted, counts as
            // denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 权限通过，打开相机
                openCamera();
            } else {
                UiToast.showShort(this, "需要相机权限才能拍照");
            }
        }
    }

    /**
     * 上传群头像
     */
    private void uploadGroupAvatar(Uri imageUri) {
        // 显示加载中提示
        android.app.ProgressDialog progressDialog = new android.app.ProgressDialog(this);
        progressDialog.setMessage("正在上传头像...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        try {
            // 尝试直接获取文件路径
            File file;
            // A URI whose path is an existing file is read directly; content URIs from the gallery
            // or FileProvider usually fail this check and are copied instead.
            String path = imageUri.getPath();
            if (path != null && !path.isEmpty() && new File(path).exists()) {
                file = new File(path);
            } else {
                // 如果获取不到路径，从URI复制到临时文件
                file = new File(getCacheDir(), "temp_group_avatar.jpg");
                // The copy always goes to the same cache file name and overwrites it on each
                // upload; try-with-resources closes both streams even when copying throws.
                try (InputStream inputStream = getContentResolver().openInputStream(imageUri)) {
                    if (inputStream == null) {
                        progressDialog.dismiss();
                        UiToast.showShort(this, "无法读取图片");
                        return;
                    }
                    try (FileOutputStream outputStream = new FileOutputStream(file)) {
                        // Copies in 4 KB chunks until read returns -1 at the end of the stream.
                        byte[] buffer = new byte[4096];
                        int bytesRead;
                        while ((bytesRead = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, bytesRead);
                        }
                    }
                }
            }

            if (!file.exists()) {
                progressDialog.dismiss();
                UiToast.showShort(this, "图片文件不存在");
                return;
            }

            // 创建请求体
            RequestBody idBody = RequestBody.create(MediaType.parse("text/plain"), chatId);
            // The image is labelled image/jpeg whatever its real format, sent in the form field
            // file, with the group id as a separate text part.
            RequestBody requestFile = RequestBody.create(MediaType.parse("image/jpeg"), file);
            MultipartBody.Part body = MultipartBody.Part.createFormData("file", file.getName(), requestFile);

            // 调用API上传头像
            ApiService apiService = ApiClient.createService(ApiService.class);
            Call<ApiService.ApiResponse<String>> call = apiService.uploadGroupAvatar(idBody, body);

            call.enqueue(new Callback<ApiService.ApiResponse<String>>() {
                @Override
                public void onResponse(Call<ApiService.ApiResponse<String>> call, Response<ApiService.ApiResponse<String>> response) {
                    progressDialog.dismiss();

                    if (response.isSuccessful() && response.body() != null && response.body().code == 0) {
                        String avatarUrl = response.body().data;
                        // An empty URL on a successful answer changes nothing and shows no
                        // message.
                        if (avatarUrl != null && !avatarUrl.isEmpty()) {
                            // 更新本地头像显示
                            com.android.qwx.qxim.utils.ImageLoader.loadImage(ChatInfoActivity.this, avatarUrl, ivGroupAvatar, R.drawable.ic_group_default);
                            UiToast.showShort(ChatInfoActivity.this, "头像上传成功");

                            // 发送广播通知群头像变更
                            android.content.Intent intent = new android.content.Intent("action.group.avatar.changed");
                            intent.putExtra("group_id", chatId);
                            intent.putExtra("avatar", avatarUrl);
                            // The broadcast carries group_id and the new avatar URL so other
                            // screens can refresh the group's picture.
                            sendBroadcast(intent);
                        }
                    } else {
                        String errorMsg = "上传失败";
                        if (response.body() != null && response.body().msg != null) {
                            errorMsg = response.body().msg;
                        }
                        UiToast.showShort(ChatInfoActivity.this, errorMsg);
                    }
                }

                @Override
                public void onFailure(Call<ApiService.ApiResponse<String>> call, Throwable t) {
                    progressDialog.dismiss();
                    String errorMsg = "网络错误: " + (t.getMessage() != null ? t.getMessage() : "连接失败");
                    UiToast.showShort(ChatInfoActivity.this, errorMsg);
                }
            });

        } catch (Exception e) {
            // Covers failures while resolving or copying the image; the dialog is dismissed here
            // because no callback will run.
            progressDialog.dismiss();
            UiToast.showShort(this, "图片处理失败: " + e.getMessage());
        }
    }
}
