/*
 * Decides whether the storage write permission still has to be requested, and drives the request
 * flow for the permissions listed in PermissionInfo. The checks return early on older platform
 * levels before asking the system. requestPermission then chooses between an in-app explanation
 * dialog, the app's own permission settings screen and the system app-details page. Each
 * PermissionInfo constant pairs a manifest permission string with the string resource shown to the
 * user; the dialog reads that resource and getManifestPermissions collects the strings.
 */
package com.dg.android.soda.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dg.android.soda.R;
import com.dg.android.soda.backup.SqliteBackupRestoreManager;
import com.dg.android.soda.ui.PermissionsSettingsActivity;
import com.dg.soda.data.accessor.util.PrefsHelper;

/**
 * Utility class for common application functions
 */
public class ApplUtility {
    /**
     * Returns true only when all three conditions hold: the device runs API 23 or later,
     * write-storage is not granted, and automatic backup is configured in the settings
     * preferences. If the permission is already granted, the backup setting is never read.
     */
    public static boolean isWriteStoragePermissionRequired(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        if (isPermissionGranted(context, PermissionInfo.WRITE_EXTERNAL_STORAGE)) {
            return false;
        }
        SharedPreferences settingsPrefs = PrefsHelper.getSettings(context);
        return SqliteBackupRestoreManager.isAutomaticBackupSet(context, settingsPrefs);
    }

    /**
     * Below API 23 permissions are granted at install time, so this reports true without asking
     * the system; otherwise it compares the ContextCompat result with PERMISSION_GRANTED.
     */
    public static boolean isPermissionGranted(Context context, PermissionInfo permissionInfo) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return ContextCompat.checkSelfPermission(context, permissionInfo.permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Delegates with request code 3, which the activity's permission-result callback receives
     * back.
     */
    public static void requestPermissionDialog(Activity activity, PermissionInfo permissionInfo, boolean requestPermissionSettingsEnabled) {
        requestPermissionDialog(activity, permissionInfo, 3, requestPermissionSettingsEnabled);
    }

    public static void requestPermissionDialog(Activity activity, PermissionInfo permissionInfo, int requestCode) {
        requestPermissionDialog(activity, permissionInfo, requestCode, true);
    }

    /**
     * The message comes from the constant's messageResId. OK fires the system request for that one
     * permission with the given request code, and Cancel only dismisses the dialog.
     */
    public static void requestPermissionDialog(final Activity activity, final PermissionInfo permissionInfo, final int requestCode, boolean requestPermissionSettingsEnabled) {
        new AlertDialog.Builder(activity)
                .setMessage(permissionInfo.messageResId)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(activity,
                                new String[]{permissionInfo.permission},
                                requestCode);
                    }
                })
                .setNegativeButton("Cancel", null)
                .create().show();
    }

    /**
     * If the system says an explanation should be shown, the user sees the dialog first. Otherwise
     * the user is sent to a settings screen: the app's PermissionsSettingsActivity when enabled,
     * or else the system page for this package.
     */
    public static void requestPermission(Activity activity, PermissionInfo permissionInfo, int requestCode, boolean requestPermissionSettingsEnabled) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permissionInfo.permission)) {
            requestPermissionDialog(activity, permissionInfo, requestCode, requestPermissionSettingsEnabled);
        } else if (requestPermissionSettingsEnabled) {
            activity.startActivity(new Intent(activity, PermissionsSettingsActivity.class));
        } else {
            // The package URI selects this app's own entry in system settings.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(intent);
        }
    }

    public enum PermissionInfo {
        WRITE_EXTERNAL_STORAGE(Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.pref_permission_storage_summary),
        READ_PHONE_STATE(Manifest.permission.READ_PHONE_STATE, R.string.pref_permission_phone_summary),
        ACCESS_FINE_LOCATION(Manifest.permission.ACCESS_FINE_LOCATION, R.string.pref_permission_location_summary),
        GET_ACCOUNTS(Manifest.permission.GET_ACCOUNTS, R.string.pref_permission_accounts_summary);

        public final String permission;
        public final int messageResId;

        PermissionInfo(String permission, int messageResId) {
            this.permission = permission;
            this.messageResId = messageResId;
        }

        /**
         * Returns the permission strings in declaration order, four entries, with index 0 holding
         * the write-storage permission; values() builds a fresh array copy on every loop pass.
         */
        public static String[] getManifestPermissions() {
            int numItems = PermissionInfo.values().length;
            String[] permissions = new String[numItems];
            for (int ii = 0; ii < numItems; ii++) {
                permissions[ii] = PermissionInfo.values()[ii].permission;
            }

            return permissions;
        }
    }
}
