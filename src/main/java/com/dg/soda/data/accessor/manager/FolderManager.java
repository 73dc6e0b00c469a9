/*
 * A static pass-through to FolderDao that cannot be instantiated; it looks folders up by id list,
 * by task or by notebook and returns the DAO's list as is.
 */
package com.dg.soda.data.accessor.manager;

import android.content.Context;

import com.dg.soda.data.accessor.dao.task.FolderDao;
import com.dg.soda.entity.task.Folder;

import java.util.List;

@SuppressWarnings("unused")
public final class FolderManager {

    private FolderManager() {}

    public static List<Folder> findByIds(Context context, List<Long> ids) {
        return FolderDao.findByIds(context, ids);
    }

    public static List<Folder> findByTaskId(Context context, long taskId, boolean includeSystem) {
        return FolderDao.findByTaskId(context, taskId, includeSystem);
    }

    /**
     * NotebookManager.findById calls this with includeSystem false to fill a notebook's folder
     * list.
     */
    public static List<Folder> findByNotebookId(Context context, long notebookId, boolean includeSystem) {
        return FolderDao.findByNotebookId(context, notebookId, includeSystem);
    }
}
