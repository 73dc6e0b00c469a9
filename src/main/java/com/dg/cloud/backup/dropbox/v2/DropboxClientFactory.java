package com.dg.cloud.backup.dropbox.v2;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;

import local.dropbox.LocalDropboxServer;

/**
 * Holds the {@link DbxClientV2} for the access token it was last initialised with.
 */
public class DropboxClientFactory {

    private static DbxClientV2 sDbxClient;
    private static String sAccessToken;

    public static void init(String accessToken) {
        if (sDbxClient == null || !accessToken.equals(sAccessToken)) {
            // Dropbox's servers cannot be reached here: requests go to a local stand-in.
            DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder("com.dg.soda")
                    .withHttpRequestor(new LocalDropboxServer())
                    .build();

            sDbxClient = new DbxClientV2(requestConfig, accessToken);
            sAccessToken = accessToken;
        }
    }

    public static DbxClientV2 getClient() {
        if (sDbxClient == null) {
            throw new IllegalStateException("Client not initialized.");
        }
        return sDbxClient;
    }
}
