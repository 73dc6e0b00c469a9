package com.dg.android.soda.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Marks how many tasks fall on a calendar day: one dot per task, up to {@link #MAX_DOTS}, centred
 * in the view and as high as it. Nothing is drawn for a count of 0.
 */
public class CircleIndicator extends View {

    private static final int MAX_DOTS = 3;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mCount;

    public CircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.colorAccent, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            mPaint.setColor(value.data);
        } else {
            mPaint.setColor(Color.GRAY);
        }
    }

    public void setCount(int count) {
        mCount = count;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int dots = Math.min(mCount, MAX_DOTS);
        if (dots <= 0) {
            return;
        }
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float radius = height / 2;
        float gap = radius;
        float width = dots * height + (dots - 1) * gap;
        float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - width) / 2 + radius;
        float y = getPaddingTop() + radius;
        for (int i = 0; i < dots; i++) {
            canvas.drawCircle(x, y, radius, mPaint);
            x += height + gap;
        }
    }
}
