/*
 * Abstract base that gets a Dropbox access token on every resume. The token from a just-finished
 * OAuth flow is stored and used. Otherwise the stored token is. Either way,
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
import com.dropbox.core.android.AuthActivity;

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

        // Gives a token only after the user returns from Dropbox authentication. The SDK keeps it
        // for the life of the process, so it is taken once, and it replaces the stored one.
        String accessToken = Auth.getOAuth2Token();
        if (accessToken != null) {
            AuthActivity.result = null;
            DropboxApiFacade.storeToken(getApplicationContext(), accessToken);
        } else {
            accessToken = DropboxApiFacade.getToken(getApplicationContext());
        }
        if (accessToken != null) {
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
