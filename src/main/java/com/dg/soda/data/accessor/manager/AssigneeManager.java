/*
 * A static facade that cannot be instantiated; it forwards assignee lookups by id list or by task
 * id to AssigneeDao and adds no logic of its own.
 */
package com.dg.soda.data.accessor.manager;

import android.content.Context;

import com.dg.soda.data.accessor.dao.task.AssigneeDao;
import com.dg.soda.entity.task.Assignee;

import java.util.List;

@SuppressWarnings("unused")
public final class AssigneeManager {

    private AssigneeManager() {
    }

    public static List<Assignee> findByIds(Context context, List<Long> ids) {
        return AssigneeDao.findByIds(context, ids);
    }

    /**
     * includeSystem is passed through unchanged, so AssigneeDao alone decides what it filters.
     */
    public static List<Assignee> findByTaskId(Context context, long taskId, boolean includeSystem) {
        return AssigneeDao.findByTaskId(context, taskId, includeSystem);
    }
}
