/*
 * Static helpers that read and change boards and board lists for one account, either through the
 * content resolver on an account-scoped URI or directly on the database from SodaDatabase's
 * helper. Lookups map the first matching row with BoardBinding or BoardListBinding, or parse the
 * JSON metadata column with Gson. The counter methods take a Query from QueryBuilderHelper, add
 * aggregate projections and conditions as raw SQL text, and collect key/count pairs into a
 * SparseIntArray. Writes made directly on the database run in a transaction and notify the passed
 * URI themselves, since they bypass the provider.
 */
package com.dg.soda.data.accessor.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.SparseIntArray;

import com.dg.soda.data.accessor.binding.BoardBinding;
import com.dg.soda.data.accessor.binding.BoardListBinding;
import com.dg.soda.data.accessor.provider.ProviderContract;
import com.dg.soda.data.accessor.provider.SodaDatabase;
import com.dg.soda.data.accessor.util.CalendarHelper;
import com.dg.soda.data.accessor.util.Converter;
import com.dg.soda.data.accessor.util.PositionUtil;
import com.dg.soda.data.accessor.util.QueryBuilderHelper;
import com.dg.soda.datastore.Query;
import com.dg.soda.datastore.TableColumn;
import com.dg.soda.entity.board.Board;
import com.dg.soda.entity.board.BoardListCriteria;
import com.dg.soda.model.BoardMetadata;
import com.dg.soda.model.enums.BoardEnum;
import com.dg.soda.model.enums.Priority;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public abstract class BoardDao {

    static final String TAG = "BoardDao";

    /**
     * Keys of the SparseIntArray returned by getBadgeCounters; each is written as the literal
     * first column of one UNION branch, so these values must stay distinct for the counts to land
     * under separate keys.
     */
    public static final int IDX_TASK_COUNT = 0;
    public static final int IDX_OVERDUE_COUNT = 1;
    public static final int IDX_COMPLETED_COUNT = 2;

    /**
     * Fetches the full row (null projection) of the board with this _id and maps the first row
     * with BoardBinding; returns null when the cursor is null or empty.
     */
    public static Board findBoardById (Context context, String accountName, long boardId) {
        Board board = null;
        Uri contentUri = ProviderContract.Board.getContentUri(accountName);
        Cursor cursor = context.getContentResolver().query(contentUri,
                null,
                TableColumn.BoardBaseColumns._id.name() + " = ?",
                Converter.selectionArgs(boardId),
                null
        );
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                board = BoardBinding.toModel(cursor);
            }
            cursor.close();
        }

        return board;
    }

    /**
     * Same lookup as findBoardById but keyed on title_res_key; if several boards share the key,
     * only the first row returned is used.
     */
    public static Board findBoardByTitleResKey (Context context, String accountName, String titleResKey) {
        Board board = null;
        Uri contentUri = ProviderContract.Board.getContentUri(accountName);
        Cursor cursor = context.getContentResolver().query(contentUri,
                null,
                TableColumn.BoardColumns.title_res_key.name() + " = ?",
                Converter.selectionArgs(titleResKey),
                null
        );
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                board = BoardBinding.toModel(cursor);
            }
            cursor.close();
        }

        return board;
    }

    /**
     * Reads a board list row by _id from the BoardListCriteria URI and maps it with
     * BoardListBinding; returns null when nothing matches.
     */
    public static BoardListCriteria findBoardListById (Context context, String accountName, long boardListId) {
        BoardListCriteria boardListCriteria = null;
        Uri contentUri = ProviderContract.BoardListCriteria.getContentUri(accountName);
        Cursor cursor = context.getContentResolver().query(contentUri,
                null,
                TableColumn.BoardBaseColumns._id.name() + " = ?",
                Converter.selectionArgs(boardListId),
                null
        );
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                boardListCriteria = BoardListBinding.toModel(cursor);
            }
            cursor.close();
        }

        return boardListCriteria;
    }

    /**
     * Stores the state's code in the expanded column of the row with this id, through the
     * resolver, so the provider performs the update.
     */
    public static void saveGroupNodeState (Context context, Long id, BoardEnum.NavigationNodeState state, Uri contentUri) {
        ContentValues values = new ContentValues();
        values.put(TableColumn.BoardColumns.expanded.name(), state.state);
        context.getContentResolver().update(contentUri, values, TableColumn.BoardBaseColumns._id.name() + " = ?",
                Converter.selectionArgs(id));
    }

    /**
     * Collapses every expanded board and, when id is given, expands that one, with both updates in
     * one transaction on the "board" table. With id 7 the first update uses "expanded = ? AND _id
     * != ?" with args [Expanded code, "7"], and then row 7 is set to Expanded; with a null id
     * every expanded board is collapsed and none is expanded.
     */
    public static void collapseAllExpandOne (Context context, Long id, Uri contentUri) {
        SQLiteDatabase db = SodaDatabase.getHelper(context).getWritableDatabase();
        db.beginTransaction();
        try {
            List<String> selectionArgs = new ArrayList<>();
            selectionArgs.add(Integer.toString(BoardEnum.NavigationNodeState.Expanded.state));
            ContentValues values = new ContentValues();
            values.put(TableColumn.BoardColumns.expanded.name(), BoardEnum.NavigationNodeState.Collapsed.state);
            StringBuilder whereClause = new StringBuilder();
            whereClause.append(TableColumn.BoardColumns.expanded.name());
            whereClause.append(" = ?");
            // The kept board is left out of the collapse, and the second update below expands it
            // whether or not it was expanded before.
            if (id != null) {
                whereClause.append(" AND ");
                whereClause.append(TableColumn.BoardBaseColumns._id.name());
                whereClause.append(" != ?");
                selectionArgs.add(id.toString());
            }
            db.update("board", values, whereClause.toString(), selectionArgs.toArray(new String[0]));
            if (id != null) {
                values.put(TableColumn.BoardColumns.expanded.name(), BoardEnum.NavigationNodeState.Expanded.state);
                // The builder and argument list are reused, so both are reset here; otherwise the
                // old condition and its arguments would remain in the second where clause.
                whereClause.setLength(0);
                whereClause.append(TableColumn.BoardBaseColumns._id.name());
                whereClause.append(" = ?");
                selectionArgs.clear();
                selectionArgs.add(id.toString());
                db.update("board", values, whereClause.toString(), selectionArgs.toArray(new String[0]));
            }
            db.setTransactionSuccessful();
            // These writes bypass the provider, so observers of contentUri are notified by hand; a
            // null URI skips the notification.
            if (contentUri != null) {
                context.getContentResolver().notifyChange(contentUri, null);
            }
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Reads the smallest position above the given one within the same board (the sort string
     * carries LIMIT 1) and lets PositionUtil pick the position between the two. When no higher
     * item exists, Integer.MAX_VALUE is passed as the upper bound instead.
     */
    public static int getNextPosition (Context context, Uri contentUri, Long boardId, Integer position) {
        Integer value = null;
        StringBuilder selection = new StringBuilder();
        selection.append(TableColumn.BoardListColumns.board_id.name());
        selection.append(" = ? AND ");
        selection.append(TableColumn.BoardBaseColumns.position.name());
        selection.append(" > ?");
        Cursor cursor = context.getContentResolver().query(contentUri,
                new String[] { TableColumn.BoardBaseColumns.position.name() },
                selection.toString(),
                new String[] { boardId.toString(), position.toString() },
                TableColumn.BoardBaseColumns.position.name() + " LIMIT 1");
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
     * Returns the _id of the first board with this title_res_key, or 0 when none is found, so 0
     * means absent to callers.
     */
    public static long getBoardId (Context context, String accountName, String titleResKey) {
        long id = 0;
        Uri contentUri = ProviderContract.Board.getContentUri(accountName);
        StringBuilder selection = new StringBuilder();
        selection.append(TableColumn.BoardColumns.title_res_key.name());
        selection.append(" = ? ");

        Cursor cursor = context.getContentResolver().query(contentUri, new String[] { TableColumn.BoardBaseColumns._id.name() },
                selection.toString(), new String[] { titleResKey }, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                id = cursor.getLong(cursor.getColumnIndexOrThrow(TableColumn.BoardBaseColumns._id.name()));
            }
            cursor.close();
        }
        return id;
    }

    /**
     * Finds a board by a referenceEntity value stored inside its JSON metadata, reading the
     * readable database directly rather than through contentUri. Returns the first matching _id,
     * or 0 when no row matches.
     */
    public static long getBoardId (Context context, Uri contentUri, String referenceEntity) {
        long id = 0;

        SQLiteDatabase db = SodaDatabase.getHelper(context).getReadableDatabase();

        // the reference entity is bound as an argument of the LIKE pattern
        String sqlQuery = "SELECT _id FROM board WHERE metadata LIKE ?";
        // LIKE compares text, so only metadata whose JSON contains the key, the colon and the
        // quoted value next to each other exactly as written here will match.
        String likePattern = "%\"referenceEntity\":\"" + referenceEntity + "\"%";

        Cursor cursor = db.rawQuery(sqlQuery, new String[] { likePattern });
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                id = cursor.getLong(cursor.getColumnIndexOrThrow(TableColumn.BoardBaseColumns._id.name()));
            }
            cursor.close();
        }
        return id;
    }

    /**
     * Returns the board lists of the board keyed 'Priority' whose own title_res_key is one of the
     * Priority enum names. The IN list is built from the enum constants, each quoted and
     * comma-joined, so three constants X, Y and Z give 'X','Y','Z'.
     */
    public static List<BoardListCriteria> getPriorities (Context context) {
        List<BoardListCriteria> boardListCriteriaList = new ArrayList<>();
        SQLiteDatabase db = SodaDatabase.getHelper(context).getReadableDatabase();
        StringBuilder valueList = new StringBuilder();
        for (Priority p : Priority.values()) {
            if (valueList.length() > 0) {
                valueList.append(",");
            }
            valueList.append("'");
            valueList.append(p.name());
            valueList.append("'");
        }
        String pattern = "SELECT T1.* FROM board_list AS T1, board AS T2 WHERE T1.board_id = T2._id AND T2.title_res_key = 'Priority' AND T1.title_res_key IN (%s)";
        String sqlQuery = String.format(pattern, valueList.toString());
        Cursor cursor = db.rawQuery(sqlQuery, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                BoardListCriteria boardListCriteria = BoardListBinding.toModel(cursor);
                boardListCriteriaList.add(boardListCriteria);
            }
            cursor.close();
        }

        return boardListCriteriaList;
    }

    /**
     * Reads the board list's stored query JSON and metadata, then counts tasks for each badge that
     * the metadata enables: active (not deleted, not completed), overdue and completed. Each
     * enabled count becomes one SELECT branch whose first column is its IDX_ constant. The
     * branches are joined with UNION and read into the array as index to count.
     */
    public static SparseIntArray getBadgeCounters (Context context, String accountName, long boardListId, String dateSortingColumn) {
        SparseIntArray sia = new SparseIntArray();
        StringBuilder selectQuery = new StringBuilder();
        Uri contentUri = ProviderContract.BoardListCriteria.getContentUri(accountName);
        String[] projection = new String[] {
                TableColumn.BoardListColumns.sql_query_json.name(),
                TableColumn.BoardListColumns.metadata.name(),
        };
        Cursor cursor = context.getContentResolver().query(contentUri, projection, TableColumn.BoardBaseColumns._id.name() + " = ?", Converter.selectionArgs(boardListId), null);

        String sqlQueryJson = null;
        BoardMetadata boardMetadata = null;
        cursor.moveToFirst();
        sqlQueryJson = cursor.getString(cursor.getColumnIndex(TableColumn.BoardListColumns.sql_query_json.name()));
        String metadata = cursor.getString(cursor.getColumnIndex(TableColumn.BoardListColumns.metadata.name()));
        Gson gson = new Gson();
        boardMetadata = gson.fromJson(metadata, BoardMetadata.class);
        cursor.close();

        // check metadata to see if some badge counter(s) is/are enabled (active_badge_count, overdue_badge_count, completed_badge_count)
        if (!boardMetadata.isActiveBadgeCount() && !boardMetadata.isOverdueBadgeCount() && !boardMetadata.isCompletedBadgeCount()) {
            // When no badge is enabled, the empty array is returned before any task query is
            // built.
            return sia;
        }

        // assemble the query
        Query query;
        // Without stored JSON, an empty Query is merged with the quick filter; otherwise the
        // stored JSON is merged. Both calls pass 0L as the last argument.
        if (TextUtils.isEmpty(sqlQueryJson)) {
            query = new Query();
            query = QueryBuilderHelper.mergeBoardListQueryAndQuickFilterQuery(context, accountName, query, 0L);
        } else {
            query = QueryBuilderHelper.mergeBoardListQueryAndQuickFilterQuery(context, accountName, sqlQueryJson, 0L);
        }

        // active_badge_count
        if (boardMetadata.isActiveBadgeCount()) {
            // Distinct is turned off so that the projection can be an aggregate; COUNT(DISTINCT
            // task._id) still counts each task once when joins repeat rows.
            query.setDistinct(false);
            query.addProjection(String.format("%s, COUNT(DISTINCT task._id)", IDX_TASK_COUNT));
            selectQuery.append(query.toString(true));
            // The extra conditions are appended to the generated SQL text, so the connector
            // depends on whether the Query already emitted a WHERE clause for its filters.
            if (query.getFilters().size() > 0) {
                selectQuery.append(" AND ");
            } else {
                selectQuery.append(" WHERE ");
            }
            selectQuery.append("task.deleted = 0 AND task.completed = 0");
        }

        // overdue_badge_count
        if (boardMetadata.isOverdueBadgeCount()) {
            // UNION is inserted only when an earlier branch exists, so any subset of the three
            // badges yields valid SQL.
            if (selectQuery.length() > 0) {
                selectQuery.append(" UNION ");
            }
            query.setDistinct(false);
            // Projections are cleared before each later branch; otherwise the previous branch's
            // index and count columns would remain, and the UNION branches would differ in column
            // count.
            query.getProjections().clear();
            query.addProjection(String.format("%s, COUNT(DISTINCT task._id)", IDX_OVERDUE_COUNT));
            selectQuery.append(query.toString(true));
            if (query.getFilters().size() > 0) {
                selectQuery.append(" AND ");
            } else {
                selectQuery.append(" WHERE ");
            }
            // Overdue means open tasks with a date in the past. With a due time set, the bound is
            // the current moment; without one, it is the end of yesterday, so a date-only task due
            // today is not yet overdue. The lower bound of 1 leaves out zero values.
            String s1 = "task.deleted = 0 AND task.completed = 0 AND (";
            selectQuery.append(s1);
            selectQuery.append("( task.due_time_set = 1 AND ");
            String s2 = String.format("task.%s BETWEEN 1 AND %s",
                    dateSortingColumn,
                    System.currentTimeMillis());
            selectQuery.append(s2);
            selectQuery.append(")");
            selectQuery.append(" OR ");
            selectQuery.append("( task.due_time_set = 0 AND ");
            String s3 = String.format("task.%s BETWEEN 1 AND %s",
                    dateSortingColumn,
                    CalendarHelper.getYesterdayEod().getTimeInMillis());
            selectQuery.append(s3);
            selectQuery.append(")");
            selectQuery.append(")");
        }

        // completed_badge_count
        if (boardMetadata.isCompletedBadgeCount()) {
            if (selectQuery.length() > 0) {
                selectQuery.append(" UNION ");
            }
            query.setDistinct(false);
            query.getProjections().clear();
            query.addProjection(String.format("%s, COUNT(DISTINCT task._id)", IDX_COMPLETED_COUNT));
            selectQuery.append(query.toString(true));
            if (query.getFilters().size() > 0) {
                selectQuery.append(" AND ");
            } else {
                selectQuery.append(" WHERE ");
            }
            String s1 = "task.deleted = 0 AND task.completed > 0";
            selectQuery.append(s1);
        }

        // ORDER BY 1 sorts the rows by badge index; column 0 holds the index and column 1 the
        // count.
        if (selectQuery.length() > 0) {
            selectQuery.append(" ORDER BY 1");
            String sqlQuery = selectQuery.toString();
            SQLiteDatabase db = SodaDatabase.getHelper(context).getReadableDatabase();
            Cursor cursor1 = db.rawQuery(sqlQuery, null);
            if (cursor1 != null) {
                while (cursor1.moveToNext()) {
                    sia.put(cursor1.getInt(0), cursor1.getInt(1));
                }
                cursor1.close();
            }
        }

        return sia;
    }

    /**
     * Lists all boards of the account ordered by position, filling only id, title, title_res_key
     * and the parsed metadata; metadata stays unset when Gson yields null, as it does for a null
     * column.
     */
    public static List<Board> getBoardsForQuickFilterMenu (Context context, String accountName) {
        List<Board> boardList = new ArrayList<>();
        Uri contentUri =ProviderContract.Board.getContentUri(accountName);
        Cursor cursor = context.getContentResolver().query(contentUri,
                new String[] { TableColumn.BoardColumns._id.name(),
                        TableColumn.BoardColumns.title.name(),
                        TableColumn.BoardColumns.title_res_key.name(),
                        TableColumn.BoardColumns.metadata.name(),
                },
                null, null, TableColumn.BoardColumns.position.name());
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Board item = new Board();
                item.setId(cursor.getLong(cursor.getColumnIndex(TableColumn.BoardColumns._id.name())));
                item.setTitle(cursor.getString(cursor.getColumnIndex(TableColumn.BoardColumns.title.name())));
                item.setTitleResKey(cursor.getString(cursor.getColumnIndex(TableColumn.BoardColumns.title_res_key.name())));
                String metadata = cursor.getString(cursor.getColumnIndexOrThrow(TableColumn.BoardColumns.metadata.name()));
                Gson gson = new Gson();
                BoardMetadata boardMetadata = gson.fromJson(metadata, BoardMetadata.class);
                if (boardMetadata != null) {
                    item.setMetadata(boardMetadata);
                }
                boardList.add(item);
            }
            cursor.close();
        }
        return boardList;
    }

    /**
     * Works like getBoardsForQuickFilterMenu but keeps only boards whose title_res_key is
     * 'Folder'.
     */
    public static List<Board> getBoardsForNotebookFilterMenu (Context context, String accountName) {
        List<Board> boardList = new ArrayList<>();
        Uri contentUri =ProviderContract.Board.getContentUri(accountName);
        StringBuilder selection = new StringBuilder().append(TableColumn.BoardColumns.title_res_key.name()).append(" = 'Folder'");
        Cursor cursor = context.getContentResolver().query(contentUri,
                new String[] { TableColumn.BoardColumns._id.name(),
                        TableColumn.BoardColumns.title.name(),
                        TableColumn.BoardColumns.title_res_key.name(),
                        TableColumn.BoardColumns.metadata.name(),
                }, selection.toString(), null, TableColumn.BoardColumns.position.name());
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Board item = new Board();
                item.setId(cursor.getLong(cursor.getColumnIndex(TableColumn.BoardColumns._id.name())));
                item.setTitle(cursor.getString(cursor.getColumnIndex(TableColumn.BoardColumns.title.name())));
                item.setTitleResKey(cursor.getString(cursor.getColumnIndex(TableColumn.BoardColumns.title_res_key.name())));
                String metadata = cursor.getString(cursor.getColumnIndexOrThrow(TableColumn.BoardColumns.metadata.name()));
                Gson gson = new Gson();
                BoardMetadata boardMetadata = gson.fromJson(metadata, BoardMetadata.class);
                if (boardMetadata != null) {
                    item.setMetadata(boardMetadata);
                }
                boardList.add(item);
            }
            cursor.close();
        }
        return boardList;
    }

    /**
     * Collects the ids of the boards keyed Folder, Context and Tag in cursor order and unboxes
     * them into a long array; the array is empty when none match.
     */
    public static long [] getDefaultBoardsForQuickFilterMenu (Context context, String accountName) {
        List<Long> list = new ArrayList<>();
        Uri contentUri =ProviderContract.Board.getContentUri(accountName);
        StringBuilder selection = new StringBuilder();
        selection.append(TableColumn.BoardColumns.title_res_key.name());
        String pattern = " IN ('%s','%s','%s')";
        selection.append(String.format(pattern, BoardEnum.BoardName.Folder.name(), BoardEnum.BoardName.Context.name(), BoardEnum.BoardName.Tag.name()));
        Cursor cursor = context.getContentResolver().query(contentUri,
                new String[] { TableColumn.BoardColumns._id.name() }, selection.toString(), null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                list.add(cursor.getLong(cursor.getColumnIndex(TableColumn.BoardColumns._id.name())));
            }
            cursor.close();
        }
        int sz = list.size();
        long[] result = new long[sz];
        for (int i = 0; i < sz; i++) {
            result[i] = list.get(i);
        }
        return result;
    }

    /**
     * Counts tasks per local calendar day whose dateSortingColumn lies between the two bounds,
     * after merging with the quick filter. SQLite groups the rows by local date, and Java rebuilds
     * each group's key from the raw millisecond value as the eight-digit yyyyMMdd number, mapped
     * to that day's task_count.
     */
    public static SparseIntArray retrieveMonthTaskCount (Context context, String accountName, Long startDateTimeMillis,
                                                         Long endDateTimeMillis, String dateSortingColumn) {
        Query query = new Query();
        query.addFilter(new Query.FilterPredicate(null, dateSortingColumn, Query.FilterOperator.BETWEEN, Arrays.asList(startDateTimeMillis.toString(), endDateTimeMillis.toString())));
        query.addFilter(new Query.FilterPredicate(Query.LogicalOperator.AND, TableColumn.TaskColumns.completed.name(), Query.FilterOperator.NOT_SET, null));
        query = QueryBuilderHelper.mergeBoardListQueryAndQuickFilterQuery(context, accountName, query, 0L);
        query.setDistinct(false);
        query.addProjection("COUNT(DISTINCT task._id) AS task_count");
        // date(millis/1000, 'unixepoch', 'localtime') turns the stored millisecond value into a
        // local YYYY-MM-DD string that is used only for grouping.
        query.addProjection("date(task." + dateSortingColumn + "/1000, 'unixepoch', 'localtime') AS date_formatted");
        // The raw column is also projected because the map key is computed in Java from it; in a
        // grouped query SQLite supplies its value from one row of each group.
        query.addProjection(dateSortingColumn);
        StringBuilder queryBuilder = new StringBuilder(query.toString(true));
        queryBuilder.append(" GROUP BY date_formatted");
        String sqlQuery = queryBuilder.toString();
        SparseIntArray sia = new SparseIntArray();
        SQLiteDatabase db = SodaDatabase.getHelper(context).getReadableDatabase();
        Cursor cursor = db.rawQuery(sqlQuery, null);
        if (cursor != null) {
            Calendar calendar = Calendar.getInstance();
            while (cursor.moveToNext()) {
                calendar.setTimeInMillis(cursor.getLong(cursor.getColumnIndex(dateSortingColumn)));
                CharSequence dayKey = DateFormat.format("yyyyMMdd", calendar);
                // An eight-digit yyyyMMdd value fits in an int, and the keys order the same way
                // the days do.
                sia.put(Integer.valueOf(dayKey.toString()), cursor.getInt(cursor.getColumnIndex("task_count")));
            }
            cursor.close();
        }
        return sia;
    }

    /**
     * Deletes the row with this _id from the table that contentUri addresses, through the
     * resolver.
     */
    public static void delete (Context context, Uri contentUri, long boardId) {
        context.getContentResolver().delete(contentUri,TableColumn.BoardBaseColumns._id.name() + " = ?",
                Converter.selectionArgs(boardId));
    }

}
