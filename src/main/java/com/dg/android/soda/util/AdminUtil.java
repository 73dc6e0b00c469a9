package com.dg.android.soda.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dg.android.soda.R;
import com.dg.android.soda.ui.helper.NotificationHelper;
import com.dg.soda.data.accessor.provider.SodaDatabase;
import com.dg.soda.data.accessor.util.Converter;
import com.dg.soda.data.accessor.util.PrefKeys;
import com.dg.soda.data.accessor.util.PrefsHelper;
import com.dg.soda.datastore.TableColumn;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Helper class that houses various patching utilities (migration, etc.)
 */
public class AdminUtil {
    /**
     * Removes quick action filter entries whose names are not known preference keys.
     *
     * @param context Application context
     */
    public static void fixQuickActionFilters(Context context) {

        // Collect all possible preference keys
        Set<String> keySet = new HashSet<>();
        PrefKeys[] keys = PrefKeys.values();
        for (PrefKeys key : keys) {
            keySet.add(key.name());
        }

        // Iterate and remove unmatched preference names
        boolean hasTouched = false;
        SharedPreferences quickActionPrefs = PrefsHelper.getQuickActionFilters(context);
        SharedPreferences.Editor editor = quickActionPrefs.edit();
        for (String key : quickActionPrefs.getAll().keySet()) {
            if (!keySet.contains(key)) {
                editor.remove(key);
                hasTouched = true;
            }
        }
        if (hasTouched) {
            editor.commit();
        }
    }

    /**
     * Assigns a new UUID to every reminder and reschedules the next alarm.
     *
     * @param context - Android application context
     */
    public static void fixRemindersUuid(Context context) {
        SQLiteDatabase db = SodaDatabase.getHelper(context).getWritableDatabase();
        db.beginTransaction();
        try {
            Cursor cursor = db.rawQuery("SELECT _id FROM reminder", null);
            ContentValues values = new ContentValues();
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    values.put(TableColumn.WeakEntityColumns.uuid.name(), UUID.randomUUID().toString());
                    db.update("reminder", values, "_id = ?", Converter.selectionArgs(cursor.getLong(0)));
                }
                cursor.close();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            NotificationHelper.setNextAlarm(context);
        }
    }

    /**
     * Turns off the backup purging and auto purge settings.
     * @param context Application Context
     */
    public static void disableAutoPurge(Context context) {
        SharedPreferences settingsPrefs = PrefsHelper.getSettings(context);
        SharedPreferences.Editor editor = settingsPrefs.edit();
        editor.putBoolean(context.getString(R.string.key_pref_backup_purging), false);
        editor.putBoolean(context.getString(R.string.key_pref_auto_purge), false);
        editor.apply();
    }
}
