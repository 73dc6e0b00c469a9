/*
 * Reads and updates Reminder rows, mapping them with ReminderBinding in both directions. Lookups
 * by task, id list, id or uuid return models. findNextReminder and findActiveLocationReminders
 * divide reminders on type -4: the first skips that type and takes the earliest alarm, the second
 * returns only that type for tasks not completed. Writes go through the ContentResolver, except
 * one update overload that writes to a caller-supplied SQLiteDatabase.
 */
package com.dg.soda.data.accessor.dao.task;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.dg.soda.data.accessor.binding.ReminderBinding;
import com.dg.soda.data.accessor.manager.WeakEntityManager;
import com.dg.soda.data.accessor.provider.ProviderContract;
import com.dg.soda.data.accessor.provider.SodaDatabase;
import com.dg.soda.data.accessor.util.Converter;
import com.dg.soda.datastore.TableColumn;
import com.dg.soda.entity.task.Reminder;
import com.dg.soda.model.enums.ReminderStatusEnum;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * {@link Reminder} 模型类的数据访问对象
 *
 */
public class ReminderDao extends WeakEntityDao<Reminder> {
    /**
     * 构造函数
     *
     * @param context          Context
     * @param contentAuthority ContentProvider Authority
     */
    public ReminderDao(Context context, String contentAuthority) {
        super(context, contentAuthority);
    }


    /********
     * Reminder DAO 专属方法
     *******/

    /**
     * 根据关联的任务 ID 查询
     *
     * @param context Context
     * @param taskId  任务 ID
     * @param full    true 全部字段，false增量字段
     * @return 列表
     */
    public static List<Reminder> findByTaskId(Context context, long taskId, boolean full) {
        // The list stays empty when the cursor is null or the task has no reminders.
        List<Reminder> list = new ArrayList<>();

        final SQLiteDatabase db = SodaDatabase.getHelper(context).getReadableDatabase();
        // Reminders carry task_id themselves, so no link table is joined and no order is imposed.
        final String sql = "SELECT * FROM reminder WHERE task_id = ?";
        Cursor cursor = db.rawQuery(sql, Converter.selectionArgs(taskId));
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // A new instance per row from newEntityInstance, so full selects all fields or the
                // incremental subset.
                list.add(ReminderBinding.toModel(cursor, WeakEntityManager.newEntityInstance(Reminder.class, full)));
            }
            cursor.close();
        }
        return list;
    }

    public static List<Reminder> findByIds(Context context, List<Long> ids) {
        // Comma-joins the ids and substitutes them for the "?", so [5, 6] becomes "_id IN (5,6)";
        // rows are built with new Reminder() and no full flag.
        StringBuilder sb = new StringBuilder();
        for (Long relatedUuid : ids) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(relatedUuid);
        }
        String sql = "SELECT * FROM reminder WHERE _id IN (?)";
        sql = sql.replace("?", sb.toString());

        final List<Reminder> reminderList = new ArrayList<>();
        final SQLiteDatabase db = SodaDatabase.getHelper(context).getReadableDatabase();
        final Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Reminder reminder = ReminderBinding.toModel(cursor, new Reminder());
                reminderList.add(reminder);
            }
            cursor.close();
        }
        return reminderList;
    }

    public static Reminder findById(Context context, String contentAuthority, long id) {
        // Resolves the provider URI from the Reminder class and reads the first row with that _id;
        // null when none is found.
        final Uri uri = getUri(Reminder.class, contentAuthority);
        final String selection = "_id = ?";
        final Cursor cursor = context.getContentResolver().query(uri, null, selection, Converter.selectionArgs(id), null);
        Reminder reminder = null;
        if (cursor != null) {
            if (cursor.moveToNext()) {
                reminder = ReminderBinding.toModel(cursor, new Reminder());
            }
            cursor.close();
        }
        return reminder;
    }

    public static Reminder findByUuid(Context context, String contentAuthority, String uuid) {
        Uri uri = ProviderContract.Reminder.getContentUri(contentAuthority);
        // Looks up by uuid through the provider and passes the uuid string as the bound argument.
        final Cursor cursor = context.getContentResolver().query(uri, null, "uuid = ?", new String[]{uuid}, null);
        if (cursor == null) {
            return null;
        }
        // The finally block closes the cursor even if mapping throws; only the first row is used,
        // and null means no match.
        try {
            return cursor.moveToNext() ? ReminderBinding.toModel(cursor, new Reminder()) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * 实体模型转存值
     *
     * @param reminder {@link Reminder} 实体模型
     * @param full     true 全部字段，false增量字段
     * @return {@link ContentValues}
     */
    @Override
    public ContentValues toValues(Reminder reminder, boolean full) {
        return super.toValues(reminder, full);
    }


    /********
     * 重载
     ********/

    @Override
    public List<Reminder> findAll() {
        return findAll(Reminder.class);
    }


    /**
     * 选中的一个待执行的提醒
     *
     * @param context          Context
     * @param contentAuthority ContentProvider Authority
     * @return {@link Reminder}
     */
    public static Reminder findNextReminder(Context context, String contentAuthority) {
        Uri uri = ProviderContract.Reminder.getContentUri(contentAuthority);
        // Skips type -4 and keeps status 0, 1 or 3. The sort-order string also carries LIMIT 1, so
        // the query asks for just the row with the smallest alarm value. For alarms 500, 200 and
        // 900, the row with 200 is returned.
        Cursor cursor = context.getContentResolver().query(
                uri,
                null,
                "type != -4 AND status IN (0,1,3)",
                null,
                "alarm ASC LIMIT 1"
        );

        Reminder reminder = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                reminder = ReminderBinding.toModel(cursor, new Reminder());
            }
            cursor.close();
        }
        return reminder;
    }

    /**
     * 更新提醒
     *
     * @param context          {@link Context}
     * @param contentAuthority ContentProvider Authority
     * @param reminder         {@link Reminder} 实体模型
     */
    public static void update(Context context, String contentAuthority, Reminder reminder) {
        Uri uri = ProviderContract.Reminder.getContentUri(contentAuthority);
        // Goes through the ContentResolver, so the provider performs the write; all mapped columns
        // are written, and rows are matched by reminder.getId().
        context.getContentResolver().update(
                uri, ReminderBinding.toValues(reminder),
                "_id = ?",
                Converter.selectionArgs(reminder.getId())
        );
    }

    /**
     * 直接通过数据库更新提醒
     *
     * @param context          {@link Context}
     * @param contentAuthority ContentProvider Authority
     * @param db               数据库
     * @param reminder         {@link Reminder} 实体模型
     */
    public static void update(Context context, String contentAuthority, SQLiteDatabase db, Reminder reminder) {
        // Writes straight to the supplied database and table "reminder", bypassing the
        // ContentResolver; the match is again on _id.
        db.update(
                "reminder", ReminderBinding.toValues(reminder),
                "_id = ?",
                Converter.selectionArgs(reminder.getId())
        );
    }

    /**
     * 获取地点提醒查询所有地点提醒
     *
     * @param context        {@link Context}
     * @param authority      ContentProvider Authority
     * @param fromCheckPoint 指定检测点 checkPoint, 查询检测点之后的数据
     */
    public static List<Reminder> findActiveLocationReminders(Context context, String authority, long fromCheckPoint) {
        List<Reminder> list = new ArrayList<>();

        final SQLiteDatabase db = SodaDatabase.getHelper(context).getReadableDatabase();
        // Only type -4 reminders with status 0, 1 or 3 whose task has completed = 0 qualify.
        // fromCheckPoint is inlined as a number, so 0 returns every such reminder, and 1000 keeps
        // those with modified of 1000 or more.
        final String sql = "SELECT reminder.* FROM reminder "
                + "INNER JOIN task ON reminder.task_id = task._id "
                + "WHERE task.completed = 0 "
                + "  AND reminder.modified >= " + fromCheckPoint
                + "   AND reminder.type = -4 "
                + "  AND reminder.status IN (0,1,3)";

        Cursor cursor = db.rawQuery(sql,null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Rows are built with new Reminder(), and the list is empty when the cursor is
                // null or nothing matches.
                list.add(ReminderBinding.toModel(cursor, new Reminder()));
            }
            cursor.close();
        }
        return list;
    }

    /**
     * 批量更新状态
     *
     * @param context   {@link Context}
     * @param authority ContentProvider Authority
     * @param uuids     收到的 uuid
     * @param status    {@link ReminderStatusEnum}
     */
    public static void updateStatusByUuid(Context context, String authority, List<String> uuids, ReminderStatusEnum status) {
        final Uri uri = ProviderContract.Reminder.getContentUri(authority);
        final ContentValues values = new ContentValues();
        // Every matched row gets the same status value, taken from the enum's value().
        values.put(TableColumn.ReminderColumns.status.name(), status.value());

        // One "?" is added per uuid, with a comma between neighbours; three uuids yield "uuid IN
        // (?,?,?)" and args of length 3. An empty list yields "uuid IN ()" with no args.
        StringBuilder selection = new StringBuilder("uuid IN (");
        final String[] selectionArgs = new String[uuids.size()];
        int index = 0;
        Iterator<String> iter = uuids.iterator();
        while (iter.hasNext()) {
            selectionArgs[index++] = String.valueOf(iter.next());
            selection.append("?");
            if (iter.hasNext()) {
                selection.append(",");
            }
        }
        selection.append(")");
        context.getContentResolver().update(uri, values, selection.toString(), selectionArgs);
    }

}
