// Stand-in for Google Play services' com.google.android.gms.drive.DriveApi, backed by the folder of
// the client's account (local.drive.LocalDriveStore).
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.query.Query;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import local.drive.LocalDriveStore;

public class DriveApi {

    /** Status code of a resource that does not exist (the service's DRIVE_RESOURCE_NOT_AVAILABLE). */
    static final int RESOURCE_NOT_AVAILABLE = 1502;

    DriveApi() {
    }

    public PendingResult<DriveContentsResult> newDriveContents(final GoogleApiClient client) {
        return new PendingResult<DriveContentsResult>() {
            @Override
            public DriveContentsResult await() {
                // Unlike the service, this stub makes new contents as a temporary file in the
                // account's folder, creating the folder if needed, and any failure becomes
                // INTERNAL_ERROR with no contents.
                try {
                    File folder = LocalDriveStore.accountFolder(client);
                    if (!folder.isDirectory() && !folder.mkdirs()) {
                        return new DriveContentsResult(new Status(Status.INTERNAL_ERROR, "Cannot create " + folder), null);
                    }
                    File temp = File.createTempFile(".contents", ".tmp", folder);
                    return new DriveContentsResult(new Status(Status.SUCCESS), new DriveContents(temp, true));
                } catch (Exception e) {
                    return new DriveContentsResult(new Status(Status.INTERNAL_ERROR, e.getMessage()), null);
                }
            }
        };
    }

    public PendingResult<DriveIdResult> fetchDriveId(final GoogleApiClient client, final String resourceId) {
        return new PendingResult<DriveIdResult>() {
            @Override
            public DriveIdResult await() {
                try {
                    // The resourceId is taken as a path under the account's folder, not a service
                    // id, and a path with ".." makes normalize throw, giving INTERNAL_ERROR rather
                    // than RESOURCE_NOT_AVAILABLE.
                    if (LocalDriveStore.resolve(client, DriveId.normalize(resourceId)).exists()) {
                        return new DriveIdResult(new Status(Status.SUCCESS));
                    }
                    return new DriveIdResult(new Status(RESOURCE_NOT_AVAILABLE, "No resource " + resourceId));
                } catch (Exception e) {
                    return new DriveIdResult(new Status(Status.INTERNAL_ERROR, e.getMessage()));
                }
            }
        };
    }

    public PendingResult<MetadataBufferResult> query(final GoogleApiClient client, final Query query) {
        return new PendingResult<MetadataBufferResult>() {
            @Override
            public MetadataBufferResult await() {
                try {
                    List<Metadata> matches = new ArrayList<>();
                    for (String path : LocalDriveStore.allFiles(client)) {
                        Metadata metadata = new Metadata(new DriveId(path));
                        if (query.matches(metadata)) {
                            matches.add(metadata);
                        }
                    }
                    return new MetadataBufferResult(new Status(Status.SUCCESS), new MetadataBuffer(matches));
                } catch (Exception e) {
                    return new MetadataBufferResult(new Status(Status.INTERNAL_ERROR, e.getMessage()), null);
                }
            }
        };
    }

    public OpenFileActivityBuilder newOpenFileActivityBuilder() {
        return new OpenFileActivityBuilder();
    }

    public static class DriveContentsResult implements Result {
        private final Status status;
        private final DriveContents driveContents;

        DriveContentsResult(Status status, DriveContents driveContents) {
            this.status = status;
            this.driveContents = driveContents;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public DriveContents getDriveContents() {
            return driveContents;
        }
    }

    /**
     * Unlike the real DriveIdResult, this one has no getDriveId(), so only its status tells
     * whether the resource exists.
     */
    public static class DriveIdResult implements Result {
        private final Status status;

        DriveIdResult(Status status) {
            this.status = status;
        }

        @Override
        public Status getStatus() {
            return status;
        }
    }

    public static class MetadataBufferResult implements Result {
        private final Status status;
        private final MetadataBuffer metadataBuffer;

        MetadataBufferResult(Status status, MetadataBuffer metadataBuffer) {
            this.status = status;
            this.metadataBuffer = metadataBuffer;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public MetadataBuffer getMetadataBuffer() {
            return metadataBuffer;
        }
    }
}
