// Stand-in for Google Play services' com.google.android.gms.drive.Metadata: title and id of a file of
// the stand-in Drive.
package com.google.android.gms.drive;

public class Metadata {

    private final DriveId driveId;

    Metadata(DriveId driveId) {
        this.driveId = driveId;
    }

    public String getTitle() {
        String path = driveId.getResourceId();
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public DriveId getDriveId() {
        return driveId;
    }
}
