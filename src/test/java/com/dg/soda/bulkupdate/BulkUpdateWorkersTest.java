/*
 * Drives each bulk update worker from BulkUpdateFactory the way the task list's dialogs call it,
 * against the database the FreshDatabase rule provides, then reads the task table and the
 * task_<entity> link tables back with raw SQL. Tasks are made with TaskManagerTest.saveTask and
 * folders, tags, statuses and the like with BoardManager, so the workers act on rows written by
 * the real save path. Whether a worker skipped a task is checked through its modified column: read
 * it, sleep a few milliseconds, run the worker, and expect the same value. Each test builds its
 * own tasks and entities.
 */
package com.dg.soda.bulkupdate;

import static com.dg.soda.data.accessor.manager.TaskManagerTest.saveTask;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dg.soda.data.accessor.dao.BoardDao;
import com.dg.soda.data.accessor.manager.BoardManager;
import com.dg.soda.data.accessor.provider.FreshDatabase;
import com.dg.soda.data.accessor.provider.ProviderContract;
import com.dg.soda.data.accessor.provider.SodaDatabase;
import com.dg.soda.data.accessor.util.CalendarHelper;
import com.dg.soda.data.accessor.util.PrefsHelper;
import com.dg.soda.entity.board.BoardListCriteria;
import com.dg.soda.entity.task.Reminder;
import com.dg.soda.entity.task.Task;
import com.dg.soda.model.enums.DateModifier;
import com.dg.soda.model.enums.ReminderTypeEnum;
import com.dg.soda.model.enums.WeakEntityEnum;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/**
 * The rules of the bulk update workers, by family, called as the task list's dialog listeners call them.
 */
@RunWith(RobolectricTestRunner.class)
public class BulkUpdateWorkersTest
{
	@Rule
	public final FreshDatabase freshDatabase = new FreshDatabase();

	private final Context context = RuntimeEnvironment.getApplication();

	// weak entities: one-to-one replaces, one-to-many adds, as key_pref_task_cardinality_* says (defaults from the resources)
	@Test
	public void weakEntityCardinalityFollowsThePreferences()
	{
		// Each row holds the worker type, the board reference name that also forms the link table
		// task_<name>, the preference key resource and the resource holding its default.
		Object[][] kinds = {
				{BulkUpdateDataType.Folder, "folder", R.string.key_pref_task_cardinality_folder, R.string.pref_task_cardinality_folder_default},
				{BulkUpdateDataType.Context, "context", R.string.key_pref_task_cardinality_context, R.string.pref_task_cardinality_context_default},
				{BulkUpdateDataType.Tag, "tag", R.string.key_pref_task_cardinality_tag, R.string.pref_task_cardinality_tag_default},
				{BulkUpdateDataType.Goal, "goal", R.string.key_pref_task_cardinality_goal, R.string.pref_task_cardinality_goal_default}};
		// Each kind gets its own two entities and its own task, so one kind's links never mix with
		// another's.
		for (Object[] kind : kinds)
		{
			String entity = (String) kind[1];
			long a = newEntity(entity, "A");
			long b = newEntity(entity, "B");
			long task = saveTask("Report", null);
			BulkUpdateWorker<long[]> worker = BulkUpdateFactory.getWorker((BulkUpdateDataType) kind[0]);
			// After this first update the task is linked to A alone, whatever the cardinality.
			worker.update(context, ids(task), ids(a));

			// The default is a resource string; "true" reads as one-to-many and anything else as
			// one-to-one.
			boolean oneToMany = Boolean.valueOf(context.getString((Integer) kind[3]));
			worker.update(context, ids(task), ids(b));
			// One-to-many adds B beside A, giving [a, b]; one-to-one replaces A, giving [b]. The
			// order a, b holds because relations sorts by id and A was saved first.
			assertEquals(entity, oneToMany ? list(a, b) : list(b), relations("task_" + entity, task));

			// Flips the preference to the opposite of its default; commit writes it before the
			// next update reads it.
			PrefsHelper.getSettings(context).edit().putBoolean(context.getString((Integer) kind[2]), !oneToMany).commit();
			worker.update(context, ids(task), ids(a));
			// Traced both ways: a one-to-many default is now one-to-one, so A replaces [a, b] and
			// leaves [a]; a one-to-one default is now one-to-many, so A joins [b] and gives [a,
			// b].
			assertEquals(entity, oneToMany ? list(a) : list(a, b), relations("task_" + entity, task));
		}
	}

	// weak entities: a task that already has the entity is left alone; removal takes only the chosen entities
	@Test
	public void weakEntitySkipsUnchangedTasksAndRemovesOnlyTheChosen()
	{
		long home = newEntity("tag", "Home");
		long phone = newEntity("tag", "Phone");
		long both = saveTask("Call mum", null);
		long tagged = saveTask("Call the plumber", null);
		BulkUpdateWorker<long[]> tags = BulkUpdateFactory.getWorker(BulkUpdateDataType.Tag);
		// "both" holds Home and Phone, "tagged" holds Phone only.
		tags.update(context, ids(both), ids(home, phone));
		tags.update(context, ids(tagged), ids(phone));
		long modified = longColumn(tagged, "modified");

		sleep();
		// Phone is already on the task, so the worker must not write it; the unchanged modified
		// value shows that it did not.
		tags.update(context, ids(tagged), ids(phone));
		assertEquals(modified, longColumn(tagged, "modified"));

		// Removing Home leaves Phone on both tasks; "tagged" never had Home, so it is not
		// rewritten either.
		tags.remove(context, ids(both, tagged), ids(home));
		assertEquals(list(phone), relations("task_tag", both));
		assertEquals(list(phone), relations("task_tag", tagged));
		assertEquals(modified, longColumn(tagged, "modified"));
	}

	// single values: status and time zone skip tasks already at the value; status removal only resets the chosen statuses
	@Test
	public void statusAndTimeZoneSkipUnchangedAndRemove()
	{
		long waiting = newEntity("status", "Waiting");
		long someday = newEntity("status", "Someday");
		// atWaiting already carries the status and the time zone that the updates below set.
		long atWaiting = saveTask("Parcel", t -> { t.setStatus(waiting); t.setTimeZone("Europe/Paris"); });
		long atSomeday = saveTask("Learn piano", t -> t.setStatus(someday));
		long none = saveTask("Buy milk", null);
		long modified = longColumn(atWaiting, "modified");

		sleep();
		BulkUpdateWorker<Long> status = BulkUpdateFactory.getWorker(BulkUpdateDataType.Status);
		// Each worker gets atWaiting, already at its value, and none, which is not, so only none
		// changes.
		status.update(context, ids(atWaiting, none), waiting);
		BulkUpdateWorker<String> timeZone = BulkUpdateFactory.getWorker(BulkUpdateDataType.TimeZone);
		timeZone.update(context, ids(atWaiting, none), "Europe/Paris");
		assertEquals(modified, longColumn(atWaiting, "modified"));
		assertEquals(waiting, longColumn(none, "status"));
		assertEquals("Europe/Paris", stringColumn(none, "timezone"));

		// Only atSomeday holds the chosen status and is reset to 0; atWaiting keeps Waiting.
		status.remove(context, ids(atWaiting, atSomeday, none), ids(someday));
		assertEquals(waiting, longColumn(atWaiting, "status"));
		assertEquals(0, longColumn(atSomeday, "status"));
		timeZone.remove(context, ids(atWaiting, none));
		// Removing a time zone leaves an empty string, not NULL.
		assertEquals("", stringColumn(none, "timezone"));
	}

	// dates and times: a new date keeps each task's time, the same date is skipped, removal clears the date with its time and modifier
	@Test
	public void dateAndTimeWorkersKeepTheOtherPartAndRemove()
	{
		// Today at 09:00:00.000 local time, the time the timed task keeps when its date moves.
		Calendar nineAm = Calendar.getInstance();
		nineAm.set(Calendar.HOUR_OF_DAY, 9);
		nineAm.set(Calendar.MINUTE, 0);
		nineAm.set(Calendar.SECOND, 0);
		nineAm.set(Calendar.MILLISECOND, 0);
		long timed = saveTask("Dentist", t -> { t.setDueDate(nineAm.getTimeInMillis()); t.setDueTimeSet(true); });
		long undated = saveTask("Tax return", null);
		// as TaskListFragment.updateDate builds it: noon UTC of the picked day
		Calendar picked = CalendarHelper.getTodayNoonUTCIfNotSet(0, null);
		picked.add(Calendar.DATE, 3);
		// The timed task's expected due date: its own 09:00, moved three days on to the day of
		// picked.
		Calendar expected = (Calendar) nineAm.clone();
		expected.add(Calendar.DATE, 3);

		BulkUpdateWorker<Long> dueDate = BulkUpdateFactory.getWorker(BulkUpdateDataType.DueDate);
		// The timed task takes picked's day with its own 09:00; the undated one, having no time of
		// its own, takes picked as it is.
		dueDate.update(context, ids(timed, undated), picked.getTimeInMillis());
		assertEquals(expected.getTimeInMillis(), longColumn(timed, "due_date"));
		assertEquals(picked.getTimeInMillis(), longColumn(undated, "due_date"));
		long modified = longColumn(timed, "modified");
		sleep();
		// The same date a second time finds the task already there, so its modified stamp must not
		// move.
		dueDate.update(context, ids(timed), picked.getTimeInMillis());
		assertEquals(modified, longColumn(timed, "modified"));

		// Only hour and minute are set, so this is today at 14:30 local with the current seconds;
		// the worker takes its time of day.
		Calendar halfPastTwo = Calendar.getInstance();
		halfPastTwo.set(Calendar.HOUR_OF_DAY, 14);
		halfPastTwo.set(Calendar.MINUTE, 30);
		// The undated task already has the date from the due-date update, so only its time
		// changes.
		BulkUpdateFactory.getWorker(BulkUpdateDataType.DueTime).update(context, ids(undated), halfPastTwo.getTimeInMillis());
		Calendar due = Calendar.getInstance();
		due.setTimeInMillis(longColumn(undated, "due_date"));
		// The day stays three days after today while the time becomes 14:30 and the time flag is
		// set.
		assertEquals(expected.get(Calendar.DAY_OF_YEAR), due.get(Calendar.DAY_OF_YEAR));
		assertEquals(14, due.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, due.get(Calendar.MINUTE));
		assertEquals(1, longColumn(undated, "due_time_set"));

		// Removing the due time clears the flag and strips the time from the date, leaving
		// removeTime of the expected 09:00 value.
		BulkUpdateFactory.getWorker(BulkUpdateDataType.DueTime).remove(context, ids(timed));
		assertEquals(0, longColumn(timed, "due_time_set"));
		assertEquals(CalendarHelper.removeTime(expected.getTimeInMillis()), longColumn(timed, "due_date"));

		// Makes the undated task floating first, so the removal below is seen to clear the
		// modifier along with the date and the time flag.
		BulkUpdateFactory.getWorker(BulkUpdateDataType.Floating).update(context, ids(undated), null);
		dueDate.remove(context, ids(undated));
		assertEquals(0, longColumn(undated, "due_date"));
		assertEquals(0, longColumn(undated, "due_time_set"));
		assertEquals(0, longColumn(undated, "due_date_mod"));
	}

	// single numbers: priority, importance, urgency, energy, duration and retention policy skip tasks already at the value
	@Test
	public void numberWorkersSetTheColumnAndSkipTasksAlreadyAtTheValue()
	{
		// atThree starts at 3 in all six columns the loop sets.
		long atThree = saveTask("Report", t -> { t.setPriority(3); t.setImportance(3); t.setUrgency(3); t.setEnergy(3);
				t.setDuration(3); t.setRetentionPolicy(3); });
		long other = saveTask("Slides", null);
		long modified = longColumn(atThree, "modified");
		sleep();

		Object[][] numbers = {{BulkUpdateDataType.Priority, "priority"}, {BulkUpdateDataType.Importance, "importance"},
				{BulkUpdateDataType.Urgency, "urgency"}, {BulkUpdateDataType.Energy, "energy"},
				{BulkUpdateDataType.Duration, "duration"}, {BulkUpdateDataType.RetentionPolicy, "retention_policy"}};
		for (Object[] number : numbers)
		{
			BulkUpdateWorker<Integer> worker = BulkUpdateFactory.getWorker((BulkUpdateDataType) number[0]);
			// Writes 3 into other, while for atThree each worker finds the value already there.
			worker.update(context, ids(atThree, other), 3);
			assertEquals((String) number[1], 3, longColumn(other, (String) number[1]));
		}
		// One check after all six workers covers each of them, since any rewrite after the sleep
		// would move the stamp.
		assertEquals(modified, longColumn(atThree, "modified"));
	}

	// various: starred and floating toggle each task on its own, parent repetition goes to subtasks only, reminders are deleted
	@Test
	public void togglesRepetitionAndReminderRemoval()
	{
		long starred = saveTask("Starred", t -> t.setStarred(true));
		long parent = saveTask("Move house", null);
		long child = saveTask("Pack books", t -> { t.setParentId(parent); t.getReminderList().add(reminder()); });

		// The value is null; each task's star flips from its own state, so the starred task goes
		// to 0 and the child to 1.
		BulkUpdateFactory.getWorker(BulkUpdateDataType.Starred).update(context, ids(starred, child), null);
		assertEquals(0, longColumn(starred, "starred"));
		assertEquals(1, longColumn(child, "starred"));

		// The child has no due date, so going floating also gives it today at noon UTC.
		BulkUpdateFactory.getWorker(BulkUpdateDataType.Floating).update(context, ids(child), null);
		assertEquals(DateModifier.Floating.value(), longColumn(child, "due_date_mod"));
		assertEquals(CalendarHelper.getTodayNoonUTCIfNotSet(0, null).getTimeInMillis(), longColumn(child, "due_date"));
		// A second toggle returns the modifier to DueBy.
		BulkUpdateFactory.getWorker(BulkUpdateDataType.Floating).update(context, ids(child), null);
		assertEquals(DateModifier.DueBy.value(), longColumn(child, "due_date_mod"));

		// The Task only carries the repeat pattern to apply.
		Task parentRule = new Task();
		parentRule.setRepeatPattern("FREQ=PARENT");
		// The rule lands only on the task that has a parent; the parent task has none and keeps a
		// NULL pattern.
		BulkUpdateFactory.getWorker(BulkUpdateDataType.Repetition).update(context, ids(parent, child), parentRule);
		assertEquals("FREQ=PARENT", stringColumn(child, "repeat_pattern"));
		assertEquals(null, stringColumn(parent, "repeat_pattern"));

		long modified = longColumn(parent, "modified");
		sleep();
		// Only the child has a reminder; the parent, with nothing to delete, keeps its modified
		// stamp.
		BulkUpdateFactory.getWorker(BulkUpdateDataType.Reminder).remove(context, ids(parent, child));
		assertEquals(0, count("SELECT _id FROM reminder WHERE task_id = " + child));
		assertEquals(modified, longColumn(parent, "modified"));
	}

	// ---- helpers

	private Reminder reminder()
	{
		// Built as TaskManagerTest's newReminder builds one, with 15 as its value.
		Reminder reminder = new Reminder();
		reminder.setState(WeakEntityEnum.EntityState.New);
		reminder.setUuid(UUID.randomUUID().toString());
		reminder.setType(ReminderTypeEnum.Predefined.value());
		reminder.setReminder(15);
		return reminder;
	}

	/**
	 * Finds the board whose reference is the given name, makes a new list on it, titles and saves
	 * it, and returns the id the save sets.
	 */
	private long newEntity(String reference, String title)
	{
		BoardListCriteria entity = BoardManager.newBoardListInstance(context, "com.dg.soda",
				BoardDao.getBoardId(context, ProviderContract.Board.getContentUri("com.dg.soda"), reference));
		entity.setTitle(title);
		// An empty BoardListCriteria is passed as the previous state, as for a new list.
		BoardManager.save(context, "com.dg.soda", entity, new BoardListCriteria());
		return entity.getId();
	}

	private static void sleep()
	{
		// lets a rewrite show in the modified column
		try
		{
			Thread.sleep(5);
		}
		catch (InterruptedException e)
		{
			// An interrupt fails the test instead of letting it go on without the pause.
			throw new AssertionError(e);
		}
	}

	private SQLiteDatabase db()
	{
		// The helpers below read the database directly, not through the provider.
		return SodaDatabase.getHelper(context).getReadableDatabase();
	}

	private int count(String sql)
	{
		Cursor c = db().rawQuery(sql, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	private List<Long> relations(String table, long taskId)
	{
		// Ids come back in ascending order so they can be compared with list(...) written in
		// creation order.
		Cursor c = db().rawQuery("SELECT weak_entity_id FROM " + table + " WHERE strong_entity_id = ? ORDER BY weak_entity_id",
				new String[] {Long.toString(taskId)});
		List<Long> ids = new ArrayList<>();
		while (c.moveToNext())
			ids.add(c.getLong(0));
		c.close();
		return ids;
	}

	private long longColumn(long taskId, String column)
	{
		// Assumes the task row exists; the column name is pasted into the SQL as given.
		Cursor c = db().rawQuery("SELECT " + column + " FROM task WHERE _id = " + taskId, null);
		c.moveToFirst();
		long value = c.getLong(0);
		c.close();
		return value;
	}

	private String stringColumn(long taskId, String column)
	{
		Cursor c = db().rawQuery("SELECT " + column + " FROM task WHERE _id = " + taskId, null);
		c.moveToFirst();
		// A NULL column comes back as null, which the repetition test checks for the parent.
		String value = c.getString(0);
		c.close();
		return value;
	}

	private static long[] ids(long... ids)
	{
		// Turns the varargs into the long[] the workers take.
		return ids;
	}

	private static List<Long> list(Long... ids)
	{
		// Boxed values, so the result equals the List<Long> that relations returns.
		return Arrays.asList(ids);
	}
}
