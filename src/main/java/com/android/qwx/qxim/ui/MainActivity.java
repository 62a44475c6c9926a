package com.android.qwx.qxim.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.qwx.qxim.R;
import com.android.qwx.qxim.data.preferences.UserPreferences;
import com.android.qwx.qxim.databinding.ActivityMainBinding;
import com.android.qwx.qxim.service.WebSocketService;
import com.android.qwx.qxim.ui.chat.ChatListFragment;
import com.android.qwx.qxim.ui.contacts.ContactListFragment;
import com.android.qwx.qxim.ui.login.LoginActivity;
import com.android.qwx.qxim.ui.mine.MineFragment;

/**
 * 主页面：底部导航切换 消息 / 通讯录 / 我的
 */
public class MainActivity extends AppCompatActivity {

    private static final int REQUEST_NOTIFICATION_PERMISSION = 2001;
    /**
     * Same order as the bottom_navigation_menu items nav_chat, nav_contact, nav_mine.
     */
    private static final String[] TAGS = {"tab_chat", "tab_contact", "tab_mine"};

    private ActivityMainBinding binding;
    private final Fragment[] fragments = new Fragment[3];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!UserPreferences.isLoggedIn(this)) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        WebSocketService.startServiceIfNeeded(this);

        binding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // Fragments are shown and hidden rather than replaced, so the chat list keeps its
        // broadcast receiver while another tab is in front. After recreation the fragment manager
        // and the navigation view restore their own state; the fragments are picked up by tag.
        FragmentManager fm = getSupportFragmentManager();
        for (int i = 0; i < TAGS.length; i++) {
            fragments[i] = fm.findFragmentByTag(TAGS[i]);
        }
        binding.bottomNavigation.setOnItemSelectedListener(item -> {
            showTab(indexOf(item.getItemId()));
            return true;
        });
        if (savedInstanceState == null) {
            showTab(0);
        }

        requestNotificationPermission();
    }

    private int indexOf(int itemId) {
        if (itemId == R.id.nav_contact) return 1;
        if (itemId == R.id.nav_mine) return 2;
        return 0;
    }

    private void showTab(int index) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < fragments.length; i++) {
            if (i == index) {
                if (fragments[i] == null) {
                    fragments[i] = i == 0 ? new ChatListFragment() : i == 1 ? new ContactListFragment() : new MineFragment();
                    ft.add(R.id.fragment_container, fragments[i], TAGS[i]);
                } else {
                    ft.show(fragments[i]);
                }
            } else if (fragments[i] != null) {
                ft.hide(fragments[i]);
            }
        }
        ft.commit();
    }

    /**
     * 来电通知需要通知权限（Android 13+）
     */
    private void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        String[] perms = {Manifest.permission.POST_NOTIFICATIONS};
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.permission_explain_title)
                    .setMessage(R.string.permission_explain_notification)
                    .setPositiveButton(R.string.permission_explain_positive,
                            (d, w) -> ActivityCompat.requestPermissions(this, perms, REQUEST_NOTIFICATION_PERMISSION))
                    .setNegativeButton(R.string.permission_explain_negative, null)
                    .show();
        } else {
            ActivityCompat.requestPermissions(this, perms, REQUEST_NOTIFICATION_PERMISSION);
        }
    }
}
