/*
 * Shows one board as a row of tabs with a swipeable task list page under each tab, one page per
 * visible board list of that board, ordered by position. The inner adapter reads those board lists
 * into a cursor when the view is created, and the page, title and board list id all come from that
 * cursor. Page selection and scroll state go to the hosting activity through Callbacks, which
 * onAttach requires the activity to implement. mBoardListPosition tracks the current page and
 * mPrevBoardListPosition the page last reported when paging settled. Search text from the action
 * bar is posted on the event bus and also handed to each page fragment the adapter instantiates.
 */
package com.dg.android.soda.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.SearchView.OnCloseListener;
import android.widget.SearchView.OnQueryTextListener;

import androidx.legacy.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dg.android.soda.R;
import com.dg.android.soda.SodaApplication;
import com.dg.android.soda.provider.SodaProvider;
import com.dg.android.soda.ui.adapter.TasklistAdapter;
import com.dg.android.soda.ui.phone.TaskDetailActivity;
import com.dg.android.soda.ui.view.slidingtab.SlidingTabLayout;
import com.dg.android.soda.util.ToastTooltip;
import com.dg.android.soda.util.UIUtils;
import com.dg.soda.android.commons.Logger;
import com.dg.soda.commons.util.StringUtils;
import com.dg.soda.data.accessor.manager.TaskTemplateManager;
import com.dg.soda.data.accessor.util.PrefKeys;
import com.dg.soda.data.accessor.util.PrefsHelper;
import com.dg.soda.datastore.TableColumn.BoardBaseColumns;
import com.dg.soda.datastore.TableColumn.BoardListColumns;
import com.dg.soda.entity.task.Task;
import com.dg.soda.event.BusProvider;
import com.dg.soda.event.SearchViewOnQueryTextChanged;

public class TabbedSelectionCriteriaFragment extends Fragment implements ITaskListFragment, OnLongClickListener {

    static final private String TAG = TabbedSelectionCriteriaFragment.class.getSimpleName();

    /**
     * Key under which mBoardListPosition is saved in onSaveInstanceState and read back in
     * onCreate.
     */
    final private static String STATE_ACTIVATED_POSITION = "activated_position";
    private static final String ARG_BOARD_LIST_POSITION = "board_list_position";
    private static final String ARG_BOARD_ID = "board_id";
    
    /**
     * Columns of the board list query: _id feeds getBoardListId, while title and title_res_key
     * feed getPageTitle.
     */
    private static final String[] PROJECTION = {
        BoardListColumns._id.name(),
        BoardListColumns.title.name(),
        BoardListColumns.title_res_key.name()
    };

    private MyPagerAdapter mAdapter;
    private ViewPager mPager;
    private SlidingTabLayout mTabs;
    /**
     * Page last reported to the activity once paging went idle; -1 until a page is first selected
     * or set. Comparing it with mBoardListPosition on SCROLL_STATE_IDLE means the callbacks fire
     * once per real page change.
     */
    private int mPrevBoardListPosition = -1;
    /**
     * Current page index, or -1 when none is known yet; while -1, deselection does nothing and
     * getTaskListFragment returns null.
     */
    private int mBoardListPosition = -1;
    
    private Callbacks mCallbacks;
    /**
     * Lets only the first DRAGGING state of a gesture deselect the list item; set back to true
     * when the pager goes idle.
     */
    private boolean mIsDraggingRelevant = true;    
    /**
     * Current search filter; null stands for no filter, never an empty string.
     */
    private String mCurFilter;
    // ============== callbacks & listener definitions ============== 
    public static interface Callbacks {
        void forceShowBottomBar();
        void onPageScrolled(long boardId, int boardListPosition);
        void onBoardTabSelected(long boardId, long boardListId, int boardListPosition, boolean isSwipe);
        void setupNavigationBar();
        void switchToParent(long parentId);
        boolean isTablet();
        boolean isLandscape();
        boolean isPortrait();        
    }
    
    private OnQueryTextListener mOnQueryTextListener = new OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            return true;
        }
        @Override
        public boolean onQueryTextChange(String newText) {
            // Empty text becomes null, so clearing the box and an unset filter count as the same
            // state.
            String filter = !TextUtils.isEmpty(newText) ? newText : null;
            // Both null means nothing changed, e.g. deleting text from an already empty box, so no
            // event is posted.
            if (mCurFilter == null && filter == null) {
                return true;
            }
            // Retyping the same text gives an equal filter, so no duplicate event is posted.
            if (mCurFilter != null && mCurFilter.equals(filter)) {
                return true;
            }
            // Stored before posting so that pages instantiated later receive the new filter in
            // instantiateItem.
            mCurFilter = filter;
            BusProvider.getInstance().post(new SearchViewOnQueryTextChanged(mCurFilter));
            return true;
        }
    };

    /**
     * Attached only below Jelly Bean (see onCreateOptionsMenu); closing the search view clears the
     * filter and posts null.
     */
    private OnCloseListener mOnCloseListener = new OnCloseListener() {
	    @Override
        public boolean onClose() {
            mCurFilter = null;
            BusProvider.getInstance().post(new SearchViewOnQueryTextChanged(mCurFilter));
            return true;
        }
   	};
    
   	/**
   	 * Board id and start position go into the arguments and are read back in onViewCreated.
   	 */
   	public static TabbedSelectionCriteriaFragment newInstance(long boardId, int boardListPosition) {
        // create the instance
        Bundle bundle = new Bundle();
        bundle.putLong(ARG_BOARD_ID, boardId);
        bundle.putInt(ARG_BOARD_LIST_POSITION, boardListPosition);
        TabbedSelectionCriteriaFragment result = new TabbedSelectionCriteriaFragment();
        result.setArguments(bundle);
      
        return result;
    }

    public TabbedSelectionCriteriaFragment() {
    }
 
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the page after recreation; on a fresh create mBoardListPosition stays -1.
        if (savedInstanceState != null) {
        	mBoardListPosition = savedInstanceState.getInt(STATE_ACTIVATED_POSITION);
        }
        
        // Must be balanced by the unregister in onDestroy.
        BusProvider.getInstance().register(this);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_task_body, container, false);
    }

    @Override
    public void onViewCreated(View fragmentView, Bundle savedInstanceState) {
    	Logger.d(TAG, "onViewCreated");
        SharedPreferences localSettings = PrefsHelper.getSettings(getActivity());
        setHasOptionsMenu(true);
    	
        final long boardId = getArguments().getLong(ARG_BOARD_ID);
        final int boardListPosition = getArguments().getInt(ARG_BOARD_LIST_POSITION);
    	
        // When the view is created again while this fragment lives on, the old adapter's cursor is
        // closed before a new adapter runs its own query.
        if (mAdapter != null && mAdapter.getCursor() != null && !mAdapter.getCursor().isClosed()) {
            mAdapter.getCursor().close();
        }
        // The adapter constructor runs the board list query at once, so the fragment must be
        // attached to an activity here.
        mAdapter = new MyPagerAdapter(getChildFragmentManager(), boardId);

        mPager = (ViewPager) fragmentView.findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);

        // Converts 4dp to pixels for the screen density, e.g. 8 pixels at density 2.0.
        final int pageMargin = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 4, getResources()
                        .getDisplayMetrics());
        mPager.setPageMargin(pageMargin);
        
        mTabs = (SlidingTabLayout) fragmentView.findViewById(R.id.sliding_tabs);
        // The default comes from a string resource parsed by Boolean.valueOf, so any value other
        // than "true" (any case) gives false.
        boolean smoothScroll = localSettings.getBoolean(getString(R.string.key_pref_tab_scroll_tasklist), 
         	                                            Boolean.valueOf(getString(R.string.pref_tab_scroll_tasklist_default)));
        mTabs.setSmoothScroll(smoothScroll);
        mTabs.setViewPager(mPager);
        
        mTabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                Logger.d(TAG, ">>> onPageSelected");
                // Any page selection marks the task list adapters as dragging; the state goes back
                // to idle in onPageScrollStateChanged.
                TasklistAdapter.setSmartListPageScrollState(ViewPager.SCROLL_STATE_DRAGGING);
                // Only a real change of page is reported. The first selection also seeds
                // mPrevBoardListPosition, so the idle branch below does not report that page a
                // second time.
                if (mBoardListPosition != position) {
                    mBoardListPosition = position;
                    if (mPrevBoardListPosition == -1) {
                        mPrevBoardListPosition = position;
                    }
                    long boardListId = mAdapter.getBoardListId(mBoardListPosition);
                    // isSwipe is true here; onViewCreated reports the initial first tab with
                    // false.
                    mCallbacks.onBoardTabSelected(boardId, boardListId, mBoardListPosition, true);
                }
            }
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                TasklistAdapter.setSmartListPageScrollState(ViewPager.SCROLL_STATE_DRAGGING);
            }
        
            @Override
            public void onPageScrollStateChanged(int state) {
                switch (state) {
                    case ViewPager.SCROLL_STATE_IDLE:
                        Logger.d(TAG, ">>>>> ViewPager.SCROLL_STATE_IDLE");
                        mIsDraggingRelevant = true;
                        TasklistAdapter.setSmartListPageScrollState(state);
                        // Reports only when paging settles on a page other than the last reported
                        // one. Example: previous 1, swipe to 2, idle gives forceShowBottomBar,
                        // onPageScrolled(boardId, 2) and previous becomes 2.
                        if (mPrevBoardListPosition != mBoardListPosition) {
                            mCallbacks.forceShowBottomBar();
                            mCallbacks.onPageScrolled(boardId, mBoardListPosition);
                            mPrevBoardListPosition = mBoardListPosition;
                        }
                        break;
                    case ViewPager.SCROLL_STATE_DRAGGING:
                        TasklistAdapter.setSmartListPageScrollState(state);
                        // Only the first drag of a gesture deselects the item on the current page.
                        if (mIsDraggingRelevant) {
                            Logger.d(TAG, ">>>>> ViewPager.SCROLL_STATE_DRAGGING");
                            mIsDraggingRelevant = false;
                            deselectListItem(true);
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        
        // load the initial view, if the activity is freshly created
        if (savedInstanceState == null) {
            // mBoardListPosition might be a invalid position
            setCurrentItem(boardListPosition);
        }
        
        // Position 0 is the pager's starting item, so setting it raises no page selection; the
        // first tab is reported here instead, with isSwipe false. After a restore nothing is
        // reported.
        if (boardListPosition == 0 && savedInstanceState == null) {
	        long boardListId = mAdapter.getBoardListId(boardListPosition);
	        mCallbacks.onBoardTabSelected(boardId, boardListId, boardListPosition, false);
        }
        mCallbacks.setupNavigationBar();
    }
    
    @Override
	public Task createTaskInstanceFromTemplate() {
        PrefsHelper.getSettings(getActivity());
        SharedPreferences navPrefs = PrefsHelper.getNavigation(getActivity());
        // Template used for quick add, read from navigation preferences, 0 when none is stored.
        long templateId = navPrefs.getLong(PrefKeys.quick_add_template_id.name(), 0);
        
        // The task is placed on the board list of the current page, looked up in the adapter
        // cursor at mBoardListPosition.
        Task newTask = TaskTemplateManager.createTaskFromTemplateOnBoardList(getActivity(), 
        		 																   "com.dg.soda", 
        		 																   templateId, 
        		 																   mAdapter.getBoardListId(mBoardListPosition));
        return newTask;
	}
    
    @Override
    public boolean onLongClick(View v) {
        return ToastTooltip.ToastImageContentDescriptor(v);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // make the quickadd bar visible if the user wants to
        final View quickAddBar = getActivity().findViewById(R.id.quick_add_bar);
        SharedPreferences navPrefs = PrefsHelper.getNavigation(getActivity());
        // The quick add bar is shown unless the navigation preference turns it off; it defaults to
        // visible.
        boolean enabled = navPrefs.getBoolean(PrefKeys.is_quick_add_bar_visible.name(), true);
        if (enabled) {
        	quickAddBar.setVisibility(View.VISIBLE);
        } else {
        	quickAddBar.setVisibility(View.GONE);
        }

        mCallbacks.forceShowBottomBar();
        TasklistAdapter.setSmartListPageScrollState(ViewPager.SCROLL_STATE_IDLE);
        // switch to a pending parent, if one was set
        if (SodaApplication.parentId > 0) {
            mCallbacks.switchToParent(SodaApplication.parentId);
            SodaApplication.parentId = 0;
        }
    }

    @Override
    public void onDestroy() {
    	Logger.d(TAG, "onDestroy");
        BusProvider.getInstance().unregister(this);
        // Pager views are removed and the adapter cursor closed here, so neither may be used after
        // onDestroy.
        mPager.removeAllViews();
        if (mAdapter != null) {
            if (mAdapter.getCursor() != null && !mAdapter.getCursor().isClosed()) {
                mAdapter.getCursor().close();
            }
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(STATE_ACTIVATED_POSITION, mBoardListPosition);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	Logger.d(TAG, "onCreateOptionsMenu");
    	// since this Fragment is reused we have to clear the menu explicitly
    	menu.clear();
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.tasklist, menu);
        
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(mOnQueryTextListener);
        // From Jelly Bean on, collapsing the search action clears the filter; older versions use
        // the close listener. Both paths post a null filter.
        if (UIUtils.isJellyBean()) {
            searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    return true;
                }
                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    mCurFilter = null;
                    BusProvider.getInstance().post(new SearchViewOnQueryTextChanged(mCurFilter));
                    return true;
                }
            });
        } else {
            searchView.setOnCloseListener(mOnCloseListener);
        }
    }

	public void setCurrentItem(final int boardListPosition) {
		// Deselects on the page being left; this is a no-op while mBoardListPosition is -1.
		deselectListItem(true);
		// Moving from no page to page 0 raises no selection callback, so both positions are set
		// here; other targets are recorded by onPageSelected.
		if (mBoardListPosition == -1 && boardListPosition == 0) {
			mBoardListPosition = boardListPosition;
			mPrevBoardListPosition = boardListPosition;
		}
        mPager.setCurrentItem(boardListPosition, false);
	}
	
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Activities containing this fragment must implement its callbacks.
        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callbacks) activity;
    }
    
    /**
     * Turns off activate effect
     */
    private void deselectListItem(int position, boolean smoothScroll) {
    	// instantiateItem returns the page fragment already held for that position or builds one
    	// through getItem, so this call may create the page.
    	mAdapter.instantiateItem(mPager, position).deselectListItem(smoothScroll);
    }

    @Override
    public void deselectListItem(boolean smoothScroll) {
        if (mBoardListPosition != -1) {
            deselectListItem(mBoardListPosition, smoothScroll);
        }
    }

    /**
     * Null while no page has been selected.
     */
    public TaskListFragment getCurrentTaskListFragment() {
        return getTaskListFragment(mBoardListPosition);
    }

    private TaskListFragment getTaskListFragment(int position) {
        // Checks mBoardListPosition, not the position argument, so any position yields null until
        // a page is known.
        if (mBoardListPosition != -1) {
            return mAdapter.instantiateItem(mPager, position);
        }
        return null;
    }

    /**
     * Pager adapter providing one task list fragment per visible board list.
     */
    public class MyPagerAdapter extends FragmentStatePagerAdapter { 
    	/**
    	 * Board whose lists are paged; also used to build the query.
    	 */
    	private Long mBoardId;
    	/**
    	 * Query result owned by this adapter but closed by the outer fragment in onViewCreated and
    	 * onDestroy. All getters move this one cursor before reading it.
    	 */
    	private Cursor cursor;

        public MyPagerAdapter(FragmentManager fm, Long boardId) {
            super(fm);
            mBoardId = boardId;
            cursor = newCursor(boardId);
        }

    	@Override
        public int getItemPosition(Object object){
            // POSITION_NONE makes the pager rebuild every page whenever notifyDataSetChanged is
            // called.
            return PagerAdapter.POSITION_NONE;
        }


        @Override
        public CharSequence getPageTitle(int position) {
            cursor.moveToPosition(position);
            String title = cursor.getString(cursor.getColumnIndexOrThrow(BoardBaseColumns.title.name()));
            // Title fallback order: the title column, then the string resource named by
            // title_res_key in the app package, then "n/a".
            if (TextUtils.isEmpty(title)) {
                String title_res_key = cursor.getString(cursor.getColumnIndexOrThrow(BoardBaseColumns.title_res_key.name()));
                if (!TextUtils.isEmpty(title_res_key)) {
                	int resourceId = getActivity().getResources().getIdentifier(title_res_key, "string", getActivity().getPackageName());
                	title = getActivity().getString(resourceId);
                } else {
                    title = "n/a";	
                }
            }
            return title;
        }
        
        public long getBoardId() {
        	return mBoardId;
        }

        private long getBoardListId(int position) {
            cursor.moveToPosition(position);
            return cursor.getLong(cursor.getColumnIndexOrThrow(BoardBaseColumns._id.name()));
        }
        
        @Override
        public int getCount() {
            // One page per row of the board list query.
            return cursor.getCount();
        }

        @Override
        public TaskListFragment getItem(int position) {
        	// A new page is built from its position, board list id and title; the filter is
        	// applied in instantiateItem.
        	return TaskListFragment.newInstance(position, getBoardListId(position), getPageTitle(position).toString());
        }

        @Override
        public TaskListFragment instantiateItem(ViewGroup container, int position) {
        	// super returns the existing fragment or a new one from getItem; the filter is set
        	// each time, so pages follow the latest search.
        	TaskListFragment fragment = (TaskListFragment) super.instantiateItem(container, position);
        	fragment.setFilter(mCurFilter);
        	return fragment;
        }
        
        @Override
        public void notifyDataSetChanged() {
        	Logger.d(TAG, "adapter::notifyDataSetChanged");
        	super.notifyDataSetChanged();
        }
        
        private Cursor newCursor(Long boardId) {
        	Cursor cursor = null;
            Uri boardListUri = SodaProvider.getBoardListUri();
            
            // build selection criteria
            StringBuilder selection = new StringBuilder(BoardBaseColumns.visible.name())
            	.append("=?").append(" AND ").append(BoardListColumns.board_id.name()).append("=?");
            String[] selectionArgs = new String[] { "1", boardId.toString()};
            String sortOrder = BoardBaseColumns.position.name();

            cursor = getActivity().getContentResolver().query(boardListUri, PROJECTION, selection.toString(), selectionArgs, sortOrder);
            return cursor;
        }
        
        @Override
        public Parcelable saveState() {
            return super.saveState();
        }

		protected Cursor getCursor() {
			return cursor;
		}
    }

    @Override
    public void deleteTasks(long[] wCheckedTasks) {
        // Acts on the task list page that is current.
        this.getCurrentTaskListFragment().deleteTasks(wCheckedTasks);
    }

    @Override
    public TaskDetailFragment newTaskDetailFragmentInstanceWithTemplate(long wTaskId, CharSequence wTitle, CharSequence wNote) {
    	// The template task is tied to the board list of the current page.
    	TaskDetailFragment taskDetailFragment = TaskDetailFragment.newInstanceWithTemplate(wTaskId, mAdapter.getBoardListId(mBoardListPosition), 
    					                                                                   -1L, wTitle, wNote);
    	return taskDetailFragment;
    }
    
    @Override
    public void startTaskDetailActivityWithTemplate(long wTaskId, CharSequence wTitle, CharSequence wNote) {
    	long boardListId = mAdapter.getBoardListId(mBoardListPosition);
        // Extras are keyed by plain strings that TaskDetailActivity must read under the same
        // names.
        Intent detailIntent = new Intent(getActivity(), TaskDetailActivity.class);
        detailIntent.putExtra("template_id", wTaskId);
        detailIntent.putExtra("boardList_id", boardListId);
        detailIntent.putExtra("task_title", StringUtils.emptyToDefault(wTitle, null));
        detailIntent.putExtra("task_note", StringUtils.emptyToDefault(wNote, null));
        startActivity(detailIntent);
    }
    
	@Override
	public void removeCheck(long wTaskId) {
		// Passed on to the task list page that is current.
		this.getCurrentTaskListFragment().removeCheck(wTaskId);		
	}
}
