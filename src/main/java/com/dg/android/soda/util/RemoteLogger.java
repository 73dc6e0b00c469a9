/*
 * Exports the device log by dumping logcat into a file in the app's cache directory, then opening
 * a share chooser with email extras pointing at that file. The dump must finish before the intent
 * is sent, which sendLog ensures by calling the two steps in order.
 */
package com.dg.android.soda.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dg.android.soda.R;

import java.io.File;
import java.io.IOException;

public class RemoteLogger {
    public static final String LOG_FILE_NAME = "soda.log";

    public static void sendLog(Context context) {
        createLogFile(context);
        sendLogViaEmail(context);
    }

    private static void createLogFile(Context context) {
        try {
            // Deletes any earlier export so the new dump starts from an empty file.
            File logFile = new File(context.getCacheDir(), LOG_FILE_NAME);
            logFile.delete();
            logFile.createNewFile();

            // The -d flag dumps the current log and exits, -v time adds timestamps, and -f writes
            // the output to the file.
            String cmd = "logcat -v time -d -f " + logFile.getAbsolutePath();
            Process process = Runtime.getRuntime().exec(cmd);
            try {
                // Waits so the file is complete before it is shared. On interrupt, the thread's
                // interrupt flag is restored.
                process.waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                process.destroy();
            }
        } catch (IOException e) {
            // I/O failures become unchecked so callers need no checked handling.
            throw new IllegalStateException(e);
        }
    }

    private static void sendLogViaEmail(Context context) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("application/zip");
        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{context.getString(R.string.dev_email)});
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name) + " log file export");
        sendIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.sending_log_file_hint));
        // The content URI reuses LOG_FILE_NAME, so it must match the file written in
        // createLogFile.
        Uri uri = Uri.parse("content://com.dg.soda.cache/" + LOG_FILE_NAME);
        sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
        context.startActivity(Intent.createChooser(sendIntent, "Send log file..."));
    }
}
