/*
 * Stand-in for the drag-sort-listview library's DragSortCursorAdapter, written from the app's
 * adapters and drop listeners, on the framework's android.widget.CursorAdapter. drop(from, to)
 * moves a row in the list without touching the cursor: list positions are mapped to cursor
 * positions, so getItem, getItemId and getView show the new order until reset() or changeCursor()
 * drops the mapping (the app resets when the data changed after it stored the new order).
 */
package com.mobeta.android.dslv;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class DragSortCursorAdapter extends CursorAdapter {

    /** Cursor position per list position; empty while the order is the cursor's own. */
    private final List<Integer> mListMapping = new ArrayList<Integer>();

    public DragSortCursorAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
    }

    public DragSortCursorAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
    }

    @Override
    public void changeCursor(Cursor cursor) {
        super.changeCursor(cursor);
        mListMapping.clear();
    }

    /** Drops the moved order, showing the cursor's order again. */
    public void reset() {
        mListMapping.clear();
        notifyDataSetChanged();
    }

    /** Moves the row at list position from to list position to. */
    public void drop(int from, int to) {
        int count = getCount();
        if (from == to || from < 0 || to < 0 || from >= count || to >= count) {
            return;
        }
        if (mListMapping.isEmpty()) {
            for (int i = 0; i < count; i++) {
                mListMapping.add(i);
            }
        }
        mListMapping.add(to, mListMapping.remove(from));
        notifyDataSetChanged();
    }

    /** Returns the cursor position shown at the list position. */
    private int getCursorPosition(int position) {
        if (mListMapping.size() != getCount() || position < 0 || position >= mListMapping.size()) {
            return position;
        }
        return mListMapping.get(position);
    }

    @Override
    public Object getItem(int position) {
        return super.getItem(getCursorPosition(position));
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(getCursorPosition(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return super.getView(getCursorPosition(position), convertView, parent);
    }
}
