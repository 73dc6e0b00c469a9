/*
 * Abstract base that gets a Dropbox access token on every resume. A stored token is preferred.
 * Otherwise the token from a just-finished OAuth flow is stored and used. Either way,
 * DropboxClientFactory is initialized before the subclass's loadData runs. With no token, loadData
 * is never called.
 */
package com.dg.android.soda.backup.dropbox;

import android.app.Activity;
import android.os.Bundle;

import com.dg.android.soda.util.UIUtils;
import com.dg.cloud.backup.dropbox.DropboxApiFacade;
import com.dg.cloud.backup.dropbox.v2.DropboxClientFactory;
import com.dropbox.core.android.Auth;

/**
 * Base class for all Dropbox activities that handles setting up the API client and access token.
 */
public abstract class DropboxActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setTheme(UIUtils.getTheme(this));
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        String accessToken = DropboxApiFacade.getToken(getApplicationContext());
        if (accessToken == null) {
            // Gives a token only after the user returns from Dropbox authentication; it is stored
            // so later resumes take the first branch.
            accessToken = Auth.getOAuth2Token();
            if (accessToken != null) {
                DropboxApiFacade.storeToken(getApplicationContext(), accessToken);
                initAndLoadData(accessToken);
            }
        } else {
            initAndLoadData(accessToken);
        }
    }

    private void initAndLoadData(String token) {
        DropboxClientFactory.init(token);
        loadData();
    }

    /**
     * This loads necessary data for the Activity.
     */
    protected abstract void loadData();
}
