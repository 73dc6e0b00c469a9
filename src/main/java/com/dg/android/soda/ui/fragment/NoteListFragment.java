package com.dg.android.soda.ui.fragment;

import android.app.Activity;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.Loader;
import android.content.SharedPreferences;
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
import com.dg.android.soda.util.ToastTooltip;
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
 * The list of the notes of one task; the task id comes from the hosting activity.
 */
public class NoteListFragment extends ListFragment implements
        View.OnLongClickListener, LoaderManager.LoaderCallbacks<Cursor> {

    static final String TAG = "NoteListFragment";
    private static final String STATE_ACTIVATED_POSITION = "activated_position";
    private DragSortListView mList;
    private DragSortController mDslvController;
    private NoteAdapter mAdapter;
    private Callbacks mCallbacks;
    private int mActivatedPosition = ListView.INVALID_POSITION;
    private ContentObserver mContentObserver;

    public interface Callbacks {
        void onItemSelected(Long itemId);

        long getSodaTaskId();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BusProvider.getInstance().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dslv_content, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mList = (DragSortListView) getListView();
        mDslvController = buildController();
        mList.setOnTouchListener(mDslvController);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mAdapter = new NoteAdapter(getActivity());
        setListAdapter(mAdapter);

        mList.setDropListener(onDrop);

        setupNavigationBar();

        /* initLoader: Calls onCreateLoader() and starts the loader */
        getLoaderManager().initLoader(R.id.note_loader, null, this);

        /* Reload on any change in note table */
        mContentObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
            	getLoaderManager().restartLoader(R.id.note_loader, null, NoteListFragment.this);
            }
        };
        getActivity().getContentResolver().registerContentObserver(SodaProvider.getNoteUri(), true, mContentObserver);

        if (savedInstanceState != null
                && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
        	mActivatedPosition = savedInstanceState.getInt(STATE_ACTIVATED_POSITION);
        }
    }

    private void setActivatedPosition() {
        if ( mActivatedPosition != ListView.INVALID_POSITION ) {
        	getListView().setItemChecked(mActivatedPosition, true);
        	getListView().requestLayout();
        }
    }

    public void setActivateOnItemClick(boolean activateOnItemClick) {
        // When setting CHOICE_MODE_SINGLE, ListView will automatically
        // give items the 'activated' state when touched.
        getListView().setChoiceMode( activateOnItemClick
        		? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE );
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        mActivatedPosition = position;

        /* Notifies the activity of the selected item through the callback from onAttach */
        mCallbacks.onItemSelected( mAdapter.getItemId(position) );
        mList.setItemChecked(position, true);
    }

    public void clearSelection() {
        mActivatedPosition = ListView.INVALID_POSITION;
        mList.clearChoices();
        mList.requestLayout();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
    }

    @Override
    public void onDestroy() {
        BusProvider.getInstance().unregister(this);
        if ( mContentObserver != null ) {
            getActivity().getContentResolver().unregisterContentObserver(mContentObserver);
            mContentObserver = null;
        }
        if( mAdapter != null && mAdapter.getCursor() != null ) {
            if( !mAdapter.getCursor().isClosed() ) {
                mAdapter.getCursor().close();
            }
        }
        getLoaderManager().destroyLoader(R.id.note_loader);
        super.onDestroy();
    }

    /* Loader */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        /* A sort criteria other than the manual one turns dragging off */
        if ( PrefsHelper.getNoteSortCriteria(getActivity()).getAll().size() > 0 ) {
        	mList.setDragEnabled( false );
            mAdapter.setFilterEnabled( true );
        } else {
        	mList.setDragEnabled( true );
            mAdapter.setFilterEnabled( false );
        }

        String selection = TableColumn.NoteColumns.task_id.name() + "=?";
        String[] selectionArgs = new String[] {
        		String.valueOf(mCallbacks.getSodaTaskId())
        };

        /* CursorLoader no need to manage cursor itself */
        return new CursorLoader(getActivity(),
                SodaProvider.getNoteUri(),
                null,
                selection, selectionArgs,
                TableColumn.NoteColumns.position.name());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        mAdapter.changeCursor(cursor);
        setActivatedPosition();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    	mAdapter.changeCursor(null);
    }

    public void setupNavigationBar(){
    	View navigationBar = getActivity().findViewById(R.id.navigation_bar);
        if ( navigationBar == null ) return;

        SharedPreferences sortCriteria = PrefsHelper.getNoteSortCriteria(getActivity());
        drawSortIcon( sortCriteria.getLong(PrefKeys.sort_criteria_id_enabled.name(), -1) );

        View btn_sort = navigationBar.findViewById(R.id.btn_sort);
        if ( btn_sort != null ) {
            btn_sort.setOnLongClickListener(this);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        return ToastTooltip.ToastImageContentDescriptor(v);
    }

    private void drawSortIcon( long sortId ) {

        if ( getActivity().findViewById(R.id.navigation_bar) == null ) return;

        ImageView btn_sort = (ImageView) getActivity().findViewById(R.id.btn_sort);

        if ( btn_sort != null ) {
            if ( sortId > 0 ) {
                btn_sort.setImageDrawable(UIUtils.resolveDrawableIconResKey(getActivity(),
                        R.attr.ic_sort_solid, R.attr.color_enabled));
            } else if( sortId == 0 ) {
                btn_sort.setImageDrawable(UIUtils.resolveDrawableIconResKey(getActivity(),
                        R.attr.ic_sort_solid, R.attr.predefined_sort_color));
            } else {
                btn_sort.setImageResource(UIUtils.getThemeResourceId(getActivity(), R.attr.ic_sort));
            }
        }
    }

    @Subscribe
    public void busEvent( OnNoteSortChanged event ) {
        drawSortIcon( event.sortId );
    }

    public final DragSortController buildController() {
        DragSortController dslvc = new DragSortController( mList );
        dslvc.setDragHandleId( R.id.drag_handle );
        dslvc.setDragInitMode( 1 );
        dslvc.setRemoveEnabled( false );
        dslvc.setSortEnabled( true );
        dslvc.setBackgroundColor(getResources().getColor(UIUtils.getThemeResourceId(getActivity(), R.attr.dslv_bg_color)));
        mList.setFloatViewManager( dslvc );
        return dslvc;
    }

    private DragSortListView.DropListener onDrop =
            new DragSortListView.DropListener() {
                @Override
                public void drop(int from, int to) {
                    if (from != to) {

                        Long noteId = mAdapter.getItemId(from);

                        Integer previousPosition = null;
                        Integer nextPosition = null;
                        Cursor cursor = (Cursor) mAdapter.getItem(to);
                        if (from < to) {
                            previousPosition = cursor.getInt(cursor.getColumnIndexOrThrow(TableColumn.NoteColumns.position.name()));
                            nextPosition = cursor.moveToNext()
                            		? cursor.getInt(cursor.getColumnIndexOrThrow(TableColumn.NoteColumns.position.name()))
                                    : Integer.MAX_VALUE;
                        } else {
                            nextPosition = cursor.getInt(cursor.getColumnIndexOrThrow(TableColumn.NoteColumns.position.name()));
                            previousPosition = cursor.moveToPrevious()
                            		? cursor.getInt(cursor.getColumnIndexOrThrow(TableColumn.NoteColumns.position.name()))
                                    : Integer.MIN_VALUE;
                        }

                        mAdapter.drop(from, to);
                        ContentValues values = new ContentValues();
                        int position = PositionUtil.getNextPositionUpward(
                                previousPosition, nextPosition);
                        values.put(TableColumn.NoteColumns.position.name(), position);
                        StringBuilder where = new StringBuilder();
                        where.append(TableColumn.NoteColumns._id.name())
                            .append("=?");
                        getActivity().getContentResolver().update(
                                SodaProvider.getNoteUri(),
                                values, where.toString(),
                                new String[] { noteId.toString() });
                    }
                }
            };
}
