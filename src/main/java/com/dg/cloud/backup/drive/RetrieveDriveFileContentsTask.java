/*
 * Downloads one Drive file into a local directory on a background thread. doInBackground takes a
 * directory path, a file name and an encoded DriveId. It makes sure the directory exists, opens
 * the Drive file read-only and copies its stream into the local file. Any failure is stored in
 * mException instead of being thrown. onPostExecute then runs on the main thread and reports
 * either the file or that exception through Callback. The GoogleApiClient must already be
 * connected, because each Drive call blocks on await.
 */
package com.dg.cloud.backup.drive;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveId;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An async task to retrieve the contents of a file from a specific folder of user's
 * Google Drive account.
 */
public class RetrieveDriveFileContentsTask extends AsyncTask<String, Void, File> {

    private static final String TAG = "RetrieveDriveFileContentsTask";

    private GoogleApiClient mGoogleApiClient;
    private Context mContext;
    /**
     * Never null: a null callback is replaced by a no-op, so onPostExecute can call it without
     * checks.
     */
    private Callback mCallback;
    /**
     * Set in doInBackground and read in onPostExecute; AsyncTask runs these in that order, so the
     * main thread sees the value.
     */
    private Exception mException;

    public RetrieveDriveFileContentsTask(Context context, GoogleApiClient googleApiClient,
                                         Callback callback) {
        mContext = context;
        mGoogleApiClient = googleApiClient;

        if (callback != null) {
            mCallback = callback;
        } else {
            mCallback = new Callback() {
                @Override
                public void onGetFileComplete(File file) {}

                @Override
                public void onError(Exception e) {}
            };
        }
    }

    @Override
    protected File doInBackground(String... params) {
        File directory = new File(params[0]);
        File file = new File(directory, params[1]);

        // An existing directory is reused and a missing one is created along with any missing
        // parents; a path that exists but is a plain file is reported as an error.
        if(!directory.exists()) {
            if(!directory.mkdirs()) {
                mException = new RuntimeException("Unable to create directory: " + directory);
                return null;
            }
        } else if (!directory.isDirectory()) {
            mException = new IllegalStateException("Download path is not a directory: " + directory);
            return null;
        }

        // Retrieve the DriveId from the task parameters.
        DriveId driveId = DriveId.decodeFromString(params[2]);
        DriveFile driveFile = driveId.asDriveFile();

        // Open the file for reading.
        DriveApi.DriveContentsResult driveContentsResult =
                driveFile.open(mGoogleApiClient, DriveFile.MODE_READ_ONLY, null).await();
        if (!driveContentsResult.getStatus().isSuccess()) {
            mException = new RuntimeException(String.format("File open failed with the error code %s ",
                    driveContentsResult.getStatus().getStatusCode()));
            return null;
        }
        DriveContents driveContents = driveContentsResult.getDriveContents();

        OutputStream outputStream = null;
        try {
            InputStream is = driveContents.getInputStream();

            // FileOutputStream replaces any existing local file with the same name.
            outputStream = new FileOutputStream(file);

            // Copies in 256-byte chunks and writes only the count read, so a 600-byte file is
            // written as 256, 256 and 88 bytes.
            byte[] buffer = new byte[256];
            int offset;
            while ((offset = is.read(buffer)) != -1) {
                outputStream.write(buffer, 0, offset);
            }
        } catch (IOException ex) {
            Log.e(TAG, "Error while writing content to file", ex);
            mException = ex;
            return null;
        } finally {
            // Releases the Drive contents on success and on failure alike, since this finally
            // block runs on both paths.
            driveContents.discard(mGoogleApiClient);
            if (outputStream != null) {
                try {
                    // Errors on close are ignored, so a copy that finished still returns the file.
                    outputStream.close();
                } catch (IOException ex) {
                }
            }
        }

        return file;
    }

    @Override
    protected void onPostExecute(File file) {
        super.onPostExecute(file);

        // Checks the error first; a null file without an error cannot occur, because every null
        // return sets mException.
        if (mException != null) {
            mCallback.onError(mException);
        } else {
            mCallback.onGetFileComplete(file);
        }
    }

    public interface Callback {
        void onGetFileComplete(File file);
        void onError(Exception e);
    }

}
