/*
 * Fills any WeakEntity subtype from the cursor's current row and returns the same object with its
 * concrete type kept. Every lookup uses getColumnIndex, which gives -1 rather than throwing when a
 * column is absent, so the query's projection must include each column listed.
 */
package com.dg.soda.data.accessor.binding;

import android.database.Cursor;

import com.dg.soda.datastore.TableColumn;
import com.dg.soda.entity.task.WeakEntity;

public class WeakEntityBinding {

    /**
     * The private constructor prevents instances; toModel is called statically.
     */
    private WeakEntityBinding() {
    }

    public static <T extends WeakEntity> T toModel(Cursor cursor, T model) {

        model.setId(cursor.getLong(cursor.getColumnIndex(TableColumn.WeakEntityColumns._id.name())));
        model.setParentId(cursor.getLong(cursor.getColumnIndex(TableColumn.WeakEntityColumns.parent_id.name())));
        model.setUuid(cursor.getString(cursor.getColumnIndex(TableColumn.WeakEntityColumns.uuid.name())));
        model.setCreated(cursor.getLong(cursor.getColumnIndex(TableColumn.WeakEntityColumns.created.name())));
        model.setModified(cursor.getLong(cursor.getColumnIndex(TableColumn.WeakEntityColumns.modified.name())));
        model.setDeleted(cursor.getLong(cursor.getColumnIndex(TableColumn.WeakEntityColumns.deleted.name())));
        // visible reads true only when the stored int is exactly 1. Any other value, such as 0 or
        // 2, reads as false.
        model.setVisible(cursor.getInt(cursor.getColumnIndex(TableColumn.WeakEntityColumns.visible.name())) == 1);
        model.setPosition(cursor.getInt(cursor.getColumnIndex(TableColumn.WeakEntityColumns.position.name())));
        model.setIndentation(cursor.getInt(cursor.getColumnIndex(TableColumn.WeakEntityColumns.indentation.name())));
        model.setTitle(cursor.getString(cursor.getColumnIndex(TableColumn.WeakEntityColumns.title.name())));
        model.setNote(cursor.getString(cursor.getColumnIndex(TableColumn.WeakEntityColumns.note.name())));
        model.setMetadata(cursor.getString(cursor.getColumnIndex(TableColumn.WeakEntityColumns.metadata.name())));
        return model;
    }
}
