/*
 * Reads and writes task rows for an account, partly through the content resolver on the account's
 * task URI and partly with raw SQL on either the SodaDatabase helper's database or one passed in
 * by the caller. Tasks are handled both as a tree linked by parent_id and as a flat list ordered
 * by position with an indentation depth, and the helpers walk one form or the other. For example,
 * findSubtaskOrdered recurses on parent_id, while findLastChildPositionLegacy scans positions
 * until indentation drops. Write helpers that take a SQLiteDatabase update the task table directly
 * and open no transaction themselves. spaceSiblingsEvenlyAcross chains findById,
 * findLastChildPositionLegacy and findPositionAfterLastChild before renumbering, and
 * doAutomaticPurge decides each row through isTaskToBeDeleted and its noon-normalized calendars.
 */
package com.dg.soda.data.accessor.dao.task;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.dg.soda.commons.util.StringUtils;
import com.dg.soda.data.accessor.binding.TaskBinding;
import com.dg.soda.data.accessor.manager.ReminderManager;
import com.dg.soda.data.accessor.provider.ProviderContract;
import com.dg.soda.data.accessor.provider.SodaDatabase;
import com.dg.soda.data.accessor.util.CalendarHelper;
import com.dg.soda.data.accessor.util.Converter;
import com.dg.soda.datastore.TableColumn;
import com.dg.soda.entity.task.Task;
import com.dg.soda.model.enums.RetentionPolicyEnum;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

/**
 * Task DAO: the two ModelDao conversion hooks delegate to TaskBinding, while nearly all queries
 * are static helpers that take the Context and account name, or a database, on every call.
 */
public class TaskDao extends ModelDao<Task> {

	public TaskDao(Context context, String accountName) {
		super(context, accountName);
	}

	@Override
	protected Task toModel(Cursor cursor, Class<Task> clazz) {
		// Maps the current cursor row with TaskBinding; the class argument is not used.
		return TaskBinding.toModel(cursor);
	}

	@Override
	protected ContentValues toValues(Task model, boolean denormalized) {
		// The denormalized flag is ignored, so both modes produce the same values from
		// TaskBinding.
		return TaskBinding.toValues(model);
	}

	@Override
	public List<Task> findAll() {
		// Returns null instead of a list, so a caller of this override must handle null.
		return null;
	}

	@Override
	protected List<Task> findAll(Class<Task> clazz) {
		// Same as the no-argument variant: the result is null.
		return null;
	}
	
	//###################################################################################################
	// Specifics Queries                                                                                //
	//###################################################################################################

	public static Task findById(final Context context, final String accountName, final long id) {
		// Looks up by primary key through the account's task URI; only the first row is mapped,
		// and the result is null when the cursor is null or empty.
		final Uri uri = ProviderContract.Task.getContentUri(accountName);
		final Cursor cursor = context.getContentResolver().query(uri, null, "_id = ?",
				Converter.selectionArgs(id), null);

		Task model = null;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				model = TaskBinding.toModel(cursor);
			}

			cursor.close();
		}

		return model;
	}

	/**
	 * Returns a task given a uuid.
	 */
	public static Task findByUuid(final Context context, final String accountName, final String uuid) {
		final Uri uri = ProviderContract.Task.getContentUri(accountName);
		// Same pattern as findById but matches on the uuid column; the result is null when nothing
		// matches.
		final Cursor cursor = context.getContentResolver().query(uri, null, "uuid = ?",
				Converter.selectionArgs(uuid), null);

		Task model = null;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				model = TaskBinding.toModel(cursor);
			}

			cursor.close();
		}
		return model;
	}
	
	/**
	 * Updates parent and indentation of the given tasks, stamping all of them
	 * with the same modified time.
	 */
	public static void indent(final Context context, final String accountName, final SQLiteDatabase db, final long modified,
			final Collection<Task> models) {
		final ContentValues values = new ContentValues();
		// One ContentValues serves every task: modified is put once and stays, while parent_id and
		// indentation are overwritten on each pass, so every row gets the same modified stamp plus
		// its own tree fields.
		values.put(TableColumn.TaskColumns.modified.name(), modified);

		for (Task model : models) {
			values.put(TableColumn.TaskColumns.parent_id.name(), model.getParentId());
			values.put(TableColumn.TaskColumns.indentation.name(), model.getIndentation());

			// Updates the task table through the given database, not the content resolver, and
			// opens no transaction, so a caller wanting all-or-nothing must wrap the loop itself.
			db.update("task", values, "_id=?",
					Converter.selectionArgs(model.getId()));
		}
	}
	
	/**
	 * Moving a list of task updating their parent, position and indentation.
	 */
	public static void move(final Context context, final String accountName, final SQLiteDatabase db, final long modified,
			final List<Task> models) {
		final ContentValues values = new ContentValues();
		// Same reuse as in indent, with position added; a task whose id matches no row is simply
		// left out by the update.
		values.put(TableColumn.TaskColumns.modified.name(), modified);

		for (Task model : models) {
			values.put(TableColumn.TaskColumns.parent_id.name(), model.getParentId());
			values.put(TableColumn.TaskColumns.position.name(), model.getPosition());
			values.put(TableColumn.TaskColumns.indentation.name(), model.getIndentation());

			db.update("task", values, "_id=?",
					Converter.selectionArgs(model.getId()));
		}
	}
	
	/**
	 * Toggling a task starred value.
	 */
	public static void toggleStarred(final Context context, final String accountName, final long id, final boolean value) {
		// Goes through the content resolver on the account URI, unlike move and indent.
		final Uri uri = ProviderContract.Task.getContentUri(accountName);
		final long modified = System.currentTimeMillis();

		final ContentValues values = new ContentValues();
		// Stored as integer 1 or 0, and modified is set to the current wall-clock time.
		values.put(TableColumn.TaskColumns.starred.name(), value ? 1 : 0);
		values.put(TableColumn.TaskColumns.modified.name(), modified);

		context.getContentResolver().update(uri, values, "_id = ?",
				Converter.selectionArgs(id));
	}
	
	/**
	 * Shifts timed dates of tasks without a timezone by the given offset and
	 * refreshes the UTC text of every start/due date.
	 */
	public static void updateTimeZone(final Context context, final String accountName, final SQLiteDatabase db, final int gmtOffset) {
		final Uri uri = ProviderContract.Task.getContentUri(accountName);
		final String[] projection = { TableColumn.TaskColumns._id.name(),
				TableColumn.TaskColumns.timezone.name(),
				TableColumn.TaskColumns.start_date.name(),
				TableColumn.TaskColumns.start_time_set.name(),
				TableColumn.TaskColumns.due_date.name(),
				TableColumn.TaskColumns.due_time_set.name(),
		};
		// Reads every task of the account with no selection, then rewrites the rows one by one
		// through the given database.
		final Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);

		if (cursor != null) {
			// Reused for each row and cleared at the top of the loop, so columns written for one
			// task never leak into the next update.
			final ContentValues values = new ContentValues();

			// Tasks without a timezone belong to the floating time zone:
			// their timed dates are shifted by the offset in milliseconds
			while (cursor.moveToNext()) {
				final long taskId = cursor.getLong(cursor.getColumnIndex(TableColumn.TaskColumns._id.name()));
				final String timezone = cursor.getString(cursor.getColumnIndex(TableColumn.TaskColumns.timezone.name()));
				final long startDate = cursor.getLong(cursor.getColumnIndex(TableColumn.TaskColumns.start_date.name()));
				final long dueDate = cursor.getLong(cursor.getColumnIndex(TableColumn.TaskColumns.due_date.name()));
				boolean reminderUpdate = false;

				values.clear();

				// Chooses between shifting dates and only rebuilding their UTC text, based on
				// whether the task's timezone text is blank.
				if (StringUtils.isBlank(timezone)) {
					// Only positive start dates are touched; a start date of zero leaves both
					// start columns as they are.
					if (startDate > 0) {
						final boolean startTimeSet = cursor.getLong(cursor
								.getColumnIndex(TableColumn.TaskColumns.start_time_set.name())) == 1;
						long newStartDate = startDate;

						// convert only if its time is set
						if (startTimeSet) {
							// Example: with gmtOffset 3600000, a timed start at 1000000 becomes
							// 4600000; a date-only start keeps its value and only its UTC text is
							// rebuilt.
							newStartDate = startDate + gmtOffset;

							values.put(TableColumn.TaskColumns.start_date.name(), newStartDate);
							// Marks that this task's reminders must be shifted by the same offset
							// once the row is written.
							reminderUpdate = true;
						}

						// UTC is always updated
						values.put(TableColumn.TaskColumns.start_date_utc.name(), TaskBinding.getFormattedDate(newStartDate,
								startTimeSet));
					}

					if (dueDate > 0) {
						final boolean dueTimeSet = cursor.getLong(cursor
								.getColumnIndex(TableColumn.TaskColumns.due_time_set.name())) == 1;
						long newDueDate = dueDate;

						if (dueTimeSet) {
							// Same rule as for the start date: only a timed due date moves, by
							// adding the offset.
							newDueDate = dueDate + gmtOffset;

							values.put(TableColumn.TaskColumns.due_date.name(), newDueDate);
							reminderUpdate = true;
						}

						values.put(TableColumn.TaskColumns.due_date_utc.name(), TaskBinding.getFormattedDate(newDueDate, dueTimeSet));
					}
				} else {
					// dates with a timezone only get their UTC text refreshed

					if (startDate > 0) {
						final boolean startTimeSet = cursor.getLong(cursor
								.getColumnIndex(TableColumn.TaskColumns.start_time_set.name())) == 1;
						// The stored date is left unchanged; only its UTC text is rebuilt from it.
						values.put(TableColumn.TaskColumns.start_date_utc.name(), TaskBinding.getFormattedDate(startDate, startTimeSet));
					}

					if (dueDate > 0) {
						final boolean dueTimeSet = cursor.getLong(cursor
								.getColumnIndex(TableColumn.TaskColumns.due_time_set.name())) == 1;
						values.put(TableColumn.TaskColumns.due_date_utc.name(), TaskBinding.getFormattedDate(dueDate, dueTimeSet));
					}
				}

				// A row with neither date produces no values and is skipped, so no empty update is
				// issued.
				if (values.size() > 0) {
					db.update("task", values, "_id=?",
							Converter.selectionArgs(taskId));

					if (reminderUpdate) {
						// Runs only after the task row is updated and only when a timed date
						// actually moved, so date-only changes never touch reminders.
						ReminderManager.updateTimeZone(context, accountName, db, taskId, gmtOffset);
					}
				}
			}

			cursor.close();
		}
	}
	
	/**
	 * Counts the non-completed direct children of a task.
	 */
	public static int getActiveChildrenCount(Context context, String accountName, final long taskId) {
		// Uses raw SQL on the helper's readable database rather than the account URI, and counts
		// one level of children with completed = 0 without filtering on deleted.
		final SQLiteDatabase db = SodaDatabase.getHelper(context).getReadableDatabase();
		int count = 0;
		Cursor cursor = db.rawQuery(
				"SELECT COUNT(_id) FROM task WHERE parent_id = ? AND completed = 0",
				Converter.selectionArgs(taskId));

		if (cursor != null) {
			if (cursor.moveToNext()) {
				// COUNT returns a single row, so the 0 default stands only when the cursor is null
				// or yields no row.
				count = cursor.getInt(0);
			}

			cursor.close();
		}

		return count;
	}

	/**
	 * Counts all direct children of a task.
	 */
	public static int getAnyChildrenCount(Context context, String accountName, final long taskId) {
		final SQLiteDatabase db = SodaDatabase.getHelper(context).getReadableDatabase();
		int count = 0;
		// Same as getActiveChildrenCount but without the completed filter.
		Cursor cursor = db.rawQuery("SELECT COUNT(_id) FROM task WHERE parent_id = ?",
				Converter.selectionArgs(taskId));

		if (cursor != null) {
			if (cursor.moveToNext()) {
				count = cursor.getInt(0);
			}

			cursor.close();
		}

		return count;
	}
	
	/**
	 * Walks the tasks following the given position while they are indented
	 * deeper than the given indentation. Returns how many were found and the
	 * position of the last one; if none is found, the returned position is
	 * the given one.
	 */
	public static TreeInfo findLastChildPositionLegacy(final Context context, final String accountName, final int taskPosition,
			final int taskIndentation) {
		// Starts at the task's own position, so a task with no deeper rows after it reports itself
		// as the last position with a count of 0.
		int posOfChildren = taskPosition;
		final SQLiteDatabase db = SodaDatabase.getHelper(context).getReadableDatabase();
		int count = 0;

		// Scans every later row by position across the whole table, not only rows with a matching
		// parent.
		final Cursor cursor = db
				.rawQuery("SELECT position, indentation FROM task WHERE position > ? ORDER BY position",
						Converter.selectionArgs(taskPosition));
		if (cursor != null) {
			while (cursor.moveToNext()) {
				// indentation of the task
				final int indentation = cursor.getInt(1);

				// Example: a task at position 10 with indentation 1, followed by rows (11,2),
				// (12,3), (13,1); rows 11 and 12 are counted and row 13 stops the walk, giving
				// count 2 and last position 12.
				if (indentation <= taskIndentation) {
					break;
				} else {
					// valid children
					posOfChildren = cursor.getInt(0);
					count++;
				}
			}

			cursor.close();
		}
		return new TreeInfo(count, posOfChildren);
	}
	
	/**
	 * If INT_MAX is returned it means no task follows the given position.
	 */
	public static int findPositionAfterLastChild(Context context, String accountName, final int position) {
		final SQLiteDatabase db = SodaDatabase.getHelper(context).getReadableDatabase();
		// Defaults to Integer.MAX_VALUE, so "nothing follows" reads as an open upper bound.
		int lastPos = Integer.MAX_VALUE;

		// Takes the first position strictly greater than the given one, whatever its indentation;
		// when given a subtree's last position, this is the slot right after the subtree.
		final Cursor cursor = db.rawQuery("SELECT position FROM task WHERE position > ? ORDER BY position LIMIT 1",
				Converter.selectionArgs(position));

		if (cursor != null) {
			if (cursor.moveToNext()) {
				lastPos = cursor.getInt(0);
			}

			cursor.close();
		}

		return lastPos;
	}
	
	//###################################################################################################
	// Find Children Recursively Queries                                                                //
	//###################################################################################################
	
	/**
	 * Returns a list containing all non-deleted, non-completed children and
	 * their children. For performance reason, only the following info are
	 * stored in the list: TaskId, ParentId, DueDate, DueTimeSet, Type.
	 */
	public static List<Task> findDeepActiveChildrenForCount(Context context, String accountName, final long taskId) {
		final List<Task> rows = new ArrayList<Task>();
		final Uri contentUri = ProviderContract.Task.getContentUriForChildrenList(accountName, taskId);

		// Rows come from the provider's children-list URI for taskId, and the selection drops
		// deleted and completed rows, qualifying the columns with the task table name.
		final Cursor cursor = context.getContentResolver().query(contentUri,
				new String[] { TableColumn.TaskColumns._id.name(),
						TableColumn.TaskColumns.parent_id.name(),
						TableColumn.TaskColumns.due_date.name(),
						TableColumn.TaskColumns.due_time_set.name(),
						TableColumn.TaskColumns.type.name(),
				}, "task.deleted = 0 AND task.completed = 0", null, null);

		if (cursor != null) {
			while (cursor.moveToNext()) {
				// A fresh partial Task for each row: only id, parent id, due date, due-time flag
				// and type are set, and the other fields keep Task's defaults.
				final Task entry = new Task();
				entry.setId(cursor.getLong(cursor.getColumnIndex(TableColumn.TaskColumns._id.name())));
				entry.setParentId(cursor.getLong(cursor.getColumnIndex(TableColumn.TaskColumns.parent_id.name())));
				entry.setDueDate(cursor.getLong(cursor.getColumnIndex(TableColumn.TaskColumns.due_date.name())));
				entry.setDueTimeSet(Converter.intToBoolean(cursor.getInt(cursor
						.getColumnIndex(TableColumn.TaskColumns.due_time_set.name()))));
				entry.setType(cursor.getInt(cursor.getColumnIndex(TableColumn.TaskColumns.type.name())));

				rows.add(entry);
			}

			cursor.close();
		}

		return rows;
	}
	
	/**
	 * Retrieve a list of sub tasks in an ordered fashion. NOTE: this method reads
	 * directly from the database
	 */
	public static List<Task> findSubtaskOrdered(final Context context, final long parentId) {
		final List<Task> rows = new ArrayList<Task>();
		// Reads the helper's database directly and takes no account argument.
		final SQLiteDatabase db = SodaDatabase.getHelper(context).getReadableDatabase();

		// Fills rows depth-first: each child is followed by its whole subtree before its next
		// sibling.
		findSubtaskOrdered(context, db, rows, parentId);
		return rows;
	}
	
	public static void findSubtaskOrdered(Context context, SQLiteDatabase db, List<Task> tasks, long parentId) {
		// Reads only id, parent_id, position and indentation; deleted children, and with them
		// their subtrees, are skipped.
		final Cursor cursor = db
				.rawQuery(
						"SELECT _id, parent_id, position, indentation FROM task WHERE parent_id = ? AND deleted = 0 ORDER BY position",
						Converter.selectionArgs(parentId));
		if (cursor != null) {

			while (cursor.moveToNext()) {
				final Task model = new Task();
				model.setId(cursor.getLong(cursor.getColumnIndexOrThrow(TableColumn.TaskColumns._id.name())));
				model.setParentId(cursor.getLong(cursor.getColumnIndexOrThrow(TableColumn.TaskColumns.parent_id.name())));
				model.setPosition(cursor.getInt(cursor.getColumnIndexOrThrow(TableColumn.TaskColumns.position.name())));
				model.setIndentation(cursor.getInt(cursor.getColumnIndexOrThrow(TableColumn.TaskColumns.indentation.name())));
				tasks.add(model);

				// The recursion runs while this cursor is still open, so one cursor per depth
				// level stays open until that level finishes.
				findSubtaskOrdered(context, db, tasks, model.getId());
			}

			cursor.close();
		}
	}
	
	/**
	 * Finding children to exclude from provider/adapter
	 */
	public static List<Long> findChildrenToExcludeFromParentCandidate(Context context, long taskId) {
		final List<Long> rows = new ArrayList<Long>();
		// The task itself is the first entry, so the result holds the task as well as its
		// collected descendants.
		rows.add(taskId);

		final SQLiteDatabase db = SodaDatabase.getHelper(context).getReadableDatabase();

		findChildrenToExcludeFromParentCandidate(context, db, rows, taskId);
		return rows;
	}

	public static void findChildrenToExcludeFromParentCandidate(Context context, SQLiteDatabase db,
			List<Long> taskIds, long parentId) {

		// Only children of type 1 or 2 are added and descended into; a child of any other type
		// ends the walk on that branch, so its own children are not added either.
		final Cursor cursor = db.rawQuery(
						"SELECT _id FROM task WHERE parent_id = ? AND deleted = 0 AND type IN (1,2) ORDER BY position",
						Converter.selectionArgs(parentId));

		if (cursor != null) {

			while (cursor.moveToNext()) {
				final long childId = cursor.getLong(cursor.getColumnIndexOrThrow(TableColumn.TaskColumns._id.name()));
				taskIds.add(childId);

				findChildrenToExcludeFromParentCandidate(context, db, taskIds, childId);
			}

			cursor.close();
		}
	}
	
	/**
	 * A lazy information need to query less.
	 */
	public static List<Task> findChildrenByParentIdLazy(Context context, String accountName,
			final SQLiteDatabase db, final long parentId) {
		final List<Task> rows = new ArrayList<Task>();

		// Direct, non-deleted children in position order; only id, completed and repeat pattern
		// are filled in.
		final Cursor cursor = db.rawQuery(
				"SELECT _id, completed, repeat_pattern FROM task WHERE parent_id = ? AND deleted = 0 ORDER BY position",
				Converter.selectionArgs(parentId));

		if (cursor != null) {
			while (cursor.moveToNext()) {
				final Task model = new Task();

				model.setId(cursor.getLong(cursor.getColumnIndexOrThrow(TableColumn.TaskColumns._id.name())));
				model.setCompleted(cursor.getLong(cursor
						.getColumnIndexOrThrow(TableColumn.TaskColumns.completed.name())));
				model.setRepeatPattern(cursor.getString(cursor
						.getColumnIndexOrThrow(TableColumn.TaskColumns.repeat_pattern.name())));

				rows.add(model);
			}

			cursor.close();
		}

		return rows;
	}
	
	/**
	 * Finds basic children info.
	 */
	public static List<Long> findAnyChildrenByParentId(Context context, String accountName,
			final SQLiteDatabase db, final long parentId) {
		// The last position goes first
		final List<Long> rows = new ArrayList<Long>();

		// Ids of non-deleted direct children only, with no recursion.
		final Cursor cursor = db.rawQuery(
				"SELECT _id FROM task WHERE parent_id = ? AND deleted = 0 ORDER BY position DESC",
				Converter.selectionArgs(parentId));

		if (cursor != null) {
			while (cursor.moveToNext()) {
				rows.add(cursor.getLong(cursor.getColumnIndexOrThrow(TableColumn.TaskColumns._id.name())));
			}

			cursor.close();
		}

		return rows;
	}
	
	/**
	 * Returns a list containing ids of overdue tasks whose start or due date
	 * is floating.
	 */
	public static List<Long> findOverdueFloatingTaskId(final Context context, final String accountName,
			final SQLiteDatabase db) {
		final List<Long> rows = new ArrayList<Long>();
		// The start of today in milliseconds, from CalendarHelper.getTodayBod, is the upper bound
		// of both date ranges.
		final long todayBod = CalendarHelper.getTodayBod().getTimeInMillis();

		// BETWEEN 1 AND todayBod leaves out zero dates and includes a date at exactly the start of
		// today; a row matches when either its start or its due date is in range with its mod
		// column equal to 4.
		final Cursor cursor = db
				.rawQuery(
						"SELECT _id FROM task WHERE completed = 0 AND deleted = 0 AND ((start_date BETWEEN 1 AND ? AND start_date_mod = 4) OR (due_date BETWEEN 1 AND ? AND due_date_mod = 4))",
						Converter.selectionArgs(todayBod, todayBod));

		if (cursor != null) {
			while (cursor.moveToNext()) {
				rows.add(cursor.getLong(cursor.getColumnIndexOrThrow(TableColumn.TaskColumns._id.name())));
			}

			cursor.close();
		}

		return rows;
	}
	
	//###################################################################################################
	// Purge Queries                                                                                    //
	//###################################################################################################
	
	/**
	 * Deletes completed tasks whose retention period is over.
	 */
	public static void doAutomaticPurge(final SQLiteDatabase db, final boolean ppApc, final int daysApc) {
		// Examines only rows whose completed value is positive.
		final Cursor cursor = db
				.rawQuery(
						"SELECT _id, completed, retention_policy FROM task WHERE completed > ?",
						Converter.selectionArgs(0));

		if (cursor != null) {
			Calendar greaterDate = null;

			// The global cutoff exists only when ppApc is true; otherwise it stays null and tasks
			// on the app-default policy are kept.
			if (ppApc) {
				greaterDate = Calendar.getInstance();
				greaterDate.add(Calendar.DATE, -daysApc);

				// The cutoff is noon, daysApc days before today, which matches the noon
				// normalization of completion dates so that only the calendar day counts.
				greaterDate.set(Calendar.HOUR_OF_DAY, 12);
				greaterDate.set(Calendar.MINUTE, 0);
				greaterDate.set(Calendar.SECOND, 0);
				greaterDate.set(Calendar.MILLISECOND, 0);
			}

			// One Task serves as scratch for every row; only id, completed and retention policy
			// are set on it.
			final Task model = new Task();

			while (cursor.moveToNext()) {
				model.setId(cursor.getLong(cursor.getColumnIndexOrThrow(TableColumn.TaskColumns._id.name())));
				model.setCompleted(cursor.getLong(cursor
						.getColumnIndexOrThrow(TableColumn.TaskColumns.completed.name())));
				model.setRetentionPolicy(cursor.getInt(cursor
						.getColumnIndexOrThrow(TableColumn.TaskColumns.retention_policy.name())));

				if (TaskDao.isTaskToBeDeleted(model.getCompleted(), model.getRetentionPolicy(), greaterDate)) {
					// Deletes by id through the given database while the select cursor is still
					// open.
					db.delete("task", "_id = ?",
							Converter.selectionArgs(model.getId()));
				}
			}

			cursor.close();
		}
	}
	
	/**
	 * Example with daysApc 7: the cutoff is noon seven days ago. A task completed eight days ago
	 * at 18:00 becomes noon of that day, which is earlier, so it is deleted; one completed exactly
	 * seven days ago becomes the cutoff itself and is kept, because the comparison is strict. Any
	 * policy other than AppDefaults that is not above PreventFromPurge always returns false.
	 */
	private static boolean isTaskToBeDeleted(final long completed, final int policy,
			final Calendar greaterDate) {
		boolean valid = false;

		if (policy == RetentionPolicyEnum.AppDefaults.value()) {
			// if global APC is enabled
			if (greaterDate != null) {
				final Calendar calendar = getCalendarForRetentionPolicyCheck(completed);
				valid = greaterDate.getTimeInMillis() > calendar.getTimeInMillis();
			}
		} else if (policy > RetentionPolicyEnum.PreventFromPurge.value()) {
			final Calendar calendar = getCalendarForRetentionPolicyCheck(completed);

			// the policy value is the task's own retention in days
			final Calendar greaterDatex = getCalendarForRetentionPolicyCheck(0);
			// Same cutoff shape as the global one but using the task's own day count: policy 30
			// gives noon thirty days before today.
			greaterDatex.add(Calendar.DATE, -policy);

			valid = greaterDatex.getTimeInMillis() > calendar.getTimeInMillis();
		}

		return valid;
	}
	
	private static Calendar getCalendarForRetentionPolicyCheck(long completed) {
		// A completed value of 0 or less leaves the calendar at now, which is how the per-task
		// cutoff gets today's noon.
		final Calendar calendar = Calendar.getInstance();
		if (completed > 0L)
			calendar.setTimeInMillis(completed);

		// Setting every calendar to noon makes comparisons depend only on the calendar day, not on
		// the time of day.
		calendar.set(Calendar.HOUR_OF_DAY, 12);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		return calendar;
	}
	
	//###################################################################################################
	// Reminder Mark                                                                                    //
	//###################################################################################################
	
	public static void patchReminder(final Context context, final String accountName, Task model) {
		// Writes only the two reminder flags as integers from booleanToInt, leaving modified and
		// the rest of the row untouched.
		final Uri uri = ProviderContract.Task.getContentUri(accountName);

		final ContentValues values = new ContentValues();
		values.put(TableColumn.TaskColumns.has_active_locations.name(),
				Converter.booleanToInt(model.hasActiveLocations()));
		values.put(TableColumn.TaskColumns.has_active_reminders.name(),
				Converter.booleanToInt(model.hasActiveReminders()));

		context.getContentResolver().update(uri, values, "_id = ?",
				Converter.selectionArgs(model.getId()));
	}
	
	//###################################################################################################
	// Quick Edit Mode                                                                                  //
	//###################################################################################################

	public static int getNextTaskPosition(final Context context, final String accountName, final int currPosition, final int position) {
		// Returns the nearest position after currPosition, or the given position unchanged when no
		// later row exists; like the other position queries, it looks at every row in the table.
		int res = position;

		final SQLiteDatabase db = SodaDatabase.getHelper(context).getReadableDatabase();
		final Cursor cursor = db.rawQuery("SELECT position FROM task WHERE position > ? ORDER BY position LIMIT 1",
				Converter.selectionArgs(currPosition));

		if (cursor != null) {
			if (cursor.moveToNext()) {
				res = cursor.getInt(0);
			}

			cursor.close();
		}

		return res;
	}

	public static int getPrevTaskPosition(final Context context, final String accountName, final int currPosition, final int position) {
		// Mirror of getNextTaskPosition that takes the nearest smaller position instead.
		int res = position;

		final SQLiteDatabase db = SodaDatabase.getHelper(context).getReadableDatabase();
		final Cursor cursor = db
				.rawQuery("SELECT position FROM task WHERE position < ? ORDER BY position DESC LIMIT 1",
						Converter.selectionArgs(currPosition));

		if (cursor != null) {
			if (cursor.moveToNext()) {
				res = cursor.getInt(0);
			}

			cursor.close();
		}

		return res;
	}
	
	//###################################################################################################
	// Prompts                                                                                          //
	//###################################################################################################

	public static boolean areThereAnyChildren(final Context context, final String accountName, final long[] tasks) {
		final Uri uri = ProviderContract.Task.getContentUri(accountName);
		// Converter.selectionInArgs builds the IN list text, so the ids go into the selection
		// string rather than being bound as arguments.
		final String selection = "_id IN (" + Converter.selectionInArgs(tasks)
				+ ") AND parent_id > 0";

		// The COUNT projection yields one row, so the result is true when at least one of the
		// given ids has a positive parent_id.
		boolean res = false;
		final Cursor cursor = context.getContentResolver().query(uri,
				new String[] { "COUNT(_id)" }, selection, null, null);

		if (cursor != null) {
			while (cursor.moveToNext()) {
				if (cursor.getInt(0) > 0) {
					res = true;
					break;
				}
			}

			cursor.close();
		}

		return res;
	}
	
	//###################################################################################################
	// Spacing Out                                                                                      //
	//###################################################################################################
	
	/**
	 * Spacing tasks evenly among. The selected task (caller) is not included.
	 */
	public static void spaceSiblingsEvenlyAcross(final Context context, final String accountName, final SQLiteDatabase db,
			final long taskId) {
		// The task must exist: findById returns null when no row matches, and getPosition is then
		// called on that result.
		final Task model = TaskDao.findById(context, accountName, taskId);
		final int srcPosition = model.getPosition();

		// #1 check children
		final TreeInfo treeData = TaskDao.findLastChildPositionLegacy(context, accountName, srcPosition,
				model.getIndentation());

		// #2 find the next position y
		final int y = TaskDao.findPositionAfterLastChild(context, accountName, treeData.getLastPosition());

		// #3 spread the children evenly before it
		final Cursor cursor = db
				.rawQuery(
						"SELECT _id, position FROM task WHERE position > ? AND position <= ? ORDER BY position",
						Converter.selectionArgs(srcPosition, treeData.getLastPosition()));

		if (cursor != null) {
			final int siblings = treeData.getCount();
			// Example: srcPosition 100, three rows and next position 200 give a step of 100/4 =
			// 25, so the rows move to 125, 150 and 175 with equal gaps before the next row;
			// integer division drops any remainder.
			final int step = (y - srcPosition) / (siblings + 1);

			int currPos = srcPosition;
			final ContentValues values = new ContentValues();

			while (cursor.moveToNext()) {
				currPos += step;
				values.clear();
				values.put(TableColumn.TaskColumns.position.name(), currPos);

				// Each row's new position follows its order in the cursor, so the rows keep their
				// relative order.
				db.update("task", values, "_id = ?",
						Converter.selectionArgs(cursor.getLong(0)));
			}

			cursor.close();
		}
	}
	
	//###################################################################################################
	// Inner Classes                                                                                    //
	//###################################################################################################

	public static class TreeInfo {

		/**
		 * Number of rows found by findLastChildPositionLegacy.
		 */
		private int count;
		/**
		 * Position of the last of those rows, or the starting task's own position when there are
		 * none.
		 */
		private int lastPosition;

		public TreeInfo(int countChildren, int lastChildPosition) {
			count = countChildren;
			lastPosition = lastChildPosition;
		}

		public int getCount() {
			return count;
		}

		public int getLastPosition() {
			return lastPosition;
		}
	}

}
