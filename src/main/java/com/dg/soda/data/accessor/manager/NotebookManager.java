/*
 * Loads, saves and deletes notebooks, with saves following the same transactional pattern as
 * notes. The save also runs WeakEntityManager inside the same transaction once the notebook row is
 * written. findById attaches the notebook's folders, requested with includeSystem false. A save is
 * skipped when the notebooks are equal and their Gson JSON matches, and observers of the notebook
 * URI are notified after each save or delete.
 */
package com.dg.soda.data.accessor.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.dg.soda.data.accessor.binding.NotebookMapper;
import com.dg.soda.data.accessor.dao.AbstractDao;
import com.dg.soda.data.accessor.dao.NotebookDao;
import com.dg.soda.data.accessor.provider.ProviderContract;
import com.dg.soda.data.accessor.provider.SodaDatabase;
import com.dg.soda.data.accessor.util.Converter;
import com.dg.soda.entity.notebook.Notebook;
import com.google.gson.Gson;

import java.util.UUID;

@SuppressWarnings("unused")
public class NotebookManager {

    private NotebookManager() {}

    public static Notebook findById(Context context, String authority, long notebookId) {
        Notebook notebook = NotebookDao.findById(context, authority, notebookId);
        // Folders are loaded by a separate query and attached to the notebook returned by
        // NotebookDao.
        notebook.setFolderList(FolderManager.findByNotebookId(context, notebookId, false));
        return notebook;
    }

    public static void save(Context context, String authority, Notebook newNotebook, Notebook oldNotebook) {
        if (newNotebook.equals(oldNotebook) && new Gson().toJson(newNotebook).equals(new Gson().toJson(oldNotebook))) {
            System.out.println("nothing to save");
            return;
        }
        long timestamp = System.currentTimeMillis();
        SQLiteDatabase db = SodaDatabase.getHelper(context).getWritableDatabase();
        // If anything inside the inner save throws, including the WeakEntityManager step, the
        // finally block ends the transaction without marking it successful and everything is
        // rolled back.
        db.beginTransaction();
        try {
            save(context, authority, db, newNotebook, oldNotebook, timestamp);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        context.getContentResolver().notifyChange(ProviderContract.Notebook.getContentUri(authority), null);
    }

    private static void save(Context context, String authority, SQLiteDatabase db, Notebook newNotebook, Notebook oldNotebook, long timestamp) {
        newNotebook.setModified(System.currentTimeMillis());
        if (newNotebook.getId() == 0L) {
            newNotebook.setUuid(UUID.randomUUID().toString());
            // A new notebook gets a UUID and the next free position, queried through the content
            // resolver before the insert.
            int nextPosition = AbstractDao.getNextFreePosition(context, ProviderContract.Notebook.getContentUri(authority), Integer.MIN_VALUE);
            newNotebook.setPosition(nextPosition);
            ContentValues values = NotebookMapper.toValues(newNotebook);
            long insertId = db.insert("notebook", null, values);
            newNotebook.setId(insertId);
        } else {
            ContentValues values = NotebookMapper.toValues(newNotebook);
            db.update("notebook", values, "_id = ?", Converter.selectionArgs(newNotebook.getId()));
        }
        // Runs after the insert, so a new notebook already has its id here. Because it shares the
        // transaction, a failure at this step also undoes the notebook row.
        WeakEntityManager.saveInTransaction(context, db, newNotebook);
    }

    /**
     * Only the notebook URI is notified here, whereas note deletes also notify the task URI.
     */
    public static void delete(Context context, String authority, Notebook notebook) {
        NotebookDao.delete(context, authority, notebook);
        context.getContentResolver().notifyChange(ProviderContract.Notebook.getContentUri(authority), null);
    }
}
