/*
 * Handles the app-shortcut intent by expanding the chosen board in the board view and, for a board
 * list, marking that list as selected, then optionally opening the main screen on that item.
 * onHandleIntent checks the action and passes the intent to launchAppFromShortcut, which reads
 * three extras: the start flag, the item type and the item id. On API 26 and later the work runs
 * while the service holds a foreground notification, which is removed in a finally block.
 */
package com.dg.android.soda.service;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Build;

import com.dg.android.soda.provider.BoardSelectionProvider;
import com.dg.android.soda.ui.MainActivity;
import com.dg.android.soda.ui.helper.NotificationHelper;
import com.dg.soda.commons.util.StringUtils;
import com.dg.soda.data.accessor.dao.BoardDao;
import com.dg.soda.data.accessor.manager.BoardManager;
import com.dg.soda.data.accessor.util.Converter;
import com.dg.soda.datastore.TableColumn;
import com.dg.soda.entity.board.AbstractBoard;

public class ShortcutReceiverService extends IntentService {
    private static final String TAG = ShortcutReceiverService.class.getSimpleName();

    public ShortcutReceiverService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // The notification id comes from the class name's hash, so every run reuses one id; the
        // finally block below removes the notification even when the action is empty and the
        // method returns early, or when handling throws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(TAG.hashCode(), NotificationHelper.buildForegroundNotification(this, intent.getAction()));
        }

        try {
            final String action = intent.getAction();
            if (StringUtils.isEmpty(action)) {
                return;
            }

            // Only this action is acted on; any other non-empty action runs nothing between the
            // foreground start and stop.
            if ("com.dg.soda.intent.SHORTCUT".equals(action)) {
                launchAppFromShortcut(intent);
            }
        } finally {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                stopForeground(true);
            }
        }

    }

    /**
     * A missing item id defaults to -1, and a missing start flag defaults to false, so the main
     * screen only opens when the shortcut asks for it.
     */
    private void launchAppFromShortcut(Intent intent) {
        boolean startApp = intent.getBooleanExtra("KEY_SHORTCUT_START_APP", false);
        String boardType = intent.getStringExtra("KEY_SHORTCUT_ITEM_TYPE");
        long itemId = intent.getLongExtra("KEY_SHORTCUT_ITEM_ID", -1L);

        if (AbstractBoard.BoardEntityType.Group.name().equals(boardType)) {

            // For a group the item id is itself the board id, so it is expanded directly.
            BoardDao.collapseAllExpandOne(ShortcutReceiverService.this, itemId, null);
        } else {
            // For any other type the item id names a board list; its parent board is looked up so
            // that board can be expanded before the list row is selected.
            final long boardId = BoardManager.findBoardListById(ShortcutReceiverService.this, "com.dg.soda", itemId).getBoardId();
            BoardDao.collapseAllExpandOne(ShortcutReceiverService.this, boardId, null);

            final ContentValues values = new ContentValues();
            values.put(TableColumn.BoardListColumns.selected.name(), 1);
            // Builds the selection "_id=?" with the item id as its argument, so the update sets
            // selected=1 only on that one list row.
            String selection = new StringBuilder(TableColumn.BoardBaseColumns._id.name()).append("=?").toString();
            getContentResolver().update(BoardSelectionProvider.getBoardListUri(), values, selection, Converter.selectionArgs(itemId));
        }

        if (startApp) {
            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context; the
            // type and id extras are passed on so the main screen can show the same item.
            Intent intentNew = new Intent(this, MainActivity.class);
            intentNew.setAction(Intent.ACTION_MAIN);
            intentNew.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intentNew.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intentNew.putExtra("KEY_SHORTCUT_ITEM_TYPE", boardType);
            intentNew.putExtra("KEY_SHORTCUT_ITEM_ID", itemId);
            startActivity(intentNew);
        }
    }
}
