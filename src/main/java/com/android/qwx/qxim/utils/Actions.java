/*
 * Holds the in-app broadcast action string used to signal a profile update.
 */
package com.android.qwx.qxim.utils;

/**
 * 应用内广播 Action 常量
 */
public final class Actions {

    private Actions() {}

    /**
     * 个人资料更新广播
     */
    public static final String ACTION_PROFILE_UPDATED = "com.android.qwx.qximm.ACTION_PROFILE_UPDATED";
}
