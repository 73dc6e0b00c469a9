/*
 * Shows Dropbox link state and account details. Login starts Dropbox OAuth. When the user returns,
 * the base onResume picks up the token and calls loadData. loadData fetches the account
 * asynchronously and fills the text views, and this class's onResume shows or hides views by
 * whether a token is stored.
 */
package com.dg.android.soda.backup.dropbox;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dg.android.soda.R;
import com.dg.cloud.backup.dropbox.DropboxApiFacade;
import com.dg.cloud.backup.dropbox.v2.DropboxClientFactory;
import com.dg.cloud.backup.dropbox.v2.GetCurrentAccountTask;
import com.dg.soda.data.accessor.util.PrefKeys;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.users.FullAccount;

/**
 * Lets the user link or unlink a Dropbox account and shows its details.
 */
public class UserActivity extends DropboxActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dropbox_login);
        getActionBar().setTitle(R.string.dropbox_authentication);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        Button loginButton = (Button) findViewById(R.id.login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The token is collected by DropboxActivity.onResume once the user comes back to
                // this activity.
                Auth.startOAuth2Authentication(UserActivity.this, getString(R.string.dropbox_app_key));
            }
        });
        Button unlinkButton = (Button) findViewById(R.id.unlink_button);
        unlinkButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DropboxApiFacade.cancelToken(getApplicationContext());
                // Calls onResume directly after removing the token, so the details are hidden,
                // login reappears and unlink is disabled.
                onResume();
            }
        });
    }

    @Override
    protected void onResume() {
        // The base call runs first, so loadData may start its fetch before the views below are
        // toggled.
        super.onResume();

        boolean hasToken = DropboxApiFacade.hasToken(getApplicationContext());
        findViewById(R.id.login_button).setVisibility(hasToken ? View.GONE : View.VISIBLE);
        if (!hasToken) {
            findViewById(R.id.email_text).setVisibility(View.GONE);
            findViewById(R.id.name_text).setVisibility(View.GONE);
            findViewById(R.id.type_text).setVisibility(View.GONE);
            findViewById(R.id.unlink_button).setEnabled(false);
        } else {
            findViewById(R.id.email_text).setVisibility(View.VISIBLE);
            findViewById(R.id.name_text).setVisibility(View.VISIBLE);
            findViewById(R.id.type_text).setVisibility(View.VISIBLE);
            findViewById(R.id.unlink_button).setEnabled(true);
        }
    }

    @Override
    protected void loadData() {
        // The fetch is asynchronous. onComplete fills the three text views and stores the display
        // name as the linked identity.
        new GetCurrentAccountTask(DropboxClientFactory.getClient(), new GetCurrentAccountTask.Callback() {
            @Override
            public void onComplete(FullAccount result) {
                ((TextView) findViewById(R.id.email_text)).setText(result.getEmail());
                ((TextView) findViewById(R.id.name_text)).setText(result.getName().getDisplayName());
                ((TextView) findViewById(R.id.type_text)).setText(result.getAccountType().name());
                DropboxApiFacade.storeAuthentication(UserActivity.this, result.getName().getDisplayName());
            }

            @Override
            public void onError(Exception e) {
                // On failure the text views keep their previous contents.
                Log.e(getClass().getName(), "Failed to get account details.", e);
            }
        }).execute();
    }

    @Override
    public void onBackPressed() {
        if (DropboxApiFacade.hasToken(getApplicationContext())) {
            Intent intent = getIntent();
            // Returns the current token to the caller, keyed by the dropbox_access_token
            // preference name, whenever a token is stored.
            intent.putExtra(PrefKeys.dropbox_access_token.name(), DropboxApiFacade.getToken(getApplicationContext()));
            setResult(RESULT_OK, intent);
        }
        super.onBackPressed();
    }
}
