/*
 * Reads SodaContext rows from the local SQLite context table, either through the task_context link
 * table or by a list of primary keys. Each cursor row is copied into a model by WeakEntityBinding.
 * The static finders fetch the readable database from SodaDatabase on every call and need no DAO
 * instance. The instance methods delegate mapping and listing to WeakEntityDao with the
 * SodaContext class token.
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
import com.dg.soda.entity.task.SodaContext;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link SodaContext} 模型类的数据访问对象
 *
 */
public class ContextDao extends WeakEntityDao<SodaContext> {
    /**
     * 构造函数
     *
     * @param context          Context
     * @param contentAuthority ContentProvider Authority
     */
    public ContextDao(Context context, String contentAuthority) {
        super(context, contentAuthority);
    }


    /********
     * SodaContext DAO 专属方法
     *******/

    /**
     * 根据关联的任务 ID 查询
     *
     * @param context Context
     * @param taskId  任务 ID
     * @param full    true 全部字段，false增量字段
     * @return 列表
     */
    public static List<SodaContext> findByTaskId(Context context, long taskId, boolean full) {
        // Stays empty when the cursor is null or nothing is linked, so callers get an empty list
        // rather than null.
        List<SodaContext> list = new ArrayList<>();

        final SQLiteDatabase db = SodaDatabase.getHelper(context).getReadableDatabase();
        // Selects only context columns: link rows with strong_entity_id equal to taskId are joined
        // to context._id via weak_entity_id and ordered by title.
        final String sql = "SELECT context.* FROM task_context " +
                "INNER JOIN context ON task_context.weak_entity_id = context._id " +
                "WHERE task_context.strong_entity_id = ? ORDER BY title";
        Cursor cursor = db.rawQuery(sql, Converter.selectionArgs(taskId));
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Each row goes into a new instance whose field set follows the full flag; the
                // cursor is closed once the loop reaches the end.
                list.add(WeakEntityBinding.toModel(cursor, WeakEntityManager.newEntityInstance(SodaContext.class, full)));
            }
            cursor.close();
        }
        return list;
    }

    public static List<SodaContext> findByIds(Context context, List<Long> ids) {
        // Comma-joins the ids and splices them into the IN list by replacing the single "?", so
        // [1, 2, 5] becomes "_id IN (1,2,5)"; no ORDER BY, so rows keep database order.
        StringBuilder sb = new StringBuilder();
        for (Long relatedUuid : ids) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(relatedUuid);
        }
        String sql = "SELECT * FROM context WHERE _id IN (?)";
        sql = sql.replace("?", sb.toString());

        final List<SodaContext> contextList = new ArrayList<>();
        final SQLiteDatabase db = SodaDatabase.getHelper(context).getReadableDatabase();
        final Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Built with the no-argument constructor, so unlike findByTaskId there is no full
                // or incremental choice here.
                SodaContext sodaContext = WeakEntityBinding.toModel(cursor, new SodaContext());
                contextList.add(sodaContext);
            }
            cursor.close();
        }
        return contextList;
    }

    /**
     * 实体模型转存值
     *
     * @param sodaContext {@link SodaContext} 实体模型
     * @param full        true 全部字段，false增量字段
     * @return {@link ContentValues}
     */
    @Override
    public ContentValues toValues(SodaContext sodaContext, boolean full) {
        // Made public here; the conversion itself is all in WeakEntityDao.
        return super.toValues(sodaContext, full);
    }


    /********
     * 重载
     ********/

    @Override
    public List<SodaContext> findAll() {
        // Supplies SodaContext.class so the generic findAll can create the right type.
        return findAll(SodaContext.class);
    }

}
