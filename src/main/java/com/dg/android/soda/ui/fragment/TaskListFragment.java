/*
 * Shows the tasks of one board list in a drag-sortable list that a CursorLoader fills from the
 * task content provider, and reloads that list when the provider reports changes or the search
 * text changes. A long press switches the list to modal multi-select. Its contextual action bar
 * either changes the checked tasks at once through a bulk-update worker, or opens a picker whose
 * target is this fragment; the picker's callback then applies the chosen value to the ids that are
 * still checked. After each adapter change, a data set observer decides whether drag reordering is
 * allowed. Touch events go both to the drag controller and to a gesture detector that slides the
 * activity's navigation bar in or out. The host activity must implement Callbacks.
 */
package com.dg.android.soda.ui.fragment;

import android.app.Activity;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.calendar.recurrencepicker.RecurrencePickerDialog;
import com.dg.android.soda.R;
import com.dg.android.soda.provider.SodaProvider;
import com.dg.android.soda.ui.adapter.TasklistAdapter;
import com.dg.android.soda.ui.fragment.dialog.AddEntityItemPickerDialogFragment;
import com.dg.android.soda.ui.fragment.dialog.ConfirmDialogFragment;
import com.dg.android.soda.ui.fragment.dialog.DatePickerDialogFragment;
import com.dg.android.soda.ui.fragment.dialog.DurationDialogFragment;
import com.dg.android.soda.ui.fragment.dialog.ParentPickerDialogFragment;
import com.dg.android.soda.ui.fragment.dialog.PriorityDialogFragment;
import com.dg.android.soda.ui.fragment.dialog.RetentionPolicyPickerDialogFragment;
import com.dg.android.soda.ui.fragment.dialog.SeekBarDialogFragment;
import com.dg.android.soda.ui.fragment.dialog.TimePickerDialogFragment;
import com.dg.android.soda.ui.phone.TaskDetailActivity;
import com.dg.android.soda.util.DateHelper;
import com.dg.android.soda.util.IntentManager;
import com.dg.android.soda.util.UIUtils;
import com.dg.soda.android.commons.Logger;
import com.dg.soda.bulkupdate.BulkUpdateDataType;
import com.dg.soda.bulkupdate.BulkUpdateFactory;
import com.dg.soda.commons.util.CollectionUtil;
import com.dg.soda.commons.util.StringUtils;
import com.dg.soda.data.accessor.binding.TaskBinding;
import com.dg.soda.data.accessor.manager.BoardManager;
import com.dg.soda.data.accessor.manager.TaskManager;
import com.dg.soda.data.accessor.util.CalendarHelper;
import com.dg.soda.data.accessor.util.Converter;
import com.dg.soda.data.accessor.util.PrefKeys;
import com.dg.soda.data.accessor.util.PrefsHelper;
import com.dg.soda.datastore.Query;
import com.dg.soda.datastore.TableColumn;
import com.dg.soda.entity.board.BoardListCriteria;
import com.dg.soda.entity.task.Task;
import com.dg.soda.event.BusProvider;
import com.dg.soda.event.SearchViewOnQueryTextChanged;
import com.dg.soda.model.DurationBean;
import com.dg.soda.model.enums.TaskType;
import com.doomonafireball.betterpickers.calendardatepicker.CalendarDatePickerDialog;
import com.doomonafireball.betterpickers.radialtimepicker.RadialTimePickerDialog;
import com.doomonafireball.betterpickers.timezonepicker.TimeZoneInfo;
import com.doomonafireball.betterpickers.timezonepicker.TimeZonePickerDialog;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The fragment implements each picker's listener interface itself. A dialog shown with
 * setTargetFragment(this, requestCode) reports back here, and the request code, usually the menu
 * item id, tells the shared callback which task field to change.
 */
public class TaskListFragment extends ListFragment implements
		LoaderManager.LoaderCallbacks<Cursor>,
		ParentPickerDialogFragment.Callbacks,
		AddEntityItemPickerDialogFragment.OnEntityItemSetListener,
		TimeZonePickerDialog.OnTimeZoneSetListener,
		DatePickerDialogFragment.Callbacks,
		CalendarDatePickerDialog.OnDateSetListener,
		com.doomonafireball.betterpickers.datepicker.DatePickerDialogFragment.DatePickerDialogHandler,
		TimePickerDialogFragment.Callbacks,
		RadialTimePickerDialog.OnTimeSetListener,
		com.doomonafireball.betterpickers.timepicker.TimePickerDialogFragment.TimePickerDialogHandler,
		PriorityDialogFragment.Callbacks, SeekBarDialogFragment.Callbacks,
		RecurrencePickerDialog.OnRecurrenceSetListener,
		DurationDialogFragment.OnDurationSetListener,
		RetentionPolicyPickerDialogFragment.Callbacks {

	/**
	 * Contract the host activity must fulfil; onAttach throws IllegalStateException when the
	 * activity does not implement it.
	 */
	public interface Callbacks {
		/**
		 * Receives the clicked row id together with the task type read from that row's cursor
		 * data.
		 */
		void onTaskSelected(long taskId, int type);

		/**
		 * Called on a long click, just before the list switches to multi-choice modal mode.
		 */
		void onTasklistLongClick(int position, long id);

		/**
		 * Called with true when a drag starts, and with the portrait flag from deselectListItem.
		 */
		boolean removeTaskDetailFragment(boolean removeDetail);

		/**
		 * Decides whether rows stay activated after a click: single choice on tablets, no choice
		 * mode otherwise.
		 */
		boolean isTablet();

		boolean isLandscape();

		boolean isPortrait();
	}

	private static final String TAG = "TaskListFragment";

	private static final String ARG_POSITION = "position";
	private static final String ARG_ID = "id";
	private static final String ARG_TITLE = "title";

	/**
	 * Saved as true when the action mode was open at save time, so onActivityCreated can put the
	 * list back into modal multi-choice mode.
	 */
	private static final String STATE_CAB_ENABLED = "cab_enabled";

	private Callbacks mCallbacks;

	private Animation mSlideInAnimation, mSlideOutAnimation;
	private View mNavigationBar;
	/**
	 * Minimum vertical finger movement between two scroll events before the navigation bar is
	 * toggled; smaller moves are ignored.
	 */
	private static final float THRESHOLD = 5f;
	/**
	 * Finger Y at the previous scroll event; -1 means no reference yet, so the next scroll event
	 * only records a position and toggles nothing.
	 */
	private float mScrollY = -1;
	/**
	 * True while either slide animation runs, which keeps a second animation from starting on top
	 * of it.
	 */
	private boolean mAnimatingNavigationBar;
	/**
	 * Set when a drag starts and cleared on drop, so the gesture detector ignores the scroll
	 * events a drag produces.
	 */
	private boolean mDragging;

	private DragSortController mDslvController;
	private DragSortListView mList;
	private TasklistAdapter mAdapter;
	/**
	 * Used as the loader id for initLoader, restartLoader and destroyLoader.
	 */
	private int mPosition;
	/**
	 * Looked up once in onCreate; its id picks the provider URI, and its query's filters and sort
	 * predicates affect whether drag is allowed.
	 */
	private BoardListCriteria mBoardList;
	/**
	 * Task URI; the content observer watches it and deleteTasks uses it.
	 */
	private Uri mUri;
	/**
	 * Non-null only between onCreateActionMode and onDestroyActionMode; several methods test it
	 * before finishing the contextual action bar.
	 */
	private ActionMode mActionMode;
	private DataSetObserver mDataSetObserver;
	/**
	 * Current search text; when not empty it adds a LIKE selection to the loader and turns drag
	 * off.
	 */
	private String mCurFilter;
	private ContentObserver mContentObserver;

	/**
	 * Puts the values into the arguments bundle, which the framework keeps across fragment
	 * recreation; onCreate reads them back.
	 */
	public static TaskListFragment newInstance(int position, long id, String title) {
		TaskListFragment instance = new TaskListFragment();
		Bundle data = new Bundle();
		data.putInt(ARG_POSITION, position);
		data.putLong(ARG_ID, id);
		data.putString(ARG_TITLE, title);
		instance.setArguments(data);
		return instance;
	}

	// constructor needed for framework; use newInstance() to create
	public TaskListFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// getArguments() is non-null only when the fragment was built through newInstance.
		mPosition = getArguments().getInt(ARG_POSITION);
		long id = getArguments().getLong(ARG_ID);
		mBoardList = BoardManager
				.findBoardListById(getActivity(), "com.dg.soda", id);

		mUri = SodaProvider.getTaskUri();

		// Runs on each change the adapter reports, such as a new cursor from the loader, and
		// recomputes drag and filter state for the rows now shown.
		mDataSetObserver = new DataSetObserver() {

			@Override
			public void onChanged() {
				Logger.d(TAG, "DataSetObserver.onChanged");
				// disable drag if board list contains filters or quick action
				// filter is set or boardlist query with filter or sort
				// predicates is found or user is filtering from actionbar
				if (PrefsHelper.getQuickFilters(getActivity()).getAll().size() > 0
						|| PrefsHelper
								.isQuickActionFilterAffectingHierarchy(getActivity())
						|| StringUtils.isNotEmpty(mCurFilter)
						|| isSortEnabled()
						|| (mBoardList.getQuery() != null && mBoardList
								.getQuery().getFilters().size() > 0)) {
					// Any one of the five conditions turns drag off and puts the adapter into
					// filter mode. For example, typing "milk" into the search view sets
					// mCurFilter, and after the next load drag is disabled. Clearing the text and
					// having no sort or filters turns drag back on.
					mList.setDragEnabled(false);
					mAdapter.setFilterEnabled(true);
				} else {
					mList.setDragEnabled(true);
					mAdapter.setFilterEnabled(false);
				}
				// Separators are rebuilt from the current sort predicates; these are null when
				// sorting is off.
				mAdapter.instanciateTaskListSeparator(getActivity(),
						getSortPredicates());
				// Keeps an open action mode in step when the filter state flips between loads.
				hideUnwantedActionItems();
			}

			@Override
			public void onInvalidated() {
				Logger.d(TAG, "DataSetObserver.onInvalidated");
			}
		};
	}

	/**
	 * A stored criteria id above 0 means a saved sort is active. An id of exactly 0 means the
	 * board list query's own sort applies, but only if that query has at least one predicate. A
	 * missing key reads as -1, and any negative id means no sort. For example, id 0 with a query
	 * holding two sort predicates returns true.
	 */
	private boolean isSortEnabled() {
		SharedPreferences sortCriteriaPrefs = PrefsHelper
				.getTaskSortCriteria(getActivity());
		long sortCriteriaPrefsId = sortCriteriaPrefs.getLong(
				PrefKeys.sort_criteria_id_enabled.name(), -1);
		if (sortCriteriaPrefsId > 0) {
			return true;
		} else if (sortCriteriaPrefsId == 0
				&& mBoardList.getQuery() != null
				&& mBoardList.getQuery().getSortPredicates().size() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Prefers the saved predicates from BaseTaskListFragment and falls back to the board list
	 * query's predicates when the saved list is empty. Returns null when isSortEnabled is false.
	 */
	private List<Query.SortPredicate> getSortPredicates() {
		if (isSortEnabled()) {
			List<Query.SortPredicate> sortPredicates = BaseTaskListFragment
					.getSortPredicates(getActivity());
			if (CollectionUtil.isNotEmpty(sortPredicates)) {
				return sortPredicates;
			} else {
				return mBoardList.getQuery().getSortPredicates();
			}
		}
		return null;
	}

	protected void hideUnwantedActionItems() {
		// indent and unindent are only offered while the list is not filtered
		if (mActionMode != null) {
			synchronized (mActionMode) {
				mActionMode.getMenu().findItem(R.id.action_unindent)
						.setVisible(!mAdapter.isFilterEnabled());
				mActionMode.getMenu().findItem(R.id.action_indent)
						.setVisible(!mAdapter.isFilterEnabled());
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout must hold a DragSortListView as the list, because onViewCreated casts
		// getListView() to that type.
		return inflater.inflate(R.layout.dslv_content, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Throws ClassCastException if the inflated list is a plain ListView.
		mList = (DragSortListView) getListView();

		// Divider height comes from user settings, with the integer resource as the default.
		int dividerHeight = PrefsHelper.getSettings(getActivity()).getInt(
				getString(R.string.key_pref_tasklist_divider_height),
				getResources()
						.getInteger(R.integer.pref_tasklist_divider_height_default));
		mList.setDividerHeight(dividerHeight);

		// A transparent cache color hint stops the list from painting a solid color behind rows
		// while scrolling, so the themed background stays visible.
		mList.setCacheColorHint(0);

		mList.hideSubItems = true;

		// Must run after mList is assigned, because the controller is built around the list.
		mDslvController = buildController();

		// Registration is paired with the unregister call in onDestroy.
		BusProvider.getInstance().register(this);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public DragSortController buildController() {

		// defaults are
		// dragStartMode = onDown
		// removeMode = flingRemove
		DragSortController controller = new DragSortController(mList);
		// A drag can start only from the view with id drag_handle inside a row.
		controller.setDragHandleId(R.id.drag_handle);
		// ON_DRAG starts the drag when the handle is moved, not when it is first touched.
		controller
				.setDragInitMode(DragSortController.ON_DRAG);

		// sets whether flinging a list item will remove it
		// this is applicable when removeMode of DragSortController is set to
		// flingRemove
		controller.setRemoveEnabled(false);

		// enable sorting by drag
		controller.setSortEnabled(true);

		// The float view's background color is resolved from a theme attribute, so it follows the
		// active theme.
		controller.setBackgroundColor(getResources().getColor(
				UIUtils.getThemeResourceId(getActivity(),
						R.attr.dslv_bg_color)));

		// The controller builds the floating view drawn under the finger during a drag.
		mList.setFloatViewManager(controller);
		// The list passes vScroll as how far the dragged item sits inside the scroll region. Below
		// 0.8 the speed is linear: 0.5 gives 1.5. Above 0.8 the speed is the item count divided by
		// 0.001, so 200 rows give 200000, which in effect jumps to the end.
		mList.setDragScrollProfile(new DragSortListView.DragScrollProfile() {

			@Override
			public float getSpeed(float vScroll, long duration) {
				if (vScroll > 0.8f) {
					return (float) (mList.getCount()) / (0.001f);
				} else {
					return 3.0f * vScroll;
				}
			}
		});
		// The caller keeps the controller in mDslvController, and the touch listener in
		// setupNavigationBar feeds it every event.
		return controller;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		if (activity instanceof Callbacks) {
			mCallbacks = (Callbacks) activity;
		} else {
			throw new IllegalStateException(
					"Activity must implement fragment's callbacks.");
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The adapter starts with no cursor; onLoadFinished supplies one.
		mAdapter = new TasklistAdapter(getActivity(), null, mBoardList, 0);
		// Registered before the first load, so drag state is already set when the first cursor
		// arrives.
		mAdapter.registerDataSetObserver(mDataSetObserver);
		setListAdapter(mAdapter);

		mList.setDragListener(onDrag);
		mList.setDropListener(onDrop);
		// Long click is the only way into multi-select, because the modal listener takes effect
		// only after the choice mode becomes CHOICE_MODE_MULTIPLE_MODAL.
		mList.setOnItemLongClickListener(mOnItemLongClickListener);
		mList.setMultiChoiceModeListener(mMultichoiceModeListener);
		// Only scroll state changes are forwarded to the adapter; per-frame onScroll does nothing.
		mList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				mAdapter.setScrollState(scrollState);
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});

		// initLoader reuses a live loader with this id after recreation; otherwise it calls
		// onCreateLoader.
		getLoaderManager().initLoader(mPosition, null, this);
		// The Handler is created on the main thread, so onChange runs there. Hidden fragments skip
		// the reload until another trigger arrives.
		mContentObserver = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				if (isVisible()) {
					Logger.d(TAG, "ContentObserver.onChange position "
							+ mPosition);
					getLoaderManager().restartLoader(mPosition, null,
							TaskListFragment.this);
				}
			}
		};
		// Passing true also reports changes to URIs below the task URI.
		getActivity().getContentResolver().registerContentObserver(mUri, true,
				mContentObserver);

		// Restores the modal mode after recreation and turns long click off, as onItemLongClick
		// does. Otherwise it applies the normal tablet or phone choice mode.
		if (savedInstanceState != null
				&& savedInstanceState.getBoolean(STATE_CAB_ENABLED)) {
			mList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
			mList.setOnItemLongClickListener(null);
		} else {
			setActivateOnItemClick(mCallbacks.isTablet());
		}
		// Needs the activity's views, which exist by now. navigation_bar must be present in the
		// activity layout, because the animation listeners and the gesture code use it without a
		// null check.
		setupNavigationBar();
	}

	/**
	 * Notifies the host, switches to modal multi-choice and checks the pressed row. The long-click
	 * listener is removed so that repeated long clicks do nothing while the action mode is open;
	 * onDestroyActionMode puts it back. Returning true consumes the event, so no item click
	 * follows.
	 */
	private AdapterView.OnItemLongClickListener mOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {

			mCallbacks.onTasklistLongClick(position, id);

			mList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
			mList.setOnItemLongClickListener(null);
			// In CHOICE_MODE_MULTIPLE_MODAL, checking the first item starts the action mode, which
			// calls onCreateActionMode.
			mList.setItemChecked(position, true);

			return true;
		}
	};

	private AbsListView.MultiChoiceModeListener mMultichoiceModeListener = new AbsListView.MultiChoiceModeListener() {

		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position,
				long id, boolean checked) {
			final int checkedCount = mList.getCheckedItemCount();

			setTitle(mode, checkedCount);

			// When every row is checked, select all and invert are hidden: 5 of 5 checked hides
			// both, 4 of 5 shows both.
			if (checkedCount == mList.getCount()) {
				mode.getMenu().findItem(R.id.action_select_all)
						.setVisible(false);
				mode.getMenu().findItem(R.id.action_invert_selection)
						.setVisible(false);
			} else {
				mode.getMenu().findItem(R.id.action_select_all)
						.setVisible(true);
				mode.getMenu().findItem(R.id.action_invert_selection)
						.setVisible(true);
			}

			// Clone-and-edit is offered only when exactly one row is checked.
			mode.getMenu().findItem(R.id.action_clone_edit)
					.setVisible(checkedCount == 1 ? true : false);
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Assigned before hideUnwantedActionItems runs, because that method only works on a
			// non-null mActionMode.
			mActionMode = mode;
			final MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.tasklist_multiselection_context, menu);

			hideUnwantedActionItems();

			setTitle(mode, mList.getCheckedItemCount());
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			Logger.d(TAG, ">>> onDestroyActionMode (set OnItemLongClickListener)");
			// Clearing this makes onSaveInstanceState store false and lets deleteTasks and the
			// drag listener skip finish().
			mActionMode = null;
			// The list stays in modal mode after the action mode closes, so the next
			// onListItemClick reads this flag to restore the normal choice mode.
			isCABDestroyed = true;
			// enable long click after action mode get destroyed
			mList.setOnItemLongClickListener(mOnItemLongClickListener);
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// Each branch either changes the checked tasks at once or shows a dialog targeted at
			// this fragment with the menu id as the request code. The dialog's callback reads
			// mList.getCheckedItemIds() again later, so the selection must stay intact until the
			// user answers.
			int itemId = item.getItemId();
			switch (itemId) {
			case R.id.action_select_all:
				selectAllItems();
				break;
			case R.id.action_invert_selection:
				invertSelection();
				break;
			case R.id.action_set_parent:
				// Collects each checked task's current parent id, in the same order as the child
				// ids, for the parent picker. For example, children 7 and 9 with parents 3 and 4
				// give [7, 9] and [3, 4].
				final long[] idArrayChild = mList.getCheckedItemIds();
				// find parent of all selected child
				List<Long> parentIds = new ArrayList<Long>();
				for (long childId : idArrayChild) {
					Task task = TaskManager.findById(getActivity(), "com.dg.soda", childId, false, false);
					parentIds.add(task.getParentId());
				}

				ParentPickerDialogFragment fragment = ParentPickerDialogFragment
						.newInstance(
								getString(R.string.parent_picker),
								idArrayChild,
								Converter.toLongArray(parentIds));
				fragment.setTargetFragment(TaskListFragment.this,
						23);
				fragment.show(getFragmentManager(),
						TAG + "-" + ParentPickerDialogFragment.TAG);
				break;
			case R.id.action_clone:
			case R.id.action_clone_edit:
				// The loop stops at the first checked task that has active children and switches
				// to the with-children wording. With three tasks checked and the second one having
				// children, the message becomes msg_clone_task_with_children with quantity 3.
				int cnt = mList.getCheckedItemIds().length;

				int pluralId = R.plurals.msg_clone_task;
				for (long id : mList.getCheckedItemIds()) {
					if (TaskManager.hasActiveChildren(getActivity(),
							"com.dg.soda", id)) {
						pluralId = R.plurals.msg_clone_task_with_children;
						break;
					}
				}

				String confirmMsg = getResources().getQuantityString(
						pluralId, cnt, cnt);

				// No target fragment is set, so the answer reaches whatever implements the
				// dialog's callbacks, with the clicked menu id (clone or clone-and-edit) and the
				// checked ids.
				ConfirmDialogFragment.newInstance(itemId,
						mList.getCheckedItemIds(), null, confirmMsg,
						getString(R.string.action_clone),
						getString(R.string.action_cancel_operation)).show(
						getFragmentManager(), TAG);
				break;
			case R.id.action_delete:
				// The default comes from a string resource parsed with Boolean.valueOf, so any
				// text other than "true" (ignoring case) means false.
				boolean confirmDeletion = PrefsHelper
						.getSettings(getActivity())
						.getBoolean(
								getString(R.string.key_pref_confirm_deletion_from_list),
								Boolean.valueOf(getString(R.string.pref_confirm_deletion_from_list_default)));

				// Both paths pass the same request code 3 with the checked ids. When confirmation
				// is off, the activity is cast directly and must implement
				// ConfirmDialogFragment.Callbacks, or a ClassCastException follows.
				if (confirmDeletion) {
					cnt = mList.getCheckedItemIds().length;

					pluralId = R.plurals.msg_confirm_delete_selected_items;
					for (long id : mList.getCheckedItemIds()) {
						if (TaskManager
								.hasActiveChildren(getActivity(), "com.dg.soda", id)) {
							pluralId = R.plurals.msg_confirm_delete_selected_items_with_children;
							break;
						}
					}

					confirmMsg = getResources().getQuantityString(pluralId,
							cnt, cnt);

					ConfirmDialogFragment.newInstance(3,
							mList.getCheckedItemIds(), null, confirmMsg,
							getString(R.string.action_delete),
							getString(R.string.action_cancel_operation)).show(
							getFragmentManager(), "TAG_CONFIRM_DIALOG");
				} else {
					((ConfirmDialogFragment.Callbacks) getActivity())
							.dialogPositiveClick(3,
									mList.getCheckedItemIds());
				}
				break;
			case R.id.action_create_shortcut:
				final long[] idArray = mList.getCheckedItemIds();
				IntentManager.sendEditTaskIntent(getActivity(), idArray);
				break;
			case R.id.action_context:
				int cardinality;
				// The preference picks the picker cardinality: 1 when false, 2 when true. Folder,
				// goal and tag repeat the same pattern with their own keys.
				boolean isCardinalityTypeMany = PrefsHelper
						.getSettings(getActivity())
						.getBoolean(
								getString(R.string.key_pref_task_cardinality_context),
								Boolean.valueOf(getString(R.string.pref_task_cardinality_context_default)));
				if (!isCardinalityTypeMany) {
					cardinality = 1;
				} else {
					cardinality = 2;
				}
				showWeakEntityPicker(cardinality,
						R.id.action_context,
						SodaProvider.getContextUri(),
						mList.getCheckedItemIds());
				break;
			// Status always opens with cardinality 1, and onEntityItemSet uses only the first
			// picked id for it.
			case R.id.action_status:
				showWeakEntityPicker(
						1,
						R.id.action_status, SodaProvider.getStatusUri(),
						mList.getCheckedItemIds());
				break;
			case R.id.action_folder:
				isCardinalityTypeMany = PrefsHelper
						.getSettings(getActivity())
						.getBoolean(
								getString(R.string.key_pref_task_cardinality_folder),
								Boolean.valueOf(getString(R.string.pref_task_cardinality_folder_default)));
				if (!isCardinalityTypeMany) {
					cardinality = 1;
				} else {
					cardinality = 2;
				}
				showWeakEntityPicker(cardinality,
						R.id.action_folder,
						SodaProvider.getFolderUri(),
						mList.getCheckedItemIds());
				break;
			case R.id.action_goal:
				isCardinalityTypeMany = PrefsHelper
						.getSettings(getActivity())
						.getBoolean(
								getString(R.string.key_pref_task_cardinality_goal),
								Boolean.valueOf(getString(R.string.pref_task_cardinality_goal_default)));
				if (!isCardinalityTypeMany) {
					cardinality = 1;
				} else {
					cardinality = 2;
				}
				showWeakEntityPicker(cardinality,
						R.id.action_goal,
						SodaProvider.getGoalUri(),
						mList.getCheckedItemIds());
				break;
			// Assignee always opens with cardinality 2.
			case R.id.action_assignee:
				showWeakEntityPicker(
						2,
						R.id.action_assignee, SodaProvider.getAssigneeUri(),
						mList.getCheckedItemIds());
				break;
			case R.id.action_tag:
				isCardinalityTypeMany = PrefsHelper
						.getSettings(getActivity())
						.getBoolean(
								getString(R.string.key_pref_task_cardinality_tag),
								Boolean.valueOf(getString(R.string.pref_task_cardinality_tag_default)));
				if (!isCardinalityTypeMany) {
					cardinality = 1;
				} else {
					cardinality = 2;
				}
				showWeakEntityPicker(cardinality,
						R.id.action_tag,
						SodaProvider.getTagUri(),
						mList.getCheckedItemIds());
				break;
			// Each remove branch opens the same picker and URI as its add branch. Only the request
			// code differs, and that code sends onEntityItemSet to remove() instead of update().
			case R.id.action_remove_context:
				showWeakEntityPicker(
						2,
						R.id.action_remove_context,
						SodaProvider.getContextUri(),
						mList.getCheckedItemIds());
				break;
			case R.id.action_remove_status:
				showWeakEntityPicker(
						2,
						R.id.action_remove_status,
						SodaProvider.getStatusUri(),
						mList.getCheckedItemIds());
				break;
			case R.id.action_remove_folder:
				showWeakEntityPicker(
						2,
						R.id.action_remove_folder,
						SodaProvider.getFolderUri(),
						mList.getCheckedItemIds());
				break;
			case R.id.action_remove_goal:
				showWeakEntityPicker(
						2,
						R.id.action_remove_goal,
						SodaProvider.getGoalUri(),
						mList.getCheckedItemIds());
				break;
			case R.id.action_remove_assignee:
				showWeakEntityPicker(
						2,
						R.id.action_remove_assignee,
						SodaProvider.getAssigneeUri(),
						mList.getCheckedItemIds());
				break;
			case R.id.action_remove_tag:
				showWeakEntityPicker(2,
						R.id.action_remove_tag, SodaProvider.getTagUri(),
						mList.getCheckedItemIds());
				break;
			case R.id.action_due_date:
				// The due date picker opens on the current time; the time pickers open on the
				// current time after setRoundOffHour.
				DateHelper.showDatePicker(
						TaskListFragment.this,
						System.currentTimeMillis(),
						null,
						R.id.action_due_date, TAG);
				break;
			case R.id.action_due_time:
				DateHelper.showTimePicker(
						TaskListFragment.this,
						CalendarHelper.setRoundOffHour(System.currentTimeMillis(),
								null).getTimeInMillis(), null,
						R.id.action_due_time, TAG);
				break;
			case R.id.action_priority:
				PriorityDialogFragment priorityDialogFragment = PriorityDialogFragment
						.newInstance(null);
				priorityDialogFragment.setTargetFragment(
						TaskListFragment.this, R.id.action_priority);
				priorityDialogFragment.show(getFragmentManager(), TAG);
				break;
			// These items are reachable only when the adapter's filter mode is off, because
			// hideUnwantedActionItems hides them otherwise.
			case R.id.action_indent:
				indentTasks();
				break;
			case R.id.action_unindent:
				unindentTasks();
				break;
			case R.id.action_start_date:
				DateHelper.showDatePicker(
						TaskListFragment.this,
						System.currentTimeMillis(),
						null,
						R.id.action_start_date, TAG);
				break;
			case R.id.action_start_time:
				DateHelper.showTimePicker(
						TaskListFragment.this,
						CalendarHelper.setRoundOffHour(System.currentTimeMillis(),
								null).getTimeInMillis(), null,
						R.id.action_start_time, TAG);
				break;
			case R.id.action_remove_start_date:
				// Remove actions run at once with no dialog, on every checked id.
				BulkUpdateFactory.getWorker(BulkUpdateDataType.StartDate).remove(
						getActivity(), mList.getCheckedItemIds());
				break;
			case R.id.action_remove_start_time:
				BulkUpdateFactory.getWorker(BulkUpdateDataType.StartTime).remove(
						getActivity(), mList.getCheckedItemIds());
				break;
			case R.id.action_remove_due_date:
				BulkUpdateFactory.getWorker(BulkUpdateDataType.DueDate).remove(
						getActivity(), mList.getCheckedItemIds());
				break;
			case R.id.action_remove_due_time:
				BulkUpdateFactory.getWorker(BulkUpdateDataType.DueTime).remove(
						getActivity(), mList.getCheckedItemIds());
				break;
			case R.id.action_remove_reminders:
				BulkUpdateFactory.getWorker(BulkUpdateDataType.Reminder).remove(
						getActivity(), mList.getCheckedItemIds());
				break;
			case R.id.action_estimated_duration:
				// The duration picker opens at a zero duration.
				DurationDialogFragment durationDialogFragment = DurationDialogFragment
						.newInstance(null,
								new DurationBean(0),
								true);
				durationDialogFragment.setTargetFragment(TaskListFragment.this,
						R.id.action_estimated_duration);
				durationDialogFragment.show(getFragmentManager(),
						TAG + "-" + DurationDialogFragment.TAG);
				break;
			case R.id.action_energy_required:
				// The seek bar runs from 0 to the configured maximum, and the integer resource
				// supplies the default maximum. Importance and urgency follow the same pattern.
				int maxEnergy = PrefsHelper.getSettings(getActivity()).getInt(
						getString(R.string.key_pref_task_max_energy),
						getResources().getInteger(R.integer.pref_task_max_energy_default));

				SeekBarDialogFragment energyPickerDialogFragment = SeekBarDialogFragment
						.newInstance(getString(R.string.energy), 0,
								maxEnergy);
				energyPickerDialogFragment.setTargetFragment(
						TaskListFragment.this,
						R.id.action_energy_required);
				energyPickerDialogFragment.show(getFragmentManager(), TAG);
				break;
			case R.id.action_repetition:
				// The recurrence dialog gets today at noon UTC as its event start and 0 for
				// repeat-from, both read from the argument bundle.
				Calendar calNoonUtc = CalendarHelper.getTodayNoonUTCIfNotSet(0, null);
				Bundle bundle = new Bundle();
				bundle.putLong("bundle_event_start_time",
						calNoonUtc.getTimeInMillis());
				bundle.putInt("bundle_repeat_from", 0);
				// pass isChild if the selected tasks has children
				bundle.putBoolean("bundle_is_child",
						TaskManager.areThereAnyChildren(getActivity(),
								"com.dg.soda",
								mList.getCheckedItemIds()));

				RecurrencePickerDialog recurrencePickerDialog = new RecurrencePickerDialog();
				recurrencePickerDialog.setArguments(bundle);
				recurrencePickerDialog.setTargetFragment(
						TaskListFragment.this,
						R.id.action_repetition);
				recurrencePickerDialog.show(getFragmentManager(),
						TAG + "-RecurrencePickerDialog");
				break;
			case R.id.action_toggle_starred:
				// Applied at once with a null value, so no picker is involved.
				BulkUpdateFactory.getWorker(BulkUpdateDataType.Starred).update(
						getActivity(), mList.getCheckedItemIds(), null);
				break;
			case R.id.action_importance:
				int maxImportance = PrefsHelper.getSettings(getActivity()).getInt(
						getString(R.string.key_pref_task_max_importance),
						getResources().getInteger(R.integer.pref_task_max_importance_default));
				SeekBarDialogFragment importancePickerDialogFragment = SeekBarDialogFragment
						.newInstance(
								getString(R.string.importance),
								0,
								maxImportance);
				importancePickerDialogFragment.setTargetFragment(
						TaskListFragment.this, R.id.action_importance);
				importancePickerDialogFragment
						.show(getFragmentManager(), TAG);
				break;
			case R.id.action_urgency:
				int maxUrgency = PrefsHelper.getSettings(getActivity()).getInt(
						getString(R.string.key_pref_task_max_urgency),
						getResources().getInteger(R.integer.pref_task_max_urgency_default));

				SeekBarDialogFragment urgencyPickerDialogFragment = SeekBarDialogFragment
						.newInstance(
								getString(R.string.urgency), 0,
								maxUrgency);
				urgencyPickerDialogFragment
						.setTargetFragment(TaskListFragment.this,
								R.id.action_urgency);
				urgencyPickerDialogFragment
						.show(getFragmentManager(), TAG);
				break;
			case R.id.action_toggle_floating_due_date:
				BulkUpdateFactory.getWorker(BulkUpdateDataType.Floating).update(
						getActivity(), mList.getCheckedItemIds(), null);
				break;
			case R.id.action_retention_policy:
				RetentionPolicyPickerDialogFragment retentionPolicyDialogFragment = RetentionPolicyPickerDialogFragment
						.newInstance(getString(R.string.pref_retention_policy), 0);
				retentionPolicyDialogFragment.setTargetFragment(TaskListFragment.this,
						R.id.action_retention_policy);
				retentionPolicyDialogFragment.show(getFragmentManager(),
						TAG + "-" + RetentionPolicyPickerDialogFragment.TAG);
				break;
			case R.id.action_time_zone:
				// The time zone picker opens with an empty initial zone id.
				DateHelper.showTimeZonePicker(
						TaskListFragment.this, "");
				break;
			case R.id.action_remove_time_zone:
				BulkUpdateFactory.getWorker(BulkUpdateDataType.TimeZone).remove(
						getActivity(), mList.getCheckedItemIds());
				break;
			default:
				// Returning false lets the framework handle menu items this switch does not know.
				return false;
			}
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			Logger.d(TAG, ">>> onPrepareActionMode");
			return false;
		}

		// Zero checked items clear the title; otherwise a plural string is used, so 3 checked rows
		// give the "3 items" form of itemSelected.
		private void setTitle(ActionMode mode, int selectedCount) {
			if (selectedCount != 0) {
				mode.setTitle(getResources().getQuantityString(
						R.plurals.itemSelected, selectedCount, selectedCount));
			} else {
				mode.setTitle(null);
			}
		}

	};

	@Override
	public void onSaveInstanceState(Bundle icicle) {
		super.onSaveInstanceState(icicle);
		Logger.d(TAG, "onSaveInstanceState");
		// Only whether the action mode is open is saved; onActivityCreated restores the choice
		// mode from it.
		icicle.putBoolean(STATE_CAB_ENABLED, mActionMode != null);
	}
	
	@Override
	public void onDestroy() {
		Logger.d(TAG, "onDestroy");
		BusProvider.getInstance().unregister(this);
		if (mContentObserver != null) {
			getActivity().getContentResolver().unregisterContentObserver(
					mContentObserver);
			mContentObserver = null;
		}

		if (mDataSetObserver != null) {
			mAdapter.unregisterDataSetObserver(mDataSetObserver);
			mDataSetObserver = null;
		}
		
		if (mAdapter != null && mAdapter.getCursor() != null && !mAdapter.getCursor().isClosed()) {
			mAdapter.getCursor().close();
		}

		getLoaderManager().destroyLoader(mPosition);

		super.onDestroy();
	}

	/**
	 * Stores the text without restarting the loader, so it takes effect on the next load.
	 */
	public void setFilter(String curFilter) {
		mCurFilter = curFilter;
	}

	@Subscribe
	public void busEvent(final SearchViewOnQueryTextChanged searchViewOnQueryTextChanged) {
		mCurFilter = searchViewOnQueryTextChanged.filter;
		getLoaderManager().restartLoader(mPosition, null, TaskListFragment.this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The URI depends only on the board list id. The loader id and args are not used, and rows
		// are ordered by the position column.
		Uri queryUri = SodaProvider.getTaskUriForBoardList(mBoardList.getId());

		// Filter results with query string, if there is one.
		String selection = null;
		String[] selectionArgs = null;
		// The text is wrapped in % for a substring match and bound twice. "milk" gives "%milk%"
		// for both placeholders of "(task.title LIKE ? OR task.note LIKE ?) COLLATE LOCALIZED".
		// Any % or _ the user types also acts as a wildcard.
		if (StringUtils.isNotEmpty(mCurFilter)) {
			StringBuilder likeStr = new StringBuilder("%").append(
					mCurFilter).append("%");
			selectionArgs = new String[] { likeStr.toString(),
					likeStr.toString() };
			StringBuilder sb = new StringBuilder("(task.")
					.append(TableColumn.TaskColumns.title.name())
					.append(" LIKE ?");
			sb.append(" OR ").append("task.")
					.append(TableColumn.TaskColumns.note.name())
					.append(" LIKE ?");
			sb.append(")").append(" COLLATE LOCALIZED");
			selection = sb.toString();
		}

		CursorLoader cursorLoader = new CursorLoader(getActivity(), queryUri,
				null, selection, selectionArgs,
				TableColumn.TaskColumns.position.name());
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Passing the new cursor to the adapter is what triggers the data set observer that
		// recomputes drag state.
		mAdapter.changeCursor(cursor);

		isResumed();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference before the loader closes the old cursor.
		mAdapter.changeCursor(null);
	}

	/**
	 * Set when the action mode closes and cleared by the first click after that.
	 */
	private boolean isCABDestroyed;

	@Override
	public void onListItemClick(ListView listView, View view, int position,
			long id) {
		// The first click after the action mode closed restores the tablet or phone choice mode
		// and checks the clicked row, so on tablets it shows as activated.
		super.onListItemClick(listView, view, position, id);
		if (isCABDestroyed) {
			isCABDestroyed = false;
			setActivateOnItemClick(mCallbacks.isTablet());
			mList.setItemChecked(position, true);
		}

		// getItem returns the adapter's cursor moved to this position, and TaskBinding reads the
		// task from it; only the type is used.
		Task task = TaskBinding.toModel((Cursor) mAdapter.getItem(position));
		mCallbacks.onTaskSelected(id, task.getType());
	}

	/**
	 * CHOICE_MODE_SINGLE keeps the last clicked row highlighted; CHOICE_MODE_NONE highlights
	 * nothing.
	 */
	public void setActivateOnItemClick(boolean activateOnItemClick) {
		// When setting CHOICE_MODE_SINGLE, ListView will automatically
		// give items the 'activated' state when touched.
		mList.setChoiceMode(activateOnItemClick ? ListView.CHOICE_MODE_SINGLE
				: ListView.CHOICE_MODE_NONE);
	}

	public void setTranslationX(float posX) {
		// Requires the view to exist; getView() is null before onCreateView and after the view is
		// destroyed.
		getView().setTranslationX(posX);
	}

	/**
	 * Does nothing until onAttach has set mCallbacks. Finishing the action mode runs
	 * onDestroyActionMode, and the cleared choices are redrawn by requestLayout.
	 */
	public void deselectListItem(boolean isPortrait) {
		if (mCallbacks != null) {
			if (mActionMode != null) {
				mActionMode.finish();
			}
			mList.clearChoices();
			mList.requestLayout();

			// remove TaskDetail fragment
			mCallbacks.removeTaskDetailFragment(isPortrait);
		}
	}

	private void showWeakEntityPicker(int cardinality, int mode, Uri uri,
			long[] taskIds) {
		// The mode argument becomes the dialog's request code, which onEntityItemSet uses to
		// decide what to update.
		AddEntityItemPickerDialogFragment fragment = AddEntityItemPickerDialogFragment
				.newInstance(cardinality, null, uri, null);
		fragment.setTargetFragment(TaskListFragment.this, mode);
		fragment.show(getFragmentManager(),
				TAG + "-" + AddEntityItemPickerDialogFragment.TAG);
	}

	/**
	 * Checked positions index rows of the adapter's current cursor, so both must come from the
	 * same load.
	 */
	private void unindentTasks() {
		Cursor cursor = (Cursor) mAdapter.getCursor();
		SparseBooleanArray listChecked = mList.getCheckedItemPositions();
		TaskManager.unindent(getActivity(), "com.dg.soda", cursor, listChecked);
	}

	private void indentTasks() {
		Cursor cursor = (Cursor) mAdapter.getCursor();
		SparseBooleanArray listChecked = mList.getCheckedItemPositions();
		TaskManager.indent(getActivity(), "com.dg.soda", cursor, listChecked);
	}

	/**
	 * Each setItemChecked call fires onItemCheckedStateChanged, which updates the title and menu.
	 */
	private void selectAllItems() {
		int count = mList.getCount();
		ListView list = mList;
		for (int i = 0; i < count; ++i) {
			list.setItemChecked(i, true);
		}
	}

	/**
	 * Rows 0 to 3 with only row 1 checked end with rows 0, 2 and 3 checked. If nothing is left
	 * checked, modal mode ends the action mode.
	 */
	private void invertSelection() {
		int count = mList.getCount();
		ListView list = mList;
		for (int i = 0; i < count; ++i) {
			list.setItemChecked(i, !list.isItemChecked(i));
		}
	}

	/**
	 * Closes the action mode first, then deletes by id through the task URI. A null array only
	 * closes the action mode.
	 */
	public void deleteTasks(long[] idArray) {
		if (mActionMode != null) {
			mActionMode.finish();
		}
		if (idArray != null) {
			TaskManager.delete(getActivity(), mUri, idArray);
		}
	}

	private void setupNavigationBar() {

		// Looked up in the activity, not in the fragment's own view.
		mNavigationBar = getActivity().findViewById(R.id.navigation_bar);

		mSlideInAnimation = AnimationUtils.loadAnimation(getActivity(),
				R.anim.slide_in_bottom);
		// The slide-in makes the bar visible when it starts, so the animation can be seen; the
		// slide-out hides it only when it ends.
		mSlideInAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {
				mAnimatingNavigationBar = true;
				mNavigationBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				// reset variables so that fling invoked only if user has just
				// paused finger and again started it
				mScrollY = -1;
				mAnimatingNavigationBar = false;
			}
		});

		mSlideOutAnimation = AnimationUtils.loadAnimation(getActivity(),
				R.anim.slide_out_bottom);
		mSlideOutAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {
				mAnimatingNavigationBar = true;
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				// reset variables so that fling invoked only if user has just
				// paused finger and again started it
				mScrollY = -1;
				mAnimatingNavigationBar = false;
				mNavigationBar.setVisibility(View.GONE);
			}
		});

		// The first scroll event after a reset only records Y. After that, each event is compared
		// with the previous Y. With a previous Y of 300, a new Y of 290 is more than 5 lower, so
		// the finger moved up and a visible bar slides out. 306 slides a hidden bar in, and 303
		// changes nothing. Returning false leaves the list's own scrolling untouched.
		final GestureDetector detector = new GestureDetector(getActivity(),
				new GestureDetector.SimpleOnGestureListener() {

					@Override
					public boolean onScroll(MotionEvent e1, MotionEvent e2,
							float distanceX, float distanceY) {
						if (mDragging) {
							return false;
						}
						if (mScrollY == -1) {
							mScrollY = e2.getY();
							return false;
						}
						// finger moved up: slide navigation bar out
						if (mScrollY > e2.getY() + THRESHOLD) {
							if (mNavigationBar.getVisibility() == View.VISIBLE
									&& !mAnimatingNavigationBar) {
								mNavigationBar.startAnimation(mSlideOutAnimation);
							}
							// finger moved down: slide navigation bar in
						} else if (mScrollY < e2.getY() - THRESHOLD) {
							if (mNavigationBar.getVisibility() == View.GONE
									&& !mAnimatingNavigationBar) {
								mNavigationBar.startAnimation(mSlideInAnimation);
							}
						}
						mScrollY = e2.getY();
						return false;
					}
				});

		// Every event goes to both the drag controller and the gesture detector. Returning false
		// lets the ListView still handle scrolling and clicks. Up and cancel reset the reference Y
		// so the next gesture starts fresh.
		mList.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// pass event to DslvController
				mDslvController.onTouch(v, event);
				// pass event to GestureDetector
				detector.onTouchEvent(event);

				switch (event.getActionMasked()) {
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					mScrollY = -1;
					break;
				}
				return false;
			}
		});
	}

	private DragSortListView.DragListener onDrag = new DragSortListView.DragListener() {
		// Called while an item moves; closes the action mode and removes any detail pane.
		public void drag(int from, int to) {
			if (mActionMode != null) {
				mActionMode.finish();
			}

			// remove the task detail fragment if one is shown
			mCallbacks.removeTaskDetailFragment(true);
		}

		@Override
		public void startDragging() {

			// ignore scroll events when dragging
			mDragging = true;

			if (mNavigationBar.getVisibility() == View.VISIBLE
					&& !mAnimatingNavigationBar) {
				mNavigationBar.startAnimation(mSlideOutAnimation);
			}
		}

	};
	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
		public void drop(int from, int to) {
			// Moves the item from one list position to another through BaseTaskListFragment,
			// passing the full int range as the bounds.
			BaseTaskListFragment.dropListItem(getActivity(), mAdapter, from, to, Integer.MIN_VALUE,
					Integer.MAX_VALUE);

			if (mNavigationBar.getVisibility() == View.GONE
					&& !mAnimatingNavigationBar) {
				mNavigationBar.startAnimation(mSlideInAnimation);
			}
			// Cleared after the bar animation starts, so scroll gestures count again only after
			// the drop.
			mDragging = false;
		}
	};

	public void removeCheck(long itemId) {
		// The refresh also runs the data set observer.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onParentClick(int itemViewType, long parentId) {
		// Reads the checked ids again at callback time and gives them the picked parent.
		long[] idArrayChild = mList.getCheckedItemIds();
		TaskManager.setParentFromTaskList(getActivity(), "com.dg.soda", idArrayChild,
				parentId);
	}

	@Override
	public void onNewParentClick(TaskType parentType) {
		// Opens a detail activity carrying the child ids and the new parent's type value, then
		// closes the action mode.
		final long[] idArrayChild = mList.getCheckedItemIds();
		Intent detailIntent = new Intent(getActivity(), TaskDetailActivity.class);
		detailIntent.putExtra("children_ids", idArrayChild);
		detailIntent.putExtra("parent_type",
				parentType.value());
		detailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(detailIntent);
		if (mActionMode != null) {
			mActionMode.finish();
		}
	}

	@Override
	public void onEntityItemSet(int requestCode, long[] itemIds) {
		// Add codes call update() with the picked ids and remove codes call remove(). Any other
		// request code throws IllegalArgumentException.
		switch (requestCode) {
		case R.id.action_context:
			BulkUpdateFactory.getWorker(BulkUpdateDataType.Context).update(
					getActivity(), mList.getCheckedItemIds(), itemIds);
			break;
		case R.id.action_status:
			// Status takes a single value, the first picked id; an empty pick changes nothing.
			if (itemIds.length > 0)
				BulkUpdateFactory.getWorker(BulkUpdateDataType.Status).update(
						getActivity(), mList.getCheckedItemIds(), itemIds[0]);
			break;
		case R.id.action_folder:
			BulkUpdateFactory.getWorker(BulkUpdateDataType.Folder).update(
					getActivity(), mList.getCheckedItemIds(), itemIds);
			break;
		case R.id.action_goal:
			BulkUpdateFactory.getWorker(BulkUpdateDataType.Goal).update(
					getActivity(), mList.getCheckedItemIds(), itemIds);
			break;
		case R.id.action_assignee:
			BulkUpdateFactory.getWorker(BulkUpdateDataType.Assignee).update(
					getActivity(), mList.getCheckedItemIds(), itemIds);
			break;
		case R.id.action_tag:
			BulkUpdateFactory.getWorker(BulkUpdateDataType.Tag).update(
					getActivity(), mList.getCheckedItemIds(), itemIds);
			break;
		case R.id.action_remove_context:
			BulkUpdateFactory.getWorker(BulkUpdateDataType.Context).remove(
					getActivity(), mList.getCheckedItemIds(), itemIds);
			break;
		case R.id.action_remove_status:
			BulkUpdateFactory.getWorker(BulkUpdateDataType.Status).remove(
					getActivity(), mList.getCheckedItemIds(), itemIds);
			break;
		case R.id.action_remove_folder:
			BulkUpdateFactory.getWorker(BulkUpdateDataType.Folder).remove(
					getActivity(), mList.getCheckedItemIds(), itemIds);
			break;
		case R.id.action_remove_goal:
			BulkUpdateFactory.getWorker(BulkUpdateDataType.Goal).remove(
					getActivity(), mList.getCheckedItemIds(), itemIds);
			break;
		case R.id.action_remove_assignee:
			BulkUpdateFactory.getWorker(BulkUpdateDataType.Assignee).remove(
					getActivity(), mList.getCheckedItemIds(), itemIds);
			break;
		case R.id.action_remove_tag:
			BulkUpdateFactory.getWorker(BulkUpdateDataType.Tag).remove(
					getActivity(), mList.getCheckedItemIds(), itemIds);
			break;
		default:
			throw new IllegalArgumentException();
		}
	}

	private void updateDate(int requestCode, int year, int monthOfYear,
			int dayOfMonth) {
		// Only the due date and start date codes are accepted; any other code throws before
		// anything is written.
		if (requestCode != R.id.action_due_date
				&& requestCode != R.id.action_start_date) {
			throw new IllegalStateException();
		}

		// The time of day comes from today-noon-UTC and is kept; only year, month and day are
		// replaced. monthOfYear is zero-based like Calendar.MONTH, so 0 means January.
		Calendar cal = DateHelper.getTodayNoonUTCIfNotSet(0, null);

		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, monthOfYear);
		cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);

		switch (requestCode) {
		case R.id.action_due_date:
			BulkUpdateFactory.getWorker(BulkUpdateDataType.DueDate).update(getActivity(),
					mList.getCheckedItemIds(), cal.getTimeInMillis());
			break;
		case R.id.action_start_date:
			BulkUpdateFactory.getWorker(BulkUpdateDataType.StartDate).update(getActivity(),
					mList.getCheckedItemIds(), cal.getTimeInMillis());
			break;
		default:
			throw new IllegalStateException();
		}
	}
	
	@Override
	public void onDateSet(int requestCode, int year, int monthOfYear,
			int dayOfMonth) {
		// All three date callbacks end in updateDate; the CalendarDatePickerDialog variant takes
		// its request code from the dialog's target request code.
		updateDate(requestCode, year, monthOfYear, dayOfMonth);
	}

	@Override
	public void onDialogDateSet(int requestCode, int year, int monthOfYear,
			int dayOfMonth) {
		updateDate(requestCode, year, monthOfYear, dayOfMonth);
	}

	@Override
	public void onDateSet(CalendarDatePickerDialog dialog, int year,
			int month, int day) {
		
		updateDate(dialog.
				getTargetRequestCode(), year, month, day);
	}

	private void updateTime(int requestCode, int hour, int minute) {
		// Starts from the current local time and replaces only hour and minute; seconds and
		// milliseconds stay from now. For example, 14 and 30 give today at 14:30 local time.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);

		// Due time and start time are the only accepted codes; any other throws
		// IllegalStateException.
		switch (requestCode) {
		case R.id.action_due_time:
			BulkUpdateFactory.getWorker(BulkUpdateDataType.DueTime).update(getActivity(),
					mList.getCheckedItemIds(), cal.getTimeInMillis());
			break;
		case R.id.action_start_time:
			BulkUpdateFactory.getWorker(BulkUpdateDataType.StartTime).update(getActivity(),
					mList.getCheckedItemIds(), cal.getTimeInMillis());
			break;
		default:
			throw new IllegalStateException();
		}
	}

	@Override
	public void onTimeSet(int requestCode, int hour, int minute) {
		updateTime(requestCode, hour, minute);
	}
	
	@Override
	public void onTimeSet(RadialTimePickerDialog dialog, int hour, int minute) {
        updateTime(dialog.getTargetRequestCode(), hour, minute);
	}

	@Override
	public void onDialogTimeSet(int requestCode, int hour, int minute) {
		updateTime(requestCode, hour, minute);
	}

	@Override
	public void dialogCancelled(int requestCode) {
	}

	@Override
	public void onPriorityClicked(int priority) {
		// Applies the picked priority to every checked task.
		BulkUpdateFactory.getWorker(BulkUpdateDataType.Priority).update(getActivity(),
				mList.getCheckedItemIds(), priority);
	}

	@Override
	public void onProgressChanged(int requestCode, int progress) {
		// Request codes not listed here are ignored, whereas the date and time handlers throw on
		// them.
		switch (requestCode) {
		case R.id.action_energy_required:
			BulkUpdateFactory.getWorker(BulkUpdateDataType.Energy).update(getActivity(),
					mList.getCheckedItemIds(), progress);
			break;
		case R.id.action_importance:
			BulkUpdateFactory.getWorker(BulkUpdateDataType.Importance).update(getActivity(),
					mList.getCheckedItemIds(), progress);
			break;
		case R.id.action_urgency:
			BulkUpdateFactory.getWorker(BulkUpdateDataType.Urgency).update(getActivity(),
					mList.getCheckedItemIds(), progress);
			break;
		}
	}

	@Override
	public void onRecurrenceSet(int requestCode, String rrule, int repeatFrom) {
		// The Task object only carries the pattern and repeat-from to the worker; a null rule
		// becomes an empty string.
		Task taskDto = new Task();
		taskDto.setRepeatPattern(StringUtils.nullToEmpty(rrule));
		taskDto.setRepeatFrom(repeatFrom);
		BulkUpdateFactory.getWorker(BulkUpdateDataType.Repetition).update(
				getActivity(), mList.getCheckedItemIds(), taskDto);
	}

	@Override
	public void onDurationSet(int requestCode, DurationBean duration) {
		// The duration is stored as whole minutes through toMinutes().
		BulkUpdateFactory.getWorker(BulkUpdateDataType.Duration).update(getActivity(),
				mList.getCheckedItemIds(), duration.toMinutes());
	}

	@Override
	public void onDurationDialogCancelled() {
	}

	@Override
	public void onRetentionPolicySet(int requestCode, int value) {
		BulkUpdateFactory.getWorker(BulkUpdateDataType.RetentionPolicy).update(getActivity(),
				mList.getCheckedItemIds(), value);
	}

	@Override
	public void onTimeZoneSet(TimeZoneInfo tzi) {
		// The picked zone's id string is applied to every checked task.
		BulkUpdateFactory.getWorker(BulkUpdateDataType.TimeZone).update(getActivity(),
				mList.getCheckedItemIds(), tzi.mTzId);
	}
}
