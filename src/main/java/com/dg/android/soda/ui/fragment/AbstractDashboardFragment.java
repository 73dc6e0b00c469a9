/*
 * Base for dashboard fragments, with static lookups that query the SodaProvider content provider
 * to find where the user is in the board tree. findSelectedBoardList reads the board id and board
 * list id of a list flagged selected. findChildGroupPosition turns a board id into its row index
 * among visible boards ordered by position, along with its expanded flag. findBoardListPosition
 * finds the index of the selected list among that board's visible lists. Results come back through
 * MutablePrimitive holders, which keep their previous values when nothing matches.
 */
package com.dg.android.soda.ui.fragment;

import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.dg.android.soda.provider.SodaProvider;
import com.dg.soda.data.accessor.util.Converter;
import com.dg.soda.datastore.TableColumn;
import com.dg.soda.model.MutablePrimitive;

public abstract class AbstractDashboardFragment extends Fragment {

  protected static final String STATE_RESTORED = "STATE_RESTORED";
  protected static final String STATE_ACTIVATED_CHILD = "activated_child";

  /**
   * Columns read by findChildGroupPosition: the board id to match and its expanded flag.
   */
  private static final String[] BOARD_PROJECTION = { TableColumn.BoardColumns._id.name(),
      TableColumn.BoardColumns.expanded.name(), };

  private static final String[] BOARD_LIST_PROJECTION = { TableColumn.BoardListColumns._id.name(),
    TableColumn.BoardListColumns.board_id.name(),
    TableColumn.BoardListColumns.selected.name() };
  
  // ソート順番
  protected static final String ORDER_BY = "position ASC";
  
  protected boolean mIsRestored;
  
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // getArguments() must be non-null here; the flag is true only when the key exists and holds
    // true.
    mIsRestored = getArguments().containsKey(STATE_RESTORED)
        && getArguments().getBoolean(STATE_RESTORED, false);
  }

  public void setRestored(boolean isRestored) {
    mIsRestored = isRestored;
  }

  public abstract void whereAmI();
  
  
  public static void findSelectedBoardList(Context context, MutablePrimitive<Long> boardId,
      MutablePrimitive<Long> boardListId) {
    StringBuilder buf = new StringBuilder();
    buf.append(TableColumn.BoardListColumns.selected.name()).append("=?");
    String selection = buf.toString();
    Uri uri = SodaProvider.getBoardListUri();
    ContentResolver contentResovler = context.getContentResolver();
    String[] selectionArgs = { "1" };
    // Only the first row the provider returns with selected = 1 is used, and with no sort order
    // that row is whatever the provider yields first.
    Cursor cursor = contentResovler.query(uri, BOARD_LIST_PROJECTION, selection, selectionArgs,
        null);
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        boardId.set(cursor.getLong(cursor.getColumnIndexOrThrow(TableColumn.BoardListColumns.board_id
            .name())));
        boardListId.set(cursor.getLong(cursor
            .getColumnIndexOrThrow(TableColumn.BoardListColumns._id.name())));
      }
      cursor.close();
    }

  }

  public static void findChildGroupPosition(Context context, Long boardId,
      MutablePrimitive<Integer> groupPosition, MutablePrimitive<Boolean> expanded) {
    // A null board id returns at once, leaving both holders unchanged.
    if (boardId == null) {
      return;
    }
    StringBuilder buf = new StringBuilder();
    buf.append(TableColumn.BoardBaseColumns.visible.name()).append("=?");
    String selection = buf.toString();
    Uri uri = SodaProvider.getBoardUri();
    ContentResolver contentResovler = context.getContentResolver();
    String[] selectionArgs = { "1" };
    Cursor cursor = contentResovler.query(uri, BOARD_PROJECTION, selection, selectionArgs, ORDER_BY);
    if (cursor != null) {
      while (cursor.moveToNext()) {
        if (boardId.longValue() == cursor.getLong(cursor
            .getColumnIndexOrThrow(TableColumn.BoardColumns._id.name()))) {
          // The index counts visible boards sorted by position ascending, so the third visible
          // board yields 2.
          groupPosition.set(cursor.getPosition());
          expanded.set(Converter.intToBoolean(cursor.getInt(cursor
              .getColumnIndexOrThrow(TableColumn.BoardColumns.expanded.name()))));
          break;
        }
      }
      cursor.close();
    }
  }

  public static void findBoardListPosition(Context context, Long boardId, Integer boardPosition,
      MutablePrimitive<Integer> boardListPosition) {
    // boardPosition must not be null, since comparing it with -1 unboxes it.
    if (boardPosition == -1) {
      return;
    }
    StringBuilder buf = new StringBuilder();
    buf.append(TableColumn.BoardListColumns.board_id.name()).append("=?").append(" AND ")
        .append(TableColumn.BoardBaseColumns.visible.name()).append("=?");
    String selection = buf.toString();
    Uri uri = SodaProvider.getBoardListUri();
    ContentResolver contentResolver = context.getContentResolver();
    // Fills the two placeholders in order: board_id with boardId and visible with 1.
    String[] selectionArgs = Converter.selectionArgs(boardId, Long.valueOf(1L));
    Cursor cursor = contentResolver.query(uri, BOARD_LIST_PROJECTION, selection, selectionArgs,
        ORDER_BY);

    if (cursor != null) {
      while (cursor.moveToNext()) {
        if (cursor.getInt(cursor
            .getColumnIndexOrThrow(TableColumn.BoardListColumns.selected.name())) == 1) {
          // Records the index of the first selected list among this board's visible lists in
          // position order.
          boardListPosition.set(cursor.getPosition());
          break;
        }
      }
      cursor.close();
    }
  }

}
