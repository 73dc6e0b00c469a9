/*
 * Looks notes up through NoteDao and saves them inside a SQLite transaction, writing straight to
 * the note table instead of through the content resolver. Direct database writes raise no change
 * notifications, so save and delete both notify observers of the note and task URIs afterwards. A
 * save is skipped only when the notes are equal and their Gson JSON also matches.
 */
package com.dg.soda.data.accessor.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.dg.soda.data.accessor.binding.NoteMapper;
import com.dg.soda.data.accessor.dao.AbstractDao;
import com.dg.soda.data.accessor.dao.task.NoteDao;
import com.dg.soda.data.accessor.provider.ProviderContract;
import com.dg.soda.data.accessor.provider.SodaDatabase;
import com.dg.soda.data.accessor.util.Converter;
import com.dg.soda.entity.task.Note;
import com.google.gson.Gson;

import java.util.List;
import java.util.UUID;

@SuppressWarnings("unused")
public final class NoteManager {

    private NoteManager() {}

    public static Note findById(Context context, String authority, long noteId) {
        return NoteDao.findById(context, authority, noteId);
    }

    public static List<Note> findByTaskId(Context context, long taskId, boolean includeSystem) {
        return NoteDao.findByTaskId(context, taskId, includeSystem);
    }

    public static void save(Context context, String authority, Note note, Note oldNote) {
        // Both checks must pass before skipping, so a change that equals does not detect is still
        // caught by the JSON comparison.
        if (note.equals(oldNote) && new Gson().toJson(note).equals(new Gson().toJson(oldNote))) {
            return;
        }
        long timestamp = System.currentTimeMillis();
        SQLiteDatabase db = SodaDatabase.getHelper(context).getWritableDatabase();
        // endTransaction commits only if setTransactionSuccessful was reached, so an exception in
        // the inner save rolls back its insert or update.
        db.beginTransaction();
        try {
            save(context, authority, db, note, oldNote, timestamp);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Notification happens only after the transaction ends, so observers that requery read
        // committed data.
        context.getContentResolver().notifyChange(ProviderContract.Note.getContentUri(authority), null);
        context.getContentResolver().notifyChange(ProviderContract.Task.getContentUri(authority), null);
    }

    private static void save(Context context, String authority, SQLiteDatabase db, Note newNote, Note oldNote, long timestamp) {
        newNote.setModified(System.currentTimeMillis());
        // A new note gets a UUID and the next free position. The position is queried through the
        // content resolver, outside this transaction, before the insert.
        if (newNote.getId() == 0L) {
            newNote.setUuid(UUID.randomUUID().toString());
            int nextPosition = AbstractDao.getNextFreePosition(context, ProviderContract.Note.getContentUri(authority), Integer.MIN_VALUE);
            newNote.setPosition(nextPosition);
            ContentValues values = NoteMapper.toValues(newNote);
            long insertId = db.insert("note", null, values);
            // The row id returned by the insert becomes the note's id, so a later save of the same
            // object takes the update branch.
            newNote.setId(insertId);
        } else {
            ContentValues values = NoteMapper.toValues(newNote);
            db.update("note", values, "_id = ?", Converter.selectionArgs(newNote.getId()));
        }
    }

    public static void delete(Context context, String authority, Note note) {
        NoteDao.delete(context, authority, note);
        context.getContentResolver().notifyChange(ProviderContract.Note.getContentUri(authority), null);
        context.getContentResolver().notifyChange(ProviderContract.Task.getContentUri(authority), null);
    }
}
