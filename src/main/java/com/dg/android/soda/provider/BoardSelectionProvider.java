/*
 * Content provider for boards and board-list criteria under the Dashboard authority; only insert,
 * update and getType do work, and query and delete always throw. insert builds a BoardListCriteria
 * from ContentValues, parsing the metadata column as JSON, and passes it to BoardManager. update
 * moves the selection to a new row: in one transaction it clears every row whose selected flag is
 * 1, applies the caller's values, and then notifies observers of the board-list URI. onCreate must
 * run before getType, update or getTableFromUri, because they use the matcher it builds.
 */
package com.dg.android.soda.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.dg.soda.android.commons.Logger;
import com.dg.soda.data.accessor.manager.BoardManager;
import com.dg.soda.data.accessor.provider.SodaDatabase;
import com.dg.soda.datastore.TableColumn.BoardListColumns;
import com.dg.soda.entity.board.BoardListCriteria;
import com.dg.soda.model.BoardMetadata;
import com.google.gson.Gson;

public class BoardSelectionProvider extends ContentProvider
{
	
	private final static String TAG = BoardSelectionProvider.class.getSimpleName();
	
	/**
	 * Codes returned by the matcher; the *_ID codes mark URIs that have one extra path segment
	 * after the collection path.
	 */
	private final static int BOARDS = 1;
	private final static int BOARD_ID = 2;
	private final static int BOARD_LIST_CRITERIAS = 3;
	private final static int BOARD_LIST_CRITERIA_ID = 4;
	
	/**
	 * Each is built on first request by its getter and reused afterwards.
	 */
	private static Uri boardUri;
	private static Uri boardListUri;

	private static final String PATH_BOARD = "board";
	private static final String PATH_BOARD_LIST_CRITERIA = "boardListCriteria";

	private static final String AUTHORITY = "com.dg.soda.Dashboard";
	/**
	 * Static, so all instances share it; built at most once, in onCreate.
	 */
	private static UriMatcher mUriMatcher;
		  
  private SodaDatabase mOpenHelper;
  
	public static Uri getBoardUri() {
			if (boardUri == null) {
		    boardUri = Uri.parse("content://" + AUTHORITY).buildUpon().appendPath(PATH_BOARD).build();
			}
		  return boardUri;
	}
	
	public static Uri getBoardListUri() {
		if (boardListUri == null) {
	    boardListUri = Uri.parse("content://" + AUTHORITY).buildUpon().appendPath(PATH_BOARD_LIST_CRITERIA).build();
		}
	  return boardListUri;
	}
	  
 	private UriMatcher buildUriMatcher()
	{
		final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
		matcher.addURI(AUTHORITY, PATH_BOARD, BOARDS);
		// "*" matches any single segment, so board/42 gives BOARD_ID.
		matcher.addURI(AUTHORITY, PATH_BOARD + "/*", BOARD_ID);
		matcher.addURI(AUTHORITY, PATH_BOARD_LIST_CRITERIA, BOARD_LIST_CRITERIAS);
		matcher.addURI(AUTHORITY, PATH_BOARD_LIST_CRITERIA + "/*", BOARD_LIST_CRITERIA_ID);
		return matcher;
	}

 	@Override
	public boolean onCreate()
	{
    mOpenHelper = SodaDatabase.getHelper(this.getContext());
		if (mUriMatcher == null)
			mUriMatcher = buildUriMatcher();
		return true;
	}

 	@Override
	public String getType(Uri uri)
	{
 		// An unknown URI throws instead of returning null.
 		switch (mUriMatcher.match(uri))
	  {
	   case BOARDS: 
	     return "vnd.android.cursor.dir/vnd.dg.soda.board";
	   case BOARD_ID:  
	     return "vnd.android.cursor.item/vnd.dg.soda.board";
       case BOARD_LIST_CRITERIAS:
         return "vnd.android.cursor.dir/vnd.dg.soda.boardListCriteria";
       case BOARD_LIST_CRITERIA_ID:  
         return "vnd.android.cursor.item/vnd.dg.soda.boardListCriteria";
	  default: 
	    throw new UnsupportedOperationException( "Unknown uri: " + uri );
	  }
	}

 	@Override
	public Cursor query( Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		throw new UnsupportedOperationException( "Unknown uri: " + uri );
	}

 	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
 	  // Each column is read by its enum constant's name.
 	  BoardListCriteria boll = new BoardListCriteria();
 	  boll.setUuid(values.getAsString(BoardListColumns.uuid.name()));
 	  boll.setBoardId(values.getAsLong(BoardListColumns.board_id.name()));
 	  boll.setCreated(values.getAsLong(BoardListColumns.created.name()));
 	  boll.setModified(values.getAsLong(BoardListColumns.modified.name()));
 	  boll.setTitle(values.getAsString(BoardListColumns.title.name()));
 	  boll.setReferenceEntity(values.getAsString(BoardListColumns.reference_entity.name()));
 	  Gson gson = new Gson();
 	  String metaData = values.getAsString(BoardListColumns.metadata.name());
 	  // The metadata column is expected to hold a BoardMetadata serialized as JSON.
 	  BoardMetadata metadata = gson.fromJson(metaData, BoardMetadata.class);
 	  boll.setMetadata(metadata);
 	  long id = BoardManager.importBoardlist(this.getContext(), "com.dg.soda", boll);
 	  // The new row id is appended to the incoming URI: .../boardListCriteria with id 7 gives
 	  // .../boardListCriteria/7.
 	  return uri.buildUpon().appendPath(Long.toString(id)).build();
	}

 	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
 		// Stays 0 if any step throws, because exceptions are logged and not rethrown.
 		int retval = 0;
 		final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
 		// Only the first selection argument is logged.
 		if ((selectionArgs != null) && (selectionArgs.length > 0)) {
 		  Logger.d(TAG, String.format(">>> update %s, Selection:%s, args:%s", Uri.decode(uri.getEncodedPath()), selection, selectionArgs[0] ));
 		} else {
 		  Logger.d(TAG, String.format(">>> update %s, Selection:%s", Uri.decode(uri.getEncodedPath()), selection));
 		}
 		try {
 		String table = getTableFromUri(uri);
 		db.beginTransaction();
 		// Eseguo il reset sulla tabella della seleziona della boardlist precendete
 		ContentValues values1 = new ContentValues();
 		values1.put(BoardListColumns.selected.name(), 0);
 		// Clears the previous selection in the target table, setting selected to 0 on every row
 		// where it is 1. When values sets selected to 1, only the rows matched by the update below
 		// end up selected.
 		db.update(table, values1, new StringBuilder(BoardListColumns.selected.name()).append("=?").toString(), 
 		          new String[] {"1"});
 		// Eseguo l'update della selezione sulla nuova riga
 		int match = mUriMatcher.match(uri);
 		// For an item URI, the trailing id is ANDed into the caller's selection. For example,
 		// board/5 with "x=?" becomes "(x=?) AND (_id=5)".
 		if (match == BOARD_ID || match == BOARD_LIST_CRITERIA_ID) {
 			selection = DatabaseUtils.concatenateWhere(selection, "_id=" + ContentUris.parseId(uri));
 		}
 		retval = db.update(table, values, selection, selectionArgs);
		// Reached only after both updates succeed. Otherwise endTransaction rolls back, and the
		// reset of the old selection is undone as well.
		db.setTransactionSuccessful();
        // The board-list URI is notified even when the request URI was a board URI.
        getContext().getContentResolver().notifyChange(getBoardListUri(), null);
 		} catch (SQLException e) {
 		  Log.e(TAG, "Update boardList selection", e);
 		} catch (Exception e) {
    	  Log.e(TAG, "Update boardList selection", e);
      } finally {
 		  // Runs in every case, committing only if setTransactionSuccessful was reached.
 		  db.endTransaction();
 		}
 		return retval;
	}

 	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		throw new UnsupportedOperationException( "Unknown uri: " + uri );
	}

 	/**
 	 * Collection and item URIs for the same entity map to the same table.
 	 */
 	private String getTableFromUri(final Uri uri){
 		int match = mUriMatcher.match(uri);
 		switch (match) {
 		case BOARDS : 
 		case BOARD_ID :
 			return "board";
 		case BOARD_LIST_CRITERIAS : 
 		case BOARD_LIST_CRITERIA_ID :
 			return "board_list";
 		}
 		throw new IllegalArgumentException("Unsupported URI: " + uri);
 	}
 	
}
