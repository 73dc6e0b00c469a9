/*
 * Static helpers for one linked Dropbox account: the access token and account name live in the
 * cloud preferences, and each remote call reads the token from there and initialises the client
 * factory with it before asking for a client. An upload runs on the caller's thread and reports
 * through backup notifications, while listing and downloading run as AsyncTasks whose result or
 * error reaches the given callback on the main thread. A blank token stops an upload silently but
 * becomes an error passed to the callback for list and download.
 */
package com.dg.cloud.backup.dropbox;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dg.cloud.backup.BackupNotificationHelper;
import com.dg.cloud.backup.DownloadFileCallback;
import com.dg.cloud.backup.FileMetadata;
import com.dg.cloud.backup.RetrieveFileListCallback;
import com.dg.cloud.backup.dropbox.v2.DropboxClientFactory;
import com.dg.soda.commons.util.StringUtils;
import com.dg.soda.data.accessor.util.PrefKeys;
import com.dg.soda.data.accessor.util.PrefsHelper;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class DropboxApiFacade {

    public static final String TAG = "DropboxApiFacade";

    public static void storeToken(Context context, String accessToken) {
        PrefsHelper.getCloudPreferences(context)
                .edit().putString(PrefKeys.dropbox_access_token.name(), accessToken)
                .apply();
    }

    public static void storeAuthentication(Context context, String accountName) {
        // A null name is ignored, so an earlier stored name is kept.
        if (accountName != null) {
            PrefsHelper.getCloudPreferences(context)
                    .edit().putString(PrefKeys.dropbox_account_name.name(), accountName)
                    .apply();
        }
    }

    public static String getToken(Context context) {
        return PrefsHelper.getCloudPreferences(context).getString(PrefKeys.dropbox_access_token.name(), null);
    }

    public static String getAccountName(Context context) {
        return PrefsHelper.getCloudPreferences(context).getString(PrefKeys.dropbox_account_name.name(), null);
    }

    public static void cancelToken(Context context) {
        // Both keys are removed in one edit, unlinking the account.
        PrefsHelper.getCloudPreferences(context)
                .edit()
                .remove(PrefKeys.dropbox_access_token.name())
                .remove(PrefKeys.dropbox_account_name.name())
                .apply();
    }

    public static String checkAuthentication(Context context) {
        return getToken(context);
    }

    public static boolean hasToken(Context context) {
        return getToken(context) != null;
    }

    /**
     * Uploads the file to the root of the app's Dropbox folder, replacing a file of the same name.
     * Runs on the calling thread (the backup worker's).
     */
    public static void backup(final Context context, final String fullName) {

        String accessToken = getToken(context);
        // Without a linked account the upload is skipped with no notification and no error.
        if (StringUtils.isBlank(accessToken)) {
            return;
        }

        Log.i(TAG, ">>> Backup started");
        // The progress notification is created only after the token check, and completed is called
        // on success and failure alike.
        BackupNotificationHelper.createNotification(context);

        try {
            DropboxClientFactory.init(accessToken);

            File file = new File(fullName);
            InputStream inputStream = new FileInputStream(file);
            try {
                // The upload path is the file's name under the root; OVERWRITE replaces an
                // existing file of that name.
                DropboxClientFactory.getClient().files().uploadBuilder("/" + file.getName())
                        .withMode(WriteMode.OVERWRITE)
                        .uploadAndFinish(inputStream);
            } finally {
                // Closed in finally so the file handle is released whether or not the upload
                // succeeds.
                inputStream.close();
            }
            BackupNotificationHelper.completed(context);
        } catch (Exception e) {
            // Any failure, including a missing local file, is logged, the progress notification is
            // completed and then the error is shown.
            Log.e(TAG, ">>> error while uploading to Dropbox: " + e.getMessage(), e);
            BackupNotificationHelper.completed(context);
            BackupNotificationHelper.error(context, e);
        }
    }

    public static void getFile(final Context context, final String downloadFolder,
                               final FileMetadata fileMetadata,
                               final DownloadFileCallback downloadFileCallback) {
        // The token is read now, on the calling thread; the task arguments are folder, file name
        // and Dropbox path, in the order DownloadFileTask reads them.
        new DownloadFileTask(getToken(context), downloadFileCallback)
                .execute(downloadFolder, fileMetadata.getTitle(), fileMetadata.getId());
    }

    public static void retrieveFileList(final Context context, final RetrieveFileListCallback retrieveFileListCallback) {
        new ListFolderTask(getToken(context), retrieveFileListCallback).execute();
    }

    /**
     * Lists the files in the root of the app's Dropbox folder.
     */
    private static class ListFolderTask extends AsyncTask<Void, Void, List<FileMetadata>> {

        private final String mAccessToken;
        private final RetrieveFileListCallback mCallback;
        private Exception mException;

        ListFolderTask(String accessToken, RetrieveFileListCallback callback) {
            mAccessToken = accessToken;
            mCallback = callback;
        }

        @Override
        protected List<FileMetadata> doInBackground(Void... params) {
            try {
                // A blank token is thrown here so it reaches the callback's onError like any other
                // failure.
                if (StringUtils.isBlank(mAccessToken)) {
                    throw new IllegalStateException("No Dropbox account linked");
                }
                DropboxClientFactory.init(mAccessToken);

                List<FileMetadata> dataSet = new ArrayList<>();
                // The empty path lists the root of the app's folder.
                ListFolderResult result = DropboxClientFactory.getClient().files().listFolder("");
                // Results come in pages: entries are collected from each page and the cursor
                // fetches the next until getHasMore is false.
                while (true) {
                    for (Metadata metadata : result.getEntries()) {
                        // Only file entries are kept, so folders and other entry types are
                        // skipped; the lower-case path serves as the id that getFile later
                        // downloads by.
                        if (metadata instanceof com.dropbox.core.v2.files.FileMetadata) {
                            dataSet.add(new FileMetadata(metadata.getName(), metadata.getPathLower()));
                        }
                    }
                    if (!result.getHasMore()) {
                        break;
                    }
                    result = DropboxClientFactory.getClient().files().listFolderContinue(result.getCursor());
                }
                return dataSet;
            } catch (Exception e) {
                Log.e(TAG, ">>> error while listing the Dropbox folder: " + e.getMessage(), e);
                mException = e;
            }
            // After a failure null is returned and mException tells onPostExecute which callback
            // to call.
            return null;
        }

        @Override
        protected void onPostExecute(List<FileMetadata> dataSet) {
            super.onPostExecute(dataSet);
            // Runs on the main thread; exactly one of onError and onDataLoaded is called.
            if (mException != null) {
                mCallback.onError(mException);
            } else {
                mCallback.onDataLoaded(dataSet);
            }
        }
    }

    /**
     * Downloads a Dropbox file (params: download folder, file name, Dropbox path) into the
     * download folder.
     */
    private static class DownloadFileTask extends AsyncTask<String, Void, File> {

        private final String mAccessToken;
        private final DownloadFileCallback mCallback;
        private Exception mException;

        DownloadFileTask(String accessToken, DownloadFileCallback callback) {
            mAccessToken = accessToken;
            mCallback = callback;
        }

        @Override
        protected File doInBackground(String... params) {
            try {
                if (StringUtils.isBlank(mAccessToken)) {
                    throw new IllegalStateException("No Dropbox account linked");
                }
                DropboxClientFactory.init(mAccessToken);

                File directory = new File(params[0]);
                // A missing folder is created; an existing path that is not a folder is rejected.
                if (!directory.exists() && !directory.mkdirs()) {
                    throw new IOException("Unable to create directory: " + directory);
                } else if (!directory.isDirectory()) {
                    throw new IllegalStateException("Download path is not a directory: " + directory);
                }

                File file = new File(directory, params[1]);
                OutputStream outputStream = new FileOutputStream(file);
                try {
                    DropboxClientFactory.getClient().files().download(params[2]).download(outputStream);
                } catch (Exception e) {
                    // A failed download removes the partial file before the exception is rethrown
                    // to the outer handler.
                    file.delete();
                    throw e;
                } finally {
                    outputStream.close();
                }
                // The returned file is what onPostExecute hands to onDownloadComplete.
                return file;
            } catch (Exception e) {
                Log.e(TAG, ">>> error while downloading from Dropbox: " + e.getMessage(), e);
                mException = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(File file) {
            super.onPostExecute(file);
            if (mException != null) {
                mCallback.onError(mException);
            } else {
                mCallback.onDownloadComplete(file);
            }
        }
    }
}
