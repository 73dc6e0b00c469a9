/*
 * Provides static entry points for Google Drive backup. It keeps the linked account name and the
 * target folder id in the cloud preferences, and it runs the backup upload, the file listing and
 * the download over one shared GoogleApiClient. Each operation calls connectGoogleApiClient with
 * its own callbacks. Once connected, the operation runs its work: UploadFileTask,
 * RetrieveDriveFileContentsTask, or a fetchDriveId followed by a query chain. It then reports
 * through the caller's callback. The client is built lazily for the stored account and is dropped
 * when a new account is stored. disconnectGoogleApiClient does nothing, so the client stays
 * connected between operations. Backup and listing need a folder id to be stored first.
 */
package com.dg.cloud.backup.drive;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.dg.cloud.backup.BackupNotificationHelper;
import com.dg.cloud.backup.DownloadFileCallback;
import com.dg.cloud.backup.FileMetadata;
import com.dg.cloud.backup.RetrieveFileListCallback;
import com.dg.soda.commons.util.StringUtils;
import com.dg.soda.data.accessor.util.PrefKeys;
import com.dg.soda.data.accessor.util.PrefsHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DriveApiFacade {

    public static final String TAG = "DriveApiFacade";

    /**
     * Null until the first connection attempt, and set back to null by storeAuthentication so that
     * the next connection builds a client for the newly stored account.
     */
    private static GoogleApiClient sGoogleApiClient;

    /**
     * Stores the DriveId in its encoded string form; backup and retrieveFileList turn it back into
     * a DriveId with DriveId.decodeFromString.
     */
    public static void storeBackupFolderId(Context context, String driveFolderId) {
        PrefsHelper.getCloudPreferences(context)
                .edit().putString(PrefKeys.drive_folder_id.name(), driveFolderId)
                .apply();
    }

    public static void storeAuthentication(Context context, String accountName) {
        // A null account name is ignored, so both the previously stored account and the existing
        // client stay in place.
        if (accountName != null) {
            PrefsHelper.getCloudPreferences(context)
                    .edit().putString(PrefKeys.drive_account_name.name(), accountName)
                    .apply();
            // the shared client was built for the account linked before
            sGoogleApiClient = null;
        }
    }

    /**
     * Returns null when no account has been stored or after cancelAccountName removed it;
     * hasAccountName and checkAuthentication both rely on this.
     */
    public static String getAccountName(Context context) {
        return PrefsHelper.getCloudPreferences(context).getString(PrefKeys.drive_account_name.name(), null);
    }

    public static String getFolderId(Context context) {
        return PrefsHelper.getCloudPreferences(context).getString(PrefKeys.drive_folder_id.name(), null);
    }

    /**
     * No method shown here writes drive_folder_name; this one reads it and cancelAccountName
     * removes it.
     */
    public static String getFolderName(Context context) {
        return PrefsHelper.getCloudPreferences(context).getString(PrefKeys.drive_folder_name.name(), null);
    }

    public static void cancelAccountName(Context context) {
        // Removes the account, folder id and folder name in one edit so that all three are cleared
        // together. sGoogleApiClient is left as it is.
        PrefsHelper.getCloudPreferences(context)
                .edit()
                .remove(PrefKeys.drive_account_name.name())
                .remove(PrefKeys.drive_folder_id.name())
                .remove(PrefKeys.drive_folder_name.name())
                .apply();
    }

    public static String checkAuthentication(Context context) {
        return getAccountName(context);
    }

    public static boolean hasAccountName(Context context) {
        return getAccountName(context) != null;
    }

    /**
     * Runs connectionCallbacks once the shared client is connected. If the client is already
     * connected, onConnected is called straight away on the calling thread with a null bundle.
     * Otherwise a per-operation OperationCallbacks is registered and a connection is started.
     * Operations started during the same attempt all wait on it and are each notified once.
     */
    private static void connectGoogleApiClient(final Context context,
                                               GoogleApiClient.ConnectionCallbacks connectionCallbacks,
                                               GoogleApiClient.OnConnectionFailedListener onConnectionFailedListener) {

        if (sGoogleApiClient == null) {
            // The account name is read only when the client is built. A later change takes effect
            // only after storeAuthentication nulls the client.
            sGoogleApiClient = new GoogleApiClient.Builder(context)
                    .addApi(Drive.API)
                    .addScope(Drive.SCOPE_FILE)
                    .setAccountName(getAccountName(context))
                    .build();
        }

        if (sGoogleApiClient.isConnected()) {
            connectionCallbacks.onConnected(null);
        } else {
            OperationCallbacks operationCallbacks = new OperationCallbacks(sGoogleApiClient, connectionCallbacks, onConnectionFailedListener);
            sGoogleApiClient.registerConnectionCallbacks(operationCallbacks);
            sGoogleApiClient.registerConnectionFailedListener(operationCallbacks);
            // Skips connect() while an attempt is already running, so a second operation joins
            // that attempt instead of restarting it.
            if (!sGoogleApiClient.isConnecting()) {
                sGoogleApiClient.connect();
            }
        }
    }

    /**
     * Hands the result of the connection that an operation waits for to that operation's callbacks, then
     * leaves the shared client, so that a later connection doesn't run the operation again.
     */
    private static class OperationCallbacks implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

        private final GoogleApiClient googleApiClient;
        private final GoogleApiClient.ConnectionCallbacks connectionCallbacks;
        private final GoogleApiClient.OnConnectionFailedListener onConnectionFailedListener;

        OperationCallbacks(GoogleApiClient googleApiClient,
                           GoogleApiClient.ConnectionCallbacks connectionCallbacks,
                           GoogleApiClient.OnConnectionFailedListener onConnectionFailedListener) {
            this.googleApiClient = googleApiClient;
            this.connectionCallbacks = connectionCallbacks;
            this.onConnectionFailedListener = onConnectionFailedListener;
        }

        @Override
        public void onConnected(Bundle bundle) {
            // Unregisters before forwarding, so that a later connection of the shared client does
            // not run this operation's work a second time.
            unregister();
            connectionCallbacks.onConnected(bundle);
        }

        @Override
        public void onConnectionSuspended(int i) {
            // Forwards suspension without unregistering, so this operation is still called on the
            // next connection.
            connectionCallbacks.onConnectionSuspended(i);
        }

        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
            // A failed attempt also unregisters, so a later successful connection started by
            // another operation does not revive this one.
            unregister();
            onConnectionFailedListener.onConnectionFailed(connectionResult);
        }

        private void unregister() {
            googleApiClient.unregisterConnectionCallbacks(this);
            googleApiClient.unregisterConnectionFailedListener(this);
        }
    }

    /**
     * Does nothing when no folder id is stored or it is blank: no notification is shown and no
     * error is reported. Otherwise it decodes the folder id and starts the upload.
     */
    public static void backup(final Context context, final String fullName) {

        String folderIdStr = PrefsHelper.getCloudPreferences(context).getString(PrefKeys.drive_folder_id.name(), null);
        if (StringUtils.isNotBlank(folderIdStr)) {
            DriveId driveId = DriveId.decodeFromString(folderIdStr);
            backup(context, fullName, driveId);
        }
    }

    private static void backup(final Context context, final String fullName, final DriveId folderDriveId) {

        // Connects and, once connected, shows the upload notice and starts UploadFileTask. Success
        // and failure both clear the notice through the task's callback.
        Log.i(TAG, ">>> Backup async task started");

        try {
            connectGoogleApiClient(context,
                    new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(Bundle bundle) {

                            Log.i(TAG, ">>> GoogleApiClient connected");
                            // The upload notice appears only after a successful connection. A
                            // connection failure posts only the error notice.
                            BackupNotificationHelper.createNotification(context);

                            UploadFileTask uploadFileTask
                                    = new UploadFileTask(context, sGoogleApiClient, getAccountName(context),
                                    new UploadFileTask.Callback() {
                                        @Override
                                        public void onUploadComplete() {
                                            // Clears the ongoing notice whether the upload
                                            // succeeded or failed.
                                            BackupNotificationHelper.completed(context);
                                            disconnectGoogleApiClient();
                                        }

                                        @Override
                                        public void onError(Exception e, boolean recoverable) {
                                            BackupNotificationHelper.completed(context);
                                            // Cancels the upload notice first, then posts the
                                            // error under its own id, so only the failure notice
                                            // remains.
                                            BackupNotificationHelper.error(context, e);
                                            disconnectGoogleApiClient();
                                        }
                                    });
                            // Argument order matches UploadFileTask.doInBackground: params[0] is
                            // the encoded folder id and params[1] is the local file path.
                            uploadFileTask.execute(folderDriveId.encodeToString(), fullName);
                        }

                        @Override
                        public void onConnectionSuspended(int i) {

                        }
                    },
                    new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(ConnectionResult connectionResult) {
                            Log.i(TAG, ">>> GoogleApiClient connection failed");
                            // The error notice is posted on every connection failure. The
                            // hasResolution check below only decides whether the error code is
                            // logged, and no resolution is started in either case.
                            BackupNotificationHelper.error(context, new IllegalStateException(connectionResult.toString()));

                            if (!connectionResult.hasResolution()) {
                                Log.i(TAG, ">>> GoogleApiClient connection failed with reason code " + connectionResult.getErrorCode());
                                return;
                            }
                        }
                    });
        } catch (Exception e) {
            Log.e(TAG, ">>> connectGoogleApiClient", e);
            // Cancels the upload notice in case onConnected had already posted it before the
            // exception.
            BackupNotificationHelper.completed(context);
            BackupNotificationHelper.error(context, e);
            disconnectGoogleApiClient();
        }
    }

    /**
     * Downloads the file named by fileMetadata into downloadFolder under its title. The outcome
     * reaches downloadFileCallback after the task's onPostExecute.
     */
    public static void getFile(final Context context, final String downloadFolder,
                               final FileMetadata fileMetadata,
                               final DownloadFileCallback downloadFileCallback) {

        try {
            connectGoogleApiClient(context,
                    new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(Bundle bundle) {

                            Log.i(TAG, ">>> GoogleApiClient connected");

                            RetrieveDriveFileContentsTask retrieveDriveFileContentsTask = new RetrieveDriveFileContentsTask(context, sGoogleApiClient,
                                    new RetrieveDriveFileContentsTask.Callback() {

                                        @Override
                                        public void onError(Exception e) {
                                            downloadFileCallback.onError(e);
                                            disconnectGoogleApiClient();
                                        }

                                        @Override
                                        public void onGetFileComplete(File file) {
                                            downloadFileCallback.onDownloadComplete(file);
                                            disconnectGoogleApiClient();
                                        }
                                    });
                            // Argument order matches RetrieveDriveFileContentsTask: target
                            // directory, local file name, then encoded DriveId.
                            retrieveDriveFileContentsTask.execute(downloadFolder, fileMetadata.getTitle(), fileMetadata.getId());
                        }

                        @Override
                        public void onConnectionSuspended(int i) {
                            // Suspension and connection failure both report a null exception, so
                            // the callback must accept null.
                            downloadFileCallback.onError(null);
                        }
                    },
                    new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(ConnectionResult connectionResult) {
                            downloadFileCallback.onError(null);
                        }
                    });
        } catch (Exception e) {
            Log.e(TAG, ">>> connectGoogleApiClient", e);
            disconnectGoogleApiClient();
        }
    }

    /**
     * Lists backup files. It connects, checks the stored folder with fetchDriveId, then runs a
     * title query whose results reach the callback through queryFiles.
     */
    public static void retrieveFileList(final Context context, final RetrieveFileListCallback retrieveFileListCallback) {

        String folderIdStr = PrefsHelper.getCloudPreferences(context).getString(PrefKeys.drive_folder_id.name(), null);

        // Decoding happens before the try, so any exception from it goes straight to the caller,
        // and the callback is not called.
        final DriveId folderDriveId = DriveId.decodeFromString(folderIdStr);

        try {
            connectGoogleApiClient(context,
                    new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(Bundle bundle) {
                            Log.i(TAG, ">>> GoogleApiClient connected");

                            // fetchDriveId uses the folder's resource id. Its result only decides
                            // whether the query runs; the returned DriveId is not used.
                            Drive.DriveApi.fetchDriveId(sGoogleApiClient, folderDriveId.getResourceId())
                                    .setResultCallback(fetchDriveIdCallback(retrieveFileListCallback));
                        }

                        @Override
                        public void onConnectionSuspended(int i) {
                            retrieveFileListCallback.onError(null);
                        }
                    },
                    new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(ConnectionResult connectionResult) {
                            retrieveFileListCallback.onError(null);
                        }
                    }
            );
        } catch (Exception e) {
            Log.e(TAG, ">>> connectGoogleApiClient", e);
            disconnectGoogleApiClient();
        }
    }

    /**
     * Because this does nothing, every operation leaves the shared client connected, and the next
     * operation finds isConnected true and runs at once.
     */
    public static void disconnectGoogleApiClient() {
        // Currently a no-op: the shared client is kept for reuse.
    }

    /**
     * Reports onError(null) when the folder lookup fails; otherwise it queries for backup titles
     * and passes the result to queryFiles.
     */
    private static ResultCallback<DriveApi.DriveIdResult> fetchDriveIdCallback(final RetrieveFileListCallback retrieveFileListCallback) {
        return new ResultCallback<DriveApi.DriveIdResult>() {

            @Override
            public void onResult(DriveApi.DriveIdResult result) {
                if (!result.getStatus().isSuccess()) {
                    Log.e(DriveApiFacade.TAG, String.format(">>> fetchDriveIdCallback failed with error code %s", result.getStatus().getStatusCode()));
                    retrieveFileListCallback.onError(null);
                    disconnectGoogleApiClient();
                    return;
                }

                // Titles containing both "SODA_" and ".gz"
                Query query = new Query.Builder()
                        .addFilter(Filters.and(Filters.contains(SearchableField.TITLE, "SODA_"),
                                Filters.contains(SearchableField.TITLE, ".gz")))
                        .build();

                // Drive.DriveApi.query searches all files visible to the app, not only the
                // children of the looked-up folder.
                Drive.DriveApi.query(sGoogleApiClient, query)
                        .setResultCallback(queryFiles(retrieveFileListCallback));
            }
        };
    }

    /**
     * Turns the query result into FileMetadata entries of title and encoded DriveId. For example,
     * a match titled "SODA_1.gz" becomes an entry whose id getFile later passes to
     * RetrieveDriveFileContentsTask for decoding. A failed query reports onError(null).
     */
    private static ResultCallback<DriveApi.MetadataBufferResult> queryFiles(final RetrieveFileListCallback retrieveFileListCallback) {
        return new ResultCallback<DriveApi.MetadataBufferResult>() {
            @Override
            public void onResult(DriveApi.MetadataBufferResult result) {
                disconnectGoogleApiClient();

                if (!result.getStatus().isSuccess()) {
                    Log.e(TAG, String.format(">>> queryFiles failed with error code %s", result.getStatus().getStatusCode()));
                    retrieveFileListCallback.onError(null);
                    return;
                }

                MetadataBuffer md = result.getMetadataBuffer();
                int count = md.getCount();

                // Sized from the buffer count; an empty result still calls onDataLoaded, with an
                // empty list.
                List<FileMetadata> dataSet = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    Metadata metadata = md.get(i);
                    dataSet.add(new FileMetadata(metadata.getTitle(), metadata.getDriveId().encodeToString()));
                }

                retrieveFileListCallback.onDataLoaded(dataSet);
            }
        };
    }

    /**
     * Builds the same title-and-id list as queryFiles from a folder-children result. It reports
     * onError(null) on failure and does not call disconnectGoogleApiClient.
     */
    private static ResultCallback<DriveApi.MetadataBufferResult> listChildrenCallback(final RetrieveFileListCallback retrieveFileListCallback) {
        return new ResultCallback<DriveApi.MetadataBufferResult>() {
            @Override
            public void onResult(DriveApi.MetadataBufferResult result) {
                if (!result.getStatus().isSuccess()) {
                    retrieveFileListCallback.onError(null);
                    return;
                }

                MetadataBuffer mdb = result.getMetadataBuffer();
                int count = mdb.getCount();

                List<FileMetadata> fileMetadataList = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    Metadata metadata = mdb.get(i);
                    fileMetadataList.add(new FileMetadata(metadata.getTitle(), metadata.getDriveId().encodeToString()));
                }

                retrieveFileListCallback.onDataLoaded(fileMetadataList);
            }
        };
    }

}
