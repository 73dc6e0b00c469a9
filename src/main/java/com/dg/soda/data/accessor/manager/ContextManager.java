/*
 * A static pass-through that returns the SodaContext entries linked to a task by delegating to
 * ContextDao, forwarding includeSystem unchanged.
 */
package com.dg.soda.data.accessor.manager;

import android.content.Context;

import com.dg.soda.data.accessor.dao.task.ContextDao;
import com.dg.soda.entity.task.SodaContext;

import java.util.List;

@SuppressWarnings("unused")
public final class ContextManager {

    private ContextManager() {
    }

    public static List<SodaContext> findByTaskId(Context context, long taskId, boolean includeSystem) {
        return ContextDao.findByTaskId(context, taskId, includeSystem);
    }
}
