/*
 * Draws its image clipped to the largest circle centred in the view and, when a border width is
 * set in XML, a stroked ring on top. The constructor reads the border attributes once, and onDraw
 * rebuilds the clip path each frame from the current size.
 */
package com.android.qwx.qxim.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.android.qwx.qxim.R;

/**
 * 圆形图片控件，可选描边（border_color、border_width）
 */
public class CircleImageView extends AppCompatImageView {

    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path clipPath = new Path();
    private int borderColor = Color.BLACK;
    private int borderWidth = 0;

    public CircleImageView(Context context) {
        this(context, null);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (attrs != null) {
            // The attribute defaults are the field values, so a missing attribute keeps black and
            // width 0.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView, defStyleAttr, 0);
            borderColor = a.getColor(R.styleable.CircleImageView_border_color, borderColor);
            borderWidth = a.getDimensionPixelSize(R.styleable.CircleImageView_border_width, borderWidth);
            a.recycle();
        }
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(getWidth(), getHeight()) / 2f;

        clipPath.reset();
        clipPath.addCircle(cx, cy, radius, Path.Direction.CW);
        // The clip is saved and restored around the image only, so the border is drawn unclipped.
        canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restore();

        if (borderWidth > 0) {
            borderPaint.setColor(borderColor);
            borderPaint.setStrokeWidth(borderWidth);
            // The stroke is centred on the path, so the radius shrinks by half the width to keep
            // the ring inside: a 100 by 80 view with width 4 draws at radius 38, covering 36 to
            // 40.
            canvas.drawCircle(cx, cy, radius - borderWidth / 2f, borderPaint);
        }
    }
}
