/*
 * Shows the visible boards from the content provider as an expandable list, with boards as groups
 * and their board lists as children, keeps one child checked and reports selections to the host
 * activity through Callbacks. onCreate registers two content observers, onViewCreated builds the
 * cursor-backed adapter, reapplies each group's stored expanded state and selects a child, and
 * onDestroy unregisters the observers and closes the cursor. Expand and collapse events are
 * written back through BoardDao unless the mIsStarting or mIsCollapsingAll flags mark them as
 * programmatic. Otto bus events re-run the selection or reload the cursor. mGroupPosition is
 * shared state that setItemChecked reads, so it must be set before that call.
 */
package com.dg.android.soda.ui.fragment;

import android.app.Activity;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;

import com.dg.android.soda.R;
import com.dg.android.soda.provider.SodaProvider;
import com.dg.android.soda.provider.UiNotifyChangeProvider;
import com.dg.android.soda.ui.adapter.BoardListAdapter;
import com.dg.soda.android.commons.Logger;
import com.dg.soda.data.accessor.dao.BoardDao;
import com.dg.soda.data.accessor.util.PrefKeys;
import com.dg.soda.data.accessor.util.PrefsHelper;
import com.dg.soda.datastore.TableColumn;
import com.dg.soda.entity.board.AbstractBoard;
import com.dg.soda.event.BusProvider;
import com.dg.soda.event.OnNavCalendarSelection;
import com.dg.soda.event.OnShortcutInvocation;
import com.dg.soda.event.TriggerBoardListSelection;
import com.dg.soda.model.MutablePrimitive;
import com.dg.soda.model.enums.BoardEnum;
import com.squareup.otto.Subscribe;

public class ExpandableDashboardFragment extends AbstractDashboardFragment implements ExpandableListView.OnGroupExpandListener, ExpandableListView.OnGroupCollapseListener,
        ExpandableListView.OnChildClickListener {

    static final String TAG = ExpandableDashboardFragment.class.getSimpleName();
    private ExpandableListView mList;
    private Long mBoardId = null;
    private Long mBoardListId = null;
    /**
     * -1 means no group is known; setItemChecked passes it to isGroupExpanded, so it must hold the
     * group of the child being checked.
     */
    private Integer mGroupPosition = -1;
    private BoardListAdapter mAdapter;
    /**
     * -1 is the same value as ExpandableListView.INVALID_POSITION, so comparisons against either
     * constant agree.
     */
    private Integer mChildPosition = -1;
    /**
     * True from onCreate until the end of onViewCreated, so the expansions made by
     * restoreGroupState are not saved back as user changes.
     */
    private boolean mIsStarting = false;
    /**
     * Set while this class collapses groups itself, so onGroupCollapse does not overwrite stored
     * node states.
     */
    private boolean mIsCollapsingAll = false;
    private ContentObserver mNotifyDataSetChanged;
    private ContentObserver mRestartLoaderObserver;
    /**
     * Set by mRestartLoaderObserver and consumed once in onResume, so the redraw waits until the
     * fragment is visible.
     */
    private boolean mRestartLoader;

    private Callbacks mCallbacks;

    public static ExpandableDashboardFragment newInstance(boolean restored) {
        ExpandableDashboardFragment fragment = new ExpandableDashboardFragment();
        Bundle args = new Bundle();
        args.putBoolean("STATE_RESTORED", restored);
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIsStarting = true;
        // new Handler() binds to the thread running onCreate, the main thread, so both onChange
        // callbacks may touch the adapter and views directly.
        mNotifyDataSetChanged = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                Logger.d(ExpandableDashboardFragment.TAG, "mNotifyDataSetChanged.onChange");
                mAdapter.notifyDataSetChanged();
            }
        };
        // notifyForDescendants is true, so changes to any URI below the force-update URI also
        // refresh the adapter.
        getActivity().getContentResolver().registerContentObserver(UiNotifyChangeProvider.getForceUpdateBoardlist(), true, mNotifyDataSetChanged);

        mRestartLoaderObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                Logger.d(ExpandableDashboardFragment.TAG, "mRestartLoaderObserver.onChange");
                // Only records the request; the adapter is refreshed in onResume.
                mRestartLoader = true;
            }
        };
        // force redraw of BoardList
        getActivity().getContentResolver().registerContentObserver(UiNotifyChangeProvider.getBoardListItemRedraw(), true, mRestartLoaderObserver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return (ViewGroup) inflater.inflate(R.layout.fragment_expandable_list_board, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // setup adapter
        if (mAdapter != null && mAdapter.getCursor() != null && !mAdapter.getCursor().isClosed()) {
            mAdapter.getCursor().close();
        }
        Cursor cursor = createCursor();
        mAdapter = new BoardListAdapter(cursor, getActivity(), true);

        // bind ExpandableListView
        mList = (ExpandableListView) view.findViewById(android.R.id.list);
        mList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        // The list's own state is not saved; the checked child is stored under "activated_child"
        // in onSaveInstanceState instead.
        mList.setSaveEnabled(false); // save in callback onSaveInstanceState
        mList.setAdapter(mAdapter);
        mList.setOnGroupExpandListener(this);
        mList.setOnGroupCollapseListener(this);
        mList.setOnChildClickListener(this);

        // make previously expanded groups visible, if any
        restoreGroupState();

        // configure item selection
        if (mIsRestored || (savedInstanceState != null && savedInstanceState.containsKey("activated_child"))) {
            // restore last activated item
            selectChild(false, true);
        } else {
            // activate the default item
            selectChild(true, true);
        }

        // set flag
        mIsStarting = false;
        // Registration comes after the adapter, list and initial selection exist, so bus handlers
        // never see an unset mAdapter or mList; onDestroy unregisters.
        BusProvider.getInstance().register(this);
    }

    private Cursor createCursor() {
        // Builds "visible=?" with the argument "1", ordered by the position column, so only
        // visible boards appear, in their stored order.
        StringBuilder where = new StringBuilder(TableColumn.BoardBaseColumns.visible.name()).append("=?");
        Cursor cursor = getActivity().getContentResolver().query(SodaProvider.getBoardUri(), null, where.toString(), new String[]{"1"},
                TableColumn.BoardBaseColumns.position.name());
        return cursor;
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
    public void onSaveInstanceState(Bundle outState) {
        // save the selected child item
        if (mChildPosition != ExpandableListView.INVALID_POSITION) {
            // Stored only when a child is checked; its presence makes onViewCreated restore that
            // selection instead of selecting the default item.
            outState.putInt("activated_child", mChildPosition);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.mRestartLoader) {
            this.mRestartLoader = false;
            this.mAdapter.notifyDataSetChanged();
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onDestroy() {
        BusProvider.getInstance().unregister(this);
        if (this.mNotifyDataSetChanged != null) {
            getActivity().getContentResolver().unregisterContentObserver(mNotifyDataSetChanged);
            mNotifyDataSetChanged = null;
        }

        if (this.mRestartLoaderObserver != null) {
            getActivity().getContentResolver().unregisterContentObserver(mRestartLoaderObserver);
            mRestartLoaderObserver = null;
        }

        // The adapter's cursor comes from createCursor, so it is closed here rather than left to
        // the adapter.
        if (this.mAdapter != null && this.mAdapter.getCursor() != null && !this.mAdapter.getCursor().isClosed()) {
            this.mAdapter.getCursor().close();
        }
        super.onDestroy();
    }

    @Subscribe
    public void busEvent(TriggerBoardListSelection event) {
        Logger.d(TAG, "busEvent TriggerBoardListSelection");
        // The calendar preferences are cleared only when they hold entries, which avoids a
        // needless commit.
        if (event.removeCalendarSelection) {
            // take away calendar filter
            if (PrefsHelper.getNavCalendar(getActivity()).getAll().size() > 0) {
                PrefsHelper.getNavCalendar(getActivity()).edit().clear().commit();
            }
        }

        // Checks event.boardPosition as a child of the current mGroupPosition without scrolling.
        setItemChecked(event.boardPosition, false);
    }

    @Subscribe
    public void busEvent(OnNavCalendarSelection event) {
        Logger.d(TAG, "busEvent OnNavCalendarSelection");
        // calendar selection influence data set
        mAdapter.notifyDataSetChanged();
        // Re-resolves the selection after the filter change, with no callback and no scrolling.
        selectChild(false, false);
    }

    @Subscribe
    public void busEvent(OnShortcutInvocation event) {
        Logger.d(TAG, "busEvent OnShortcutInvocation");
        // Requeries the boards before either branch, so group positions refer to the new cursor.
        mAdapter.changeCursor(createCursor());
        if (AbstractBoard.BoardEntityType.Group.name().equals(event.getShortcutType())) {
            restoreGroupStateForShortcut();
        } else {
            // For a non-group shortcut, selects the default item with a callback, then whereAmI
            // collapses other groups and reveals it.
            selectChild(true, true);
            whereAmI();
        }
    }

    /**
     * Fills the board and board list ids, then the group position and its expanded flag, then the
     * child position through MutablePrimitive out-parameters, and copies them into the fields. It
     * stops when the child position stays -1. The child is checked only if its group is expanded,
     * and onBoardItemSelected gets byUser false.
     */
    private void selectChild(boolean performCallback, boolean scrollTo) {
        MutablePrimitive<Long> boardId = new MutablePrimitive<Long>(null);
        MutablePrimitive<Long> boardListId = new MutablePrimitive<Long>(null);
        findSelectedBoardList(getActivity(), boardId, boardListId);
        mBoardId = boardId.get();
        mBoardListId = boardListId.get();

        // identify selected group position
        MutablePrimitive<Integer> groupPosition = new MutablePrimitive<Integer>(-1);
        MutablePrimitive<Boolean> isGroupExpanded = new MutablePrimitive<Boolean>(null);
        findChildGroupPosition(getActivity(), mBoardId, groupPosition, isGroupExpanded);
        mGroupPosition = groupPosition.get();

        MutablePrimitive<Integer> childPosition = new MutablePrimitive<Integer>(-1);
        findBoardListPosition(getActivity(), mBoardId, mGroupPosition, childPosition);
        mChildPosition = childPosition.get();
        if (mChildPosition == -1) {
            return;
        }

        if (isGroupExpanded.get()) {
            setItemChecked(mChildPosition, scrollTo);
        }
        if (performCallback) {
            // callback
            mCallbacks.onBoardItemSelected(mBoardId, mBoardListId, mGroupPosition, mChildPosition, false, false);
        }
    }

    public void restoreGroupStateForShortcut() {
        // Without the flag each collapseGroup would fire onGroupCollapse and save Collapsed for
        // every group before restoreGroupState reads the stored states.
        mIsCollapsingAll = true;
        for (int i = 0, count = mAdapter.getGroupCount(); i < count; i++) {
            mList.collapseGroup(i);
        }
        restoreGroupState();
        mIsCollapsingAll = false;
    }

    /**
     * Collapses every group except groupPosition, scrolls to the top and stores the result through
     * BoardDao.collapseAllExpandOne. With -1 no group is spared and the DAO gets a null group id.
     */
    public void collapseAll(int groupPosition) {
        mIsCollapsingAll = true;
        for (int i = 0, count = mAdapter.getGroupCount(); i < count; i++) {
            if (i != groupPosition) {
                mList.collapseGroup(i);
            }
        }
        int groupCount = mAdapter.getGroupCount();
        if (groupCount > 0) {
            mList.setSelection(0);
        }
        // Cleared before the DAO call, so only the collapseGroup calls above are suppressed.
        mIsCollapsingAll = false;
        Long groupId = null;
        if (groupPosition != -1) {
            groupId = mAdapter.getGroupId(groupPosition);
        }
        BoardDao.collapseAllExpandOne(getActivity(), groupId, null);
    }

    /**
     * Reads the expanded column of each group row. Expanded groups are opened and selected, so the
     * last expanded group ends up scrolled into view, and all others are collapsed.
     */
    private void restoreGroupState() {
        int count = mAdapter.getGroupCount();
        Cursor group;
        for (int i = 0; i < count; i++) {
            group = mAdapter.getGroup(i);
            int columnIndex = group.getColumnIndexOrThrow(TableColumn.BoardColumns.expanded.name());
            int state = group.getInt(columnIndex);
            if (state == BoardEnum.NavigationNodeState.Expanded.state) {
                mList.expandGroup(i);
                mList.setSelectedGroup(i);
            } else {
                mList.collapseGroup(i);
            }
        }
    }

    @Override
    public void onGroupExpand(int groupPosition) {
        // Ignores expansions made by restoreGroupState or collapseAll.
        if (mIsStarting || mIsCollapsingAll) {
            return;
        }
        // save node's state
        boolean mutuallyCollapse = PrefsHelper.getNavigation(getActivity()).getBoolean(PrefKeys.is_mutual_collapsing.name(), true);
        // The is_mutual_collapsing preference defaults to true. In that case collapseAll also
        // stores the expanded group, so saveGroupNodeState is not needed.
        if (mutuallyCollapse) {
            // collapse all but requested one
            collapseAll(groupPosition);
        } else {
            saveGroupNodeState(groupPosition, BoardEnum.NavigationNodeState.Expanded);
        }

        // A child can only be checked while its group is expanded, so reopening the selected group
        // checks the remembered child again.
        if (mGroupPosition == groupPosition) {
            setItemChecked(mChildPosition, false);
        }
    }

    @Override
    public void onGroupCollapse(int groupPosition) {
        // Same guard as onGroupExpand, so programmatic collapses do not overwrite stored states.
        if (mIsStarting || mIsCollapsingAll) {
            return;
        }
        // save node's state
        saveGroupNodeState(groupPosition, BoardEnum.NavigationNodeState.Collapsed);
    }

    /**
     * Takes the group's _id from its cursor row and stores the new state against the board URI.
     */
    private void saveGroupNodeState(int groupPosition, BoardEnum.NavigationNodeState newState) {
        Cursor cursor = mAdapter.getGroup(groupPosition);
        int columnIndex = cursor.getColumnIndexOrThrow(TableColumn.BoardBaseColumns._id.name());
        long id = cursor.getLong(columnIndex);
        BoardDao.saveGroupNodeState(getActivity(), id, newState, SodaProvider.getBoardUri());
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        Logger.d(TAG, String.format("onChildClick"));

        // The child row id becomes the board list id and the group row id becomes the board id.
        mBoardListId = id;
        mGroupPosition = groupPosition;
        mChildPosition = childPosition;
        mBoardId = mAdapter.getGroupId(groupPosition);

        setItemChecked(childPosition, false);

        // callback, update list as well
        mCallbacks.onBoardItemSelected(mBoardId, mBoardListId, mGroupPosition, mChildPosition, true, false);
        // taking calendar filter off
        if (PrefsHelper.getNavCalendar(getActivity()).getAll().size() > 0) {
            // Clicking a board list drops any calendar filter and refreshes the adapter so its
            // data is shown unfiltered.
            PrefsHelper.getNavCalendar(getActivity()).edit().clear().commit();
            mAdapter.notifyDataSetChanged();
        }

        // Returning true marks the click as handled.
        return true;
    }

    @Override
    public void whereAmI() {
        collapseAll(-1);
        selectChild(false, true);
        if (mGroupPosition != -1) {
            mList.expandGroup(mGroupPosition, true);
            mList.setSelectedGroup(mGroupPosition);
            if (mChildPosition != -1) {
                setItemChecked(mChildPosition, true);
                mList.setSelectedChild(mGroupPosition, mChildPosition, true);
            }
        }
    }

    /**
     * The public form always sets the check to true.
     */
    public void setItemChecked(int position, boolean scroll) {
        setItemChecked(position, true, scroll);
    }

    /**
     * mChildPosition is updated even when the check cannot be applied. A collapsed group's
     * children have no flat position, so the check needs an expanded group. Example: group 0 is
     * expanded with 3 children and group 1 is expanded. Child 1 of group 1 then has flat position
     * 6 (group 0 at 0, its children at 1 to 3, group 1 at 4, its children at 5 and 6).
     */
    private void setItemChecked(int position, boolean value, boolean scroll) {
        mChildPosition = position;
        if (mChildPosition != ExpandableListView.INVALID_POSITION && mList.isGroupExpanded(mGroupPosition)) {
            long pos = ExpandableListView.getPackedPositionForChild(mGroupPosition, mChildPosition);
            int flatPosition = mList.getFlatListPosition(pos);

            mList.setItemChecked(flatPosition, value);
            if (scroll) {
                mList.setSelection(flatPosition);
            }
        }
    }

    /**
     * Contract the host activity must implement; onAttach throws otherwise. getSelection returns
     * values through MutablePrimitive holders.
     */
    public interface Callbacks {
        void getSelection(MutablePrimitive<Long> board, MutablePrimitive<Long> boardList, MutablePrimitive<Integer> parent);

        /**
         * In this class byUser is true only from onChildClick, and calledBySystem is always passed
         * as false.
         */
        void onBoardItemSelected(long board, long boardList, int parent, int child, boolean byUser, boolean calledBySystem);

        void updateBoardSelection(long boardId);
    }
}
