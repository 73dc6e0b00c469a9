// Stand-in for Google Play services' com.google.android.gms.drive.DriveFolder: a folder of the
// account's folder; createFile stores new contents in it under their title.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.File;

import local.drive.LocalDriveStore;

public class DriveFolder {

    public static final String MIME_TYPE = "application/vnd.google-apps.folder";

    private final DriveId driveId;

    DriveFolder(DriveId driveId) {
        this.driveId = driveId;
    }

    public PendingResult<DriveFileResult> createFile(final GoogleApiClient client, final MetadataChangeSet changeSet,
                                                     final DriveContents contents) {
        return new PendingResult<DriveFileResult>() {
            @Override
            public DriveFileResult await() {
                try {
                    String title = changeSet.getTitle();
                    // Titles become file names here, so a title that is null, empty or holds "/"
                    // is refused with INTERNAL_ERROR, and the MIME type is ignored. The real
                    // service keeps titles apart from storage.
                    if (title == null || title.isEmpty() || title.contains("/")) {
                        throw new IllegalArgumentException("Invalid title: " + title);
                    }
                    File folder = LocalDriveStore.resolve(client, driveId.getResourceId());
                    if (!folder.isDirectory() && !folder.mkdirs()) {
                        return new DriveFileResult(new Status(Status.INTERNAL_ERROR, "Cannot create " + folder));
                    }
                    File written = contents.commit();
                    File target = new File(folder, title);
                    // A file with the same title is replaced, while the real Drive keeps both
                    // because titles need not be unique there.
                    if (target.exists()) {
                        target.delete();
                    }
                    if (!written.renameTo(target)) {
                        written.delete();
                        return new DriveFileResult(new Status(Status.INTERNAL_ERROR, "Cannot store " + target));
                    }
                    return new DriveFileResult(new Status(Status.SUCCESS));
                } catch (Exception e) {
                    return new DriveFileResult(new Status(Status.INTERNAL_ERROR, e.getMessage()));
                }
            }
        };
    }

    public static class DriveFileResult implements Result {
        private final Status status;

        DriveFileResult(Status status) {
            this.status = status;
        }

        @Override
        public Status getStatus() {
            return status;
        }
    }
}
