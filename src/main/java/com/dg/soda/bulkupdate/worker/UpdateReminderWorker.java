/*
 * Deletes all reminders of each listed task and saves the affected tasks in one batch. Only the
 * two-argument remove is implemented; update and the three-argument remove throw
 * UnsupportedOperationException.
 */
package com.dg.soda.bulkupdate.worker;

import android.content.Context;

import com.dg.soda.bulkupdate.BulkUpdateWorker;
import com.dg.soda.commons.util.CollectionUtil;
import com.dg.soda.data.accessor.manager.TaskManager;
import com.dg.soda.entity.task.Reminder;
import com.dg.soda.entity.task.Task;
import com.dg.soda.model.enums.WeakEntityEnum;

import java.util.ArrayList;
import java.util.List;

public class UpdateReminderWorker implements BulkUpdateWorker<Void> {

    @Override
    public void update(Context context, long[] ids, Void value) {
        throw new UnsupportedOperationException();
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
                List<Reminder> reminders = task.getReminderList();
                // Tasks with no reminder list, or an empty one, are skipped, so they are neither
                // recomputed nor written.
                if (CollectionUtil.isNotEmpty(reminders)) {
                    for (Reminder reminder : reminders) {
                        // Reminders stay in the task's list with the Deleted state and are handed
                        // to bulkUpdate that way.
                        reminder.setState(WeakEntityEnum.EntityState.Deleted);
                    }
                    // Alarm times are recomputed after the state change, so they are based on the
                    // marked reminders.
                    TaskManager.setRemindersAlarmTime(task);
                    taskList.add(task);
                }
            }
        }
        if (!taskList.isEmpty()) {
            TaskManager.bulkUpdate(context, taskList, "com.dg.soda");
        }
    }
}
