/*
 * Flips the due-date modifier of each listed task between floating and due-by, then saves the
 * changed tasks in one batch. Each id is loaded through TaskManager.findById, and ids that find no
 * task are skipped. Only update is supported; both remove overloads throw
 * UnsupportedOperationException.
 */
package com.dg.soda.bulkupdate.worker;

import android.content.Context;

import com.dg.soda.bulkupdate.BulkUpdateWorker;
import com.dg.soda.data.accessor.manager.TaskManager;
import com.dg.soda.data.accessor.util.CalendarHelper;
import com.dg.soda.entity.task.Task;
import com.dg.soda.model.enums.DateModifier;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ToggleFloatingWorker implements BulkUpdateWorker<Void> {

    @Override
    public void update(Context context, long[] ids, Void value) {
        List<Task> taskList = new ArrayList<>(ids.length);
        Task task;
        Calendar dueDate;
        for (long id : ids) {
            task = TaskManager.findById(context, "com.dg.soda", id, true, false);
            if (task != null) {
                // A floating task becomes due-by with its due date untouched. Any other modifier
                // value becomes floating.
                if (task.getDueDateMod() == DateModifier.Floating.value())
                    task.setDueDateMod(DateModifier.DueBy.value());
                else {
                    task.setDueDateMod(DateModifier.Floating.value());
                    // When switching to floating, the due date is replaced by the calendar that
                    // CalendarHelper builds from the current due date and the task's time zone.
                    dueDate = CalendarHelper.getTodayNoonUTCIfNotSet(task.getDueDate(), task.getTimeZone());
                    task.setDueDate(dueDate.getTimeInMillis());
                }
                taskList.add(task);
            }
        }
        if (!taskList.isEmpty()) {
            TaskManager.bulkUpdate(context, taskList, "com.dg.soda");
        }
    }

    @Override
    public void remove(Context context, long[] ids, long[] data) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void remove(Context context, long[] ids) {
        throw new UnsupportedOperationException();
    }
}
