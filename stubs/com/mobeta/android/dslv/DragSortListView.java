/*
 * Stand-in for the drag-sort-listview library's DragSortListView, in the fork the app was written
 * against (DragListener with startDragging(), public hideSubItems). Written from the app's callers:
 * a ListView whose rows can be dragged to a new position. A DragSortController (the default one,
 * or the one a fragment forwards touches to) starts a drag on a row's drag handle; the list then
 * draws the float view under the finger, reports startDragging() and drag(from, to) while the
 * target row changes, scrolls near its edges with the DragScrollProfile, and reports
 * drop(from, to) on release. Positions are list positions; reordering the data is the
 * DropListener's job.
 */
package com.mobeta.android.dslv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public class DragSortListView extends ListView {

    public interface DragListener {
        void drag(int from, int to);

        void startDragging();
    }

    public interface DropListener {
        void drop(int from, int to);
    }

    /**
     * Speed of the drag scroll in pixels per millisecond; w is how deep (0..1) the touch is in
     * the scroll region at the top or bottom, t the time since the last scroll step.
     */
    public interface DragScrollProfile {
        float getSpeed(float w, long t);
    }

    public interface FloatViewManager {
        View onCreateFloatView(int position);

        void onDragFloatView(View floatView, Point floatPoint, Point touchPoint);

        void onDestroyFloatView(View floatView);
    }

    /** Set by the task lists; kept as a flag, the dragged row alone is hidden while dragging. */
    public boolean hideSubItems;

    private FloatViewManager mFloatViewManager;
    private DragListener mDragListener;
    private DropListener mDropListener;
    private DragScrollProfile mScrollProfile = new DragScrollProfile() {
        @Override
        public float getSpeed(float w, long t) {
            return 2f * w;
        }
    };
    private boolean mDragEnabled = true;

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
            float speed = mScrollProfile.getSpeed(Math.abs(mScrollDepth), t);
            int dy = (int) Math.min(speed * t, getHeight());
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

        // default controller: drags on the row's view with the app's id named drag_handle
        DragSortController controller = new DragSortController(this);
        controller.setDragHandleId(getResources().getIdentifier("drag_handle", "id", context.getPackageName()));
        mFloatViewManager = controller;
        setOnTouchListener(controller);
    }

    public void setFloatViewManager(FloatViewManager manager) {
        mFloatViewManager = manager;
    }

    public void setDragListener(DragListener listener) {
        mDragListener = listener;
    }

    public void setDropListener(DropListener listener) {
        mDropListener = listener;
    }

    public void setDragScrollProfile(DragScrollProfile profile) {
        if (profile != null) {
            mScrollProfile = profile;
        }
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
        if (!enabled && mFloatView != null) {
            stopDrag(true);
        }
    }

    public boolean isDragEnabled() {
        return mDragEnabled;
    }

    /**
     * Starts dragging the row at position; deltaX/deltaY are the touch point relative to the
     * row's top left corner. Called by DragSortController.
     */
    public boolean startDrag(int position, int deltaX, int deltaY) {
        if (!mDragEnabled || mFloatView != null
                || position < 0 || position >= getCount()) {
            return false;
        }
        View row = getChildAt(position - getFirstVisiblePosition());
        View floatView = mFloatViewManager.onCreateFloatView(position);
        if (row == null || floatView == null) {
            return false;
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
        if (mDragListener != null) {
            mDragListener.startDragging();
        }
        invalidate();
        return true;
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
            // the list's own tap, long press and scroll handling ends where the drag begins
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
            View child = getChildAt(i);
            if (centerY < child.getBottom()) {
                pos = first + i;
                break;
            }
        }
        if (pos == INVALID_POSITION) {
            pos = first + getChildCount() - 1;
        }
        pos = Math.max(0, Math.min(pos, getCount() - 1));
        if (pos != mDropPos) {
            mDropPos = pos;
            if (mDragListener != null) {
                mDragListener.drag(mSrcPos, pos);
            }
        }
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

    /** Keeps the dragged row invisible, also after rows were recycled by layout or scrolling. */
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
