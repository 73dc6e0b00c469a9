/*
 * Maps a BoardListCriteria to and from its database row. toValues fills timestamps and visibility
 * for new rows and flattens the criteria into ContentValues, while toModel rebuilds a criteria
 * from a Cursor row. Besides the plain columns, toValues writes an upper-cased, accent-stripped
 * copy of the title for searching and stores metadata as plain Gson JSON. The Query is stored as
 * JSON through GSON, whose Filter adapter records each filter's concrete class so it can be
 * rebuilt on read.
 */
package com.dg.soda.data.accessor.binding;

import android.content.ContentValues;
import android.database.Cursor;

import com.dg.soda.commons.util.StringUtils;
import com.dg.soda.commons.util.gson.GsonInterfaceAdapter;
import com.dg.soda.data.accessor.util.Converter;
import com.dg.soda.datastore.Query;
import com.dg.soda.datastore.Query.Filter;
import com.dg.soda.datastore.TableColumn.BoardListColumns;
import com.dg.soda.datastore.TableColumn.SearchColumns;
import com.dg.soda.entity.board.BoardListCriteria;
import com.dg.soda.model.BoardMetadata;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Locale;

public class BoardListBinding {
    /**
     * Shared Gson that wraps every Filter as a type name plus data, so filters declared as the
     * interface type deserialize to their real class. HTML escaping is off, so characters such as
     * < and = in queries are written literally rather than as unicode escapes.
     */
    public static final Gson GSON = new GsonBuilder().registerTypeAdapter(Filter.class, new GsonInterfaceAdapter<Filter>())
            .disableHtmlEscaping().create();

    public static ContentValues toValues(BoardListCriteria boardListCriteria) {
        ContentValues updateValues = new ContentValues();
        // An existing row (id above 0) carries its _id. Otherwise the criteria is treated as new
        // and changed in place: modified defaults to now, created defaults to modified, and
        // visible is forced true.
        if (boardListCriteria.getId() > 0) {

            updateValues.put(BoardListColumns._id.name(), boardListCriteria.getId());
        } else {
            if (boardListCriteria.getModified() == 0)
                boardListCriteria.setModified(System.currentTimeMillis());
            if (boardListCriteria.getCreated() == 0)
                boardListCriteria.setCreated(boardListCriteria.getModified());

            boardListCriteria.setVisible(true);
        }

        updateValues.put(BoardListColumns.uuid.name(), boardListCriteria.getUuid());
        updateValues.put(BoardListColumns.created.name(), boardListCriteria.getCreated());
        updateValues.put(BoardListColumns.modified.name(), boardListCriteria.getModified());
        updateValues.put(BoardListColumns.selected.name(), Converter.booleanToInt(boardListCriteria.isSelected()));
        updateValues.put(BoardListColumns.visible.name(), Converter.booleanToInt(boardListCriteria.isVisible()));
        updateValues.put(BoardListColumns.position.name(), boardListCriteria.getPosition());
        updateValues.put(BoardListColumns.indentation.name(), boardListCriteria.getIndentation());
        updateValues.put(BoardListColumns.hide_subtasks.name(), Converter.booleanToInt(boardListCriteria.isHideSubtasks()));
        updateValues.put(BoardListColumns.hide_until.name(), Converter.booleanToInt(boardListCriteria.isHideUntil()));
        updateValues.put(BoardListColumns.hide_completed.name(), Converter.booleanToInt(boardListCriteria.isHideCompleted()));
        updateValues.put(BoardListColumns.reference_entity.name(), boardListCriteria.getReferenceEntity());
        updateValues.put(BoardListColumns.title_res_key.name(), boardListCriteria.getTitleResKey());
        updateValues.put(BoardListColumns.title.name(), boardListCriteria.getTitle());
        // The raw title is written first as a fallback, so the column still gets a value (possibly
        // null) when the title is null or whitespace-only.
        updateValues.put(SearchColumns.title_ascii.name(), boardListCriteria.getTitle());
        if (StringUtils.isNotEmpty(boardListCriteria.getTitle()))
        	updateValues.put(SearchColumns.title_ascii.name(), StringUtils.stripAccents(boardListCriteria.getTitle().toUpperCase(Locale.getDefault())));
        updateValues.put(BoardListColumns.note.name(), boardListCriteria.getNote());

        Gson gson = new Gson();
        // Metadata uses a plain Gson, and null metadata is stored as the text null.
        updateValues.put(BoardListColumns.metadata.name(), gson.toJson(boardListCriteria.getMetadata()));
        updateValues.put(BoardListColumns.sql_query.name(), boardListCriteria.getSqlQuery());
        // The query goes through GSON so its filters keep their class names; sql_query is a
        // separate string and nothing here derives it from the query.
        updateValues.put(BoardListColumns.sql_query_json.name(), GSON.toJson(boardListCriteria.getQuery()));
        updateValues.put(BoardListColumns.board_id.name(), boardListCriteria.getBoardId());

        return updateValues;
    }

    public static BoardListCriteria toModel(Cursor c) {
        BoardListCriteria boardListCriteria = new BoardListCriteria();

        boardListCriteria.setId(c.getLong(c.getColumnIndexOrThrow(BoardListColumns._id.name())));
        boardListCriteria.setUuid(c.getString(c.getColumnIndexOrThrow(BoardListColumns.uuid.name())));
        boardListCriteria.setCreated(c.getLong(c.getColumnIndexOrThrow(BoardListColumns.created.name())));
        boardListCriteria.setModified(c.getLong(c.getColumnIndexOrThrow(BoardListColumns.modified.name())));

        boardListCriteria.setSelected(Converter.intToBoolean(c.getInt(c.getColumnIndexOrThrow(BoardListColumns.selected.name()))));
        boardListCriteria.setVisible(Converter.intToBoolean(c.getInt(c.getColumnIndexOrThrow(BoardListColumns.visible.name()))));
        boardListCriteria.setPosition(c.getInt(c.getColumnIndexOrThrow(BoardListColumns.position.name())));

        boardListCriteria.setIndentation(c.getInt(c.getColumnIndexOrThrow(BoardListColumns.indentation.name())));
        // title_ascii is not read back, since every write derives it from the title.
        boardListCriteria.setTitle(c.getString(c.getColumnIndexOrThrow(BoardListColumns.title.name())));
        boardListCriteria.setTitleResKey(c.getString(c.getColumnIndexOrThrow(BoardListColumns.title_res_key.name())));
        boardListCriteria.setNote(c.getString(c.getColumnIndexOrThrow(BoardListColumns.note.name())));
        boardListCriteria.setHideSubtasks(Converter.intToBoolean(c.getInt(c.getColumnIndexOrThrow(BoardListColumns.hide_subtasks.name()))));
        boardListCriteria.setHideUntil(Converter.intToBoolean(c.getInt(c.getColumnIndexOrThrow(BoardListColumns.hide_until.name()))));
        boardListCriteria.setHideCompleted(Converter.intToBoolean(c.getInt(c.getColumnIndexOrThrow(BoardListColumns.hide_completed.name()))));

        boardListCriteria.setSqlQuery(c.getString(c.getColumnIndexOrThrow(BoardListColumns.sql_query.name())));
        boardListCriteria.setBoardId(c.getLong(c.getColumnIndexOrThrow(BoardListColumns.board_id.name())));
        boardListCriteria.setReferenceEntity(c.getString(c.getColumnIndexOrThrow(BoardListColumns.reference_entity.name())));

        Gson gson = new Gson();
        // Null or null-text metadata leaves the criteria's default in place.
        BoardMetadata metadata = gson.fromJson(c.getString(c.getColumnIndexOrThrow(BoardListColumns.metadata.name())),
                BoardMetadata.class);
        if (metadata != null)
            boardListCriteria.setMetadata(metadata);

        // This must use GSON rather than a plain Gson, because the stored JSON wraps each Filter
        // as type and data, and a plain Gson cannot construct an interface.
        Query query = GSON.fromJson(c.getString(c.getColumnIndexOrThrow(BoardListColumns.sql_query_json.name())), Query.class);
        // A null column likewise keeps the criteria's default query.
        if (query != null)
            boardListCriteria.setQuery(query);

        return boardListCriteria;
    }
}
