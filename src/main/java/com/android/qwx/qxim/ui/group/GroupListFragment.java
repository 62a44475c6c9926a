/*
 * Shows one tab's groups. The starting list comes from the fragment arguments, is filtered locally
 * by keyword, and is replaced from the server when a broadcast for a group chat message arrives.
 * The activity calls applyKeyword and clearKeyword, which update currentKeyword and rebuild the
 * adapter's list through applyCurrentFilter. A server refresh rebuilds through the same method, so
 * an active keyword stays applied to the fresh data. The receiver is registered in onViewCreated
 * and unregistered in onDestroyView, refreshes are throttled to one per two seconds, and the
 * keyword calls need the view created first because they use the adapter and recyclerView set up
 * there.
 */
package com.android.qwx.qxim.ui.group;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.qwx.qxim.R;
import com.android.qwx.qxim.data.model.GroupInfo;
import com.android.qwx.qxim.network.ApiClient;
import com.android.qwx.qxim.network.ApiService;
import com.android.qwx.qxim.utils.BroadcastReceiverHelper;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GroupListFragment extends Fragment {

    private static final String ARG_TAB = "arg_tab";
    private static final String ARG_GROUPS = "arg_groups";

    private RecyclerView recyclerView;
    private View emptyView;
    private GroupListAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * Sent as the request type in refreshGroupListFromServer, so each tab asks the server for its
     * own list.
     */
    private int tabType;
    /**
     * The full, unfiltered list for this tab; the adapter only ever receives filtered lists built
     * from it.
     */
    private final List<GroupInfo> allGroups = new ArrayList<>();

    /**
     * Kept trimmed and never null; empty means no filter.
     */
    private String currentKeyword = "";
    private ApiService apiService;
    private BroadcastReceiver messageReceiver;
    /**
     * Time of the last accepted refresh; because it starts at 0, the first qualifying message
     * always gets through.
     */
    private long lastGroupListRefreshTs = 0L;
    /** 避免短时间内多条 NEW_MESSAGE 导致重复请求群列表 */
    private static final long GROUP_LIST_REFRESH_COOLDOWN_MS = 2000L;

    public static GroupListFragment newInstance(int tabType, ArrayList<GroupInfo> source) {
        GroupListFragment fragment = new GroupListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TAB, tabType);
        args.putSerializable(ARG_GROUPS, source);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments, tabType stays 0 and allGroups stays empty.
            tabType = getArguments().getInt(ARG_TAB, 0);
            @SuppressWarnings("unchecked")
            ArrayList<GroupInfo> list = (ArrayList<GroupInfo>) getArguments().getSerializable(ARG_GROUPS);
            if (list != null) {
                allGroups.addAll(list);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_group_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.recyclerView);
        emptyView = view.findViewById(R.id.emptyView);
        swipeRefresh = view.findViewById(R.id.swipeRefresh);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter must exist before applyCurrentFilter below, which hands it the list.
        adapter = new GroupListAdapter(getContext());
        recyclerView.setAdapter(adapter);

        // 初始化API服务
        apiService = ApiClient.createService(ApiService.class);

        // 禁用下拉刷新
        swipeRefresh.setEnabled(false);

        // Shows the argument data before the receiver can trigger any server refresh.
        applyCurrentFilter();
        registerMessageReceiver();
    }

    private void applyCurrentFilter() {
        List<GroupInfo> filtered = new ArrayList<>();
        // Matches substrings of the name, owner name or notice without regard to case, treating
        // null fields as empty; for example the keyword "Dev" becomes "dev" and matches a group
        // named "dev team".
        if (TextUtils.isEmpty(currentKeyword)) {
            filtered.addAll(allGroups);
        } else {
            String lower = currentKeyword.toLowerCase();
            for (GroupInfo group : allGroups) {
                String name = (group.name != null) ? group.name : "";
                String owner = (group.owner_name != null) ? group.owner_name : "";
                String notice = (group.notice != null) ? group.notice : "";
                if (name.toLowerCase().contains(lower)
                        || owner.toLowerCase().contains(lower)
                        || notice.toLowerCase().contains(lower)) {
                    filtered.add(group);
                }
            }
        }
        adapter.setGroups(filtered);
        // Swaps the list for the empty view whenever nothing passes the filter, including when
        // allGroups itself is empty.
        if (filtered.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    public void applyKeyword(String keyword) {
        currentKeyword = keyword != null ? keyword.trim() : "";
        applyCurrentFilter();
        // Jumps to the top because the filtered list may be shorter than the old scroll position.
        recyclerView.scrollToPosition(0);
    }

    public void clearKeyword() {
        // With a keyword set, clearing it refilters; when it is already empty, a copy of the full
        // list goes straight to the adapter, which shows the same rows an empty-keyword filter
        // would.
        if (!TextUtils.isEmpty(currentKeyword)) {
            currentKeyword = "";
            applyCurrentFilter();
        } else {
            adapter.setGroups(new ArrayList<>(allGroups));
            if (allGroups.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 注册消息接收器，用于监听群消息新增
     */
    private void registerMessageReceiver() {
        messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Ignores any action other than NEW_MESSAGE.
                if (intent == null || !"NEW_MESSAGE".equals(intent.getAction())) return;
                int isGroup = intent.getIntExtra("is_group", 0);
                String msgType = intent.getStringExtra("messageType");
                // Only group messages refresh the list, and messages of type webrtc are skipped
                // even in groups; is_group defaults to 0, so a broadcast without that extra is
                // ignored.
                if (isGroup != 1 || "webrtc".equals(msgType)) return;
                long now = System.currentTimeMillis();
                // With the 2000 ms cooldown, messages at t=10000 and t=11500 give one refresh
                // (1500 < 2000), and a message at t=12000 refreshes again.
                if (now - lastGroupListRefreshTs < GROUP_LIST_REFRESH_COOLDOWN_MS) return;
                lastGroupListRefreshTs = now;
                refreshGroupListFromServer();
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("NEW_MESSAGE");
        try {
            if (getActivity() != null) {
                // On every Android version, not exporting keeps broadcasts from other apps
                // out of this receiver. Registration errors are swallowed, and then no auto-reload
                // happens.
                BroadcastReceiverHelper.registerReceiver(getActivity(), messageReceiver, filter);
            }
        } catch (Exception ignored) {}
    }

    /**
     * 从服务器刷新群列表（无网络或失败时保留当前本地/Tab 数据，不清空）
     */
    private void refreshGroupListFromServer() {
        // Returns early if onViewCreated has not yet set apiService, or if the fragment is not
        // added to an activity.
        if (apiService == null) return;
        if (!isAdded()) return;
        try {
            ApiService.GetGroupListRequest request = new ApiService.GetGroupListRequest();
            request.type = tabType;
            request.page = 1;
            // Asks only for the first page of up to 200 groups, so any groups beyond that are not
            // loaded.
            request.limit = 200;
            apiService.getGroupList(request).enqueue(new Callback<ApiService.ApiResponse<List<ApiService.GroupInfo>>>() {
                @Override
                public void onResponse(Call<ApiService.ApiResponse<List<ApiService.GroupInfo>>> call,
                                       Response<ApiService.ApiResponse<List<ApiService.GroupInfo>>> response) {
                    try {
                        // Replaces the list only on an HTTP success whose body has code 0 and
                        // non-null data; an empty data list leaves this tab empty.
                        if (response.isSuccessful() && response.body() != null && response.body().code == 0
                                && response.body().data != null) {
                            allGroups.clear();
                            for (ApiService.GroupInfo g : response.body().data) {
                                if (g == null) continue;
                                GroupInfo out = new GroupInfo();
                                out.id = g.id;
                                out.name = g.name;
                                out.avatar = g.avatar;
                                out.owner_id = g.owner_id;
                                out.owner_name = g.owner_name;
                                out.notice = g.notice;
                                out.member_count = g.member_count;
                                out.role = g.role;
                                // The server sends is_join as an int and only 1 counts as joined,
                                // which decides whether tapping the row opens the chat.
                                out.is_join = (g.is_join == 1);
                                try {
                                    // create_time arrives as a string; null, empty or unparsable
                                    // values become 0.
                                    out.create_time = (g.create_time == null || g.create_time.isEmpty()) ? 0 : Long.parseLong(g.create_time);
                                } catch (Exception ignored) {
                                    out.create_time = 0;
                                }
                                // The setting is copied field by field into the local type; a null
                                // setting leaves out.setting unset.
                                if (g.setting != null) {
                                    GroupInfo.GroupSetting s = new GroupInfo.GroupSetting();
                                    s.invite = g.setting.invite;
                                    s.no_speak = g.setting.no_speak;
                                    s.notice = g.setting.notice;
                                    out.setting = s;
                                }
                                allGroups.add(out);
                            }
                            // Re-runs the filter so the current keyword still applies to the fresh
                            // list.
                            applyCurrentFilter();
                        }
                        // 失败时什么都不做，保留当前列表，不清空、不退出
                    } catch (Exception ignored) {}
                }

                @Override
                public void onFailure(Call<ApiService.ApiResponse<List<ApiService.GroupInfo>>> call, Throwable t) {
                    // 网络失败时保留当前列表，不清空、不退出
                }
            });
        } catch (Exception ignored) {}
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onViewCreated, so each view lifetime has its own
        // receiver; nulling the field makes a second pass do nothing.
        if (messageReceiver != null) {
            try {
                if (getActivity() != null) {
                    getActivity().unregisterReceiver(messageReceiver);
                }
            } catch (Exception ignored) {}
            messageReceiver = null;
        }
    }
}
