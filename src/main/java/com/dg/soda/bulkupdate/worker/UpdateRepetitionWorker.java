/*
 * Copies one repeat pattern and repeat-from value from a template task onto each listed task, then
 * saves the changed tasks in one batch. Tasks that already match the template by areEqual are
 * skipped. Both remove overloads throw UnsupportedOperationException.
 */
package com.dg.soda.bulkupdate.worker;

import android.content.Context;

import com.dg.soda.bulkupdate.BulkUpdateWorker;
import com.dg.soda.commons.util.StringUtils;
import com.dg.soda.data.accessor.manager.TaskManager;
import com.dg.soda.entity.task.Task;

import java.util.ArrayList;
import java.util.List;

public class UpdateRepetitionWorker implements BulkUpdateWorker<Task> {
    @Override
    public void update(Context context, long[] ids, Task data) {
        List<Task> taskList = new ArrayList<>(ids.length);
        Task task;
        for (long id : ids) {
            task = TaskManager.findById(context, "com.dg.soda", id, true, false);
            // Whenever a task is found, data is read, so a null template throws. A null repeat
            // pattern that reaches the PARENT check also throws.
            if (task != null && areNotEqual(task, data)) {
                // parent-based repetition only applies to tasks that have a parent
                if (!data.getRepeatPattern().contains("PARENT") || task.getParentId() != 0) {
                    task.setRepeatPattern(data.getRepeatPattern());
                    task.setRepeatFrom(data.getRepeatFrom());
                    taskList.add(task);
                }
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

    /**
     * Two tasks match only when both the pattern strings and the repeat-from values are equal. A
     * difference in either one makes the task eligible for the update.
     */
    public boolean areEqual(Task lhs, Task rhs) {
        return StringUtils.areEqual(lhs.getRepeatPattern(), rhs.getRepeatPattern()) &&
                (lhs.getRepeatFrom() == rhs.getRepeatFrom());
    }

    public boolean areNotEqual(Task lhs, Task rhs) {
        return !areEqual(lhs, rhs);
    }
}
