/*
 * Reads and writes boards and board lists through the content resolver, covering lookups, defaults
 * for a new list taken from the parent board's JSON metadata, saves that detect changes, imports,
 * clones and visibility toggles. Saves compare the Gson output of the new and old objects and
 * return early when they match. Otherwise they stamp the modified time, add a random UUID when
 * none is set, then insert when the id is 0 or update by _id. A newly inserted board list is
 * written twice, because its reference-entity filter needs the id that the insert returns. The
 * calendar methods turn a picked day or month into a BETWEEN filter stored in an existing list
 * row.
 */
package com.dg.soda.data.accessor.manager;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.DateFormat;
import android.util.SparseIntArray;

import com.dg.soda.android.commons.Logger;
import com.dg.soda.commons.util.StringUtils;
import com.dg.soda.data.accessor.R;
import com.dg.soda.data.accessor.binding.BoardBinding;
import com.dg.soda.data.accessor.binding.BoardListBinding;
import com.dg.soda.data.accessor.dao.BoardDao;
import com.dg.soda.data.accessor.provider.ProviderContract;
import com.dg.soda.data.accessor.util.CalendarHelper;
import com.dg.soda.data.accessor.util.Converter;
import com.dg.soda.datastore.Query;
import com.dg.soda.datastore.TableColumn;
import com.dg.soda.entity.board.AbstractBoard;
import com.dg.soda.entity.board.Board;
import com.dg.soda.entity.board.BoardListCriteria;
import com.dg.soda.model.BoardMetadata;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

public final class BoardManager {

    final static String TAG = BoardManager.class.getSimpleName();

    private BoardManager() {
    }

    public static Board findBoardById(Context context, String authority, long id) {
        return BoardDao.findBoardById(context, authority, id);
    }

    public static BoardListCriteria findBoardListById(Context context, String authority, long parentBoardId) {
        return BoardDao.findBoardListById(context, authority, parentBoardId);
    }

    /**
     * Returns BoardListCriteria instance with partial metadata values
     * <ul>
     *     <li>edit_mode</li>
     *     <li>marker_type_children</li>
     *     <li>activeBadgeCount</li>
     *     <li>overdueBadgeCount</li>
     *     <li>referenceEntity</li>
     * </ul>
     * @param context Context
     * @param authority Content provider authority
     * @param parentBoardId Parent board id
     * @return New instance of {@link BoardListCriteria}
     */
    public static BoardListCriteria newBoardListInstance(Context context, String authority, long parentBoardId) {
        BoardListCriteria boardList = null;
        Uri uri = ProviderContract.Board.getContentUri(authority);
        // Only the parent's metadata column is read, and its JSON is parsed into BoardMetadata to
        // seed the child list's settings.
        Cursor cursor = context.getContentResolver().query(uri, new String[] {TableColumn.BoardListColumns.metadata.name()}, "_id = ?",
                Converter.selectionArgs(parentBoardId), null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                String json = cursor.getString(cursor.getColumnIndexOrThrow(TableColumn.BoardListColumns.metadata.name()));
                Gson gson = new Gson();
                BoardMetadata metadata = gson.fromJson(json, BoardMetadata.class);

                boardList = new BoardListCriteria();
                boardList.setBoardId(parentBoardId);
                boolean allowCustomFilter = metadata.isNewBoardListQueryEditableAllowed();
                // Edit mode is built from two fixed true flags plus whether the parent allows the
                // new list's query to be edited.
                boardList.getMetadata().setEditMode(BoardMetadata.newBoardListEditMode(true, true, allowCustomFilter));
                boardList.getMetadata().setMarkerType(metadata.getMarkerTypeForChildren());
                boardList.getMetadata().setActiveBadgeCount(true);
                boardList.getMetadata().setOverdueBadgeCount(true);
                boardList.setReferenceEntity(metadata.getReferenceEntity());
            }
            cursor.close();
        }

        // Throws instead of returning null when the parent row is missing or the cursor is null,
        // so a caller always receives a usable criteria object.
        if(boardList == null) {
            throw new IllegalStateException(String.format("Parent board not found (boardId:%s, uri:%s)", parentBoardId, uri));
        }

        return boardList;
    }

    public static void save(Context context, String authority, AbstractBoard newBoard, AbstractBoard oldBoard, AbstractBoard.BoardEntityType boardEntityType) {
        // The dispatch trusts the caller's type. Group casts both arguments to Board and any other
        // value casts them to BoardListCriteria, so a type that does not match the objects fails
        // with ClassCastException.
        if (boardEntityType == AbstractBoard.BoardEntityType.Group) {
            save(context, authority, (Board) newBoard, (Board) oldBoard);
        } else {
            save(context, authority, (BoardListCriteria) newBoard, (BoardListCriteria) oldBoard);
        }
    }

    public static void save(Context context, String authority, Board newBoard, Board oldBoard) {
        Gson gson = new Gson();
        String newJsonBoard = gson.toJson(newBoard);
        // An unchanged edit becomes a no-op, leaving the modified time and UUID untouched. A null
        // oldBoard serialises to "null" and never matches a real board.
        if(newJsonBoard.equals(gson.toJson(oldBoard))) {
            return;
        }
        newBoard.setModified(System.currentTimeMillis());
        if (StringUtils.isEmpty(newBoard.getUuid())) {
            newBoard.setUuid(UUID.randomUUID().toString());
        }
        Uri uri = ProviderContract.Board.getContentUri(authority);
        // An id of 0 marks an unsaved board. The id parsed from the returned row URI is written
        // back, so the next save updates the row instead of inserting another.
        if (newBoard.getId() == 0L) {
            Logger.d(TAG, "Inserting new Board...");
            ContentValues values = BoardBinding.toValues(newBoard);
            Uri resultUri = context.getContentResolver().insert(uri, values);
            newBoard.setId(ContentUris.parseId(resultUri));
        } else {
            Logger.d(TAG, "Updating Board");
            ContentValues values = BoardBinding.toValues(newBoard);
            context.getContentResolver().update(uri, values, "_id = ?", Converter.selectionArgs(newBoard.getId()));
        }
    }

    public static void save(Context context, String authority, BoardListCriteria newBoardList, BoardListCriteria oldBoardList) {
        // The same no-op check as the Board save, except that both sides are serialised with
        // BoardListBinding.GSON.
        if(BoardListBinding.GSON.toJson(newBoardList).equals(BoardListBinding.GSON.toJson(oldBoardList))) {
            return;
        }

        newBoardList.setModified(System.currentTimeMillis());
        // The SQL text is regenerated from the query object on every save, so the stored sql_query
        // follows any edit to the query.
        newBoardList.setSqlQuery(newBoardList.getQuery().toString());
        if (StringUtils.isEmpty(newBoardList.getUuid())) {
            newBoardList.setUuid(UUID.randomUUID().toString());
        }
        Uri uri = ProviderContract.BoardListCriteria.getContentUri(authority);
        // For a new list, the position is the next free slot under its parent board, computed
        // before the insert. After the insert, uri points at the new row and generateQueryStmt may
        // replace the query using the new id.
        if (newBoardList.getId() == 0L) {
            Logger.d(TAG, "Inserting new BoardList...");
            newBoardList.setPosition(BoardDao.getNextPosition(context, uri, newBoardList.getBoardId(), 0));
            ContentValues values = BoardListBinding.toValues(newBoardList);
            uri = context.getContentResolver().insert(uri, values);
            newBoardList.setId(ContentUris.parseId(uri));
            generateQueryStmt(newBoardList);
        }
        // Runs for new and existing lists alike. An existing list is updated through the table
        // URI. A list inserted just above is updated through its row URI, which stores the query
        // that needed its id.
        Logger.d(TAG, "Updating BoardList");
        ContentValues values = BoardListBinding.toValues(newBoardList);
        context.getContentResolver().update(uri, values, "_id = ?", Converter.selectionArgs(newBoardList.getId()));
    }

    /**
     * Builds one EQUAL filter comparing the reference-entity field with this list's own id, then
     * sets both the SQL text and the query object. Lists without a reference entity keep their
     * query. The id must already be assigned, so this runs only after the insert.
     */
    private static void generateQueryStmt(BoardListCriteria boardList) {
        if (StringUtils.isNotEmpty(boardList.getReferenceEntity())) {
            List<String> args = new ArrayList<>(1);
            args.add(Long.toString(boardList.getId()));
            Query.FilterPredicate p1 = new Query.FilterPredicate(null, boardList.getReferenceEntity(), Query.FilterOperator.EQUAL, args);
            Query query = new Query();
            query.addFilter(p1);
            boardList.setSqlQuery(query.toString());
            boardList.setQuery(query);
        }
    }

    /**
     * Inserts the list as given, with no change check, UUID or modified stamp. It then follows the
     * same insert, generate and update sequence as save and returns the new row id.
     */
    public static long importBoardlist(Context context, String authority, BoardListCriteria taskList) {
        Uri uri = ProviderContract.BoardListCriteria.getContentUri(authority);
        int nextPosition = BoardDao.getNextPosition(context, uri, taskList.getBoardId(), 0);
        taskList.setPosition(nextPosition);

        ContentValues values = BoardListBinding.toValues(taskList);
        Uri uri2 = context.getContentResolver().insert(uri, values);

        taskList.setId(ContentUris.parseId(uri2));
        generateQueryStmt(taskList);

        values = BoardListBinding.toValues(taskList);
        context.getContentResolver().update(uri2, values, "_id = ?", Converter.selectionArgs(taskList.getId()));

        return taskList.getId();
    }

    /**
     * Rewrites a board list to show tasks whose field falls on one chosen day. The start is
     * today's beginning of day moved to that date, and the end is today's end of day moved the
     * same way, so both bounds keep CalendarHelper's time of day. month is zero-based as in
     * Calendar, so month 0 is January.
     */
    public static void monthCalendarDaySelected(Context context, Uri contentUri, String titleDatePattern, long groupBoardId, long boardlistId,
                                                int year, int month, int day, String field) {
        Calendar cal;
        cal = CalendarHelper.getTodayBod();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);
        List<String> args = new ArrayList<>();
        args.add(Long.toString(cal.getTimeInMillis()));
        Calendar todayEod = CalendarHelper.getTodayEod();
        todayEod.set(Calendar.YEAR, year);
        todayEod.set(Calendar.MONTH, month);
        todayEod.set(Calendar.DAY_OF_MONTH, day);
        args.add(Long.toString(todayEod.getTimeInMillis()));

        // valueOf throws IllegalArgumentException for a name that is not a FilterableField
        // constant, and it does so before anything is written.
        String fieldName = Query.FilterableField.valueOf(field).name();
        Query.FilterPredicate predicate = new Query.FilterPredicate(null, fieldName, Query.FilterOperator.BETWEEN, args);

        Query query = new Query("task", true);
        query.addFilter(predicate);
        query.addSort(field);
        // The caller's pattern is applied to the end-of-day calendar, which now holds the chosen
        // date.
        String title = DateFormat.format(titleDatePattern, todayEod).toString();
        updateMonthCalendarBoardList(context, contentUri, boardlistId, title, query, todayEod);
    }

    /**
     * Works like the day variant, but the range covers the whole month. Setting day 1, adding one
     * month and subtracting one day gives the last day. For month 1 in a 28-day year, that is 1
     * March minus one day, which is 28 February.
     */
    public static void monthCalendarMonthSelected(Context context, Uri contentUri, long groupBoardId, long boardlistId, int year, int month, String field) {
        Calendar cal;
        cal = CalendarHelper.getTodayBod();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        List<String> args = new ArrayList<>();
        args.add(Long.toString(cal.getTimeInMillis()));
        Calendar todayEod = CalendarHelper.getTodayEod();
        todayEod.set(Calendar.YEAR, year);
        todayEod.set(Calendar.MONTH, month);
        todayEod.set(Calendar.DAY_OF_MONTH, 1);
        todayEod.add(Calendar.MONTH, 1);
        todayEod.add(Calendar.DAY_OF_MONTH, -1);
        args.add(Long.toString(todayEod.getTimeInMillis()));

        String fieldName = Query.FilterableField.valueOf(field).name();
        Query.FilterPredicate predicate = new Query.FilterPredicate(null, fieldName, Query.FilterOperator.BETWEEN, args);

        Query query = new Query("task", true);
        query.addFilter(predicate);
        query.addSort(field);
        // The title uses a fixed month-and-year pattern instead of a caller-supplied one.
        String title = DateFormat.format("MMM yyyy", todayEod).toString();
        updateMonthCalendarBoardList(context, contentUri, boardlistId, title, query, todayEod);
    }

    /**
     * Updates only the selected flag, the title and both forms of the query, the SQL text and its
     * Gson JSON, on the row matching boardlistId.
     */
    private static void updateMonthCalendarBoardList(Context context, Uri contentUri, long boardlistId, String title, Query query, Calendar todayEod) {
        ContentValues values = new ContentValues();
        values.put(TableColumn.BoardListColumns.selected.name(), 1);
        values.put(TableColumn.BoardListColumns.title.name(), title);
        values.put(TableColumn.BoardListColumns.sql_query.name(), query.toString());
        values.put(TableColumn.BoardListColumns.sql_query_json.name(), BoardListBinding.GSON.toJson(query));
        context.getContentResolver().update(contentUri, values, "_id = ?", Converter.selectionArgs(boardlistId));
    }

    /**
     * The end bound is fromDate plus the given number of weeks plus six days. With 0 weeks the
     * range covers seven days from fromDate, and with 5 weeks it covers six full weeks.
     */
    public static SparseIntArray retrieveMonthTaskCount(Context context, String authority, int numOfWeeksFromNow, long fromDate, String field) {
        Calendar toDate = Calendar.getInstance();
        toDate.setTimeInMillis(fromDate);
        toDate.add(Calendar.WEEK_OF_YEAR, numOfWeeksFromNow);
        toDate.add(Calendar.DATE, 6);
        return BoardDao.retrieveMonthTaskCount(context, authority, fromDate, toDate.getTimeInMillis(), field);
    }

    /**
     * Sets visible to 1 or 0 and stamps modified on the row with this _id, at whichever board or
     * board-list URI is passed.
     */
    public static void toggleVisibility(Context context, Uri uri, long id, boolean visible) {
        ContentValues values = new ContentValues();
        values.put(TableColumn.BoardBaseColumns.visible.name(), visible ? 1 : 0);
        values.put(TableColumn.BoardListColumns.modified.name(), System.currentTimeMillis());
        String selection = TableColumn.BoardBaseColumns._id.name() + "=?";
        context.getContentResolver().update(uri, values, selection, Converter.selectionArgs(id));
    }

    public static void delete(Context context, Uri uri, long id) {
        BoardDao.delete(context, uri, id);
    }

    /**
     * Copies a board list into the board whose title resource key is "Custom". The new title comes
     * from the string resource named by the source's key, or else from its plain title, with a
     * copy suffix added. The copy has id 0, so the save below inserts it with a fresh position and
     * UUID, using an empty BoardListCriteria as the old value.
     */
    public static void cloneBoardList(Context context, String authority, long boardListId) {
        Board generalGroup = BoardDao.findBoardByTitleResKey(context, authority, "Custom");
        BoardListCriteria existingTab = BoardManager.findBoardListById(context, authority, boardListId);

        BoardListCriteria newTab = new BoardListCriteria();
        newTab.setBoardId(generalGroup.getId());
        // A blank resource key means the title was typed by the user. Otherwise the key is
        // resolved by name to a string resource in this package.
        if (StringUtils.isBlank(existingTab.getTitleResKey())) {
            newTab.setTitle(existingTab.getTitle() + context.getString(R.string.copySuffix));
        } else {
            String title = context.getString(context.getResources().getIdentifier(existingTab.getTitleResKey(), "string", context.getPackageName()))
                    + context.getString(R.string.copySuffix);
            newTab.setTitle(title);
        }
        // The query object and the SQL text are copied as they are. The save then regenerates the
        // SQL text from the copied query.
        newTab.setQuery(existingTab.getQuery());
        newTab.setSqlQuery(existingTab.getSqlQuery());
        BoardMetadata existingMeta = existingTab.getMetadata();
        BoardMetadata newMeta = newTab.getMetadata();
        // edit title mode always on
        newMeta.setEditMode("111");
        newMeta.setMarkerType(generalGroup.getMetadata().getMarkerTypeForChildren());
        newMeta.setActiveBadgeCount(true);
        newMeta.setOverdueBadgeCount(true);
        // Only the completed-badge flag and the background colour come from the source list. The
        // marker type follows the target board's marker type for children.
        newMeta.setCompletedBadgeCount(existingMeta.isCompletedBadgeCount());
        newMeta.setBgColor(existingMeta.getBgColor());
        BoardManager.save(context, authority, newTab, new BoardListCriteria());
    }

}
