/*
 * Shows one user's profile screen. It first paints the id, name and avatar passed in the launching
 * intent, then asks the backend for the full detail record and fills in phone, email, remark and
 * gender. The response also decides which buttons appear, using the record's friend field. The
 * fetched record is kept in detailItem for updateUI, and the fetched name and avatar replace the
 * intent values, so later chat, call and add-friend actions use them. Buttons open the chat screen
 * or the call screen, or show dialogs that send delete-friend and add-friend requests, and each
 * network result is reported as a short toast.
 */
package com.android.qwx.qxim.ui.contacts;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.qwx.qxim.R;
import com.android.qwx.qxim.network.ApiClient;
import com.android.qwx.qxim.network.ApiService;
import com.android.qwx.qxim.ui.call.VideoCallActivity;
import com.android.qwx.qxim.ui.chat.ChatActivity;
import com.android.qwx.qxim.utils.ImageLoader;
import com.android.qwx.qxim.utils.UiToast;
import com.android.qwx.qxim.widget.CircleImageView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 用户详情页面
 */
public class UserDetailActivity extends AppCompatActivity {
    /**
     * Read from the "user_id" extra. It is the only key sent to the detail, delete and add
     * requests, and every action method checks it for null or empty before using it.
     */
    private String userId;
    /**
     * userName and userAvatar start as intent extras and may be overwritten in onResponse.
     * realname replaces the name only when it is non-empty, but avatar replaces the stored value
     * whenever it is non-null, even when it is empty.
     */
    private String userName;
    private String userAvatar;
    /**
     * Stays null until a response arrives with code 0 and non-null data. updateUI treats null as
     * "hide every detail row".
     */
    private ApiService.UserDetailItem detailItem;  // 保存详情信息
    
    private CircleImageView avatarView;
    private TextView nameView, positionView, companyView, mottoView;
    private TextView phoneView, emailView, remarkView, genderView;
    private LinearLayout phoneLayout, emailLayout, remarkLayout, genderLayout;
    /**
     * These buttons are optional in the layout, so initViews wires each one only if findViewById
     * found it.
     */
    private View btnSendMsg, btnRtc, btnDeleteFriend;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before initViews, because every findViewById call searches
        // this content view.
        setContentView(R.layout.activity_user_detail);

        Intent intent = getIntent();
        // 获取传递的参数
        userId = intent.getStringExtra("user_id");
        userName = intent.getStringExtra("user_name");
        userAvatar = intent.getStringExtra("user_avatar");

        // Order matters: views must be found before loadUserInfo writes to them. The API fetch is
        // started last so that its asynchronous result overwrites the intent values rather than
        // the reverse.
        initViews();
        setupToolbar();
        loadUserInfo();
        fetchUserDetailFromApi();
    }

    private void initViews() {
        avatarView = findViewById(R.id.iv_user_avatar);
        nameView = findViewById(R.id.tv_user_name);
        positionView = findViewById(R.id.tv_user_position);
        companyView = findViewById(R.id.tv_user_company);
        mottoView = findViewById(R.id.tv_user_motto);
        // Unlike the buttons below, the phone and email rows get listeners without a null check,
        // so the layout must contain ll_phone and ll_email.
        phoneLayout = findViewById(R.id.ll_phone);
        phoneView = findViewById(R.id.tv_phone);
        emailLayout = findViewById(R.id.ll_email);
        emailView = findViewById(R.id.tv_email);
        remarkLayout = findViewById(R.id.ll_remark);
        remarkView = findViewById(R.id.tv_remark);
        genderLayout = findViewById(R.id.ll_gender);
        genderView = findViewById(R.id.tv_gender);
        
        // 电话点击监听
        phoneLayout.setOnClickListener(v -> makeCall());
        
        // 邮箱点击监听
        emailLayout.setOnClickListener(v -> sendEmail());
        
        // 发送消息按钮
        btnSendMsg = findViewById(R.id.btn_send_message);
        if (btnSendMsg != null) {
            btnSendMsg.setOnClickListener(this::startChat);
        }
        
        // RTC通话按钮
        btnRtc = findViewById(R.id.btn_rtc_call);
        if (btnRtc != null) {
            btnRtc.setOnClickListener(this::startRtcCall);
        }
        
        // 删除好友按钮
        btnDeleteFriend = findViewById(R.id.btn_delete_friend);
        if (btnDeleteFriend != null) {
            btnDeleteFriend.setOnClickListener(this::deleteFriend);
        }

        // 添加好友按钮由 addToContacts 处理
        View btnAdd = findViewById(R.id.btn_add_friend);
        // Whether this button is visible is decided later, in the detail response, by the friend
        // check.
        if (btnAdd != null) btnAdd.setOnClickListener(this::addToContacts);
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("用户详情");
        }
        
        // The toolbar is used without a null check, so the layout must contain it; the navigation
        // arrow simply closes this screen.
        toolbar.setNavigationOnClickListener(view -> finish());
    }

    private void loadUserInfo() {
        // 从传递的参数中获取用户基本信息
        if (userAvatar != null && !userAvatar.isEmpty()) {
            ImageLoader.loadCircleImage(this, userAvatar, avatarView);
        }
        // Only intent values are shown here. Position, company, motto and the contact rows keep
        // their layout defaults until the detail response arrives.
        if (userName != null && !userName.isEmpty()) nameView.setText(userName);
        
        // 其余信息为空，等待从API获取
    }

    /**
     * 从后端API获取用户详情
     */
    private void fetchUserDetailFromApi() {
        // Any exception thrown while building the request, creating the service or enqueueing the
        // call is caught and ignored. In that case the screen keeps showing only the intent
        // values.
        try {
            ApiService.GetUserInfoRequest req = new ApiService.GetUserInfoRequest();
            req.user_id = userId;
            
            Call<ApiService.ApiResponse<ApiService.UserDetailItem>> call = 
                ApiClient.createService(ApiService.class).getUserInfo(req);
            
            // enqueue returns at once and runs the request in the background. Retrofit on Android
            // delivers these callbacks on the main thread, so the views can be updated directly
            // inside them.
            call.enqueue(new Callback<ApiService.ApiResponse<ApiService.UserDetailItem>>() {
                @Override
                public void onResponse(Call<ApiService.ApiResponse<ApiService.UserDetailItem>> call, 
                                     Response<ApiService.ApiResponse<ApiService.UserDetailItem>> response) {
                    
                    // A response with no body, a nonzero code or null data is dropped without any
                    // toast. Only transport failures reach onFailure and show an error.
                    if (response == null || response.body() == null || response.body().code != 0
                            || response.body().data == null) {
                        return;
                    }

                    detailItem = response.body().data;

                // 更新显示
                userName = detailItem.realname != null && !detailItem.realname.isEmpty() 
                         ? detailItem.realname : userName;
                // For example, suppose the intent gave an avatar URL and the server returns an
                // empty avatar. userAvatar becomes empty, the reload below is skipped and the
                // image drawn by loadUserInfo stays, but the call screen later receives the empty
                // string.
                userAvatar = detailItem.avatar != null ? detailItem.avatar : userAvatar;

                    // 加载头像
                    if (userAvatar != null && !userAvatar.isEmpty()) {
                        ImageLoader.loadCircleImage(UserDetailActivity.this, userAvatar, avatarView);
                    }
                    if (userName != null && !userName.isEmpty()) {
                        nameView.setText(userName);
                    }
                    if (detailItem.account != null && !detailItem.account.isEmpty()) {
                        phoneView.setText(detailItem.account);
                    }
                    if (detailItem.email != null && !detailItem.email.isEmpty()) {
                        emailView.setText(detailItem.email);
                    }
                    // The remark text is set here even when it is empty. updateUI then hides the
                    // remark row in that case.
                    if (detailItem.remark != null) remarkView.setText(detailItem.remark);
                    // Maps 1 to male and 2 to female; 0, negatives and any other code show
                    // unknown. updateUI repeats the same mapping.
                    genderView.setText(detailItem.sex == 1 ? "男" : 
                                      detailItem.sex == 2 ? "女" : "未知");
                    
                    // 控制添加好友按钮的显示
                    // 通过用户详情中的 friend 字段判断是否为好友
                    View addBtn = findViewById(R.id.btn_add_friend);
                    if (addBtn != null) {
                        // friend 为非字符串对象时表示是好友关系
                        boolean isFriend = (detailItem.friend != null && !(detailItem.friend instanceof String));
                        addBtn.setVisibility(isFriend ? View.GONE : View.VISIBLE);
                        
                        // 好友则显示删除、视频、发消息按钮
                        if (isFriend) {
                            // These three lookups have no null check, so whenever btn_add_friend
                            // exists, the delete, call and message buttons must also exist in the
                            // layout.
                            findViewById(R.id.btn_delete_friend).setVisibility(View.VISIBLE);
                            findViewById(R.id.btn_rtc_call).setVisibility(View.VISIBLE);
                            findViewById(R.id.btn_send_message).setVisibility(View.VISIBLE);
                        } else {
                            // 非好友隐藏这些按钮
                            findViewById(R.id.btn_delete_friend).setVisibility(View.GONE);
                            findViewById(R.id.btn_rtc_call).setVisibility(View.GONE);
                            findViewById(R.id.btn_send_message).setVisibility(View.GONE);
                        }
                    }
                    
                    // updateUI sets the same texts again and decides which rows are visible. Empty
                    // phone, email or remark rows are hidden, and the gender row is shown whenever
                    // detailItem exists.
                    updateUI();
                }
                
                @Override
                public void onFailure(Call<ApiService.ApiResponse<ApiService.UserDetailItem>> call, Throwable t) {
                    // If the throwable is null, a generic network-error text is shown instead of
                    // its message.
                    UiToast.showShort(UserDetailActivity.this, "获取用户详情失败: " +
                        (t != null ? t.getMessage() : "网络错误"));
                }
            });
        } catch (Exception e) {
        }
    }
    
    /**
     * 更新UI显示
     */
    private void updateUI() {
        // 电话
        if (detailItem != null && detailItem.account != null && !detailItem.account.isEmpty()) {
            // Visibility depends only on detailItem. Calling this method before a successful
            // response leaves detailItem null and hides the phone, email, remark and gender rows.
            phoneView.setText(detailItem.account);
            phoneLayout.setVisibility(View.VISIBLE);
        } else {
            phoneLayout.setVisibility(View.GONE);
        }
        
        // 邮箱
        if (detailItem != null && detailItem.email != null && !detailItem.email.isEmpty()) {
            emailView.setText(detailItem.email);
            emailLayout.setVisibility(View.VISIBLE);
        } else {
            emailLayout.setVisibility(View.GONE);
        }
        
        // 备注
        if (remarkView != null && detailItem != null && detailItem.remark != null && !detailItem.remark.isEmpty()) {
            remarkView.setText(detailItem.remark);
            remarkLayout.setVisibility(View.VISIBLE);
        } else if (remarkView != null) {
            remarkLayout.setVisibility(View.GONE);
        }
        
        // 性别
        if (genderView != null && detailItem != null) {
            // Same mapping as in onResponse: a sex value of 0 or 3 shows unknown, and the row
            // stays visible as long as detailItem is set.
            genderView.setText(detailItem.sex == 1 ? "男" : (detailItem.sex == 2 ? "女" : "未知"));
            genderLayout.setVisibility(View.VISIBLE);
        } else if (genderView != null) {
            genderLayout.setVisibility(View.GONE);
        }
    }
    
    /**
     * 拨打电话
     */
    private void makeCall() {
        // Reads the number from the visible view rather than from detailItem, so it dials whatever
        // text the row currently shows. An empty view does nothing.
        String phoneNumber = phoneView != null ? phoneView.getText().toString() : "";
        if (phoneNumber != null && !phoneNumber.isEmpty()) {
            // ACTION_DIAL only opens the dialer with the number filled in. The user still presses
            // call, so no call permission is needed.
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + phoneNumber));
            startActivity(intent);
        }
    }
    
    /**
     * 发送邮件
     */
    private void sendEmail() {
        String email = emailView != null ? emailView.getText().toString() : "";
        if (email != null && !email.isEmpty()) {
            // The address goes in an EXTRA_EMAIL array, which is the form mail apps expect. The
            // chooser lets the user pick which app sends the message, with a fixed subject line.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
            intent.putExtra(Intent.EXTRA_SUBJECT, "来自IM的消息");
            startActivity(Intent.createChooser(intent, "发送邮件"));
        }
    }

    /**
     * 开始聊天
     */
    public void startChat(View view) {
        if (userId == null || userId.isEmpty()) {
            UiToast.showShort(this, "用户ID为空");
            return;
        }
        
        // Uses the possibly refreshed name and avatar. The name falls back to a generic label when
        // null, while the avatar extra may be null.
        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra("chat_id", userId);
        intent.putExtra("chat_name", userName != null ? userName : "用户");
        intent.putExtra("contact_avatar", userAvatar);
        intent.putExtra("is_group", false);
        
        startActivity(intent);
        // Closing this screen means that pressing back in the chat returns to whatever screen
        // opened the profile, not to the profile.
        finish();
    }

    /**
     * 开始RTC通话
     */
    public void startRtcCall(View view) {
        if (userId == null || userId.isEmpty()) {
            UiToast.showShort(this, "用户ID为空");
            return;
        }
        
        // 弹出确认对话框，选择通话类型
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("选择通话类型");
        builder.setItems(new CharSequence[]{"语音通话", "视频通话"}, (dialog, which) -> {
            // which is the tapped item's index in the array above. Tapping the second item gives
            // which = 1, so is_video is true and call_type below is 1; the first item gives 0 and
            // false.
            boolean isVideo = (which == 1); // 0:语音, 1:视频
            
            // If starting the call screen throws, for example because no activity handles the
            // intent, the dialog closes and a toast shows the message.
            try {
                // 启动 VideoCallActivity 进行 RTC 通话
                Intent intent = new Intent(this, VideoCallActivity.class);
                intent.putExtra("target_id", userId);
                intent.putExtra("target_name", userName != null ? userName : "用户");
                intent.putExtra("target_avatar", userAvatar != null ? userAvatar : "");
                intent.putExtra("is_video", isVideo);
                
                // 作为主动发起方启动通话
                intent.putExtra("call_status", 1);
                intent.putExtra("call_type", isVideo ? 1 : 0); // 1:视频 0:语音
                
                startActivity(intent);
            } catch (Exception e) {
                UiToast.showShort(this, "启动通话失败: " + e.getMessage());
            }
        });
        // A null listener means the cancel button only dismisses the dialog.
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    /**
     * 删除好友
     */
    public void deleteFriend(View view) {
        if (userId == null || userId.isEmpty()) {
            UiToast.showShort(this, "用户ID为空");
            return;
        }
        
        new AlertDialog.Builder(this)
                .setTitle("确认删除好友")
                .setMessage("删除后将无法接收该好友的消息，确定要删除吗？")
                .setPositiveButton("删除", (dialog, which) -> {
                    try {
                        com.android.qwx.qxim.network.ApiService.DeleteFriendRequest request = 
                            new com.android.qwx.qxim.network.ApiService.DeleteFriendRequest();
                        // The delete request carries the user id in its id field, while the add
                        // request uses user_id.
                        request.id = userId;

                        Call<com.android.qwx.qxim.network.ApiService.ApiResponse<Object>> call = 
                            com.android.qwx.qxim.network.ApiClient.createService(com.android.qwx.qxim.network.ApiService.class)
                                .deleteFriend(request);

                        call.enqueue(new Callback<com.android.qwx.qxim.network.ApiService.ApiResponse<Object>>() {
                            @Override
                            public void onResponse(Call<com.android.qwx.qxim.network.ApiService.ApiResponse<Object>> call, 
                                                 Response<com.android.qwx.qxim.network.ApiService.ApiResponse<Object>> response) {
                                // On a nonzero code the server's msg text is shown. The fixed
                                // fallback is used only when there is no response or no body.
                                if (response == null || response.body() == null || response.body().code != 0) {
                                    String msg = response != null && response.body() != null ? response.body().msg : "删除失败";
                                    UiToast.showShort(UserDetailActivity.this, msg);
                                    return;
                                }
                                
                                UiToast.showShort(UserDetailActivity.this, "已删除好友");
                                // After a successful delete the screen closes, so the user does
                                // not stay on a profile whose friend buttons are now out of date.
                                finish();
                            }

                            @Override
                            public void onFailure(Call<com.android.qwx.qxim.network.ApiService.ApiResponse<Object>> call, Throwable t) {
                                UiToast.showShort(UserDetailActivity.this, "删除失败: " + 
                                    (t != null ? t.getMessage() : "网络错误"));
                            }
                        });
                    } catch (Exception e) {
                        UiToast.showShort(this, "删除失败: " + e.getMessage());
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * 添加好友：弹出对话框输入申请备注并发送好友申请
     */
    public void addToContacts(View view) {
        if (userId == null || userId.isEmpty()) {
            UiToast.showShort(this, "用户ID为空");
            return;
        }

        final EditText et = new EditText(this);
        et.setHint("请输入申请原因（可选）");
        // Converts dp to pixels using the screen density. At density 2.0 the padding is 32 px and
        // the minimum height below is 96 px; at density 3.0 they are 48 px and 144 px.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        et.setPadding(padding, padding, padding, padding);
        et.setMinHeight((int) (48 * getResources().getDisplayMetrics().density));

        new AlertDialog.Builder(this)
                .setTitle("添加好友")
                .setMessage("向 " + (userName != null ? userName : userId) + " 发送好友申请")
                .setView(et)
                .setNegativeButton("取消", null)
                .setPositiveButton("发送申请", (dialog, which) -> {
                    // The text is trimmed, and an empty text is allowed. In that case the request
                    // is still sent with an empty remark.
                    String remark = et.getText() != null ? et.getText().toString().trim() : "";
                    try {
                        com.android.qwx.qxim.network.ApiService.AddFriendRequest request = new com.android.qwx.qxim.network.ApiService.AddFriendRequest();
                        request.user_id = userId;
                        request.remark = remark == null ? "" : remark;

                        Call<com.android.qwx.qxim.network.ApiService.ApiResponse<Object>> call = 
                            com.android.qwx.qxim.network.ApiClient.createService(com.android.qwx.qxim.network.ApiService.class).addFriend(request);

                        call.enqueue(new Callback<com.android.qwx.qxim.network.ApiService.ApiResponse<Object>>() {
                            @Override
                            public void onResponse(Call<com.android.qwx.qxim.network.ApiService.ApiResponse<Object>> call,
                                                   Response<com.android.qwx.qxim.network.ApiService.ApiResponse<Object>> response) {
                                // Success only shows a toast. The screen stays open and the
                                // buttons are not changed here; they change the next time the
                                // detail response runs.
                                if (response != null && response.body() != null && response.body().code == 0) {
                                    UiToast.showShort(UserDetailActivity.this, "好友申请已发送");
                                } else {
                                    String msg = response != null && response.body() != null ? response.body().msg : "添加失败";
                                    UiToast.showShort(UserDetailActivity.this, msg);
                                }
                            }

                            @Override
                            public void onFailure(Call<com.android.qwx.qxim.network.ApiService.ApiResponse<Object>> call, Throwable t) {
                                UiToast.showShort(UserDetailActivity.this, "添加失败: " + (t != null ? t.getMessage() : "网络错误"));
                            }
                        });
                    } catch (Exception e) {
                        UiToast.showShort(this, "添加失败: " + e.getMessage());
                    }
                })
                .show();
    }

    /**
     * 分享联系人
     */
    public void shareContact(View view) {
        // Shares only the display name as plain text through the system chooser, with no id or
        // avatar.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, "联系人: " + userName);
        startActivity(Intent.createChooser(intent, "分享联系人"));
    }
}
