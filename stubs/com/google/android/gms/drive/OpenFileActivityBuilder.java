// Stand-in for Google Play services' com.google.android.gms.drive.OpenFileActivityBuilder: starts the
// stand-in Drive's picker (local.drive.FolderPickerActivity), which returns the picked DriveId in
// EXTRA_RESPONSE_DRIVE_ID. The stand-in picker offers folders (the only MIME type the app asks for).
package com.google.android.gms.drive;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.common.api.GoogleApiClient;

import local.drive.FolderPickerActivity;

public class OpenFileActivityBuilder {

    public static final String EXTRA_RESPONSE_DRIVE_ID = "response_drive_id";

    private String[] mimeTypes;

    OpenFileActivityBuilder() {
    }

    public OpenFileActivityBuilder setMimeType(String[] mimeTypes) {
        this.mimeTypes = mimeTypes;
        return this;
    }

    public IntentSender build(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("Client must be connected");
        }
        Intent intent = new Intent(client.getContext(), FolderPickerActivity.class)
                .putExtra(FolderPickerActivity.EXTRA_ACCOUNT_NAME, client.getAccountName());
        return PendingIntent.getActivity(client.getContext(), 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE).getIntentSender();
    }
}
