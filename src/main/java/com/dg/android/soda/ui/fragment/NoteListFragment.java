/*
 * List of one task's notes, loaded by a CursorLoader from the note URI, filtered on the task id
 * from the hosting activity's Callbacks and ordered by position. A ContentObserver on the note URI
 * restarts the loader on any change, and each restart checks the note sort settings again: while
 * any sort setting is stored, dragging is off and the adapter filter is on. Dropping a row
 * computes a position between its new neighbours, moves it in the adapter and writes that position
 * back. The fragment stays on the event bus from onCreate to onDestroy so that sort changes redraw
 * the activity's sort button.
 */
package com.dg.android.soda.ui.fragment;

import android.app.Activity;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.dg.android.soda.R;
import com.dg.android.soda.provider.SodaProvider;
import com.dg.android.soda.ui.adapter.NoteAdapter;
import com.dg.android.soda.util.UIUtils;
import com.dg.soda.data.accessor.util.PositionUtil;
import com.dg.soda.data.accessor.util.PrefKeys;
import com.dg.soda.data.accessor.util.PrefsHelper;
import com.dg.soda.datastore.TableColumn;
import com.dg.soda.event.BusProvider;
import com.dg.soda.event.OnNoteSortChanged;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.squareup.otto.Subscribe;

/**
 * The list of the notes of one task; the task id comes from the hosting activity. Rows are
 * dragged to a new place while no sort criteria is set.
 */
public class NoteListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * The list from the dslv_content layout, cast so that drag and drop can be set up on it.
     */
    private DragSortListView mList;
    private NoteAdapter mAdapter;
    private Callbacks mCallbacks;
    /**
     * Kept so onDestroy can unregister it; still null if the fragment is destroyed before
     * onActivityCreated.
     */
    private ContentObserver mContentObserver;

    /**
     * The hosting activity must implement this; onAttach casts to it and throws ClassCastException
     * otherwise.
     */
    public interface Callbacks {
        void onItemSelected(Long itemId);

        long getSodaTaskId();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so sort events reach the fragment for its
        // whole life.
        BusProvider.getInstance().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dslv_content, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mList = (DragSortListView) getListView();
        DragSortController controller = new DragSortController(mList);
        controller.setDragHandleId(R.id.drag_handle);
        // ON_DRAG starts a drag when the handle is dragged, not when it is tapped.
        controller.setDragInitMode(DragSortController.ON_DRAG);
        controller.setBackgroundColor(getResources().getColor(UIUtils.getThemeResourceId(getActivity(), R.attr.dslv_bg_color)));
        mList.setFloatViewManager(controller);
        mList.setOnTouchListener(controller);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mAdapter = new NoteAdapter(getActivity());
        setListAdapter(mAdapter);
        mList.setDropListener(onDrop);
        // The stored enabled sort id, -1 when there is none, picks the sort button icon.
        drawSortIcon(PrefsHelper.getNoteSortCriteria(getActivity()).getLong(PrefKeys.sort_criteria_id_enabled.name(), -1));

        getLoaderManager().initLoader(R.id.note_loader, null, this);

        /* Reload on any change in the note table */
        mContentObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                // Restarting instead of reusing the loader runs onCreateLoader again, which also
                // updates dragging from the current sort settings.
                getLoaderManager().restartLoader(R.id.note_loader, null, NoteListFragment.this);
            }
        };
        // true also reports changes on URIs below the note URI, such as a single note.
        getActivity().getContentResolver().registerContentObserver(SodaProvider.getNoteUri(), true, mContentObserver);
    }

    public void setActivateOnItemClick(boolean activateOnItemClick) {
        // When setting CHOICE_MODE_SINGLE, ListView will automatically
        // give items the 'activated' state when touched.
        getListView().setChoiceMode(activateOnItemClick ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // The host is told of the selection first, then the row is marked checked so single choice
        // mode shows it activated.
        mCallbacks.onItemSelected(mAdapter.getItemId(position));
        mList.setItemChecked(position, true);
    }

    public void clearSelection() {
        mList.clearChoices();
        // requestLayout redraws the rows so the cleared activated state shows.
        mList.requestLayout();
    }

    @Override
    public void onDestroy() {
        BusProvider.getInstance().unregister(this);
        if (mContentObserver != null) {
            // The observer is absent if onActivityCreated never ran.
            getActivity().getContentResolver().unregisterContentObserver(mContentObserver);
        }
        super.onDestroy();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        /* A sort criteria other than the manual one turns dragging off */
        boolean sorted = PrefsHelper.getNoteSortCriteria(getActivity()).getAll().size() > 0;
        mList.setDragEnabled(!sorted);
        mAdapter.setFilterEnabled(sorted);

        // Rows come in ascending position, which the drop listener relies on to find a row's
        // neighbours.
        return new CursorLoader(getActivity(), SodaProvider.getNoteUri(), null,
                TableColumn.NoteColumns.task_id.name() + "=?",
                new String[] { String.valueOf(mCallbacks.getSodaTaskId()) },
                TableColumn.NoteColumns.position.name());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        mAdapter.changeCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.changeCursor(null);
    }

    /**
     * Above 0 a solid icon in the enabled colour, exactly 0 a solid icon in the predefined sort
     * colour, below 0 (the default -1) the plain icon.
     */
    private void drawSortIcon(long sortId) {
        ImageView btnSort = (ImageView) getActivity().findViewById(R.id.btn_sort);
        if (sortId > 0) {
            btnSort.setImageDrawable(UIUtils.resolveDrawableIconResKey(getActivity(),
                    R.attr.ic_sort_solid, R.attr.color_enabled));
        } else if (sortId == 0) {
            btnSort.setImageDrawable(UIUtils.resolveDrawableIconResKey(getActivity(),
                    R.attr.ic_sort_solid, R.attr.predefined_sort_color));
        } else {
            btnSort.setImageResource(UIUtils.getThemeResourceId(getActivity(), R.attr.ic_sort));
        }
    }

    @Subscribe
    public void busEvent(OnNoteSortChanged event) {
        drawSortIcon(event.sortId);
    }

    private final DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            // Dropping a row on its own place changes nothing.
            if (from == to) {
                return;
            }
            // Read before mAdapter.drop, while from still indexes the dragged note.
            long noteId = mAdapter.getItemId(from);
            String positionColumn = TableColumn.NoteColumns.position.name();

            // the new position lies between the rows the note is dropped between
            Cursor cursor = (Cursor) mAdapter.getItem(to);
            int previousPosition;
            int nextPosition;
            // Moving down, the note goes after the target row; with positions 10, 20, 30, 40, a
            // drop from 0 to 2 gives bounds 30 and 40, and past the last row the upper bound is
            // MAX_VALUE.
            if (from < to) {
                previousPosition = cursor.getInt(cursor.getColumnIndexOrThrow(positionColumn));
                nextPosition = cursor.moveToNext()
                        ? cursor.getInt(cursor.getColumnIndexOrThrow(positionColumn)) : Integer.MAX_VALUE;
            } else {
                nextPosition = cursor.getInt(cursor.getColumnIndexOrThrow(positionColumn));
                previousPosition = cursor.moveToPrevious()
                        ? cursor.getInt(cursor.getColumnIndexOrThrow(positionColumn)) : Integer.MIN_VALUE;
            }

            mAdapter.drop(from, to);
            ContentValues values = new ContentValues();
            // Only the dragged note's row is updated; the new value comes from PositionUtil given
            // both bounds, with MIN_VALUE or MAX_VALUE where a neighbour is missing.
            values.put(positionColumn, PositionUtil.getNextPositionUpward(previousPosition, nextPosition));
            getActivity().getContentResolver().update(SodaProvider.getNoteUri(), values,
                    TableColumn.NoteColumns._id.name() + "=?", new String[] { Long.toString(noteId) });
        }
    };
}
