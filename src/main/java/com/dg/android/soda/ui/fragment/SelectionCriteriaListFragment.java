/*
 * Shows the visible lists of one board, read through a CursorLoader whose id is the pager
 * position, and keeps one row checked to match the app-wide selection. Arguments from newInstance
 * are read in onCreate, which also registers two content observers: one restarts the loader at
 * once, the other only sets a flag that onResume acts on. The row clicks go to the activity
 * through Callbacks and out on the event bus. TriggerBoardListSelection and OnNavCalendarSelection
 * events from the bus check, uncheck or redraw rows. onDestroy undoes the observer, bus, cursor
 * and loader setup.
 */
package com.dg.android.soda.ui.fragment;

import android.app.Activity;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;

import com.dg.android.soda.R;
import com.dg.android.soda.provider.SodaProvider;
import com.dg.android.soda.provider.UiNotifyChangeProvider;
import com.dg.android.soda.ui.adapter.BoardListAdapter;
import com.dg.android.soda.ui.adapter.SelectionCriteriaAdapter;
import com.dg.android.soda.util.UIUtils;
import com.dg.soda.android.commons.Logger;
import com.dg.soda.data.accessor.util.PrefsHelper;
import com.dg.soda.datastore.TableColumn;
import com.dg.soda.event.BusProvider;
import com.dg.soda.event.OnNavCalendarSelection;
import com.dg.soda.event.TriggerBoardListSelection;
import com.dg.soda.model.MutablePrimitive;
import com.squareup.otto.Subscribe;

/**
 * A list fragment showing the visible board lists of one board. List items
 * are given an 'activated' state upon selection.
 */
public class SelectionCriteriaListFragment extends ListFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	private static final String TAG = SelectionCriteriaListFragment.class
			.getSimpleName();

	private static final String ARG_PAGER_POSITION = "ARG_PAGER_POSITION";
	private static final String ARG_ID = "id";
	private static final String ARG_TITLE_RES_KEY = "titleResKey";
	/**
	 * Read from the arguments in onCreate and also used as the loader id, so each pager page has
	 * its own loader.
	 */
	private int mPagerPosition = -1;
	private Long mBoardId;
	private String mTitleResKey;
	private ContentObserver mNotifyDataSetChanged;
	private ContentObserver mRestartLoaderObserver;
	/**
	 * Set by mRestartLoaderObserver and cleared in onResume, so a reload waits until the fragment
	 * is resumed.
	 */
	private boolean mRestartLoader;
	private ListView mList;
	/**
	 * The checked row, or -1 when none is known; it is compared against event positions so that a
	 * row is not checked twice.
	 */
	private int mItemCheckedPosition = -1;

	/**
	 * Packs the values into the arguments bundle; onCreate reads them back under the same keys.
	 */
	public static SelectionCriteriaListFragment newInstance(int position,
			long id, String titleResKey) {
		SelectionCriteriaListFragment f = new SelectionCriteriaListFragment();
		Bundle b = new Bundle();
		b.putInt(ARG_PAGER_POSITION, position);
		b.putLong(ARG_ID, id);
		b.putString(ARG_TITLE_RES_KEY, titleResKey);
		f.setArguments(b);
		return f;
	}

	public interface Callbacks {

		/**
		 * Reports the current selection by filling the three holders instead of returning values.
		 */
		public void getSelection(MutablePrimitive<Long> boardIdHolder,
				MutablePrimitive<Long> boardListIdHolder,
				MutablePrimitive<Integer> boardPositionHolder);

		public void onBoardItemSelected(long boardId, long boardListId,
				int pagerPosition, int listPosition, boolean fromUser,
				boolean fireOnCallback);
	}

	/**
	 * The attached activity, which must implement {@link Callbacks}.
	 */
	private Callbacks mCallbacks;

	/**
	 * Mandatory constructor for instantiating the fragment.
	 */
	public SelectionCriteriaListFragment() {
	}

	private SelectionCriteriaAdapter mAdapter;
	private Uri mUri;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPagerPosition = getArguments().getInt(ARG_PAGER_POSITION);
		mBoardId = getArguments().getLong(ARG_ID);
		mTitleResKey = getArguments().getString(ARG_TITLE_RES_KEY);

		mUri = SodaProvider.getBoardListUri();

		// Reloads at once and forgets the checked row; onLoadFinished then checks the row found
		// for this board again.
		mNotifyDataSetChanged = new ContentObserver(new Handler()) {

			@Override
			public void onChange(boolean selfChange) {
				Logger.d(TAG, "mNotifyDataSetChanged.onChange");
				mItemCheckedPosition = -1;
				getLoaderManager()
						.restartLoader(mPagerPosition, null,
								SelectionCriteriaListFragment.this);
			}

		};

		// The final argument true also delivers changes on URIs below the given one.
		getActivity()
				.getContentResolver()
				.registerContentObserver(
						UiNotifyChangeProvider.getForceUpdateBoardlist(),
						true, mNotifyDataSetChanged);

		// Only flags the change, so task or redraw notifications that arrive while the fragment is
		// paused cause one reload later.
		mRestartLoaderObserver = new ContentObserver(new Handler()) {

			@Override
			public void onChange(boolean selfChange) {
				mRestartLoader = true;
			}

		};

		getActivity()
				.getContentResolver()
				.registerContentObserver(
						UiNotifyChangeProvider.getBoardListItemRedraw(), true,
						mRestartLoaderObserver);
		getActivity()
				.getContentResolver()
				.registerContentObserver(SodaProvider.getTaskUri(), true,
						mRestartLoaderObserver);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Fails fast on attach, so mCallbacks is never null when onListItemClick runs.
		if (!(activity instanceof Callbacks)) {
			throw new IllegalStateException(
					"Activity must implement fragment's callbacks.");
		}

		mCallbacks = (Callbacks) activity;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mAdapter = new SelectionCriteriaAdapter(getActivity(), null, true);
		setListAdapter(mAdapter);

		mList = getListView();
		mList.setCacheColorHint(0);
		// Single choice mode lets setItemChecked keep exactly one row activated.
		mList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		if (!UIUtils.isJellyBean())
			mList.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.list_item_activated_tabbed_white_deprecated));
		else
			mList.setBackground(getResources()
					.getDrawable(R.drawable.list_item_activated_tabbed_white_deprecated));

		mList.setDivider(getResources().getDrawable(
				UIUtils.getThemeResourceId(getActivity(),
						R.attr.nav_drawer_child_divider)));
		mList.setDividerHeight((int) getResources().getDimension(
				UIUtils.getThemeResourceId(getActivity(),
						R.attr.nav_drawer_divider_height)));
		// Registering on the bus here, after mList is set, makes sure that the bus handlers never
		// see a null list.
		getLoaderManager().initLoader(mPagerPosition, null, this);
		BusProvider.getInstance().register(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mRestartLoader) {
			mRestartLoader = false;

			Logger.d(TAG, "ContentObserver.onChange position " + mPagerPosition);

			// Preferences are read again before the restart so that rows redrawn from the new
			// cursor use current settings.
			mAdapter.resolvePreferences();

			getLoaderManager().restartLoader(mPagerPosition, null, this);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Logger.d(TAG, "onSaveInstanceState");
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		BusProvider.getInstance().unregister(this);
		Logger.d(TAG, "onDestroy");
		if (mNotifyDataSetChanged != null) {
			getActivity().getContentResolver().unregisterContentObserver(
					mNotifyDataSetChanged);
			mNotifyDataSetChanged = null;
		}

		if (mRestartLoaderObserver != null) {
			getActivity().getContentResolver().unregisterContentObserver(
					mRestartLoaderObserver);
			mRestartLoaderObserver = null;
		}

		// Closes the cursor the adapter still holds; the loader is destroyed afterwards.
		if (mAdapter != null && mAdapter.getCursor() != null)
			mAdapter.getCursor().close();

		getLoaderManager().destroyLoader(mPagerPosition);
		super.onDestroy();
	}
	
	@Subscribe
	public void busEvent(TriggerBoardListSelection event) {
		Logger.d(
				TAG,
				String.format("busEvent TriggerBoardListSelection boardId:%s (%s), boardListId:%s, position:%s",
						event.boardId, 
						mBoardId,
						event.boardListId,
						event.boardPosition));
		if (event.removeCalendarSelection) {
			// Clears the nav calendar preferences only when they hold entries, so no empty commit
			// is made.
			if (PrefsHelper.getNavCalendar(getActivity()).getAll().size() > 0) {
				PrefsHelper.getNavCalendar(getActivity()).edit().clear().commit();
			}
		}
		// When the event is for this board, its row is checked; in a Calendar page the rows are
		// redrawn, and in any other page the checked row is cleared.
		if (mBoardId == event.boardId) {
			if (mItemCheckedPosition != event.boardPosition) {
				Logger.d(TAG, "mItemCheckedObserver.onChange, check:true");
				mItemCheckedPosition = event.boardPosition;
				mList.setItemChecked(mItemCheckedPosition, true);
			}
		}
		else if ("Calendar".equals(mTitleResKey)) {
			mAdapter.notifyDataSetChanged();
		}
		else if (mList.getCheckedItemPosition() != ListView.INVALID_POSITION) {
			Logger.d(TAG, "mItemCheckedObserver.onChange, check:false");

			// Unchecks the recorded position, then resets it, so a later event for this board
			// checks its row again.
			mList.setItemChecked(mItemCheckedPosition, false);
			mItemCheckedPosition = -1;
		}
	}

	@Subscribe
	public void busEvent(OnNavCalendarSelection event) {
		Logger.d(TAG, "busEvent OnNavCalendarSelection");

		// A calendar pick redraws the Calendar page and takes the checked row away from any other
		// page.
		if ("Calendar".equals(mTitleResKey)) {
			mAdapter.notifyDataSetChanged();
		} 
		else if (mList.getCheckedItemPosition() != ListView.INVALID_POSITION) {
			Logger.d(TAG, "mItemCheckedObserver.onChange, check:false");

			mList.setItemChecked(mItemCheckedPosition, false);
			mItemCheckedPosition = -1;
		}
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position,
			long boardListId) {
		Logger.d(TAG, String.format("onListItemClick position:%s", position));

		// Recorded before posting the event, so when this fragment gets its own event the position
		// already matches and no second setItemChecked happens.
		mItemCheckedPosition = position;

		// Tells the activity of a user selection with pager position 0 and fireOnCallback false.
		mCallbacks.onBoardItemSelected(mBoardId, boardListId, 0, position,
				true, false);

		BusProvider.getInstance().post(new TriggerBoardListSelection(getActivity(), mBoardId, boardListId, position, true));
	}

	// Loader<Cursor>
	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
		// Builds "board_id = ? AND visible = ?" from the column enum names; the arguments below
		// give this board's id and "1", and rows are sorted by their position column.
		String selection = new StringBuilder()
				.append(TableColumn.BoardListColumns.board_id.name())
				.append(" = ? AND ")
				.append(TableColumn.BoardBaseColumns.visible.name())
				.append(" = ?").toString();

		return new CursorLoader(getActivity(), mUri,
				BoardListAdapter.BOARD_LIST_PROJECTION, selection,
				new String[] { mBoardId.toString(), "1" },
				TableColumn.BoardBaseColumns.position.name());
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Animates the list in only when the fragment is resumed; otherwise it shows it at once.
		if (isResumed()) {
			setListShown(true);
		} else {
			setListShownNoAnimation(true);
		}

		// changeCursor closes the cursor it replaces, so older loads are not left open.
		mAdapter.changeCursor(cursor);

		// Highlight the currently selected board list row on load
		MutablePrimitive<Integer> boardPosition = new MutablePrimitive<Integer>(
				ListView.INVALID_POSITION);
		// Fills the holder with the selected row's position for this board, or leaves
		// INVALID_POSITION when there is none.
		AbstractDashboardFragment.findBoardListPosition(getActivity(),
				mBoardId, 0, boardPosition);

		if (boardPosition.get() != ListView.INVALID_POSITION) {
			mItemCheckedPosition = boardPosition.get();

			mList.setItemChecked(mItemCheckedPosition, true);
			// Scrolls so that the checked row is visible after a reload.
			mList.setSelection(mItemCheckedPosition);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the cursor before the loader releases it, so the adapter holds no closed cursor.
		mAdapter.changeCursor(null);
	}

}
