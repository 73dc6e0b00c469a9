/*
 * A static pass-through that returns a task's goals from GoalDao, forwarding includeSystem
 * unchanged.
 */
package com.dg.soda.data.accessor.manager;

import android.content.Context;

import com.dg.soda.data.accessor.dao.task.GoalDao;
import com.dg.soda.entity.task.Goal;

import java.util.List;

public final class GoalManager {

    private GoalManager() {}

    public static List<Goal> findByTaskId(Context context, long taskId, boolean includeSystem) {
        return GoalDao.findByTaskId(context, taskId, includeSystem);
    }
}
