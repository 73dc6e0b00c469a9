/*
 * Builds the intents that open a task for editing and pins them to the launcher as home-screen
 * shortcuts through ShortcutManagerCompat. sendEditTaskIntent loads each task by ID, builds its
 * edit intent with createEditTaskIntent, asks requestPinShortcut to pin it, and shows a toast on
 * the result. Each shortcut's ID is the intent's URI string, so tasks with identical intents share
 * an ID.
 */
package com.dg.android.soda.util;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.dg.android.soda.R;
import com.dg.android.soda.ui.MainActivity;
import com.dg.android.soda.ui.phone.TaskDetailActivity;
import com.dg.soda.android.commons.SystemUtility;
import com.dg.soda.data.accessor.manager.TaskManager;
import com.dg.soda.datastore.TableColumn;
import com.dg.soda.entity.task.Task;
import com.dg.soda.model.enums.TaskType;

/**
 * Builds task edit intents and pins them as launcher shortcuts.
 */
public class IntentManager
{
    /**
     * Handles each ID in turn, so several IDs lead to several pin requests and possibly several
     * toasts. Each ID is expected to load a task, because its title and type are read right away.
     */
    public static void sendEditTaskIntent(Context context, long... ids)
    {
        for (long taskId : ids)
        {
            Task task = TaskManager.findById(context, "com.dg.soda", taskId, false, false);
            Intent shortcutIntent = createEditTaskIntent(context, task);
            String shortcutName = task.getTitle();

            if (requestPinShortcut(context, null, shortcutIntent, shortcutName))
            {
                // The success toast is shown only below Android O, where nothing else tells the
                // user about the result. From O on, the launcher asks the user to confirm the pin.
                if (SystemUtility.getOsVersionSdk() < Build.VERSION_CODES.O)
                {
                    Toast.makeText(context, R.string.msg_shortcut_created, Toast.LENGTH_SHORT)
                            .show();
                }
            }
            else
            {
                Toast.makeText(context, R.string.msg_shortcut_not_supported, Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    public static Intent createEditTaskIntent(Context context, Task task)
    {
        Intent shortcutIntent;
        // Task types with the hierarchy feature open in MainActivity, with the task's ID and type
        // as extras keyed by column names. Other types open TaskDetailActivity with the ID under
        // "item_id".
        if (TaskType.hasHierarchyFeature(task.getType()))
        {
            shortcutIntent = new Intent(context, MainActivity.class);
            shortcutIntent.setAction(Intent.ACTION_EDIT);
            shortcutIntent.putExtra(TableColumn.TaskColumns._id.name(), task.getId());
            shortcutIntent.putExtra(TableColumn.TaskColumns.type.name(), task.getType());
            // NEW_TASK with CLEAR_TASK makes a shortcut launch start a fresh task stack and
            // discard any existing one.
            shortcutIntent.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        else
        {
            shortcutIntent = new Intent(context, TaskDetailActivity.class);
            shortcutIntent.setAction(Intent.ACTION_EDIT);
            shortcutIntent.putExtra("item_id", task.getId());
            shortcutIntent.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        return shortcutIntent;
    }

    public static Intent createShortcutIntent(
            Context context, Integer iconRes, Intent shortcutIntent, String shortcutName)
    {
        // A null icon falls back to the launcher icon.
        if (iconRes == null)
        {
            iconRes = R.drawable.ic_launcher;
        }

        // Returns an intent that carries the shortcut for the caller to deliver itself; nothing is
        // pinned here.
        return ShortcutManagerCompat.createShortcutResultIntent(context,
                new ShortcutInfoCompat.Builder(context, shortcutIntent.toUri(0))
                        .setIntent(shortcutIntent)
                        .setShortLabel(shortcutName)
                        .setIcon(IconCompat.createWithResource(context, iconRes))
                        .build());
    }

    public static boolean requestPinShortcut(
            Context context, Integer iconRes, Intent shortcutIntent, String shortcutName)
    {
        // Returns false right away when the launcher can't pin shortcuts, and sendEditTaskIntent
        // reports that as not supported.
        if (ShortcutManagerCompat.isRequestPinShortcutSupported(context))
        {
            if (iconRes == null)
            {
                iconRes = R.drawable.ic_launcher;
            }

            // A null callback means no notice comes back when the user accepts the pin. The true
            // result only says the request was sent.
            return ShortcutManagerCompat.requestPinShortcut(context,
                    new ShortcutInfoCompat.Builder(context, shortcutIntent.toUri(0))
                            .setIntent(shortcutIntent)
                            .setShortLabel(shortcutName)
                            .setIcon(IconCompat.createWithResource(context, iconRes))
                            .build(), null);
        }
        return false;
    }
}
