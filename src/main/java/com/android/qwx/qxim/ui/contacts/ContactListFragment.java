/*
 * Shows the contacts screen by fetching the contact list from the API and splitting its entries by
 * is_group into regular contacts, system-notification contacts and groups. Contacts are sorted by
 * index and handed to ContactListAdapter. onViewCreated runs loadContacts, which shows a spinner,
 * while onResume and pull-to-refresh run refreshContacts, which updates in place; on first display
 * both fetch. The invitation badge is set from each response's count and also from
 * FriendApplyManager on resume, so whichever returns last is shown. The index bar scrolls to the
 * touched letter's header, and adapter clicks open the detail, invitation and group-list screens.
 */
package com.android.qwx.qxim.ui.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.android.qwx.qxim.data.model.Contact;
import com.android.qwx.qxim.data.model.GroupInfo;
import com.android.qwx.qxim.data.preferences.UserPreferences;
import com.android.qwx.qxim.databinding.FragmentContactListBinding;
import com.android.qwx.qxim.network.ApiClient;
import com.android.qwx.qxim.network.ApiService;
import com.android.qwx.qxim.ui.group.GroupListActivity;
import com.android.qwx.qxim.utils.FriendApplyManager;
import com.android.qwx.qxim.utils.UiToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ContactListFragment extends Fragment implements ContactListAdapter.OnContactClickListener {
    
    private FragmentContactListBinding binding;
    private ContactListAdapter adapter;

    private ApiService apiService;

    private FriendApplyManager friendApplyManager;

    /**
     * Rebuilt from scratch on each successful response.
     */
    private List<Contact> contacts = new ArrayList<>();
    private List<Contact> systemContacts = new ArrayList<>();
    /**
     * Group entries from the last response, read by onGroupChatClick.
     */
    private final List<GroupInfo> groupChats = new ArrayList<>();
    private String currentUserId;
    
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, 
                           @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {
        binding = FragmentContactListBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }
    
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must run before loadContacts, whose callbacks use adapter; apiService must also be set
        // before the call.
        initViews();
        apiService = ApiClient.createService(ApiService.class);
        currentUserId = UserPreferences.getUserId(getContext());
        friendApplyManager = new FriendApplyManager(requireContext());
        loadContacts();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the one right after onViewCreated.
        refreshContacts();
        refreshFriendApplyBadge();
    }

    private void refreshFriendApplyBadge() {
        if (friendApplyManager == null) return;
        friendApplyManager.refreshUnreadCount(new FriendApplyManager.RefreshCallback() {
            @Override
            public void onSuccess(int friendApplyCount, int messageUnreadCount) {
                if (adapter != null) {
                    adapter.setNewInvitationBadge(friendApplyCount);
                }
            }
        });
    }
    
    private void initViews() {
        binding.recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new ContactListAdapter(this);
        binding.recyclerView.setAdapter(adapter);
        
        // The callbacks call setRefreshing(false) to stop the pull spinner.
        binding.swipeRefresh.setOnRefreshListener(this::refreshContacts);
        
        binding.indexBar.setOnIndexChangeListener(this::onIndexChange);
        
        if (binding.ivSearch != null) {
            binding.ivSearch.setOnClickListener(v -> {
                Intent intent = new Intent(getContext(), SearchUserActivity.class);
                startActivity(intent);
            });
        }
        
        if (binding.ivGroup != null) {
            binding.ivGroup.setOnClickListener(v -> {
            });
        }
    }
    
    private void loadContacts() {
        // The list stays hidden while the spinner shows; both callbacks reveal it again.
        binding.progressBar.setVisibility(View.VISIBLE);
        binding.recyclerView.setVisibility(View.GONE);
        ApiClient.enqueue(apiService.getContacts(), new ApiClient.ApiCallback<List<ApiService.UserItem>>() {
            @Override
            public void onSuccess(List<ApiService.UserItem> data, ApiService.ApiResponse<List<ApiService.UserItem>> fullResponse) {
                // A response can arrive after onDestroyView has nulled binding, so it is dropped.
                if (binding == null) return;
                binding.progressBar.setVisibility(View.GONE);
                mapAndShowContacts(data);
                // Must follow mapAndShowContacts, because setContacts creates a fresh invitation
                // entry with badge 0.
                adapter.setNewInvitationBadge(fullResponse.count);
                binding.recyclerView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError(int code, String message) {
                if (binding == null) return;
                binding.progressBar.setVisibility(View.GONE);
                String msg = (message == null || message.trim().isEmpty()) ? "加载联系人失败" : message;
                UiToast.showShort(getContext(), msg);
                // On failure the list still shows the fixed rows and a footer with 0.
                adapter.setContacts(Collections.emptyList());
                binding.recyclerView.setVisibility(View.VISIBLE);
            }
        });
    }
    
    /**
     * Unlike loadContacts, this keeps the current list visible and leaves it unchanged on error.
     */
    private void refreshContacts() {
        ApiClient.enqueue(apiService.getContacts(), new ApiClient.ApiCallback<List<ApiService.UserItem>>() {
            @Override
            public void onSuccess(List<ApiService.UserItem> data, ApiService.ApiResponse<List<ApiService.UserItem>> fullResponse) {
                if (binding == null) return;
                binding.swipeRefresh.setRefreshing(false);
                mapAndShowContacts(data);
                adapter.setNewInvitationBadge(fullResponse.count);
            }

            @Override
            public void onError(int code, String message) {
                if (binding == null) return;
                binding.swipeRefresh.setRefreshing(false);
                String msg = (message == null || message.trim().isEmpty()) ? "刷新失败" : message;
                UiToast.showShort(getContext(), msg);
            }
        });
    }

    /**
     * id is user_id, else id, else an empty string; name is displayName, else realname. An
     * is_group of 3 is dropped, 2 goes to system contacts, 1 goes to groups, and null or any other
     * value is a regular contact.
     */
    private void mapAndShowContacts(List<ApiService.UserItem> data) {
        contacts.clear();
        systemContacts.clear();
        groupChats.clear();
        if (data != null) {
            for (ApiService.UserItem item : data) {
                String id = item.user_id != null ? String.valueOf(item.user_id) :
                            (item.id != null ? String.valueOf(item.id) : "");
                String name = item.displayName != null ? item.displayName : item.realname;
                Contact c = new Contact(id, name, item.avatar);
                c.setPhone(item.account);
                // Otherwise the Contact keeps whatever index its constructor set.
                if (item.index != null && !item.index.isEmpty()) {
                    c.setIndex(item.index);
                }
                if (item.is_online != null) {
                    c.setOnline(item.is_online == 1);
                }
                if (item.is_group != null && item.is_group == 3) {
                    // entries of type 3 are not shown
                } else if (item.is_group != null && item.is_group == 2) {
                    systemContacts.add(c);
                } else if (item.is_group != null && item.is_group == 1) {
                    GroupInfo gi = mapGroupInfoFromUserItem(item);
                    if (gi != null) {
                        groupChats.add(gi);
                    }
                } else {
                    contacts.add(c);
                }
            }
        }
        // "#" sorts after every other index and the rest use String.compareTo, so "#", "B", "A"
        // becomes A, B, #. Collections.sort is stable, so contacts with the same index keep server
        // order. The adapter needs these contiguous runs.
        Collections.sort(contacts, (a, b) -> {
            if (a.getIndex().equals("#") && !b.getIndex().equals("#")) {
                return 1;
            } else if (!a.getIndex().equals("#") && b.getIndex().equals("#")) {
                return -1;
            }
            return a.getIndex().compareTo(b.getIndex());
        });
        adapter.setContacts(contacts, systemContacts);
    }
    
    private void onIndexChange(String index) {
        // -1 means no contact has that letter, so the list does not move.
        int position = findPositionByIndex(index);
        if (position >= 0) {
            // scrollToPosition brings the header into view but does not necessarily put it at the
            // top.
            binding.recyclerView.scrollToPosition(position);
        }
    }
    
    private int findPositionByIndex(String index) {
        return adapter.findPositionByIndex(index);
    }
    
    @Override
    public void onContactClick(Contact contact) {
        Intent intent = new Intent(getContext(), UserDetailActivity.class);
        // The id may be an empty string when the entry had neither user_id nor id.
        intent.putExtra("user_id", contact.getId());
        startActivity(intent);
        
    }
    
    @Override
    public void onNewInvitationClick() {
        Intent intent = new Intent(getContext(), FriendApplyActivity.class);
        startActivity(intent);
    }
    
    @Override
    public void onGroupChatClick() {
        // Groups come only from entries with is_group 1 in the last response.
        if (groupChats.isEmpty()) {
            UiToast.showShort(getContext(), "暂无群聊");
            return;
        }
        Intent intent = new Intent(getContext(), GroupListActivity.class);
        // A fresh ArrayList gives putExtra a concrete serializable list rather than the List-typed
        // field.
        intent.putExtra("extra_group_list", new ArrayList<>(groupChats));
        startActivity(intent);
    }

    private GroupInfo mapGroupInfoFromUserItem(ApiService.UserItem item) {
        if (item == null) return null;
        GroupInfo g = new GroupInfo();
        g.is_group = 1;
        // user_id if non-empty, else id, else an empty string; an empty id makes the next line
        // drop the entry.
        g.id = item.user_id != null && !item.user_id.isEmpty() ? item.user_id : (item.id != null ? item.id : "");
        if (g.id == null || g.id.isEmpty()) return null;
        g.name = item.displayName != null ? item.displayName : item.realname;
        g.avatar = item.avatar;
        // A missing role defaults to 3; role 1 records the current user as owner.
        g.role = item.role != null ? item.role : 3;
        g.is_join = true;
        g.notice = item.lastContent;
        if (g.role == 1 && currentUserId != null) {
            g.owner_id = currentUserId;
        }
        return g;
    }
    
    @Override
    public void onSystemNotificationClick() {
        UiToast.showShort(getContext(), "系统通知");
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the view binding; async callbacks check for null before touching views.
        binding = null;
    }
}
