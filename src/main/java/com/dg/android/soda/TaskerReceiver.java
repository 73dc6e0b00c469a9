/*
 * Handles plugin broadcasts whose extras carry an action number and an item id. Action 0 opens a
 * board: if the id names an existing board, it signals a main activity restart through a content
 * URI and starts ShortcutReceiverService with that board as the shortcut item. Action 1 stores an
 * existing template's id as the quick add template, and other numbers are ignored.
 */
package com.dg.android.soda;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.dg.android.soda.provider.UiNotifyChangeProvider;
import com.dg.android.soda.service.ShortcutReceiverService;
import com.dg.soda.data.accessor.manager.BoardManager;
import com.dg.soda.data.accessor.manager.TaskTemplateManager;
import com.dg.soda.data.accessor.util.PrefKeys;
import com.dg.soda.data.accessor.util.PrefsHelper;
import com.dg.soda.entity.board.AbstractBoard;
import com.dg.soda.entity.template.TaskTemplate;

public class TaskerReceiver extends BroadcastReceiver {
    private static final String TAG = "TaskerReceiver";

    private static final String BUNDLE_EXTRA_INT_SELECTED_ACTION = "com.dg.soda.locale.plugin.extra.INT_SELECTED_ACTION";
    private static final String BUNDLE_EXTRA_LONG_SELECTED_ITEM = "com.dg.soda.locale.plugin.extra.LONG_SELECTED_ITEM";

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();

        // Bundle.getInt and getLong return 0 for missing keys, so a bundle without the action key
        // is handled as action 0.
        int selectedAction = extras.getInt(BUNDLE_EXTRA_INT_SELECTED_ACTION);
        long selectedItem = extras.getLong(BUNDLE_EXTRA_LONG_SELECTED_ITEM);

        switch (selectedAction) {
            case 0:
                // open board
                if (BoardManager.findBoardListById(context, "com.dg.soda", selectedItem) != null) {
                    context.getContentResolver().notifyChange(UiNotifyChangeProvider.getRestartMainActivityUri(), null);
                    Intent serviceIntent = new Intent(context, ShortcutReceiverService.class);
                    // setPackage keeps the service intent inside this app.
                    serviceIntent.setPackage(context.getPackageName());
                    serviceIntent.setAction("com.dg.soda.intent.SHORTCUT");
                    serviceIntent.putExtra("KEY_SHORTCUT_ITEM_TYPE", AbstractBoard.BoardEntityType.Child.name());
                    serviceIntent.putExtra("KEY_SHORTCUT_ITEM_ID", selectedItem);
                    // From API 26 a service started while the app may be in the background must go
                    // through startForegroundService.
                    if (Build.VERSION.SDK_INT >= 26) {
                        context.startForegroundService(serviceIntent);
                    } else {
                        context.startService(serviceIntent);
                    }
                }

                break;

            case 1:
                // remember the template for quick add
                TaskTemplate taskTemplate = TaskTemplateManager.findById(context, "com.dg.soda", selectedItem);
                if (taskTemplate != null) {
                    // The stored id comes from the loaded template, not the raw extra, and commit
                    // writes it synchronously before the receiver returns.
                    PrefsHelper.getNavigation(context).edit()
                            .putLong(PrefKeys.quick_add_template_id.name(), taskTemplate.getId())
                            .commit();
                }
                break;

            default:
                // bundle has some other invalid action
                break;
        }
    }
}
