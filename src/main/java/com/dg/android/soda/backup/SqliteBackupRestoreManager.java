package com.dg.android.soda.backup;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.dg.android.soda.R;
import com.dg.android.soda.ui.ToolsActivity;
import com.dg.android.soda.util.ApplUtility;
import com.dg.soda.android.commons.Crypto;
import com.dg.soda.android.commons.SystemUtility;
import com.dg.soda.commons.util.StringUtils;
import com.dg.soda.data.accessor.util.PrefsHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

/**
 * Does a backup and restore of the local DB.
 */
public class SqliteBackupRestoreManager {

    public static final String PREF_OBJ_NAME = "Preferences";
    protected static final int VERSION = 11;
    private static final String TAG = "SqliteBackupRestoreManager";

    // makes the constructor private to ensure this class cannot be instantiated
    private SqliteBackupRestoreManager() {
    }


    /**
     * Perform a backup.
     *
     * @param context the application's context
     * @throws Throwable if the backup fails
     */
    public static void performBackup(final Context context) throws Throwable {
        SharedPreferences settings = PrefsHelper.getSettings(context);
        if (!preconditionsFulfilled(context)) {
            return;
        }
        FileOutputStream fout = null;
        try {
            File outDir = new File(getAbsoluteStoragePath());

            if (!outDir.exists()) {
                outDir.mkdirs();
            }
            final String suffix = new SimpleDateFormat("yyyyMMdd_HHmmss-SSS", Locale.US).format(new Date());

            String filePath;
            GZIPOutputStream gZipOutputStream;
            if (settings.getBoolean(context.getString(R.string.key_pref_encryption), false)) {
                filePath = outDir.getAbsolutePath() + "/SODA_" + suffix + ".json.gz.enc";
                fout = new FileOutputStream(filePath);
                CipherOutputStream cipherOut = new CipherOutputStream(new BufferedOutputStream(fout), SqliteBackupRestoreManager.getCipher(context, settings, Cipher.ENCRYPT_MODE));
                gZipOutputStream = new GZIPOutputStream(cipherOut);
            } else {
                filePath = outDir.getAbsolutePath() + "/SODA_" + suffix + ".json.gz";
                fout = new FileOutputStream(filePath);
                gZipOutputStream = new GZIPOutputStream(new BufferedOutputStream(fout));
            }
            new SqliteBackupImpl(context, new OutputStreamWriter(gZipOutputStream, "UTF-8"), VERSION).performBackup(true);

            // upload after backup process
            String cloudServiceAuthToken = settings.getString(context.getString(R.string.key_pref_backup_cloud_service), null);
            if (StringUtils.isNotBlank(cloudServiceAuthToken)) {
                String networkPref = settings.getString(context.getString(R.string.key_pref_backup_cloud_network), context.getString(R.string.pref_backup_cloud_network_default));
                boolean meteredNetworkAllowed = networkPref.equals(context.getResources().getStringArray(R.array.pref_backup_cloud_network_values)[1]);
                boolean runWhileCharging = settings.getBoolean(context.getString(R.string.key_pref_backup_while_charging), Boolean.valueOf(context.getString(R.string.pref_backup_while_charging_default)));
                CloudBackupManager.backup(context, cloudServiceAuthToken, filePath, !meteredNetworkAllowed, runWhileCharging);
            }

            purgeOldFiles(context, settings, outDir);
        } catch (Throwable e) {
            Log.e(TAG, "Backup failed", e);//NON-NLS
            throw e;
        } finally {
            closeQuietly(fout);
        }
    }

    private static void closeQuietly(final Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
                // nothing to do
            }
        }
    }

    /**
     * Shows a notification if the required preconditions are not fulfilled.
     *
     * @param context the application's context
     * @return true if preconditions are met, false otherwise
     */
    private static boolean preconditionsFulfilled(final Context context) {
        if (ApplUtility.isPermissionGranted(context, ApplUtility.PermissionInfo.WRITE_EXTERNAL_STORAGE)) {
            return true;
        } else {
            // build error notification
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "com.dg.soda.ERROR_CHANNEL_ID")
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)// use a default priority
                    .setCategory(NotificationCompat.CATEGORY_ERROR)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(context.getString(R.string.msg_backup_failure))
                    .setTicker(context.getString(R.string.msg_backup_failure))
                    .setOngoing(false)
                    .setAutoCancel(true)
                    .setContentText(context.getString(R.string.pref_deny_summary));
            if (SystemUtility.getOsVersionSdk() >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setColor(Color.RED);
            } else {
                // use a red large icon on pre-lollipop devices
                BitmapDrawable iconDrawable = (BitmapDrawable) context.getResources().getDrawable(R.drawable.ic_red_notification);
                builder.setLargeIcon(iconDrawable.getBitmap());
            }

            // open the tools screen if the user selects the notification
            Intent basicInformationIntent = new Intent(context, ToolsActivity.class);
            builder.setContentIntent(PendingIntent.getActivity(context, 0, basicInformationIntent, PendingIntent.FLAG_CANCEL_CURRENT));

            // post a notification
            Notification errorNotification = builder.build();
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
            notificationManagerCompat.notify(0, errorNotification);

            return false;
        }
    }

    /**
     * Returns the {@link Cipher}.
     *
     * @param context  the application's context
     * @param settings the application settings
     * @param mode     must be either {@link Cipher#ENCRYPT_MODE} or {@link Cipher#DECRYPT_MODE}
     * @return the cipher for the given mode
     */
    private static Cipher getCipher(final Context context, final SharedPreferences settings, int mode) {
        final String encryptedPassword = settings.getString(context.getString(R.string.key_pref_encrypted_password), null);
        final String password = Crypto.decryptPwd(encryptedPassword);
        return Crypto.getCipher(mode, password);
    }

    /**
     * Purges old backup files.
     *
     * @param context  the application's context
     * @param settings the settings
     * @param outDir   the backup directory
     */
    private static void purgeOldFiles(final Context context, final SharedPreferences settings, final File outDir) {
        // delete older files if required
        if (settings.getBoolean(context.getString(R.string.key_pref_backup_purging), Boolean.valueOf(context.getString(R.string.pref_backup_purging_default)))) {
            String[] fileList = outDir.list(getFileFilter());
            if (fileList == null) {
                return;
            }
            Arrays.sort(fileList);
            final int maxFiles = settings.getInt(context.getString(R.string.key_pref_backup_files_count), context.getResources().getInteger(R.integer.pref_backup_files_count_default));
            if (fileList.length > maxFiles) {
                // delete the oldest files first (the oldest files are the first ones)
                for (int i = 0; i < fileList.length - maxFiles; ++i) {
                    File file = new File(outDir, fileList[i]);
                    file.delete();
                }
            }
        }
    }

    /**
     * Returns a file filter for SODA backup files.
     *
     * @return a file filter for SODA backup files
     */
    public static FilenameFilter getFileFilter() {
        return new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return (name.startsWith("SODA_") && name.endsWith(".json.gz") ||
                        name.startsWith("SODA_") && name.endsWith(".json.gz.enc"));
            }
        };
    }

    /**
     * Perform a restore.
     *
     * @param context the application's context
     * @param backup  the backup to restore
     * @throws Throwable if the restore fails
     */
    public static void performRestore(final Context context, final File backup) throws Throwable {
        SharedPreferences settings = PrefsHelper.getSettings(context);
        FileInputStream fin = null;
        try {
            fin = new FileInputStream(backup);
            GZIPInputStream gzin;
            if (backup.getName().endsWith(".gz.enc")) {
                CipherInputStream cipherIn = new CipherInputStream(new BufferedInputStream(fin), getCipher(context, settings, Cipher.DECRYPT_MODE));
                gzin = new GZIPInputStream(cipherIn);
            } else {
                gzin = new GZIPInputStream(new BufferedInputStream(fin));
            }
            new SqliteRestoreImpl(context, new InputStreamReader(gzin)).performRestore(true);
        } catch (Throwable e) {
            Log.e(TAG, "Restore failed", e);//NON-NLS
            // build error notification
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "com.dg.soda.ERROR_CHANNEL_ID")
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)// use a default priority
                    .setCategory(NotificationCompat.CATEGORY_ERROR)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(context.getString(R.string.msg_restore_failed))
                    .setTicker(context.getString(R.string.msg_restore_failed))
                    .setOngoing(false)
                    .setAutoCancel(true)
                    .setContentText(context.getString(R.string.msg_expand_to_read_more)).setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.msg_restore_failed_description)));
            if (SystemUtility.getOsVersionSdk() >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setColor(Color.RED);
            } else {
                // use a red large icon on pre-lollipop devices
                BitmapDrawable iconDrawable = (BitmapDrawable) context.getResources().getDrawable(R.drawable.ic_red_notification);
                builder.setLargeIcon(iconDrawable.getBitmap());
            }

            // post a notification
            Notification errorNotification = builder.build();
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
            notificationManagerCompat.notify(0, errorNotification);

            throw e;
        } finally {
            closeQuietly(fin);
        }
    }

    /**
     * Returns the path of the backup directory for external devices.
     *
     * @return the path of the backup directory for external devices
     */
    public static String getAbsoluteStoragePath() {
        //(NON-NLS)
        return Environment.getExternalStorageDirectory().getPath() + "/DGT/SODA/backup/";
    }


    /**
     * Schedules the automatic backups (if enabled).
     *
     * @param context the application's context
     */
    public static void scheduleAutomaticBackup(final Context context) {
        SharedPreferences settings = PrefsHelper.getSettings(context);
        if (!isAutomaticBackupSet(context, settings)) {
            return;
        }

        Calendar nextTriggerTime = getBackupTimeFromPreference(context, settings);

        if (nextTriggerTime.getTimeInMillis() < System.currentTimeMillis()) {
            nextTriggerTime.add(Calendar.DATE, 1);
        }

        Intent intent = new Intent("com.dg.soda.intent.action.ACTION_AUTOMATIC_BACKUP");
        intent.setPackage(context.getPackageName());
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, R.id.backup_scheduler, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Starting from Android 4.4 (KitKat) the call of setExact is required
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (SystemUtility.getOsVersionSdk() < android.os.Build.VERSION_CODES.KITKAT) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, nextTriggerTime.getTimeInMillis(), alarmIntent);
        } else if (SystemUtility.getOsVersionSdk() < android.os.Build.VERSION_CODES.M) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, nextTriggerTime.getTimeInMillis(), alarmIntent);
        } else {
            // Starting from Android 6.0 (Marshmallow) the call of setExactAndAllowWhileIdle is required to trigger an alarm while the device is in doze mode
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextTriggerTime.getTimeInMillis(), alarmIntent);
        }
        Log.i(TAG, String.format("Next scheduled backup: %s", DateFormat.format("yyyy-MM-dd kk:mm:ss", nextTriggerTime.getTimeInMillis()).toString()));
    }

    /**
     * Returns true, if automatic backups (scheduled) are enabled.
     *
     * @return true, if automatic backups (scheduled) are enabled
     */
    public static boolean isAutomaticBackupSet(final Context context, final SharedPreferences settings) {
        return settings.getBoolean(context.getString(R.string.key_pref_automatic_backup), Boolean.valueOf(context.getString(R.string.pref_automatic_backup_default)));
    }

    /**
     * Extracts the backup time to a {@link Calendar} object.
     *
     * @param context  the application's context
     * @param settings the application settings
     * @return the backup time of today as a {@link Calendar} object
     */
    public static Calendar getBackupTimeFromPreference(final Context context, final SharedPreferences settings) {
        String[] scheduledTimeArray = settings.getString(context.getString(R.string.key_pref_schedule_time), context.getString(R.string.pref_schedule_default)).split(":");
        Calendar nextTrigger = Calendar.getInstance();
        nextTrigger.set(Calendar.HOUR_OF_DAY, Integer.parseInt(scheduledTimeArray[0]));
        nextTrigger.set(Calendar.MINUTE, Integer.parseInt(scheduledTimeArray[1]));
        nextTrigger.set(Calendar.SECOND, 0);
        nextTrigger.set(Calendar.MILLISECOND, 0);
        return nextTrigger;
    }

    /**
     * Cancels the {@link AlarmManager} to disable scheduled (automatic) backups.
     *
     * @param context the application's context
     */
    public static void cancelAutomaticBackupAlarm(final Context context) {
        Intent alarmIntent = new Intent("com.dg.soda.intent.action.ACTION_AUTOMATIC_BACKUP");
        alarmIntent.setPackage(context.getPackageName());
        alarmIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, R.id.backup_scheduler, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        Log.i(TAG, "Automatic backup disabled");
    }

}
