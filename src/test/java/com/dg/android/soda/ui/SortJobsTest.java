package com.dg.android.soda.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.Menu;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.dg.android.soda.R;
import com.dg.android.soda.provider.SodaProvider;
import com.dg.android.soda.ui.fragment.dialog.AddSortCriteriaDialogFragment;
import com.dg.android.soda.ui.phone.SortDetailActivity;
import com.dg.soda.data.accessor.manager.TaskManager;
import com.dg.soda.data.accessor.provider.FreshDatabase;
import com.dg.soda.data.accessor.util.PrefKeys;
import com.dg.soda.data.accessor.util.PrefsHelper;
import com.dg.soda.datastore.Query;
import com.dg.soda.entity.task.Task;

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
 * Sorting: picking how a list is sorted from the bottom bar, and editing the saved sort criteria.
 */
@RunWith(RobolectricTestRunner.class)
public class SortJobsTest
{
	private static final long DAY = 24 * 3600 * 1000L;

	@Rule
	public final FreshDatabase freshDatabase = new FreshDatabase();

	private final Context context = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = context.getContentResolver();
	private final List<ActivityController<?>> controllers = new ArrayList<>();

	@After
	public void destroyActivities()
	{
		for (ActivityController<?> controller : controllers)
			controller.pause().stop().destroy();
	}

	// J26
	@Test
	public void listIsSortedBySavedCriteriaThenManually()
	{
		long now = System.currentTimeMillis();
		long late = saveTask("Answer the letter", now + 5 * DAY);
		long soon = saveTask("Book the train", now + DAY);
		MainActivity main = start(MainActivity.class, null);
		Uri shown = SodaProvider.getTaskUriForBoardList(selectedList());

		main.findViewById(R.id.btn_sort).performClick();
		Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
		long byDueDate = ids(SodaProvider.getSortUri(), "uuid = 'init-sort-sortByDueDate'").get(0);
		menu.performIdentifierAction((int) byDueDate, 0);
		idle();
		assertEquals(byDueDate, PrefsHelper.getTaskSortCriteria(context).getLong(PrefKeys.sort_criteria_id_enabled.name(), -1));
		assertEquals(Arrays.asList(soon, late), ids(shown, null));

		// manual sorting forgets the chosen criteria
		main.findViewById(R.id.btn_sort).performClick();
		ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(-1, 0);
		idle();
		assertFalse(PrefsHelper.getTaskSortCriteria(context).contains(PrefKeys.sort_criteria_id_enabled.name()));
	}

	// J27
	@Test
	public void sortCriteriaAreAddedEditedAndDeleted()
	{
		MainActivity main = start(MainActivity.class, null);
		main.findViewById(R.id.btn_sort).performClick();
		ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(-2, 0);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals("Task", intent.getStringExtra("entity"));
		SortActivity sorts = start(SortActivity.class, intent);
		// without a detail pane the list offers only adding
		assertNull(shadowOf(sorts).getOptionsMenu().findItem(R.id.action_done));
		assertNull(shadowOf(sorts).getOptionsMenu().findItem(R.id.action_delete));

		// a new criteria: priority descending, then title
		shadowOf(sorts).clickMenuItem(R.id.action_add);
		SortDetailActivity detail = start(SortDetailActivity.class, shadowOf(sorts).getNextStartedActivity());
		((EditText) detail.findViewById(R.id.title)).setText("Important first");
		addPredicate(detail, Query.SortableTaskField.priority, Query.SortDirection.DESC);
		addPredicate(detail, Query.SortableTaskField.title, Query.SortDirection.ASC);
		shadowOf(detail).clickMenuItem(R.id.action_done);
		idle();
		List<Long> saved = ids(SodaProvider.getSortUri(), "title = 'Important first'");
		assertEquals(1, saved.size());
		assertEquals("priority DESC,title ASC", text(SodaProvider.getSortUri(), saved.get(0), "sort_predicate"));

		// an existing one is opened from the list and deleted
		ListView list = sorts.findViewById(android.R.id.list);
		idle();
		long first = list.getItemIdAtPosition(0);
		list.performItemClick(null, 0, first);
		Intent open = shadowOf(sorts).getNextStartedActivity();
		assertEquals(first, open.getLongExtra("item_id", 0));
		detail = start(SortDetailActivity.class, open);
		shadowOf(detail).clickMenuItem(R.id.action_delete);
		idle();
		DialogFragment confirm = (DialogFragment) detail.getFragmentManager().findFragmentByTag("TAG_CONFIRM_DIALOG");
		((AlertDialog) confirm.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(detail.isFinishing());
		assertTrue(ids(SodaProvider.getSortUri(), "_id = " + first).isEmpty());
	}

	// J27 guard
	@Test
	public void criteriaWithoutPredicatesIsNotSaved()
	{
		SortDetailActivity detail = start(SortDetailActivity.class, new Intent(context, SortDetailActivity.class).putExtra("entity", "Note"));
		int before = ids(SodaProvider.getSortUri(), null).size();
		((EditText) detail.findViewById(R.id.title)).setText("Nothing");
		shadowOf(detail).clickMenuItem(R.id.action_done);
		idle();
		assertEquals("Sort criteria must not be empty", ShadowToast.getTextOfLatestToast());
		assertEquals(before, ids(SodaProvider.getSortUri(), null).size());
	}

	private void addPredicate(SortDetailActivity detail, Enum<?> field, Query.SortDirection direction)
	{
		detail.findViewById(R.id.btn_add).performClick();
		idle();
		AddSortCriteriaDialogFragment dialog = null;
		for (Fragment f : detail.getFragmentManager().getFragments())
			if (f instanceof AddSortCriteriaDialogFragment && f.isAdded())
				dialog = (AddSortCriteriaDialogFragment) f;
		select(dialog.getView().findViewById(R.id.propertyName), field);
		select(dialog.getView().findViewById(R.id.sortDirection), direction);
		dialog.getView().findViewById(R.id.done).performClick();
		idle();
	}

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

	private <T extends android.app.Activity> T start(Class<T> type, Intent intent)
	{
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		controllers.add(controller);
		idle();
		return controller.get();
	}

	private long selectedList()
	{
		List<Long> selected = ids(SodaProvider.getBoardListUri(), "selected = 1");
		return selected.isEmpty() ? ids(SodaProvider.getBoardListUri(), "title_res_key = 'AllTasks'").get(0) : selected.get(0);
	}

	private long saveTask(String title, long due)
	{
		Task task = new Task();
		task.setTitle(title);
		task.setDueDate(due);
		TaskManager.save(context, "com.dg.soda", task, new Task(), false, false, null);
		return task.getId();
	}

	private List<Long> ids(Uri uri, String selection)
	{
		List<Long> ids = new ArrayList<>();
		Cursor c = resolver.query(uri, new String[] {"_id"}, selection, null, null);
		while (c.moveToNext())
			ids.add(c.getLong(0));
		c.close();
		return ids;
	}

	private String text(Uri uri, long id, String column)
	{
		Cursor c = resolver.query(uri, new String[] {column}, "_id = " + id, null, null);
		String value = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return value;
	}

	private static void idle()
	{
		ShadowLooper.idleMainLooper();
	}
}
