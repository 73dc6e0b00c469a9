package com.dg.android.soda.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dg.android.soda.R;
import com.dg.soda.android.commons.SystemUtility;
import com.dg.soda.data.accessor.util.PrefKeys;
import com.dg.soda.data.accessor.util.PrefsHelper;

/**
 * This class contains all About dialog functions and utilities
 */
public final class AboutUtils {
    private static final int NONE = -1;

    private AboutUtils() {
    }

    /**
     * Returns true if no version has been stored yet, storing the current one
     *
     * @param context Application Context
     * @return true if this is the first run
     */
    public static boolean isFirstRun(Context context) {
        SharedPreferences versionPrefs = PrefsHelper.getVersion(context);
        int prefsVersion = versionPrefs.getInt(PrefKeys.app_version.name(), NONE);
        if (prefsVersion == NONE) { // Check if first launch
            int versionCode = SystemUtility.getCurrentVersion(context);
            versionPrefs.edit().clear().putInt(PrefKeys.app_version.name(), versionCode).commit();
        }
        return prefsVersion == NONE;
    }

    /**
     * Verifies if running version has been modified since last run
     *
     * @param context  Application Context
     * @param override If true, always returns true
     * @return true if version code has changed
     */
    public static boolean isNewVersion(Context context, boolean override) {
        int versionCode = SystemUtility.getCurrentVersion(context);

        int prefsVersion = getPreferenceVersion(context);

        return prefsVersion != versionCode || override;
    }

    /**
     * Helper method to get Preference Version
     *
     * @param context Context
     * @return application version
     */
    public static int getPreferenceVersion(Context context) {
        SharedPreferences versionPrefs = PrefsHelper.getVersion(context);
        return versionPrefs.getInt(PrefKeys.app_version.name(), NONE);
    }

    /**
     * Helper function that creates up the Dialog view from assets
     */
    public static View createDialogView(Context context, String assets) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.dialog_changelog, null, false);
        WebView wv = (WebView) layout.findViewById(R.id.changelog);
        wv.loadUrl("file:///android_asset/" + assets);
        return layout;
    }

    /**
     * Helper method to update Preference Version
     *
     * @param context Context
     */
    public static void updateVersion(Context context) {
        SharedPreferences versionPrefs = PrefsHelper.getVersion(context);
        int versionCode = SystemUtility.getCurrentVersion(context);
        //put versionCode in preferences
        versionPrefs.edit().clear().putInt(PrefKeys.app_version.name(), versionCode).commit();
    }
}
