/*
 * Shows each visible board as a page of a ViewPager, with a SlidingTabLayout strip above it, and
 * restores the selected tab and list on start. The inner adapter holds a cursor of visible boards
 * sorted by position. Each page is a SelectionCriteriaListFragment built from one cursor row, so
 * mTabPosition indexes the cursor rows and the pager pages alike. initPositions queries the
 * provider for the selected board list, its board's tab index and the list's index within that
 * board; the fragment then moves the pager and reports the selection to the host activity's
 * Callbacks. User tab changes are written back through BoardDao, while content-observer and bus
 * shortcut events requery the cursor and reposition the pager.
 */
package com.dg.android.soda.ui.fragment;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.legacy.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;

import com.dg.android.soda.R;
import com.dg.android.soda.provider.SodaProvider;
import com.dg.android.soda.provider.UiNotifyChangeProvider;
import com.dg.android.soda.ui.view.slidingtab.SlidingTabLayout;
import com.dg.android.soda.ui.view.slidingtab.SlidingTabLayout.IconTabProvider;
import com.dg.soda.android.commons.Logger;
import com.dg.soda.data.accessor.dao.BoardDao;
import com.dg.soda.data.accessor.util.Converter;
import com.dg.soda.data.accessor.util.PrefsHelper;
import com.dg.soda.datastore.TableColumn.BoardBaseColumns;
import com.dg.soda.datastore.TableColumn.BoardColumns;
import com.dg.soda.datastore.TableColumn.BoardListColumns;
import com.dg.soda.entity.board.AbstractBoard;
import com.dg.soda.event.BusProvider;
import com.dg.soda.event.OnShortcutInvocation;
import com.dg.soda.model.BoardMetadata;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

public class TabbedDashboardFragment extends AbstractDashboardFragment {
	public static final String TAG = "TabbedDashboardFragment";
	
	/**
	 * Owns the board cursor and replaces it on every requery; it is null after
	 * removeAllPagerFragments.
	 */
	private BoardPagerAdapter mAdapter;
	private SlidingTabLayout mTabs;
	private ViewPager mPager;
	private Callbacks mCallbacks;
	private ContentObserver mObserver;

	/**
	 * Id of the last visible board whose expanded flag is set, as found by initPositions;
	 * onViewCreated moves to this tab when it differs from mBoardId.
	 */
	private Long mSelectedBoardId = null;
	/**
	 * Starts as the board of the selected board list, is then overwritten by setToolbarBoardId
	 * with the current tab's board, and is 0 when nothing is found.
	 */
	private Long mBoardId = null;
	/**
	 * _id of the selected board-list row, or 0 when no row has selected = 1.
	 */
	private Long mSelectionCriteriaId = null;
	
	/**
	 * Index of the selected tab in the visible boards ordered by their <code>position</code> column.
	 */
	private int mTabPosition = -1;
	/**
	 * Selected's list position in the Cursor.
	 */
	private int mListPosition = -1;
	
	
	/**
	 * The flag is only stored in the arguments under "STATE_RESTORED"; nothing in this class reads
	 * it.
	 */
	public static TabbedDashboardFragment newInstance(boolean isStateRestore) {
		TabbedDashboardFragment fragment = new TabbedDashboardFragment();

		final Bundle arguments = new Bundle();
		arguments.putBoolean("STATE_RESTORED", isStateRestore);
		fragment.setArguments(arguments);

		return fragment;
	}
	
	/**
	 * Receives message from {@link BusProvider} that a shortcut button was invoked.
	 */
	@Subscribe 
	public void busEvent(OnShortcutInvocation onShortcutInvocation) {
		Logger.d(TAG, "busEvent OnShortcutInvocation");
		
		// Requery first so the shortcut's board is present in the cursor before its tab is
		// searched for.
		mAdapter.notifyDataSetChanged();
		
		// A Group shortcut jumps to the tab whose board id matches; any other type rereads the
		// selected list from the provider through whereAmI.
		if (AbstractBoard.BoardEntityType.Group.name().equals(onShortcutInvocation.getShortcutType())) {
			restoreTabPositionForShortcut(onShortcutInvocation.getShortcutId());
			setCurrentItem();
		}
		else {
			whereAmI();
		}
		
	}
	
	/**
	 * Linear scan that moves the shared cursor on each step; if no board matches, mTabPosition
	 * keeps its previous value.
	 */
	private void restoreTabPositionForShortcut(long shortcutBoardId) {
		for (int i=0, limit=mAdapter.getCount(); i<limit; i++) {
			if (mAdapter.getBoardId(i) == shortcutBoardId) {
				mTabPosition = i;
				return;
			}
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (!(activity instanceof Callbacks))
			throw new IllegalStateException("Activity must implement fragment's callbacks.");

		// Kept for the fragment's lifetime and used by setToolbarBoardId and the selection
		// reports, so the activity must implement Callbacks.
		mCallbacks = (Callbacks) activity;
	}
	
	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = (ViewGroup)inflater.inflate(R.layout.fragment_tabbed_dashboard_body, container, false);
		return root;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Positions must be known before setCurrentItem runs below; the adapter's cursor uses the
		// same visible-and-position order.
		initPositions();
		
		// Uses the activity's FragmentManager, so the page fragments live beside this fragment
		// rather than under it.
		mAdapter = new BoardPagerAdapter(getActivity().getFragmentManager());
		mPager = (ViewPager)view.findViewById(R.id.board_pager);
		mPager.setAdapter(mAdapter);
		
		// Converts 4 dp to pixels; at a density of 2.0 this gives 8 px.
		final int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
		mPager.setPageMargin(pageMargin);
		
		mTabs = (SlidingTabLayout)view.findViewById(R.id.sliding_tabs);
		// mTabs must be assigned before this call, and the preference is applied before the tabs
		// are bound to the pager.
		setTabSmoothScroll();

		mTabs.setViewPager(mPager);
		mTabs.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				Logger.d(TAG, String.format(">>> onPageSelected. position:%s", position));
				// setCurrentItem already sets mTabPosition before the pager moves, so programmatic
				// moves are skipped here and only user swipes or tab taps are persisted.
				if (mTabPosition != position) {
					mTabPosition = position;
					setToolbarBoardId();
					persistTabPosition();
				}
			}
		});

		// With mTabPosition at -1, setToolbarBoardId falls back to the first tab.
		setCurrentItem();
		
		// On a fresh start with a known tab, the activity opens the selected list; mListPosition
		// stays -1 when that board has no visible selected list.
		if (!mIsRestored && mTabPosition != -1) {
			mCallbacks.onBoardItemSelected(mBoardId, mSelectionCriteriaId, 0, mListPosition, false, false);
		}
		
		// When the expanded board differs from the selected list's board, the expanded board's tab
		// wins.
		if (mSelectedBoardId != null && !mSelectedBoardId.equals(mBoardId)) {
			restoreTabPositionForShortcut(mSelectedBoardId);
			setCurrentItem();
		}

		// Registered only after the adapter exists, because busEvent calls mAdapter at once.
		BusProvider.getInstance().register(this);
	}
	
	private void setTabSmoothScroll() {
		// The default comes from a string resource parsed with Boolean.valueOf, so any text other
		// than "true" (ignoring case) yields false.
		Boolean isTabScroll = PrefsHelper.getSettings(getActivity()).getBoolean(getString(R.string.key_pref_tab_scroll_boards), 
				Boolean.valueOf(getString(R.string.pref_tab_scroll_boards_default)));		
		mTabs.setSmoothScroll(isTabScroll);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// new Handler() binds to the looper of the calling thread, the main thread here, so
		// onChange may touch views.
		mObserver = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				Logger.d(TAG, "ContentObserver.onChange");
				// While the fragment is hidden, changes are ignored and the cursor is not
				// requeried.
				if (isVisible()) {
					mAdapter.notifyDataSetChanged();
					setTabSmoothScroll();
				}
			}
		};
		// notifyForDescendants is true, so changes to child URIs of the refresh URI also trigger
		// onChange.
		getActivity().getContentResolver().registerContentObserver(UiNotifyChangeProvider.getRefreshTabbedDashboardUri(), true, mObserver);
	}
	
	private transient boolean onSaveInstanceStateInvoked = false;
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// record that onSaveInstanceState is called so that removeAllFragments skips its fragment transaction
		onSaveInstanceStateInvoked = true;
		
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Removes all pager fragments and views and drops the pager, tabs and adapter references.
	 */
	public void removeAllPagerFragments() {
		// Page fragments go first, then pager and tab views, then the cursor. Afterwards mAdapter,
		// mPager and mTabs are null, so no method that uses them may run until the view is created
		// again.
		mAdapter.removeAllFragments();
		mPager.removeAllViews();
		mTabs.removeAllViews();
		
		if (mAdapter.getCursor() != null) {
			mAdapter.getCursor().close();
		}
		mPager = null;
		mTabs = null;
		mAdapter = null;
	}
	
	@Override
	public void onDestroy() {
		Logger.d(TAG, "onDestroy");
		BusProvider.getInstance().unregister(this);
		if (mObserver != null) {
			getActivity().getContentResolver().unregisterContentObserver(mObserver);
			mObserver = null;
		}
		// The null check covers the case where removeAllPagerFragments already dropped the
		// adapter.
		if (mAdapter != null && mAdapter.getCursor() != null) {
			mAdapter.getCursor().close();
		}
		
		super.onDestroy();
	}	
	
	private void setCurrentItem() {
		Logger.d(TAG, "setCurrentItem");
		// Smooth-scrolls to the tab; the listener then sees an unchanged position and skips
		// persisting.
		mPager.setCurrentItem(mTabPosition, true);
		setToolbarBoardId();
	}
	
	/**
	 * Picks the board for the toolbar. Example: with three tabs and mTabPosition -1, position
	 * becomes 0 and the first row's board is used; with no tabs, id 0 and false are sent.
	 */
	protected void setToolbarBoardId() {
		int position = mTabPosition;
		if (position == -1) {
			position = (mAdapter.getCount() > 0) ? 0 : -1;
		}
		if (position != -1) {
			mBoardId = mAdapter.getBoardId(position);
			
			// Gson returns null for a null metadata string, which takes the else branch.
			BoardMetadata boardMetadata = new Gson().fromJson(mAdapter.getMetadata(position), BoardMetadata.class);
			if (boardMetadata != null) {
				mCallbacks.setToolbarBoardId(mBoardId, boardMetadata.isNewBoardListAllowed());
			}
			else {
				mCallbacks.setToolbarBoardId(mBoardId, false);
			}
		}
		else {
			mCallbacks.setToolbarBoardId(0, false);
		}

	}
	
	/**
	 * Runs three provider queries in turn, each depending on the result of the one before it.
	 */
	private void initPositions() {
		Logger.d(TAG, "initPositions");
		mTabPosition = -1;
		mListPosition = -1;
		
		// first, select a selected column to determine the boardList._id
		{
			String where = new StringBuilder(BoardListColumns.selected.name()).append("=?").toString();
			Cursor cursor = getActivity().getContentResolver().query(
					SodaProvider.getBoardListUri(), 
					new String[] {BoardListColumns._id.name(), BoardListColumns.board_id.name()}, 
					where, new String[] {"1"}, 
					null); // sortOrder
			// Only the first selected row is used, even if several rows have selected = 1.
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					mBoardId = cursor.getLong(cursor.getColumnIndexOrThrow(BoardListColumns.board_id.name()));
					mSelectionCriteriaId = cursor.getLong(cursor.getColumnIndexOrThrow(BoardBaseColumns._id.name()));
				}
				cursor.close();
			}			
		}
		
		// Visible boards come sorted by position ascending, the same order as the adapter. If the
		// selected list's board is the third row, mTabPosition becomes 2. The loop does not break,
		// so the last expanded board sets mSelectedBoardId.
		if (mBoardId != null) {
			String where = new StringBuilder(BoardBaseColumns.visible.name()).append("=?").toString();
			Cursor cursor = getActivity().getContentResolver().query(SodaProvider.getBoardUri(), 
					new String[] {BoardColumns._id.name(), BoardColumns.expanded.name()}, 
					where, new String[] {"1"}, 
					BoardBaseColumns.position.name() + " ASC");
			if (cursor != null) {
				while (cursor.moveToNext()) {
					if (mBoardId == cursor.getLong(cursor.getColumnIndexOrThrow(BoardBaseColumns._id.name()))) {
						mTabPosition = cursor.getPosition();
					}
					if (Converter.intToBoolean(cursor.getInt(cursor.getColumnIndexOrThrow(BoardColumns.expanded.name())))) {
						mSelectedBoardId = cursor.getLong(cursor.getColumnIndexOrThrow(BoardBaseColumns._id.name()));
					}
				}
				cursor.close();
			}
		}
		
		// Within the chosen board, the index of the first visible list with selected = 1, ordered
		// by position, becomes mListPosition.
		if (mTabPosition != -1) {
			String where = new StringBuilder(BoardListColumns.board_id.name()).append("=?")
					.append(" AND ")
					.append(BoardBaseColumns.visible.name()).append("=?")
					.toString();
			Cursor cursor = getActivity().getContentResolver().query(SodaProvider.getBoardListUri(), 
					new String[] {BoardListColumns.selected.name()}, 
					where,
					new String[] {mBoardId.toString(), "1"}, 
					BoardBaseColumns.position.name() + " ASC");
			if (cursor != null) {
				while (cursor.moveToNext()) {
					if (1 == cursor.getInt(cursor.getColumnIndexOrThrow(BoardListColumns.selected.name()))) {
						mListPosition = cursor.getPosition();
						break;
					}
				}
				cursor.close();
			}
		}
		
		// 0 stands for "none" in the calls to Callbacks.
		if (mBoardId == null) {
			mBoardId = 0l;
		}
		if (mSelectionCriteriaId == null) {
			mSelectionCriteriaId = 0l;
		}
	}
	
	/**
	 * Each page and tab reads its row by moving the shared cursor to that position first, so the
	 * cursor's current row is never relied on between calls.
	 */
	public class BoardPagerAdapter extends FragmentStatePagerAdapter implements IconTabProvider {
		/**
		 * The tab-style preference is compared against these values: index 0 shows icons, index 1
		 * shows titles, index 2 shows both. A tab without an icon always gets a title.
		 */
		private final String[] pref_board_tab_values;
		private String pref_board_tab;
		/**
		 * Instantiated fragments by pager position, used by {@link #removeAllFragments()}.
		 */
		private SparseArray<SelectionCriteriaListFragment> fragmentMap = new SparseArray<SelectionCriteriaListFragment>();
		
		private Cursor cursor;

		public BoardPagerAdapter(FragmentManager fm) {
			super(fm);
			pref_board_tab_values = getResources().getStringArray(R.array.pref_board_tab_values);

			String where = new StringBuilder(BoardBaseColumns.visible.name()).append("=?").toString();
			// A null projection returns all columns; the sort defaults to ascending position.
			this.cursor = getActivity().getContentResolver().query(SodaProvider.getBoardUri(), 
					null, where, new String[] {"1"}, 
					BoardBaseColumns.position.name());
			this.pref_board_tab = PrefsHelper.getSettings(getActivity()).getString(getActivity().getString(R.string.key_pref_board_tab), 
					getActivity().getString(R.string.pref_board_tab_default));
		}
		
		/**
		 * Gets the {@link Cursor} reference.
		 * 
		 * @return {@link Cursor} instance
		 */
		public Cursor getCursor() {
			return cursor;
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			// Returns null when an icon exists and the style shows icons only.
			CharSequence sequence = null;
			
			int iconResId = getPageIconResId(position);
			if (iconResId == -1 || pref_board_tab.equals(pref_board_tab_values[1]) || pref_board_tab.equals(pref_board_tab_values[2])) {

				cursor.moveToPosition(position);
				String title = cursor.getString(cursor.getColumnIndexOrThrow(BoardBaseColumns.title.name()));
				// Falls back to the string resource named by title_res_key, then to the literal
				// "n/a".
				if (TextUtils.isEmpty(title)) {
					String res_key = cursor.getString(cursor.getColumnIndexOrThrow(BoardBaseColumns.title_res_key.name()));
					if (!TextUtils.isEmpty(res_key)) {
						title = getActivity().getString(getActivity().getResources().getIdentifier(res_key, "string", getActivity().getPackageName()));
					}
					else {
						title = "n/a";
					}
				}
				sequence = title;
			}
			
			return sequence;
		}
		
		@Override
		public int getPageIconResId(int position) {

			// An icon is used only when the metadata marks the board with an icon marker and gives
			// a non-empty icon key.
			if (pref_board_tab.equals(pref_board_tab_values[0]) || pref_board_tab.equals(pref_board_tab_values[2])) {

				cursor.moveToPosition(position);
				String metadataAsJson = getMetadata(position);
				BoardMetadata boardMetadata = new Gson().fromJson(metadataAsJson, BoardMetadata.class);
				if (boardMetadata != null && boardMetadata.isMarkerTypeIcon() && !TextUtils.isEmpty(boardMetadata.getIconKey())) {
					// getIdentifier returns 0 when no drawable has that name, so 0 can come back,
					// which is distinct from the -1 meaning "no icon".
					int resorceId = getActivity().getResources().getIdentifier(boardMetadata.getIconKey(), "drawable", 
							getActivity().getPackageName());
					return resorceId;
				}
			}
			
			return -1;
		}

		@Override
		public int getCount() {
			return cursor.getCount();
		}

		@Override
		public SelectionCriteriaListFragment getItem(int position) {
			// Called by the base adapter only when it has no fragment for this position yet.
			cursor.moveToPosition(position);
			long boardId = cursor.getLong(cursor.getColumnIndexOrThrow(BoardBaseColumns._id.name()));
			String keyResTitle = cursor.getString(cursor.getColumnIndexOrThrow(BoardBaseColumns.title_res_key.name()));
			SelectionCriteriaListFragment fragment = SelectionCriteriaListFragment.newInstance(
					position, boardId, keyResTitle);

			return fragment;
		}
		
		public long getBoardId(int position) {
			cursor.moveToPosition(position);
			long boardId = cursor.getLong(cursor.getColumnIndexOrThrow(BoardBaseColumns._id.name()));
			return boardId;
		}
		
		/**
		 * Gets board's metadata as a JSON string.
		 */
		public String getMetadata(int position) {
			cursor.moveToPosition(position);
			String metadataAsJson = cursor.getString(cursor.getColumnIndexOrThrow(BoardBaseColumns.metadata.name()));
			return metadataAsJson;
		}
		
		@Override
		public SelectionCriteriaListFragment instantiateItem(ViewGroup container, int position) {
			// The base class returns either a restored or existing fragment or one from getItem;
			// each is recorded so removeAllFragments can find it.
			SelectionCriteriaListFragment fragment = (SelectionCriteriaListFragment)super.instantiateItem(container, position);
			Logger.d(TAG, String.format("instantiateItem position:%s, isVisible:%s", position, fragment.isVisible()));
			fragmentMap.put(position, fragment);
			return fragment;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			Logger.d(TAG, "FragmentStatePagerAdapter:destroyItem [position: " + position + "]");
			// Keeps fragmentMap limited to the pages the pager currently holds.
			fragmentMap.remove(position);
			super.destroyItem(container, position, object);
		}
		
		@Override
		public int getItemPosition(Object object) {
			Logger.d(TAG, "FragmentStatePagerAdapter:getItemPosition");
			// Existing pages are never recreated on notifyDataSetChanged, so a page keeps its
			// fragment even if the board at its position changed.
			return POSITION_UNCHANGED;
		}
		
		@Override
		public void notifyDataSetChanged() {
			Logger.d(TAG, "FragmentStatePagerAdapter:notifyDataSetChanged");
			
			// Rereads the tab style so that a preference change takes effect on the next rebind.
			this.pref_board_tab = PrefsHelper.getSettings(getActivity()).getString(getActivity().getString(R.string.key_pref_board_tab), 
					getActivity().getString(R.string.pref_board_tab_default));
			// The new cursor is opened before the old one is closed, so the field is not left
			// pointing at a closed cursor.
			Cursor oldCursor = this.cursor;
			String where = new StringBuilder(BoardBaseColumns.visible.name()).append("=?").toString();
			this.cursor = getActivity().getContentResolver().query(SodaProvider.getBoardUri(), 
					null, where, new String[] {"1"}, 
					BoardBaseColumns.position.name());
			if (oldCursor != null) {
				oldCursor.close();
			}
			// rebind the tabs so that titles and icons are rebuilt
			mTabs.setViewPager(mPager);
			// The base notification runs after the tabs are rebound to the new cursor.
			super.notifyDataSetChanged();
		}
		
		@Override
		public Parcelable saveState() {
			Logger.d(TAG, String.format("%s:saveState", this));
			return super.saveState();
		}

		@Override
		public void restoreState(Parcelable savedState, ClassLoader loader) {
			Logger.d(TAG, "FragmentStatePagerAdapter:restoreState");
			super.restoreState(savedState, loader);
		}
		
		/**
		 * Removes all managed fragments in the Pager.
		 */
		public void removeAllFragments() {
			// no fragment transaction once the state has been saved
			if (onSaveInstanceStateInvoked) {
				return;
			}
			
			// Removals are batched in one transaction; commit schedules it instead of running it
			// at once.
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			for (int i=0, limit=fragmentMap.size(); i<limit; i++) {
				int key = fragmentMap.keyAt(i);
				SelectionCriteriaListFragment fragment = fragmentMap.get(key);
				if (fragment != null) {
					transaction.remove(fragment);	
				}
			}

			transaction.commit();
		}

	}

	/**
	 * A helper method to persist tab position by expanding the selected board and collapsing the others.
	 * Since tabs are ordered in ascending positions, their indices and {@link Cursor}'s index are the same.
	 */
	void persistTabPosition() {
		// mTabPosition must be a valid index in the current cursor.
		long boardId = mAdapter.getBoardId(mTabPosition);
		// Changes the expanded flag that initPositions later reads into mSelectedBoardId.
		BoardDao.collapseAllExpandOne(getActivity(), boardId, null);
	}

	@Override
	public void whereAmI() {
		Logger.d(TAG, "whereAmI");
		
		// With no visible boards, nothing changes and nothing is reported.
		if (mAdapter.getCount() > 0) {
			initPositions();
			if (mTabPosition != -1) {
				setCurrentItem();
				Logger.d(TAG, String.format("mTabPosition:%s, mListPosition:%s", mTabPosition, mListPosition));
				// Reports board type 0, not caused by a collapse, with board reuse off.
				mCallbacks.onBoardItemSelected(mBoardId, mSelectionCriteriaId, 0, mListPosition, false, false);
			}
		}
	}

	/**
	 * Implement interface to interact with the fragment. 
	 */
	public interface Callbacks {
		/**
		 * Invoked when the board/tab is selected.
		 * 
		 * @param boardId board ID
		 * @param criteriaId ID of the selected board list
		 * @param boardType type of board
		 * @param position (0 for the first item, n for subsequent items)
		 * @param isCollapsed indicates if this call is due to board collapse
		 * @param isBoardReuseAllowed flags if boards can be reused
		 */
		public void onBoardItemSelected(long boardId, long criteriaId, int boardType, int position, boolean isCollapsed, boolean isBoardReuseAllowed);
		/**
		 * Sets the board ID shown in the toolbar.
		 * 
		 * @param id board ID, 0 when there is no board
		 * @param isNewBoardListAllowed flag to indicate if a new board list can be created
		 */
		public void setToolbarBoardId(long id, boolean isNewBoardListAllowed);
	}

}
