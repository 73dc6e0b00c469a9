/*
 * Posts and clears the system notifications that go with a cloud backup run. createNotification
 * shows an ongoing upload notice under NOTIFICATION_ID, and completed cancels that same id through
 * the platform NotificationManager. error posts a separate failure notice under id 99 that carries
 * the exception's message, so cancelling the upload notice leaves it in place. The Drive backup
 * flow calls createNotification once connected, then completed, and on failure completed followed
 * by error.
 */
package com.dg.cloud.backup;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.dg.android.soda.R;

/**
 * Helper class for managing notifications relative to backup worker
 */

public class BackupNotificationHelper {

    /**
     * Shared by createNotification and completed so that completed removes exactly the upload
     * notice; the error notice uses a different id and is not touched by completed.
     */
    private static int NOTIFICATION_ID = 1;

    private BackupNotificationHelper() {
    }

    public static void createNotification(Context context) {

        // Ongoing and not auto-cancelled, so the user cannot dismiss it and it stays until
        // completed cancels this id. On Android 8.0 and later it only appears if a channel with
        // this id has been created.
        android.app.Notification notification = new NotificationCompat.Builder(context,
                "com.dg.soda.BG_ACTIVITIES")
                .setPriority(Notification.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_PROGRESS)
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setContentTitle(context.getString(R.string.uploading_to_cloud))
                .setTicker(context.getString(R.string.uploading))
                .setOngoing(true)
                .setAutoCancel(false)
                .build();

        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        notificationManagerCompat.notify(NOTIFICATION_ID, notification);
    }

    public static void completed(Context context) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Cancelling an id that is not currently shown has no effect, so completed can be called
        // whether or not the upload notice was posted.
        notificationManager.cancel(NOTIFICATION_ID);
    }

    public static void error(Context context, Exception exception) {

        // The content text is the exception's message, which may be null, in which case no text
        // line is shown beneath the title.
        android.app.Notification notification = new NotificationCompat.Builder(context,
                "com.dg.soda.ERROR_CHANNEL_ID")
                .setPriority(Notification.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_ERROR)
                .setSmallIcon(R.drawable.ic_cloud_off)
                .setContentTitle(context.getString(R.string.msg_cloud_operation_failure))
                .setTicker(context.getString(R.string.msg_cloud_operation_failure))
                .setOngoing(false)
                .setAutoCancel(false)
                .setContentText(exception.getMessage())
                .setSubText("DGT SODA Backup failed")
                .setGroup("soda-backup-error")
                .setGroupSummary(true)
                .build();

        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        // The fixed id 99 means a new failure replaces the previous failure notice rather than
        // adding another one.
        notificationManagerCompat.notify(99, notification);
    }
}
