/*
 * App-wide constants: a reminder delay, backup file naming and folders, notification channel ids,
 * and recurrence-frequency tokens.
 */
package com.dg.soda.commons.constant;

public interface GlobalConstant {
    long reminderDelay = 6000;
    String FILE_PREFIX = "SODA_";
    String FILE_ZIP_SUFFIX = ".gz";
    /**
     * The encrypted suffix extends the compressed one, and a name ending in .gz.enc does not end
     * in .gz, so a name that matches one suffix never matches the other.
     */
    String FILE_ENC_SUFFIX = ".gz.enc";
    String BACKUP_FOLDER_PATH = "/DGT/SODA/backup/";
    String REMOTE_BACKUP_FOLDER = "/backup/";
    String CHANNEL_ID_NOTIFICATION = "com.dg.soda.DEFAULT_CHANNEL_ID";
    String CHANNEL_ID_SILENT_NOTIFICATION = "com.dg.soda.SILENT_CHANNEL_ID";
    String CHANNEL_ID_ERROR_NOTIFICATION = "com.dg.soda.ERROR_CHANNEL_ID";
    String CHANNEL_ID_BGROUND_ACTIVITIES = "com.dg.soda.BG_ACTIVITIES";
    String CHANNEL_ID_CLOUD_MESSAGING = "com.dg.soda.CLOUD_MESSAGING";

    String FREQ_PARENT = "FREQ=PARENT";
    String MINUTELY = "MINUTELY";
    String HOURLY = "HOURLY";
    String PARENT = "PARENT";
}
