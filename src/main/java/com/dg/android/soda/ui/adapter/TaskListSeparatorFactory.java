/*
 * Builds the section-header text for a sorted task list from a cursor. The factory picks a
 * separator from the first sort predicate only. Each separator reads the current row, steps the
 * cursor back one row to compare with the previous task, and then restores the position. A header
 * is returned only where the group changes, and null otherwise. Every result then passes through
 * the shared completed-task step. That step can add or set a "completed" label when the quick
 * filter moves completed tasks to the bottom.
 */
package com.dg.android.soda.ui.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.dg.android.soda.R;
import com.dg.soda.commons.constant.GlobalEnum.CompletedTaskFilterEnum;
import com.dg.soda.commons.util.CollectionUtil;
import com.dg.soda.commons.util.StringUtils;
import com.dg.soda.data.accessor.util.CalendarHelper;
import com.dg.soda.data.accessor.util.PrefKeys;
import com.dg.soda.data.accessor.util.PrefsHelper;
import com.dg.soda.data.accessor.util.ResourceHelper;
import com.dg.soda.datastore.Query.SortPredicate;
import com.dg.soda.datastore.Query.SortableTaskField;
import com.dg.soda.datastore.TableColumn.TaskColumns;
import com.dg.soda.model.enums.Priority;

import java.util.Calendar;
import java.util.List;

public class TaskListSeparatorFactory {
    private TaskListSeparatorFactory() {
    }

    /**
     * Only the first predicate matters, because it decides how rows are grouped. Secondary sort
     * keys never produce headers. An empty or null list gives a separator that can only mark the
     * completed section.
     */
    public static TaskListSeparator getTaskListSeparator(Context context, List<SortPredicate> sortPredicates) {
        TaskListSeparator taskListSeparator;

        if (CollectionUtil.isEmpty(sortPredicates)) {
            taskListSeparator = new NoSeparator(context);
        } else {
            SortPredicate sortPredicate = sortPredicates.get(0);

            String propertyName = sortPredicate.getPropertyName();
            // Enum valueOf throws IllegalArgumentException when the property name matches no
            // SortableTaskField constant, so callers must pass the enum's own names.
            SortableTaskField sortableTaskField = SortableTaskField.valueOf(propertyName);
            switch (sortableTaskField) {
                case due_date:
                case start_date:
                case earliest_date:
                case reminder:
                case created:
                case modified:
                case deleted:
                case completed:
                    taskListSeparator = new DateSeparator(context, propertyName);
                    break;
                case title:
                case note:
                    taskListSeparator = new StringSeparator(context, propertyName);
		    break;
                case folder:
                case context:
                case tag:
                case goal:
                case assignee:
                case status:
                    taskListSeparator = new WeakEntitySeparator(context, propertyName);
                    break;
                case priority:
                    taskListSeparator = new PrioritySeparator(context, propertyName);
                    break;
                // Any sortable field not listed above gets no grouping headers.
                default:
                    taskListSeparator = new NoSeparator(context);
                    break;
            }
        }
        return taskListSeparator;
    }
    
    /**
     * Adds the completed marker only when the preference is MOVE_TO_BOTTOM and this row has a
     * nonzero completed value. With a group header, "Completed" is appended, giving for example
     * "Today - Completed". Without one, "Completed" is used alone, but only on the first completed
     * row after an incomplete one (prevCompleted 0). For rows [open, done, done] with no group
     * headers, the second row gets "Completed" and the third gets null. In every other case the
     * input text is returned unchanged.
     */
    private static CharSequence getCharSequence(Context context, CompletedTaskFilterEnum completedTaskFilterEnum, long completed, long prevCompleted, CharSequence separatorStr) {
        if (completedTaskFilterEnum == CompletedTaskFilterEnum.MOVE_TO_BOTTOM && completed > 0) {
            if (StringUtils.isNotEmpty(separatorStr)) {
                separatorStr = separatorStr + " - " + context.getString(R.string.completed);
            } else {
                if (prevCompleted == 0) {
                    separatorStr = context.getString(R.string.completed);
                }
            }
        }
        return separatorStr;
    }

    /**
     * Base for all separators. Subclasses must leave the cursor at the row it was on when
     * getSeparatorText was called.
     */
    protected static abstract class TaskListSeparator {
	private CompletedTaskFilterEnum completedTaskFilterEnum;

	protected TaskListSeparator(Context context) {
	    // The filter option is read once, here. A separator built before the preference changes
	    // keeps the old behaviour until a new one is made from the factory.
	    SharedPreferences sharedPreferences = PrefsHelper.getQuickActionFilters(context);
	    completedTaskFilterEnum = CompletedTaskFilterEnum.valueOf(sharedPreferences.getInt(PrefKeys.quick_filter_hide_completed_option.name(), CompletedTaskFilterEnum.DONT_HIDE.code()));
	}

	abstract CharSequence getSeparatorText(Cursor cursor);

	protected CompletedTaskFilterEnum getCompletedTaskFilterEnum() {
	    return completedTaskFilterEnum;
	}
    }

    /**
     * Produces no grouping headers, so its only possible output is the completed-section label.
     */
    private static class NoSeparator extends TaskListSeparator {
	private Context context;

	public NoSeparator(Context context) {
	    super(context);
	    this.context = context;
	}

	@Override
	public CharSequence getSeparatorText(Cursor cursor) {
	    final int position = cursor.getPosition();
	    long completed = cursor.getLong(cursor.getColumnIndex(TaskColumns.completed.name()));
	    long prevCompleted = 0;
	    // On the first row moveToPrevious fails, and prevCompleted stays 0, so a completed first
	    // row still gets the label.
	    if (cursor.moveToPrevious()) {
		prevCompleted = cursor.getLong(cursor.getColumnIndex(TaskColumns.completed.name()));
	    }
	    // The cursor is restored whether or not the move succeeded, so the adapter keeps binding
	    // the right row.
	    cursor.moveToPosition(position);
	    return TaskListSeparatorFactory.getCharSequence(context, getCompletedTaskFilterEnum(), completed, prevCompleted, null);
	}
    }
    
    private static class PrioritySeparator extends TaskListSeparator {
	private Context context;
	private String propertyName;

	public PrioritySeparator(Context context, String propertyName) {
	    super(context);
	    this.context = context;
	    this.propertyName = propertyName;
	}

	@Override
	public CharSequence getSeparatorText(Cursor cursor) {
	    final int position = cursor.getPosition();
	    // Priority is an integer column; the header is the localized string whose resource key is
	    // the Priority constant's name.
	    final int priorityCode = cursor.getInt(cursor.getColumnIndex(propertyName));
	    long completed = cursor.getLong(cursor.getColumnIndex(TaskColumns.completed.name()));
	    CharSequence priorityString = null;
	    long prevCompleted = 0;
	    if (cursor.moveToPrevious()) {
		prevCompleted = cursor.getLong(cursor.getColumnIndex(TaskColumns.completed.name()));
		final int prevPriorityCode = cursor.getInt(cursor.getColumnIndex(propertyName));
		if (priorityCode != prevPriorityCode) {
		    priorityString = ResourceHelper.getStringFromKey(context, Priority.valueOf(priorityCode).name());
                }
	    } else {
		priorityString = ResourceHelper.getStringFromKey(context, Priority.valueOf(priorityCode).name());
	    }
            cursor.moveToPosition(position);
	    return TaskListSeparatorFactory.getCharSequence(context, getCompletedTaskFilterEnum(), completed, prevCompleted, priorityString);
	}
    }
    
    private static class DateSeparator extends TaskListSeparator {
	/**
	 * A single Calendar is reused for every day truncation, so one instance must not be shared
	 * across threads.
	 */
	private Calendar calendar = Calendar.getInstance();
	/**
	 * Set for forward-looking fields (due, start, earliest, reminder); the history fields leave it
	 * false and use the past-day buckets.
	 */
	boolean checkInTheFuture;

	private long mToday;
	private long mTomorrow;
	private long mSevenDays;
	private long mFourteenDays;
	private long mThirtyDays;
	
	private Context context;
	private String propertyName;

	public DateSeparator(Context context, String propertyName) {
	    super(context);
	    this.context = context;
	    this.propertyName = propertyName;
	    
	    // These two fields are read from derived query columns, so the field is pointed at the
	    // alias. The switch below still uses the original name from the parameter.
	    if (propertyName.equals(SortableTaskField.earliest_date.name())) {
		this.propertyName = "case_earliest_date";
	    } else if (propertyName.equals(SortableTaskField.reminder.name())) {
		this.propertyName = "case_reminder_alarm";
	    }
	    
	    // The sign decides which way the bucket edges sit from today. For created, modified,
	    // deleted and completed the multiplier is -1, so mSevenDays is seven days before today
	    // rather than after.
	    int deltaMultiplier = 1;			// past dates for history fields, future dates otherwise
	    final SortableTaskField sortableTaskField = SortableTaskField.valueOf(propertyName);
	    switch (sortableTaskField) {
		case created:
		case modified:
		case deleted:
		case completed:
		    deltaMultiplier = -1;
		    break;
		default:
		    checkInTheFuture = true;
		    break;
	    }

	    // Edges are computed once from the current day. A separator kept past midnight keeps using
	    // the previous day's buckets.
	    mToday = CalendarHelper.getTodayBod().getTimeInMillis();
	    mTomorrow = CalendarHelper.getTodayBodPlusDelta(deltaMultiplier * 1).getTimeInMillis();
	    mSevenDays = CalendarHelper.getTodayBodPlusDelta(deltaMultiplier * 7).getTimeInMillis();
	    mFourteenDays = CalendarHelper.getTodayBodPlusDelta(deltaMultiplier * 14).getTimeInMillis();
	    mThirtyDays = CalendarHelper.getTodayBodPlusDelta(deltaMultiplier * 30).getTimeInMillis();
	}

	@Override
	public CharSequence getSeparatorText(Cursor cursor) {
	    final int position = cursor.getPosition();
	    final long currentTime = cursor.getLong(cursor.getColumnIndex(propertyName));
	    // The header is computed first as if this row starts a group; the checks below clear it
	    // when the previous row falls in the same bucket.
	    CharSequence separatorStr = getSeparatorText(currentTime);
 	    long completed = cursor.getLong(cursor.getColumnIndex(TaskColumns.completed.name()));
	    long prevCompleted = 0;
	    if (cursor.moveToPrevious()) {
	        prevCompleted = cursor.getLong(cursor.getColumnIndex(TaskColumns.completed.name()));
		final long prevTime = cursor.getLong(cursor.getColumnIndex(propertyName));
		// Dated rows are compared by their bucket text, not their raw time. Tasks due in 3 and 5
		// days both give Next7Days, so only the first of them gets a header.
		if (currentTime > 0) {
		    // When the previous row had no date and this one has, the bucket header is kept.
		    if (prevTime > 0) {
			final CharSequence prevSeparatorText = getSeparatorText(prevTime);
			if (!StringUtils.areNotEqual(separatorStr, prevSeparatorText)) {
			    //from here and on we should not add separator because next separator is going to be the same as it is.
			    separatorStr = null;
			}
		    }
		} else {
		    // An undated row gets "no date" only when the previous row had a date; a run of
		    // undated rows shares one header.
		    if (currentTime == prevTime) {
			separatorStr = null;
		    } else {
			separatorStr = context.getString(R.string.noDate);
		    }
		}
	    }
	    cursor.moveToPosition(position);
	    return TaskListSeparatorFactory.getCharSequence(context, getCompletedTaskFilterEnum(), completed, prevCompleted, separatorStr);
        }

	/**
	 * Maps a time to a bucket label after truncating it to the start of its day, so times within
	 * one day always compare equal to the same edge. A value of 0 means no date.
	 */
	private CharSequence getSeparatorText(long millis) {
	    CharSequence separatorText = null;
	    if (millis == 0) {
		separatorText = context.getString(R.string.noDate); 
	    } else {
		calendar.setTimeInMillis(millis);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		millis = calendar.getTimeInMillis();
		// Future buckets are checked from the furthest edge inward. A task due 10 days from now
		// fails "> mFourteenDays", passes "> mSevenDays", and gets From7To14Days.
		if (checkInTheFuture) {
		    if (millis > mThirtyDays) {
			separatorText = context.getString(R.string.Over30Days);
		    } else if (millis > mFourteenDays) {
			separatorText = context.getString(R.string.From15To30Days);
		    } else if (millis > mSevenDays) {
			separatorText = context.getString(R.string.From7To14Days);
		    } else if (millis > mTomorrow) {
			separatorText = context.getString(R.string.Next7Days);
		    } else if (millis > mToday) {
			separatorText = context.getString(R.string.Tomorrow);
		    } else if (millis == mToday) {
			separatorText = context.getString(R.string.Today);
		    } else if (millis < mToday){
			// Past dates are named by field: overdue for due date, started for start date, and a
			// generic passed label otherwise.
			if (SortableTaskField.due_date.name().equals(propertyName)) {
			    separatorText = context.getString(R.string.Overdue);
			} else if (SortableTaskField.start_date.name().equals(propertyName)) {
			    separatorText = context.getString(R.string.Started);
			} else {
			    separatorText = context.getString(R.string.date_passed);
			}
		    } else {
			separatorText = null;
		    }
		} else {
		    // History buckets use "<" against edges lying in the past. A task completed 10 days
		    // ago is not before today-14 but is before today-7, so it gets From7To14Days;
		    // yesterday is before today but not before today-1, so it gets Yesterday.
		    if (millis < mThirtyDays) {
			separatorText = context.getString(R.string.Over30Days);
		    } else if (millis < mFourteenDays) {
			separatorText = context.getString(R.string.From15To30Days);
		    } else if (millis < mSevenDays) {
			separatorText = context.getString(R.string.From7To14Days);
		    } else if (millis < mTomorrow) {
			separatorText = context.getString(R.string.Prev7Days);
		    } else if (millis < mToday) {
			separatorText = context.getString(R.string.Yesterday);
		    } else if (millis == mToday) {
			separatorText = context.getString(R.string.Today);
		    } else {
			separatorText = null;
		    }
		}
	    }
	    return separatorText;
	}
    }

    private static class StringSeparator extends TaskListSeparator {
	private Context context;
	private String propertyName;

	public StringSeparator(Context context, String propertyName) {
	    super(context);
	    this.context = context;
	    this.propertyName = propertyName;
	}

	@Override
	public CharSequence getSeparatorText(Cursor cursor) {
	    final int position = cursor.getPosition();
	    // Groups alphabetically by first character. The comparison ignores case, but the header
	    // keeps the current row's original case.
	    final String currentCaseStr = cursor.getString(cursor.getColumnIndex(propertyName));
	    CharSequence separatorText = null;
	    long completed = cursor.getLong(cursor.getColumnIndex(TaskColumns.completed.name()));
	    long prevCompleted = 0;
	    if (cursor.moveToPrevious()) {
		prevCompleted = cursor.getLong(cursor.getColumnIndex(TaskColumns.completed.name()));
		final String prevCaseStr = cursor.getString(cursor.getColumnIndex(propertyName));
		if (StringUtils.isNotEmpty(currentCaseStr)) {
		    if (StringUtils.isNotEmpty(prevCaseStr)) {
			// For "apple" after "Avocado" both start with a, so there is no header. For "banana"
			// after "apple" the header is "b".
			if (!(currentCaseStr.subSequence(0, 1)).toString().equalsIgnoreCase(prevCaseStr.subSequence(0, 1).toString())) {
			    separatorText = currentCaseStr.subSequence(0, 1);
			}
		    } else {
			// The first non-empty value after an empty one always starts a new letter group.
			separatorText = currentCaseStr.subSequence(0, 1);
		    }
		}
	    } else {
		// Rows with an empty value never get a letter header, even on the first row.
		if (StringUtils.isNotEmpty(currentCaseStr)) {
		    separatorText = currentCaseStr.subSequence(0, 1);
		}
	    }
	    cursor.moveToPosition(position);
	    return TaskListSeparatorFactory.getCharSequence(context, getCompletedTaskFilterEnum(), completed, prevCompleted, separatorText);
	}
    }

    /**
     * Groups by the display name of a related entity (folder, context, tag, goal, assignee or
     * status). The name is read from a derived column, and an empty name forms its own "no entity"
     * group.
     */
    private static class WeakEntitySeparator extends TaskListSeparator {
	private Context context;
	private String propertyName;

	public WeakEntitySeparator(Context context, String propertyName) {
	    super(context);
	    this.context = context;
	    this.propertyName = propertyName;

	    // Maps the sort field to its derived name column; the strings must match the aliases
	    // checked again in getSeparatorText.
	    if (propertyName.equals(SortableTaskField.folder.name())) {
		this.propertyName = "case_folder";
	    } else if (propertyName.equals(SortableTaskField.context.name())) {
		this.propertyName = "case_context";
	    } else if (propertyName.equals(SortableTaskField.tag.name())) {
		this.propertyName = "case_tag";
	    } else if (propertyName.equals(SortableTaskField.goal.name())) {
		this.propertyName = "case_goal";
	    } else if (propertyName.equals(SortableTaskField.assignee.name())) {
		this.propertyName = "case_assignee";
	    } else if (propertyName.equals(SortableTaskField.status.name())) {
		    this.propertyName = "case_status_title";
	    }
	}

	@Override
	public CharSequence getSeparatorText(Cursor cursor) {
	    final int position = cursor.getPosition();
	    final String currentTitleStr = cursor.getString(cursor.getColumnIndex(propertyName));
	    CharSequence separatorText = null;
	    long completed = cursor.getLong(cursor.getColumnIndex(TaskColumns.completed.name()));
	    long prevCompleted = 0;
	    if (cursor.moveToPrevious()) {
		prevCompleted = cursor.getLong(cursor.getColumnIndex(TaskColumns.completed.name()));
		final String prevTitleStr = cursor.getString(cursor.getColumnIndex(propertyName));
		if (StringUtils.isNotEmpty(currentTitleStr)) {
		    //from here and on we should not add separator because next separator is going to be the same as it is.
		    if (!StringUtils.areNotEqual(currentTitleStr, prevTitleStr)) {
			separatorText = null;
		    } else {
			separatorText = currentTitleStr;
		    }
		} else {
		    // An empty value after a different value starts the "no folder" (or similar) group.
		    // Consecutive empty values share the header of the first.
		    if (!StringUtils.areNotEqual(currentTitleStr, prevTitleStr)) {
			separatorText = null;
		    } else {
			//here we should add a case for no - entity.
			if (propertyName.equals("case_folder")){
    			    separatorText = context.getString(R.string.NoFolder);
			} else if (propertyName.equals("case_context")) {
			    separatorText = context.getString(R.string.NoContext);
			} else if (propertyName.equals("case_tag")) {
			    separatorText = context.getString(R.string.NoTag);
			} else if (propertyName.equals("case_goal")) {
			    separatorText = context.getString(R.string.NoGoal);
			} else if (propertyName.equals("case_assignee")) {
			    separatorText = context.getString(R.string.NoAssignee);
			} else if (propertyName.equals("case_status_title")) {
			    separatorText = context.getString(R.string.NoStatus);
			}
		    }
		}
	    } else {
		// A first row with an empty value gets no "no entity" header; that label appears only
		// after a named row.
		if (StringUtils.isNotEmpty(currentTitleStr)) {
		    separatorText = currentTitleStr;
		}
	    }
	    cursor.moveToPosition(position);
	    return TaskListSeparatorFactory.getCharSequence(context, getCompletedTaskFilterEnum(), completed, prevCompleted, separatorText);
	}
    }
}
