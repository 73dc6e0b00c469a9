/*
 * Reads and writes Assignee rows in the local SQLite database, either through the task_assignee
 * link table or by a list of primary keys. Each cursor row becomes a model through
 * WeakEntityBinding. The static finders open the readable database themselves and need no DAO
 * instance, while the instance overrides reuse the generic mapping of WeakEntityDao.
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
import com.dg.soda.entity.task.Assignee;

import java.util.ArrayList;
import java.util.List;

/**
 * Assignee 模型类的数据访问对象
 *
 */
public class AssigneeDao extends WeakEntityDao<Assignee> {
    /**
     * 构造函数
     *
     * @param context          Context
     * @param contentAuthority ContentProvider Authority
     */
    public AssigneeDao(Context context, String contentAuthority) {
        super(context, contentAuthority);
    }


    /********
     * Assignee DAO 专属方法
     *******/

    /**
     * 根据关联的任务 ID 查询
     *
     * @param context Context
     * @param taskId  任务 ID
     * @param full    true 全部字段，false增量字段
     * @return 列表
     */
    public static List<Assignee> findByTaskId(Context context, long taskId, boolean full) {
        // The list comes back empty, never null, when the cursor is null or the task has no linked
        // assignees.
        List<Assignee> list = new ArrayList<>();

        final SQLiteDatabase db = SodaDatabase.getHelper(context).getReadableDatabase();
        // Link rows whose strong_entity_id is taskId reach assignee rows through weak_entity_id,
        // results are sorted by title, and the inner join drops link rows whose assignee is gone.
        final String sql = "SELECT assignee.* FROM task_assignee " +
                "INNER JOIN assignee ON task_assignee.weak_entity_id = assignee._id " +
                "WHERE task_assignee.strong_entity_id = ? ORDER BY title";
        Cursor cursor = db.rawQuery(sql, Converter.selectionArgs(taskId));
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // newEntityInstance builds a fresh object per row, so the full flag decides
                // whether every field or only the incremental ones are set.
                list.add(WeakEntityBinding.toModel(cursor, WeakEntityManager.newEntityInstance(Assignee.class, full)));
            }
            cursor.close();
        }
        return list;
    }

    public static List<Assignee> findByIds(Context context, List<Long> ids) {
        // Ids are comma-joined and written into the IN list in place of the lone "?", so [3, 7]
        // gives "_id IN (3,7)"; models come from plain new Assignee() with no full flag.
        StringBuilder sb = new StringBuilder();
        for (Long relatedUuid : ids) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(relatedUuid);
        }
        String sql = "SELECT * FROM assignee WHERE _id IN (?)";
        sql = sql.replace("?", sb.toString());

        final List<Assignee> assigneeList = new ArrayList<>();
        final SQLiteDatabase db = SodaDatabase.getHelper(context).getReadableDatabase();
        final Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Assignee assignee = WeakEntityBinding.toModel(cursor, new Assignee());
                assigneeList.add(assignee);
            }
            cursor.close();
        }
        return assigneeList;
    }

    /**
     * 实体模型转存值
     *
     * @param assignee 实体模型
     * @param full     true 全部字段，false增量字段
     * @return {@link ContentValues}
     */
    @Override
    public ContentValues toValues(Assignee assignee, boolean full) {
        // Public override so callers outside the package can reach it; the whole mapping stays in
        // WeakEntityDao.
        return super.toValues(assignee, full);
    }


    /********
     * 重载
     ********/

    @Override
    public List<Assignee> findAll() {
        // Hands over the class token so the generic listing can build Assignee instances.
        return findAll(Assignee.class);
    }

}
