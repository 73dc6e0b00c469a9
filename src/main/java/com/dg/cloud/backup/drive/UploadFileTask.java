/*
 * Uploads one local file into a Drive folder on a background thread. doInBackground creates new
 * Drive contents, copies the file into them, then creates a file in the target folder with the
 * local file name as title and a gzip MIME type. It blocks on each Drive result and stores any
 * failure in mException. onPostExecute runs on the main thread and reports either completion or
 * that exception through Callback. The GoogleApiClient must already be connected, and params are
 * the encoded folder DriveId followed by the local file path.
 */
package com.dg.cloud.backup.drive;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.MetadataChangeSet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UploadFileTask extends AsyncTask<String, Void, Void> {

    private static final String TAG = "UploadFileTask";

    private final Context mContext;
    private GoogleApiClient mGoogleApiClient;
    private final Callback mCallback;
    private final String mAccountName;
    private Exception mException;
    /**
     * No code here sets this flag, so onError always receives false.
     */
    private boolean mRecoverable = false;

    public UploadFileTask(Context context, GoogleApiClient client, String accountName, Callback callback) {
        mContext = context;
        mGoogleApiClient = client;
        mAccountName = accountName;

        // A null callback is replaced by a no-op so that onPostExecute can call it
        // unconditionally.
        if (callback != null) {
            mCallback = callback;
        } else {
            mCallback = new Callback() {
                @Override
                public void onUploadComplete() {}

                @Override
                public void onError(Exception e, boolean recoverable) {}
            };
        }
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(null);
        // Any recorded exception means failure; otherwise the upload finished.
        if (mException != null) {
            mCallback.onError(mException, mRecoverable);
        } else {
            mCallback.onUploadComplete();
        }
    }

    @Override
    protected Void doInBackground(String... params) {
        String folderId = params[0];
        String fileFullPath = params[1];

        try {
            // Create new Drive contents.
            DriveApi.DriveContentsResult driveContentsResult =
                    Drive.DriveApi.newDriveContents(mGoogleApiClient).await();
            if (!driveContentsResult.getStatus().isSuccess()) {
                Log.i(TAG, String.format(">>> newDriveContents failed with error code %s, message %s",
                        driveContentsResult.getStatus().getStatusCode(), driveContentsResult.getStatus().getStatusMessage()));
                mException = new IllegalStateException("Error while creating a new Drive content");
                return null;
            }

            DriveContents driveContents = driveContentsResult.getDriveContents();

            // Open contents output stream and copy the local file into it.
            final File file = new File(fileFullPath);
            OutputStream outputStream = null;
            InputStream inputStream = null;
            try {
                outputStream = driveContents.getOutputStream();
                // A missing local file throws FileNotFoundException here. The finally block closes
                // whatever was opened, and the outer IOException catch records the error.
                inputStream = new FileInputStream(file.getAbsolutePath());

                // Copies in 256-byte chunks, writing only the count read each time; for example,
                // 300 bytes go over as 256 and 44.
                byte[] buf = new byte[256];
                int offset;
                while ((offset = inputStream.read(buf)) != -1) {
                    outputStream.write(buf, 0, offset);
                }
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ex) {
                    }
                }
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException ex) {
                    }
                }
            }

            // Use the local file name as title and gzip as MIME type.
            DriveFolder folder = DriveId.decodeFromString(folderId).asDriveFolder();
            MetadataChangeSet metadataChangeSet =
                    new MetadataChangeSet.Builder().setTitle(file.getName()).setMimeType("application/gzip").build();

            DriveFolder.DriveFileResult driveFileResult =
                    folder.createFile(mGoogleApiClient, metadataChangeSet, driveContents).await();
            if (!driveFileResult.getStatus().isSuccess()) {
                Log.i(TAG, String.format(">>> createFile failed with error code %s, message %s",
                        driveFileResult.getStatus().getStatusCode(), driveFileResult.getStatus().getStatusMessage()));
                mException = new IllegalStateException("Error while uploading to Drive");
                return null;
            }
        } catch (IOException ex) {
            Log.e(TAG, ">>> error while writing to OutputStream: " + ex.getMessage(), ex);
            mException = ex;
        } catch (Exception ex) {
            Log.e(TAG, ">>> error while uploading to Drive: " + ex.getMessage(), ex);
            mException = ex;
        }
        // Every path returns null; success or failure is signalled only by whether mException is
        // set.
        return null;
    }

    public interface Callback {
        void onUploadComplete();
        void onError(Exception e, boolean recoverable);
    }
}
