/*
 * Hosts a four-tab pager of group lists with an optional search bar. The group list arrives as a
 * serialized extra, is cut down to entries whose is_group is 1, and is handed to
 * GroupPagerAdapter, which supplies a GroupListFragment for each page. The toolbar button shows or
 * hides the search bar. A search pushes the trimmed keyword only into the fragment of the page now
 * shown, and switching pages while the bar is open re-runs the search so the new page gets the
 * same keyword. Cancelling clears the field, hides the bar and clears the keyword on the current
 * page.
 */
package com.android.qwx.qxim.ui.group;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager2.widget.ViewPager2;

import com.android.qwx.qxim.R;
import com.android.qwx.qxim.data.model.GroupInfo;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GroupListActivity extends AppCompatActivity {

    public static final String EXTRA_GROUP_LIST = "extra_group_list";

    private LinearLayout searchLayout;
    private EditText etSearch;
    private boolean searchVisible = false;

    private TabLayout tabLayout;
    private ViewPager2 viewPager;

    /**
     * Filled once in onCreate, before the pager adapter is built, and is the list every tab starts
     * from.
     */
    private final List<GroupInfo> sourceGroups = new ArrayList<>();
    private GroupPagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_list);

        // Must run before initTabs, which hands sourceGroups to the pager adapter; initViews must
        // also come before initTabs because it assigns viewPager.
        initSourceData();

        setupToolbar();
        initViews();
        initTabs();
    }

    @SuppressWarnings("unchecked")
    private void initSourceData() {
        // A missing extra leaves sourceGroups empty rather than failing, so the tabs start with
        // nothing to show.
        ArrayList<GroupInfo> data = (ArrayList<GroupInfo>) getIntent().getSerializableExtra(EXTRA_GROUP_LIST);
        if (data == null) {
            return;
        }
        for (GroupInfo group : data) {
            // Null entries and entries whose is_group is anything but 1 are dropped; for example,
            // three entries where one has is_group 0 yield two.
            if (group == null || group.is_group != 1) {
                continue;
            }
            sourceGroups.add(group);
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView tvTitle = toolbar.findViewById(R.id.tv_title);
        tvTitle.setText(R.string.group_list_title);

        ImageButton btnBack = toolbar.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(v -> finish());

        ImageButton btnToggleSearch = toolbar.findViewById(R.id.btn_toggle_search);
        // Flips the current state, so each tap opens the bar if it is closed and closes it if it
        // is open.
        btnToggleSearch.setOnClickListener(v -> toggleSearch(!searchVisible));
    }

    private void initViews() {
        searchLayout = findViewById(R.id.layout_search);
        etSearch = findViewById(R.id.et_search);
        Button btnSearch = findViewById(R.id.btn_search);
        TextView tvCancel = findViewById(R.id.tv_cancel_search);

        btnSearch.setOnClickListener(v -> performSearch());

        tvCancel.setOnClickListener(v -> {
            etSearch.setText("");
            toggleSearch(false);
            // Resets the current page to its full list once the field is emptied and the bar is
            // hidden.
            applyKeywordToCurrentFragment("");
        });

        etSearch.setOnEditorActionListener((v, actionId, event) -> {
            // Accepts either the keyboard's search action or a hardware Enter key; returning true
            // consumes the event so it is not handled again.
            if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                performSearch();
                return true;
            }
            return false;
        });

        tabLayout = findViewById(R.id.tabLayout);
        viewPager = findViewById(R.id.viewPager);
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Runs only while the bar is open; keywords are pushed into one fragment at a
                // time, so without this a newly shown page would keep its own old filter.
                if (searchVisible) {
                    performSearch();
                }
            }
        });
    }

    private void initTabs() {
        pagerAdapter = new GroupPagerAdapter(this, sourceGroups);
        viewPager.setAdapter(pagerAdapter);
        final List<String> tabTitles = Arrays.asList(
                getString(R.string.group_tab_all),
                getString(R.string.group_tab_created),
                getString(R.string.group_tab_managed),
                getString(R.string.group_tab_joined)
        );
        // The title list has four entries, so the pager adapter must report at most four pages, or
        // get would throw for a fifth position.
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> tab.setText(tabTitles.get(position))).attach();
    }

    private void toggleSearch(boolean visible) {
        searchVisible = visible;
        searchLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            etSearch.requestFocus();
            // showSoftInput is posted so it runs after the field has been made visible and has
            // taken focus in this same call.
            etSearch.post(() -> {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(etSearch, InputMethodManager.SHOW_IMPLICIT);
                }
            });
        } else {
            etSearch.clearFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // Hiding takes effect at once through the field's window token and, unlike
                // showing, is not deferred.
                imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
            }
        }
    }

    private void performSearch() {
        // Trimmed here, so an all-space entry becomes empty and clears the filter instead of
        // searching.
        String keyword = etSearch.getText().toString().trim();
        applyKeywordToCurrentFragment(keyword);
    }

    private void applyKeywordToCurrentFragment(String keyword) {
        // If no fragment comes back for the current page, the keyword is silently dropped.
        GroupListFragment fragment = getFragmentAt(viewPager.getCurrentItem());
        if (fragment != null) {
            if (TextUtils.isEmpty(keyword)) {
                fragment.clearKeyword();
            } else {
                fragment.applyKeyword(keyword);
            }
        }
    }

    private GroupListFragment getFragmentAt(int position) {
        if (pagerAdapter != null) {
            return pagerAdapter.getFragment(position);
        }
        return null;
    }
}
