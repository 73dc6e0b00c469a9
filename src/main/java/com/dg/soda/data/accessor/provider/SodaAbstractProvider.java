/*
 * Maps content URIs under the authority supplied by a subclass to tables in the shared
 * SodaDatabase, and serves the ContentProvider calls against them. onCreate gets the database
 * helper singleton and builds the static UriMatcher once; most calls then resolve a table through
 * getTableFromUri and, for item URIs, narrow the selection to the URI id through selectionWithId.
 * Task, note and notebook list queries go through a Query object instead: QueryBuilderHelper adds
 * filters, projection and sort criteria before the caller's selection is ANDed in. Writes notify
 * observers of the URI unless the AUTO_POSITION flag asked for a computed position.
 */
package com.dg.soda.data.accessor.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.dg.soda.commons.util.StringUtils;
import com.dg.soda.data.accessor.R;
import com.dg.soda.data.accessor.binding.BoardListBinding;
import com.dg.soda.data.accessor.dao.AbstractDao;
import com.dg.soda.data.accessor.util.QueryBuilderHelper;
import com.dg.soda.datastore.Query;
import com.dg.soda.datastore.TableColumn;
import com.dg.soda.model.enums.SortEntityTypeEnum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Subclasses supply only getAuthority; because the matcher is static, it is built from the
 * authority of the first instance whose onCreate runs and is then shared by every later instance.
 */
public abstract class SodaAbstractProvider extends ContentProvider {
	static final String TAG = "SodaAbstractProvider";

	private SodaDatabase mOpenHelper;

	/**
	 * Match codes returned by mUriMatcher; the switches in getType, query, selectionWithId and
	 * getTableFromUri all branch on them, with most item codes one above their collection code.
	 */
	private static final int TASKS = 10;
	private static final int TASKS_BOARD_LIST_ID = 11;
	private static final int TASK_ID = 12;
	private static final int TASK_TASK = 13;
	private static final int TASKS_CHILDREN = 14;
	private static final int TASKS_RECURSIVE_CHILDREN = 15;
	private static final int TASKS_POSITION_RANGE = 16;
	private static final int TASK_NOTES = 17;
	private static final int TASK_NOTE_ID = 18;
	private static final int NOTEBOOKS = 20;
	private static final int NOTEBOOK_ID = 21;
	private static final int NOTEBOOK_FOLDER = 22;
	private static final int STATUSES = 90;
	private static final int STATUS_ID = 91;
	private static final int FOLDERS = 110;
	private static final int FOLDER_ID = 111;
	private static final int TASK_FOLDER = 112;
	private static final int CONTEXTS = 120;
	private static final int CONTEXT_ID = 121;
	private static final int TASK_CONTEXT = 122;
	private static final int TAGS = 130;
	private static final int TAG_ID = 131;
	private static final int TASK_TAG = 132;
	private static final int GOALS = 140;
	private static final int GOAL_ID = 141;
	private static final int TASK_GOAL = 142;
	private static final int REMINDERS = 150;
	private static final int ASSIGNEES = 160;
	private static final int ASSIGNEE_ID = 161;
	private static final int TASK_ASSIGNEE = 162;
	private static final int TEMPLATES = 501;
	private static final int TEMPLATE_ID = 502;
	private static final int TEMPLATE_FIELD = 503;
	private static final int TEMPLATE_FIELD_ID = 504;
	private static final int SORT_CRITERIAS = 800;
	private static final int SORT_CRITERIA_ID = 801;
	private static final int BOARDS = 900;
	private static final int BOARD_ID = 901;
	private static final int BOARD_LIST_CRITERIAS = 910;
	private static final int BOARD_LIST_CRITERIA_ID = 911;

	private static final int SEARCH_SUGGEST = 1000;

	/**
	 * getTableFromUri and selectionWithId are static and read this field, so they throw
	 * NullPointerException if called before any provider's onCreate has run.
	 */
	private static UriMatcher mUriMatcher;
	/**
	 * A "#" segment matches only digits, so "task/7" gives TASK_ID with the id at path segment 1,
	 * while "task/board_list/7" and "task/children/7" carry it at segment 2; query reads exactly
	 * those indices.
	 */
	private UriMatcher buildUriMatcher() {
		UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
		final String authority = getAuthority();

		matcher.addURI(authority, "task", TASKS);
		matcher.addURI(authority, "task/#", TASK_ID);
		matcher.addURI(authority, "task/board_list/#", TASKS_BOARD_LIST_ID);
		matcher.addURI(authority, "task/children/#", TASKS_CHILDREN);
		matcher.addURI(authority, "task/recursive-children/#", 
				TASKS_RECURSIVE_CHILDREN);
		matcher.addURI(authority, "task/position-range", 
				TASKS_POSITION_RANGE);
		matcher.addURI(authority, "note", TASK_NOTES);
		matcher.addURI(authority, "note/#", TASK_NOTE_ID);
		matcher.addURI(authority, "notebook", NOTEBOOKS);
		matcher.addURI(authority, "notebook/#", NOTEBOOK_ID);
		matcher.addURI(authority, "notebook_folder", NOTEBOOK_FOLDER);
		matcher.addURI(authority, "status", STATUSES);
		matcher.addURI(authority, "status/#", STATUS_ID);
		matcher.addURI(authority, "folder", FOLDERS);
		matcher.addURI(authority, "folder/#", FOLDER_ID);
		matcher.addURI(authority, "task_folder", TASK_FOLDER);
		matcher.addURI(authority, "context", CONTEXTS);
		matcher.addURI(authority, "context/#", CONTEXT_ID);
		matcher.addURI(authority, "task_context", TASK_CONTEXT);
		matcher.addURI(authority, "tag", TAGS);
		matcher.addURI(authority, "tag/#", TAG_ID);
		matcher.addURI(authority, "task_tag", TASK_TAG);
		matcher.addURI(authority, "goal", GOALS);
		matcher.addURI(authority, "goal/#", GOAL_ID);
		matcher.addURI(authority, "task_goal", TASK_GOAL);
		matcher.addURI(authority, "reminder", REMINDERS);
		matcher.addURI(authority, "assignee", ASSIGNEES);
		matcher.addURI(authority, "assignee/#", ASSIGNEE_ID);
		matcher.addURI(authority, "task_assignee", TASK_ASSIGNEE);
		matcher.addURI(authority, "template", TEMPLATES);
		matcher.addURI(authority, "template/#", TEMPLATE_ID);
		matcher.addURI(authority, "template_field", TEMPLATE_FIELD);
		matcher.addURI(authority, "template_field/#", TEMPLATE_FIELD_ID);
		matcher.addURI(authority, "sort_criteria", SORT_CRITERIAS);
		matcher.addURI(authority, "sort_criteria/#", SORT_CRITERIA_ID);
		matcher.addURI(authority, "board", BOARDS);
		matcher.addURI(authority, "board/#", BOARD_ID);
		matcher.addURI(authority, "board_list", BOARD_LIST_CRITERIAS);
		matcher.addURI(authority, "board_list/#", BOARD_LIST_CRITERIA_ID);
		matcher.addURI(authority, "search_suggest_query",
			SEARCH_SUGGEST);

		return matcher;
	}

	@Override
	public boolean onCreate() {
		// getHelper returns the process-wide SodaDatabase, so every provider instance shares one
		// helper.
		mOpenHelper = SodaDatabase.getHelper(getContext());
		if (mUriMatcher == null) {
			mUriMatcher = buildUriMatcher();
		}
		return true;
	}

	@Override
	public String getType(Uri uri) {
		final int match = mUriMatcher.match(uri);
		switch (match) {
		case TASK_TASK:
		case NOTEBOOK_FOLDER:
		case TASK_FOLDER:
		case TASK_CONTEXT:
		case TASK_TAG:
		case TASK_GOAL:
			// Join-table codes report an empty string rather than a MIME type.
			return "";
		case TASKS:
		case TASKS_BOARD_LIST_ID:
		case TASKS_CHILDREN:
		case TASKS_RECURSIVE_CHILDREN:
		case TASKS_POSITION_RANGE:
			return "vnd.android.cursor.dir/vnd.dg.soda.task";
		case TASK_ID:
			return "vnd.android.cursor.item/vnd.dg.soda.task";
		case TEMPLATES:
			return "vnd.android.cursor.dir/vnd.dg.soda.task.template";
		case TEMPLATE_ID:
			return "vnd.android.cursor.item/vnd.dg.soda.task.template";
		case TEMPLATE_FIELD:
			return "vnd.android.cursor.dir/vnd.dg.soda.task.template.field";
		case TEMPLATE_FIELD_ID:
			return "vnd.android.cursor.item/vnd.dg.soda.task.template.field";
		case SORT_CRITERIAS:
			return "vnd.android.cursor.dir/vnd.dg.soda.sort";
		case SORT_CRITERIA_ID:
			return "vnd.android.cursor.item/vnd.dg.soda.sort";
		case BOARDS:
			return "vnd.android.cursor.dir/vnd.dg.soda.board";
		case BOARD_ID:
			return "vnd.android.cursor.item/vnd.dg.soda.board";
		case BOARD_LIST_CRITERIAS:
			return "vnd.android.cursor.dir/vnd.dg.soda.boardListCriteria";
		case BOARD_LIST_CRITERIA_ID:
			return "vnd.android.cursor.item/vnd.dg.soda.boardListCriteria";
		// Registered codes left out above, such as notebook, status or folder, also end here and
		// throw.
		default:
			throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, 
			String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		final String[] idArgs;
		switch (mUriMatcher.match(uri)) {
		case TASK_ID:
			idArgs = new String[1];
			// For "task/#" the path is ["task", id], so index 1 is the row id.
			idArgs[0] = uri.getPathSegments().get(1);
			return db.query(getTableFromUri(uri), projection, 
					"_id=?", idArgs, 
					null, null, sortOrder);
		case TASKS_BOARD_LIST_ID:
			Uri blcUri = ProviderContract.BoardListCriteria.getContentUri(getAuthority());
			// Reads the board list's stored query JSON through the content resolver, using the
			// authority from getAuthority, so the lookup goes back through a provider's
			// BOARD_LIST_CRITERIA_ID case.
			Cursor cursor = getContext().getContentResolver().query(
					blcUri
					, new String[] { TableColumn.BoardListColumns
							.sql_query_json.name() }
					, "_id = ?"
					, new String[] { uri.getPathSegments().get(2) }
					, null);
			// If no board_list row has that id, moveToFirst returns false and getString(0) throws.
			cursor.moveToFirst();
			String boardListQueryJson = cursor.getString(0);
			cursor.close();
			
			// Parent 0L is passed because the tasks come from a board list, not from one parent
			// task.
			return createCursorForTasks(db, projection, selection, 
					selectionArgs, boardListQueryJson, 0L);
		case TASKS_RECURSIVE_CHILDREN:
			String parentId = uri.getPathSegments().get(2);
			// The parent id is formatted straight into the SQL text from the string resource;
			// projection, selection, arguments and sort order are not used on this path.
			String rawQuery = String.format(
					getContext().getString(
							R.string.Database_Query_Recursive_Subtasks),
					parentId);
			return db.rawQuery(rawQuery, null);
		case TASKS_CHILDREN: {
			List<String> args = new ArrayList<String>();
			String reSelection;
			if (StringUtils.isNotEmpty(selection)) {
				// Example: selection "status = ?" with args ["2"] and URI task/children/5 becomes
				// "(status = ?) AND task.parent_id = ?" with args ["2", "5"]; the parent id is
				// added last so it binds the last placeholder.
				reSelection = String.format("(%s) AND %s",selection, 
						"task.parent_id = ?");
				if (selectionArgs != null) {
					args.addAll(Arrays.asList(selectionArgs));
				}
			} else {
				reSelection = "task.parent_id = ?";
			}
			String childId = uri.getPathSegments().get(2);
			args.add(childId);
			// A null board list JSON makes createCursorForTasks use an empty Query; the parent id
			// also goes to the merge helper.
			return createCursorForTasks(db, projection, reSelection, 
					args.toArray(new String[0]), null, Long.valueOf(childId));
		}
		case TASK_NOTES:
			return createCursorForNote(db, projection, selection, 
					selectionArgs);
		case TASKS_POSITION_RANGE: {
			// Runs the plain task query with no board list and parent 0; the caller's selection
			// supplies the range.
			return createCursorForTasks(db, projection, selection, 
					selectionArgs, null, 0L);
		}
		case TEMPLATE_ID:
		// For these item URIs the caller's selection and selectionArgs are dropped; only the path
		// id restricts the rows.
		case TEMPLATE_FIELD_ID:
		case SORT_CRITERIA_ID:
		case BOARD_ID:
		case BOARD_LIST_CRITERIA_ID:
			idArgs = new String[1];
			idArgs[0] = uri.getPathSegments().get(1);
			return db.query(getTableFromUri(uri), projection, 
					"_id=?", idArgs, 
					null, null, sortOrder);
		case NOTEBOOKS:
			return createCursorForNotebooks(db, projection, selection, 
					selectionArgs);
		default:
			// Codes that getTableFromUri does not map, such as SEARCH_SUGGEST, throw
			// IllegalArgumentException here.
			return db.query(getTableFromUri(uri), projection, 
					selectionWithId(uri, selection), 
					selectionArgs, null, null, sortOrder);
		}
	}

	/**
	 * Method used to create query cursor for tasks.
	 * @param db The readable database.
	 * @param projection The projection to use.
	 * @param selection The selection to use.
	 * @param selectionArgs The selection args for the selection.
	 * @param boardListQueryJson The json with the board list query; if it is 
	 * 	empty, an empty query is used instead.
	 * @param parent The parent id, merged into the query together with the 
	 * 	board list query.
	 * @return The found cursor.
	 */
	private Cursor createCursorForTasks(SQLiteDatabase db, 
			String[] projection, String selection, String[] selectionArgs, 
			String boardListQueryJson, long parent) {
		// Json string with the query settings.
		String json = boardListQueryJson;
		// Null or empty JSON is replaced by a serialized empty Query, so the merge always gets
		// JSON it can parse.
		if (TextUtils.isEmpty(json)) {
			json = BoardListBinding.GSON.toJson(new Query());
		}

		// Board list query merged with the quick filter query.
		Query query = QueryBuilderHelper.mergeBoardListQueryAndQuickFilterQuery(
				getContext(), 
				getAuthority(), 
				json, 
				parent);
		// The Query is completed in order: merged filters, then projection, then sort criteria,
		// and only then read back as SQL parts.
		QueryBuilderHelper.setProjection(query, 
				projection, 
				SortEntityTypeEnum.Task, 
				true);
		QueryBuilderHelper.setSortCriteria(getContext(), 
				getAuthority(), 
				query, 
				SortEntityTypeEnum.Task);

		// Now that all our computation is finished, "bind" the values from the 
		// computed query.
		String kind = query.getKindForContentProvider();
		String sortPredicate = query.getSortPredicateForContentProvider();
		String[] projectTemp = query
				.getProjectionForContentProvider();
		String selTemp = query.getFilterForContentProvider();

		// Concat if needed the given selection with the query selection.
		if (StringUtils.isNotEmpty(selection)) {
			// Example: query filter "a = 1" and caller selection "b = ?" give "(a = 1) AND b = ?";
			// the caller's selectionArgs are passed unchanged and bind the placeholders in that
			// combined text.
			if (StringUtils.isNotEmpty(selTemp)) {
				// Both are not empty, concat them.
				selTemp = "(" + selTemp + ") AND " + selection;
			} else {
				// selTemp is empty, just use the selection.
				selTemp = selection;
			}
		}

		// The first argument true makes this a SELECT DISTINCT, with no GROUP BY, HAVING or LIMIT.
		return db.query(true, 
				kind, 
				projectTemp, 
				selTemp, 
				selectionArgs, 
				null, 
				null, 
				sortPredicate, 
				null);
	}

	/**
	 * Method used to create the notebooks cursor.
	 * @param db Readable database.
	 * @param projection Projection
	 * @param selection Selection clause
	 * @param selectionArgs Selection args.
	 * @return The cursor.
	 */
	private Cursor createCursorForNotebooks(SQLiteDatabase db, 
			String[] projection, String selection, String[] selectionArgs) {
		Query notebookQuery = new Query(
				"notebook", Boolean.TRUE);
		// The folder join is added before the notebook filters, projection and sort are applied to
		// the same Query.
		notebookQuery.addJoin(Query.WeakEntityNotebookSortJoin.folder
				.joinPredicate);

		QueryBuilderHelper.setNotebookFilters(
				getContext(), 
				getAuthority(), 
				notebookQuery);
		QueryBuilderHelper.setProjection(notebookQuery, 
				projection, 
				SortEntityTypeEnum.Notebook, 
				false);
		QueryBuilderHelper.setSortCriteria(getContext(), 
				getAuthority(), 
				notebookQuery, 
				SortEntityTypeEnum.Notebook);

		String kind = notebookQuery.getKindForContentProvider();
		String sortPredicate = notebookQuery
				.getSortPredicateForContentProvider();
		String[] projectTemp = notebookQuery
				.getProjectionForContentProvider();
		// Holds whatever filter setNotebookFilters put on the Query; it may be empty, in which
		// case the caller's selection is used alone.
		String selTemp = notebookQuery.getFilterForContentProvider();

		// Concat if needed the given selection with the query selection.
		if (StringUtils.isNotEmpty(selection)) {
			if (StringUtils.isNotEmpty(selTemp)) {
				// Both are not empty, concat them.
				selTemp = "(" + selTemp + ") AND " + selection;
			} else {
				// selTemp is empty, just use the selection.
				selTemp = selection;
			}
		}

		// As for tasks, the query is DISTINCT with the caller's selectionArgs bound unchanged.
		return db.query(true, 
				kind, 
				projectTemp, 
				selTemp, 
				selectionArgs, 
				null, 
				null, 
				sortPredicate, 
				null);
	}

	/**
	 * Method used to create the note cursor.
	 * @param db Readable database.
	 * @param projection Projection
	 * @param selection Selection clause
	 * @param selectionArgs Selection args.
	 * @return The cursor.
	 */
	private Cursor createCursorForNote(SQLiteDatabase db, 
			String[] projection, String selection, String[] selectionArgs) {
		// Notes get no filter helper, so the selection usually comes only from the caller, with
		// projection and sort still set from the note sort criteria.
		Query query = new Query(
				"note", Boolean.TRUE);

		QueryBuilderHelper.setProjection(query, 
				projection, 
				SortEntityTypeEnum.Note, 
				false);
		QueryBuilderHelper.setSortCriteria(getContext(), 
				getAuthority(), 
				query, 
				SortEntityTypeEnum.Note);

		String kind = query.getKindForContentProvider();
		String sortPredicate = query.getSortPredicateForContentProvider();
		String[] projectTemp = query.getProjectionForContentProvider();
		String selTemp = query.getFilterForContentProvider();

		// Concat if needed the given selection with the query selection.
		if (StringUtils.isNotEmpty(selection)) {
			if (StringUtils.isNotEmpty(selTemp)) {
				// Both are not empty, concat them.
				selTemp = "(" + selTemp + ") AND " + selection;
			} else {
				// selTemp is empty, just use the selection.
				selTemp = selection;
			}
		}

		// DISTINCT query over the note table, sorted by the note sort criteria.
		return db.query(true, 
				kind, 
				projectTemp, 
				selTemp, 
				selectionArgs, 
				null, 
				null, 
				sortPredicate, 
				null);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		long id;

		// If the auto position flag is present, the position is computed and
		// no change is notified.
		boolean noNotify = 
				values.getAsBoolean("AUTO_POSITION") != null;
		if (noNotify) {
			// The flag is removed before the insert, since it is not a column of the table.
			values.remove("AUTO_POSITION");
			// Integer.MIN_VALUE is the reference position passed to getNextFreePosition when there
			// is no parent position to start from.
			values.put(
					TableColumn.TaskColumns.position.name(), 
					AbstractDao.getNextFreePosition(
							getContext(), 
							uri, 
							Integer.MIN_VALUE));
		}

		// insertOrThrow throws SQLException on failure, so then no URI is returned and no change
		// is notified.
		id = db.insertOrThrow(getTableFromUri(uri), null, values);

		// Notify change.
		if (!noNotify) {
			getContext().getContentResolver().notifyChange(uri, null);
		}

		// Appends the new row id, so inserting into ".../task" with id 42 returns ".../task/42".
		return uri.buildUpon().appendPath(Long.toString(id)).build();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, 
			String[] selectionArgs) {
		String table = getTableFromUri(uri);
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count;

		// If the auto position flag is present, the position is computed from
		// the parent's position and no change is notified.
		boolean noNotify = 
				values.getAsBoolean("AUTO_POSITION") != null;
		if (noNotify) {
			// Reads the position of the row whose _id is the parent_id in values, from the same
			// table as the update; values must therefore contain parent_id.
			Cursor parentCursor = db.query(
					table,
					new String[] {
							TableColumn.TaskColumns.position.name()
					},
					"_id = ?",
					new String[] { values.getAsString(
							TableColumn.TaskColumns.parent_id.name()) },
					null, 
					null, 
					null);
			// A missing parent row makes moveToFirst return false and the getInt call fail.
			parentCursor.moveToFirst();
			int currentPosition = parentCursor.getInt(parentCursor.getColumnIndex(
					TableColumn.TaskColumns.position.name()));
			values.remove("AUTO_POSITION");
			// The new position is computed from the parent's position, replacing the flag before
			// the update runs.
			values.put(
					TableColumn.TaskColumns.position.name(), 
					AbstractDao.getNextFreePosition(
							getContext(), 
							uri, 
							Integer.valueOf(currentPosition)));

			parentCursor.close();
		}

		// For item URIs the update is limited to the path id in addition to any caller selection.
		count = db.update(table, values, selectionWithId(uri, selection), 
				selectionArgs);
		
		// Notify change.
		if (!noNotify) {
			getContext().getContentResolver().notifyChange(uri, null);
		}

		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count;

		count = db.delete(getTableFromUri(uri), 
				selectionWithId(uri, selection), selectionArgs);

		// Observers are notified even when no row was deleted.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	/**
	 * Restricts the given selection to the id of an item URI.
	 * @param uri The URI.
	 * @param selection The selection given by the caller.
	 * @return The selection, limited to the URI id for item URIs.
	 */
	private static String selectionWithId(Uri uri, String selection) {
		switch (mUriMatcher.match(uri)) {
		case TASK_ID:
		case TASK_NOTE_ID:
		case NOTEBOOK_ID:
		case STATUS_ID:
		case FOLDER_ID:
		case CONTEXT_ID:
		case TAG_ID:
		case GOAL_ID:
		case ASSIGNEE_ID:
		case TEMPLATE_ID:
		case TEMPLATE_FIELD_ID:
		case SORT_CRITERIA_ID:
		case BOARD_ID:
		case BOARD_LIST_CRITERIA_ID:
			// parseId reads the last path segment, e.g. "status/3" with selection "name = ?" gives
			// "(name = ?) AND _id=3".
			String idClause = "_id=" + ContentUris.parseId(uri);
			return TextUtils.isEmpty(selection) ? idClause 
					: "(" + selection + ") AND " + idClause;
		default:
			return selection;
		}
	}

	/**
	 * TASKS_RECURSIVE_CHILDREN, TASKS_POSITION_RANGE and SEARCH_SUGGEST have no table here, so
	 * writes or default queries on them throw.
	 */
	public static String getTableFromUri(Uri uri) {
		final int match = mUriMatcher.match(uri);
		switch (match) {
		case TASKS:
		case TASKS_BOARD_LIST_ID:
		case TASK_ID:
		case TASKS_CHILDREN:
			return "task";
		case TASK_TASK:
			return "task_dependency";
		case NOTEBOOKS:
		case NOTEBOOK_ID:
			return "notebook";
		case NOTEBOOK_FOLDER:
			return "notebook_folder";
		case STATUSES:
		case STATUS_ID:
			return "status";
		case FOLDERS:
		case FOLDER_ID:
			return "folder";
		case TASK_FOLDER:
			return "task_folder";
		case CONTEXTS:
		case CONTEXT_ID:
			return "context";
		case TASK_CONTEXT:
			return "task_context";
		case TAGS:
		case TAG_ID:
			return "tag";
		case TASK_TAG:
			return "task_tag";
		case GOALS:
		case GOAL_ID:
			return "goal";
		case TASK_GOAL:
			return "task_goal";
		case REMINDERS:
			return "reminder";
		case ASSIGNEES:
		case ASSIGNEE_ID:
			return "assignee";
		case TASK_ASSIGNEE:
			return "task_assignee";
		case TASK_NOTES:
		case TASK_NOTE_ID:
			return "note";
		case TEMPLATES:
		case TEMPLATE_ID:
			return "template";
		case TEMPLATE_FIELD:
		case TEMPLATE_FIELD_ID:
			return "template_field";
		case SORT_CRITERIAS:
		case SORT_CRITERIA_ID:
			return "sort_criteria";
		case BOARDS:
		case BOARD_ID:
			return "board";
		case BOARD_LIST_CRITERIAS:
		case BOARD_LIST_CRITERIA_ID:
			return "board_list";
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}

	/**
	 * Used both to register every URI pattern and to address the board list, sort and filter data
	 * read by QueryBuilderHelper.
	 */
	public abstract String getAuthority();
}
