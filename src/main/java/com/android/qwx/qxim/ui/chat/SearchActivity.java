/*
 * Lets the user filter their chat list by name, splitting matches into a people section and a
 * group section. onCreate builds the views, then loadContacts fetches the chat list once over the
 * network into allContacts. Every edit of the search box reruns search against that cached list,
 * with no further requests. search refills friendsResults and groupsResults, the lists given to
 * the two adapters, and updateCategoryVisibility shows each section only when it has rows and
 * shows the empty view when neither does. The search_type extra picks which kinds of chat may
 * match and what tapping a result opens.
 */
package com.android.qwx.qxim.ui.chat;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.android.qwx.qxim.data.model.Chat;
import com.android.qwx.qxim.databinding.ActivitySearchBinding;
import com.android.qwx.qxim.network.ApiClient;
import com.android.qwx.qxim.network.ApiService;
import com.android.qwx.qxim.ui.contacts.UserDetailActivity;
import com.android.qwx.qxim.utils.StatusBarUtils;
import com.android.qwx.qxim.utils.UiToast;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SearchActivity extends AppCompatActivity {
    private ActivitySearchBinding binding;
    private ApiService apiService;
    private SearchAdapter friendsAdapter;
    private SearchAdapter groupsAdapter;
    
    /**
     * Filled only by loadContacts, so typing before the request returns matches nothing until the
     * next edit after the data arrives.
     */
    private List<Chat> allContacts = new ArrayList<>();
    /**
     * These two lists are the ones passed to the adapters, so they are cleared and refilled in
     * place and never reassigned.
     */
    private List<Chat> friendsResults = new ArrayList<>();
    private List<Chat> groupsResults = new ArrayList<>();
    /**
     * 1 searches both people and groups, 2 only one-to-one chats, 3 only groups. It is set from
     * the search_type extra in initViews and stays 1 when the extra is absent.
     */
    private int searchType = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtils.setTransparentStatusBar(this, true);
        binding = ActivitySearchBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        
        // Created before initViews and loadContacts; loadContacts returns without a request if
        // this is null.
        apiService = ApiClient.createService(ApiService.class);
        
        initViews();
        loadContacts();
    }
    
    private void initViews() {

        binding.tvTitle.setText("搜索");
        binding.etSearch.setHint("请输入关键词");

        binding.etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every keystroke, so each character filters the cached list again.
                search(s.toString());

                binding.ivClear.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
        

        binding.ivBack.setOnClickListener(v -> finish());
        
        binding.ivClear.setOnClickListener(v -> {
            binding.etSearch.setText("");
            clearSearchResults();
        });
        

        // Both sections use openChat, whose target depends on searchType.
        friendsAdapter = new SearchAdapter(friendsResults, this::openChat);
        groupsAdapter = new SearchAdapter(groupsResults, this::openChat);

        binding.recyclerFriends.setLayoutManager(new LinearLayoutManager(this));
        binding.recyclerFriends.setAdapter(friendsAdapter);
        
        binding.recyclerGroups.setLayoutManager(new LinearLayoutManager(this));
        binding.recyclerGroups.setAdapter(groupsAdapter);
        

        Intent intent = getIntent();
        if (intent != null) {
            // Any value other than 2 or 3 keeps the generic title, and search treats only 1 as the
            // both-kinds mode, so other values match nothing.
            searchType = intent.getIntExtra("search_type", 1);
            if (searchType == 2) {
                binding.tvTitle.setText("搜索联系人");
            } else if (searchType == 3) {
                binding.tvTitle.setText("搜索群组");
            }
        }
    }
    

    private void loadContacts() {
        if (apiService == null) return;
        
        apiService.getChats().enqueue(new Callback<ApiService.ApiResponse<List<ApiService.ChatItem>>>() {
            @Override
            public void onResponse(Call<ApiService.ApiResponse<List<ApiService.ChatItem>>> call, 
                                  Response<ApiService.ApiResponse<List<ApiService.ChatItem>>> response) {
                // A non-success HTTP status, a null body, a nonzero code or null data leaves
                // allContacts as it was and shows no message; only a transport failure reaches
                // onFailure.
                if (response.isSuccessful() && response.body() != null && response.body().code == 0
                        && response.body().data != null) {
                    List<ApiService.ChatItem> chatItems = response.body().data;
                    allContacts.clear();
                    for (ApiService.ChatItem item : chatItems) {
                        // is_group equal to 1 marks a group and any other value a one-to-one chat;
                        // displayName becomes the name that search matches against.
                        Chat chat = new Chat(
                            item.id,
                            item.is_group == 1 ? "group" : "single",
                            item.displayName
                        );
                        chat.setAvatar(item.avatar);
                        chat.setGroup(item.is_group == 1);
                        allContacts.add(chat);
                    }
                }
            }
            
            @Override
            public void onFailure(Call<ApiService.ApiResponse<List<ApiService.ChatItem>>> call, Throwable t) {
                UiToast.showShort(SearchActivity.this, "网络错误");
            }
        });
    }
    

    private void search(String keyword) {
        // A keyword of only spaces counts as empty and hides both sections while showing the empty
        // view.
        if (keyword == null || keyword.trim().isEmpty()) {
            clearSearchResults();
            return;
        }
        
        friendsResults.clear();
        groupsResults.clear();
        
        // Matching is a case-insensitive substring test on the trimmed keyword: "  Ab " becomes
        // "ab" and matches a chat named "Abby". A chat with a null name never matches.
        String lowerKeyword = keyword.toLowerCase().trim();
        
        for (Chat chat : allContacts) {
            boolean match = (chat.getChatName() != null && chat.getChatName().toLowerCase().contains(lowerKeyword));
            
            if (match) {
                // With type 2 a matching group is dropped, and with type 3 a matching person is
                // dropped. Type 1 sorts each match into its own section.
                if (searchType == 2 && !chat.isGroup()) {
                    friendsResults.add(chat);
                } else if (searchType == 3 && chat.isGroup()) {
                    groupsResults.add(chat);
                } else if (searchType == 1) {
                    if (chat.isGroup()) {
                        groupsResults.add(chat);
                    } else {
                        friendsResults.add(chat);
                    }
                }
            }
        }
        
        // Both adapters are notified only after both lists are final, and then section visibility
        // is recomputed.
        friendsAdapter.notifyDataSetChanged();
        groupsAdapter.notifyDataSetChanged();
        
        updateCategoryVisibility();
    }
    
    /**
     * 清空搜索结果
     */
    private void clearSearchResults() {
        // Also reached from the clear button, so the sections and empty view are reset the same
        // way as for an empty keyword.
        friendsResults.clear();
        groupsResults.clear();
        friendsAdapter.notifyDataSetChanged();
        groupsAdapter.notifyDataSetChanged();
        updateCategoryVisibility();
    }
    

    private void updateCategoryVisibility() {
        boolean hasFriends = !friendsResults.isEmpty();
        boolean hasGroups = !groupsResults.isEmpty();
        
        binding.layoutFriends.setVisibility(hasFriends ? View.VISIBLE : View.GONE);
        binding.layoutGroups.setVisibility(hasGroups ? View.VISIBLE : View.GONE);
        
        boolean hasResults = hasFriends || hasGroups;
        // The empty view is shown exactly when both sections are hidden.
        binding.layoutEmpty.setVisibility(hasResults ? View.GONE : View.VISIBLE);
    }
    

    private void openChat(Chat chat) {
        try {

            // In contact search a person opens their profile and this screen stays open. Every
            // other case opens the conversation and closes the search.
            if (searchType == 2 && !chat.isGroup()) {
                Intent detailIntent = new Intent(this, UserDetailActivity.class);
                detailIntent.putExtra("user_id", chat.getChatId());
                startActivity(detailIntent);
                return;
            }
            

            Intent intent = new Intent(this, ChatActivity.class);
            intent.putExtra("chat_id", chat.getChatId());
            intent.putExtra("chat_name", chat.getChatName());
            // is_group is sent as 1 or 0 rather than as a boolean.
            intent.putExtra("is_group", chat.isGroup() ? 1 : 0);
            startActivity(intent);
            finish();
        } catch (Exception e) {
            UiToast.showShort(this, "打开聊天失败");
        }
    }
}
