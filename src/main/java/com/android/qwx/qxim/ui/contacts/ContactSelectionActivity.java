/*
 * Lets the user pick people from a contact list fetched from the server, then either hands their
 * ids back to the caller or creates a new group chat with them. onCreate reads the mode, group id
 * and existing member ids from the intent, builds the views, and starts an asynchronous contact
 * load that fills allContacts. filteredContacts is the search-narrowed subset and is the same list
 * object the adapter displays. Adapter selection events keep selectedContacts and the counter in
 * step, and the complete button branches on selectionType: 2 returns the ids as a result, while
 * any other value posts a create-group request and opens the new chat on success.
 */
package com.android.qwx.qxim.ui.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.qwx.qxim.R;
import com.android.qwx.qxim.data.model.Contact;
import com.android.qwx.qxim.network.ApiClient;
import com.android.qwx.qxim.network.ApiService;
import com.android.qwx.qxim.ui.chat.ChatActivity;
import com.android.qwx.qxim.utils.UiToast;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 联系人选择页面
 * 用于创建新群聊或向群聊添加成员
 */
public class ContactSelectionActivity extends AppCompatActivity {
    private static final String TAG = "ContactSelection";
    
    private Toolbar toolbar;
    private EditText searchEditText;
    private RecyclerView contactRecyclerView;
    private TextView selectedCountText;
    private TextView completeButton;
    
    private ContactSelectionAdapter adapter;
    /**
     * allContacts holds every non-group contact from the last successful load. filteredContacts is
     * shared by reference with the adapter, so it is always cleared and refilled in place;
     * reassigning it would leave the adapter showing a stale list.
     */
    private List<Contact> allContacts = new ArrayList<>();
    private List<Contact> filteredContacts = new ArrayList<>();
    /**
     * The selection listener only adds a contact when it is not already present, so each contact
     * appears at most once; the order is the order in which contacts were tapped.
     */
    private List<Contact> selectedContacts = new ArrayList<>();
    /**
     * Replaced in onCreate by the intent extra before the adapter is built, so the adapter and the
     * contact loader both see the same list.
     */
    private List<String> existingMemberIds = new ArrayList<>(); // 群聊模式下的现有成员ID
    
    /**
     * Only the value 2 is ever tested, so the default of 1 or any other value behaves as
     * create-group mode.
     */
    private int selectionType; // 1=创建群聊, 2=添加成员
    private String groupId; // 群聊ID

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_selection);
        
        // 获取Intent参数
        Intent intent = getIntent();
        groupId = intent.getStringExtra("group_id");
        selectionType = intent.getIntExtra("selection_type", 1);
        // getStringArrayListExtra returns null when the extra is absent, and the fallback to an
        // empty list keeps the later contains checks here and in the adapter from throwing.
        existingMemberIds = intent.getStringArrayListExtra("existing_member_ids");
        if (existingMemberIds == null) {
            existingMemberIds = new ArrayList<>();
        }
        
        // The order matters: initViews fills the fields that the toolbar and list setup use, and
        // loadContacts runs last so the adapter already exists when the response callback notifies
        // it.
        initViews();
        setupToolbar();
        setupRecyclerView();
        setupSearchListener();
        loadContacts();
    }

    /**
     * 初始化视图组件
     */
    private void initViews() {
        toolbar = findViewById(R.id.toolbar);
        searchEditText = findViewById(R.id.et_search);
        contactRecyclerView = findViewById(R.id.rv_contacts);
        selectedCountText = findViewById(R.id.tv_selected_count);
        completeButton = findViewById(R.id.tv_complete);
        
        completeButton.setOnClickListener(v -> completeSelection());
        
        // Runs after selectionType has been read in onCreate, so the button already shows the
        // label for the correct mode, with the counter at 0.
        updateSelectedCount();
    }

    /**
     * 设置工具栏
     */
    private void setupToolbar() {
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            String title = selectionType == 2 ? "添加成员" : "选择联系人";
            getSupportActionBar().setTitle(title);
        }
    }

    /**
     * 设置RecyclerView
     */
    private void setupRecyclerView() {
        // Passes filteredContacts itself rather than a copy, so later refills plus
        // notifyDataSetChanged are what update the screen.
        adapter = new ContactSelectionAdapter(this, filteredContacts, existingMemberIds);
        adapter.setOnContactSelectListener(new ContactSelectionAdapter.OnContactSelectListener() {
            @Override
            public void onContactSelected(Contact contact, boolean selected) {
                // A tap that selects adds the contact, and one that deselects removes it; in both
                // cases the counter text is refreshed.
                if (selected) {
                    if (!selectedContacts.contains(contact)) {
                        selectedContacts.add(contact);
                    }
                } else {
                    selectedContacts.remove(contact);
                }
                updateSelectedCount();
            }
        });
        
        contactRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        contactRecyclerView.setAdapter(adapter);
    }

    /**
     * 设置搜索监听器
     */
    private void setupSearchListener() {
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filters on every keystroke using the whole current text, not just the changed
                // range.
                filterContacts(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    /**
     * 加载联系人列表
     */
    private void loadContacts() {
        ApiService apiService = ApiClient.createService(ApiService.class);
        Call<ApiService.ApiResponse<List<ApiService.UserItem>>> call = apiService.getContacts();
        
        call.enqueue(new Callback<ApiService.ApiResponse<List<ApiService.UserItem>>>() {
            @Override
            public void onResponse(Call<ApiService.ApiResponse<List<ApiService.UserItem>>> call, 
                                 Response<ApiService.ApiResponse<List<ApiService.UserItem>>> response) {
                // A load counts as successful only with an HTTP 2xx status, a non-null body and an
                // app-level code of 0; in any other case a toast is shown and the current lists
                // are left untouched.
                if (response.isSuccessful() && response.body() != null && response.body().code == 0) {
                    allContacts.clear();
                    if (response.body().data != null) {
                        for (ApiService.UserItem userItem : response.body().data) {
                            // 过滤掉群组，只显示联系人
                            if (userItem.is_group == null || userItem.is_group == 0) {
                                Contact contact = new Contact();
                                contact.setId(userItem.user_id);
                                // Uses realname whenever displayName is null.
                                contact.setDisplayName(userItem.displayName != null ? userItem.displayName : userItem.realname);
                                contact.setAvatar(userItem.avatar);
                                // Marks a contact as already in the group only in add-member mode,
                                // using its user_id to match the existing member ids.
                                contact.setIsInGroup(selectionType == 2 && existingMemberIds.contains(userItem.user_id));
                                allContacts.add(contact);
                            }
                        }
                    }
                    
                    // Resets the visible list to every contact, whatever text is currently in the
                    // search box.
                    filteredContacts.clear();
                    filteredContacts.addAll(allContacts);
                    adapter.notifyDataSetChanged();
                } else {
                    UiToast.showShort(ContactSelectionActivity.this, "加载联系人失败");
                }
            }

            @Override
            public void onFailure(Call<ApiService.ApiResponse<List<ApiService.UserItem>>> call, Throwable t) {
                android.util.Log.e(TAG, "加载联系人网络失败", t);
                UiToast.showShort(ContactSelectionActivity.this, "网络错误: " + (t.getMessage() != null ? t.getMessage() : "连接失败"));
            }
        });
    }

    /**
     * 过滤联系人
     */
    private void filterContacts(String query) {
        filteredContacts.clear();
        
        // A blank or whitespace-only query shows everyone. Otherwise the match is a
        // case-insensitive substring test on the display name, for example "Li" becomes "li" and
        // matches "Alice". The query itself is not trimmed, so its surrounding spaces still take
        // part in the match.
        if (query.trim().isEmpty()) {
            filteredContacts.addAll(allContacts);
        } else {
            for (Contact contact : allContacts) {
                if (contact.getDisplayName().toLowerCase().contains(query.toLowerCase())) {
                    filteredContacts.add(contact);
                }
            }
        }
        
        adapter.notifyDataSetChanged();
    }

    /**
     * 更新已选择数量显示
     */
    private void updateSelectedCount() {
        // Counts only contacts picked in this screen, because the adapter ignores taps on existing
        // members.
        selectedCountText.setText("已选 " + selectedContacts.size() + " 人");
        
        String buttonText = selectionType == 2 ? "完成" : "创建";
        completeButton.setText(buttonText);
    }

    /**
     * 完成选择操作
     */
    private void completeSelection() {
        // Stops here when nothing is selected, so neither mode ever runs with an empty selection.
        if (selectedContacts.isEmpty()) {
            UiToast.showShort(this, "请选择至少一个联系人");
            return;
        }
        
        if (selectionType == 2) {
            // 添加成员模式
            returnSelectedContacts();
        } else {
            // 创建群聊模式
            createGroup();
        }
    }

    /**
     * 返回选中的联系人（添加成员模式）
     */
    private void returnSelectedContacts() {
        // Sends the ids back as strings under "selected_user_ids" with RESULT_OK, and leaves it to
        // the caller to add them to the group.
        ArrayList<String> selectedIds = new ArrayList<>();
        for (Contact contact : selectedContacts) {
            selectedIds.add(contact.getId());
        }
        
        Intent resultIntent = new Intent();
        resultIntent.putStringArrayListExtra("selected_user_ids", selectedIds);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * 创建群聊（创建群聊模式）
     */
    private void createGroup() {
        // 转换为Integer类型的用户ID列表
        List<Integer> userIds = new ArrayList<>();
        for (Contact contact : selectedContacts) {
            try {
                // The request takes integer ids, so any id that is not numeric is logged and
                // skipped. For example, the selected ids "12" and "abc" send just [12].
                userIds.add(Integer.parseInt(contact.getId()));
            } catch (NumberFormatException e) {
                Log.w(TAG, "无法转换用户ID: " + contact.getId());
            }
        }
        
        // Stops when every selected id failed to parse, so no request is sent with an empty member
        // list.
        if (userIds.isEmpty()) {
            UiToast.showShort(this, "没有有效的用户ID");
            return;
        }
        
        // 调用创建群聊API
        ApiService apiService = ApiClient.createService(ApiService.class);
        
        // 创建请求对象
        final ApiService.CreateGroupRequest request = new ApiService.CreateGroupRequest();
        // The fixed default name is also used below as the chat title when the server returns no
        // name.
        request.name = "新群聊"; // 默认群聊名称
        request.user_ids = userIds;
        
        Call<ApiService.ApiResponse<ApiService.GroupInfo>> call = apiService.createGroup(request);
        
        call.enqueue(new Callback<ApiService.ApiResponse<ApiService.GroupInfo>>() {
            @Override
            public void onResponse(Call<ApiService.ApiResponse<ApiService.GroupInfo>> call, 
                                 Response<ApiService.ApiResponse<ApiService.GroupInfo>> response) {
                // 添加调试日志
                Log.d(TAG, "CreateGroup Response - HTTP Code: " + response.code());
                Log.d(TAG, "CreateGroup Response - isSuccessful: " + response.isSuccessful());
                
                // This block only writes log output; the success decision is made separately
                // below.
                if (response.body() != null) {
                    Log.d(TAG, "CreateGroup Response - body.code: " + response.body().code);
                    Log.d(TAG, "CreateGroup Response - body.msg: " + response.body().msg);
                } else {
                    Log.e(TAG, "CreateGroup Response - body is null");
                    // 尝试获取错误响应体
                    if (response.errorBody() != null) {
                        try {
                            String errorBody = response.errorBody().string();
                            Log.e(TAG, "CreateGroup Response - errorBody: " + errorBody);
                        } catch (Exception e) {
                            Log.e(TAG, "Failed to read errorBody", e);
                        }
                    }
                }
                
                // Uses the same success rule as the contact load: HTTP 2xx, a body, and a code of
                // 0.
                if (response.isSuccessful() && response.body() != null && response.body().code == 0) {
                    UiToast.showShort(ContactSelectionActivity.this, "群聊创建成功");
                    ApiService.GroupInfo groupInfo = response.body().data;
                    
                    // 跳转到聊天界面
                    Intent intent = new Intent(ContactSelectionActivity.this, ChatActivity.class);
                    // Opens the new group as a chat, with the group id passed as chat_id and
                    // is_group set to true.
                    intent.putExtra("chat_id", groupInfo.id);
                    
                    // 确保群聊名称不为空
                    String groupName = groupInfo.name;
                    // Falls back to the request's default name when the server's name is null or
                    // blank.
                    if (groupName == null || groupName.trim().isEmpty()) {
                        groupName = request.name;
                    }
                    intent.putExtra("chat_name", groupName);
                    intent.putExtra("is_group", true);
                    
                    startActivity(intent);
                    // Closes this screen so that pressing back from the new chat does not return
                    // to the picker.
                    finish();
                } else {
                    // 提供更详细的错误信息
                    String errorMsg = "创建群聊失败";
                    // Appends the server's msg when one is present; otherwise only the generic
                    // failure text is shown.
                    if (response.body() != null && response.body().msg != null) {
                        errorMsg = "创建群聊失败: " + response.body().msg;
                    }
                    Log.e(TAG, errorMsg);
                    UiToast.showShort(ContactSelectionActivity.this, errorMsg);
                }
            }

            @Override
            public void onFailure(Call<ApiService.ApiResponse<ApiService.GroupInfo>> call, Throwable t) {
                android.util.Log.e(TAG, "创建群聊网络失败", t);
                UiToast.showShort(ContactSelectionActivity.this, "网络错误: " + (t.getMessage() != null ? t.getMessage() : "连接失败"));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow closes the screen without calling setResult, so a caller waiting
        // for a result receives RESULT_CANCELED.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
