package com.dg.android.soda.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Toast;

import com.dg.android.soda.R;
import com.dg.android.soda.provider.SodaProvider;
import com.dg.android.soda.ui.DashboardSetupActivity;
import com.dg.android.soda.ui.adapter.BoardListAdapter;
import com.dg.android.soda.ui.adapter.BoardListSetupAdapter;
import com.dg.android.soda.ui.fragment.dialog.ConfirmDialogFragment;
import com.dg.android.soda.ui.fragment.dialog.SimpleDialogFragment;
import com.dg.android.soda.ui.view.dslv.DragSortController;
import com.dg.android.soda.ui.view.dslv.DragSortListView;
import com.dg.android.soda.util.UIUtils;
import com.dg.soda.android.commons.Logger;
import com.dg.soda.data.accessor.manager.BoardManager;
import com.dg.soda.data.accessor.util.PositionUtil;
import com.dg.soda.datastore.TableColumn;
import com.dg.soda.entity.board.Board;

import java.util.Arrays;

/**
 * A fragment showing the boards and their board lists, which can be
 * reordered by drag and drop.
 * <p>
 * Activities containing this fragment MUST implement the {@link Callbacks}
 * interface.
 */
public class DashboardSetupFragment extends Fragment implements
		LoaderManager.LoaderCallbacks<Cursor>, ExpandableListView.OnGroupExpandListener,
		ExpandableListView.OnGroupCollapseListener,
		ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener,
		SimpleDialogFragment.SimpleDialogListener, ConfirmDialogFragment.Callbacks {

	private static final String TAG = "DashboardSetupFragment";

	public static final String ARG_BOARD_EL_TYPE = "board_el_type";
	public static final String ARG_ITEM_ID = "item_id";

	/**
	 * Column sorting.
	 */
	private static final String ORDER_BY = "position ASC";

	/**
	 * The serialization (saved instance state) Bundle key representing the
	 * activated item position.
	 */
	private static final String STATE_ACTIVATED_POSITION = "activated_position";
	private Integer mBoardId = null;

	/**
	 * The fragment's current callback object, which is notified of list item
	 * clicks.
	 */
	private Callbacks mCallbacks = sDummyCallbacks;

	/**
	 * The current activated item position.
	 */
	private int mActivatedPosition = ListView.INVALID_POSITION;
	private DragSortListView mList;
	private DragSortController mController;

	/*
	 * View adapter
	 */
	private BoardListSetupAdapter mAdapter;
	private DashboardSetupActivity mActivity = null;
	private Uri mUri;
	private ContentObserver mObserver;

	/*
	 * Drag and drop fields
	 */
	public int mDragStartMode = DragSortController.ON_DOWN;
	public boolean mRemoveEnabled = false;
	public int mRemoveMode = DragSortController.FLING_REMOVE;
	public boolean mSortEnabled = true;
	public boolean mDragEnabled = true;
	private Integer mGroupPosition = null;
	private Integer mChildPosition = null;

	/**
	 * A callback interface that all activities containing this fragment must
	 * implement. This mechanism allows activities to be notified of item
	 * selections.
	 */
	public interface Callbacks {

		/**
		 * Callback for when an item has been selected.
		 */
		public void onGroupSelected(long id);

		public boolean isTablet();

		public boolean isPortrait();

		public boolean isLandscape();

		/**
		 * Callback for when an item has been selected.
		 * 
		 * @param id
		 */
		public void onChildSelected(long id);
	}

	/**
	 * A dummy implementation of the {@link Callbacks} interface that does
	 * nothing. Used only when this fragment is not attached to an activity.
	 */
	private static Callbacks sDummyCallbacks = new Callbacks() {

		@Override
		public void onGroupSelected(long id) {
		}

		@Override
		public boolean isTablet() {
			return false;
		}

		@Override
		public boolean isPortrait() {
			return false;
		}

		@Override
		public boolean isLandscape() {
			return false;
		}

		@Override
		public void onChildSelected(long id) {
		};
	};

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public DashboardSetupFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		mUri = SodaProvider.getBoardUri();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Logger.d(TAG, "onCreateView");

		DragSortListView ll = (DragSortListView) inflater.inflate(
				R.layout.fragment_dashboard_setup_list, container, false);
		return ll;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Logger.d(TAG, "onViewCreated");
		super.onViewCreated(view, savedInstanceState);

		mAdapter = new BoardListSetupAdapter(null, getActivity(), true);

		mList = (DragSortListView) view.findViewById(android.R.id.list);
		mList.setAdapter(mAdapter);

		mController = buildController(mList);
		mList.setFloatViewManager(mController);
		mList.setOnTouchListener(mController);
		mList.setDragEnabled(mDragEnabled);

		mList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				long expPos = mList.getExpandableListPosition(position);
				int type = DragSortListView.getPackedPositionType(expPos);
				if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
					final int groupPosition = DragSortListView
							.getPackedPositionGroup(expPos);
					final int childPosition = DragSortListView
							.getPackedPositionChild(expPos);
					final long childId = mAdapter.getChildId(groupPosition, childPosition);
					final SimpleDialogFragment dialogFragment = SimpleDialogFragment
							.newInstance(getResources().getStringArray(
									R.array.board_list_context_menu_entries),
									-1, null, new long[] { childId });
					dialogFragment.setTargetFragment(DashboardSetupFragment.this,
							30);
					dialogFragment.show(getFragmentManager(),
							"SimpleDialogFragment");
					return true;
				} else {
					return false;
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Activities containing this fragment must implement its callbacks.
		if (!(activity instanceof Callbacks)) {
			throw new IllegalStateException(
					"Activity must implement fragment's callbacks.");
		}

		mCallbacks = (Callbacks) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();

		if (mObserver != null) {
			getActivity().getContentResolver().unregisterContentObserver(mObserver);
			mObserver = null;
		}

		// Reset the active callbacks interface to the dummy implementation.
		mCallbacks = sDummyCallbacks;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Logger.d(TAG, "onActivityCreated");
		super.onActivityCreated(savedInstanceState);

		// Has options menu
		setHasOptionsMenu(true);

		mActivity = (DashboardSetupActivity)getActivity();

		mList.setOnGroupExpandListener(this);
		mList.setOnGroupCollapseListener(this);
		mList.setOnGroupClickListener(this);
		mList.setOnChildClickListener(this);
		mList.setDropListener(onDrop);

		final Long boardId = getActivity().getIntent().getLongExtra(
				"board_id", 0L);
		final Bundle args = new Bundle();
		args.putLong("board_id", boardId);
		// Prepare the loader. Either re-connect with an existing one,
		// or start a new one.
		getLoaderManager().initLoader(1, args, this);

		mObserver = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				Logger.d(TAG, "selfChange:" + selfChange);
				Logger.d(TAG, "ContentObserver.onChange");
				getLoaderManager().restartLoader(1, args, DashboardSetupFragment.this);
			}
		};

		ContentResolver resolver = getActivity().getContentResolver();
		resolver.registerContentObserver(mUri, true, mObserver);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// try to get BoardId
		String selection = null;
		String[] selectionArgs = null;
		if (args != null) {
			Long uniqueBoardId = args.getLong("board_id", 0L);
			if (uniqueBoardId > 0) {
				// we have a board id
				selection = TableColumn.BoardBaseColumns._id.name() + "=?";
				selectionArgs = new String[] { String.valueOf(uniqueBoardId) };
			}
		}
		return new CursorLoader(getActivity(), mUri, null, selection,
				selectionArgs, TableColumn.BoardBaseColumns.position.name());
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Swap the new cursor in.
		mAdapter.changeCursor(data);

		if (mAdapter.getGroupCount() == 1) {
			mList.expandGroup(0);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// This is called when the last Cursor provided to onLoadFinished()
		// above is about to be closed. We need to make sure we are no
		// longer using it.
		mAdapter.changeCursor(null);
	}

	/**
	 * Turns on activate-on-click mode. When this mode is on, list items will be
	 * given the 'activated' state when touched.
	 */
	public void setActivateOnItemClick(boolean activateOnItemClick) {
		// When setting CHOICE_MODE_SINGLE, ListView will automatically
		// give items the 'activated' state when touched.
		mList.setChoiceMode(activateOnItemClick ? ListView.CHOICE_MODE_SINGLE
				: ListView.CHOICE_MODE_NONE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		mActivity = null;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		if ((mAdapter.getGroupCount() == 1 || mAdapter
				.getExpandedGroupCount() == 1)
				&& mAdapter.getUniqueExpandedGroup().getMetadata()
						.isNewBoardListAllowed()) {
			menu.findItem(R.id.action_add).setVisible(true);
		} else {
			menu.findItem(R.id.action_add).setVisible(false);
		}
	}

	public DragSortController buildController(DragSortListView dslv) {
		// defaults are
		// dragStartMode = onDown
		// removeMode = flingRight
		SectionController controller = new SectionController(dslv,
				R.id.drag_handle, mAdapter);
		controller.setClickRemoveId(R.id.click_remove);
		controller.setRemoveEnabled(mRemoveEnabled);
		controller.setSortEnabled(mSortEnabled);
		controller.setDragInitMode(mDragStartMode);
		controller.setRemoveMode(mRemoveMode);
		controller.setBackgroundColor(getResources()
				.getColor(
						UIUtils.getThemeResourceId(getActivity(),
								R.attr.dslv_bg_color)));
		return controller;
	}

	public void collapseAll() {
		final int groupCount = mAdapter.getGroupCount();
		for (int i = 0; i < groupCount; i++) {
			mList.collapseGroup(i);
		}
	}

	@Override
	public void onGroupExpand(int groupPosition) {
		// check if we allow or not a new board list to be created
		getActivity().invalidateOptionsMenu();
	}

	@Override
	public void onGroupCollapse(int groupPosition) {
		// check if we allow or not a new board list to be created
		getActivity().invalidateOptionsMenu();
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v,
			int groupPosition, long id) {
		// Notify the active callbacks interface (the activity, if the
		// fragment is attached to one) that an item has been selected.
		mCallbacks.onGroupSelected(id);
		return true;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
			int childPosition, long id) {
		mCallbacks.onChildSelected(id);
		return true;
	}

	public void toggleGroup(int position) {
		if (!mList.expandGroup(position, true)) {
			mList.collapseGroup(position);
		}
	}

	public Board getCurrentlyUniqueExpandedGroup() {
		return mAdapter.getUniqueExpandedGroup();
	}

	private class SectionController extends DragSortController {

		DragSortListView mDslv;
		private BoardListAdapter mAdapter;
		private int mPos;
		private int mPackedPositionType = ExpandableListView.PACKED_POSITION_TYPE_NULL;
		private int mGroupAbovePos;
		private int mGroupBelowPos;

		public SectionController(DragSortListView dslv, int dragHandleId,
				BoardListAdapter adapter) {
			super(dslv, dragHandleId, 0, 0);
			setRemoveEnabled(false);
			mDslv = dslv;
			mAdapter = adapter;
		}

		@Override
		public View onCreateFloatView(int position) {
			mPos = position;
			long packedPos = mDslv.getExpandableListPosition(position);
			mPackedPositionType = DragSortListView
					.getPackedPositionType(packedPos);
			if (mPackedPositionType == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
				int groupPos = DragSortListView.getPackedPositionGroup(packedPos);
				int childPos = DragSortListView.getPackedPositionChild(packedPos);
				mGroupAbovePos = position - childPos - 1;
				if (groupPos < mAdapter.getGroupCount() - 1) {
					mGroupBelowPos = mGroupAbovePos
							+ mAdapter.getChildrenCount(groupPos) + 1;
				} else {
					mGroupBelowPos = 0;
				}
			}
			return super.onCreateFloatView(position);
		}

		@Override
		public void onDragFloatView(View floatView, Point floatPoint,
				Point touchPoint) {
			if (mPackedPositionType == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
				super.onDragFloatView(floatView, floatPoint, touchPoint);
			} else {
				// restrict float view within parent group
				int limitBorder = mDslv.getFirstVisiblePosition();
				int limitBorder2 = mDslv.getLastVisiblePosition();
				int limitPos = mGroupAbovePos;
				View v = null;
				if (limitBorder <= limitPos) {
					v = mDslv.getChildAt(limitPos - limitBorder);
				}
				View below = null;
				limitPos = mGroupBelowPos;
				if (limitPos > 0 && limitBorder2 >= limitPos) {
					below = mDslv.getChildAt(limitPos - limitBorder);
				}

				int dividerH = mDslv.getDividerHeight();

				if (v != null) {
					final int limit = v.getBottom() + dividerH;
					if (floatPoint.y < limit) {
						floatPoint.y = limit;
					}
				}
				if (below != null) {
					final int limit = below.getTop() - dividerH
							- floatView.getHeight();
					if (floatPoint.y > limit) {
						floatPoint.y = limit;
					}
				}
			}
		}

		@Override
		public void onDestroyFloatView(View floatView) {
			// do nothing
		}

	}

	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			if (from != to) {
				long fromExpPos = mList.getExpandableListPosition(from);
				final int fromType = DragSortListView
						.getPackedPositionType(fromExpPos);
				int fromGroupPos = DragSortListView
						.getPackedPositionGroup(fromExpPos);

				long toExpPos = mList.getExpandableListPosition(to);

				// NOTE: the drop target already takes into account the hiding
				// when expanding, but not actual group header
				int toGroupPos = DragSortListView.getPackedPositionGroup(toExpPos);

				Integer fromPos = null, toPos = null;
				Cursor c;
				if (fromType == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
					// here toGroupPos has been decremented by one if there is
					// an
					// expanded group above the drop target
					c = mAdapter.getGroup(toGroupPos);

					// get positions
					if (from < to) {
						// moving down
						fromPos = c.getInt(c
								.getColumnIndexOrThrow(TableColumn.BoardBaseColumns.position
										.name()));
						if (c.moveToNext()) {
							toPos = c
									.getInt(c
											.getColumnIndexOrThrow(TableColumn.BoardBaseColumns.position
													.name()));
						} else {
							toPos = Integer.MAX_VALUE;
						}
					} else {
						// moving up
						toPos = c.getInt(c
								.getColumnIndexOrThrow(TableColumn.BoardBaseColumns.position
										.name()));
						if (c.moveToPrevious()) {
							fromPos = c
									.getInt(c
											.getColumnIndexOrThrow(TableColumn.BoardBaseColumns.position
													.name()));
						} else {
							fromPos = Integer.MIN_VALUE;
						}
					}

					// replace drag position with target position
					Long dragId = (Long) mAdapter.getGroupId(fromGroupPos);
					ContentValues values = new ContentValues();

					// put new position
					values.put(
							TableColumn.BoardBaseColumns.position.name(),
							PositionUtil
									.getNextPositionUpward(fromPos, toPos));

					String selection = TableColumn.BoardBaseColumns._id.name()
							+ "=?";

					Context context = getActivity();
					context.getContentResolver().update(
							SodaProvider.getBoardUri(), values, selection,
							new String[] { dragId.toString() });
				} else if (fromType == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
					int fromChildPos = DragSortListView
							.getPackedPositionChild(fromExpPos);
					int toChildPos = DragSortListView
							.getPackedPositionChild(toExpPos);

					c = mAdapter.getChild(toGroupPos, toChildPos);

					// get positions
					if (from < to) {
						// moving down
						fromPos = c.getInt(c
								.getColumnIndexOrThrow(TableColumn.BoardBaseColumns.position
										.name()));
						if (c.moveToNext()) {
							toPos = c
									.getInt(c
											.getColumnIndexOrThrow(TableColumn.BoardBaseColumns.position
													.name()));
						} else {
							toPos = Integer.MAX_VALUE;
						}
					} else {
						// moving up
						toPos = c.getInt(c
								.getColumnIndexOrThrow(TableColumn.BoardBaseColumns.position
										.name()));
						if (c.moveToPrevious()) {
							fromPos = c
									.getInt(c
											.getColumnIndexOrThrow(TableColumn.BoardBaseColumns.position
													.name()));
						} else {
							fromPos = Integer.MIN_VALUE;
						}
					}

					// replace drag position with target position
					Long dragId = (Long) mAdapter.getChildId(fromGroupPos,
							fromChildPos);
					ContentValues values = new ContentValues();

					// put modification time
					values.put(TableColumn.BoardBaseColumns.modified.name(),
							System.currentTimeMillis());

					// put new position
					values.put(
							TableColumn.BoardBaseColumns.position.name(),
							PositionUtil
									.getNextPositionUpward(fromPos, toPos));

					String selection = TableColumn.BoardBaseColumns._id.name()
							+ "=?";

					Context context = getActivity();
					context.getContentResolver().update(
							SodaProvider.getBoardListUri(), values, selection,
							new String[] { dragId.toString() });
				}
			}
		}

	};

	@Override
	public void onSimpleDialogPositiveClick(int requestCode, int which,
			String tag, long[] ids) {

		if (which == Arrays.asList(getResources().getStringArray(R.array.board_list_context_menu_entries)).indexOf(getString(R.string.action_clone))) {
			BoardManager.cloneBoardList(getActivity(), "com.dg.soda", ids[0]);

			// display toast
			String msg = String.format(getString(R.string.msg_boardlist_cloned), getString(R.string.Custom));
			Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
		} else if(which == Arrays.asList(getResources().getStringArray(R.array.board_list_context_menu_entries)).indexOf(getString(R.string.action_delete))) {
			// request confirmation
			final ConfirmDialogFragment confirmDialogFragment = ConfirmDialogFragment
					.newInstance(
							2,
							ids,
							null,
							getString(R.string.msg_confirm_delete_this),
							getString(R.string.action_delete),
							getString(R.string.action_cancel_operation));
			confirmDialogFragment.setTargetFragment(
					DashboardSetupFragment.this,
					2);
			confirmDialogFragment.show(getFragmentManager(),
					"TAG_CONFIRM_DIALOG");
		} else {
			// should never get here
			throw new IllegalStateException();
		}
	}

	@Override
	public void dialogPositiveClick(int requestCode, long[] ids) {
		if (requestCode == 2) {
			// delete board list
			BoardManager.delete(getActivity(), SodaProvider.getBoardListUri(), ids[0]);
		}
	}

	@Override
	public void dialogCancelled(int requestCode, long[] ids) {
		// nothing to do
	}

	@Override
	public void dialogNegativeClick(int requestCode, long[] ids) {
		// nothing to do
	}

	@Override
	public void onSimpleDialogNegativeClick(int requestCode) {
		// nothing to do
	}

}
