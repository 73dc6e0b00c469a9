package com.dg.android.soda.ui.view.dslv;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

/**
 * Touch listener and float view manager of a {@link DragSortListView}. A touch on a row's drag
 * handle starts a drag at once. The float view is a snapshot of the row on the set background
 * colour; subclasses may move it in {@link #onDragFloatView(View, Point, Point)}.
 * The dashboard, its one user, always sorts on touch down and never removes rows, so the init
 * mode, sort and remove settings are taken and ignored.
 */
public class DragSortController implements View.OnTouchListener, DragSortListView.FloatViewManager {

    public static final int ON_DOWN = 0;

    public static final int FLING_REMOVE = 1;

    private final DragSortListView mDslv;
    private final int mDragHandleId;
    private int mFloatBGColor = Color.BLACK;

    public DragSortController(DragSortListView dslv, int dragHandleId, int dragInitMode, int removeMode) {
        mDslv = dslv;
        mDragHandleId = dragHandleId;
    }

    public void setClickRemoveId(int id) {
    }

    public void setDragInitMode(int mode) {
    }

    public void setRemoveMode(int mode) {
    }

    public void setRemoveEnabled(boolean enabled) {
    }

    public void setSortEnabled(boolean enabled) {
    }

    public void setBackgroundColor(int color) {
        mFloatBGColor = color;
    }

    /**
     * Starts a drag when a touch goes down on the visible drag handle of a row.
     */
    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        int position = ev.getActionMasked() == MotionEvent.ACTION_DOWN
                ? mDslv.pointToPosition(x, y) : AdapterView.INVALID_POSITION;
        if (position == AdapterView.INVALID_POSITION) {
            return false;
        }
        View row = mDslv.getChildAt(position - mDslv.getFirstVisiblePosition());
        View handle = row.findViewById(mDragHandleId);
        if (handle == null || !handle.isShown()) {
            return false;
        }
        Rect bounds = new Rect();
        handle.getDrawingRect(bounds);
        if (handle != row) {
            ((ViewGroup) row).offsetDescendantRectToMyCoords(handle, bounds);
        }
        bounds.offset(row.getLeft(), row.getTop());
        if (bounds.contains(x, y)) {
            mDslv.startDrag(position, x - row.getLeft(), y - row.getTop());
        }
        return false;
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
    }
}
