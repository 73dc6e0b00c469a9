/*
 * Reads and deletes Note rows, linked to a task by their own task_id column rather than a link
 * table. findByTaskId reads the SQLite database directly. findById and delete go through the
 * ContentResolver with the given authority. All reads map rows with NoteMapper.
 */
package com.dg.soda.data.accessor.dao.task;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.dg.soda.data.accessor.binding.NoteMapper;
import com.dg.soda.data.accessor.manager.WeakEntityManager;
import com.dg.soda.data.accessor.provider.ProviderContract;
import com.dg.soda.data.accessor.provider.SodaDatabase;
import com.dg.soda.data.accessor.util.Converter;
import com.dg.soda.entity.task.Note;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link Note} 模型类的数据访问对象
 *
 */
public class NoteDao extends WeakEntityDao<Note> {
    /**
     * 构造函数
     *
     * @param context          Context
     * @param contentAuthority ContentProvider Authority
     */
    public NoteDao(Context context, String contentAuthority) {
        super(context, contentAuthority);
    }


    /********
     * Note DAO 专属方法
     *******/

    /**
     * 根据任务 ID 查询
     *
     * @param context Context
     * @param taskId  任务 ID
     * @param full    true 全部字段，false增量字段
     * @return 列表
     */
    public static List<Note> findByTaskId(Context context, long taskId, boolean full) {
        // An empty list is returned when the cursor is null or the task has no notes.
        List<Note> list = new ArrayList<>();

        final SQLiteDatabase db = SodaDatabase.getHelper(context).getReadableDatabase();
        // No ORDER BY, so notes come back in whatever order SQLite yields them.
        final String sql = "SELECT * FROM note WHERE task_id = ?";
        Cursor cursor = db.rawQuery(sql, Converter.selectionArgs(taskId));
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Each row fills a fresh Note from newEntityInstance, so full chooses all fields
                // or only incremental ones.
                list.add(NoteMapper.toModel(cursor, WeakEntityManager.newEntityInstance(Note.class, full)));
            }
            cursor.close();
        }
        return list;
    }

    public static Note findById(Context context, String contentAuthority, long id) {
        // The URI comes from the inherited getUri for the Note class, so the provider picks the
        // table.
        final Uri uri = getUri(Note.class, contentAuthority);
        final String selection = "_id = ?";
        final Cursor cursor = context.getContentResolver().query(uri, null, selection, Converter.selectionArgs(id), null);
        Note note = null;
        if (cursor != null) {
            // Only the first matching row is read; the result stays null when there is no row or
            // the cursor is null.
            if (cursor.moveToNext()) {
                note = NoteMapper.toModel(cursor, new Note());
            }
            cursor.close();
        }
        return note;
    }

    /**
     * 实体模型转存值
     *
     * @param note {@link Note} 实体模型
     * @param full true 全部字段，false增量字段
     * @return {@link ContentValues}
     */
    @Override
    public ContentValues toValues(Note note, boolean full) {
        return super.toValues(note, full);
    }


    /********
     * 重载
     ********/

    @Override
    public List<Note> findAll() {
        return findAll(Note.class);
    }


    /**
     * 删除笔记
     *
     * @param context   Context
     * @param authority ContentProvider Authority
     * @param note      {@link Note} 实体模型
     */
    public static void delete(Context context, String authority, Note note) {
        // Deletes by primary key only, through the provider, so note.getId() must already hold the
        // stored row's id.
        final Uri uri = ProviderContract.Note.getContentUri(authority);
        final String selection = "_id = ?";
        context.getContentResolver().delete(uri, selection, Converter.selectionArgs(note.getId()));
    }

}
