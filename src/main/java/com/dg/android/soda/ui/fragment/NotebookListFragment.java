/*
 * Shows the notebook list from a CursorLoader over the provider's notebook URI, with search
 * filtering, drag-to-reorder and a bottom navigation bar that slides away or back as the user
 * scrolls. onViewCreated builds the drag controller, then onActivityCreated creates the adapter,
 * wires the drop listener and navigation bar, starts the loader and registers a content observer.
 * The search listeners and the observer all restart the same loader, and onCreateLoader reads the
 * shared mCurFilter to build the query. Each finished load swaps the adapter's cursor and
 * re-checks the saved row. A drop computes a new position value from the dragged row's neighbours
 * and writes it back through the content resolver, while bus events redraw the sort and filter
 * icons.
 */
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
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;

import com.dg.android.soda.R;
import com.dg.android.soda.provider.SodaProvider;
import com.dg.android.soda.ui.adapter.NotebookAdapter;
import com.dg.android.soda.util.ToastTooltip;
import com.dg.android.soda.util.UIUtils;
import com.dg.soda.commons.util.StringUtils;
import com.dg.soda.data.accessor.util.PositionUtil;
import com.dg.soda.data.accessor.util.PrefKeys;
import com.dg.soda.data.accessor.util.PrefsHelper;
import com.dg.soda.datastore.TableColumn;
import com.dg.soda.event.BusProvider;
import com.dg.soda.event.OnNotebookFilterChanged;
import com.dg.soda.event.OnNotebookSortChanged;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.squareup.otto.Subscribe;

public class NotebookListFragment extends ListFragment implements
        View.OnLongClickListener, LoaderManager.LoaderCallbacks<Cursor> {

    static final String TAG = "NotebookListFragment";
    /**
     * Bundle key under which the checked row index survives recreation.
     */
    private static final String STATE_ACTIVATED_POSITION = "activated_position";
    private DragSortListView mList;
    private DragSortController mDslvController;
    private NotebookAdapter mAdapter;
    /**
     * While true, scroll gestures leave the navigation bar alone.
     */
    private boolean mDragging;
    private Callbacks mCallbacks;
    /**
     * Row last clicked by the user, or INVALID_POSITION when nothing is selected; saved in
     * onSaveInstanceState and re-applied after every load.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;
    /**
     * True between the start and end of either slide animation, so a second animation is not
     * started over a running one.
     */
    private boolean mAnimatingNavigationBar;
    /**
     * Y coordinate of the previous scroll event; -1 means no baseline yet, and it is reset on
     * ACTION_UP, ACTION_CANCEL and at the end of each animation.
     */
    private float mScrollY = -1;
    /**
     * Current search text, kept null rather than empty, and read by onCreateLoader on every
     * restart.
     */
    private String mCurFilter;
    private Animation mSlideInAnimation;
    private Animation mSlideOutAnimation;
    private ContentObserver mContentObserver;

    /**
     * Host activity must implement this; onAttach rejects any activity that does not.
     */
    public interface Callbacks {
        void onItemSelected(Long taskId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering lets the @Subscribe methods receive sort and filter events; onDestroy
        // unregisters.
        BusProvider.getInstance().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dslv_notebook_content, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The cast requires the layout's list to be a DragSortListView, and mList must be set
        // before buildController wraps it.
        mList = (DragSortListView) getListView();
        mDslvController = buildController();

        /* This fragment contributes items to the options menu */
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Failing here means onListItemClick can call mCallbacks without a null check.
        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter must exist before initLoader, because creating the loader calls
        // onCreateLoader, which reconfigures the adapter.
        mAdapter = new NotebookAdapter(getActivity());
        setListAdapter(mAdapter);

        mList.setDropListener(onDrop);

        // Needs mList and mDslvController from onViewCreated, since the touch listener installed
        // here forwards to both.
        setupNavigationBar();

        /* initLoader: Calls onCreateLoader() and starts the loader */
        getLoaderManager().initLoader(R.id.notebook_loader, null, this);

        /* Reload on any change in notebook table */
        mContentObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
            	getLoaderManager().restartLoader(R.id.notebook_loader, null, NotebookListFragment.this);
            }
        };
        // Descendant URIs are included, and every change restarts the loader so the list reflects
        // writes such as a drop.
        getActivity().getContentResolver().registerContentObserver(SodaProvider.getNotebookUri(), true, mContentObserver);

        // The restored index is only stored here; setActivatedPosition applies it once the next
        // load finishes.
        if (savedInstanceState != null
                && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
        	mActivatedPosition = savedInstanceState.getInt(STATE_ACTIVATED_POSITION);
        }
    }

    /**
     * Re-checks the saved row after a cursor swap, because a new cursor resets the list's visible
     * state; requestLayout makes the activated state redraw.
     */
    private void setActivatedPosition() {
        if ( mActivatedPosition != ListView.INVALID_POSITION ) {
        	getListView().setItemChecked(mActivatedPosition, true);
        	getListView().requestLayout();
        }
    }

    private SearchView.OnQueryTextListener mOnQueryTextListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextChange(String newText) {

            // Null and empty text are folded to null, so deleting the last character of "a" yields
            // null and compares equal to no filter.
            String newFilter = !StringUtils.isNotEmpty(newText) ? null : newText;

            // Skips a reload when nothing changed, e.g. both null, or "ab" followed by "ab".
            if ( mCurFilter == null && newFilter == null ) {
                return true;
            }
            if ( mCurFilter != null && mCurFilter.equals(newFilter) ) {
                return true;
            }
            mCurFilter = newFilter;
            // Restarting discards the old loader and calls onCreateLoader again, which picks up
            // the new mCurFilter.
            getLoaderManager().restartLoader(R.id.notebook_loader, null, NotebookListFragment.this);
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            // Filtering already follows each keystroke, so submitting only consumes the event.
            return true;
        }
    };

    /**
     * Used only below Jelly Bean, where the action view's collapse listener is not installed.
     */
    private SearchView.OnCloseListener mOnCloseListener = new SearchView.OnCloseListener() {

        @Override
        public boolean onClose() {
            mCurFilter = null;
            getLoaderManager().restartLoader(R.id.notebook_loader, null, NotebookListFragment.this);
            return true;
        }
    };

    /* ActionBar Menu */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater ) {

        super.onCreateOptionsMenu( menu, inflater );

        MenuItem searchItem = menu.findItem(R.id.action_search);
        // The search item may be absent from the inflated menu, in which case no listener is
        // attached.
        if ( searchItem != null ) {
            ((SearchView) searchItem.getActionView()).setOnQueryTextListener(mOnQueryTextListener);
            // On Jelly Bean and later, collapsing the search view clears the filter; on older
            // versions the close listener does the same, so both paths reset mCurFilter and
            // reload.
            if ( UIUtils.isJellyBean() ) {
                searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        mCurFilter = null;
                        getLoaderManager().restartLoader(R.id.notebook_loader, null, NotebookListFragment.this);
                        return true;
                    }
                });
            } else {
                ((SearchView) searchItem.getActionView()).setOnCloseListener(mOnCloseListener);
            }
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
        // Stored so the selection survives reloads and recreation.
        mActivatedPosition = position;

        /* Notifies the activity of the selected item through the callback from onAttach */
        mCallbacks.onItemSelected( mAdapter.getItemId(position) );
        // Checking the row highlights it when the list is in single choice mode.
        mList.setItemChecked(position, true);
    }

    /**
     * Resetting to INVALID_POSITION keeps the next load from re-checking the old row.
     */
    public void clearSelection() {
        mActivatedPosition = ListView.INVALID_POSITION;
        mList.clearChoices();
        mList.requestLayout();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved even when INVALID_POSITION; restoring that value just leaves nothing selected.
        outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
    }

    @Override
    public void onDestroy() {
        // Tears down in order: bus, content observer, the adapter's cursor if still open, then the
        // loader.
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
        getLoaderManager().destroyLoader(R.id.notebook_loader);
        super.onDestroy();
    }

    /* Loader */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        String selection = null;
        String[] selectionArgs = null;

        // Drag is disabled and the adapter switched to filter mode when any sort criteria are
        // stored, a search filter is set, or the enabled sort id is positive; otherwise drag is
        // enabled and filter mode off.
        if ( PrefsHelper.getNotebookSortCriteria(getActivity()).getAll().size() > 0 || StringUtils.isNotEmpty(mCurFilter)
        		||PrefsHelper.getNotebookSortCriteria(getActivity()).getLong(PrefKeys.sort_criteria_id_enabled.name(), -1) > 0 ) {
        	mList.setDragEnabled( false );
            mAdapter.setFilterEnabled( true );
        } else {
        	mList.setDragEnabled( true );
            mAdapter.setFilterEnabled( false );
        }

        // The filter is wrapped as a substring pattern, e.g. "abc" becomes "%abc%", and bound to
        // both placeholders so title or note may match; the OR is parenthesised so the LOCALIZED
        // collation applies to the whole clause.
        if ( StringUtils.isNotEmpty(mCurFilter) ) {

            StringBuilder likeValue = new StringBuilder();
            likeValue.append("%");
            likeValue.append(mCurFilter);
            likeValue.append("%");

            selectionArgs = new String[] {
            		likeValue.toString(),
            		likeValue.toString()
            };

            selection = "(notebook." + TableColumn.TaskColumns.title.name() + " LIKE ? OR "
            		+ "notebook." + TableColumn.TaskColumns.note.name() + " LIKE ?) COLLATE LOCALIZED";
        }

        /* CursorLoader no need to manage cursor itself */
        return new CursorLoader(getActivity(),
                SodaProvider.getNotebookUri(),
                NotebookAdapter.PROJECTION,
                selection, selectionArgs,
                TableColumn.WeakEntityColumns.position.name());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // changeCursor replaces and closes the previous cursor; the checked row is then re-applied
        // to the new rows.
        mAdapter.changeCursor(cursor);
        setActivatedPosition();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    	// Drops the adapter's reference to the cursor the loader is releasing.
    	mAdapter.changeCursor(null);
    }

    /**
     * The navigation bar belongs to the activity layout and may be missing; each setup step
     * handles a null view.
     */
    public void setupNavigationBar(){
    	View navigationBar = getActivity().findViewById(R.id.navigation_bar);
        setupBottomBar(navigationBar);
        setupNavBarImageButtonTooltip(navigationBar);
        setupNavigationBarGesture(navigationBar);
    }

    private void setupBottomBar(View navigationBar) {
        if ( navigationBar == null ) return;

        SharedPreferences sortCriteria = PrefsHelper.getNotebookSortCriteria(getActivity());
        // -1 is the value when no enabled sort id is stored, which drawSortIcon shows as the
        // outline icon.
        long sortId = sortCriteria.getLong(PrefKeys.sort_criteria_id_enabled.name(), -1);
        drawSortIcon( sortId );

        // The count of stored filter entries decides the icon: any entry gives the solid one.
        drawFilterIcon(PrefsHelper.getNotebookFilters(getActivity()).getAll().size());
    }

    private void setupNavBarImageButtonTooltip(View navigationBar) {
        if ( navigationBar != null ) {
            navigationBar.findViewById(R.id.btn_sort).setOnLongClickListener(this);
            navigationBar.findViewById(R.id.btn_filter).setOnLongClickListener(this);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        return ToastTooltip.ToastImageContentDescriptor(v);
    }

    /**
     * Three states: a positive id gives the solid icon in the enabled colour, 0 gives the solid
     * icon in the predefined sort colour, and a negative id such as the default -1 gives the
     * outline icon.
     */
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

    /**
     * A positive filter count gives the solid icon in the enabled colour; zero gives the outline
     * icon.
     */
    private void drawFilterIcon( int size ) {

        View navigationBar = getActivity().findViewById(R.id.navigation_bar);

        if( navigationBar == null ) return;

        ImageView btn_filter = (ImageView) navigationBar.findViewById(R.id.btn_filter);

        if( size > 0 ) {
            btn_filter.setImageDrawable(UIUtils.resolveDrawableIconResKey(getActivity(),
                    R.attr.ic_filter_solid, R.attr.color_enabled));
        } else {
            btn_filter.setImageResource(UIUtils.getThemeResourceId(getActivity(), R.attr.ic_filter));
        }
    }

    /**
     * Events carry the new sort id, so the icon is redrawn without rereading preferences.
     */
    @Subscribe
    public void busEvent( OnNotebookSortChanged event ) {
        drawSortIcon( event.sortId );
    }

    @Subscribe
    public void busEvent( OnNotebookFilterChanged event ) {
        // Events carry the new filter count, passed straight to drawFilterIcon.
        drawFilterIcon( event.filterMapSize );
    }

    /**
     * Drags start only from the row's drag handle view, removal is disabled and reordering
     * enabled; installing the controller as float view manager draws the dragged row on the
     * theme's list background colour.
     */
    public final DragSortController buildController() {
        DragSortController dslvc = new DragSortController( mList );
        dslvc.setDragHandleId( R.id.drag_handle );
        dslvc.setDragInitMode( 1 );
        dslvc.setRemoveEnabled( false );
        dslvc.setSortEnabled( true );
        dslvc.setBackgroundColor(getResources().getColor(UIUtils.getThemeResourceId(getActivity(), R.attr.dslv_bg_color)));
        mList.setFloatViewManager( dslvc );

        mList.setDragScrollProfile(new DragSortListView.DragScrollProfile() {

            @Override
            public float getSpeed(float w, long t) {
                // Above 0.8 the speed is the row count times 1000, e.g. 50 rows gives 50000, so
                // the list jumps to its end; below that it is 3 times w, e.g. w = 0.5 gives 1.5.
                if ( w > 0.8f ) {
                    // Traverse all views in a millisecond
                    return ((float) mList.getCount()) / 0.001f;
                } else {
                    return 3.0f * w;
                }
            }
        });

        return dslvc;
    }

    /**
     * Slide-in makes the bar visible at its start, while slide-out hides it only at its end, so
     * the bar stays drawn while it moves off screen.
     */
    private void setupNavigationBarGesture(final View navigationBar) {

        mSlideInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_bottom);
        mSlideInAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                mAnimatingNavigationBar = true;
                navigationBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // Clearing the baseline makes the next scroll start fresh after the animation.
                mScrollY        = -1;
                mAnimatingNavigationBar = false;
            }
        });

        mSlideOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_bottom);
        mSlideOutAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                mAnimatingNavigationBar = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                mScrollY        = -1;
                mAnimatingNavigationBar = false;
                navigationBar.setVisibility(View.GONE);
            }
        });

        final GestureDetector detector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener(){

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,float distanceY) {

                if( mDragging || navigationBar == null ) return false;

                // The first scroll event of a gesture only records a baseline.
                if( mScrollY == -1 ) {
                    mScrollY = e2.getY();
                    return false;
                }

                // A 5 pixel dead zone filters jitter: with mScrollY 300 and a new Y of 290, 300 >
                // 295, so the finger moved up and the bar slides out; a new Y above 305 slides it
                // back in.
                if( mScrollY > e2.getY() + 5 ) {
                    // up
                    if( navigationBar.getVisibility() == View.VISIBLE && !mAnimatingNavigationBar ) {
                        navigationBar.startAnimation(mSlideOutAnimation);
                    }

                } else if (mScrollY < e2.getY() - 5) {
                    // down
                    if( navigationBar.getVisibility() == View.GONE && !mAnimatingNavigationBar ) {
                        navigationBar.startAnimation(mSlideInAnimation);
                    }
                }
                // The baseline follows every event, so each comparison is between consecutive
                // scroll events.
                mScrollY = e2.getY();
                return false;
            }});

        mList.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {

                // The drag controller sees the event first so the handle can start a drag, then
                // the gesture detector tracks scrolling.
                mDslvController.onTouch(v, event);

                detector.onTouchEvent(event);

                int action = event.getActionMasked();
                if ( action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL ) {
                    // reset to init value
                    mScrollY = -1;
                }
                // Returning false lets the list still process the touch for scrolling and clicks.
                return false;
            }
        });
    }

    private DragSortListView.DropListener onDrop =
            new DragSortListView.DropListener() {
                @Override
                public void drop(int from, int to) {
                    // A drop onto the same index changes nothing and writes nothing.
                    if (from != to) {

                        // The dragged row's id is read before adapter.drop reorders the rows.
                        Long taskId = mAdapter.getItemId(from);

                        Integer previousPosition = null;
                        Integer nextPosition = null;
                        // getItem moves the adapter's cursor to the target row. Moving down, the
                        // row lands after the target, so the neighbours are the target and the row
                        // below (MAX_VALUE at the end); moving up, they are the target and the row
                        // above (MIN_VALUE at the start). E.g. positions 10, 20, 30, 40 with row 0
                        // dragged to 2 give 30 and 40.
                        Cursor cursor = (Cursor) mAdapter.getItem(to);
                        if (from < to) {
                            previousPosition = cursor.getInt(cursor.getColumnIndexOrThrow(TableColumn.SortColumns.position.name()));
                            nextPosition = cursor.moveToNext()
                            		? cursor.getInt(cursor.getColumnIndexOrThrow(TableColumn.SortColumns.position.name()))
                                    : Integer.MAX_VALUE;
                        } else {
                            nextPosition = cursor.getInt(cursor.getColumnIndexOrThrow(TableColumn.SortColumns.position.name()));
                            previousPosition = cursor.moveToPrevious()
                            		? cursor.getInt(cursor.getColumnIndexOrThrow(TableColumn.SortColumns.position.name()))
                                    : Integer.MIN_VALUE;
                        }

                        // Reorders the displayed rows at once, before the provider write.
                        mAdapter.drop(from, to);
                        ContentValues values = new ContentValues();
                        // PositionUtil derives the stored value from the two neighbour positions
                        // found above.
                        int position = PositionUtil.getNextPositionUpward(
                                previousPosition, nextPosition);
                        values.put(TableColumn.SortColumns.position.name(), position);
                        StringBuilder where = new StringBuilder();
                        where.append(TableColumn.SortColumns._id.name())
                            .append("=?");
                        // Only the dragged row is updated, matched by its _id; the other rows keep
                        // their position values.
                        getActivity().getContentResolver().update(
                                SodaProvider.getNotebookUri(),
                                values, where.toString(),
                                new String[] { taskId.toString() });
                    }
                }
            };
}
