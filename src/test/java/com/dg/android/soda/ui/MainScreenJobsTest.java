package com.dg.android.soda.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.TextView;

import com.dg.android.soda.R;
import com.dg.android.soda.provider.SodaProvider;
import com.dg.android.soda.service.StartupService;
import com.dg.android.soda.ui.fragment.DrillDownTaskListFragment;
import com.dg.android.soda.ui.fragment.ExpandableDashboardFragment;
import com.dg.android.soda.ui.fragment.TabbedDashboardFragment;
import com.dg.android.soda.ui.fragment.TabbedSelectionCriteriaFragment;
import com.dg.android.soda.ui.phone.TaskDetailActivity;
import com.dg.soda.data.accessor.manager.TaskManager;
import com.dg.soda.data.accessor.provider.FreshDatabase;
import com.dg.soda.data.accessor.util.PrefKeys;
import com.dg.soda.data.accessor.util.PrefsHelper;
import com.dg.soda.entity.task.Task;
import com.dg.soda.commons.constant.GlobalEnum;
import com.dg.soda.model.enums.TaskType;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * The main screen's jobs, each from the launcher activity: start, the drawer's boards and lists, the month calendar,
 * search, quick-add, completing and starring from a list, drag, drill-down, quick filters and multi-select.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest
{
	@Rule
	public final FreshDatabase freshDatabase = new FreshDatabase();

	private final Context context = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = context.getContentResolver();
	private ActivityController<MainActivity> controller;

	@After
	public void destroyActivity()
	{
		// unregisters the activity and its fragments from the bus singleton, which outlives the test
		if (controller != null)
			controller.pause().stop().destroy();
	}

	// J01
	@Test
	public void firstStartShowsDashboardAndPreparesTheApp() throws Exception
	{
		MainActivity activity = start();

		NotificationManager nm = context.getSystemService(NotificationManager.class);
		assertEquals(5, nm.getNotificationChannels().size());
		assertEquals(TimeZone.getDefault().getID(), PrefsHelper.getTimeZone(context).getString(PrefKeys.timezone_id.name(), null));
		assertTrue(activity.getFragmentManager().findFragmentByTag(MainActivity.FRAG_MENU) instanceof ExpandableDashboardFragment);
		assertTrue(showsText(activity.findViewById(R.id.dashboardFragment), activity.getString(R.string.Inbox)));
		assertEquals(4, shadowOf(activity).getLastRequestedPermission().requestCode);

		// StartupService comes after the application's 6 s delay
		Intent service = null;
		while (service == null && System.currentTimeMillis() < startMillis + 9000)
		{
			Thread.sleep(100);
			service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		}
		assertNotNull(service);
		assertEquals(StartupService.class.getName(), service.getComponent().getClassName());
	}

	// J01 guard
	@Test
	public void backOpensTheDashboardThenExitsOnlyOnASecondPress()
	{
		PrefsHelper.getSettings(context).edit()
				.putBoolean(context.getString(R.string.key_pref_back_to_dashboard), true)
				.putBoolean(context.getString(R.string.key_pref_double_back_to_exit), true).commit();
		MainActivity activity = start();
		com.dg.android.soda.ui.view.ContentLayout content = activity.findViewById(R.id.content);
		content.close();

		activity.onBackPressed();
		idle();
		assertTrue(content.isOpen());
		assertFalse(activity.isFinishing());

		activity.onBackPressed();
		assertEquals(activity.getString(R.string.msg_press_again_to_exit), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	// J02
	@Test
	public void tappingABoardListShowsItsBoardTabsAndKeepsTheChoice() throws Exception
	{
		MainActivity activity = start();
		ExpandableListView boards = activity.findViewById(android.R.id.list);
		int inbox = flatPositionOf(boards, activity.getString(R.string.Inbox));
		boards.performItemClick(boards.getChildAt(inbox - boards.getFirstVisiblePosition()), inbox, boards.getItemIdAtPosition(inbox));
		idle();

		TabbedSelectionCriteriaFragment tabs = tabs(activity);
		long packed = boards.getExpandableListPosition(inbox);
		long boardId = boards.getExpandableListAdapter().getGroupId(ExpandableListView.getPackedPositionGroup(packed));
		long inboxId = boards.getExpandableListAdapter().getChildId(ExpandableListView.getPackedPositionGroup(packed), ExpandableListView.getPackedPositionChild(packed));
		androidx.viewpager.widget.ViewPager pager = tabs.getView().findViewById(R.id.pager);
		Cursor lists = resolver.query(SodaProvider.getBoardListUri(), null, "visible = 1 AND board_id = ?", new String[] {Long.toString(boardId)}, null);
		assertEquals(lists.getCount(), pager.getAdapter().getCount());
		lists.close();
		assertEquals(activity.getString(R.string.Inbox), pager.getAdapter().getPageTitle(pager.getCurrentItem()).toString());
		assertEquals(inboxId, waitForSelectedList());

		// another list of the same board only moves the tab
		int hotlist = flatPositionOf(boards, activity.getString(R.string.Hotlist));
		boards.performItemClick(boards.getChildAt(hotlist - boards.getFirstVisiblePosition()), hotlist, boards.getItemIdAtPosition(hotlist));
		idle();
		assertTrue(tabs == tabs(activity));
		assertEquals(activity.getString(R.string.Hotlist), pager.getAdapter().getPageTitle(pager.getCurrentItem()).toString());
	}

	// J02 drawer toolbar
	@Test
	public void drawerToolbarTogglesCollapsingAndDashboardLayout()
	{
		MainActivity activity = start();
		activity.findViewById(R.id.action_menu_where_am_i).performClick();
		activity.findViewById(R.id.action_menu_collapse).performClick();
		idle();

		activity.findViewById(R.id.action_menu_toggle_collapse).performClick();
		assertFalse(PrefsHelper.getNavigation(context).getBoolean(PrefKeys.is_mutual_collapsing.name(), true));

		activity.findViewById(R.id.action_menu_toggle_dashboard_layout).performClick();
		idle();
		assertEquals("Tabbed", PrefsHelper.getNavigation(context).getString(PrefKeys.dashboard_type.name(), null));
		assertTrue(activity.getFragmentManager().findFragmentByTag(MainActivity.FRAG_MENU) instanceof TabbedDashboardFragment);
		activity.findViewById(R.id.action_menu_toggle_dashboard_layout).performClick();
		idle();
		assertTrue(activity.getFragmentManager().findFragmentByTag(MainActivity.FRAG_MENU) instanceof ExpandableDashboardFragment);
	}

	// J02 tabbed dashboard
	@Test
	public void tappingAListOnTheTabbedDashboardShowsIt()
	{
		PrefsHelper.getNavigation(context).edit().putString(PrefKeys.dashboard_type.name(), "Tabbed").commit();
		MainActivity activity = start();
		Fragment dashboard = activity.getFragmentManager().findFragmentByTag(MainActivity.FRAG_MENU);
		assertTrue(dashboard instanceof TabbedDashboardFragment);

		ListView lists = null;
		for (Fragment f : activity.getFragmentManager().getFragments())
			if (f instanceof com.dg.android.soda.ui.fragment.SelectionCriteriaListFragment && f.isVisible() && showsText(f.getView(), activity.getString(R.string.Inbox)))
				lists = ((com.dg.android.soda.ui.fragment.SelectionCriteriaListFragment) f).getListView();
		int inbox = -1;
		for (int i = 0; i < lists.getChildCount(); i++)
			if (showsText(lists.getChildAt(i), activity.getString(R.string.Inbox)))
				inbox = lists.getFirstVisiblePosition() + i;
		lists.performItemClick(lists.getChildAt(inbox - lists.getFirstVisiblePosition()), inbox, lists.getItemIdAtPosition(inbox));
		idle();

		androidx.viewpager.widget.ViewPager pager = tabs(activity).getView().findViewById(R.id.pager);
		assertEquals(activity.getString(R.string.Inbox), pager.getAdapter().getPageTitle(pager.getCurrentItem()).toString());
	}

	// J03
	@Test
	public void tappingTodayInTheMonthCalendarListsTasksDueToday()
	{
		long today = System.currentTimeMillis();
		long dueToday = saveTask("Dentist", t -> t.setDueDate(today));
		saveTask("Someday", null);
		// the Calendar board is hidden until the dashboard setup shows it
		com.dg.soda.data.accessor.manager.BoardManager.toggleVisibility(context, SodaProvider.getBoardUri(),
				com.dg.soda.data.accessor.dao.BoardDao.getBoardId(context, "com.dg.soda", "Calendar"), true);
		MainActivity activity = start();
		ExpandableListView boards = activity.findViewById(android.R.id.list);
		int calendarGroup = groupPositionOf(boards, activity.getString(R.string.Calendar));
		boards.expandGroup(calendarGroup);
		idle();

		View cell = findDayCell(activity.findViewById(R.id.calendar), new java.util.GregorianCalendar());
		assertNotNull(cell);
		View indicator = ((View) cell.getParent()).findViewById(R.id.indicator);
		assertEquals(1, (int) org.robolectric.util.ReflectionHelpers.getField(indicator, "mCount"));
		cell.performClick();
		idle();

		assertEquals(java.util.Collections.singletonList(dueToday), visibleTaskIds(activity));
		assertFalse(PrefsHelper.getNavCalendar(context).getAll().isEmpty());

		// any other list drops the calendar selection
		int inbox = flatPositionOf(boards, activity.getString(R.string.Inbox));
		boards.performItemClick(boards.getChildAt(inbox - boards.getFirstVisiblePosition()), inbox, boards.getItemIdAtPosition(inbox));
		idle();
		assertTrue(PrefsHelper.getNavCalendar(context).getAll().isEmpty());
	}

	// J04
	@Test
	public void searchFiltersTheVisibleList()
	{
		long milk = saveTask("Buy milk", null);
		saveTask("Call Bob", null);
		MainActivity activity = start();

		SearchView search = (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.action_search).getActionView();
		search.setQuery("milk", false);
		idle();

		assertEquals(java.util.Collections.singletonList(milk), visibleTaskIds(activity));
		assertFalse(currentList(activity).isDragEnabled());
	}

	// J05
	@Test
	public void quickAddMakesATaskFromTheTitleAndIgnoresAnEmptyOne()
	{
		MainActivity activity = start();
		EditText title = activity.findViewById(R.id.quick_add_title);
		title.onEditorAction(EditorInfo.IME_ACTION_DONE);
		idle();
		assertEquals(0, count(SodaProvider.getTaskUri()));

		title.setText("Buy milk");
		title.onEditorAction(EditorInfo.IME_ACTION_DONE);
		idle();
		assertEquals(1, count(SodaProvider.getTaskUri()));
		assertEquals("", title.getText().toString());
		assertTrue(showsText(currentList(activity), "Buy milk"));

		title.setText("Call Bob");
		activity.findViewById(R.id.btn_goto_task_detail).performClick();
		Intent editor = shadowOf(activity).getNextStartedActivity();
		assertEquals(TaskDetailActivity.class.getName(), editor.getComponent().getClassName());
		assertEquals("Call Bob", editor.getStringExtra("task_title"));

		activity.findViewById(R.id.close_quick_add_bar).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(View.GONE, activity.findViewById(R.id.quick_add_bar).getVisibility());
		assertFalse(PrefsHelper.getNavigation(context).getBoolean(PrefKeys.is_quick_add_bar_visible.name(), true));
	}

	// J05 template choice
	@Test
	public void choosingATemplateMakesItTheQuickAddDefault()
	{
		MainActivity activity = start();
		activity.findViewById(R.id.action_choose_template).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		MenuItem template = null;
		for (int i = 0; i < popup.getMenu().size() && template == null; i++)
			if (popup.getMenu().getItem(i).getItemId() > 0)
				template = popup.getMenu().getItem(i);
		popup.getMenu().performIdentifierAction(template.getItemId(), 0);
		assertEquals(template.getItemId(), PrefsHelper.getNavigation(context).getLong(PrefKeys.quick_add_template_id.name(), -1));
	}

	// J06
	@Test
	public void tickingARepeatingTaskCompletesItAndAddsTheNextOccurrence()
	{
		long due = new java.util.GregorianCalendar(2030, 0, 7, 12, 0).getTimeInMillis();
		long weekly = saveTask("Water plants", t -> { t.setDueDate(due); t.setRepeatPattern("FREQ=WEEKLY"); });
		MainActivity activity = start();

		rowCheckBox(activity, weekly, R.id.completed).performClick();
		idle();

		assertTrue(longColumn(weekly, "completed") > 0);
		assertEquals(2, count(SodaProvider.getTaskUri()));
		Cursor next = resolver.query(SodaProvider.getTaskUri(), null, "completed = 0", null, null);
		assertTrue(next.moveToFirst());
		assertEquals(due + TimeUnit.DAYS.toMillis(7), next.getLong(next.getColumnIndexOrThrow("due_date")));
		next.close();

		rowCheckBox(activity, weekly, R.id.completed).performClick();
		idle();
		assertEquals(0, longColumn(weekly, "completed"));
	}

	// J06 guard
	@Test
	public void completionAsksFirstWhenThePreferenceSaysSoAndCancelKeepsTheTaskOpen()
	{
		PrefsHelper.getSettings(context).edit().putBoolean(context.getString(R.string.key_pref_confirm_completion_from_list), true).commit();
		long id = saveTask("Pay rent", null);
		MainActivity activity = start();

		CheckBox box = rowCheckBox(activity, id, R.id.completed);
		box.performClick();
		idle();
		AlertDialog dialog = (AlertDialog) confirmDialog(activity).getDialog();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(0, longColumn(id, "completed"));
		assertFalse(rowCheckBox(activity, id, R.id.completed).isChecked());

		rowCheckBox(activity, id, R.id.completed).performClick();
		idle();
		((AlertDialog) confirmDialog(activity).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(longColumn(id, "completed") > 0);
	}

	// J07
	@Test
	public void tappingTheStarStarsAndUnstars()
	{
		long id = saveTask("Call Bob", null);
		MainActivity activity = start();

		rowCheckBox(activity, id, R.id.starred).performClick();
		idle();
		assertEquals(1, longColumn(id, "starred"));
		rowCheckBox(activity, id, R.id.starred).performClick();
		idle();
		assertEquals(0, longColumn(id, "starred"));

		// a completed task's star can't be changed
		rowCheckBox(activity, id, R.id.completed).performClick();
		idle();
		assertFalse(rowCheckBox(activity, id, R.id.starred).isEnabled());
	}

	// J08
	@Test
	public void draggingARowRewritesPositionsAndIsOffWhileFiltered()
	{
		long first = saveTask("First", null);
		long second = saveTask("Second", null);
		MainActivity activity = start();
		DragSortListView list = currentList(activity);
		assertTrue(list.isDragEnabled());

		// a new task goes on top
		assertEquals(java.util.Arrays.asList(second, first), visibleTaskIds(activity));
		drag(list, 0, 1);
		idle();
		assertEquals(java.util.Arrays.asList(first, second), visibleTaskIds(activity));
		assertTrue(longColumn(first, "position") < longColumn(second, "position"));

		activity.findViewById(R.id.btn_filter_subtasks).performClick();
		idle();
		assertFalse(currentList(activity).isDragEnabled());
	}

	// J08 nesting
	@Test
	public void draggingARowBelowAChildNestsItUnderTheSameParent()
	{
		long project = saveTask("Move house", t -> t.setType(TaskType.Project.value()));
		long child = saveTask("Pack books", t -> t.setParentId(project));
		long task = saveTask("Call movers", null);
		MainActivity activity = start();
		assertEquals(java.util.Arrays.asList(task, project, child), visibleTaskIds(activity));

		drag(currentList(activity), 0, 2);
		idle();
		assertEquals(project, longColumn(task, "parent_id"));
		assertEquals(longColumn(child, "indentation"), longColumn(task, "indentation"));
		assertEquals(java.util.Arrays.asList(project, child, task), visibleTaskIds(activity));
	}

	// J09
	@Test
	public void tappingAProjectDrillsIntoItsChildrenAndBackReturns()
	{
		long project = saveTask("Move house", t -> t.setType(TaskType.Project.value()));
		saveTask("Pack books", t -> t.setParentId(project));
		MainActivity activity = start();

		ListView list = currentList(activity);
		int row = positionOf(list, project);
		list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, project);
		idle();
		Fragment drill = activity.getFragmentManager().findFragmentByTag("FRAG_TAB");
		assertTrue(drill instanceof DrillDownTaskListFragment);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.drilldown_container).getVisibility());
		assertTrue(showsText(drill.getView(), "Pack books"));

		activity.onBackPressed();
		idle();
		assertTrue(activity.getFragmentManager().findFragmentByTag("FRAG_TAB") instanceof TabbedSelectionCriteriaFragment);
		assertEquals(View.GONE, activity.findViewById(R.id.drilldown_container).getVisibility());
	}

	// J09 quick-add and search inside a project
	@Test
	public void quickAddAndSearchWorkInsideAProject()
	{
		long project = saveTask("Move house", t -> t.setType(TaskType.Project.value()));
		long books = saveTask("Pack books", t -> t.setParentId(project));
		saveTask("Pack plates", t -> t.setParentId(project));
		MainActivity activity = start();
		activity.onTaskSelected(project, TaskType.Project.value());
		idle();

		EditText title = activity.findViewById(R.id.quick_add_title);
		title.setText("Book the van");
		title.onEditorAction(EditorInfo.IME_ACTION_DONE);
		idle();
		assertEquals(1, count(SodaProvider.getTaskUri(), "title = 'Book the van' AND parent_id = " + project));

		SearchView search = (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.action_search).getActionView();
		search.setQuery("books", false);
		idle();
		ListView list = ((android.app.ListFragment) activity.getFragmentManager().findFragmentByTag("FRAG_TAB")).getListView();
		assertEquals(1, list.getCount());
		assertEquals(books, list.getItemIdAtPosition(0));
	}

	// J09 breadcrumb and a parent that went away
	@Test
	public void breadcrumbOpensTheParentAndADeletedParentLeavesTheDrillDown()
	{
		long house = saveTask("Move house", t -> t.setType(TaskType.Project.value()));
		long kitchen = saveTask("Kitchen", t -> { t.setType(TaskType.Checklist.value()); t.setParentId(house); });
		saveTask("Pack plates", t -> t.setParentId(kitchen));
		MainActivity activity = start();
		activity.onTaskSelected(kitchen, TaskType.Checklist.value());
		idle();

		TextView breadcrumb = activity.getFragmentManager().findFragmentByTag("FRAG_TAB").getView().findViewById(R.id.breadcrumb);
		assertEquals(View.VISIBLE, breadcrumb.getVisibility());
		assertTrue(breadcrumb.getText().toString().contains("Move house"));
		android.text.Spanned text = (android.text.Spanned) breadcrumb.getText();
		text.getSpans(0, text.length(), android.text.style.ClickableSpan.class)[0].onClick(breadcrumb);
		idle();
		((AlertDialog) confirmDialog(activity).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent editor = shadowOf(activity).getNextStartedActivity();
		assertEquals(TaskDetailActivity.class.getName(), editor.getComponent().getClassName());
		assertEquals(house, editor.getLongExtra("item_id", 0));

		TaskManager.delete(context, SodaProvider.getTaskUri(), new long[] {kitchen});
		controller.pause().resume();
		idle();
		assertTrue(activity.getFragmentManager().findFragmentByTag("FRAG_TAB") instanceof TabbedSelectionCriteriaFragment);
	}

	// J06 cascade
	@Test
	public void completingAProjectWithOpenChildrenAlwaysAsksAndCompletesThem()
	{
		long project = saveTask("Move house", t -> t.setType(TaskType.Project.value()));
		long child = saveTask("Pack books", t -> t.setParentId(project));
		MainActivity activity = start();

		rowCheckBox(activity, project, R.id.completed).performClick();
		idle();
		AlertDialog dialog = (AlertDialog) confirmDialog(activity).getDialog();
		assertEquals(activity.getString(R.string.msg_confirm_complete_on_cascade), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(longColumn(project, "completed") > 0);
		assertTrue(longColumn(child, "completed") > 0);
	}

	// J10
	@Test
	public void quickFiltersHideCompletedProjectsAndSubtasks()
	{
		long done = saveTask("Done already", t -> t.setCompleted(System.currentTimeMillis()));
		long project = saveTask("Move house", t -> t.setType(TaskType.Project.value()));
		long child = saveTask("Pack books", t -> t.setParentId(project));
		long open = saveTask("Still open", null);
		MainActivity activity = start();

		activity.findViewById(R.id.btn_filter_completed).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		popup.getMenu().performIdentifierAction(GlobalEnum.CompletedTaskFilterEnum.HIDE.code(), 0);
		idle();
		assertFalse(visibleTaskIds(activity).contains(done));

		activity.findViewById(R.id.btn_filter_projects).performClick();
		idle();
		assertFalse(visibleTaskIds(activity).contains(project));
		activity.findViewById(R.id.btn_filter_subtasks).performClick();
		idle();
		assertEquals(java.util.Collections.singletonList(open), visibleTaskIds(activity));

		// the settings hide a bar button
		PrefsHelper.getSettings(context).edit().putBoolean(context.getString(R.string.key_pref_tasklist_ab_hide_completed), false).commit();
		com.dg.soda.event.BusProvider.getInstance().post(new com.dg.soda.event.OnBottomNavigationBarOptionsChanged());
		assertEquals(View.GONE, activity.findViewById(R.id.btn_filter_completed_container).getVisibility());
	}

	// J11
	@Test
	public void multiSelectDeletesAfterConfirmation()
	{
		long a = saveTask("First", null);
		long b = saveTask("Second", null);
		MainActivity activity = start();
		ListView list = currentList(activity);
		select(activity, a);

		clickAction(activity, R.id.action_invert_selection);
		assertEquals(java.util.Collections.singletonList(b), checkedIds(list));
		clickAction(activity, R.id.action_select_all);
		assertEquals(2, list.getCheckedItemCount());
		android.view.ActionMode mode = org.robolectric.util.ReflectionHelpers.getField(list, "mChoiceActionMode");
		assertFalse(mode.getMenu().findItem(R.id.action_clone_edit).isVisible());
		clickAction(activity, R.id.action_delete);
		idle();
		((AlertDialog) confirmDialog(activity).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, count(SodaProvider.getTaskUri()));
	}

	// J11 copies, hierarchy and shortcut
	@Test
	public void multiSelectClonesIndentsSetsParentAndPinsShortcut()
	{
		long project = saveTask("Move house", t -> t.setType(TaskType.Project.value()));
		long task = saveTask("Pack books", null);
		MainActivity activity = start();
		ListView list = currentList(activity);

		select(activity, task);
		clickAction(activity, R.id.action_clone);
		((AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("TaskListFragment")).getDialog())
				.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(2, count(Uri.parse("content://com.dg.soda/task"), "title = 'Pack books'"));

		select(activity, task);
		clickAction(activity, R.id.action_clone_edit);
		((AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("TaskListFragment")).getDialog())
				.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent editor = shadowOf(activity).getNextStartedActivity();
		assertEquals(TaskDetailActivity.class.getName(), editor.getComponent().getClassName());
		assertEquals(3, count(Uri.parse("content://com.dg.soda/task"), "title = 'Pack books'"));

		select(activity, task);
		clickAction(activity, R.id.action_set_parent);
		ListView parents = ((DialogFragment) activity.getFragmentManager()
				.findFragmentByTag("TaskListFragment-" + com.dg.android.soda.ui.fragment.dialog.ParentPickerDialogFragment.TAG))
				.getDialog().findViewById(android.R.id.list);
		idle();
		int row = positionOf(parents, project);
		parents.performItemClick(parents.getChildAt(row), row, project);
		idle();
		assertEquals(project, longColumn(task, "parent_id"));

		select(activity, task);
		clickAction(activity, R.id.action_unindent);
		assertEquals(0, longColumn(task, "parent_id"));
		long above = visibleTaskIds(activity).get(positionOf(currentList(activity), task) - 1);
		select(activity, task);
		clickAction(activity, R.id.action_indent);
		assertEquals(above, longColumn(task, "parent_id"));

		select(activity, task);
		clickAction(activity, R.id.action_create_shortcut);
		android.content.pm.ShortcutManager shortcuts = context.getSystemService(android.content.pm.ShortcutManager.class);
		assertEquals("Pack books", shortcuts.getPinnedShortcuts().get(0).getShortLabel().toString());
	}

	// J10 by board lists
	@Test
	public void quickFilterByFolderListShowsOnlyItsTasks()
	{
		long folder = newFolder("Work");
		long filed = saveTask("Send the report", t -> t.setFolderList(com.dg.soda.data.accessor.manager.WeakEntityManager.findByIds(
				context, com.dg.soda.entity.task.Folder.class, "com.dg.soda", java.util.Collections.singletonList(folder), true)));
		saveTask("Buy milk", null);
		MainActivity activity = start();

		activity.findViewById(R.id.btn_filter).performClick();
		ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(com.dg.soda.model.enums.BoardEnum.BoardName.Folder.code, 0);
		idle();
		DialogFragment picker = (DialogFragment) activity.getFragmentManager().getFragments().stream()
				.filter(f -> f instanceof com.dg.android.soda.ui.fragment.dialog.QuickFilterBoardListPickerDialogFragment).findFirst().get();
		ListView lists = picker.getDialog().findViewById(android.R.id.list);
		lists.setItemChecked(positionOf(lists, folder), true);
		picker.getDialog().findViewById(R.id.done).performClick();
		idle();

		assertEquals(java.util.Collections.singletonList(filed), visibleTaskIds(activity));
		assertFalse(currentList(activity).isDragEnabled());
	}

	// J01 upgrade
	@Test
	public void upgradeShowsTheChangelog()
	{
		PrefsHelper.getVersion(context).edit().putInt(PrefKeys.app_version.name(), 100).commit();
		MainActivity activity = start();
		assertTrue(activity.getFragmentManager().getFragments().stream()
				.anyMatch(f -> f instanceof com.dg.android.soda.ui.fragment.dialog.AboutDialogFragment));
		assertEquals(187, PrefsHelper.getVersion(context).getInt(PrefKeys.app_version.name(), 0));
	}

	// ---- helpers

	private long newFolder(String title)
	{
		long boardId = com.dg.soda.data.accessor.dao.BoardDao.getBoardId(context, SodaProvider.getBoardUri(), "folder");
		com.dg.soda.entity.board.BoardListCriteria list = com.dg.soda.data.accessor.manager.BoardManager.newBoardListInstance(context, "com.dg.soda", boardId);
		list.setTitle(title);
		com.dg.soda.data.accessor.manager.BoardManager.save(context, "com.dg.soda", list, new com.dg.soda.entity.board.BoardListCriteria());
		return list.getId();
	}

	private static List<Long> checkedIds(ListView list)
	{
		List<Long> ids = new ArrayList<>();
		for (long id : list.getCheckedItemIds())
			ids.add(id);
		return ids;
	}

	private static void select(MainActivity activity, long taskId)
	{
		ListView list = currentList(activity);
		android.view.ActionMode open = org.robolectric.util.ReflectionHelpers.getField(list, "mChoiceActionMode");
		if (open != null)
		{
			// closes the contextual bar left open by the previous action, as its done button does
			open.finish();
			idle();
		}
		int row = positionOf(list, taskId);
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row - list.getFirstVisiblePosition()), row, taskId);
		idle();
	}

	private int count(Uri uri, String selection)
	{
		Cursor c = resolver.query(uri, null, selection, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	private long waitForSelectedList() throws InterruptedException
	{
		// MainActivity writes the choice on a thread of its own
		for (int i = 0; i < 50; i++)
		{
			Cursor c = resolver.query(SodaProvider.getBoardListUri(), new String[] {"_id"}, "selected = 1", null, null);
			long id = c.moveToFirst() ? c.getLong(0) : -1;
			c.close();
			if (id != -1 && i > 5)
				return id;
			Thread.sleep(50);
		}
		return -1;
	}

	private static int flatPositionOf(ExpandableListView boards, String title)
	{
		for (int g = 0; g < boards.getExpandableListAdapter().getGroupCount(); g++)
		{
			boards.expandGroup(g);
			idle();
			for (int i = 0; i < boards.getChildCount(); i++)
			{
				int flat = boards.getFirstVisiblePosition() + i;
				if (ExpandableListView.getPackedPositionType(boards.getExpandableListPosition(flat)) == ExpandableListView.PACKED_POSITION_TYPE_CHILD
						&& showsText(boards.getChildAt(i), title))
					return flat;
			}
		}
		throw new AssertionError("no list " + title);
	}

	private static int groupPositionOf(ExpandableListView boards, String title)
	{
		for (int g = 0; g < boards.getExpandableListAdapter().getGroupCount(); g++)
			if (showsText(boards.getExpandableListAdapter().getGroupView(g, false, null, boards), title.toUpperCase())
					|| showsText(boards.getExpandableListAdapter().getGroupView(g, false, null, boards), title))
				return g;
		throw new AssertionError("no board " + title);
	}

	private static View findDayCell(ViewGroup calendar, java.util.Calendar day)
	{
		for (int r = 1; r < calendar.getChildCount(); r++)
		{
			ViewGroup row = (ViewGroup) calendar.getChildAt(r);
			for (int i = 0; i < row.getChildCount(); i++)
			{
				View text = row.getChildAt(i).findViewById(android.R.id.text1);
				java.util.Calendar cell = java.util.Calendar.getInstance();
				cell.setTimeInMillis((Long) text.getTag(R.id.day_of_month));
				if (cell.get(java.util.Calendar.YEAR) == day.get(java.util.Calendar.YEAR)
						&& cell.get(java.util.Calendar.DAY_OF_YEAR) == day.get(java.util.Calendar.DAY_OF_YEAR))
					return text;
			}
		}
		return null;
	}

	private static void drag(DragSortListView list, int from, int to)
	{
		View row = list.getChildAt(from);
		assertTrue(list.startDrag(from, 10, row.getHeight() / 2));
		View target = list.getChildAt(to);
		long now = SystemClock.uptimeMillis();
		int y = target.getBottom() - 2;
		list.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, y, 0));
		list.onTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 10, y, 0));
	}

	private static void clickAction(MainActivity activity, int id)
	{
		// as the contextual bar's button does: the list's action mode hands the item to its callback
		ListView list = currentList(activity);
		android.view.ActionMode mode = org.robolectric.util.ReflectionHelpers.getField(list, "mChoiceActionMode");
		android.view.ActionMode.Callback callback = org.robolectric.util.ReflectionHelpers.getField(list, "mMultiChoiceModeCallback");
		callback.onActionItemClicked(mode, mode.getMenu().findItem(id));
		idle();
	}

	private long startMillis;

	private MainActivity start()
	{
		startMillis = System.currentTimeMillis();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		return controller.get();
	}

	private static void idle()
	{
		// list loaders query on a background thread and deliver on the main looper
		for (int i = 0; i < 10; i++)
		{
			ShadowLooper.idleMainLooper();
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}
		ShadowLooper.idleMainLooper();
	}

	private long saveTask(String title, java.util.function.Consumer<Task> setup)
	{
		Task task = new Task();
		task.setTitle(title);
		if (setup != null)
			setup.accept(task);
		TaskManager.save(context, "com.dg.soda", task, new Task(), false, false, null);
		return task.getId();
	}

	private int count(Uri uri)
	{
		Cursor c = resolver.query(uri, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	private long longColumn(long taskId, String column)
	{
		Cursor c = resolver.query(SodaProvider.getTaskUri(), null, "_id = ?", new String[] {Long.toString(taskId)}, null);
		assertTrue(c.moveToFirst());
		long value = c.getLong(c.getColumnIndexOrThrow(column));
		c.close();
		return value;
	}

	private static TabbedSelectionCriteriaFragment tabs(MainActivity activity)
	{
		return (TabbedSelectionCriteriaFragment) activity.getFragmentManager().findFragmentByTag("FRAG_TAB");
	}

	private static DragSortListView currentList(MainActivity activity)
	{
		return (DragSortListView) tabs(activity).getCurrentTaskListFragment().getListView();
	}

	private static List<Long> visibleTaskIds(MainActivity activity)
	{
		ListView list = currentList(activity);
		List<Long> ids = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++)
			ids.add(list.getItemIdAtPosition(i));
		return ids;
	}

	private static int positionOf(ListView list, long id)
	{
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemIdAtPosition(i) == id)
				return i;
		throw new AssertionError("no row " + id);
	}

	private static CheckBox rowCheckBox(MainActivity activity, long taskId, int viewId)
	{
		ListView list = currentList(activity);
		View row = list.getChildAt(positionOf(list, taskId) - list.getFirstVisiblePosition());
		return row.findViewById(viewId);
	}

	private static DialogFragment confirmDialog(MainActivity activity)
	{
		DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("TAG_CONFIRM_DIALOG");
		assertNotNull(dialog);
		return dialog;
	}

	private static boolean showsText(View view, String text)
	{
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			return true;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (showsText(((ViewGroup) view).getChildAt(i), text))
					return true;
		return false;
	}
}
