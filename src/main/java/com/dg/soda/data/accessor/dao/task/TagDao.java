/*
 * Reads Tag rows from the local SQLite tag table, either through the task_tag link table or by a
 * list of tag ids. Each row is mapped with WeakEntityBinding. The static finders open the readable
 * database on each call, while the instance overrides pass mapping and listing to WeakEntityDao.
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
import com.dg.soda.entity.task.Tag;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link Tag} 模型类的数据访问对象
 *
 */
public class TagDao extends WeakEntityDao<Tag> {
    /**
     * 构造函数
     *
     * @param context          Context
     * @param contentAuthority ContentProvider Authority
     */
    public TagDao(Context context, String contentAuthority) {
        super(context, contentAuthority);
    }

    /********
     * Tag DAO 专属方法
     *******/

    /**
     * 根据关联的任务 ID 查询
     *
     * @param context Context
     * @param taskId  任务 ID
     * @param full    true 全部字段，false增量字段
     * @return 列表
     */
    public static List<Tag> findByTaskId(Context context, long taskId, boolean full) {
        // Returned empty rather than null when the cursor is null or the task has no tags.
        List<Tag> list = new ArrayList<>();

        final SQLiteDatabase db = SodaDatabase.getHelper(context).getReadableDatabase();
        // Link rows with strong_entity_id = taskId join to tag._id through weak_entity_id; only
        // tag columns come back, sorted by title.
        final String sql = "SELECT tag.* FROM task_tag " +
                "INNER JOIN tag ON task_tag.weak_entity_id = tag._id " +
                "WHERE task_tag.strong_entity_id = ? ORDER BY title";
        Cursor cursor = db.rawQuery(sql, Converter.selectionArgs(taskId));
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // A fresh Tag per row, with the full flag choosing every field or only incremental
                // ones; the cursor closes after the loop.
                list.add(WeakEntityBinding.toModel(cursor, WeakEntityManager.newEntityInstance(Tag.class, full)));
            }
            cursor.close();
        }
        return list;
    }

    /**
     * 根据标签 ID 列表，查询标签列表
     *
     * @param context  Context
     * @param tagIds   标签 ID 列表
     * @return List<Tag>
     */
    public static List<Tag> findByIds(Context context, List<Long> tagIds) {
        // Builds a comma list from tagIds and puts it in place of the "?", so [12, 30] gives "_id
        // IN (12,30)"; order is left to the database.
        StringBuilder sb = new StringBuilder();
        for (Long relatedUuid : tagIds) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(relatedUuid);
        }
        String sql = "SELECT * FROM tag WHERE _id IN (?)";
        sql = sql.replace("?", sb.toString());

        final List<Tag> tagList = new ArrayList<>();
        final SQLiteDatabase db = SodaDatabase.getHelper(context).getReadableDatabase();
        final Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // No-argument constructor, so tags found by id skip the full or incremental
                // choice.
                Tag tag = WeakEntityBinding.toModel(cursor, new Tag());
                tagList.add(tag);
            }
            cursor.close();
        }
        return tagList;
    }

    /**
     * 实体模型转存值
     *
     * @param tag {@link Tag} 实体模型
     * @param full   true 全部字段，false增量字段
     * @return {@link ContentValues}
     */
    @Override
    public ContentValues toValues(Tag tag, boolean full) {
        // Public override delegating all conversion to WeakEntityDao.
        return super.toValues(tag, full);
    }


    /********
     * 重载
     ********/

    @Override
    public List<Tag> findAll() {
        // Passes Tag.class so the generic base can create tag instances.
        return findAll(Tag.class);
    }
}
