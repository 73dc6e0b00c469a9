/*
 * Finds a notebook by _id through the account's notebook URI, mapping the first row with
 * NotebookMapper or returning null, and deletes one by its id. Both calls go through the content
 * resolver.
 */
package com.dg.soda.data.accessor.dao;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.dg.soda.data.accessor.binding.NotebookMapper;
import com.dg.soda.data.accessor.provider.ProviderContract;
import com.dg.soda.data.accessor.util.Converter;
import com.dg.soda.entity.notebook.Notebook;

public abstract class NotebookDao {

    static final String TAG = "NotebookDao";

    public static Notebook findById (Context context, String accountName, long id) {
        Notebook notebook = null;

        Uri contentUri = ProviderContract.Notebook.getContentUri(accountName);
        Cursor cursor = context.getContentResolver().query(contentUri, null, "_id = ?",
                Converter.selectionArgs(id), null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                notebook = NotebookMapper.toModel(cursor);
            }
            cursor.close();
        }

        return notebook;
    }

    /**
     * Only the notebook's id is read; the row with that _id is deleted on the account's notebook
     * URI.
     */
    public static void delete (Context context, String accountName, Notebook notebook) {
        Uri contentUri = ProviderContract.Notebook.getContentUri(accountName);
        context.getContentResolver().delete(contentUri, "_id = ?",
                Converter.selectionArgs(notebook.getId()));
    }

}
