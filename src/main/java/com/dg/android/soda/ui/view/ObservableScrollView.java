/*
 * Lets other code follow this scroll view: each registered scroll callback hears every scroll
 * change together with the current scroll offsets, and one touch callback may take touch events
 * before the view scrolls with them.
 */
package com.dg.android.soda.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * A ScrollView that reports its scroll changes and hands its touch events to callbacks.
 */
public class ObservableScrollView extends ScrollView {

    public interface Callbacks {
        void onScrollChanged(int l, int t, int oldl, int oldt, int scrollX, int scrollY);

        /**
         * @return true if the event was consumed and the view must not scroll with it
         */
        boolean onTouchEvent(MotionEvent ev);
    }

    private final List<Callbacks> mCallbacks = new ArrayList<Callbacks>();
    /**
     * Single touch consumer, kept apart from the scroll list; setting it replaces the previous
     * one, and null hands every touch back to normal scrolling.
     */
    private Callbacks mTouchCallbacks;

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addCallbacks(Callbacks listener) {
        // A listener added twice is still called only once per change.
        if (!mCallbacks.contains(listener)) {
            mCallbacks.add(listener);
        }
    }

    public void setTouchCallbacks(Callbacks listener) {
        mTouchCallbacks = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        for (Callbacks c : mCallbacks) {
            c.onScrollChanged(l, t, oldl, oldt, getScrollX(), getScrollY());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mTouchCallbacks != null && mTouchCallbacks.onTouchEvent(ev)) {
            return true;
        }
        return super.onTouchEvent(ev);
    }
}
