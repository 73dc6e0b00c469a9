package com.dg.android.soda.ui.fragment.sort;

import android.app.Activity;
import android.app.ListFragment;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dg.android.soda.R;
import com.dg.android.soda.provider.SodaProvider;
import com.dg.android.soda.ui.adapter.SortAdapter;
import com.dg.soda.android.commons.Logger;
import com.dg.soda.data.accessor.util.Converter;
import com.dg.soda.data.accessor.util.PositionUtil;
import com.dg.soda.datastore.TableColumn;
import com.dg.soda.model.enums.SortEntityTypeEnum;
import com.mobeta.android.dslv.DragSortListView;

/**
 * A list fragment representing a list of Sort. List items can be given an
 * 'activated' state upon selection.
 * <p>
 * Activities containing this fragment MUST implement the {@link Callbacks}
 * interface.
 */
public class SortListFragment extends ListFragment {

    private static final String TAG = SortListFragment.class.getSimpleName();
    /**
     * The serialization (saved instance state) Bundle key representing the
     * activated item position.
     */
    private static final String STATE_ACTIVATED_POSITION = "activated_position";

    /**
     * The fragment's current callback object, which is notified of list item
     * clicks.
     */
    private Callbacks mCallbacks;
    /**
     * The current activated item position.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;

    private SortAdapter mAdapter;

    private DragSortListView mList;

    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selections.
     */
    public interface Callbacks {
        /**
         * Callback for when Sort entity has been selected.
         */
        public void onItemSelected(Long id);

        SortEntityTypeEnum getEntityType();
    }

    /**
     * A dummy implementation of the {@link Callbacks} interface that does
     * nothing. Used only when this fragment is not attached to an activity.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {

        @Override
        public void onItemSelected(Long id) {

        }

        @Override
        public SortEntityTypeEnum getEntityType() {
            return null;
        }
    };

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public SortListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dslv_content, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Logger.d(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);
        // Restore the previously serialized activated item position.
        if (savedInstanceState != null
                && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
            setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        Logger.d(TAG, "onAttach");
        super.onAttach(activity);
        if (! (activity instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
        mCallbacks = (Callbacks)activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Cursor cursor = getActivity().getContentResolver().query(
                SodaProvider.getSortUri(), null,
                "type = ?",
                Converter.selectionArgs(mCallbacks.getEntityType().value()),
                TableColumn.SortColumns.position.name());
        cursor.setNotificationUri(getActivity().getContentResolver(), SodaProvider.getSortUri());
        mAdapter = new SortAdapter(getActivity(), cursor, true, mCallbacks.getEntityType());
        mList = (DragSortListView)getListView();
        mList.setAdapter(mAdapter);
        mList.setDropListener(onDrop);
    }

    @Override
    public void onDestroyView() {
        if (mAdapter != null) {
            Cursor cursor = mAdapter.getCursor();
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        Logger.d(TAG, "onDetach");
        super.onDetach();
        // Reset the active callbacks interface to the dummy implementation.
        mCallbacks = sDummyCallbacks;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        mCallbacks.onItemSelected(mAdapter.getItemId(position));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.d(TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        if (mActivatedPosition != ListView.INVALID_POSITION) {
            // Serialize and persist the activated item position.
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
    }

    /**
     * Turns on activate-on-click mode. When this mode is on, list items will be
     * given the 'activated' state when touched.
     */
    public void setActivateOnItemClick(boolean activateOnItemClick) {
        // When setting CHOICE_MODE_SINGLE, ListView will automatically
        // give items the 'activated' state when touched.
        getListView().setChoiceMode(
                activateOnItemClick ? ListView.CHOICE_MODE_SINGLE
                        : ListView.CHOICE_MODE_NONE);
    }

    private void setActivatedPosition(int position) {
        if (position == ListView.INVALID_POSITION) {
            getListView().setItemChecked(mActivatedPosition, false);
        } else {
            getListView().setItemChecked(position, true);
        }

        mActivatedPosition = position;
    }

    private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {

        @Override
        public void drop(int from, int to) {
            if (from != to) {
                Long itemId = mAdapter.getItemId(from);
                Cursor targetCursor = (Cursor)mAdapter.getItem(to);
                Integer fromPosition;
                Integer toPosition;
                if (from < to) {
                    toPosition = targetCursor.getInt(targetCursor
                            .getColumnIndexOrThrow(TableColumn.SortColumns.position.name()));
                    if (targetCursor.moveToNext()) {
                        fromPosition = targetCursor.getInt(targetCursor
                            .getColumnIndexOrThrow(TableColumn.SortColumns.position.name()));
                    } else {
                        fromPosition = Integer.MAX_VALUE;
                    }
                } else {
                    fromPosition = targetCursor.getInt(targetCursor
                            .getColumnIndexOrThrow(TableColumn.SortColumns.position.name()));
                    if (targetCursor.moveToPrevious()) {
                        toPosition = targetCursor.getInt(targetCursor
                            .getColumnIndexOrThrow(TableColumn.SortColumns.position.name()));
                    } else {
                        toPosition = Integer.MIN_VALUE;
                    }
                }
                // notify cursor changes
                mAdapter.drop(from, to);
                // update position
                ContentValues values = new ContentValues();
                Integer position = PositionUtil.getNextPositionUpward(toPosition, fromPosition);
                values.put(TableColumn.SortColumns.position.name(), position);
                String where = new StringBuilder(TableColumn.SortColumns._id.name())
                                .append("=?")
                                .toString();
                getActivity().getContentResolver().update(
                        SodaProvider.getSortUri(),
                        values,
                        where,
                        new String[] {
                            itemId.toString()
                        });
            }
        }
    };
}
