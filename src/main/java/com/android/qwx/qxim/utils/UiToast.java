/*
 * Shows toasts from any thread: each public method ends in show, which drops empty text, picks a
 * context and posts to the main thread when called from elsewhere.
 */
package com.android.qwx.qxim.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.StringRes;

import com.android.qwx.qxim.QXIMApplication;

/**
 * Toast 工具类
 * 可在任意线程调用；context 为空时使用应用上下文，文本为空时不提示
 */
public class UiToast {

    /**
     * Bound to the main looper, so posted toasts run on the UI thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void showShort(Context context, String text) {
        show(context, text, Toast.LENGTH_SHORT);
    }

    public static void showLong(Context context, String text) {
        show(context, text, Toast.LENGTH_LONG);
    }

    /**
     * 表单校验提示
     */
    public static void showValidation(Context context, @StringRes int resId) {
        Context ctx = context != null ? context : QXIMApplication.getInstance();
        if (ctx == null) {
            return;
        }
        // Resolved with the caller's context, so the screen's language applies.
        show(ctx, ctx.getString(resId), Toast.LENGTH_SHORT);
    }

    private static void show(Context context, String text, int duration) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        // Prefers the application context so the toast holds no screen, then falls back to the
        // given context and then to the app instance.
        Context appContext = context != null ? context.getApplicationContext() : null;
        final Context ctx = appContext != null ? appContext
                : (context != null ? context : QXIMApplication.getInstance());
        if (ctx == null) {
            return;
        }
        // On the main thread the toast shows at once; other threads post it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(ctx, text, duration).show();
        } else {
            mainHandler.post(() -> Toast.makeText(ctx, text, duration).show());
        }
    }
}
