/*
 * Starts the launcher activity against a fresh database and selects rows in the current task list
 * by a long click and by checking more rows. Contextual-bar actions are run by calling the list's
 * action-mode callback directly, and dialogs are then answered. One test picks tomorrow's date for
 * three tasks and checks that each gets that day, that a timed task keeps its 9:00 and that an
 * unselected task stays undated. The other links one task to a tag chosen in the picker, then
 * closes a status picker with nothing chosen and checks the status stays 0. The activity
 * controller is shared with the teardown, which winds the activity down after each test.
 */
package com.dg.android.soda.ui.fragment;

import static com.dg.soda.data.accessor.manager.TaskManagerTest.saveTask;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.ActionMode;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.dg.android.soda.R;
import com.dg.android.soda.provider.SodaProvider;
import com.dg.android.soda.ui.MainActivity;
import com.dg.android.soda.ui.fragment.dialog.AddEntityItemPickerDialogFragment;
import com.dg.soda.data.accessor.dao.BoardDao;
import com.dg.soda.data.accessor.manager.BoardManager;
import com.dg.soda.data.accessor.provider.FreshDatabase;
import com.dg.soda.entity.board.BoardListCriteria;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * From the launcher activity: tasks selected in a list get one attribute changed through the
 * contextual bar, its dialog and the bulk update workers.
 */
@RunWith(RobolectricTestRunner.class)
public class BulkUpdateJobsTest
{
	@Rule
	public final FreshDatabase freshDatabase = new FreshDatabase();

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Held so the teardown can pause, stop and destroy the activity; it stays null when a test
	 * fails before start().
	 */
	private ActivityController<MainActivity> controller;

	@After
	public void destroyActivity()
	{
		if (controller != null)
			controller.pause().stop().destroy();
	}

	@Test
	public void selectedTasksGetTheDueDatePickedInTheContextualBar()
	{
		// Only hour and minute are set, so the due time is 9:00 today before the bulk change.
		Calendar nineAm = Calendar.getInstance();
		nineAm.set(Calendar.HOUR_OF_DAY, 9);
		nineAm.set(Calendar.MINUTE, 0);
		long timed = saveTask("Dentist", t -> { t.setDueDate(nineAm.getTimeInMillis()); t.setDueTimeSet(true); });
		long undated = saveTask("Call the bank", null);
		long third = saveTask("Pay rent", null);
		long unselected = saveTask("Buy milk", null);
		MainActivity activity = start();
		ListView list = currentList(activity);
		select(list, timed);
		// select opens the choice action mode with the first task; the other two are then checked
		// in the same list.
		list.setItemChecked(positionOf(list, undated), true);
		list.setItemChecked(positionOf(list, third), true);

		clickAction(list, R.id.action_due_date);
		// The date picker is a dialog fragment in the tab fragment's child manager, tagged with
		// the list fragment's prefix.
		DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) tabs(activity).getChildFragmentManager()
				.findFragmentByTag("TaskListFragment-DIALOG_TAG_DATE_PICKER_DIALOG")).getDialog();
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DATE, 1);
		picker.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DATE));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		// Comparing day of year ignores the time, so this loop only checks which day each task
		// landed on.
		for (long id : new long[] {timed, undated, third})
		{
			Calendar due = Calendar.getInstance();
			due.setTimeInMillis(longColumn(id, "due_date"));
			assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), due.get(Calendar.DAY_OF_YEAR));
		}
		// The timed task keeps its 9 o'clock hour, so the bulk date change replaces the date part
		// of a task whose due time was set.
		Calendar due = Calendar.getInstance();
		due.setTimeInMillis(longColumn(timed, "due_date"));
		assertEquals(9, due.get(Calendar.HOUR_OF_DAY));
		// A due_date of 0 on the unchecked task shows the update touched only checked rows.
		assertEquals(0, longColumn(unselected, "due_date"));
	}

	// entity pickers: what the user checks is what the tasks get, and an empty choice changes nothing
	@Test
	public void entityPickersApplyOnlyTheUsersChoice()
	{
		long work = newEntity("tag", "Work");
		long errand = newEntity("tag", "Errand");
		// Tasks are saved until one gets the same id as the Errand tag; if the task's own id were
		// linked as a tag, the link table would give [errand] instead of [work] and the assertion
		// below would fail.
		long task = 0;
		while (task < errand)
			task = saveTask("Task " + task, null);
		assertEquals(errand, task);
		MainActivity activity = start();
		ListView list = currentList(activity);
		select(list, task);

		clickAction(list, R.id.action_tag);
		ListView tags = pickerList(activity);
		// The Work row is found in the picker by its item id, not by its position in the list.
		tags.setItemChecked(positionOf(tags, work), true);
		picker(activity).getDialog().findViewById(R.id.done).performClick();
		idle();
		// The link table must hold only the Work tag for this task.
		assertEquals(list(work), relations("task_tag", task));

		// Done on the keyboard with no status chosen
		select(list, task);
		// select first finishes the action mode left by the tag step, then long-clicks the task
		// again.
		clickAction(list, R.id.action_status);
		((TextView) picker(activity).getDialog().findViewById(R.id.title)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		// IME Done on the title field closes the status picker with nothing chosen; status 0 shows
		// nothing was applied.
		idle();
		assertEquals(0, longColumn(task, "status"));
	}

	// ---- helpers

	private long newEntity(String reference, String title)
	{
		// Creates a list on the board whose reference is given, such as tag, and returns the id
		// the save leaves on the entity.
		BoardListCriteria entity = BoardManager.newBoardListInstance(context, "com.dg.soda",
				BoardDao.getBoardId(context, SodaProvider.getBoardUri(), reference));
		entity.setTitle(title);
		BoardManager.save(context, "com.dg.soda", entity, new BoardListCriteria());
		return entity.getId();
	}

	private List<Long> relations(String table, long taskId)
	{
		// Reads the link table straight from the database, ordered by id, so the result compares
		// with list() in ascending order.
		Cursor c = com.dg.soda.data.accessor.provider.SodaDatabase.getHelper(context).getReadableDatabase().rawQuery(
				"SELECT weak_entity_id FROM " + table + " WHERE strong_entity_id = ? ORDER BY weak_entity_id",
				new String[] {Long.toString(taskId)});
		List<Long> ids = new ArrayList<>();
		while (c.moveToNext())
			ids.add(c.getLong(0));
		c.close();
		return ids;
	}

	private static List<Long> list(long... ids)
	{
		List<Long> list = new ArrayList<>();
		for (long id : ids)
			list.add(id);
		return list;
	}

	private static DialogFragment picker(MainActivity activity)
	{
		return (DialogFragment) tabs(activity).getChildFragmentManager()
				.findFragmentByTag("TaskListFragment-" + AddEntityItemPickerDialogFragment.TAG);
	}

	private static ListView pickerList(MainActivity activity)
	{
		return picker(activity).getDialog().findViewById(android.R.id.list);
	}

	private static void select(ListView list, long taskId)
	{
		// mChoiceActionMode is the list's field for an open multi-choice action mode; finishing it
		// ends the selection before a new long click starts one.
		ActionMode open = ReflectionHelpers.getField(list, "mChoiceActionMode");
		if (open != null)
		{
			open.finish();
			idle();
		}
		int row = positionOf(list, taskId);
		// getChildAt counts only visible rows, so the row is offset by the first visible position
		// before it is handed to the long-click listener.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row - list.getFirstVisiblePosition()), row, taskId);
		idle();
	}

	private static void clickAction(ListView list, int id)
	{
		// as the contextual bar's item does: the list's action mode hands the item to its callback
		ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
		// The assertion requires the callback to report the item as handled.
		ActionMode.Callback callback = ReflectionHelpers.getField(list, "mMultiChoiceModeCallback");
		assertTrue(callback.onActionItemClicked(mode, mode.getMenu().findItem(id)));
		idle();
	}

	private MainActivity start()
	{
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		return controller.get();
	}

	private static void idle()
	{
		// list loaders query on a background thread and deliver on the main looper
		for (int i = 0; i < 10; i++)
		{
			// Ten rounds of idle and a 20 ms sleep give background queries about 200 ms in all,
			// and the last idle after the loop delivers a result that arrived during the final
			// sleep.
			ShadowLooper.idleMainLooper();
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				// An interrupt fails the test instead of being swallowed.
				throw new AssertionError(e);
			}
		}
		ShadowLooper.idleMainLooper();
	}

	private long longColumn(long taskId, String column)
	{
		// Reads one column of a task by id through the provider and fails when the row is missing.
		Cursor c = context.getContentResolver().query(SodaProvider.getTaskUri(), null, "_id = ?", new String[] {Long.toString(taskId)}, null);
		assertTrue(c.moveToFirst());
		long value = c.getLong(c.getColumnIndexOrThrow(column));
		c.close();
		return value;
	}

	private static ListView currentList(MainActivity activity)
	{
		return tabs(activity).getCurrentTaskListFragment().getListView();
	}

	private static TabbedSelectionCriteriaFragment tabs(MainActivity activity)
	{
		// The tab fragment is found under FRAG_TAB; both the current list and the dialog fragments
		// hang from it.
		return (TabbedSelectionCriteriaFragment) activity.getFragmentManager().findFragmentByTag("FRAG_TAB");
	}

	private static int positionOf(ListView list, long id)
	{
		// Scans every adapter position, not only the visible rows, and fails when the id is
		// absent.
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemIdAtPosition(i) == id)
				return i;
		throw new AssertionError("no row " + id);
	}
}
