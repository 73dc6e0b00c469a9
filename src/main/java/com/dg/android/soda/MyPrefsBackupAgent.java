/*
 * Registers the settings preferences file with Android's key/value backup so the platform can save
 * and restore it.
 */
package com.dg.android.soda;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

import com.dg.soda.data.accessor.util.Prefs;

/*
 * Backs up the settings preferences.
 */
public class MyPrefsBackupAgent extends BackupAgentHelper {

    static String TAG = "MyPrefsBackupAgent";

    @Override
    public void onCreate() {
        SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(this, Prefs.Settings.fileName);
        // The file name doubles as the helper key, which tags this file's data within the backup
        // set.
        addHelper(Prefs.Settings.fileName, helper);
    }

}
