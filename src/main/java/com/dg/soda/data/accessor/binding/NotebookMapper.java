/*
 * Converts between notebook table rows and Notebook objects. toModel builds a new Notebook from
 * the cursor's current row, and toValues turns a Notebook into ContentValues for writing back.
 * toValues also changes the Notebook it is given: when the notebook has no positive id, it fills
 * in the created and modified times and sets it visible, and the caller sees those changes
 * afterward. The visible flag is stored as an int and passes through Converter in both directions.
 */
package com.dg.soda.data.accessor.binding;

import android.content.ContentValues;
import android.database.Cursor;

import com.dg.soda.commons.util.StringUtils;
import com.dg.soda.data.accessor.util.Converter;
import com.dg.soda.datastore.TableColumn;
import com.dg.soda.entity.notebook.Notebook;

public class NotebookMapper {

    /**
     * Reads only the row the cursor is on now, so the caller must position the cursor first.
     * getColumnIndexOrThrow throws if a column is missing, so the query's projection has to
     * include every column read here.
     */
    public static Notebook toModel(Cursor cursor) {
        final Notebook notebook = new Notebook();
        notebook.setId(cursor.getLong(cursor.getColumnIndexOrThrow(TableColumn.NotebookColumns._id.name())));
        notebook.setUuid(cursor.getString(cursor.getColumnIndexOrThrow(TableColumn.NotebookColumns.uuid.name())));
        notebook.setCreated(cursor.getLong(cursor.getColumnIndexOrThrow(TableColumn.NotebookColumns.created.name())));
        notebook.setModified(cursor.getLong(cursor.getColumnIndexOrThrow(TableColumn.NotebookColumns.modified.name())));
        notebook.setVisible(Converter.intToBoolean(cursor.getInt(cursor.getColumnIndexOrThrow(TableColumn.NotebookColumns.visible.name()))));
        notebook.setPosition(cursor.getInt(cursor.getColumnIndexOrThrow(TableColumn.NotebookColumns.position.name())));
        notebook.setTitle(cursor.getString(cursor.getColumnIndexOrThrow(TableColumn.NotebookColumns.title.name())));
        notebook.setNote(cursor.getString(cursor.getColumnIndexOrThrow(TableColumn.NotebookColumns.note.name())));
        notebook.setMetadata(cursor.getString(cursor.getColumnIndexOrThrow(TableColumn.NotebookColumns.metadata.name())));
        return notebook;
    }

    public static ContentValues toValues(Notebook model) {
        final ContentValues values = new ContentValues();

        // A positive id means the row already exists, so the id is written and the model's times
        // and visibility are left as they are. An id of zero or below takes the else branch.
        if (model.getId() > 0) {
            values.put(TableColumn.NotebookColumns._id.name(), model.getId());
        } else {
            // The order matters because created copies modified. For example, if both are 0, both
            // become the same current millis. If modified is already set to 5000 and created is 0,
            // created becomes 5000.
            if (model.getModified() == 0) {
                model.setModified(System.currentTimeMillis());
            }
            if (model.getCreated() == 0) {
                model.setCreated(model.getModified());
            }

            // Every notebook without a positive id is forced visible, whatever flag the caller
            // set.
            model.setVisible(true);
        }

        // The uuid and all the columns below are written on both branches.
        values.put(TableColumn.NotebookColumns.uuid.name(), model.getUuid());
        values.put(TableColumn.NotebookColumns.created.name(), model.getCreated());
        values.put(TableColumn.NotebookColumns.modified.name(), model.getModified());
        values.put(TableColumn.NotebookColumns.position.name(), model.getPosition());
        values.put(TableColumn.NotebookColumns.visible.name(), Converter.booleanToInt(model.isVisible()));
        // The title, note and metadata text is passed through StringUtils.trim before it is
        // stored.
        values.put(TableColumn.NotebookColumns.title.name(), StringUtils.trim(model.getTitle()));
        values.put(TableColumn.NotebookColumns.note.name(), StringUtils.trim(model.getNote()));
        values.put(TableColumn.NotebookColumns.metadata.name(), StringUtils.trim(model.getMetadata()));
        return values;
    }
}
