package com.dg.android.soda.ui.view.dslv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

/**
 * An ExpandableListView whose group and child rows can be dragged to a new place. The
 * {@link DragSortController} set as touch listener starts a drag on a row's drag handle; the list
 * then draws the float view under the finger, scrolls near its top and bottom edges and reports
 * drop(from, to) on release. Positions are flat list positions, as taken by
 * {@link #getExpandableListPosition(int)}; storing the new order is the DropListener's job.
 * Dragging is always on: the dashboard, its one user, never turns it off.
 */
public class DragSortListView extends ExpandableListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    public interface FloatViewManager {
        View onCreateFloatView(int position);

        void onDragFloatView(View floatView, Point floatPoint, Point touchPoint);

        void onDestroyFloatView(View floatView);
    }

    /**
     * Drag scroll speed in pixels per millisecond at the very edge of the list.
     */
    private static final float MAX_SCROLL_SPEED = 2f;

    private FloatViewManager mFloatViewManager;
    private DropListener mDropListener;

    private View mFloatView;
    private View mHiddenRow;
    private final Point mFloatLoc = new Point();
    private final Point mTouchLoc = new Point();
    private int mDragDeltaY;
    private int mSrcPos = INVALID_POSITION;
    private int mDropPos = INVALID_POSITION;
    private boolean mCancelSent;
    private float mScrollDepth;
    private long mLastScrollTime;

    private final Runnable mDragScroller = new Runnable() {
        @Override
        public void run() {
            if (mFloatView == null || mScrollDepth == 0) {
                return;
            }
            long now = SystemClock.uptimeMillis();
            long t = mLastScrollTime == 0 ? 16 : now - mLastScrollTime;
            mLastScrollTime = now;
            int dy = (int) Math.min(MAX_SCROLL_SPEED * Math.abs(mScrollDepth) * t, getHeight());
            if (dy > 0) {
                scrollListBy(mScrollDepth > 0 ? dy : -dy);
                hideDraggedRow();
                updateDropPosition();
                invalidate();
            }
            postOnAnimation(this);
        }
    };

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFloatViewManager(FloatViewManager manager) {
        mFloatViewManager = manager;
    }

    public void setDropListener(DropListener listener) {
        mDropListener = listener;
    }

    public void setDragEnabled(boolean enabled) {
    }

    /**
     * Starts dragging the row at the flat position; deltaX/deltaY are the touch point relative to
     * the row's top left corner.
     */
    public void startDrag(int position, int deltaX, int deltaY) {
        if (mFloatView != null
                || position < 0 || position >= getCount()) {
            return;
        }
        View row = getChildAt(position - getFirstVisiblePosition());
        View floatView = mFloatViewManager.onCreateFloatView(position);
        if (row == null || floatView == null) {
            return;
        }
        ViewGroup.LayoutParams lp = floatView.getLayoutParams();
        int width = lp != null && lp.width > 0 ? lp.width : row.getWidth();
        int height = lp != null && lp.height > 0 ? lp.height : row.getHeight();
        floatView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        floatView.layout(0, 0, floatView.getMeasuredWidth(), floatView.getMeasuredHeight());

        mFloatView = floatView;
        mSrcPos = position;
        mDropPos = position;
        mDragDeltaY = deltaY;
        mFloatLoc.set(row.getLeft(), row.getTop());
        mTouchLoc.set(row.getLeft() + deltaX, row.getTop() + deltaY);
        mCancelSent = false;
        mScrollDepth = 0;
        hideDraggedRow();
        invalidate();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mFloatView != null) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mFloatView == null) {
            return super.onTouchEvent(ev);
        }
        if (!mCancelSent) {
            // the list's own click, long press and scroll handling ends where the drag begins
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
            mCancelSent = true;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                dragTo((int) ev.getX(), (int) ev.getY());
                break;
            case MotionEvent.ACTION_UP:
                dragTo((int) ev.getX(), (int) ev.getY());
                stopDrag(false);
                break;
            case MotionEvent.ACTION_CANCEL:
                stopDrag(true);
                break;
        }
        return true;
    }

    private void dragTo(int x, int y) {
        mTouchLoc.set(x, y);
        mFloatLoc.set(mFloatLoc.x, y - mDragDeltaY);
        mFloatViewManager.onDragFloatView(mFloatView, mFloatLoc, mTouchLoc);
        updateDropPosition();

        // scroll while the touch is in the top or bottom quarter
        int region = getHeight() / 4;
        float depth = 0;
        if (region > 0 && y < region) {
            depth = -Math.min(1f, (region - y) / (float) region);
        } else if (region > 0 && y > getHeight() - region) {
            depth = Math.min(1f, (y - getHeight() + region) / (float) region);
        }
        if (depth != 0 && mScrollDepth == 0) {
            mLastScrollTime = 0;
            postOnAnimation(mDragScroller);
        } else if (depth == 0) {
            removeCallbacks(mDragScroller);
        }
        mScrollDepth = depth;
        invalidate();
    }

    private void updateDropPosition() {
        if (mFloatView == null || getChildCount() == 0) {
            return;
        }
        int centerY = mFloatLoc.y + mFloatView.getHeight() / 2;
        int first = getFirstVisiblePosition();
        int pos = INVALID_POSITION;
        for (int i = 0; i < getChildCount(); i++) {
            if (centerY < getChildAt(i).getBottom()) {
                pos = first + i;
                break;
            }
        }
        if (pos == INVALID_POSITION) {
            pos = first + getChildCount() - 1;
        }
        mDropPos = Math.max(0, Math.min(pos, getCount() - 1));
    }

    private void stopDrag(boolean cancel) {
        removeCallbacks(mDragScroller);
        mScrollDepth = 0;
        if (mHiddenRow != null) {
            mHiddenRow.setVisibility(View.VISIBLE);
            mHiddenRow = null;
        }
        View floatView = mFloatView;
        mFloatView = null;
        mFloatViewManager.onDestroyFloatView(floatView);
        int from = mSrcPos;
        int to = cancel ? mSrcPos : mDropPos;
        mSrcPos = INVALID_POSITION;
        mDropPos = INVALID_POSITION;
        invalidate();
        if (mDropListener != null) {
            mDropListener.drop(from, to);
        }
    }

    /**
     * Keeps the dragged row invisible, also after rows were recycled by layout or scrolling.
     */
    private void hideDraggedRow() {
        View row = mFloatView == null ? null : getChildAt(mSrcPos - getFirstVisiblePosition());
        if (row != mHiddenRow) {
            if (mHiddenRow != null) {
                mHiddenRow.setVisibility(View.VISIBLE);
            }
            mHiddenRow = row;
        }
        if (row != null) {
            row.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        if (mFloatView != null) {
            hideDraggedRow();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mFloatView != null) {
            canvas.save();
            canvas.translate(mFloatLoc.x, mFloatLoc.y);
            mFloatView.draw(canvas);
            canvas.restore();
        }
    }
}
