/*
 * Sets or strips the time of day on each listed task's start or due date, chosen by the
 * BulkUpdateDataType given at construction. Update writes the time and marks it set. Remove strips
 * it only from tasks whose time-set flag is on. After each change, reminder alarm times are
 * recomputed, and all changed tasks are written in one bulkUpdate call with the extra true flag.
 * The three-argument remove throws UnsupportedOperationException.
 */
package com.dg.soda.bulkupdate.worker;

import android.content.Context;

import com.dg.soda.bulkupdate.BulkUpdateDataType;
import com.dg.soda.bulkupdate.BulkUpdateWorker;
import com.dg.soda.data.accessor.manager.TaskManager;
import com.dg.soda.data.accessor.util.CalendarHelper;
import com.dg.soda.entity.task.Task;

import java.util.ArrayList;
import java.util.List;

public class UpdateTimeWorker implements BulkUpdateWorker<Long> {

    /**
     * Only StartTime and DueTime are handled; any other value throws IllegalStateException as soon
     * as a task is found.
     */
    private final BulkUpdateDataType bulkUpdateDataType;

    public UpdateTimeWorker(BulkUpdateDataType bulkUpdateDataType) {
        this.bulkUpdateDataType = bulkUpdateDataType;
    }

    @Override
    public void update(Context context, long[] ids, Long time) {
        List<Task> taskList = new ArrayList<>(ids.length);
        Task task;
        for (long id : ids) {
            task = TaskManager.findById(context, "com.dg.soda", id, true, false);
            if (task != null) {
                switch (bulkUpdateDataType) {
                    case StartTime:
                        // A positive date keeps its day and takes the new time through
                        // CalendarHelper.replaceTime. A date of 0 or less is replaced by the time
                        // value itself, so the argument becomes the whole date.
                        if (task.getStartDate() > 0) {
                            task.setStartDate(CalendarHelper.replaceTime(task.getStartDate(), time));
                        } else
                            task.setStartDate(time);
                        // No equality check is made here, so every found task is flagged,
                        // recomputed and queued even when its time already matches.
                        task.setStartTimeSet(true);
                        TaskManager.setRemindersAlarmTime(task);
                        taskList.add(task);
                        break;
                    case DueTime:
                        if (task.getDueDate() > 0) {
                            task.setDueDate(CalendarHelper.replaceTime(task.getDueDate(), time));
                        } else
                            task.setDueDate(time);
                        task.setDueTimeSet(true);
                        TaskManager.setRemindersAlarmTime(task);
                        taskList.add(task);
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
    public void remove(Context context, long[] ids) {
        List<Task> taskList = new ArrayList<>(ids.length);
        Task task;
        for (long id : ids) {
            task = TaskManager.findById(context, "com.dg.soda", id, true, false);
            if (task != null) {
                switch (bulkUpdateDataType) {
                    case StartTime:
                        // The time-set flag, not the date value, decides whether there is a time
                        // to strip. Tasks without the flag stay out of the batch.
                        if (task.isStartTimeSet()) {
                            // The flag is cleared together with removeTime so that the task's date
                            // and flag agree.
                            task.setStartDate(CalendarHelper.removeTime(task.getStartDate()));
                            task.setStartTimeSet(false);
                            TaskManager.setRemindersAlarmTime(task);
                            taskList.add(task);
                        }
                        break;
                    case DueTime:
                        if (task.isDueTimeSet()) {
                            task.setDueDate(CalendarHelper.removeTime(task.getDueDate()));
                            task.setDueTimeSet(false);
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
}
