/*
 * Searches other users by keyword and opens a chosen user's profile. A search starts from the
 * button, which warns about an empty keyword, or from the keyboard action, which ignores an empty
 * one. searchUsers shows the spinner, sends the keyword, and on reply either replaces the result
 * list or shows the empty view with a message naming the outcome. Each search replaces the
 * previous results completely rather than adding to them.
 */
package com.android.qwx.qxim.ui.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.android.qwx.qxim.data.model.User;
import com.android.qwx.qxim.databinding.ActivitySearchUserBinding;
import com.android.qwx.qxim.network.ApiClient;
import com.android.qwx.qxim.network.ApiService;
import com.android.qwx.qxim.ui.contacts.adapter.UserSearchAdapter;
import com.android.qwx.qxim.utils.UiToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SearchUserActivity extends AppCompatActivity {

    private ActivitySearchUserBinding binding;
    private ApiService apiService;

    /**
     * Cleared and refilled in place after each successful search, followed by
     * notifyDataSetChanged.
     */
    private List<User> userList;
    private UserSearchAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivitySearchUserBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        initViews();
        apiService = ApiClient.createService(ApiService.class);
        setupListeners();
    }

    private void initViews() {
        setTitle("添加朋友");

        // 初始化数据
        userList = new ArrayList<>();
        // A tapped result opens the profile screen with the user id as a string extra, the same
        // key FriendApplyActivity uses.
        adapter = new UserSearchAdapter(userList, user -> {
            Intent intent = new Intent(SearchUserActivity.this, UserDetailActivity.class);
            intent.putExtra("user_id", user.getUserId());
            startActivity(intent);
        });

        binding.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        binding.recyclerView.setAdapter(adapter);

        // 初始状态显示空视图
        binding.emptyView.setVisibility(View.VISIBLE);
        binding.recyclerView.setVisibility(View.GONE);
    }

    private void setupListeners() {
        if (binding.ivBack != null) {
            binding.ivBack.setOnClickListener(v -> onBackPressed());
        }

        binding.btnSearch.setOnClickListener(v -> {
            // Trimmed, so a keyword made only of spaces counts as empty.
            String key = binding.etSearch.getText().toString().trim();
            if (TextUtils.isEmpty(key)) {
                UiToast.showShort(SearchUserActivity.this, "请输入搜索关键词");
                return;
            }
            searchUsers(key);
        });

        // 回车键搜索
        binding.etSearch.setOnEditorActionListener((v, actionId, event) -> {
            String key = binding.etSearch.getText().toString().trim();
            if (!TextUtils.isEmpty(key)) {
                searchUsers(key);
            }
            // Returning true consumes every editor action, including when the keyword is empty and
            // no search runs.
            return true;
        });
    }

    /**
     * 搜索用户
     */
    private void searchUsers(String key) {
        // Hides both result views so the spinner is the only state shown while waiting.
        binding.progressBar.setVisibility(View.VISIBLE);
        binding.emptyView.setVisibility(View.GONE);
        binding.recyclerView.setVisibility(View.GONE);

        ApiService.SearchUserRequest request = new ApiService.SearchUserRequest(key);

        apiService.searchUsers(request).enqueue(new Callback<ApiService.ApiResponse<List<ApiService.UserItem>>>() {
            @Override
            public void onResponse(Call<ApiService.ApiResponse<List<ApiService.UserItem>>> call,
                                   Response<ApiService.ApiResponse<List<ApiService.UserItem>>> response) {
                // 隐藏加载状态
                binding.progressBar.setVisibility(View.GONE);

                // Four outcomes each end in one visible state: HTTP error, missing body, non-zero
                // code or null data, and success. Only success touches userList, so a failed
                // search leaves the old results in the list behind the empty view.
                if (response.isSuccessful()) {
                    if (response.body() != null) {
                        if (response.body().code == 0 && response.body().data != null) {
                            List<ApiService.UserItem> body = response.body().data;

                            // 转换数据
                            List<User> users = new ArrayList<>();
                            for (ApiService.UserItem apiUser : body) {
                                // The numeric user_id is turned into a string to match how ids are
                                // passed to the profile screen.
                                User user = new User(
                                        String.valueOf(apiUser.user_id),
                                        apiUser.realname,
                                        apiUser.avatar,
                                        apiUser.account
                                );
                                // 处理好友状态
                                boolean isFriend = false;
                                // The friend field is checked as either a FriendInfo object or a
                                // String. A FriendInfo with status 1 or the string "1" marks the
                                // user as a friend. Null, any other value such as "0", or any
                                // other type counts as not a friend.
                                if (apiUser.friend != null) {
                                    if (apiUser.friend instanceof ApiService.FriendInfo) {
                                        // 如果是FriendInfo对象
                                        int status = ((ApiService.FriendInfo) apiUser.friend).status;
                                        isFriend = (status == 1);
                                    } else if (apiUser.friend instanceof String) {
                                        // 如果是字符串
                                        String friendStr = (String) apiUser.friend;
                                        isFriend = "1".equals(friendStr);
                                    }
                                }
                                user.setIsFriend(isFriend);
                                users.add(user);
                            }

                            // 更新UI
                            userList.clear();
                            userList.addAll(users);
                            adapter.notifyDataSetChanged();

                            // A successful but empty result shows the not-found text instead of a
                            // blank list.
                            if (userList.isEmpty()) {
                                binding.emptyView.setVisibility(View.VISIBLE);
                                binding.recyclerView.setVisibility(View.GONE);
                                binding.tvEmpty.setText("未找到相关用户");
                            } else {
                                binding.emptyView.setVisibility(View.GONE);
                                binding.recyclerView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // 请求成功但code!=0或数据为空
                            binding.emptyView.setVisibility(View.VISIBLE);
                            binding.recyclerView.setVisibility(View.GONE);
                            // Shows the server's msg; when the code was 0 but data was null, this
                            // is whatever msg the server sent.
                            binding.tvEmpty.setText("搜索失败: " + response.body().msg);
                        }
                    } else {
                        // 响应体为空
                        binding.emptyView.setVisibility(View.VISIBLE);
                        binding.recyclerView.setVisibility(View.GONE);
                        binding.tvEmpty.setText("响应数据为空");
                    }
                } else {
                    // HTTP错误
                    String errorMessage = "HTTP错误: " + response.code();
                    try {
                        if (response.errorBody() != null) {
                            response.errorBody().string();
                        }
                    } catch (IOException e) {
                    }
                    // The shown message carries only the status code, for example "HTTP错误: 404",
                    // since the error body's text is read but not used.
                    binding.emptyView.setVisibility(View.VISIBLE);
                    binding.recyclerView.setVisibility(View.GONE);
                    binding.tvEmpty.setText(errorMessage);
                }
            }

            @Override
            public void onFailure(Call<ApiService.ApiResponse<List<ApiService.UserItem>>> call, Throwable t) {
                // The text includes the exception's message, so it depends on the kind of failure.
                String errorMsg = "网络错误: " + t.getMessage();

                // 隐藏加载状态
                binding.progressBar.setVisibility(View.GONE);
                binding.emptyView.setVisibility(View.VISIBLE);
                binding.recyclerView.setVisibility(View.GONE);
                binding.tvEmpty.setText(errorMsg);
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves exactly like the back key.
        onBackPressed();
        return true;
    }
}
