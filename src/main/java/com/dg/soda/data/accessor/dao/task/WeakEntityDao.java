/*
 * Reads weak entities of any WeakEntity subtype through the content resolver, filling fresh
 * instances row by row via WeakEntityBinding. The table URI comes from a throwaway instance of the
 * requested class, which supplies its table name. findAll is the instance path and uses the DAO's
 * own context and authority. getUri and findById are static, so callers can fetch a single row
 * without a DAO. Both read paths close their cursor and tolerate a null cursor, returning an empty
 * list or null.
 */
package com.dg.soda.data.accessor.dao.task;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.dg.soda.data.accessor.binding.WeakEntityBinding;
import com.dg.soda.data.accessor.provider.ProviderContract;
import com.dg.soda.data.accessor.util.Converter;
import com.dg.soda.datastore.TableColumn;
import com.dg.soda.entity.task.WeakEntity;

import java.util.ArrayList;
import java.util.List;

public abstract class WeakEntityDao<T extends WeakEntity> extends ModelDao<T> {

    WeakEntityDao(Context context, String authority) {
        super(context, authority);
    }

    @Override
    protected List<T> findAll(Class<T> entityClass) {
        List<T> list = new ArrayList<>();
        Cursor cursor = mContext.getContentResolver()
                .query(getUri(entityClass, mContentAuthority), null, null, null, TableColumn.WeakEntityColumns.title.name() + " COLLATE NOCASE");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                T object = toModel(cursor, entityClass);
                list.add(object);
            }
            cursor.close();
        }
        return list;
    }

    public static <T extends WeakEntity> Uri getUri(Class<T> entityClass, String authority) {
        // The instance exists only to report its table name; the URI is the provider base URI plus
        // that name as one extra path segment.
        T entity = createEntity(entityClass);
        return ProviderContract.getBaseContentUri(authority).buildUpon().appendPath(entity.getTableName()).build();
    }

    @Override
    protected T toModel(Cursor cursor, Class<T> entityClass) {
        T resource = createEntity(entityClass);
        WeakEntityBinding.toModel(cursor, resource);
        return resource;
    }

    public static <T extends WeakEntity> T findById(Context context, Class<T> entityClass, String authority, long id) {
        T resource = null;
        Uri uri = getUri(entityClass, authority);
        // Matches on the primary key and keeps at most the first row, so the result is null when
        // nothing matches or no cursor is returned.
        Cursor cursor = context.getContentResolver().query(uri, null, "_id = ?", Converter.selectionArgs(id), null);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                resource = createEntity(entityClass);
                WeakEntityBinding.toModel(cursor, resource);
            }
            cursor.close();
        }
        return resource;
    }

    @Override
    protected ContentValues toValues(T r, boolean insert) {
        return null;
    }
}
