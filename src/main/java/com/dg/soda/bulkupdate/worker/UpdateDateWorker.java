/*
 * Moves the start or due date of each listed task to a new calendar day, or clears it, depending
 * on the BulkUpdateDataType given at construction. Update keeps each task's existing time of day
 * and replaces only the year, month and day. Remove zeroes the date and resets its time-set flag
 * and modifier. Both paths recompute reminder alarm times for each changed task. They then write
 * all changed tasks in one TaskManager.bulkUpdate call, leaving out unchanged tasks and unknown
 * ids.
 */
package com.dg.soda.bulkupdate.worker;

import android.content.Context;

import com.dg.soda.bulkupdate.BulkUpdateDataType;
import com.dg.soda.bulkupdate.BulkUpdateWorker;
import com.dg.soda.data.accessor.manager.TaskManager;
import com.dg.soda.data.accessor.util.CalendarHelper;
import com.dg.soda.entity.task.Task;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class UpdateDateWorker implements BulkUpdateWorker<Long> {

    /**
     * Chooses which date field both update and remove touch. Only StartDate and DueDate are
     * handled; any other value throws IllegalStateException as soon as a task is found.
     */
    private final BulkUpdateDataType bulkUpdateDataType;

    public UpdateDateWorker(BulkUpdateDataType bulkUpdateDataType) {
        this.bulkUpdateDataType = bulkUpdateDataType;
    }

    @Override
    public void update(Context context, long[] ids, Long dateInMillis) {
        // The day is read in the default zone of GregorianCalendar.getInstance, so the instant
        // passed in only selects a calendar day and its time of day is dropped. A null
        // dateInMillis fails here on unboxing.
        Calendar inputDate = GregorianCalendar.getInstance();
        inputDate.setTimeInMillis(dateInMillis);
        int year = inputDate.get(Calendar.YEAR);
        int month = inputDate.get(Calendar.MONTH);
        int day = inputDate.get(Calendar.DATE);

        List<Task> taskList = new ArrayList<>(ids.length);
        Task task;
        Calendar existingDate;
        for (long id : ids) {
            task = TaskManager.findById(context, "com.dg.soda", id, true, false);
            if (task != null) {
                switch (bulkUpdateDataType) {
                    case StartDate:
                        // The fields are set on the helper's calendar, so the existing time of day
                        // survives. For example, a start at 15:30 on one day, given any instant on
                        // a later day, ends up on that later day at 15:30 in that calendar's zone.
                        existingDate = CalendarHelper.getTodayNoonUTCIfNotSet(task.getStartDate(), task.getTimeZone());
                        existingDate.set(Calendar.YEAR, year);
                        existingDate.set(Calendar.MONTH, month);
                        existingDate.set(Calendar.DATE, day);
                        // Only a real change is queued, so running the same date again writes
                        // nothing and leaves alarms as they are.
                        if (areNotEqual(task.getStartDate(), existingDate.getTimeInMillis())) {
                            task.setStartDate(existingDate.getTimeInMillis());
                            // Alarm times depend on the date, so they are recomputed after the
                            // date is set and before the task is queued.
                            TaskManager.setRemindersAlarmTime(task);
                            taskList.add(task);
                        }
                        break;
                    case DueDate:
                        existingDate = CalendarHelper.getTodayNoonUTCIfNotSet(task.getDueDate(), task.getTimeZone());
                        existingDate.set(Calendar.YEAR, year);
                        existingDate.set(Calendar.MONTH, month);
                        existingDate.set(Calendar.DATE, day);
                        if (areNotEqual(task.getDueDate(), existingDate.getTimeInMillis())) {
                            task.setDueDate(existingDate.getTimeInMillis());
                            TaskManager.setRemindersAlarmTime(task);
                            taskList.add(task);
                        }
                        break;
                    default:
                        throw new IllegalStateException();
                }
            }
        }
        if (!taskList.isEmpty()) {
            TaskManager.bulkUpdate(context, taskList, "com.dg.soda", true);
        }
    }

    @Override
    public void remove(Context context, long[] ids, long[] data) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void remove(Context context, long[] ids) {
        List<Task> taskList = new ArrayList<>(ids.length);
        Task task;
        for (long id : ids) {
            task = TaskManager.findById(context, "com.dg.soda", id, true, false);
            if (task != null) {
                switch (bulkUpdateDataType) {
                    case StartDate:
                        // A date of 0 counts as unset, so tasks without a start date are skipped.
                        // Clearing also resets the time-set flag and modifier, so no stale time or
                        // modifier remains.
                        if (areNotEqual(task.getStartDate(), 0L)) {
                            task.setStartDate(0L);
                            task.setStartTimeSet(false);
                            task.setStartDateMod(0);
                            TaskManager.setRemindersAlarmTime(task);
                            taskList.add(task);
                        }
                        break;
                    case DueDate:
                        if (areNotEqual(task.getDueDate(), 0L)) {
                            task.setDueDate(0L);
                            task.setDueTimeSet(false);
                            task.setDueDateMod(0);
                            TaskManager.setRemindersAlarmTime(task);
                            taskList.add(task);
                        }
                        break;
                    default:
                        throw new IllegalStateException();
                }
            }
        }
        if (!taskList.isEmpty()) {
            TaskManager.bulkUpdate(context, taskList, "com.dg.soda");
        }
    }

    /**
     * Compares by value because the arguments are boxed Long objects. A null argument throws
     * NullPointerException.
     */
    public boolean areEqual(Long lhs, Long rhs) {
        return lhs.longValue() == rhs.longValue();
    }

    public boolean areNotEqual(Long lhs, Long rhs) {
        return !areEqual(lhs, rhs);
    }
}
