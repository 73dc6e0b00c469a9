/*
 * Reads Goal rows from the local SQLite goal table, either through the task_goal link table or by
 * a list of primary keys. Rows are mapped with WeakEntityBinding. The static finders open the
 * readable database themselves, while the instance overrides rely on WeakEntityDao for mapping and
 * listing.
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
import com.dg.soda.entity.task.Goal;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link Goal} 模型类的数据访问对象
 *
 */
public class GoalDao extends WeakEntityDao<Goal> {
    /**
     * 构造函数
     *
     * @param context          Context
     * @param contentAuthority ContentProvider Authority
     */
    public GoalDao(Context context, String contentAuthority) {
        super(context, contentAuthority);
    }


    /********
     * Goal DAO 专属方法
     *******/

    /**
     * 根据关联的任务 ID 查询
     *
     * @param context Context
     * @param taskId  任务 ID
     * @param full    true 全部字段，false增量字段
     * @return 列表
     */
    public static List<Goal> findByTaskId(Context context, long taskId, boolean full) {
        // Left empty when the cursor is null or no goals are linked, so the result is never null.
        List<Goal> list = new ArrayList<>();

        final SQLiteDatabase db = SodaDatabase.getHelper(context).getReadableDatabase();
        // Joins task_goal.weak_entity_id to goal._id for link rows whose strong_entity_id is
        // taskId, returning only goal columns sorted by title.
        final String sql = "SELECT goal.* FROM task_goal " +
                "INNER JOIN goal ON task_goal.weak_entity_id = goal._id " +
                "WHERE task_goal.strong_entity_id = ? ORDER BY title";
        Cursor cursor = db.rawQuery(sql, Converter.selectionArgs(taskId));
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // One new Goal per row; the full flag picks between all fields and the incremental
                // subset.
                list.add(WeakEntityBinding.toModel(cursor, WeakEntityManager.newEntityInstance(Goal.class, full)));
            }
            cursor.close();
        }
        return list;
    }

    public static List<Goal> findByIds(Context context, List<Long> ids) {
        // Ids are comma-joined and replace the "?" directly, so [2, 8, 11] becomes "_id IN
        // (2,8,11)"; nothing is bound as an argument.
        StringBuilder sb = new StringBuilder();
        for (Long relatedUuid : ids) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(relatedUuid);
        }
        String sql = "SELECT * FROM goal WHERE _id IN (?)";
        sql = sql.replace("?", sb.toString());

        final List<Goal> goalList = new ArrayList<>();
        final SQLiteDatabase db = SodaDatabase.getHelper(context).getReadableDatabase();
        final Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Plain constructor, so rows found by id carry no full or incremental choice.
                Goal goal = WeakEntityBinding.toModel(cursor, new Goal());
                goalList.add(goal);
            }
            cursor.close();
        }
        return goalList;
    }

    /**
     * 实体模型转存值
     *
     * @param goal {@link Goal} 实体模型
     * @param full true 全部字段，false增量字段
     * @return {@link ContentValues}
     */
    @Override
    public ContentValues toValues(Goal goal, boolean full) {
        // Public override; WeakEntityDao does the conversion.
        return super.toValues(goal, full);
    }


    /********
     * 重载
     ********/

    @Override
    public List<Goal> findAll() {
        // Gives the generic listing the Goal class token.
        return findAll(Goal.class);
    }

}
