/*
 * Produces a readable recurrence description for a task by filling an EventRecurrence and handing
 * it to EventRecurrenceFormatter.
 */
package com.dg.android.soda.ui.helper;

import android.content.Context;

import com.android.calendar.recurrencepicker.EventRecurrence;
import com.android.calendar.recurrencepicker.EventRecurrenceFormatter;
import com.dg.soda.data.accessor.util.CalendarHelper;
import com.dg.soda.entity.task.Task;

public final class RecurrenceHelper {

	private RecurrenceHelper() {
	}

	public static String formatRecurrence(Context context, Task task){
		EventRecurrence recurrence = new EventRecurrence();
		// assume that it is a repetitive task and a next occurrence can be determined
		if (!task.getRepeatPattern().contains("PARENT")) recurrence.setStartDate(CalendarHelper.getNextOccurrence(task.getRepeatPattern(), task.getDueDate(), task.getTimeZone()));
		recurrence.setRepeatFrom(task.getRepeatFrom());
		recurrence.parse(task.getRepeatPattern());
		return formatRecurrence(context, recurrence);
	}
	
	public static String formatRecurrence(Context context, EventRecurrence recurrence){
		return EventRecurrenceFormatter.getRepeatString(context, context.getResources(), recurrence, true);
	}
}
