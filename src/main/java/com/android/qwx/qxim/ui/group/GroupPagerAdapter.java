/*
 * Feeds four ViewPager2 pages, each a GroupListFragment built from a filtered copy of the group
 * list given at construction. Page 0 shows every group, and pages 1 to 3 show the groups whose
 * role is 1, 2 or 3. Each created fragment is remembered by position so that callers can reach it
 * later through getFragment.
 */
package com.android.qwx.qxim.ui.group;

import android.util.SparseArray;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.android.qwx.qxim.data.model.GroupInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 群列表分页适配器
 */
public class GroupPagerAdapter extends FragmentStateAdapter {

    /**
     * Never null after the constructor: a null argument is replaced with an empty list, so
     * filterGroups can read it without a null check.
     */
    private final List<GroupInfo> allGroups;
    /**
     * Filled only in createFragment, so getFragment returns null for a page that has not been
     * created yet. When the adapter recreates a page, the entry for that position is overwritten
     * with the new fragment.
     */
    private final SparseArray<GroupListFragment> fragments = new SparseArray<>();

    public GroupPagerAdapter(FragmentActivity fragmentActivity, List<GroupInfo> groups) {
        super(fragmentActivity);
        this.allGroups = groups != null ? groups : new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        // Fixed at four to match positions 0 to 3, the only positions filterGroups tells apart.
        return 4; // 全部群、我创建的群、我管理的群、我加入的群
    }

    @Override
    public Fragment createFragment(int position) {
        List<GroupInfo> filteredGroups = filterGroups(position);
        // The filtered list is wrapped in a new ArrayList, so each fragment gets its own list and
        // not the one filterGroups built.
        GroupListFragment fragment = GroupListFragment.newInstance(position, new ArrayList<>(filteredGroups));
        fragments.put(position, fragment);
        return fragment;
    }

    public GroupListFragment getFragment(int position) {
        return fragments.get(position);
    }

    /**
     * 根据位置过滤群组列表
     */
    private List<GroupInfo> filterGroups(int position) {
        List<GroupInfo> result = new ArrayList<>();
        // With no groups, every page receives an empty list.
        if (allGroups == null || allGroups.isEmpty()) return result;

        switch (position) {
            // Listed first but matched last. Position 0, and any value other than 1 to 3 (for
            // example 7), gets the full list, null entries included.
            default: // 全部群
                result.addAll(allGroups);
                break;
            case 1: // 我创建的群（role == 1）
                for (GroupInfo group : allGroups) {
                    // Null entries are skipped here and in the two role pages below. They appear
                    // only on the full-list page.
                    if (group != null && group.role == 1) {
                        result.add(group);
                    }
                }
                break;
            case 2: // 我管理的群（role == 2）
                for (GroupInfo group : allGroups) {
                    if (group != null && group.role == 2) {
                        result.add(group);
                    }
                }
                break;
            case 3: // 我加入的群（role == 3）
                for (GroupInfo group : allGroups) {
                    if (group != null && group.role == 3) {
                        result.add(group);
                    }
                }
                break;
        }
        return result;
    }
}
