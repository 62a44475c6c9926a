/*
 * Tracks agreement consent by comparing the version saved in UserPreferences with
 * AGREEMENT_VERSION; a null Context counts as not accepted and skips writes.
 */
package com.android.qwx.qxim.utils;

import android.content.Context;

import com.android.qwx.qxim.data.preferences.UserPreferences;

/**
 * 协议版本与同意状态管理工具类
 */
public final class AgreementUtils {

    /**
     * 当前协议版本（格式：yyyy-MM-dd），用于判断用户是否已同意该版本。
     */
    public static final String AGREEMENT_VERSION = "2025-11-13";

    private AgreementUtils() {
    }

    public static boolean isAgreementAccepted(Context context) {
        if (context == null) {
            return false;
        }
        String savedVersion = UserPreferences.getAgreementVersion(context);
        // A missing or older saved version fails this equals check, so raising the constant makes
        // every earlier acceptance read as false.
        return AGREEMENT_VERSION.equals(savedVersion);
    }

    public static void markAgreementAccepted(Context context) {
        if (context == null) {
            return;
        }
        // Saves the version together with the acceptance time in epoch milliseconds.
        UserPreferences.setAgreementAccepted(context, AGREEMENT_VERSION, System.currentTimeMillis());
    }

    public static void revokeAgreementAcceptance(Context context) {
        if (context == null) {
            return;
        }
        UserPreferences.clearAgreementAccepted(context);
    }
}
