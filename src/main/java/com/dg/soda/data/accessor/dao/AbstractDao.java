package com.dg.soda.data.accessor.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.dg.soda.data.accessor.provider.SodaAbstractProvider;
import com.dg.soda.data.accessor.provider.SodaDatabase;
import com.dg.soda.data.accessor.util.Converter;
import com.dg.soda.data.accessor.util.PositionUtil;
import com.dg.soda.datastore.TableColumn;

import java.util.List;

public abstract class AbstractDao {

    static final String[] POSITION_PROJECTION = new String[] {TableColumn.BoardBaseColumns.position.name()};

    /**
     * Get the nearest position below the specified position
     * @param context Application context
     * @param contentUri The content URI
     * @param position The reference position
     * @return the nearest lower position, or Integer.MIN_VALUE if there is none
     */
    public static int getMinPosition (Context context, Uri contentUri, Integer position) {
        Integer value = null;
        StringBuilder selection = new StringBuilder();
        selection.append(TableColumn.BoardBaseColumns.position.name());
        selection.append(" < ");
        selection.append("? ");
        Cursor cursor = context.getContentResolver().query(contentUri, POSITION_PROJECTION, selection.toString(), new String[] {position.toString()},
                TableColumn.BoardBaseColumns.position.name() + " DESC LIMIT 1");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                value = cursor.getInt(cursor.getColumnIndexOrThrow(TableColumn.BoardBaseColumns.position.name()));
            }
            cursor.close();
        }

        return (value == null)
                ?   Integer.MIN_VALUE
                :   value;
    }

    /**
     * Get the next free position (position up from the specified position)
     * @param context Application context
     * @param contentUri The content URI
     * @param position The reference position
     * @return the next position
     */
    public static int getNextFreePosition (Context context, Uri contentUri, Integer position) {
        Integer value = null;
        StringBuilder selection = new StringBuilder();
        selection.append(TableColumn.BoardBaseColumns.position.name());
        selection.append(" > ");
        selection.append("? ");
        Cursor cursor = context.getContentResolver().query(contentUri, POSITION_PROJECTION, selection.toString(), new String[] {position.toString()},
                TableColumn.BoardBaseColumns.position.name() + " ASC LIMIT 1");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int tmp = cursor.getInt(cursor.getColumnIndexOrThrow(TableColumn.BoardBaseColumns.position.name()));
                value = PositionUtil.getNextPositionUpward(position, tmp);
            }
            cursor.close();
        }

        return (value == null)
                ?   PositionUtil.getNextPositionUpward(position, Integer.MAX_VALUE)
                :   value;
    }

    /**
     * Delete any item and its child on cascade basics
     * @param context Application context
     * @param contentUri The content URI
     * @param postExecuteCallback Any post execute callback implementation
     * @param idArray The ids of iem to be deleted
     * @param idChildArray List of ids of children of item to be deleted
     */
    public static void deleteOnCascade (Context context, Uri contentUri, DaoPostExecute postExecuteCallback, long []idArray, List<Integer> idChildArray) {
        final SQLiteDatabase db;
        db = SodaDatabase.getHelper(context).getWritableDatabase();
        db.beginTransaction();
        try {
            long id;
            for (long anIdArray : idArray) {
                id = anIdArray;
                deleteOnCascadeImpl(context, db, contentUri, id, postExecuteCallback);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (postExecuteCallback != null) {
            postExecuteCallback.onPostExecuteFinal();
        }
        context.getContentResolver().notifyChange(contentUri, null);
    }

    private static void deleteOnCascadeImpl (Context context, SQLiteDatabase db, Uri contentUri, long id, DaoPostExecute postExecuteCallback) {
        Cursor childrenPosition = context.getContentResolver().query(contentUri,
                new String[] {"_id"}, "parent_id=?",
                Converter.selectionArgs(id), null);
        if (childrenPosition != null) {
            while (childrenPosition.moveToNext()) {
                long idChild = childrenPosition.getLong(childrenPosition.getColumnIndexOrThrow("_id"));
                deleteOnCascadeImpl(context, db, contentUri, idChild, postExecuteCallback);
            }
            childrenPosition.close();
        }
        db.delete(SodaAbstractProvider.getTableFromUri(contentUri), "_id=?",
                Converter.selectionArgs(id));
        if (postExecuteCallback != null) {
            postExecuteCallback.onPostExecuteSingleIteration();
        }
    }

    /**
     * Administrative routine to dynamically calculate and update positions of items in given table
     * @param context Application context
     * @param tableName The table name
     */
    public static void adminResetPositions (Context context, String tableName) {
        final String pattern = "SELECT _id FROM %s ORDER BY position";
        SQLiteDatabase db = SodaDatabase.getHelper(context).getWritableDatabase();
        Cursor cursor = db.rawQuery(String.format(pattern, tableName), null);
        int totalCount = cursor.getCount();
        //noinspection UnusedAssignment
        long id = 0;
        int position;
        int place = 1;
        ContentValues initialValues = new ContentValues();
        db.beginTransaction();
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    id = cursor.getLong(cursor.getColumnIndex("_id"));
                    position = PositionUtil.getPosition(totalCount, place);
                    initialValues.put(TableColumn.TaskColumns.position.name(), position);
                    db.update(tableName, initialValues, "_id = ?", Converter.selectionArgs(id));
                    place++;
                }
                cursor.close();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public interface DaoPostExecute {
        void onPostExecuteSingleIteration();
        void onPostExecuteFinal();
    }

}
