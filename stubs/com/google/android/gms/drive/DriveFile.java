// Stand-in for Google Play services' com.google.android.gms.drive.DriveFile: a stored file of the
// account's folder, opened for reading.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;

import local.drive.LocalDriveStore;

public class DriveFile {

    public static final int MODE_READ_ONLY = 268435456;

    public interface DownloadProgressListener {
        void onProgress(long bytesDownloaded, long bytesExpected);
    }

    private final DriveId driveId;

    DriveFile(DriveId driveId) {
        this.driveId = driveId;
    }

    public PendingResult<DriveApi.DriveContentsResult> open(final GoogleApiClient client, final int mode,
                                                            final DownloadProgressListener listener) {
        return new PendingResult<DriveApi.DriveContentsResult>() {
            @Override
            public DriveApi.DriveContentsResult await() {
                // Only MODE_READ_ONLY is served. The real class also opens files for writing,
                // which here gives INTERNAL_ERROR and no contents.
                if (mode != MODE_READ_ONLY) {
                    return new DriveApi.DriveContentsResult(new Status(Status.INTERNAL_ERROR, "Unsupported mode " + mode), null);
                }
                try {
                    File file = LocalDriveStore.resolve(client, driveId.getResourceId());
                    if (!file.isFile()) {
                        return new DriveApi.DriveContentsResult(new Status(DriveApi.RESOURCE_NOT_AVAILABLE,
                                "No file " + driveId.getResourceId()), null);
                    }
                    // Nothing is downloaded, so the listener hears once, with the full length as
                    // both counts, such as 2048 of 2048.
                    if (listener != null) {
                        listener.onProgress(file.length(), file.length());
                    }
                    return new DriveApi.DriveContentsResult(new Status(Status.SUCCESS), new DriveContents(file, false));
                } catch (Exception e) {
                    return new DriveApi.DriveContentsResult(new Status(Status.INTERNAL_ERROR, e.getMessage()), null);
                }
            }
        };
    }
}
