/*
 * Sets or clears the status of each listed task and saves the changed tasks in one batch. Update
 * gives one status to every task that differs from it. The three-argument remove resets matching
 * statuses to 0, and the two-argument remove throws UnsupportedOperationException.
 */
package com.dg.soda.bulkupdate.worker;

import android.content.Context;

import com.dg.soda.bulkupdate.BulkUpdateWorker;
import com.dg.soda.data.accessor.manager.TaskManager;
import com.dg.soda.entity.task.Task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UpdateStatusWorker implements BulkUpdateWorker<Long> {
    @Override
    public void update(Context context, long[] ids, Long status) {
        List<Task> taskList = new ArrayList<>(ids.length);
        Task task;
        for (long id : ids) {
            task = TaskManager.findById(context, "com.dg.soda", id, true, false);
            if (task != null) {
                // The comparison uses the status cut to int, while setStatus receives the full
                // Long value.
                if (task.getStatus() != status.intValue()) {
                    task.setStatus(status);
                    taskList.add(task);
                }
            }
        }
        if (!taskList.isEmpty()) {
            TaskManager.bulkUpdate(context, taskList, "com.dg.soda");
        }
    }

    @Override
    public void remove(Context context, long[] ids) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void remove(Context context, long[] ids, long[] statusIds) {
        if(statusIds != null) {
            // binarySearch needs ascending order, so the caller's array is sorted in place. For
            // example, {5, 2} becomes {2, 5}. A task with status 5 is found at index 1 and reset,
            // while a task with status 3 gets a negative result and keeps its status.
            Arrays.sort(statusIds);
        }
        List<Task> taskList = new ArrayList<>(ids.length);
        Task task;
        for (long id : ids) {
            task = TaskManager.findById(context, "com.dg.soda", id, true, false);
            if (task != null) {
                //resetStatus only if previous status is not 0
                if (task.getStatus() != 0) {
                    //reset status to 0 if no status selection is provided
                    //or if the current task status is among the provided ones
                    if (statusIds == null || (Arrays.binarySearch(statusIds, task.getStatus()) > -1)) {
                        task.setStatus(0L);
                        taskList.add(task);
                    }
                }
            }
        }
        if (!taskList.isEmpty()) {
            TaskManager.bulkUpdate(context, taskList, "com.dg.soda");
        }
    }
}
