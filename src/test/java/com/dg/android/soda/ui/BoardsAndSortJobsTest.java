/*
 * Robolectric UI tests of board setup, smart lists, shortcuts and saved sort criteria. Activities
 * are built through start(), which records each controller so destroyActivities can tear it down
 * after the test. The tests drive screens with clicks, spinner selections, synthetic drags and
 * menu items, and idle the main looper after each step so posted work has run. Results are read
 * straight from SodaProvider: ids() returns _id lists (ordered by position for single-segment
 * URIs) and text() returns one column of one row. Dialogs are found by fragment tag or by class
 * through shown(), and newFilter walks the filter-type picker into the query builder.
 */
package com.dg.android.soda.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.view.inputmethod.EditorInfo;

import com.dg.android.soda.R;
import com.dg.android.soda.provider.SodaProvider;
import com.dg.android.soda.service.ShortcutReceiverService;
import com.dg.android.soda.ui.fragment.BoardDetailSetupFragment;
import com.dg.android.soda.ui.fragment.dialog.AddEntityItemPickerDialogFragment;
import com.dg.android.soda.ui.fragment.dialog.AddSortCriteriaDialogFragment;
import com.dg.android.soda.ui.fragment.dialog.EnumPickerDialogFragment;
import com.dg.android.soda.ui.fragment.dialog.QueryBuilderDialogFragment;
import com.dg.android.soda.ui.phone.SortDetailActivity;
import com.dg.android.soda.ui.view.dslv.DragSortListView;
import com.dg.android.soda.util.QueryBuilderUIHelper;
import com.dg.soda.data.accessor.dao.BoardDao;
import com.dg.soda.data.accessor.manager.BoardManager;
import com.dg.soda.data.accessor.manager.TaskManager;
import com.dg.soda.data.accessor.provider.FreshDatabase;
import com.dg.soda.data.accessor.util.PrefKeys;
import com.dg.soda.data.accessor.util.PrefsHelper;
import com.dg.soda.datastore.Query;
import com.dg.soda.entity.board.Board;
import com.dg.soda.entity.task.Task;
import com.dg.soda.model.enums.Priority;
import com.dg.soda.model.enums.SortEntityTypeEnum;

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
import java.util.Arrays;
import java.util.List;

/**
 * Boards and lists: arranging the dashboard, smart lists with their filters and sort, editing and deleting, launcher
 * shortcuts, new attribute values from a picker; how a list is sorted and the saved sort criteria.
 */
@RunWith(RobolectricTestRunner.class)
public class BoardsAndSortJobsTest
{
	/**
	 * Milliseconds in one day, used to place due dates.
	 */
	private static final long DAY = 24 * 3600 * 1000L;

	@Rule
	public final FreshDatabase freshDatabase = new FreshDatabase();

	/**
	 * The application context; the provider queries and the stored data are read through it.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = context.getContentResolver();
	/**
	 * Each controller built here is paused, stopped and destroyed after the test, so no activity
	 * outlives it.
	 */
	private final List<ActivityController<?>> controllers = new ArrayList<>();

	@After
	public void destroyActivities()
	{
		// The calls go in lifecycle order from the resumed state that setup() leaves.
		for (ActivityController<?> controller : controllers)
			controller.pause().stop().destroy();
	}

	@Test
	public void dashboardIsArrangedAndMainActivityRestartsAfterwards()
	{
		MainActivity main = start(MainActivity.class, new Intent());
		// The options button is expected to open DashboardSetupActivity.
		main.findViewById(R.id.action_menu_options).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(DashboardSetupActivity.class.getName(), intent.getComponent().getClassName());
		DashboardSetupActivity activity = startSetup(intent);
		// the fragment tag's id names the fragment's root, the list
		DragSortListView list = activity.findViewById(R.id.item_list);

		// drag the second board above the first by its handle
		List<Long> boards = ids(SodaProvider.getBoardUri(), null);
		// Moves row 1 above row 0 using its drag handle.
		drag(list, 1, 0);
		// The provider, ordered by position, lists the first two boards swapped.
		assertEquals(Arrays.asList(boards.get(1), boards.get(0)), ids(SodaProvider.getBoardUri(), null).subList(0, 2));

		// hide a board
		Switch visible = list.getChildAt(1).findViewById(R.id.visible);
		// The current state is read first because the default visibility is not fixed. Row 1 after
		// the swap holds boards.get(0), whose stored flag must flip to "0" or "1".
		boolean wasVisible = visible.isChecked();
		visible.performClick();
		assertEquals(wasVisible ? "0" : "1", text(SodaProvider.getBoardUri(), boards.get(0), "visible"));

		// long-press a list of the Custom board: clone, then delete the clone
		long custom = board("Custom").getId();
		// The Custom board's group is expanded so its lists become rows of the view.
		int group = groupPosition(list, custom);
		list.expandGroup(group);
		idle();
		List<Long> customLists = lists(custom);
		// Flat position of the first list under Custom. Its group header sits one row above it.
		int firstChild = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, 0));
		// Scrolling the header to the top keeps the children among the visible rows. drag() relies
		// on that, since it indexes children relative to the first visible position.
		list.setSelection(firstChild - 1);
		idle();
		// Moves the second list of Custom above the first.
		drag(list, firstChild + 1, firstChild);
		// The expected order is swapped to match the drag.
		customLists = Arrays.asList(customLists.get(1), customLists.get(0));
		assertEquals(customLists, lists(custom));
		long hideUntil = customLists.get(0);
		// Long-pressing the top list and picking menu entry 0 clones it. The toast names the
		// Custom board.
		longPressChild(activity, list, group, 0, 0);
		assertTrue(ShadowToast.getTextOfLatestToast().contains(context.getString(R.string.Custom)));
		// added() requires exactly one new id under the board.
		long clone = added(customLists, lists(custom));
		// The clone carries the same query and its title gains the copy suffix.
		assertEquals(query(hideUntil), query(clone));
		assertTrue(text(SodaProvider.getBoardListUri(), clone, "title").endsWith(context.getString(R.string.copySuffix)));

		// The clone's current index is looked up; entry 1 deletes it once confirmed.
		longPressChild(activity, list, group, lists(custom).indexOf(clone), 1);
		confirm(activity);
		// After the delete, the order is back to what it was before the clone.
		assertEquals(customLists, lists(custom));

		// leaving after a change starts the main screen again in a new task
		activity.onBackPressed();
		// A change was made, so going back starts MainActivity.
		Intent restart = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
		// The flags must be exactly NEW_TASK | CLEAR_TASK, with nothing else set.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void smartListSelectsTasksByItsFilterAndKeepsItsSort()
	{
		// Four tasks. Only the High and the first Top match both filters below: the Low one fails
		// the priority filter, and the one due in 30 days fails the week filter.
		long now = System.currentTimeMillis();
		long high = saveTask("Call the bank", Priority.High, now);
		long top = saveTask("Pay the rent", Priority.Top, now);
		saveTask("Water the plants", Priority.Low, now);
		saveTask("Renew the passport", Priority.Top, now + 30 * DAY);
		long custom = board("Custom").getId();
		List<Long> before = lists(custom);
		// the setup screen's add action, with the Custom board open
		DashboardSetupActivity activity = startSetup(new Intent(context, DashboardSetupActivity.class));
		ExpandableListView list = activity.findViewById(R.id.item_list);
		list.expandGroup(groupPosition(list, custom));
		idle();
		// menuItem() rebuilds the options menu first, so visibility reflects the expanded group.
		assertTrue(menuItem(activity, R.id.action_add).isVisible());
		clickMenuItem(activity, R.id.action_add);
		// The add action puts the new list's detail fragment in the right pane.
		View detail = rightFragment(activity).getView();
		((EditText) detail.findViewById(R.id.title)).setText("Important");
		((EditText) detail.findViewById(R.id.description)).setText("High and top");

		// filter: priority >= High
		QueryBuilderDialogFragment builder = newFilter(activity, detail.findViewById(R.id.btn_add), Query.FilterableField.priority, QueryBuilderUIHelper.MandatoryNumericEnumerationOperator.GREATER_THAN_OR_EQUAL);
		// Sets High as the lower bound for the priority filter.
		select(builder.getView().findViewById(R.id.enumeration_spinner), Priority.High);
		click(builder.getView().findViewById(R.id.done));

		// and due this week
		builder = newFilter(activity, detail.findViewById(R.id.btn_add), Query.FilterableField.due_date, QueryBuilderUIHelper.DateOperator.BETWEEN);
		// With currentWeek at both ends, BETWEEN spans the current week.
		select(builder.getView().findViewById(R.id.time_unit_header_1), Query.TimeUnitHeader.currentWeek);
		select(builder.getView().findViewById(R.id.time_unit_header_2), Query.TimeUnitHeader.currentWeek);
		click(builder.getView().findViewById(R.id.done));

		// own sort: title descending
		click(detail.findViewById(R.id.btn_add_sort_criteria));
		// Found by class, because the sort dialog is looked up without a tag.
		AddSortCriteriaDialogFragment sort = shown(activity, AddSortCriteriaDialogFragment.class);
		select(sort.getView().findViewById(R.id.propertyName), Query.SortableTaskField.title);
		select(sort.getView().findViewById(R.id.sortDirection), Query.SortDirection.DESC);
		click(sort.getView().findViewById(R.id.done));

		// Saves the new smart list.
		clickMenuItem(activity, R.id.action_done);

		// Exactly one list is added to the Custom board.
		long smart = added(before, lists(custom));
		assertEquals("Important", text(SodaProvider.getBoardListUri(), smart, "title"));
		assertEquals("High and top", text(SodaProvider.getBoardListUri(), smart, "note"));
		List<Long> selected = ids(SodaProvider.getTaskUriForBoardList(smart), null);
		// The stored JSON query is the failure message, so a wrong count shows which filter was
		// saved.
		assertEquals(text(SodaProvider.getBoardListUri(), smart, "sql_query_json"), 2, selected.size());
		assertTrue(selected.contains(high));
		assertTrue(selected.contains(top));
		// The list's own sort is appended to its query as the ORDER BY clause.
		assertTrue(query(smart).endsWith("ORDER BY title DESC"));
	}

	@Test
	public void folderIsCreatedInThePickerAndPicked()
	{
		long custom = board("Custom").getId();
		// With "board_id" set, the detail pane is open from the start, so rightFragment can be
		// used at once.
		DashboardSetupActivity activity = startSetup(new Intent(context, DashboardSetupActivity.class).putExtra("board_id", custom));
		View detail = rightFragment(activity).getView();
		QueryBuilderDialogFragment builder = newFilter(activity, detail.findViewById(R.id.btn_add), Query.FilterableField.folder, QueryBuilderUIHelper.EntityOperator.EQUAL);
		// The entity selector is a TextView; clicking it opens the item picker.
		TextView entity = builder.getView().findViewById(R.id.entity_spinner);
		click(entity);
		AddEntityItemPickerDialogFragment picker = shown(activity, AddEntityItemPickerDialogFragment.class);
		EditText name = picker.getView().findViewById(R.id.title);
		name.setText("Garden");
		// Adding creates a list named Garden under the board whose title key is "folder".
		click(picker.getView().findViewById(R.id.btn_add));
		long folderBoard = BoardDao.getBoardId(context, SodaProvider.getBoardUri(), "folder");
		List<Long> garden = ids(SodaProvider.getBoardListUri(), "board_id = " + folderBoard + " AND title = 'Garden'");
		assertEquals(1, garden.size());
		// The name field is cleared after adding.
		assertEquals("", name.getText().toString());
		ListView items = picker.getView().findViewById(android.R.id.list);
		// The new folder is ticked.
		assertEquals(garden.get(0).longValue(), items.getCheckedItemIds()[0]);

		// the board's settings open without restarting the app afterwards
		picker.getView().findViewById(R.id.btn_board_config).performClick();
		Intent config = shadowOf(activity).getNextStartedActivity();
		// The settings screen opens with home-as-up disabled.
		assertFalse(config.getBooleanExtra("enable_home_as_up", true));
		DashboardSetupActivity folders = startSetup(config);
		ExpandableListView list = folders.findViewById(R.id.item_list);
		// Group 0 is expanded; row 1 is its first child, whose visibility switch is toggled.
		list.expandGroup(0);
		idle();
		((Switch) list.getChildAt(1).findViewById(R.id.visible)).performClick();
		folders.onBackPressed();
		assertTrue(folders.isFinishing());
		// Unlike the dashboard path, going back here restarts nothing.
		assertNull(shadowOf(folders).getNextStartedActivity());

		// an empty name and done hand back the ticked folder
		name.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// With an empty name, the editor's done action closes the picker and hands back the ticked
		// folder.
		idle();
		assertFalse(picker.isAdded());
		assertEquals("Garden", entity.getText().toString());
		click(builder.getView().findViewById(R.id.done));
		// The saved filter's row shows the folder's title.
		TextView filter = detail.findViewById(R.id.query_container).findViewById(R.id.value);
		assertTrue(filter.getText().toString().contains("Garden"));
	}

	// a group of fewer than two filters is refused, as are an empty value and a BETWEEN with low >= high
	@Test
	public void malformedFiltersAreRefused()
	{
		// The list count of Custom before the attempt must still hold at the end.
		long custom = board("Custom").getId();
		List<Long> before = lists(custom);
		DashboardSetupActivity activity = startSetup(new Intent(context, DashboardSetupActivity.class).putExtra("board_id", custom));
		View detail = rightFragment(activity).getView();
		((EditText) detail.findViewById(R.id.title)).setText("Broken");

		// empty text value
		QueryBuilderDialogFragment builder = newFilter(activity, detail.findViewById(R.id.btn_add), Query.FilterableField.title, QueryBuilderUIHelper.TextOperator.CONTAINS);
		// An empty text value is refused with a toast, and the builder stays open.
		click(builder.getView().findViewById(R.id.done));
		assertEquals(context.getString(R.string.msg_value_mandatory), ShadowToast.getTextOfLatestToast());
		assertTrue(builder.isAdded());

		// urgency between 5 and 3
		select(builder.getView().findViewById(R.id.propertyName), Query.FilterableField.urgency);
		// Switches the same builder to urgency with BETWEEN, then sets 5 as the low end and 3 as
		// the high end.
		select(builder.getView().findViewById(R.id.operator), QueryBuilderUIHelper.SeekbarOperator.BETWEEN);
		((SeekBar) builder.getView().findViewById(R.id.seekbar_1)).setProgress(5);
		((SeekBar) builder.getView().findViewById(R.id.seekbar_2)).setProgress(3);
		click(builder.getView().findViewById(R.id.done));
		// A low end not below the high end is refused with its own message.
		assertEquals(context.getString(R.string.msg_between_invalid_value), ShadowToast.getTextOfLatestToast());
		assertTrue(builder.isAdded());
		// A refusal keeps the builder open, so it is dismissed before the next case.
		builder.dismiss();
		idle();

		// a composite filter with only one sub-filter
		click(detail.findViewById(R.id.btn_add));
		// Picker entry 1 makes a composite filter.
		pickFilterType(activity, 1);
		View composite = detail.findViewById(R.id.query_container).findViewById(R.id.btn_add_subfilter);
		click(composite);
		// No add button is passed, because the subfilter button has already opened the type
		// picker.
		builder = newFilter(activity, null, Query.FilterableField.title, QueryBuilderUIHelper.TextOperator.CONTAINS);
		((EditText) builder.getView().findViewById(R.id.container_text).findViewById(android.R.id.text1)).setText("bank");
		click(builder.getView().findViewById(R.id.done));

		// Saving with a composite of one subfilter is refused. The detail pane stays and no list
		// is added.
		clickMenuItem(activity, R.id.action_done);
		assertNotNull(rightFragment(activity));
		assertEquals(before, lists(custom));
	}

	@Test
	public void listIsEditedThenDeletedWhereItsMetadataAllows()
	{
		Board custom = board("Custom");
		// Lists of Custom in position order; the first one is edited and then deleted.
		List<Long> lists = lists(custom.getId());
		// the board header's configure button
		DashboardSetupActivity activity = startSetup(new Intent(context, DashboardSetupActivity.class)
				.putExtra("entity_id", custom.getId()).putExtra("board_id", custom.getId()));
		// With "entity_id" as well, only that board is listed.
		ExpandableListView list = activity.findViewById(R.id.item_list);
		assertEquals(1, list.getExpandableListAdapter().getGroupCount());

		// a board whose metadata does not allow deleting it offers no delete
		list.performItemClick(null, 0, custom.getId());
		// Clicking the group header at flat position 0 opens the board's own detail.
		idle();
		// This board's detail offers no delete.
		assertFalse(menuItem(activity, R.id.action_delete).isVisible());
		// Going back closes the board detail before a list is opened.
		activity.onBackPressed();
		idle();

		// Flat position of the first child of group 0.
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), lists.get(0));
		idle();
		((EditText) rightFragment(activity).getView().findViewById(R.id.title)).setText("Later");
		// Saving closes the right pane and stores the new title.
		clickMenuItem(activity, R.id.action_done);
		assertNull(rightFragment(activity));
		assertEquals("Later", text(SodaProvider.getBoardListUri(), lists.get(0), "title"));

		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), lists.get(0));
		idle();
		// For a list, delete is offered.
		assertTrue(menuItem(activity, R.id.action_delete).isVisible());
		clickMenuItem(activity, R.id.action_delete);
		confirm(activity);
		assertNull(rightFragment(activity));
		// After the confirmed delete, the remaining lists keep their order.
		assertEquals(lists.subList(1, lists.size()), lists(custom.getId()));
	}

	@Test
	public void pinnedShortcutOpensItsListAndABrokenOneSaysSo()
	{
		long custom = board("Custom").getId();
		long listId = lists(custom).get(0);
		DashboardSetupActivity activity = startSetup(new Intent(context, DashboardSetupActivity.class).putExtra("board_id", custom).putExtra("entity_id", custom));
		ExpandableListView list = activity.findViewById(R.id.item_list);
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), listId);
		idle();
		// The detail pane's shortcut button pins a launcher shortcut.
		rightFragment(activity).getView().findViewById(R.id.shortcut).performClick();
		// Exactly one shortcut is pinned.
		List<ShortcutInfo> pinned = context.getSystemService(ShortcutManager.class).getPinnedShortcuts();
		assertEquals(1, pinned.size());
		Intent shortcut = pinned.get(0).getIntent();
		assertEquals("com.dg.soda.intent.SHORTCUT", shortcut.getAction());

		// the launcher starts the app's public entry point, which hands over to the service
		Robolectric.buildActivity(PublicEntryPoint.class, new Intent(shortcut).setClass(context, PublicEntryPoint.class)).create();
		// The entry point is expected to start ShortcutReceiverService.
		Intent service = startedService(ShortcutReceiverService.class);
		assertNotNull(service);
		// handleIntent runs the IntentService's work on the test thread.
		Robolectric.buildIntentService(ShortcutReceiverService.class, service).create().handleIntent();
		// The shortcut's list becomes the selected one.
		assertEquals("1", text(SodaProvider.getBoardListUri(), listId, "selected"));
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
		// The target list id and "Child" type travel to MainActivity as extras.
		assertEquals(listId, start.getLongExtra("KEY_SHORTCUT_ITEM_ID", 0));
		assertEquals("Child", start.getStringExtra("KEY_SHORTCUT_ITEM_TYPE"));
		// The controller is recorded here too, so teardown destroys MainActivity.
		controllers.add(Robolectric.buildActivity(MainActivity.class, start).setup());
		idle();
		// the list is shown rather than the drawer
		assertFalse(PrefsHelper.getNavigation(context).getBoolean(PrefKeys.is_menu_open.name(), true));

		// once its list is deleted, the shortcut only says that it is broken
		resolver.delete(SodaProvider.getBoardListUri(), "_id = " + listId, null);
		// After the list row is deleted, the same shortcut only shows the broken-shortcut toast.
		Robolectric.buildActivity(PublicEntryPoint.class, new Intent(shortcut).setClass(context, PublicEntryPoint.class)).create();
		assertEquals(context.getString(R.string.msg_shortcut_broken), ShadowToast.getTextOfLatestToast());
		// No service is started for a broken shortcut.
		assertNull(startedService(ShortcutReceiverService.class));
	}

	@Test
	public void listIsSortedBySavedCriteriaThenManually()
	{
		long now = System.currentTimeMillis();
		// "late" is saved first but falls due four days after "soon", so due-date order differs
		// from the order of saving.
		long late = saveTask("Answer the letter", Priority.Medium, now + 5 * DAY);
		long soon = saveTask("Book the train", Priority.Medium, now + DAY);
		MainActivity main = start(MainActivity.class, new Intent());
		// The task URI of the list MainActivity shows.
		Uri shown = SodaProvider.getTaskUriForBoardList(selectedList());

		main.findViewById(R.id.btn_sort).performClick();
		Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
		// The seeded due-date criteria, found by uuid. Its row id doubles as its item id in the
		// sort popup menu.
		long byDueDate = ids(SodaProvider.getSortUri(), "uuid = 'init-sort-sortByDueDate'").get(0);
		menu.performIdentifierAction((int) byDueDate, 0);
		idle();
		// Picking it stores its id as the enabled criteria.
		assertEquals(byDueDate, PrefsHelper.getTaskSortCriteria(context).getLong(PrefKeys.sort_criteria_id_enabled.name(), -1));
		// Tasks come back soonest due first.
		assertEquals(Arrays.asList(soon, late), ids(shown, null));

		// manual sorting forgets the chosen criteria
		main.findViewById(R.id.btn_sort).performClick();
		// Item id −1 is manual sorting.
		ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(-1, 0);
		idle();
		// Manual sorting removes the enabled-criteria key rather than storing a value.
		assertFalse(PrefsHelper.getTaskSortCriteria(context).contains(PrefKeys.sort_criteria_id_enabled.name()));
	}

	@Test
	public void sortCriteriaAreAddedEditedAndDeleted()
	{
		MainActivity main = start(MainActivity.class, new Intent());
		main.findViewById(R.id.btn_sort).performClick();
		// Item id −2 opens the sort criteria list for tasks.
		ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(-2, 0);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals("Task", intent.getStringExtra("entity"));
		SortActivity sorts = start(SortActivity.class, intent);
		// without a detail pane the list offers only adding
		assertNull(shadowOf(sorts).getOptionsMenu().findItem(R.id.action_done));
		// Without a detail pane, neither done nor delete is in the menu.
		assertNull(shadowOf(sorts).getOptionsMenu().findItem(R.id.action_delete));

		// a new criteria: priority descending, then title
		shadowOf(sorts).clickMenuItem(R.id.action_add);
		// Adding opens SortDetailActivity as its own screen.
		SortDetailActivity detail = start(SortDetailActivity.class, shadowOf(sorts).getNextStartedActivity());
		((EditText) detail.findViewById(R.id.title)).setText("Important first");
		addPredicate(detail, Query.SortableTaskField.priority, Query.SortDirection.DESC);
		addPredicate(detail, Query.SortableTaskField.title, Query.SortDirection.ASC);
		clickMenuItem(detail, R.id.action_done);
		List<Long> saved = ids(SodaProvider.getSortUri(), "title = 'Important first'");
		assertEquals(1, saved.size());
		// Predicates are stored as "field DIRECTION" pairs joined by commas without spaces, in the
		// order they were added.
		assertEquals("priority DESC,title ASC", text(SodaProvider.getSortUri(), saved.get(0), "sort_predicate"));

		// the second criteria is dragged to the top
		String tasks = "type = " + SortEntityTypeEnum.Task.value();
		// The task criteria in position order, before the drag.
		List<Long> order = ids(SodaProvider.getSortUri(), tasks);
		ListView list = sorts.findViewById(android.R.id.list);
		// Idling lets the list lay out its rows before drag() reads them.
		idle();
		drag(list, 1, 0);
		// Row 1 moved to the top swaps the first two positions.
		assertEquals(Arrays.asList(order.get(1), order.get(0)), ids(SodaProvider.getSortUri(), tasks).subList(0, 2));

		// an existing one, opened from the list, loses its first predicate
		long first = list.getItemIdAtPosition(0);
		// The criteria now at the top; its predicates are saved before the edit.
		String predicates = text(SodaProvider.getSortUri(), first, "sort_predicate");
		list.performItemClick(null, 0, first);
		detail = start(SortDetailActivity.class, shadowOf(sorts).getNextStartedActivity());
		// Deletes the first predicate row.
		click(((ListView) detail.findViewById(android.R.id.list)).getChildAt(0).findViewById(R.id.btnDelete));
		clickMenuItem(detail, R.id.action_done);
		// The expected value is everything after the first comma. For example, "priority
		// DESC,title ASC" becomes "title ASC".
		assertEquals(predicates.substring(predicates.indexOf(',') + 1), text(SodaProvider.getSortUri(), first, "sort_predicate"));

		// and is then deleted
		list.performItemClick(null, 0, first);
		Intent open = shadowOf(sorts).getNextStartedActivity();
		// The detail screen receives the criteria id in "item_id".
		assertEquals(first, open.getLongExtra("item_id", 0));
		detail = start(SortDetailActivity.class, open);
		clickMenuItem(detail, R.id.action_delete);
		confirm(detail);
		// A confirmed delete finishes the detail screen and removes the row.
		assertTrue(detail.isFinishing());
		assertTrue(ids(SodaProvider.getSortUri(), "_id = " + first).isEmpty());
	}

	@Test
	public void criteriaWithoutPredicatesIsNotSaved()
	{
		// A criteria for notes with a title but no predicates.
		SortDetailActivity detail = start(SortDetailActivity.class, new Intent(context, SortDetailActivity.class).putExtra("entity", "Note"));
		int before = ids(SodaProvider.getSortUri(), null).size();
		((EditText) detail.findViewById(R.id.title)).setText("Nothing");
		clickMenuItem(detail, R.id.action_done);
		// Saving with no predicates shows this toast and stores nothing.
		assertEquals("Sort criteria must not be empty", ShadowToast.getTextOfLatestToast());
		assertEquals(before, ids(SodaProvider.getSortUri(), null).size());
	}

	/**
	 * Opens the add dialog, chooses the field and direction, and confirms.
	 */
	private void addPredicate(SortDetailActivity detail, Enum<?> field, Query.SortDirection direction)
	{
		click(detail.findViewById(R.id.btn_add));
		AddSortCriteriaDialogFragment dialog = shown(detail, AddSortCriteriaDialogFragment.class);
		select(dialog.getView().findViewById(R.id.propertyName), field);
		select(dialog.getView().findViewById(R.id.sortDirection), direction);
		click(dialog.getView().findViewById(R.id.done));
	}

	/**
	 * Returns the first list flagged selected; if none is, it falls back to the list whose title
	 * key is AllTasks.
	 */
	private long selectedList()
	{
		List<Long> selected = ids(SodaProvider.getBoardListUri(), "selected = 1");
		return selected.isEmpty() ? ids(SodaProvider.getBoardListUri(), "title_res_key = 'AllTasks'").get(0) : selected.get(0);
	}

	private DashboardSetupActivity startSetup(Intent intent)
	{
		return start(DashboardSetupActivity.class, intent);
	}

	/**
	 * setup() runs create, start and resume. The controller is recorded for teardown, and idling
	 * lets fragments and loaders settle.
	 */
	private <T extends Activity> T start(Class<T> type, Intent intent)
	{
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		controllers.add(controller);
		idle();
		return controller.get();
	}

	private static BoardDetailSetupFragment rightFragment(DashboardSetupActivity activity)
	{
		// Null when no detail pane is shown, which some tests assert.
		return (BoardDetailSetupFragment) activity.getFragmentManager().findFragmentByTag("DASHBOARD_FRAG_RIGHT");
	}

	private static MenuItem menuItem(DashboardSetupActivity activity, int id)
	{
		// invalidateOptionsMenu plus an idle rebuilds the menu, so item visibility reflects the
		// current pane.
		activity.invalidateOptionsMenu();
		idle();
		return shadowOf(activity).getOptionsMenu().findItem(id);
	}

	/**
	 * Returns the first fragment of the class that is currently added; otherwise it fails the
	 * test.
	 */
	private static <T extends Fragment> T shown(Activity activity, Class<T> type)
	{
		for (Fragment f : activity.getFragmentManager().getFragments())
			if (type.isInstance(f) && f.isAdded())
				return type.cast(f);
		throw new AssertionError(type.getSimpleName() + " not shown");
	}

	/** The add button (if any) opens the filter type picker, whose first entry opens the query builder. */
	private static QueryBuilderDialogFragment newFilter(DashboardSetupActivity activity, View add, Enum<?> field, Enum<?> operator)
	{
		// A null button means the type picker is already open.
		if (add != null)
			click(add);
		// Entry 0 of the filter-type picker opens a plain query builder.
		pickFilterType(activity, 0);
		QueryBuilderDialogFragment builder = (QueryBuilderDialogFragment) activity.getFragmentManager().findFragmentByTag("FRAG_QUERY_BUILDER_DIALOG");
		select(builder.getView().findViewById(R.id.propertyName), field);
		select(builder.getView().findViewById(R.id.operator), operator);
		return builder;
	}

	/**
	 * The position is also passed as the item id.
	 */
	private static void pickFilterType(DashboardSetupActivity activity, int position)
	{
		EnumPickerDialogFragment picker = shown(activity, EnumPickerDialogFragment.class);
		ListView list = picker.getView().findViewById(android.R.id.list);
		list.performItemClick(null, position, position);
		idle();
	}

	/**
	 * Items are compared by identity, so the adapter must hold the enum constants themselves; a
	 * missing value fails the test.
	 */
	private static void select(Spinner spinner, Enum<?> value)
	{
		Adapter adapter = spinner.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i) == value)
			{
				spinner.setSelection(i);
				idle();
				return;
			}
		throw new AssertionError(value + " not offered");
	}

	private static void drag(ListView list, int from, int to)
	{
		// Rows are indexed from the first visible position, so both rows must be on screen.
		View row = list.getChildAt(from - list.getFirstVisiblePosition());
		View handle = row.findViewById(R.id.drag_handle);
		int[] l = new int[2];
		int[] h = new int[2];
		list.getLocationInWindow(l);
		handle.getLocationInWindow(h);
		// The handle's centre, in coordinates relative to the list.
		float x = h[0] - l[0] + handle.getWidth() / 2f;
		float y = h[1] - l[1] + handle.getHeight() / 2f;
		// Two pixels below the top of the target row.
		float toY = list.getChildAt(to - list.getFirstVisiblePosition()).getTop() + 2;
		long t = SystemClock.uptimeMillis();
		// Down on the handle, two moves 50 ms apart, then up, all at the same x.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, (y + toY) / 2, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, toY, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x, toY, 0));
		idle();
	}

	private static int groupPosition(ExpandableListView list, long boardId)
	{
		// Matches the group by its id, which the adapter takes to be the board id.
		for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++)
			if (list.getExpandableListAdapter().getGroupId(i) == boardId)
				return i;
		throw new AssertionError("board " + boardId + " not listed");
	}

	/** Long-presses a list and picks an entry of the menu it opens. */
	private static void longPressChild(DashboardSetupActivity activity, ExpandableListView list, int group, int child, int which)
	{
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		// Calls the long-click listener directly with the flat position, a null view and id 0.
		list.getOnItemLongClickListener().onItemLongClick(list, null, flat, 0);
		idle();
		// The long press opens a list dialog under this tag; "which" picks its entry.
		DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("SimpleDialogFragment");
		((AlertDialog) dialog.getDialog()).getListView().performItemClick(null, which, which);
		idle();
	}

	private static void confirm(Activity activity)
	{
		// Presses the positive button of the confirmation dialog and idles.
		DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("TAG_CONFIRM_DIALOG");
		click(((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
	}

	private Board board(String titleResKey)
	{
		// Looks the board up by its title resource key under the "com.dg.soda" authority.
		return BoardDao.findBoardByTitleResKey(context, "com.dg.soda", titleResKey);
	}

	private long saveTask(String title, Priority priority, long due)
	{
		Task task = new Task();
		task.setTitle(title);
		task.setPriority(priority.value());
		task.setDueDate(due);
		// The task's id is read after saving and returned.
		TaskManager.save(context, "com.dg.soda", task, new Task(), false, false, null);
		return task.getId();
	}

	/**
	 * Drains the started-service queue until a start of the given class turns up. Non-matching
	 * starts are discarded, and null means none was found.
	 */
	private static Intent startedService(Class<?> type)
	{
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
			if (intent.getComponent().getClassName().equals(type.getName()))
				return intent;
		return null;
	}

	private String query(long boardListId)
	{
		return BoardManager.findBoardListById(context, "com.dg.soda", boardListId).getQuery().toString();
	}

	/**
	 * The set difference of the two id lists must hold exactly one id, which is returned.
	 */
	private static long added(List<Long> before, List<Long> after)
	{
		List<Long> added = new ArrayList<>(after);
		added.removeAll(before);
		assertEquals(1, added.size());
		return added.get(0);
	}

	private static List<Long> lists(long boardId)
	{
		return ids(SodaProvider.getBoardListUri(), "board_id = " + boardId);
	}

	private static List<Long> ids(Uri uri, String selection)
	{
		List<Long> ids = new ArrayList<>();
		// Single-segment URIs are sorted by position; other URIs use the provider's own order.
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, new String[] {"_id"}, selection, null, uri.getPathSegments().size() == 1 ? "position" : null);
		while (c.moveToNext())
			ids.add(c.getLong(0));
		c.close();
		return ids;
	}

	private static String text(Uri uri, long id, String column)
	{
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, new String[] {column}, "_id = " + id, null, null);
		// Null when no row has that id.
		String value = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return value;
	}

	private static void click(View view)
	{
		view.performClick();
		idle();
	}

	private static void clickMenuItem(Activity activity, int id)
	{
		shadowOf(activity).clickMenuItem(id);
		idle();
	}

	private static void idle()
	{
		// Runs every task that is due on the main looper.
		ShadowLooper.idleMainLooper();
	}
}
