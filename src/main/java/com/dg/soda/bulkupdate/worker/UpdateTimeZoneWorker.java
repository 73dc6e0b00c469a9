/*
 * Moves each listed task to a new time zone while keeping its shown date and time numbers, then
 * saves the changed tasks in one batch. Remove reuses update; the three-argument remove throws
 * UnsupportedOperationException.
 */
package com.dg.soda.bulkupdate.worker;

import android.content.Context;

import com.dg.soda.bulkupdate.BulkUpdateWorker;
import com.dg.soda.commons.util.StringUtils;
import com.dg.soda.data.accessor.manager.TaskManager;
import com.dg.soda.data.accessor.util.CalendarHelper;
import com.dg.soda.entity.task.Task;

import java.util.ArrayList;
import java.util.List;

public class UpdateTimeZoneWorker implements BulkUpdateWorker<String> {

    @Override
    public void update(Context context, long[] ids, String timeZone) {
        List<Task> taskList = new ArrayList<>(ids.length);
        Task task;
        for (long id : ids) {
            task = TaskManager.findById(context, "com.dg.soda", id, true, false);
            // Tasks whose zone already equals the requested one by StringUtils.areNotEqual are
            // skipped and not written.
            if (task != null && StringUtils.areNotEqual(task.getTimeZone(), timeZone)) {
                //convert to selected timeZone keeping the displayed date and time numbers the same
                CalendarHelper.changeTimeZoneKeepAbsoluteNumbers(task, timeZone);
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
        // Uses update with an empty zone string, so tasks are compared and converted exactly as
        // for any other zone value.
        update(context, ids, "");
    }
}
