/*
 * Assigns one urgency value to each listed task and writes only the tasks that change in one
 * TaskManager batch. Both remove overloads throw UnsupportedOperationException.
 */
package com.dg.soda.bulkupdate.worker;

import android.content.Context;

import com.dg.soda.bulkupdate.BulkUpdateWorker;
import com.dg.soda.data.accessor.manager.TaskManager;
import com.dg.soda.entity.task.Task;

import java.util.ArrayList;
import java.util.List;

public class UpdateUrgencyWorker implements BulkUpdateWorker<Integer> {

    @Override
    public void update(Context context, long[] ids, Integer urgency) {
        List<Task> taskList = new ArrayList<>(ids.length);
        Task task;
        for (long id : ids) {
            task = TaskManager.findById(context, "com.dg.soda", id, true, false);
            if (task != null) {
                // Tasks already at this urgency are skipped, and if none change, bulkUpdate is not
                // called.
                if (task.getUrgency() != urgency) {
                    task.setUrgency(urgency);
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
}
