// Stand-in for Google Play services' Drive API entry point (com.google.android.gms.drive.Drive). The
// stand-in Drive keeps each account's files in a folder on this device (see local.drive.LocalDriveStore).
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

public final class Drive {

    public static final Api API = new Api("Drive.API");
    public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");
    public static final DriveApi DriveApi = new DriveApi();

    private Drive() {
    }
}
