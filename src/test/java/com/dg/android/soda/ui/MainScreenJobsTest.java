/*
 * Drives MainActivity under Robolectric through the main screen's user jobs: each test seeds
 * tasks, boards or preferences, builds the activity with start(), acts on its views and then
 * checks the effect in the content provider, the preferences or the visible rows. Background
 * AsyncTasks run inline and idle() drains the main looper several times, so each action is
 * followed by idle() before anything is read. Helpers find the current task list through the
 * tabbed fragment tagged "FRAG_TAB", map task ids to adapter positions and reach the list's
 * contextual action mode through reflection to press its buttons. The controller field is shared
 * so that the @After step can tear down whichever activity start() built.
 */
package com.dg.android.soda.ui;

import static com.dg.soda.data.accessor.manager.TaskManagerTest.saveTask;
import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.style.ClickableSpan;
import android.view.ActionMode;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.dg.android.soda.R;
import com.dg.android.soda.SodaApplication;
import com.dg.android.soda.provider.SodaProvider;
import com.dg.android.soda.ui.fragment.DrillDownTaskListFragment;
import com.dg.android.soda.ui.fragment.TabbedDashboardFragment;
import com.dg.android.soda.ui.fragment.TabbedSelectionCriteriaFragment;
import com.dg.android.soda.ui.fragment.dialog.AboutDialogFragment;
import com.dg.android.soda.ui.fragment.dialog.ParentPickerDialogFragment;
import com.dg.android.soda.ui.fragment.dialog.QuickFilterBoardListPickerDialogFragment;
import com.dg.android.soda.ui.phone.TaskDetailActivity;
import com.dg.android.soda.ui.view.ContentLayout;
import com.dg.soda.commons.constant.GlobalEnum;
import com.dg.soda.data.accessor.dao.BoardDao;
import com.dg.soda.data.accessor.manager.BoardManager;
import com.dg.soda.data.accessor.manager.TaskManager;
import com.dg.soda.data.accessor.manager.WeakEntityManager;
import com.dg.soda.data.accessor.provider.FreshDatabase;
import com.dg.soda.data.accessor.util.PrefKeys;
import com.dg.soda.data.accessor.util.PrefsHelper;
import com.dg.soda.entity.board.BoardListCriteria;
import com.dg.soda.entity.task.Folder;
import com.dg.soda.event.BusProvider;
import com.dg.soda.event.OnBottomNavigationBarOptionsChanged;
import com.dg.soda.model.enums.BoardEnum;
import com.dg.soda.model.enums.TaskType;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The main screen's jobs, each from the launcher activity: start and back, the drawer's boards and lists,
 * the month calendar, search, quick-add, completing and starring from a list, drag, drill-down, quick filters and
 * multi-select.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest
{
	@Rule
	public final FreshDatabase freshDatabase = new FreshDatabase();

	/**
	 * Shared by the database helpers below, which query the provider through this resolver rather
	 * than through the activity.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = context.getContentResolver();
	private ActivityController<MainActivity> controller;

	/**
	 * Both settings are static, so they would otherwise carry over from one test to the next
	 * within the same run; resetting them here keeps the tests independent of their order.
	 */
	@Before
	public void runBackgroundWorkInline()
	{
		// the lists' loaders and the calendar's counter then finish before the main looper is idled
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// a parent that an editor of an earlier test went up to would be opened at the start
		SodaApplication.parentId = 0;
	}

	@After
	public void destroyActivity()
	{
		// unregisters the activity and its fragments from the bus singleton, which outlives the test
		if (controller != null)
			controller.pause().stop().destroy();
	}

	// upgrade and back
	@Test
	public void upgradeShowsTheChangelogAndBackOpensTheDashboardThenExitsOnASecondPress()
	{
		// A stored version of 100 makes this start count as an upgrade, which is expected to show
		// the AboutDialogFragment changelog and overwrite the stored version.
		PrefsHelper.getVersion(context).edit().putInt(PrefKeys.app_version.name(), 100).commit();
		// With both options on, back first returns to the dashboard, and leaving then takes two
		// presses: the first shows a toast, the second finishes.
		PrefsHelper.getSettings(context).edit()
				.putBoolean(context.getString(R.string.key_pref_back_to_dashboard), true)
				.putBoolean(context.getString(R.string.key_pref_double_back_to_exit), true).commit();
		MainActivity activity = start();
		assertTrue(activity.getFragmentManager().getFragments().stream().anyMatch(f -> f instanceof AboutDialogFragment));
		// The stored value must have been rewritten by the start; the default of 0 makes a missing
		// key fail instead of passing.
		assertEquals(187, PrefsHelper.getVersion(context).getInt(PrefKeys.app_version.name(), 0));

		// The content is closed first, so the first back press is expected to reopen it and not
		// count towards exiting.
		ContentLayout content = activity.findViewById(R.id.content);
		content.close();

		activity.onBackPressed();
		idle();
		assertTrue(content.isOpen());
		// The second press only warns with the toast; the activity finishes on the third.
		activity.onBackPressed();
		assertEquals(activity.getString(R.string.msg_press_again_to_exit), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void tappingABoardListShowsItsBoardTabsAndKeepsTheChoice()
	{
		MainActivity activity = start();
		ExpandableListView boards = activity.findViewById(android.R.id.list);
		// tapList returns a flat position; converting it to a packed position yields the group and
		// child indexes, from which the adapter gives the list's id and its board's id.
		long packed = boards.getExpandableListPosition(tapList(boards, activity.getString(R.string.Inbox)));
		int group = ExpandableListView.getPackedPositionGroup(packed);
		long inboxId = boards.getExpandableListAdapter().getChildId(group, ExpandableListView.getPackedPositionChild(packed));

		TabbedSelectionCriteriaFragment tabs = tabs(activity);
		ViewPager pager = tabs.getView().findViewById(R.id.pager);
		// The number of tabs must equal the board's visible lists, counted straight from the
		// provider with the same group id.
		assertEquals(count(SodaProvider.getBoardListUri(), "visible = 1 AND board_id = " + boards.getExpandableListAdapter().getGroupId(group)),
				pager.getAdapter().getCount());
		assertEquals(activity.getString(R.string.Inbox), pager.getAdapter().getPageTitle(pager.getCurrentItem()).toString());
		// MainActivity writes the choice on a thread of its own
		SystemClock.sleep(500);
		// value() reads the first row with selected = 1, so this checks that the Inbox row is the
		// one marked.
		assertEquals(inboxId, value(SodaProvider.getBoardListUri(), "_id", "selected = 1"));

		// another list of the same board only moves the tab
		tapList(boards, activity.getString(R.string.Hotlist));
		// An identity check: the same fragment instance is still in place, so a list of the same
		// board moves the pager without rebuilding the tabs.
		assertTrue(tabs == tabs(activity));
		assertEquals(activity.getString(R.string.Hotlist), pager.getAdapter().getPageTitle(pager.getCurrentItem()).toString());
	}

	// drawer toolbar
	@Test
	public void drawerToolbarTogglesCollapsingAndTheDashboardLayout()
	{
		MainActivity activity = start();
		// These two buttons are pressed only so that their handlers run; nothing about them is
		// asserted.
		activity.findViewById(R.id.action_menu_where_am_i).performClick();
		activity.findViewById(R.id.action_menu_collapse).performClick();
		idle();

		activity.findViewById(R.id.action_menu_toggle_collapse).performClick();
		// The default of true means the assertion passes only if the toggle actually wrote false.
		assertFalse(PrefsHelper.getNavigation(context).getBoolean(PrefKeys.is_mutual_collapsing.name(), true));

		activity.findViewById(R.id.action_menu_toggle_dashboard_layout).performClick();
		idle();
		// The default of null makes a missing key fail; the tabbed value must also put a
		// TabbedDashboardFragment in the menu slot.
		assertEquals("Tabbed", PrefsHelper.getNavigation(context).getString(PrefKeys.dashboard_type.name(), null));
		assertTrue(activity.getFragmentManager().findFragmentByTag(MainActivity.FRAG_MENU) instanceof TabbedDashboardFragment);
	}

	@Test
	public void tappingTodayInTheMonthCalendarListsTasksDueToday()
	{
		long dueToday = saveTask("Dentist", t -> t.setDueDate(System.currentTimeMillis()));
		saveTask("Someday", null);
		// the Calendar board is hidden until the dashboard setup shows it
		long calendar = BoardDao.getBoardId(context, "com.dg.soda", "Calendar");
		BoardManager.toggleVisibility(context, SodaProvider.getBoardUri(), calendar, true);
		MainActivity activity = start();
		ExpandableListView boards = activity.findViewById(android.R.id.list);
		// The Calendar board is found by its id rather than by its position among the groups, then
		// expanded so that its month view is built.
		for (int g = 0; g < boards.getExpandableListAdapter().getGroupCount(); g++)
			if (boards.getExpandableListAdapter().getGroupId(g) == calendar)
				boards.expandGroup(g);
		idle();

		// day cells are tagged yyyyMMdd
		View day = activity.findViewById(R.id.calendar).findViewWithTag(Integer.valueOf(DateFormat.format("yyyyMMdd", new GregorianCalendar()).toString()));
		// The indicator's private count is read by reflection; it is one because only the first
		// task is due today and the second has no due date.
		assertEquals(1, (int) ReflectionHelpers.getField(day.findViewById(R.id.indicator), "mCount"));
		day.findViewById(android.R.id.text1).performClick();
		idle();
		assertEquals(singletonList(dueToday), visibleTaskIds(activity));
		// The calendar selection lives in its own preferences, which a day tap fills and tapping
		// any other list clears.
		assertFalse(PrefsHelper.getNavCalendar(context).getAll().isEmpty());

		// any other list drops the calendar selection
		tapList(boards, activity.getString(R.string.Inbox));
		assertTrue(PrefsHelper.getNavCalendar(context).getAll().isEmpty());
	}

	@Test
	public void quickAddBarMakesTasksOpensTheEditorChoosesTheTemplateAndCloses()
	{
		MainActivity activity = start();
		EditText title = activity.findViewById(R.id.quick_add_title);
		// A done action with an empty title must add nothing; count(null) counts every task row.
		title.onEditorAction(EditorInfo.IME_ACTION_DONE);
		idle();
		assertEquals(0, count(null));

		title.setText("Buy milk");
		title.onEditorAction(EditorInfo.IME_ACTION_DONE);
		idle();
		assertEquals(1, count(null));
		// After a successful add the field is cleared so that the next title starts empty.
		assertEquals("", title.getText().toString());
		assertTrue(MainActivityStartTest.showsText(currentList(activity), "Buy milk"));

		title.setText("Call Bob");
		activity.findViewById(R.id.btn_goto_task_detail).performClick();
		// getNextStartedActivity hands back the intent the editor button started; the typed title
		// travels in the "task_title" extra.
		Intent editor = shadowOf(activity).getNextStartedActivity();
		assertEquals(TaskDetailActivity.class.getName(), editor.getComponent().getClassName());
		assertEquals("Call Bob", editor.getStringExtra("task_title"));

		activity.findViewById(R.id.action_choose_template).performClick();
		// The first item of the template popup is chosen; its menu item id is then expected to be
		// stored as the template id, with -1 as the default so that a missing key fails.
		MenuItem template = ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(0);
		ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(template.getItemId(), 0);
		assertEquals(template.getItemId(), PrefsHelper.getNavigation(context).getLong(PrefKeys.quick_add_template_id.name(), -1));

		activity.findViewById(R.id.close_quick_add_bar).performClick();
		// Idling for a second lets work posted with a delay run before the bar's visibility is
		// read.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(View.GONE, activity.findViewById(R.id.quick_add_bar).getVisibility());
		assertFalse(PrefsHelper.getNavigation(context).getBoolean(PrefKeys.is_quick_add_bar_visible.name(), true));
	}

	@Test
	public void tickingCompletesRepeatingTasksAndProjectsAfterAskingAndUntickingReopens()
	{
		// Built from fields without a time zone, so this is local noon on a day well in the
		// future.
		long due = new GregorianCalendar(2030, 0, 7, 12, 0).getTimeInMillis();
		// Completing a weekly repeating task is expected to stamp this row as completed and leave
		// a new open row with the same title due exactly seven days later, that is due plus
		// 604800000 ms.
		long weekly = saveTask("Water plants", t -> { t.setDueDate(due); t.setRepeatPattern("FREQ=WEEKLY"); });
		long project = saveTask("Move house", t -> t.setType(TaskType.Project.value()));
		long child = saveTask("Pack books", t -> t.setParentId(project));
		MainActivity activity = start();

		rowCheckBox(activity, weekly, R.id.completed).performClick();
		idle();
		assertTrue(longColumn(weekly, "completed") > 0);
		assertEquals(due + TimeUnit.DAYS.toMillis(7), value(SodaProvider.getTaskUri(), "due_date", "title = 'Water plants' AND completed = 0"));

		// Unticking sets completed back to zero on the same row.
		rowCheckBox(activity, weekly, R.id.completed).performClick();
		idle();
		assertEquals(0, longColumn(weekly, "completed"));

		// open children force the confirmation; cancel keeps the project open
		rowCheckBox(activity, project, R.id.completed).performClick();
		idle();
		// Cancelling the confirmation must leave the project open and put its checkbox back to
		// unchecked.
		dialogButton(activity.getFragmentManager(), "TAG_CONFIRM_DIALOG", DialogInterface.BUTTON_NEGATIVE);
		assertEquals(0, longColumn(project, "completed"));
		assertFalse(rowCheckBox(activity, project, R.id.completed).isChecked());
		rowCheckBox(activity, project, R.id.completed).performClick();
		idle();
		// The dialog is fetched again on the second tick so that its message can be checked before
		// it is confirmed.
		AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("TAG_CONFIRM_DIALOG")).getDialog();
		assertEquals(activity.getString(R.string.msg_confirm_complete_on_cascade), shadowOf(dialog).getMessage().toString());
		dialogButton(activity.getFragmentManager(), "TAG_CONFIRM_DIALOG", DialogInterface.BUTTON_POSITIVE);
		// Confirming completes the open child along with the project.
		assertTrue(longColumn(child, "completed") > 0);
	}

	@Test
	public void tappingTheStarStarsAndUnstars()
	{
		long id = saveTask("Call Bob", null);
		MainActivity activity = start();

		rowCheckBox(activity, id, R.id.starred).performClick();
		idle();
		// The star is stored as 1 when set and 0 when cleared.
		assertEquals(1, longColumn(id, "starred"));
		rowCheckBox(activity, id, R.id.starred).performClick();
		idle();
		assertEquals(0, longColumn(id, "starred"));

		// a completed task's star can't be changed
		rowCheckBox(activity, id, R.id.completed).performClick();
		idle();
		// Once the task is completed, its star checkbox is disabled.
		assertFalse(rowCheckBox(activity, id, R.id.starred).isEnabled());
	}

	@Test
	public void draggingARowBelowAChildNestsItAndSearchingFiltersAndStopsDrag()
	{
		long project = saveTask("Move house", t -> t.setType(TaskType.Project.value()));
		long child = saveTask("Pack books", t -> t.setParentId(project));
		long task = saveTask("Call movers", null);
		MainActivity activity = start();
		// a new task goes on top
		assertEquals(asList(task, project, child), visibleTaskIds(activity));

		// Row 0 is dropped onto the lower edge of the child's row, so the task ends up last, is
		// nested under the project at the child's indentation and gets a position greater than the
		// child's.
		drag(currentList(activity), 0, 2);
		assertEquals(asList(project, child, task), visibleTaskIds(activity));
		assertTrue(longColumn(task, "position") > longColumn(child, "position"));
		assertEquals(project, longColumn(task, "parent_id"));
		assertEquals(longColumn(child, "indentation"), longColumn(task, "indentation"));

		// search filters the list, and drag is off while it does
		search(activity, "movers");
		assertEquals(singletonList(task), visibleTaskIds(activity));
		// While a search query is set, the list refuses to drag.
		assertFalse(currentList(activity).isDragEnabled());
	}

	@Test
	public void tappingAChecklistDrillsInWhereQuickAddBreadcrumbAndBackWork()
	{
		long house = saveTask("Move house", t -> t.setType(TaskType.Project.value()));
		long kitchen = saveTask("Kitchen", t -> { t.setType(TaskType.Checklist.value()); t.setParentId(house); });
		saveTask("Pack plates", t -> t.setParentId(kitchen));
		MainActivity activity = start();
		ListView top = currentList(activity);
		// positionOf gives an adapter position, while getChildAt counts from the first visible
		// row, hence the subtraction.
		int row = positionOf(top, kitchen);
		top.performItemClick(top.getChildAt(row - top.getFirstVisiblePosition()), row, kitchen);
		idle();
		// Drilling in replaces the fragment tagged "FRAG_TAB" with a DrillDownTaskListFragment and
		// shows its container.
		assertTrue(activity.getFragmentManager().findFragmentByTag("FRAG_TAB") instanceof DrillDownTaskListFragment);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.drilldown_container).getVisibility());
		// a level covers what lies beneath it and takes its touches
		View level = activity.getFragmentManager().findFragmentByTag("FRAG_TAB").getView();
		assertTrue(level.isClickable());
		assertEquals(PixelFormat.OPAQUE, level.getBackground().getOpacity());

		EditText title = activity.findViewById(R.id.quick_add_title);
		title.setText("Pack pans");
		title.onEditorAction(EditorInfo.IME_ACTION_DONE);
		idle();
		// Quick-add inside a drill-down makes the new task a child of the parent that was drilled
		// into.
		assertEquals(1, count("title = 'Pack pans' AND parent_id = " + kitchen));

		TextView breadcrumb = activity.getFragmentManager().findFragmentByTag("FRAG_TAB").getView().findViewById(R.id.breadcrumb);
		assertTrue(breadcrumb.getText().toString().contains("Move house"));
		Spanned text = (Spanned) breadcrumb.getText();
		// The first clickable span of the breadcrumb is expected to stand for the project; after
		// the confirmation it opens the editor on the project's id, passed as "item_id".
		text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(breadcrumb);
		idle();
		dialogButton(activity.getFragmentManager(), "TAG_CONFIRM_DIALOG", DialogInterface.BUTTON_POSITIVE);
		Intent editor = shadowOf(activity).getNextStartedActivity();
		assertEquals(TaskDetailActivity.class.getName(), editor.getComponent().getClassName());
		assertEquals(house, editor.getLongExtra("item_id", 0));

		// Back leaves the drill-down: the tabs return under the same tag and the container is
		// hidden again.
		activity.onBackPressed();
		idle();
		assertTrue(activity.getFragmentManager().findFragmentByTag("FRAG_TAB") instanceof TabbedSelectionCriteriaFragment);
		assertEquals(View.GONE, activity.findViewById(R.id.drilldown_container).getVisibility());

		// a drill-down whose parent went away goes back by itself
		activity.onTaskSelected(kitchen, TaskType.Checklist.value());
		idle();
		TaskManager.delete(context, SodaProvider.getTaskUri(), new long[] {kitchen});
		controller.pause().resume();
		idle();
		assertTrue(activity.getFragmentManager().findFragmentByTag("FRAG_TAB") instanceof TabbedSelectionCriteriaFragment);
	}

	@Test
	public void quickFiltersHideCompletedProjectsSubtasksAndKeepOnlyAFolderList()
	{
		// A "Work" list is created under the folder board; its id then files the first task and
		// later picks it in the quick filter.
		BoardListCriteria work = BoardManager.newBoardListInstance(context, "com.dg.soda", BoardDao.getBoardId(context, SodaProvider.getBoardUri(), "folder"));
		work.setTitle("Work");
		BoardManager.save(context, "com.dg.soda", work, new BoardListCriteria());
		long filed = saveTask("Send the report", t -> t.setFolderList(
				WeakEntityManager.findByIds(context, Folder.class, "com.dg.soda", singletonList(work.getId()), true)));
		long done = saveTask("Done already", t -> t.setCompleted(System.currentTimeMillis()));
		long project = saveTask("Move house", t -> t.setType(TaskType.Project.value()));
		saveTask("Pack books", t -> t.setParentId(project));
		long open = saveTask("Still open", null);
		MainActivity activity = start();

		activity.findViewById(R.id.btn_filter_completed).performClick();
		// The HIDE filter's code doubles as the popup's menu item id.
		ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(GlobalEnum.CompletedTaskFilterEnum.HIDE.code(), 0);
		idle();
		assertFalse(visibleTaskIds(activity).contains(done));
		activity.findViewById(R.id.btn_filter_projects).performClick();
		idle();
		assertFalse(visibleTaskIds(activity).contains(project));
		activity.findViewById(R.id.btn_filter_subtasks).performClick();
		idle();
		// With completed tasks, projects and subtasks hidden, the two plain open tasks remain,
		// newest first.
		assertEquals(asList(open, filed), visibleTaskIds(activity));

		activity.findViewById(R.id.btn_filter).performClick();
		// The Folder board's code is the menu item id that opens the list picker.
		ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(BoardEnum.BoardName.Folder.code, 0);
		idle();
		DialogFragment picker = (DialogFragment) activity.getFragmentManager().getFragments().stream()
				.filter(f -> f instanceof QuickFilterBoardListPickerDialogFragment).findFirst().get();
		ListView lists = picker.getDialog().findViewById(android.R.id.list);
		// Checking the Work list and pressing done narrows the list to the filed task; drag is
		// then off, as it is during a search.
		lists.setItemChecked(positionOf(lists, work.getId()), true);
		picker.getDialog().findViewById(R.id.done).performClick();
		idle();
		assertEquals(singletonList(filed), visibleTaskIds(activity));
		assertFalse(currentList(activity).isDragEnabled());

		// the settings hide a bar button
		PrefsHelper.getSettings(context).edit().putBoolean(context.getString(R.string.key_pref_tasklist_ab_hide_completed), false).commit();
		// The assertion runs straight after the post, without idling the looper.
		BusProvider.getInstance().post(new OnBottomNavigationBarOptionsChanged());
		assertEquals(View.GONE, activity.findViewById(R.id.btn_filter_completed_container).getVisibility());
	}

	@Test
	public void multiSelectClonesSetsParentIndentsPinsShortcutSelectsAndDeletes()
	{
		long project = saveTask("Move house", t -> t.setType(TaskType.Project.value()));
		long task = saveTask("Pack books", null);
		MainActivity activity = start();
		ListView list = currentList(activity);

		select(activity, task);
		clickAction(activity, R.id.action_clone);
		// The clone confirmation lives in the tabs' child fragment manager under the
		// "TaskListFragment" tag.
		dialogButton(tabs(activity).getChildFragmentManager(), "TaskListFragment", DialogInterface.BUTTON_POSITIVE);
		assertEquals(2, count("title = 'Pack books'"));

		select(activity, task);
		// Clone-and-edit also confirms first, then clones and opens the editor, making a third row
		// with the same title.
		clickAction(activity, R.id.action_clone_edit);
		dialogButton(tabs(activity).getChildFragmentManager(), "TaskListFragment", DialogInterface.BUTTON_POSITIVE);
		assertEquals(TaskDetailActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals(3, count("title = 'Pack books'"));

		select(activity, task);
		clickAction(activity, R.id.action_set_parent);
		// The parent picker's tag is the list fragment's tag joined to the picker's own tag; its
		// rows are read only after the following idle lets them load.
		ListView parents = ((DialogFragment) tabs(activity).getChildFragmentManager().findFragmentByTag("TaskListFragment-" + ParentPickerDialogFragment.TAG))
				.getDialog().findViewById(android.R.id.list);
		idle();
		int row = positionOf(parents, project);
		parents.performItemClick(parents.getChildAt(row), row, project);
		idle();
		assertEquals(project, longColumn(task, "parent_id"));
		// the picker is gone: the main list's stars show and toggle again
		assertTrue(rowCheckBox(activity, task, R.id.starred).isClickable());

		select(activity, task);
		clickAction(activity, R.id.action_unindent);
		assertEquals(0, longColumn(task, "parent_id"));
		// After unindenting, the row just above the task is read, because indenting is expected to
		// make that row its parent.
		long above = visibleTaskIds(activity).get(positionOf(currentList(activity), task) - 1);
		select(activity, task);
		clickAction(activity, R.id.action_indent);
		assertEquals(above, longColumn(task, "parent_id"));

		select(activity, task);
		clickAction(activity, R.id.action_create_shortcut);
		// Pinning creates a shortcut whose short label is the task's title.
		assertEquals("Pack books", context.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0).getShortLabel().toString());

		select(activity, task);
		clickAction(activity, R.id.action_invert_selection);
		// Inverting a selection of one row checks all the others, so the checked count is one less
		// than the tasks in the table.
		assertEquals(count(null) - 1, list.getCheckedItemCount());
		clickAction(activity, R.id.action_select_all);
		assertEquals(count(null), list.getCheckedItemCount());
		ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
		// With several rows selected, clone-and-edit is hidden from the action mode's menu.
		assertFalse(mode.getMenu().findItem(R.id.action_clone_edit).isVisible());
		clickAction(activity, R.id.action_delete);
		dialogButton(tabs(activity).getChildFragmentManager(), "TAG_CONFIRM_DIALOG", DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, count(null));
	}

	private MainActivity start()
	{
		// setup() takes the activity through create, start and resume; the controller is kept so
		// that the @After step can destroy it.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		return controller.get();
	}

	private static void idle()
	{
		// a delivered load can restart another one
		for (int i = 0; i < 3; i++)
			ShadowLooper.idleMainLooper();
	}

	private int count(String selection)
	{
		// A null selection counts every task.
		return count(SodaProvider.getTaskUri(), selection);
	}

	private int count(Uri uri, String selection)
	{
		// A null projection returns all columns; the cursor is closed before the count is
		// returned.
		Cursor c = resolver.query(uri, null, selection, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	private long longColumn(long taskId, String column)
	{
		return value(SodaProvider.getTaskUri(), column, "_id = " + taskId);
	}

	private long value(Uri uri, String column, String selection)
	{
		Cursor c = resolver.query(uri, null, selection, null, null);
		// Fails the test when no row matches; when several match, only the first is read.
		assertTrue(c.moveToFirst());
		long value = c.getLong(c.getColumnIndexOrThrow(column));
		c.close();
		return value;
	}

	/** Expands the boards until a list with this title shows, taps it and returns its flat position. */
	private static int tapList(ExpandableListView boards, String title)
	{
		for (int g = 0; g < boards.getExpandableListAdapter().getGroupCount(); g++)
		{
			boards.expandGroup(g);
			idle();
			for (int i = 0; i < boards.getChildCount(); i++)
			{
				// The child index i is offset by the first visible position to get the flat
				// adapter position, and only child rows, which are lists rather than boards, can
				// match.
				int flat = boards.getFirstVisiblePosition() + i;
				if (ExpandableListView.getPackedPositionType(boards.getExpandableListPosition(flat)) == ExpandableListView.PACKED_POSITION_TYPE_CHILD
						&& MainActivityStartTest.showsText(boards.getChildAt(i), title))
				{
					boards.performItemClick(boards.getChildAt(i), flat, boards.getItemIdAtPosition(flat));
					idle();
					return flat;
				}
			}
		}
		// Reached when no list with this title shows after every group has been expanded.
		throw new AssertionError("no list " + title);
	}

	private static void search(MainActivity activity, String text)
	{
		((SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.action_search).getActionView()).setQuery(text, false);
		idle();
	}

	/** Drags a row by its middle onto the lower edge of the target row and lets go. */
	private static void drag(DragSortListView list, int from, int to)
	{
		// The drag grabs the row at x 10 and half its height; the assertion fails the test if the
		// list refuses to start it.
		assertTrue(list.startDrag(from, 10, list.getChildAt(from).getHeight() / 2));
		long now = SystemClock.uptimeMillis();
		// Two pixels above the target's bottom, so the drop lands on the lower edge of that row.
		int y = list.getChildAt(to).getBottom() - 2;
		list.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, y, 0));
		list.onTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 10, y, 0));
		idle();
	}

	/** Long-presses a row, first closing a contextual bar left open by an earlier action, as its done button does. */
	private static void select(MainActivity activity, long taskId)
	{
		ListView list = currentList(activity);
		ActionMode open = ReflectionHelpers.getField(list, "mChoiceActionMode");
		if (open != null)
			open.finish();
		int row = positionOf(list, taskId);
		// The long-click listener is called directly, with the view found relative to the first
		// visible row and the task id as the row id.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row - list.getFirstVisiblePosition()), row, taskId);
		idle();
	}

	/** As the contextual bar's button does: the list's action mode hands the item to its callback. */
	private static void clickAction(MainActivity activity, int id)
	{
		ListView list = currentList(activity);
		ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
		// Both the mode and its callback are private ListView fields; the mode's menu must already
		// hold the item, so a row has to be selected first.
		ActionMode.Callback callback = ReflectionHelpers.getField(list, "mMultiChoiceModeCallback");
		callback.onActionItemClicked(mode, mode.getMenu().findItem(id));
		idle();
	}

	private static void dialogButton(FragmentManager fragments, String tag, int which)
	{
		((AlertDialog) ((DialogFragment) fragments.findFragmentByTag(tag)).getDialog()).getButton(which).performClick();
		idle();
	}

	private static TabbedSelectionCriteriaFragment tabs(MainActivity activity)
	{
		return (TabbedSelectionCriteriaFragment) activity.getFragmentManager().findFragmentByTag("FRAG_TAB");
	}

	private static DragSortListView currentList(MainActivity activity)
	{
		// The list of the tab currently shown, cast so that the drag helpers can use it.
		return (DragSortListView) tabs(activity).getCurrentTaskListFragment().getListView();
	}

	private static List<Long> visibleTaskIds(MainActivity activity)
	{
		ListView list = currentList(activity);
		List<Long> ids = new ArrayList<>();
		// Ids are collected in adapter order, including rows that are off screen.
		for (int i = 0; i < list.getCount(); i++)
			ids.add(list.getItemIdAtPosition(i));
		return ids;
	}

	private static int positionOf(ListView list, long id)
	{
		// Returns the first position whose row id matches.
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemIdAtPosition(i) == id)
				return i;
		throw new AssertionError("no row " + id);
	}

	private static CheckBox rowCheckBox(MainActivity activity, long taskId, int viewId)
	{
		ListView list = currentList(activity);
		// getChildAt only covers rows on screen, so the adapter position is offset by the first
		// visible one.
		return list.getChildAt(positionOf(list, taskId) - list.getFirstVisiblePosition()).findViewById(viewId);
	}
}
