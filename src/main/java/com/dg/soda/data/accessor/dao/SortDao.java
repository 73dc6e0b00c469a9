/*
 * Reads and writes sort criteria rows through the content resolver, against a URI scoped to one
 * account by ProviderContract.SortCriteria.getContentUri. findById maps a whole row via
 * SortMapper. getSortCriteriaForMenu fetches only id, type and title of visible rows of one type,
 * ordered by position. save inserts when the id is 0 and otherwise updates by _id, and delete
 * removes by _id.
 */
package com.dg.soda.data.accessor.dao;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.dg.soda.data.accessor.binding.SortMapper;
import com.dg.soda.data.accessor.provider.ProviderContract;
import com.dg.soda.data.accessor.util.Converter;
import com.dg.soda.datastore.TableColumn;
import com.dg.soda.entity.sort.SortCriteria;
import com.dg.soda.model.enums.SortEntityTypeEnum;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public abstract class SortDao {

    static final String TAG = "SortDao";

    /**
     * Returns null when there is no cursor or no row matches. Only the first row is mapped, and
     * any cursor obtained is closed before returning.
     */
    public static SortCriteria findById(Context context, String accountUuid, long sortId) {
        SortCriteria sortCriteria = null;
        Uri uri = ProviderContract.SortCriteria.getContentUri(accountUuid);
        Cursor cursor = context.getContentResolver().query(uri, null, "_id = ?",
                Converter.selectionArgs(sortId), null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                sortCriteria = SortMapper.toModel(cursor);
            }
            cursor.close();
        }
        return sortCriteria;
    }

    /**
     * Builds light SortCriteria objects carrying only id, type and title, because only those three
     * columns are projected; every other field keeps its default. Visible is matched against 1. An
     * empty list, never null, comes back when nothing matches or no cursor is returned.
     */
    public static List<SortCriteria> getSortCriteriaForMenu(Context context, String accountUuid, SortEntityTypeEnum type) {
        List<SortCriteria> criteria = new ArrayList<>();
        Uri uri = ProviderContract.SortCriteria.getContentUri(accountUuid);
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{TableColumn.SortColumns._id.name(),
                        TableColumn.SortColumns.type.name(),
                        TableColumn.SortColumns.title.name()},
                "type = ? AND visible = ?",
                Converter.selectionArgs(type.value(), 1),
                TableColumn.SortColumns.position.name());
        if (cursor != null) {
            while (cursor.moveToNext()) {
                SortCriteria sortCriteria = new SortCriteria();
                sortCriteria.setId(cursor.getLong(cursor.getColumnIndex(TableColumn.SortColumns._id.name())));
                sortCriteria.setType(cursor.getInt(cursor.getColumnIndex(TableColumn.SortColumns.type.name())));
                sortCriteria.setTitle(cursor.getString(cursor.getColumnIndex(TableColumn.SortColumns.title.name())));
                criteria.add(sortCriteria);
            }
            cursor.close();
        }
        return criteria;
    }

    public static void save(Context context, String accountUuid, SortCriteria sortCriteria) {
        Uri uri = ProviderContract.SortCriteria.getContentUri(accountUuid);
        // An id of 0 marks an unsaved criterion. It gets a fresh random UUID and a position from
        // AbstractDao.getNextFreePosition before mapping, so both are in the inserted values. The
        // row id parsed from the returned URI is stored back on the object, so a second save
        // updates instead of inserting again.
        if (sortCriteria.getId() == 0) {
            sortCriteria.setUuid(UUID.randomUUID().toString());
            sortCriteria.setPosition(AbstractDao.getNextFreePosition(context, uri, Integer.MIN_VALUE));
            ContentValues values = SortMapper.toValues(sortCriteria);
            sortCriteria.setId(ContentUris.parseId(context.getContentResolver().insert(uri, values)));
        } else {
            // Existing rows are updated in place, matched by _id; uuid and position are not
            // reassigned on this path.
            ContentValues values = SortMapper.toValues(sortCriteria);
            context.getContentResolver().update(uri, values, "_id = ?", Converter.selectionArgs(sortCriteria.getId()));
        }
    }

    public static void delete(Context context, String accountUuid, SortCriteria sortCriteria) {
        Uri uri = ProviderContract.SortCriteria.getContentUri(accountUuid);
        context.getContentResolver().delete(uri, "_id = ?", Converter.selectionArgs(sortCriteria.getId()));
    }

}
