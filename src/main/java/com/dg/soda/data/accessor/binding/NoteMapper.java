/*
 * Maps Note entities to and from rows. toModel fills a caller-supplied Note from a Cursor and
 * returns that same object. toValues builds ContentValues for saving, filling defaults for unsaved
 * notes and trimming the note text.
 */
package com.dg.soda.data.accessor.binding;

import android.content.ContentValues;
import android.database.Cursor;

import com.dg.soda.commons.util.StringUtils;
import com.dg.soda.data.accessor.util.Converter;
import com.dg.soda.datastore.TableColumn.NoteColumns;
import com.dg.soda.datastore.TableColumn.WeakEntityColumns;
import com.dg.soda.entity.task.Note;
import com.dg.soda.model.enums.WeakEntityEnum;

public class NoteMapper {
    public static Note toModel(Cursor c, Note note) {
        // For a note in New state the row's id and uuid are skipped, so the note keeps its own;
        // all other fields are copied. These two lookups use getColumnIndex, which does not throw
        // on a missing column.
        if (note.getState() != WeakEntityEnum.EntityState.New) {
            note.setId(c.getLong(c.getColumnIndex(WeakEntityColumns._id.name())));
            note.setUuid(c.getString(c.getColumnIndex(WeakEntityColumns.uuid.name())));
        }
        note.setTaskId(c.getLong(c.getColumnIndexOrThrow(NoteColumns.task_id.name())));
        note.setCreated(c.getLong(c.getColumnIndexOrThrow(NoteColumns.created.name())));
        note.setModified(c.getLong(c.getColumnIndexOrThrow(NoteColumns.modified.name())));
        note.setVisible(Converter.intToBoolean(c.getInt(c.getColumnIndexOrThrow(NoteColumns.visible.name()))));

        note.setPosition(c.getInt(c.getColumnIndexOrThrow(NoteColumns.position.name())));
        note.setNote(c.getString(c.getColumnIndexOrThrow(NoteColumns.note.name())));
        return note;
    }

    public static ContentValues toValues(Note note) {

        ContentValues updateValues = new ContentValues();
        // Same rule as the board bindings: an id above 0 writes _id; otherwise the note itself is
        // updated, with timestamps defaulting to now and visible set true.
        if (note.getId() > 0) {
            updateValues.put(NoteColumns._id.name(), note.getId());
        } else {
            if (note.getModified() == 0)
                note.setModified(System.currentTimeMillis());
            if (note.getCreated() == 0)
                note.setCreated(note.getModified());

            note.setVisible(true);
        }
        updateValues.put(NoteColumns.uuid.name(), note.getUuid());
        updateValues.put(NoteColumns.created.name(), note.getCreated());
        updateValues.put(NoteColumns.modified.name(), note.getModified());

        updateValues.put(NoteColumns.task_id.name(), note.getTaskId());
        updateValues.put(NoteColumns.visible.name(), Converter.booleanToInt(note.isVisible()));
        updateValues.put(NoteColumns.position.name(), note.getPosition());
        // StringUtils.trim returns "" for null or whitespace-only text and otherwise trims, so
        // this column never gets null; e.g. "  hi " is stored as "hi".
        updateValues.put(NoteColumns.note.name(), StringUtils.trim(note.getNote()));

        return updateValues;
    }
}
