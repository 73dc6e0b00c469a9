/*
 * Runs the main screen: a sliding drawer (ContentLayout) holds the dashboard fragment, the content
 * area holds the board's task list tagged FRAG_TAB, drill-down lists are pushed over it on the
 * back stack, and on tablets a TaskDetailFragment tagged FRAG_RIGHT forms the detail pane.
 * Callbacks from hosted fragments, dialogs, overflow menus and the month calendar all arrive here.
 * They become fragment transactions, preference writes and content-provider notifications. Bus
 * subscriptions and two ContentObservers, set up in onCreate and torn down in onDestroy, keep the
 * bottom bar icons and board list in step with data. Drawer state moves from the is_menu_open
 * preference or saved state into mMenuOpenState, which onResume applies.
 */
package com.dg.android.soda.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import java.util.Map;

import com.dg.android.soda.R;
import com.dg.android.soda.SodaApplication;
import com.dg.android.soda.provider.BoardSelectionProvider;
import com.dg.android.soda.provider.SodaProvider;
import com.dg.android.soda.provider.UiNotifyChangeProvider;
import com.dg.android.soda.ui.adapter.TasklistAdapter;
import com.dg.android.soda.ui.fragment.AbstractDashboardFragment;
import com.dg.android.soda.ui.fragment.BaseTaskListFragment;
import com.dg.android.soda.ui.fragment.DrillDownTaskListFragment;
import com.dg.android.soda.ui.fragment.ExpandableDashboardFragment;
import com.dg.android.soda.ui.fragment.ITaskListFragment;
import com.dg.android.soda.ui.fragment.SelectionCriteriaListFragment;
import com.dg.android.soda.ui.fragment.TabbedDashboardFragment;
import com.dg.android.soda.ui.fragment.TabbedSelectionCriteriaFragment;
import com.dg.android.soda.ui.fragment.TaskDetailFragment;
import com.dg.android.soda.ui.fragment.TaskListFragment;
import com.dg.android.soda.ui.fragment.dialog.AboutDialogFragment;
import com.dg.android.soda.ui.fragment.dialog.ConfirmDialogFragment;
import com.dg.android.soda.ui.fragment.dialog.TaskTemplatePickerDialogFragment;
import com.dg.android.soda.ui.helper.TasklistDecorator;
import com.dg.android.soda.ui.phone.TaskDetailActivity;
import com.dg.android.soda.ui.view.ContentLayout;
import com.dg.android.soda.ui.view.NavigationPoint;
import com.dg.android.soda.ui.view.RootView;
import com.dg.android.soda.ui.widget.MenuDrawerMonthCalendarWidget;
import com.dg.android.soda.ui.widget.QuickCompletedFilterOverflowMenu;
import com.dg.android.soda.ui.widget.QuickFilterOverflowMenu;
import com.dg.android.soda.ui.widget.QuickSortOverflowMenu;
import com.dg.android.soda.ui.widget.TemplateOverflowMenu;
import com.dg.android.soda.util.AboutUtils;
import com.dg.android.soda.util.AdminUtil;
import com.dg.android.soda.util.ApplUtility;
import com.dg.android.soda.util.DashboardFragmentFactory;
import com.dg.android.soda.util.ToastTooltip;
import com.dg.android.soda.util.UIUtils;
import com.dg.soda.android.commons.Logger;
import com.dg.soda.commons.constant.GlobalEnum;
import com.dg.soda.commons.util.StringUtils;
import com.dg.soda.data.accessor.dao.BoardDao;
import com.dg.soda.data.accessor.dao.TaskTemplateDao;
import com.dg.soda.data.accessor.manager.BoardManager;
import com.dg.soda.data.accessor.manager.TaskManager;
import com.dg.soda.data.accessor.util.Converter;
import com.dg.soda.data.accessor.util.PrefKeys;
import com.dg.soda.data.accessor.util.PrefsHelper;
import com.dg.soda.datastore.TableColumn;
import com.dg.soda.entity.board.AbstractBoard;
import com.dg.soda.entity.task.Task;
import com.dg.soda.entity.template.TaskTemplate;
import com.dg.soda.event.BusProvider;
import com.dg.soda.event.OnBottomNavigationBarOptionsChanged;
import com.dg.soda.event.OnNavCalendarSelection;
import com.dg.soda.event.OnQuickCompletedFilterChanged;
import com.dg.soda.event.OnQuickFilterChanged;
import com.dg.soda.event.OnShortcutInvocation;
import com.dg.soda.event.OnSortChanged;
import com.dg.soda.event.TriggerBoardListSelection;
import com.dg.soda.model.MutablePrimitive;
import com.dg.soda.model.enums.BoardEnum;
import com.dg.soda.model.enums.TaskType;
import com.dg.soda.model.enums.TemplateEnum;
import com.squareup.otto.Subscribe;

/**
 * Implements the callback interfaces of every component it hosts. Each callback looks up its
 * target fragment by tag through the FragmentManager at call time instead of keeping its own
 * reference.
 */
public class MainActivity extends Activity
		implements View.OnLongClickListener, BaseTaskListFragment.Callbacks
		, ExpandableDashboardFragment.Callbacks, TabbedDashboardFragment.Callbacks
		, SelectionCriteriaListFragment.Callbacks, TabbedSelectionCriteriaFragment.Callbacks
		, TaskListFragment.Callbacks, TaskDetailFragment.Callbacks, ConfirmDialogFragment.Callbacks
		, TemplateOverflowMenu.Callbacks, QuickFilterOverflowMenu.Callbacks, QuickSortOverflowMenu.Callbacks, MenuDrawerMonthCalendarWidget.OnMonthCalendarClickListener
		, ActivityCompat.OnRequestPermissionsResultCallback {
	private static final String TAG = "MainActivity";
	/**
	 * Tag of the dashboard fragment placed in R.id.dashboardFragment; the drawer toolbar actions
	 * look it up by this tag.
	 */
	public static final String FRAG_MENU = "FRAG_MENU";
	/**
	 * Tag shared by the board's TabbedSelectionCriteriaFragment and by drill-down lists added over
	 * it, so every ITaskListFragment lookup in this class goes through this one tag.
	 */
	private static final String FRAG_TAB = "FRAG_TAB";
	/**
	 * Tag of the TaskDetailFragment in R.id.task_detail_container; onTaskSelected adds it only on
	 * tablets, and phones open TaskDetailActivity instead.
	 */
	private static final String FRAG_RIGHT = "FRAG_RIGHT";
	/**
	 * Back stack entry name for drill-down transactions; the back stack count tells the bottom bar
	 * and menus whether a child list is showing.
	 */
	private static final String FRAG_DRILLDOWN = "FRAG_DRILLDOWN";
	/**
	 * Bundle key for the drawer open state, read back in onRestoreInstanceState on tablets only.
	 */
	private static final String KEY_MENU_OPEN_STATE = "menu_open_state";
	/**
	 * Bundle key for the action bar title; its presence also gates restoring mBoardId and
	 * mBoardListId.
	 */
	private static final String STATE_AB_TITLE = "ab_title";
	private RootView mRootView;
	/**
	 * True while a quick-add bar slide animation runs; clickHandler starts no new show or close
	 * animation while it is set, so two animations never overlap.
	 */
	boolean mAnimatingNavigationBar;
	private ContentLayout mContentLayout;
	/**
	 * Set by mObserverForRestart and consumed in onResume, which restarts the activity instead of
	 * refreshing the bottom bar.
	 */
	private boolean mIsRestartRequired;
	/**
	 * Boxed flag that onResume unboxes; onCreate assigns it on both shortcut and preference paths,
	 * so it is non-null by then. onPause, handleIntent and tablet restore can overwrite it.
	 */
	private Boolean mMenuOpenState;
	/**
	 * Cached detail pane fragment; almost every use first refreshes it with getRightFragment,
	 * because the FragmentManager can re-create or remove it.
	 */
	private TaskDetailFragment mRightFragment;
	/**
	 * Length in milliseconds of the window in which a second back press exits.
	 */
	private int waitForSecondBackClick = 2000;
	/**
	 * True when the next back press is a first press; handleDoubleBackClick clears it and a
	 * background thread sets it back after the wait.
	 */
	private volatile boolean firstBackClick = true;
	/**
	 * Fixed once in onCreate from the display size; only a strictly taller screen counts as
	 * portrait, so a square display is treated as landscape.
	 */
	private boolean isPortrait;
	private boolean isLandscape;
	/**
	 * Board whose list is currently in the content area; -1 means none yet, so the first
	 * onBoardItemSelected always builds a list.
	 */
	private long mSelectedBoardId = -1;
	private boolean isTablet;
	/**
	 * Last selection reported by onBoardTabSelected, handed out by getSelection and kept across
	 * configuration changes through the saved state.
	 */
	private Long mBoardId;
	private Long mBoardListId;
	private Integer mPosition;

	/**
	 * Bus subscribers; they run only between the register call in onCreate and the unregister call
	 * in onDestroy.
	 */
	@Subscribe
	public final void busEvent(OnBottomNavigationBarOptionsChanged event) {
		hideShowBottomActionBarButtons();
	}

	@Subscribe
	public final void busEvent(OnQuickFilterChanged event) {
		Logger.d(TAG, "busEvent OnQuickFilterChanged");
		// The event carries the quick filter count, so the icon redraws without reading
		// preferences again.
		drawFilterIcon(event.filterMapSize);
	}

	@Subscribe
	public void busEvent(OnSortChanged event) {
		// A non-empty back stack means a drill-down list is showing, which changes how a sort id
		// of 0 is drawn.
		boolean hasBackStack = getFragmentManager().getBackStackEntryCount() > 0;
		drawSortIcon(event.sortId, hasBackStack);
	}

	@Subscribe
	public void busEvent(OnQuickCompletedFilterChanged event) {
		drawFilterActionIcon();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.d(TAG, String.format("onCreate %s", this));
		// The FINISH action writes the drawer as closed and collapses the dashboard boards before
		// asking the activity to finish.
		if ("com.dg.soda.intent.action.FINISH".equals(getIntent().getAction())) {
			PrefsHelper.getNavigation(this).edit().putBoolean(PrefKeys.is_menu_open.name(), false).commit();
			BoardDao.collapseAllExpandOne(this, null, null);
			finish();
		}

		// The theme must be applied before super.onCreate and setContentView so the inflated views
		// and theme attributes resolve against it.
		super.setTheme(UIUtils.getTheme(this));
		super.onCreate(savedInstanceState);
		SodaApplication.setDefaultSettings(this);
		setupHomeAsUp();
		TasklistDecorator.init(this);
		BusProvider.getInstance().register(this);
		setContentView(R.layout.activity_main);
		// After a configuration change the FragmentManager has already restored the dashboard
		// fragment, so it is only renewed. Otherwise a new one is created and told whether saved
		// state exists.
		Fragment f = getFragmentManager().findFragmentById(R.id.dashboardFragment);
		if (f != null) {
			DashboardFragmentFactory.renewFragment(this, f);
		} else {
			getFragmentManager().beginTransaction().replace(R.id.dashboardFragment, DashboardFragmentFactory.newInstance(this, savedInstanceState != null), FRAG_MENU).commit();
		}
		mRootView = findViewById(R.id.rootView);
		mContentLayout = findViewById(R.id.content);
		// Both views share this NavigationPoint object, so boardWidth, set further down after the
		// calls, is visible to both.
		Display display = getWindowManager().getDefaultDisplay();
		NavigationPoint p = new NavigationPoint();
		display.getSize(p);
		// Example: 1080x1920 gives portrait; 1920x1080 or 1200x1200 give landscape.
		if (p.x < p.y) {
			isPortrait = true;
		}
		isLandscape = !isPortrait;
		mRootView.setNavigationPoint(p);
		mContentLayout.setNavigationPoint(p);
		// Tablets and landscape phones use the fixed dpi_width dimension. Portrait phones take
		// perc_width percent of the screen width with integer division; for example, 1080 wide at
		// 80 percent gives 864.
		if (isTablet = getResources().getBoolean(R.bool.isTablet)) {
			p.boardWidth = (int) getResources().getDimension(R.dimen.dpi_width);
		} else {
			if (isLandscape) {
				p.boardWidth = (int) getResources().getDimension(R.dimen.dpi_width);
			} else {
				int pecrWidth = getResources().getInteger(R.integer.perc_width);
				p.boardWidth = (p.x * pecrWidth) / 100;
			}
		}
		setupView();

		// A launcher shortcut decides the drawer state: a Group entry opens it and any other type
		// closes it. The choice is persisted so a later launch without a shortcut keeps it;
		// without the extra the persisted value is used, defaulting to open.
		String activity = getIntent().getStringExtra("KEY_SHORTCUT_ITEM_TYPE");
		if (activity != null) {
			if (AbstractBoard.BoardEntityType.Group.name().equals(activity)) {
				mMenuOpenState = true;
			} else {
				mMenuOpenState = false;
			}
			PrefsHelper.getNavigation(this).edit().putBoolean(PrefKeys.is_menu_open.name(), mMenuOpenState).commit();
		} else {
			mMenuOpenState = PrefsHelper.getNavigation(this).getBoolean(PrefKeys.is_menu_open.name(), true);
		}
		// Registered with descendants so changes to any task row reach mTaskUpdateObserver; both
		// observers are unregistered in onDestroy.
		getContentResolver()
				.registerContentObserver(
						SodaProvider.getTaskUri(), true, mTaskUpdateObserver);
		getContentResolver()
				.registerContentObserver(
						UiNotifyChangeProvider.getRestartMainActivityUri(), true, mObserverForRestart);

			// First run asks for the manifest permissions. On later runs a version upgrade shows
			// the changelog and runs one-time migrations gated on the stored preference version.
			// updateVersion is called only after those checks, since reading the version after
			// updating would skip every migration.
			if (AboutUtils.isFirstRun(this)) {
				// request code 4 is handled in onRequestPermissionsResult
				ActivityCompat.requestPermissions(this, ApplUtility.PermissionInfo.getManifestPermissions(), 4);
			} else {
				if (AboutUtils.isNewVersion(this, false)) {
					AboutDialogFragment.newInstance(getString(R.string.pref_changelog), "changelog.html").show(getFragmentManager(), null);
					AdminUtil.fixQuickActionFilters(this);
					if (AboutUtils.getPreferenceVersion(this) < 137) {
						AdminUtil.fixRemindersUuid(this);
					}
					if (AboutUtils.getPreferenceVersion(this) < 184) {
						AdminUtil.disableAutoPurge(this);
					}
					AboutUtils.updateVersion(this);
					checkPermissions();
				}
			}
		}

		/**
		 * Whatever the user granted, the write-storage requirement is checked again and its own
		 * dialog shown if still needed.
		 */
		@Override
		public void onRequestPermissionsResult(int requestCode, String[] permissions,
		int[] grantResults) {
			switch (requestCode) {
				case 4:
					checkPermissions();
					break;
			}
		}

		/**
		 * Shows the write-storage permission dialog only when ApplUtility reports the permission
		 * is still required.
		 */
		private void checkPermissions() {
			if (ApplUtility.isWriteStoragePermissionRequired(this)) {
				ApplUtility.requestPermissionDialog(this, ApplUtility.PermissionInfo.WRITE_EXTERNAL_STORAGE, true);
			}
		}

		/**
		 * From API 18 the drawer icon is set through the action bar API. Older versions reach the
		 * home view's parent and replace the image of its first child ImageView.
		 */
		private void setupHomeAsUp() {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				getActionBar().setHomeAsUpIndicator(UIUtils.getThemeResourceId(this, R.attr.navDrawerIcon));
			} else {
				View homeIcon = findViewById(android.R.id.home);
				((ImageView) ((ViewGroup) homeIcon.getParent()).getChildAt(0)).
						setImageResource(UIUtils.getThemeResourceId(this, R.attr.navDrawerIcon));
			}
		}

		/**
		 * Prepares the drawer toolbar: the collapse toggle icon from preferences and long-click
		 * tooltips on its buttons.
		 */
		private void setupView() {
			setupNavDrawerToggleCollapse();
			setupNavDrawerImageButtonTooltip();
		}

		/**
		 * Sets up the bottom navigation bar: button visibility, icons, tooltips and the quick-add
		 * title field. The listener part is skipped when the layout has no navigation bar.
		 */
		@Override
		public void setupNavigationBar() {
			setupBottomBar();
			setupNavBarImageButtonTooltip();
			View view = findViewById(R.id.navigation_bar);
			if (view != null) {
				final ImageView quick_add_title_clear_btn = view.findViewById(R.id.quick_add_title_clear_btn);
				final EditText et = view.findViewById(R.id.quick_add_title);
				et.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
					}

					// The clear button is shown only while the field holds text; clicking it goes
					// through clickHandler, which empties the field.
					@Override
					public void afterTextChanged(Editable s) {
						if (TextUtils.isEmpty(s)) {
							quick_add_title_clear_btn.setVisibility(View.GONE);
						} else {
							quick_add_title_clear_btn.setVisibility(View.VISIBLE);
						}
					}
				});
				et.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						// Hardware keys deliver both down and up events; only the down event is
						// handled, so one Enter press creates one task.
						if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) {
							return false;
						}

						// A null event comes from a soft keyboard action, which counts as submit
						// like IME_NULL, IME_ACTION_DONE or Enter.
						if (actionId == EditorInfo.IME_NULL
								|| EditorInfo.IME_ACTION_DONE == actionId
								|| event == null
								|| event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
							final CharSequence title = v.getText();
							// A non-empty title creates a task from the front list's template and
							// clears the field without hiding the keyboard, ready for the next
							// entry. An empty submit hides the keyboard instead. Returning true
							// consumes the action.
							if (StringUtils.isNotEmpty(title)) {
								ITaskListFragment f = (ITaskListFragment) getFragmentManager().findFragmentByTag(FRAG_TAB);
								Task task = f.createTaskInstanceFromTemplate();
								task.setTitle(StringUtils.emptyToDefault(v.getText(), null));
								TaskManager.save(MainActivity.this, "com.dg.soda", task, new Task(), false, false, null);
								et.setText("");
							} else {
								hideKeyboard();
							}
							return true;
						}

						return false;
					}
				});
			}
		}

		/**
		 * Besides hiding the soft keyboard, clears the quick-add text and moves focus to the root
		 * view, so the field does not keep focus and reopen the keyboard.
		 */
		private void hideKeyboard() {
			final View view = findViewById(R.id.navigation_bar);
			EditText et = view.findViewById(R.id.quick_add_title);
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			et.setText("");
			et.clearFocus();
			findViewById(R.id.rootView).requestFocus();
		}

		/**
		 * Shows the quick-add template's icon and title hint. INBOX_ID, the default, skips the
		 * lookup. A stored id whose template no longer exists falls back to a default-constructed
		 * TaskTemplate.
		 */
		public final void setupQuickAddIcon() {
			View view = (View) findViewById(R.id.navigation_bar);
			if (view == null)
				return;
			SharedPreferences navigationPrefs = PrefsHelper.getNavigation(this);
			long templateId = navigationPrefs.getLong(PrefKeys.quick_add_template_id.name(), TaskTemplatePickerDialogFragment.INBOX_ID);
			TaskTemplate template = null;
			if (templateId != TaskTemplatePickerDialogFragment.INBOX_ID) {
				template = TaskTemplateDao.findById(this, templateId, "com.dg.soda");
			}
			if (template == null) {
				template = new TaskTemplate();
			}
			LinearLayout quickAddBar = findViewById(R.id.quick_add_bar);
			ImageButton templateIcon = quickAddBar.findViewById(R.id.action_choose_template);
			templateIcon.setImageDrawable(UIUtils.resolveTaskTypeIconResKey(this, template));
			EditText et = view.findViewById(R.id.quick_add_title);
			et.setHint(template.getTitle());
		}

		/**
		 * Long clicks on the drawer toolbar buttons go to onLongClick, which shows a tooltip.
		 */
		private void setupNavDrawerImageButtonTooltip() {
			findViewById(R.id.action_menu_toggle_dashboard_layout).setOnLongClickListener(this);
			findViewById(R.id.action_menu_where_am_i).setOnLongClickListener(this);
			findViewById(R.id.action_menu_create_item).setOnLongClickListener(this);
			findViewById(R.id.action_menu_toggle_collapse).setOnLongClickListener(this);
			findViewById(R.id.action_menu_collapse).setOnLongClickListener(this);
			findViewById(R.id.action_menu_options).setOnLongClickListener(this);
		}

		/**
		 * Same tooltip wiring for the bottom bar and quick-add buttons; skipped when the layout
		 * has no navigation bar.
		 */
		private void setupNavBarImageButtonTooltip() {
			View view = (View) findViewById(R.id.navigation_bar);
			if (view != null) {
				view.findViewById(R.id.show_quick_add_bar).setOnLongClickListener(this);
				view.findViewById(R.id.btn_sort).setOnLongClickListener(this);
				view.findViewById(R.id.btn_filter).setOnLongClickListener(this);
				view.findViewById(R.id.btn_filter_completed).setOnLongClickListener(this);
				view.findViewById(R.id.btn_filter_projects).setOnLongClickListener(this);
				view.findViewById(R.id.btn_filter_subtasks).setOnLongClickListener(this);
				view.findViewById(R.id.action_choose_template).setOnLongClickListener(this);
				view.findViewById(R.id.btn_goto_task_detail).setOnLongClickListener(this);
				view.findViewById(R.id.close_quick_add_bar).setOnLongClickListener(this);
			}
		}

		/**
		 * Each bottom bar button is shown or hidden from a settings toggle whose default is a
		 * string resource parsed as a boolean. Sort, filter and completed-filter hide their
		 * container views; the projects and subtasks toggles hide the buttons themselves.
		 */
		private void hideShowBottomActionBarButtons() {
			View v = findViewById(R.id.navigation_bar);
			if (v != null) {
				SharedPreferences settings = PrefsHelper.getSettings(this);
				if (settings.getBoolean(getString(R.string.key_pref_tasklist_ab_sort)
						, Boolean.valueOf(getString(R.string.pref_tasklist_ab_sort_default)))) {
					v.findViewById(R.id.btn_sort_container).setVisibility(View.VISIBLE);
				} else {
					v.findViewById(R.id.btn_sort_container).setVisibility(View.GONE);
				}
				if (settings.getBoolean(getString(R.string.key_pref_tasklist_ab_filter)
						, Boolean.valueOf(getString(R.string.pref_tasklist_ab_filter_default)))) {
					v.findViewById(R.id.btn_filter_container).setVisibility(View.VISIBLE);
				} else {
					v.findViewById(R.id.btn_filter_container).setVisibility(View.GONE);
				}
				if (settings.getBoolean(getString(R.string.key_pref_tasklist_ab_hide_completed)
						, Boolean.valueOf(getString(R.string.pref_tasklist_ab_hide_completed_default)))) {
					v.findViewById(R.id.btn_filter_completed_container).setVisibility(View.VISIBLE);
				} else {
					v.findViewById(R.id.btn_filter_completed_container).setVisibility(View.GONE);
				}
				if (settings.getBoolean(getString(R.string.key_pref_tasklist_ab_hide_projects)
						, Boolean.valueOf(getString(R.string.pref_tasklist_ab_hide_projects_default)))) {
					v.findViewById(R.id.btn_filter_projects).setVisibility(View.VISIBLE);
				} else {
					v.findViewById(R.id.btn_filter_projects).setVisibility(View.GONE);
				}
				if (settings.getBoolean(getString(R.string.key_pref_tasklist_ab_hide_subtasks)
						, Boolean.valueOf(getString(R.string.pref_tasklist_ab_hide_subtasks_default)))) {
					v.findViewById(R.id.btn_filter_subtasks).setVisibility(View.VISIBLE);
				} else {
					v.findViewById(R.id.btn_filter_subtasks).setVisibility(View.GONE);
				}
			}
		}

		/**
		 * size is the number of stored quick filters: any positive count draws the solid icon
		 * tinted with the enabled color, and 0 draws the plain outline.
		 */
		private void drawFilterIcon(int size) {
			View view = findViewById(R.id.navigation_bar);
			if (view == null)
				return;
			ImageView filterView = view.findViewById(R.id.btn_filter);
			if (size > 0) {
				filterView.setImageDrawable(UIUtils.resolveDrawableIconResKey(this, R.attr.ic_filter_solid, R.attr.color_enabled));
			} else {
				filterView.setImageResource(UIUtils.getThemeResourceId(this, R.attr.ic_filter));
			}
		}

		/**
		 * The completed-filter icon has three states from the stored option: HIDE tints with the
		 * enabled color, MOVE_TO_BOTTOM with completed_filter_bottom_color, and anything else,
		 * including the DONT_HIDE default, draws the outline. The projects and subtasks icons are
		 * solid only when their boolean flag is true.
		 */
		private void drawFilterActionIcon() {
			View view = findViewById(R.id.navigation_bar);
			if (view == null)
				return;
			SharedPreferences quickFilterPrefs = PrefsHelper.getQuickActionFilters(this);
			ImageView filterView_completed = findViewById(R.id.btn_filter_completed);
			int hideCompletedOptionValue = quickFilterPrefs.getInt(PrefKeys.quick_filter_hide_completed_option.name(), GlobalEnum.CompletedTaskFilterEnum.DONT_HIDE.code());
			if (hideCompletedOptionValue == GlobalEnum.CompletedTaskFilterEnum.HIDE.code()) {
				filterView_completed.setImageDrawable(UIUtils.resolveDrawableIconResKey(this, R.attr.ic_filter_completed_solid, R.attr.color_enabled));
			} else if (hideCompletedOptionValue == GlobalEnum.CompletedTaskFilterEnum.MOVE_TO_BOTTOM.code()) {
				filterView_completed.setImageDrawable(UIUtils.resolveDrawableIconResKey(this, R.attr.ic_filter_completed_solid, R.attr.completed_filter_bottom_color));
			} else {
				filterView_completed.setImageResource(UIUtils.getThemeResourceId(this, R.attr.ic_filter_completed));
			}
			ImageView filterView_projects = findViewById(R.id.btn_filter_projects);
			if (quickFilterPrefs.getBoolean(PrefKeys.quick_filter_hide_projects.name(), false)) {
				filterView_projects.setImageDrawable(UIUtils.resolveDrawableIconResKey(this, R.attr.ic_filter_projects_solid, R.attr.color_enabled));
			} else {
				filterView_projects.setImageResource(UIUtils.getThemeResourceId(this, R.attr.ic_filter_projects));
			}
			ImageView filterView_subtasks = findViewById(R.id.btn_filter_subtasks);
			if (quickFilterPrefs.getBoolean(PrefKeys.quick_filter_hide_subtasks.name(), false)) {
				filterView_subtasks.setImageDrawable(UIUtils.resolveDrawableIconResKey(this, R.attr.ic_filter_subtasks_solid, R.attr.color_enabled));
			} else {
				filterView_subtasks.setImageResource(UIUtils.getThemeResourceId(this, R.attr.ic_filter_subtasks));
			}
		}

		/**
		 * A positive sortId is a chosen criterion and draws in the enabled color. 0 draws in the
		 * predefined-sort color, but only at the top level. The -1 default, or 0 inside a
		 * drill-down, draws the plain icon; for example, sortId 0 with one back stack entry is
		 * plain.
		 */
		private void drawSortIcon(long sortId, boolean isNavigationDeeper) {
			View view = findViewById(R.id.navigation_bar);
			if (view == null)
				return;
			ImageView sortView = findViewById(R.id.btn_sort);
			if (sortView != null) {
				if (sortId > 0) {
					sortView.setImageDrawable(UIUtils.resolveDrawableIconResKey(this, R.attr.ic_sort_solid, R.attr.color_enabled));
				} else if (sortId == 0 && !isNavigationDeeper) {
					sortView.setImageDrawable(UIUtils.resolveDrawableIconResKey(this, R.attr.ic_sort_solid, R.attr.predefined_sort_color));
				} else {
					sortView.setImageResource(UIUtils.getThemeResourceId(this, R.attr.ic_sort));
				}
			}
		}

		/**
		 * The icon shows whether mutual collapsing is on, default true; clickHandler flips the
		 * preference and calls this again to redraw.
		 */
		private void setupNavDrawerToggleCollapse() {
			ImageView toggleCollapse = findViewById(R.id.action_menu_toggle_collapse);
			SharedPreferences prefs = PrefsHelper.getNavigation(this);
			boolean isMutualCollapsing = prefs.getBoolean(PrefKeys.is_mutual_collapsing.name(), true);
			if (isMutualCollapsing) {
				toggleCollapse.setImageResource(UIUtils.getThemeResourceId(this, R.attr.ic_toggle_expand_1));
			} else {
				toggleCollapse.setImageResource(UIUtils.getThemeResourceId(this, R.attr.ic_toggle_expand_2));
			}
			toggleCollapse.setColorFilter(UIUtils.getIconTintDefaultColor(this));
		}

		/**
		 * Handles action bar items; every handled case returns true and unknown ids return false.
		 */
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			switch (item.getItemId()) {
				case R.id.action_settings:
					startActivity(new Intent(this, SettingsActivity.class));
					break;
				case R.id.action_notebook:
					startActivity(new Intent(this, NotebookActivity.class));
					break;
				case R.id.action_tools:
					startActivity(new Intent(this, ToolsActivity.class));
					break;
				case android.R.id.home:
					// On a tablet in portrait with the detail pane open, home closes the detail
					// and saves it instead of toggling the drawer.
					if (isTablet && isPortrait && getFragmentManager().findFragmentByTag(FRAG_RIGHT) != null) {
						deselectListItem(true);
						restoreContainersIfSinglePane();
					} else {
						mContentLayout.animateToggle();
					}
					break;
				case R.id.action_done:
					// Done deselects with updates allowed and discard without, then the
					// single-pane containers are restored.
					deselectListItem(true);
					restoreContainersIfSinglePane();
					break;
				case R.id.action_discard:
					deselectListItem(false);
					restoreContainersIfSinglePane();
					break;
				case R.id.action_delete:
					mRightFragment = getRightFragment();
					// When confirmation is on, the message wording depends on whether the task has
					// active children. When it is off, deletion goes straight through the same
					// path the confirmed dialog would take.
					boolean confirmDeletion = PrefsHelper.getSettings(this).getBoolean(
							getString(R.string.key_pref_confirm_deletion_from_task)
							, Boolean.valueOf(getString(R.string.pref_confirm_deletion_from_task_default)));
					// dialog action 2: delete the task shown in the detail pane
					if (confirmDeletion) {
						ConfirmDialogFragment.newInstance(2, null, null, getString(TaskManager.hasActiveChildren(this, "com.dg.soda", mRightFragment.getTaskId()) ? R.string.msg_confirm_delete_this_with_children : R.string.msg_confirm_delete_this), getString(R.string.action_delete), getString(R.string.action_cancel_operation)).show(getFragmentManager(), "TAG_CONFIRM_DIALOG");
					} else {
						dialogPositiveClick(2, null);
					}
					return true;
				default:
					return false;
			}
			return true;
		}

		/**
		 * Deletes the detail pane's task without confirmation, deselects the list item without
		 * saving and returns to list view.
		 */
		public void deleteTask() {
			mRightFragment = getRightFragment();
			mRightFragment.delete();
			deselectListItem(false);
			restoreContainersIfSinglePane();
		}

		/**
		 * allowUpdate is passed through to the list; when no list is present there is nothing to
		 * deselect.
		 */
		private void deselectListItem(boolean allowUpdate) {
			ITaskListFragment f = (ITaskListFragment) getFragmentManager().findFragmentByTag(FRAG_TAB);
			if (f != null) {
				f.deselectListItem(allowUpdate);
			}
		}

		@Override
		protected void onStart() {
			Logger.d(TAG, "onStart");
			super.onStart();
			// onNewIntent never calls setIntent, so this always reads the intent that launched the
			// activity and handleIntent runs again on every start.
			if (this.getIntent().getBooleanExtra("com.dg.soda.vp.gtd.START", false)) {
				finish();
				return;
			}
			handleIntent(this.getIntent());
		}

		@Override
		protected void onNewIntent(Intent intent) {
			Logger.d(TAG, "onNewIntent");
			super.onNewIntent(intent);
			// Only shortcut intents are handled here: the drawer state is persisted as in
			// onCreate, and the shortcut's id (-1 if absent) is posted on the bus for subscribers
			// to act on.
			String activity = intent.getStringExtra("KEY_SHORTCUT_ITEM_TYPE");
			if (activity != null) {
				if (AbstractBoard.BoardEntityType.Group.name().equals(activity)) {
					mMenuOpenState = true;
				} else {
					mMenuOpenState = false;
				}
				PrefsHelper.getNavigation(this).edit().putBoolean(PrefKeys.is_menu_open.name(), mMenuOpenState).commit();
				long id = intent.getLongExtra("KEY_SHORTCUT_ITEM_ID", -1);
				BusProvider.getInstance().post(new OnShortcutInvocation(activity, id));
			}

		}

		/**
		 * Opens a task named by the intent only when both a positive id and a non-negative type
		 * are present. The drawer flag is cleared so onResume shows the task rather than the
		 * dashboard.
		 */
		private void handleIntent(Intent i) {
			Logger.d(TAG, "handleIntent");
			long taskId = i.getLongExtra(TableColumn.TaskColumns._id.name(), -1);
			int taskType = i.getIntExtra(TableColumn.TaskColumns.type.name(), -1);
			if (taskId > 0 && taskType >= 0) {
				mMenuOpenState = false;
				onTaskSelected(taskId, taskType);
			}
		}

		@Override
		protected void onResume() {
			Logger.d(TAG, String.format("onResume %s", this));
			super.onResume();
			invalidateOptionsMenu();
			mRightFragment = getRightFragment();
			// The drawer opens only when it should be open and either the screen is landscape or
			// no detail pane is showing. For example, a portrait tablet with a detail pane open
			// keeps the drawer closed.
			if (mMenuOpenState && (isLandscape || mRightFragment == null)) {
				mContentLayout.open();
			} else {
				mContentLayout.close();
			}
			// A pending restart replaces the bottom bar refresh, since the activity is about to be
			// rebuilt.
			if (mIsRestartRequired) {
				forceRestart();
			} else {
				setupBottomBar();
			}
		}

		/**
		 * The flag is cleared before relaunching. The new instance starts in a cleared task with
		 * no transition animation before the process exits.
		 */
		private void forceRestart() {
			mIsRestartRequired = false;
			Intent i = new Intent(this, MainActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(i);
			finish();
			overridePendingTransition(0, 0);
			System.exit(0);
		}

		/**
		 * Refreshes the whole bottom bar. The sort id defaults to -1, which draws the plain icon,
		 * and the filter icon uses the count of all stored quick filters.
		 */
		private void setupBottomBar() {
			hideShowBottomActionBarButtons();
			setupQuickAddIcon();
			SharedPreferences prefsSort = PrefsHelper.getTaskSortCriteria(this);
			long sortId = prefsSort.getLong(PrefKeys.sort_criteria_id_enabled.name(), -1);
			boolean isNavigationDeeper = getFragmentManager().getBackStackEntryCount() > 0;
			drawSortIcon(sortId, isNavigationDeeper);
			Map<String, ?> filters = PrefsHelper.getQuickFilters(this).getAll();
			drawFilterIcon(filters.size());
			drawFilterActionIcon();
		}

		/**
		 * Derives the child-view flag from the back stack, as every other caller in this class
		 * does.
		 */
		@Override
		public void forceShowBottomBar() {
			forceShowBottomBar(getFragmentManager().getBackStackEntryCount() > 0);
		}

		/**
		 * Unlike setupBottomBar, this also forces the bar visible and takes the caller's
		 * child-view flag instead of reading the back stack.
		 */
		@Override
		public void forceShowBottomBar(boolean isChildView) {
			View view = findViewById(R.id.navigation_bar);
			if (view == null)
				return;
			view.setVisibility(View.VISIBLE);
			SharedPreferences prefsSort = PrefsHelper.getTaskSortCriteria(this);
			long sortId = prefsSort.getLong(PrefKeys.sort_criteria_id_enabled.name(), -1);
			boolean isNavigationDeeper = isChildView;
			drawSortIcon(sortId, isNavigationDeeper);
			Map<String, ?> filters = PrefsHelper.getQuickFilters(this).getAll();
			drawFilterIcon(filters.size());
			drawFilterActionIcon();
		}

		@Override
		protected void onPostResume() {
			super.onPostResume();
			// After a 500 ms pause on a background thread, resets the adapter's smart-list scroll
			// state to idle. An interrupted sleep still reaches the reset.
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
					}
					android.util.Log.i(TAG, "delayed scroll state idle");
					TasklistAdapter.setSmartListPageScrollState(0); // idle
				}
			}).start();
		}

		@Override
		protected void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			// The saved drawer state is the live ContentLayout state, not mMenuOpenState, which
			// onPause also refreshes from it.
			outState.putBoolean(KEY_MENU_OPEN_STATE, mContentLayout.isOpen());
			outState.putString(STATE_AB_TITLE, getActionBar().getTitle().toString());
			if (mBoardId != null) {
				outState.putLong("mBoardId", mBoardId);
			}
			if (mBoardListId != null) {
				outState.putLong("mBoardListId", mBoardListId);
			}
			if (mContentLayout != null) {
				TaskDetailFragment f = ((TaskDetailFragment) getFragmentManager().findFragmentByTag(FRAG_RIGHT));
				// Records whether a detail pane is attached, so a tablet restore can leave the
				// two-pane layout alone when one was showing.
				outState.putBoolean("KEY_DETAIL_PANE", (f != null && f.isAdded()));
			}
		}

		@Override
		protected void onRestoreInstanceState(Bundle savedInstanceState) {
			super.onRestoreInstanceState(savedInstanceState);
			// Board ids are restored only when the title key exists; Bundle.getLong returns 0 for
			// a missing key, so an absent id comes back as 0 rather than null.
			if (savedInstanceState != null && savedInstanceState.containsKey(STATE_AB_TITLE)) {
				this.mBoardId = savedInstanceState.getLong("mBoardId");
				this.mBoardListId = savedInstanceState.getLong("mBoardListId");
				getActionBar().setTitle(savedInstanceState.getString(STATE_AB_TITLE));
			}
			// This runs after onStart and before onResume, so on tablets the restored drawer flag
			// is the one onResume applies. Phones stop after the title.
			if (!isTablet) {
				return;
			}
			if (savedInstanceState != null && savedInstanceState.containsKey(KEY_MENU_OPEN_STATE)) {
				mMenuOpenState = savedInstanceState.getBoolean(KEY_MENU_OPEN_STATE);
			}
			// Without a saved detail pane the containers go back to list view, since a portrait
			// tablet may have hidden the list.
			if (savedInstanceState == null || savedInstanceState.getBoolean("KEY_DETAIL_PANE") == false) {
				restoreContainersIfSinglePane();
			}
		}

		/**
		 * Only flags the restart; the actual restart waits for the next onResume. The Handler is
		 * created while the activity is built on the main thread, so onChange runs there.
		 */
		private ContentObserver mObserverForRestart = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				mIsRestartRequired = true;
			}
		};

		/**
		 * A closed drawer defers the board list refresh to a flag on ContentLayout. An open drawer
		 * triggers it at once through the force-update URI. A drawer still closing gets neither.
		 * The scroll state is reset to idle in every case.
		 */
		private ContentObserver mTaskUpdateObserver = new ContentObserver(new Handler()) {

			@Override
			public void onChange(boolean selfChange) {
				Logger.d(TAG, String.format("ContentObserver.onChange"));
				if (mContentLayout.isClose()) {
					Logger.d(TAG, String.format("ContentObserver.onChange >>> boolean"));
					mContentLayout.isBoardRefreshRequired = true;
				} else {
					if (!mContentLayout.isClosing()) {
						Logger.d(TAG, String.format("ContentObserver.onChange >>> notified"));
						getContentResolver().notifyChange(UiNotifyChangeProvider.getForceUpdateBoardlist(), null);
					}
				}
				TasklistAdapter.setSmartListPageScrollState(0); // idle
			}

		};

		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			// Clearing first keeps items from piling up across the invalidateOptionsMenu calls in
			// onResume and onBoardItemSelected.
			menu.clear();
			getMenuInflater().inflate(R.menu.main, menu);
			return super.onCreateOptionsMenu(menu);
		}

		@Override
		protected void onPause() {
			// Captures the live drawer state so onResume and handleIntent work from the state at
			// pause time.
			mMenuOpenState = mContentLayout.isOpen();
			super.onPause();
		}

		@Override
		protected void onStop() {
			if (mContentLayout != null) {
				// Persists the drawer state for the next launch, which reads it in onCreate when
				// no shortcut is given.
				PrefsHelper.getNavigation(MainActivity.this).edit().putBoolean(PrefKeys.is_menu_open.name(), mContentLayout.isOpen()).commit();
			}
			super.onStop();
		}

		@Override
		protected void onDestroy() {
			// The observer fields are nulled after unregistering so their null checks prevent a
			// second unregister.
			BusProvider.getInstance().unregister(this);
			if (mTaskUpdateObserver != null) {
				getContentResolver().unregisterContentObserver(mTaskUpdateObserver);
				mTaskUpdateObserver = null;
			}
			if (mObserverForRestart != null) {
				getContentResolver().unregisterContentObserver(mObserverForRestart);
				mObserverForRestart = null;
			}
			super.onDestroy();
		}

		/**
		 * Single click handler for the bottom bar, quick-add bar, drawer toolbar and board
		 * buttons, dispatched on view id.
		 */
		public void clickHandler(View v) {
			switch (v.getId()) {
				case R.id.close_quick_add_bar:
					// The close listener is attached every time, but the slide-out starts only
					// when no bar animation is running. Its end hides the bar and persists it as
					// hidden.
					final View quick_add_bar = findViewById(R.id.quick_add_bar);
					Animation hideQuickAddBarAnim = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom);
					hideQuickAddBarAnim.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
							mAnimatingNavigationBar = true;
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							mAnimatingNavigationBar = false;
							quick_add_bar.setVisibility(View.GONE);
							PrefsHelper.getNavigation(MainActivity.this).edit().putBoolean(PrefKeys.is_quick_add_bar_visible.name(), false).commit();
						}
					});
					if (!mAnimatingNavigationBar) {
						hideKeyboard();
						quick_add_bar.startAnimation(hideQuickAddBarAnim);
					}
					break;
				case R.id.configureBoard:
					// The board id travels in the view's tag and is sent to the setup screen as
					// both the entity id and the board id.
					Long boardId = (Long) v.getTag();
					Intent intent = new Intent(this, DashboardSetupActivity.class);
					intent.putExtra("entity_id", boardId);
					intent.putExtra("board_id", boardId);
					startActivity(intent);
					break;
				case R.id.show_quick_add_bar:
					// The bar is made visible at animation start so it can slide in; visibility is
					// persisted only once the animation ends.
					final View quick_add_bar2 = findViewById(R.id.quick_add_bar);
					Animation show_quick_add_bar_anim = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom);
					if (!mAnimatingNavigationBar) {
						show_quick_add_bar_anim.setAnimationListener(new Animation.AnimationListener() {

							@Override
							public void onAnimationStart(Animation animation) {
								mAnimatingNavigationBar = true;
								quick_add_bar2.setVisibility(View.VISIBLE);
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								mAnimatingNavigationBar = false;
								PrefsHelper.getNavigation(MainActivity.this).edit().putBoolean(PrefKeys.is_quick_add_bar_visible.name(), true).commit();
							}
						});
						quick_add_bar2.startAnimation(show_quick_add_bar_anim);
					}
					break;
				case R.id.btn_filter:
					// The menus get the child-view flag so they can tell a drill-down list from
					// the board's own list.
					boolean isChildView = getFragmentManager().getBackStackEntryCount() > 0;
					new QuickFilterOverflowMenu(this, v, isChildView).showMenu();
					break;
				case R.id.btn_filter_completed:
					new QuickCompletedFilterOverflowMenu(this, v).showMenu();
					break;
				case R.id.btn_filter_projects: {
					// Toggles by removing the key rather than writing false, so an absent key
					// means off. Notifying the task URI makes lists requery and also fires
					// mTaskUpdateObserver.
					SharedPreferences quickFilters = PrefsHelper.getQuickActionFilters(this);
					if (quickFilters.getBoolean(PrefKeys.quick_filter_hide_projects.name(), false) == true) {
						quickFilters.edit().remove(PrefKeys.quick_filter_hide_projects.name()).commit();
					} else {
						quickFilters.edit().putBoolean(PrefKeys.quick_filter_hide_projects.name(), true).commit();
					}
					drawFilterActionIcon();
					getContentResolver().notifyChange(SodaProvider.getTaskUri(), null);
					break;
				}
				case R.id.btn_filter_subtasks: {
					// Same remove-or-set toggle as projects, for the hide-subtasks flag.
					SharedPreferences quickFilters = PrefsHelper.getQuickActionFilters(this);
					if (quickFilters.getBoolean(PrefKeys.quick_filter_hide_subtasks.name(), false) == true) {
						quickFilters.edit().remove(PrefKeys.quick_filter_hide_subtasks.name()).commit();
					} else {
						quickFilters.edit().putBoolean(PrefKeys.quick_filter_hide_subtasks.name(), true).commit();
					}
					drawFilterActionIcon();
					getContentResolver().notifyChange(SodaProvider.getTaskUri(), null);
					break;
				}
				case R.id.quick_add_title_clear_btn:
					EditText et = findViewById(R.id.quick_add_title);
					et.setText("");
					break;
				case R.id.btn_goto_task_detail:
					SharedPreferences navigationPrefs = PrefsHelper.getNavigation(this);
					// Hands the stored template and typed title to createTaskWithTemplate as the
					// ACTION_BAR consumer, which opens a full detail view, then clears the field
					// and moves focus to the root view.
					long templateId = navigationPrefs.getLong(PrefKeys.quick_add_template_id.name(), 0);
					et = (EditText) findViewById(R.id.quick_add_title);
					String title = et.getText().toString();
					createTaskWithTemplate(TemplateEnum.TemplateMenuConsumer.ACTION_BAR, templateId, title);
					et.setText("");
					et.clearFocus();
					findViewById(R.id.rootView).requestFocus();
					break;
				case R.id.btn_sort:
					isChildView = getFragmentManager().getBackStackEntryCount() > 0;
					new QuickSortOverflowMenu(MainActivity.this, v, isChildView).showMenu();
					break;
				case R.id.action_choose_template: {
					// The template list expanded setting is passed to showMenu as its readOnly
					// flag.
					boolean readOnly = PrefsHelper.getSettings(this).getBoolean(
							getString(R.string.key_pref_task_template_list_expanded)
							, Boolean.valueOf(getString(R.string.pref_task_template_list_expanded_default)));
					new TemplateOverflowMenu(this, TemplateEnum.TemplateMenuConsumer.QUICK_ADD, v).showMenu(readOnly);
					break;
				}
				case R.id.addBoardList:
					// Opens dashboard setup for the board id held in this view's tag.
					intent = new Intent(this, DashboardSetupActivity.class);
					intent.putExtra("board_id", (Long) v.getTag());
					startActivity(intent);
					break;
				case R.id.action_menu_where_am_i: {
					// Assumes the fragment tagged FRAG_MENU is an AbstractDashboardFragment, as
					// both dashboard types are created here under that tag.
					AbstractDashboardFragment f = (AbstractDashboardFragment) getFragmentManager().findFragmentByTag(FRAG_MENU);
					f.whereAmI();
					break;
				}
				case R.id.action_menu_toggle_collapse:
					// Flips mutual collapsing and redraws the toggle icon so it matches the new
					// value.
					SharedPreferences prefs = PrefsHelper.getNavigation(MainActivity.this);
					boolean isMutualCollapsing = prefs.getBoolean(PrefKeys.is_mutual_collapsing.name(), true);
					prefs.edit().putBoolean(PrefKeys.is_mutual_collapsing.name(), !isMutualCollapsing).commit();
					setupNavDrawerToggleCollapse();
					break;
				case R.id.action_menu_toggle_dashboard_layout:
					prefs = PrefsHelper.getNavigation(this);
					// Flips between Expandable and Tabbed; any other stored value is left
					// unchanged, and the fragment is still rebuilt with it.
					String _type = prefs.getString(PrefKeys.dashboard_type.name(), BoardEnum.DashboardType.getDefaultValue().name());
					if (BoardEnum.DashboardType.Expandable.name().equals(_type)) {
						PrefsHelper.getNavigation(MainActivity.this).edit().putString(PrefKeys.dashboard_type.name(), BoardEnum.DashboardType.Tabbed.name()).commit();
					} else if (BoardEnum.DashboardType.Tabbed.name().equals(_type)) {
						PrefsHelper.getNavigation(MainActivity.this).edit().putString(PrefKeys.dashboard_type.name(), BoardEnum.DashboardType.Expandable.name()).commit();
					}
					// The old dashboard is removed, and a tabbed one also drops its pager
					// fragments before the factory's new instance takes the slot under FRAG_MENU.
					Fragment f = getFragmentManager().findFragmentById(R.id.dashboardFragment);
					getFragmentManager().beginTransaction().remove(f).commit();
					if (f instanceof TabbedDashboardFragment)
						((TabbedDashboardFragment) f).removeAllPagerFragments();
					getFragmentManager().beginTransaction().replace(R.id.dashboardFragment, DashboardFragmentFactory.newInstance(this, true), FRAG_MENU).commit();
					break;
				case R.id.action_menu_collapse:
				// Collapse and options share onActionMenuSelected with the other action menu
				// paths.
				case R.id.action_menu_options:
					onActionMenuSelected(v.getId());
					break;
				case R.id.action_menu_create_item:
					// The board id here is the tag set by setToolbarBoardId; it is null while the
					// button is hidden.
					intent = new Intent(MainActivity.this, DashboardSetupActivity.class);
					intent.putExtra("board_id", (Long) v.getTag());
					startActivity(intent);
					break;
			}
		}

		/**
		 * Returns whatever the tooltip helper reports, which decides whether the long click counts
		 * as consumed.
		 */
		@Override
		public boolean onLongClick(View v) {
			return ToastTooltip.ToastImageContentDescriptor(v);
		}

		private void onActionMenuSelected(int id) {
			switch (id) {
				// Collapse assumes the expandable dashboard is in use; collapseAll is passed -1.
				case R.id.action_menu_collapse:
					ExpandableDashboardFragment f = (ExpandableDashboardFragment) getFragmentManager().findFragmentByTag(FRAG_MENU);
					f.collapseAll(-1);
					break;
				case R.id.action_menu_options: {
					Intent intent = new Intent(this, DashboardSetupActivity.class);
					startActivity(intent);
					break;
				}
			}
		}

		/**
		 * Looks up the board row by id. A blank title falls back to a string resource named by
		 * title_res_key, resolved by name at run time. No matching row leaves the title unchanged,
		 * and the cursor is always closed.
		 */
		private void setActionBarTitle(Long boardId) {
			StringBuilder selection = new StringBuilder(TableColumn.BoardBaseColumns._id.name()).append("=?");
			Cursor boardCursor = getContentResolver().query(SodaProvider.getBoardUri(), null, selection.toString(), new String[]{boardId.toString()}, null);
			if (boardCursor != null) {
				if (boardCursor.moveToFirst()) {
					String title = boardCursor.getString(boardCursor.getColumnIndexOrThrow(TableColumn.BoardBaseColumns.title.name()));
					if (TextUtils.isEmpty(title)) {
						String titleResKey = boardCursor.getString(boardCursor.getColumnIndexOrThrow(TableColumn.BoardBaseColumns.title_res_key.name()));
						if (!TextUtils.isEmpty(titleResKey)) {
							title = getString(getResources().getIdentifier(titleResKey, "string", getPackageName()));
						}
					}
					getActionBar().setTitle(title);
				}
				boardCursor.close();
			}
		}

		public void animateToggleDrawerMenu() {
			mContentLayout.animateToggle();
		}

		/**
		 * Switches the content area to a board's lists. Any drill-down levels are popped first and
		 * the container hidden. The scroll state is marked dragging for the switch and set back to
		 * idle at the end.
		 */
		@Override
		public void onBoardItemSelected(long boardId, long tasklistId, int position, int tabPosition, boolean allowUpdate, boolean forceReload) {
			if (getFragmentManager().getBackStackEntryCount() > 0) {
				while (getFragmentManager().getBackStackEntryCount() > 0) {
					getFragmentManager().popBackStackImmediate();
				}
				View drilldown_container = findViewById(R.id.drilldown_container);
				drilldown_container.setVisibility(View.GONE);
			}
			TasklistAdapter.setSmartListPageScrollState(1); // dragging
			// Reselecting the current board without forceReload only moves to the requested tab;
			// the existing list fragment is kept.
			if (this.mSelectedBoardId == boardId && !forceReload) {
				Fragment f = getFragmentManager().findFragmentByTag(FRAG_TAB);
				((TabbedSelectionCriteriaFragment) f).setCurrentItem(tabPosition);
			} else {
				// A new board saves and deselects the current item, updates the title, swaps in a
				// fresh TabbedSelectionCriteriaFragment and refreshes the options menu.
				deselectListItem(true);
				setActionBarTitle(boardId);
				Fragment f = getFragmentManager().findFragmentByTag(FRAG_TAB);
				if (f != null) {
					Logger.d(TAG, String.format("TabbedSelectionCriteriaFragment removed"));
					getFragmentManager().beginTransaction().remove(f).commit();
				}
				this.mSelectedBoardId = boardId;
				f = TabbedSelectionCriteriaFragment.newInstance(boardId, tabPosition);
				getFragmentManager().beginTransaction().replace(R.id.content, f, FRAG_TAB).commit();
				invalidateOptionsMenu();
			}
			// Any open detail pane is closed with its changes saved before the drawer may animate
			// shut; a pinned drawer stays put.
			mRightFragment = getRightFragment();
			if (mRightFragment != null) {
				removeTaskDetailFragment(true);
			}
			restoreContainersIfSinglePane();
			if (allowUpdate && isMenuDrawerAnimationRequired()) {
				animateToggleDrawerMenu();
			}
			TasklistAdapter.setSmartListPageScrollState(0); // idle
			forceShowBottomBar();
		}

		/**
		 * The drawer animates on selection unless it is pinned.
		 */
		private boolean isMenuDrawerAnimationRequired() {
			return !isMenuDrawerPinned();
		}

		/**
		 * Pinning applies only to tablets in landscape with the pin setting on; phones and
		 * portrait tablets always animate.
		 */
		private boolean isMenuDrawerPinned() {
			return isTablet && isLandscape
					&& PrefsHelper.getSettings(this).getBoolean(getString(R.string.key_pref_board_pin_drawer), Boolean.valueOf(getString(R.string.pref_board_pin_drawer_default)));
		}

		/**
		 * With animClose and the drawer already closed, the selection is stashed on ContentLayout
		 * for it to apply later. With the drawer open the selection is posted on the bus; while it
		 * is closing nothing is posted. The selected flag is persisted in every case.
		 */
		public void updateBoardSelection(boolean animClose) {
			if (animClose && mContentLayout.isClose()) {
				Logger.d(TAG, String.format("ContentObserver.onChange >>> boolean"));
				mContentLayout.mBoardId = mBoardId;
				mContentLayout.mBoardListId = mBoardListId;
				mContentLayout.mBoardListPosition = mPosition;
			} else if (!mContentLayout.isClosing()) {
				BusProvider.getInstance().post(new TriggerBoardListSelection(this, mBoardId, mBoardListId, mPosition, animClose));
			}
			TasklistAdapter.setSmartListPageScrollState(0); // idle
			updateBoardSelection(mBoardListId);
		}

		/**
		 * The provider update sets selected to 1 on the row with this id and runs on a worker
		 * thread; nothing waits for it or checks its result.
		 */
		@Override
		public void updateBoardSelection(final long boardListId) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					android.util.Log.i(TAG, "start updateBoardSelection");
					ContentValues values = new ContentValues();
					values.put(TableColumn.BoardListColumns.selected.name(), 1);
					String selection = new StringBuilder(TableColumn.BoardBaseColumns._id.name()).append("=?").toString();
					getContentResolver().update(BoardSelectionProvider.getBoardListUri(), values, selection, Converter.selectionArgs(boardListId));
					android.util.Log.i(TAG, "end updateBoardSelection");
				}
			}).start();
		}

		/**
		 * Records the selection first, so updateBoardSelection and getSelection see it, then
		 * closes any detail pane with a save.
		 */
		@Override
		public void onBoardTabSelected(long boardId, long tasklistId, int position, boolean allowUpdate) {
			Logger.d(TAG, String.format(">>> onBoardTabSelected boardId:%s, boardListId:%s, position:%s", boardId, tasklistId, position));
			mBoardId = boardId;
			mBoardListId = tasklistId;
			mPosition = position;
			updateBoardSelection(allowUpdate);
			removeTaskDetailFragment(true);
		}

		@Override
		public void onPageScrolled(long currentBoardListId, int position) {
			Logger.d(TAG, ">>> onPageScrolled");
		}

		/**
		 * Hands the last tab selection out through the mutable holders; the values are null until
		 * a tab has been selected or restored.
		 */
		@Override
		public void getSelection(MutablePrimitive<Long> boardId, MutablePrimitive<Long> boardListId, MutablePrimitive<Integer> position) {
			boardId.set(mBoardId);
			boardListId.set(mBoardListId);
			position.set(mPosition);
		}

		@Override
		public void onTaskSelected(long taskId, int taskType) {
			// Plain selection allows switching to a drill-down for any task that has children.
			onTaskSelected(taskId, taskType, true/*mustSwitchToDepth*/);
		}

		/**
		 * On tablets the open detail pane is saved and removed first. Then the task becomes either
		 * a drill-down list or a new detail pane. Phones choose between a drill-down list and
		 * TaskDetailActivity.
		 */
		@Override
		public void onTaskSelected(long taskId, int taskType, boolean mustSwitchToDepth) {
			Logger.d(TAG, ">>> onTaskSelected");
			if (isTablet) {
				mRightFragment = getRightFragment();
				if (mRightFragment != null) {
					mRightFragment.saveChanges();
					getFragmentManager().beginTransaction().remove(mRightFragment).commit();
				}
				if (renderDrillDownList(taskType, mustSwitchToDepth, taskId)) {
					addDrillDownListFragment(taskId);
				} else {
					replaceRightFragment(TaskDetailFragment.newInstance(taskId));
				}
			} else {
				if (renderDrillDownList(taskType, mustSwitchToDepth, taskId)) {
					addDrillDownListFragment(taskId);
				} else {
					Intent i = new Intent(this, TaskDetailActivity.class);
					i.putExtra("item_id", taskId);
					startActivity(i);
				}
			}
		}

		/**
		 * Projects and checklists always drill down. Other types do only when mustSwitchToDepth is
		 * set and the task has children; for example, a plain task with children and
		 * mustSwitchToDepth false opens as detail.
		 */
		private boolean renderDrillDownList(int taskType, boolean mustSwitchToDepth, long taskId) {
			boolean _depth = false;
			if (taskType == TaskType.Project.value() || taskType == TaskType.Checklist.value()) {
				_depth = true;
			} else {
				if (mustSwitchToDepth) {
					if (TaskManager.hasAnyChildren(this, "com.dg.soda", taskId)) {
						_depth = true;
					}
				}
			}
			return _depth;
		}

		/**
		 * The list is added over the current one rather than replacing it, and under the shared
		 * FRAG_TAB tag, so popping the back stack brings the previous list back.
		 */
		private void addDrillDownListFragment(long taskId) {
			DrillDownTaskListFragment f = DrillDownTaskListFragment.newInstance(taskId);
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.add(R.id.drilldown_container, f, FRAG_TAB);
			ft.addToBackStack(FRAG_DRILLDOWN);
			ft.commit();
		}

		@Override
		public void onTasklistLongClick(int position, long taskId) {
			// A long click on a list row closes any detail pane, saving its changes.
			removeTaskDetailFragment(true);
		}

		/**
		 * Always shows the task list. Only portrait hides the detail container, so landscape keeps
		 * both panes side by side.
		 */
		private void restoreContainersIfSinglePane() {
			View taskList = findViewById(R.id.tasklist_container);
			if (taskList != null) {
				taskList.setVisibility(View.VISIBLE);
			}
			if (isPortrait) {
				View detailContainer = findViewById(R.id.task_detail_container);
				if (detailContainer != null) {
					detailContainer.setVisibility(View.GONE);
				}
			}
		}

		@Override
		public boolean isLandscape() {
			return isLandscape;
		}

		@Override
		public boolean isPortrait() {
			return isPortrait;
		}

		@Override
		public boolean isTablet() {
			return isTablet;
		}

		/**
		 * Order matters: an open tablet detail pane closes first with a save. Next, one drill-down
		 * level is popped. Only at the top level does back reach the drawer and exit logic.
		 */
		@Override
		public void onBackPressed() {
			ITaskListFragment f = (ITaskListFragment) getFragmentManager().findFragmentByTag(FRAG_TAB);
			if (isTablet) {
				mRightFragment = getRightFragment();
				if (mRightFragment != null) {
					f.deselectListItem(true);
					restoreContainersIfSinglePane();
					return;
				}
			}
			int _backStackEntryCount = getFragmentManager().getBackStackEntryCount();
			if (_backStackEntryCount > 0) {
				getFragmentManager().popBackStackImmediate();
				// Popping the last drill-down hides its container and restores the board's title.
				if (_backStackEntryCount == 1) {
					View drilldown_container = findViewById(R.id.drilldown_container);
					drilldown_container.setVisibility(View.GONE);
					setActionBarTitle(mSelectedBoardId);
				}
				// After a pop, the list now in front is deselected without saving and resumed by
				// hand so it refreshes.
				f = (ITaskListFragment) getFragmentManager().findFragmentByTag(FRAG_TAB);
				f.deselectListItem(false);
				f.onResume();
				return;
			}
			if (f != null) {
				f.onResume();
			}
			handleBackClick();
		}

		/**
		 * With back-to-dashboard on, a back press first opens a closed drawer; only presses with
		 * the drawer open go on to the exit logic.
		 */
		private void handleBackClick() {
			boolean isBackToDashboard = PrefsHelper.getSettings(this)
					.getBoolean(getString(R.string.key_pref_back_to_dashboard), Boolean.parseBoolean(getString(R.string.pref_back_to_dashboard_default)));
			if (isBackToDashboard) {
				if (mContentLayout.isClose()) {
					mContentLayout.animateOpen();
				} else {
					handleDoubleBackClick();
				}
			} else {
				handleDoubleBackClick();
			}
		}

		/**
		 * With double-back on, the first press shows a hint and a background thread re-arms the
		 * flag after waitForSecondBackClick ms; a second press within that window exits. For
		 * example, presses at 0 and 1500 ms exit, while 0 and 2500 ms show the hint again.
		 */
		private void handleDoubleBackClick() {
			boolean isDoubleBackToExit = PrefsHelper.getSettings(this)
					.getBoolean(getString(R.string.key_pref_double_back_to_exit), Boolean.parseBoolean(getString(R.string.pref_double_back_to_exit_default)));
			if (isDoubleBackToExit) {
				if (firstBackClick) {
					Toast.makeText(this, R.string.msg_press_again_to_exit, waitForSecondBackClick).show();
					firstBackClick = false;
					new Thread(new Runnable() {

						@Override
						public void run() {
							try {
								Thread.sleep(waitForSecondBackClick);
							} catch (InterruptedException e) {
							} finally {
								firstBackClick = true;
							}
						}
					}).start();
				} else {
					super.onBackPressed();
				}
			} else {
				super.onBackPressed();
			}
		}

		/**
		 * Returns null when no detail pane is attached, which is always the case on phones.
		 */
		private TaskDetailFragment getRightFragment() {
			return (TaskDetailFragment) getFragmentManager().findFragmentByTag(FRAG_RIGHT);
		}

    /*
     * @return true if a detail fragment was removed.
     */
		@Override
		public boolean removeTaskDetailFragment(boolean mustUpdate) {
			// Swipe is re-enabled on portrait tablets, undoing replaceRightFragment, even when no
			// pane is open.
			if (isTablet && isPortrait) {
				mRootView.enableSwipeGesture();
			}
			mRightFragment = getRightFragment();
			if (mRightFragment != null) {
				// Whether to drill down is read before saving. Without mustUpdate, itemId stays 0
				// and no drill-down is added; with it, a saved project-like task reopens as a
				// drill-down list.
				boolean mustShowDrilldown = mRightFragment.renderDrillDownList();
				long itemId = 0;
				if (mustUpdate) {
					itemId = mRightFragment.saveChanges();
				}
				getFragmentManager().beginTransaction().remove(mRightFragment).commit();
				mRightFragment = null;
				if (mustUpdate && mustShowDrilldown && itemId > 0) {
					addDrillDownListFragment(itemId);
				}
				return true;
			}
			return false;
		}

		@Override
		public void dialogPositiveClick(int action, long[] ids) {
			switch (action) {
				case 2: // delete the task shown in the detail pane
					mRightFragment = getRightFragment();
					mRightFragment.delete();
					getFragmentManager().beginTransaction().remove(mRightFragment).commit();
					mRightFragment = null;
					restoreContainersIfSinglePane();
					break;
				case R.id.action_clone_edit:
					// Clone-and-edit acts only on exactly one id; the copy opens in
					// TaskDetailActivity.
					if (ids.length == 1) {
						long mirrorTaskId = TaskManager.cloneTask(getActivity(), ids[0], "com.dg.soda", false);
						Intent i = new Intent(this, TaskDetailActivity.class);
						i.putExtra("item_id", mirrorTaskId);
						startActivity(i);
					}
					break;
				case 3: { // delete the given tasks from the list
					ITaskListFragment f = (ITaskListFragment) getFragmentManager().findFragmentByTag(FRAG_TAB);
					f.deleteTasks(ids);
					break;
				}
				case R.id.action_clone:
					// Clones every given id and shows a toast whose wording depends on how many
					// there were.
					TaskManager.cloneTask(getActivity(), ids, "com.dg.soda", false);
					String message = getResources().getQuantityString(R.plurals.msg_task_cloned, ids.length);
					Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
					break;
				case 24: { // complete a task
					// Completion reads the recurrence and removal settings and applies them to the
					// first id only.
					SharedPreferences settings = PrefsHelper.getSettings(this);
					boolean mDisableRecurrence = settings.getBoolean(getString(R.string.key_pref_task_disable_recurrence), Boolean.valueOf(getString(R.string.pref_task_disable_recurrence_default)));
					boolean mPurgeRemovals = settings.getBoolean(getString(R.string.key_pref_events_remove_status), Boolean.valueOf(getString(R.string.pref_events_remove_status_default)));
					TaskManager.toggleCompleted(this, "com.dg.soda", ids[0], true, mDisableRecurrence, mPurgeRemovals);
					break;
				}
				default:
					throw new IllegalStateException();
			}
		}

		@Override
		public void dialogNegativeClick(int action, long[] ids) {
			switch (action) {
				case 24: {
					ITaskListFragment f = (ITaskListFragment) getFragmentManager().findFragmentByTag(FRAG_TAB);
					f.removeCheck(ids[0]);
					break;
				}
			}
		}

		@Override
		public void dialogCancelled(int action, long[] ids) {
			switch (action) {
				case 24: {
					ITaskListFragment f = (ITaskListFragment) getFragmentManager().findFragmentByTag(FRAG_TAB);
					f.removeCheck(ids[0]);
					break;
				}
			}
		}

		/**
		 * On portrait tablets the detail takes the whole screen: swipe is disabled, the list is
		 * hidden and the detail container shown. In landscape both stay visible.
		 */
		private void replaceRightFragment(TaskDetailFragment fragment) {
			mRightFragment = fragment;
			getFragmentManager().beginTransaction().replace(R.id.task_detail_container, mRightFragment, FRAG_RIGHT).commit();
			if (isTablet && isPortrait) {
				mRootView.disableSwipeGesture();
				findViewById(R.id.tasklist_container).setVisibility(View.GONE);
				findViewById(R.id.task_detail_container).setVisibility(View.VISIBLE);
			}
		}

		/**
		 * The board id stored in the tag is read back by the create-item click in clickHandler;
		 * hiding the button clears the tag.
		 */
		@Override
		public void setToolbarBoardId(long boardId, boolean visible) {
			View create_item = findViewById(R.id.action_menu_create_item);
			if (visible) {
				create_item.setTag(boardId);
				create_item.setVisibility(View.VISIBLE);
			} else {
				create_item.setTag(null);
				create_item.setVisibility(View.GONE);
			}
		}

		/**
		 * From the action bar, closes the drawer and opens a new task built from the template, in
		 * the detail pane on tablets or in TaskDetailActivity on phones. Any other consumer only
		 * stores the template as the quick-add default and refreshes its icon.
		 */
		@Override
		public void createTaskWithTemplate(TemplateEnum.TemplateMenuConsumer consumerId, long templateId, CharSequence taskTitle) {
			if (consumerId == TemplateEnum.TemplateMenuConsumer.ACTION_BAR) {
				mContentLayout.animateClose();
				if (isTablet) {
					deselectListItem(false);
					restoreContainersIfSinglePane();
					replaceRightFragment(((ITaskListFragment) getFragmentManager().findFragmentByTag(FRAG_TAB))
							.newTaskDetailFragmentInstanceWithTemplate(templateId, taskTitle, null));
				} else {
					((ITaskListFragment) getFragmentManager().findFragmentByTag(FRAG_TAB))
							.startTaskDetailActivityWithTemplate(templateId, taskTitle, null);
				}
			} else {
				PrefsHelper.getNavigation(this).edit().putLong(PrefKeys.quick_add_template_id.name(), templateId).commit();
				setupQuickAddIcon();
			}
		}

		@Override
		public android.app.Activity getActivity() {
			return this;
		}

		@Override
		public FragmentManager getFragmentManagerForDialog() {
			return getFragmentManager();
		}

		/**
		 * The date type defaults to 1, so the due date is used unless the calendar is set to start
		 * dates. BoardManager builds the calendar list first, then forceReload rebuilds the
		 * content area even if the same value was passed before.
		 */
		@Override
		public void onDaySelected(long start, long end, int year, int month, int day) {
			String mDateFormatTaskListTab = PrefsHelper.getSettings(this).getString(getString(R.string.key_pref_date_format_task_list_tab)
					, getString(R.string.pref_date_format_task_list_tab_default));
			SharedPreferences calPrefs = PrefsHelper.getNavCalendar(this);
			int dateType = calPrefs.getInt(PrefKeys.nav_cal_date_type.name(), 1);
			// date type 0 selects by start date, anything else by due date
			String selectionCriteria = dateType == 0 ? TableColumn.TaskColumns.start_date.name() : TableColumn.TaskColumns.due_date.name();
			BoardManager.monthCalendarDaySelected(this, BoardSelectionProvider.getBoardListUri(), mDateFormatTaskListTab, start, end, year, month, day, selectionCriteria);
			onBoardItemSelected(start, -1L, -1, 0, true, true);
			BusProvider.getInstance().post(new OnNavCalendarSelection(start, end, 0));
		}

		@Override
		public void onMonthSelected(long start, long end, int year, int month) {
			// Same flow as onDaySelected for a whole month; no tab date format is passed.
			SharedPreferences calPrefs = PrefsHelper.getNavCalendar(this);
			int dateType = calPrefs.getInt(PrefKeys.nav_cal_date_type.name(), 1);
			// date type 0 selects by start date, anything else by due date
			String selectionCriteria = dateType == 0 ? TableColumn.TaskColumns.start_date.name() : TableColumn.TaskColumns.due_date.name();
			BoardManager.monthCalendarMonthSelected(this, BoardSelectionProvider.getBoardListUri(), start, end, year, month, selectionCriteria);
			onBoardItemSelected(start, -1L, -1, 0, true, true);
			BusProvider.getInstance().post(new OnNavCalendarSelection(start, end, 0));
		}

		/**
		 * The parent opens as if it were a project, so it always shows as a drill-down list; ids
		 * of zero or below are ignored.
		 */
		@Override
		public void switchToParent(long taskId) {
			if (taskId > 0) {
				onTaskSelected(taskId, TaskType.Project.value());
			}
		}
	}
