/*
 * Stand-in for the drag-sort-listview library's DragSortController, written from the app's callers.
 * As a touch listener it watches the list's touches and starts a drag when a row is touched on its
 * drag handle: at once (ON_DOWN) or after the finger moved (ON_DRAG). As the list's
 * FloatViewManager it builds the float view: a snapshot of the row on the set background colour.
 * Every caller enables sorting and disables removal (the app has no remove listener), so those two
 * settings are taken and ignored.
 */
package com.mobeta.android.dslv;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

public class DragSortController implements View.OnTouchListener, DragSortListView.FloatViewManager {

    public static final int ON_DOWN = 0;
    public static final int ON_DRAG = 1;

    private final DragSortListView mDslv;
    private int mDragHandleId;
    private int mDragInitMode = ON_DOWN;
    private int mFloatBGColor = Color.BLACK;

    private final int mTouchSlop;
    private int mHitPos = AdapterView.INVALID_POSITION;
    private int mDownX;
    private int mDownY;

    public DragSortController(DragSortListView dslv) {
        mDslv = dslv;
        mTouchSlop = ViewConfiguration.get(dslv.getContext()).getScaledTouchSlop();
    }

    public void setDragHandleId(int id) {
        mDragHandleId = id;
    }

    public void setDragInitMode(int mode) {
        mDragInitMode = mode;
    }

    public void setRemoveEnabled(boolean enabled) {
    }

    public void setSortEnabled(boolean enabled) {
    }

    public void setBackgroundColor(int color) {
        mFloatBGColor = color;
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = (int) ev.getX();
                mDownY = (int) ev.getY();
                mHitPos = dragHandleHitPosition(mDownX, mDownY);
                if (mHitPos != AdapterView.INVALID_POSITION && mDragInitMode == ON_DOWN) {
                    startDrag();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mHitPos != AdapterView.INVALID_POSITION
                        && (Math.abs(ev.getY() - mDownY) > mTouchSlop || Math.abs(ev.getX() - mDownX) > mTouchSlop)) {
                    startDrag();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mHitPos = AdapterView.INVALID_POSITION;
                break;
        }
        return false;
    }

    private void startDrag() {
        int position = mHitPos;
        mHitPos = AdapterView.INVALID_POSITION;
        View row = mDslv.getChildAt(position - mDslv.getFirstVisiblePosition());
        if (row != null) {
            mDslv.startDrag(position, mDownX - row.getLeft(), mDownY - row.getTop());
        }
    }

    /**
     * Returns the list position of the row whose visible drag handle is under the point, or
     * INVALID_POSITION.
     */
    private int dragHandleHitPosition(int x, int y) {
        int position = mDslv.pointToPosition(x, y);
        if (position == AdapterView.INVALID_POSITION) {
            return position;
        }
        View row = mDslv.getChildAt(position - mDslv.getFirstVisiblePosition());
        View handle = row.findViewById(mDragHandleId);
        if (handle == null || !handle.isShown()) {
            return AdapterView.INVALID_POSITION;
        }
        Rect bounds = new Rect();
        handle.getDrawingRect(bounds);
        if (handle != row) {
            ((ViewGroup) row).offsetDescendantRectToMyCoords(handle, bounds);
        }
        bounds.offset(row.getLeft(), row.getTop());
        return bounds.contains(x, y) ? position : AdapterView.INVALID_POSITION;
    }

    @Override
    public View onCreateFloatView(int position) {
        View row = mDslv.getChildAt(position - mDslv.getFirstVisiblePosition());
        if (row == null || row.getWidth() == 0 || row.getHeight() == 0) {
            return null;
        }
        row.setPressed(false);
        Bitmap bitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(bitmap));
        ImageView floatView = new ImageView(mDslv.getContext());
        floatView.setBackgroundColor(mFloatBGColor);
        floatView.setImageBitmap(bitmap);
        floatView.setLayoutParams(new ViewGroup.LayoutParams(row.getWidth(), row.getHeight()));
        return floatView;
    }

    @Override
    public void onDragFloatView(View floatView, Point floatPoint, Point touchPoint) {
        // the float view follows the finger vertically as it is
    }

    @Override
    public void onDestroyFloatView(View floatView) {
        Drawable drawable = ((ImageView) floatView).getDrawable();
        ((ImageView) floatView).setImageDrawable(null);
        if (drawable instanceof BitmapDrawable) {
            ((BitmapDrawable) drawable).getBitmap().recycle();
        }
    }
}
