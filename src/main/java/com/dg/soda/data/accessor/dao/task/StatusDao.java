/*
 * Reads Status rows from the local SQLite status table by a list of primary keys and maps each
 * with WeakEntityBinding. Other reads and conversions are inherited from WeakEntityDao.
 */
package com.dg.soda.data.accessor.dao.task;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dg.soda.data.accessor.binding.WeakEntityBinding;
import com.dg.soda.data.accessor.provider.SodaDatabase;
import com.dg.soda.entity.task.Status;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link Status} 模型类的数据访问对象
 *
 */
public class StatusDao extends WeakEntityDao<Status> {
    /**
     * 构造函数
     *
     * @param context          Context
     * @param contentAuthority ContentProvider Authority
     */
    public StatusDao(Context context, String contentAuthority) {
        super(context, contentAuthority);
    }


    /********
     * Status DAO 专属方法
     *******/

    public static List<Status> findByIds(Context context, List<Long> ids) {
        // The ids are comma-joined and written over the single "?", so [1, 4] gives "_id IN
        // (1,4)"; no value is bound as an argument.
        StringBuilder sb = new StringBuilder();
        for (Long relatedUuid : ids) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(relatedUuid);
        }
        String sql = "SELECT * FROM status WHERE _id IN (?)";
        sql = sql.replace("?", sb.toString());

        final List<Status> statusList = new ArrayList<>();
        final SQLiteDatabase db = SodaDatabase.getHelper(context).getReadableDatabase();
        final Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Uses new Status() for each row, in database order; the list is empty if the
                // cursor is null or no id matches.
                Status status = WeakEntityBinding.toModel(cursor, new Status());
                statusList.add(status);
            }
            cursor.close();
        }
        return statusList;
    }

    /**
     * 实体模型转存值
     *
     * @param status 实体模型
     * @param full   true 全部字段，false增量字段
     * @return {@link ContentValues}
     */
    @Override
    public ContentValues toValues(Status status, boolean full) {
        // Public override; the base class does the mapping.
        return super.toValues(status, full);
    }


    /********
     * 重载
     ********/

    @Override
    public List<Status> findAll() {
        // Supplies Status.class so the generic listing builds the right type.
        return findAll(Status.class);
    }

}
