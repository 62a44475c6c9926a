/*
 * Draws a vertical A to Z strip and turns touches on it into letter selections. The view's height
 * is split evenly among the letters. onSizeChanged works out the row height and text size, onDraw
 * uses that height to place each letter's baseline, and onTouchEvent divides the touch Y by the
 * same height to find the touched row. The touched row is highlighted and reported to the
 * listener, and the highlight clears when the finger lifts or the gesture is cancelled. Row height
 * stays 0 until the first size change, so touches before layout are consumed but do nothing.
 */
package com.android.qwx.qxim.ui.contacts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class ContactIndexBar extends View {
    
    /**
     * Letters in top-to-bottom drawing order; indexItems mirrors this order, so a row number is
     * also a list position.
     */
    private static final String[] INDEXES = {
        "A", "B", "C", "D", "E", "F", "G", "H", "I", "J",
        "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T",
        "U", "V", "W", "X", "Y", "Z"
    };
    
    private Paint paint;
    private int itemHeight;
    private int itemWidth;
    private OnIndexChangeListener listener;
    /**
     * One entry per letter, holding the highlight state that onDraw reads and onTouchEvent writes.
     */
    private List<IndexItem> indexItems = new ArrayList<>();
    
    public interface OnIndexChangeListener {
        void onIndexChange(String index);
    }
    
    public ContactIndexBar(Context context) {
        super(context);
        init();
    }
    
    public ContactIndexBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public ContactIndexBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
    
    private void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // A starting size only; onSizeChanged replaces it once the row height is known.
        paint.setTextSize(30f);
        paint.setColor(Color.parseColor("#666666"));
        paint.setTextAlign(Paint.Align.CENTER);
        
        // Clearing first keeps exactly one entry per letter if init runs again.
        indexItems.clear();
        for (String index : INDEXES) {
            indexItems.add(new IndexItem(index));
        }
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        itemWidth = w;
        int count = indexItems.size();
        // Integer division, so leftover pixels sit unused below the last row; for example h = 790
        // with 26 rows gives 30 px per row and 10 spare px.
        itemHeight = h / (count > 0 ? count : 1);
        // Text is 60% of the row, clamped to 10..36: a 30 px row gives 18, an 80 px row gives 48
        // clamped to 36, and a 10 px row gives 6 raised to 10; a 0 px row keeps the previous size.
        float textSize = itemHeight * 0.6f;
        if (textSize > 0) {
            textSize = Math.max(10, Math.min(36, textSize));
            paint.setTextSize(textSize);
        }
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        if (indexItems.isEmpty()) return;
        
        for (int i = 0; i < indexItems.size(); i++) {
            IndexItem item = indexItems.get(i);
            
            float x = itemWidth / 2f;
            // Baseline at the row centre plus a third of the text size, so the glyph body sits
            // near the centre; for row 0 with height 30 and size 18 this is 30 - 15 + 6 = 21.
            float y = (i + 1) * itemHeight - itemHeight / 2f + paint.getTextSize() / 3f;
            
            // The paint is shared by all rows, so the colour is set again for every letter.
            paint.setColor(Color.parseColor(item.isSelected ? "#007AFF" : "#666666"));
            
            canvas.drawText(item.index, x, y, paint);
        }
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Returning true even when nothing can be picked keeps this view as the gesture's
                // target, so later MOVE events still arrive.
                if (indexItems.isEmpty() || itemHeight == 0) {
                    return true;
                }
                // Y = 95 with 30 px rows gives row 3 ("D"); a touch slightly above the top, such
                // as -10, truncates toward zero to row 0, while Y in the spare pixels or below
                // gives 26 or more and is ignored.
                int index = (int) (event.getY() / itemHeight);
                if (index >= 0 && index < indexItems.size()) {
                    // At most one letter is highlighted at a time.
                    for (IndexItem item : indexItems) {
                        item.isSelected = false;
                    }
                    indexItems.get(index).isSelected = true;
                    
                    // Fires on every DOWN and MOVE inside a row, so the same letter can be
                    // reported repeatedly while the finger stays in it.
                    if (listener != null) {
                        listener.onIndexChange(indexItems.get(index).index);
                    }
                    
                    invalidate();
                }
                return true;
                
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The highlight lasts only while pressed.
                for (IndexItem item : indexItems) {
                    item.isSelected = false;
                }
                invalidate();
                return true;
        }
        return super.onTouchEvent(event);
    }
    
    public void setOnIndexChangeListener(OnIndexChangeListener listener) {
        this.listener = listener;
    }
    
    private static class IndexItem {
        String index;
        boolean isSelected;
        
        IndexItem(String index) {
            this.index = index;
            this.isSelected = false;
        }
    }
}
