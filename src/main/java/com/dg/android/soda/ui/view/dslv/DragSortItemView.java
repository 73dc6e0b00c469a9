/*
 * Wraps one row view: the wrapper is as wide as the list allows and exactly as tall as the row
 * wants to be, and the row is laid out at its top left corner.
 */
package com.dg.android.soda.ui.view.dslv;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Row wrapper of a {@link DragSortListView}: holds the adapter's row as its single child and
 * takes the list's width and the child's height.
 */
public class DragSortItemView extends ViewGroup {

    public DragSortItemView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = 0;
        View child = getChildAt(0);
        if (child != null && child.getVisibility() != GONE) {
            // The height is left unspecified so the row reports its natural height, which becomes
            // this wrapper's height; a missing or gone row gives height 0.
            measureChild(child, widthMeasureSpec,
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
                width = child.getMeasuredWidth();
            }
            height = child.getMeasuredHeight();
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View child = getChildAt(0);
        if (child != null) {
            child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
        }
    }
}
