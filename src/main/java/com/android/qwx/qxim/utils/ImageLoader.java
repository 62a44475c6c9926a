/*
 * Loads images into ImageViews with Glide: plain, with placeholders, as circles or with rounded
 * corners. Every load method first asks with for a RequestManager and returns without loading when
 * that is null or the ImageView is null. with rejects a null context and an Activity that is
 * finishing or destroyed. Corner radii are given in dp and turned into pixels by dpToPx before the
 * transform is built.
 */
package com.android.qwx.qxim.utils;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;

import com.android.qwx.qxim.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

/**
 * 图片加载工具类（Glide）
 */
public class ImageLoader {

    public static void init(Context context) {
        // Only builds Glide's shared instance on the application context; nothing is loaded.
        Glide.get(context.getApplicationContext());
    }

    public static void clearMemoryCache(Context context) {
        Glide.get(context.getApplicationContext()).clearMemory();
    }

    public static void loadImage(Context context, String url, ImageView imageView) {
        RequestManager glide = with(context);
        if (glide == null || imageView == null) return;
        glide.load(url).into(imageView);
    }

    public static void loadImage(Context context, String url, ImageView imageView, @DrawableRes int placeholder) {
        // The same drawable serves while loading and after a failure.
        loadImage(context, url, imageView, placeholder, placeholder);
    }

    public static void loadImage(Context context, String url, ImageView imageView,
                                 @DrawableRes int placeholder, @DrawableRes int error) {
        RequestManager glide = with(context);
        if (glide == null || imageView == null) return;
        glide.load(url).placeholder(placeholder).error(error).into(imageView);
    }

    /**
     * 圆形头像，加载失败时显示默认头像
     */
    public static void loadCircleImage(Context context, String url, ImageView imageView) {
        RequestManager glide = with(context);
        if (glide == null || imageView == null) return;
        glide.load(url)
                .circleCrop()
                .placeholder(R.drawable.default_avatar)
                .error(R.drawable.default_avatar)
                .into(imageView);
    }

    /**
     * 圆角图片，裁剪铺满控件
     */
    public static void loadRoundCornerImage(Context context, String url, ImageView imageView, int radiusDp) {
        RequestManager glide = with(context);
        if (glide == null || imageView == null) return;
        // Cropping comes first, so the corners are rounded on the bitmap that fills the view.
        glide.load(url)
                .transform(new CenterCrop(), new RoundedCorners(dpToPx(context, radiusDp)))
                .into(imageView);
    }

    /**
     * 圆角图片，按原图比例完整显示（不裁剪）
     */
    public static void loadImageWithSize(Context context, String url, ImageView imageView, int radiusDp) {
        RequestManager glide = with(context);
        if (glide == null || imageView == null) return;
        // FitCenter scales the whole picture to fit, so the corners are rounded on the uncropped
        // image.
        glide.load(url)
                .transform(new FitCenter(), new RoundedCorners(dpToPx(context, radiusDp)))
                .into(imageView);
    }

    /**
     * Null when there is no context or its Activity is already gone, since Glide refuses those.
     */
    private static RequestManager with(Context context) {
        if (context == null) return null;
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (activity.isFinishing() || activity.isDestroyed()) return null;
        }
        return Glide.with(context);
    }

    private static int dpToPx(Context context, int dp) {
        // Rounds dp times screen density: 8 dp at density 2.75 gives 22 px, and 5 dp at 1.5 gives
        // 7.5, rounded to 8.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
