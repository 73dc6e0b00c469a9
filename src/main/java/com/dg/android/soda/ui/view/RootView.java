package com.dg.android.soda.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Root of the main screen, holding the dashboard and the {@link ContentLayout} over it. A swipe to
 * the right that starts at the left edge of the screen opens the drawer; a swipe to the left that
 * starts on the content beside the open dashboard closes it.
 */
public class RootView extends FrameLayout {

    /**
     * Part of the screen width, from the left, in which a swipe opens the drawer.
     */
    private static final int EDGE_PERCENT = 10;

    private NavigationPoint mNavigationPoint;
    private ContentLayout mContentLayout;
    private boolean mSwipeEnabled = true;
    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;
    private boolean mTracking;

    public RootView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setNavigationPoint(NavigationPoint navigationPoint) {
        mNavigationPoint = navigationPoint;
    }

    public void enableSwipeGesture() {
        mSwipeEnabled = true;
    }

    public void disableSwipeGesture() {
        mSwipeEnabled = false;
        mTracking = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return trackSwipe(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // no child took the touch: keep following it, a swipe may still come
        trackSwipe(ev);
        return mSwipeEnabled || super.onTouchEvent(ev);
    }

    /**
     * @return true when the touch turned into a swipe that moves the drawer
     */
    private boolean trackSwipe(MotionEvent ev) {
        ContentLayout content = getContentLayout();
        if (!mSwipeEnabled || content == null || mNavigationPoint == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mTracking = (content.isClose() && mDownX < mNavigationPoint.x * EDGE_PERCENT / 100)
                        || (content.isOpen() && mDownX > mNavigationPoint.boardWidth);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mTracking) {
                    break;
                }
                float dx = ev.getX() - mDownX;
                float dy = ev.getY() - mDownY;
                if (Math.abs(dy) > mTouchSlop && Math.abs(dy) > Math.abs(dx)) {
                    mTracking = false;
                } else if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > 2 * Math.abs(dy)) {
                    mTracking = false;
                    if (dx > 0 && content.isClose()) {
                        content.animateOpen();
                        return true;
                    } else if (dx < 0 && content.isOpen()) {
                        content.animateClose();
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mTracking = false;
                break;
        }
        return false;
    }

    private ContentLayout getContentLayout() {
        if (mContentLayout == null) {
            mContentLayout = findContentLayout(this);
        }
        return mContentLayout;
    }

    private static ContentLayout findContentLayout(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ContentLayout) {
                return (ContentLayout) child;
            }
            if (child instanceof ViewGroup) {
                ContentLayout found = findContentLayout((ViewGroup) child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
