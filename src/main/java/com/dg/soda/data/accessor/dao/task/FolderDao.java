/*
 * Reads Folder rows from the local SQLite folder table, reached either from a notebook through
 * notebook_folder or from a task through task_folder, or by a list of primary keys. The two
 * link-table queries share one shape: the strong_entity_id column holds the owner id,
 * weak_entity_id points at folder._id, and results are ordered by title. Rows are mapped with
 * WeakEntityBinding. Instance overrides hand mapping and listing to WeakEntityDao.
 */
package com.dg.soda.data.accessor.dao.task;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dg.soda.data.accessor.binding.WeakEntityBinding;
import com.dg.soda.data.accessor.manager.WeakEntityManager;
import com.dg.soda.data.accessor.provider.SodaDatabase;
import com.dg.soda.data.accessor.util.Converter;
import com.dg.soda.entity.task.Folder;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link Folder} 模型类的数据访问对象
 *
 */
public class FolderDao extends WeakEntityDao<Folder> {
    /**
     * 构造函数
     *
     * @param context          Context
     * @param contentAuthority ContentProvider Authority
     */
    public FolderDao(Context context, String contentAuthority) {
        super(context, contentAuthority);
    }

    /********
     * Folder DAO 专属方法
     *******/

    /**
     * 根据关联的笔记本 ID 查询
     *
     * @param context    Context
     * @param notebookId 笔记本 ID
     * @param full       true 全部字段，false增量字段
     * @return 列表
     */
    public static List<Folder> findByNotebookId(Context context, long notebookId, boolean full) {
        // An empty list, not null, is returned when the cursor is null or the notebook owns no
        // folders.
        List<Folder> list = new ArrayList<>();

        final SQLiteDatabase db = SodaDatabase.getHelper(context).getReadableDatabase();
        // Filters notebook_folder on strong_entity_id = notebookId and joins each link's
        // weak_entity_id to folder._id; link rows with no matching folder are dropped by the inner
        // join.
        final String sql = "SELECT folder.* FROM notebook_folder " +
                "INNER JOIN folder ON notebook_folder.weak_entity_id = folder._id " +
                "WHERE notebook_folder.strong_entity_id = ? ORDER BY title";
        Cursor cursor = db.rawQuery(sql, Converter.selectionArgs(notebookId));
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Creates one fresh Folder per row, with the full flag choosing all fields or only
                // incremental ones, then closes the cursor after the last row.
                list.add(WeakEntityBinding.toModel(cursor, WeakEntityManager.newEntityInstance(Folder.class, full)));
            }
            cursor.close();
        }
        return list;
    }

    /**
     * 根据关联的任务 ID 查询
     *
     * @param context Context
     * @param taskId  任务 ID
     * @param full    true 全部字段，false增量字段
     * @return 列表
     */
    public static List<Folder> findByTaskId(Context context, long taskId, boolean full) {
        // Same pattern as findByNotebookId, only the link table differs.
        List<Folder> list = new ArrayList<>();

        final SQLiteDatabase db = SodaDatabase.getHelper(context).getReadableDatabase();
        // task_folder rows with strong_entity_id = taskId lead to folders; one folder linked to
        // the task twice would appear twice.
        final String sql = "SELECT folder.* FROM task_folder " +
                "INNER JOIN folder ON task_folder.weak_entity_id = folder._id " +
                "WHERE task_folder.strong_entity_id = ? ORDER BY title";
        Cursor cursor = db.rawQuery(sql, Converter.selectionArgs(taskId));
        if (cursor != null) {
            while (cursor.moveToNext()) {
                list.add(WeakEntityBinding.toModel(cursor, WeakEntityManager.newEntityInstance(Folder.class, full)));
            }
            cursor.close();
        }
        return list;
    }

    /**
     * Turns the ids into a comma list written in place of the "?", so [4, 9] yields "_id IN
     * (4,9)"; results are not sorted.
     */
    public static List<Folder> findByIds(Context context, List<Long> ids) {
        StringBuilder sb = new StringBuilder();
        for (Long relatedUuid : ids) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(relatedUuid);
        }
        String sql = "SELECT * FROM folder WHERE _id IN (?)";
        sql = sql.replace("?", sb.toString());

        final List<Folder> folderList = new ArrayList<>();
        final SQLiteDatabase db = SodaDatabase.getHelper(context).getReadableDatabase();
        final Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Uses new Folder(), so no full flag applies to rows found by id.
                Folder folder = WeakEntityBinding.toModel(cursor, new Folder());
                folderList.add(folder);
            }
            cursor.close();
        }
        return folderList;
    }

    /**
     * 实体模型转存值
     *
     * @param folder 实体模型
     * @param full   true 全部字段，false增量字段
     * @return {@link ContentValues}
     */
    @Override
    public ContentValues toValues(Folder folder, boolean full) {
        // Public override of the base conversion, which does all the work.
        return super.toValues(folder, full);
    }


    /********
     * 重载
     ********/

    @Override
    public List<Folder> findAll() {
        // Passes Folder.class so the generic base can instantiate folders.
        return findAll(Folder.class);
    }

}
