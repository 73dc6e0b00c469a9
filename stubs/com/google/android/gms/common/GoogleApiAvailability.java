// Stand-in for Google Play services' com.google.android.gms.common.GoogleApiAvailability. The
// stand-ins need no Play services app, so they are always available; error dialogs explain a
// connection failure in plain words.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        // A fixed SUCCESS for any device; the real method checks the installed Play services.
        return ConnectionResult.SUCCESS;
    }

    public boolean isUserResolvableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING
                || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || errorCode == ConnectionResult.SERVICE_DISABLED;
    }

    /**
     * The requestCode is ignored and a plain dialog is built for any code, even SUCCESS, while the
     * real dialog resolves the error and reports back under requestCode.
     */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google services: " + ConnectionResult.codeName(errorCode))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    public boolean showErrorDialogFragment(Activity activity, int errorCode, int requestCode) {
        if (errorCode == ConnectionResult.SUCCESS) {
            return false;
        }
        getErrorDialog(activity, errorCode, requestCode).show();
        return true;
    }
}
