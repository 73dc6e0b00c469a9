/*
 * Converts a Board to and from its database row: toValues builds ContentValues for insert or
 * update, and toModel reads a Cursor row into a new Board. Flags are stored as ints through
 * Converter, and metadata is stored as a JSON string written and read with a plain Gson instance.
 */
package com.dg.soda.data.accessor.binding;

import android.content.ContentValues;
import android.database.Cursor;

import com.dg.soda.data.accessor.util.Converter;
import com.dg.soda.datastore.TableColumn.BoardColumns;
import com.dg.soda.datastore.TableColumn.BoardListColumns;
import com.dg.soda.entity.board.Board;
import com.dg.soda.model.BoardMetadata;
import com.google.gson.Gson;

public class BoardBinding {
    public static ContentValues toValues(Board board) {

        ContentValues updateValues = new ContentValues();
        // Only a saved board (id above 0) writes _id; a new board omits it and is prepared for
        // insert instead.
        if (board.getId() > 0) {
            updateValues.put(BoardListColumns._id.name(), board.getId());
        } else {
            if (board.getModified() == 0)
                board.setModified(System.currentTimeMillis());
            // Created falls back to modified, so if both were 0 they end up equal to the current
            // time.
            if (board.getCreated() == 0)
                board.setCreated(board.getModified());

            // This changes the passed board itself, so the caller sees the filled timestamps and
            // visibility too.
            board.setVisible(true);
        }

        updateValues.put(BoardColumns.uuid.name(), board.getUuid());

        updateValues.put(BoardColumns.created.name(), board.getCreated());
        updateValues.put(BoardColumns.modified.name(), board.getModified());
        updateValues.put(BoardColumns.expanded.name(), Converter.booleanToInt(board.isExpanded()));
        updateValues.put(BoardColumns.position.name(), board.getPosition());
        updateValues.put(BoardColumns.visible.name(), Converter.booleanToInt(board.isVisible()));
        updateValues.put(BoardColumns.title_res_key.name(), board.getTitleResKey());
        updateValues.put(BoardColumns.title.name(), board.getTitle());
        updateValues.put(BoardColumns.note.name(), board.getNote());

        Gson gson = new Gson();
        // Null metadata is written as the JSON text null.
        updateValues.put(BoardColumns.metadata.name(), gson.toJson(board.getMetadata()));

        return updateValues;
    }

    public static Board toModel(Cursor c) {
        Board board = new Board();

        // getColumnIndexOrThrow makes a missing column fail with IllegalArgumentException instead
        // of reading index -1.
        board.setId(c.getLong(c.getColumnIndexOrThrow(BoardColumns._id.name())));
        board.setUuid(c.getString(c.getColumnIndexOrThrow(BoardColumns.uuid.name())));
        board.setCreated(c.getLong(c.getColumnIndexOrThrow(BoardColumns.created.name())));
        board.setModified(c.getLong(c.getColumnIndexOrThrow(BoardColumns.modified.name())));

        board.setExpanded(Converter.intToBoolean(c.getInt(c.getColumnIndexOrThrow(BoardColumns.expanded.name()))));
        board.setVisible(Converter.intToBoolean(c.getInt(c.getColumnIndexOrThrow(BoardColumns.visible.name()))));

        board.setPosition(c.getInt(c.getColumnIndexOrThrow(BoardColumns.position.name())));
        board.setTitle(c.getString(c.getColumnIndexOrThrow(BoardColumns.title.name())));
        board.setTitleResKey(c.getString(c.getColumnIndexOrThrow(BoardColumns.title_res_key.name())));
        board.setNote(c.getString(c.getColumnIndexOrThrow(BoardColumns.note.name())));

        Gson gson = new Gson();
        // A null column or the text null parses to null, and the board then keeps the metadata its
        // constructor gave it.
        BoardMetadata metadata = gson.fromJson(c.getString(c.getColumnIndexOrThrow(BoardColumns.metadata.name())), BoardMetadata.class);
        if (metadata != null)
            board.setMetadata(metadata);

        return board;
    }
}
