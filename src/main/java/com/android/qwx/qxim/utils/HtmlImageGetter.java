package com.android.qwx.qxim.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

/**
 * HTML图片加载器
 * 用于加载HTML中的图片标签
 */
public class HtmlImageGetter implements Html.ImageGetter {
    
    private final TextView textView;
    private final Context context;
    
    public HtmlImageGetter(TextView textView) {
        this.textView = textView;
        this.context = textView.getContext();
    }
    
    @Override
    public Drawable getDrawable(String source) {
        // 创建一个占位Drawable，表情大小
        UrlDrawable urlDrawable = new UrlDrawable();
        // 表情固定大小（dp转px）
        int sizeInDp = 20;
        int sizeInPx = (int) (sizeInDp * context.getResources().getDisplayMetrics().density);
        urlDrawable.setBounds(0, 0, sizeInPx, sizeInPx);
        
        // 使用Glide异步加载图片
        Glide.with(context)
            .asDrawable()
            .load(source)
            .into(new CustomTarget<Drawable>() {
                @Override
                public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                    // 设置表情大小（dp转px）
                    int sizeInDp = 26;
                    int sizeInPx = (int) (sizeInDp * context.getResources().getDisplayMetrics().density);
                    
                    // 保持宽高比
                    int width = resource.getIntrinsicWidth();
                    int height = resource.getIntrinsicHeight();
                    int finalWidth = sizeInPx;
                    int finalHeight = sizeInPx;
                    
                    if (width > height) {
                        finalHeight = (int) (height * ((float) sizeInPx / width));
                    } else {
                        finalWidth = (int) (width * ((float) sizeInPx / height));
                    }
                    
                    // 确保最小尺寸
                    finalWidth = Math.max(finalWidth, 20);
                    finalHeight = Math.max(finalHeight, 20);
                    
                    // 设置图片大小
                    resource.setBounds(0, 0, finalWidth, finalHeight);
                    
                    // 更新占位Drawable
                    urlDrawable.setBounds(0, 0, finalWidth, finalHeight);
                    urlDrawable.setDrawable(resource);
                    
                    // 重新设置文本以触发重绘
                    CharSequence text = textView.getText();
                    textView.setText(text);
                    textView.invalidate();
                }
                
                @Override
                public void onLoadCleared(Drawable placeholder) {
                    urlDrawable.setDrawable(placeholder);
                    textView.invalidate();
                }
            });
        
        return urlDrawable;
    }
    
    /**
     * 可更新的Drawable，用于异步加载后替换真实图片
     */
    private static class UrlDrawable extends Drawable {
        private Drawable drawable;
        
        void setDrawable(Drawable drawable) {
            this.drawable = drawable;
        }
        
        @Override
        public void draw(Canvas canvas) {
            if (drawable != null) {
                drawable.draw(canvas);
            }
        }
        
        @Override
        public void setAlpha(int alpha) {
            if (drawable != null) {
                drawable.setAlpha(alpha);
            }
        }
        
        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            if (drawable != null) {
                drawable.setColorFilter(colorFilter);
            }
        }
        
        @Override
        public int getOpacity() {
            return android.graphics.PixelFormat.TRANSLUCENT;
        }
    }
}
