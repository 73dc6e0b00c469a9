/*
 * Links a Google Drive account and picks a backup folder for it. onCreate loads the stored account
 * and folder from DriveApiFacade, then checks Play Services. A success from that check goes
 * through onActivityResult with request 8, which marks the services available and connects.
 * connect builds a GoogleApiClient for mSelectedAccountName; onConnected copies that name into
 * mAccountName, and refresh enables buttons from these fields and the connection state. A folder
 * picked with request 10 is stored only when it has a resource id. onBackPressed returns RESULT_OK
 * only when both an account and a folder id are present.
 */
package com.dg.android.soda.backup.drive;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dg.android.soda.R;
import com.dg.android.soda.ui.fragment.dialog.BasicDialogFragment;
import com.dg.android.soda.util.UIUtils;
import com.dg.cloud.backup.drive.DriveApiFacade;
import com.dg.soda.commons.util.StringUtils;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.OpenFileActivityBuilder;

/**
 * Lets the user choose a Google Drive account and a backup folder.
 */
public class DriveAuthenticateActivity extends Activity implements
    GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
    BasicDialogFragment.Callbacks {

  public static final String TAG = "DriveAuthenticateActivity";

  private GoogleApiClient mGoogleApiClient;
  /**
   * Becomes true only through request 8 with RESULT_OK. It gates connect in onResume and most of
   * the button states in refresh.
   */
  private boolean mGooglePlayServiceAvailable = false;

  /**
   * The account a connection has confirmed (or the stored one at startup); refresh, folder storage
   * and onBackPressed all read this field.
   */
  private String mAccountName;
  private String mFolderId;
  private String mFolderName;
  /**
   * The account the client is built for, which may not be connected yet; connect uses this field,
   * not mAccountName.
   */
  private String mSelectedAccountName;

  private TextView mAccount;
  private TextView mFolder;
  private Button mChangeAccount;
  private Button mUnlinkAccount;
  private Button mPickFolder;
  private Button mUpdatePlayServices;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The theme has to be set before super.onCreate and setContentView, or the inflated views
    // would not use it.
    super.setTheme(UIUtils.getTheme(this));
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_google_drive_account_picker);
    getActionBar().setTitle(R.string.drive_account_picker_activity_title);
    getActionBar().setDisplayHomeAsUpEnabled(true);
    getActionBar().setDisplayShowHomeEnabled(true);

    mAccount = (TextView) findViewById(R.id.account);
    mFolder =  (TextView) findViewById(R.id.folder_name);

    mChangeAccount = (Button) findViewById(R.id.change_account);
    mChangeAccount.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          accountPicker();
        }
    });

    mUnlinkAccount = (Button) findViewById(R.id.unlink_account);
    mUnlinkAccount.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          // Clears the in-memory fields, then the stored account name; disconnect ends with
          // refresh, so the UI shows the unlinked state.
          forgetData();
          DriveApiFacade.cancelAccountName(DriveAuthenticateActivity.this);
          disconnect();
       }
    });

    mPickFolder = (Button) findViewById(R.id.pick_folder);
    mPickFolder.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        pickFolder();
      }
    });

    mUpdatePlayServices = (Button) findViewById(R.id.update_play_services);
    mUpdatePlayServices.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        checkGooglePlayServicesAvailability();
      }
    });

    mSelectedAccountName = DriveApiFacade.getAccountName(this);
    // Starting mAccountName from storage lets refresh enable unlink for a saved account before any
    // connection succeeds.
    mAccountName  = mSelectedAccountName;
    mFolderName   = DriveApiFacade.getFolderName(this);
    mFolderId     = DriveApiFacade.getFolderId(this);

    checkGooglePlayServicesAvailability();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // On a first start, the SUCCESS path has already connected in onCreate; connect reuses the
    // existing client instead of building a second one.
    if (mGooglePlayServiceAvailable) {
      connect();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.main_cloud, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == android.R.id.home || id == R.id.action_done) {
      onBackPressed();
      return true;
    }
    return false;
  }

  /**
   * Clears only the fields; stored preferences are left to the callers.
   */
  private void forgetData() {
    mFolderId = null;
    mFolderName = null;
    mSelectedAccountName = null;
    mAccountName = null;
  }

  /**
   * Prompts the user to select a folder using OpenFileActivity.
   */
  private void pickFolder() {
    // The client must be non-null here, and the pick button is enabled only while isConnected is
    // true. The MIME filter limits the choice to folders.
    IntentSender intentSender = Drive.DriveApi
        .newOpenFileActivityBuilder()
        .setMimeType(new String[] { DriveFolder.MIME_TYPE })
        .build(mGoogleApiClient);
    try {
      // Request code 10 matches the folder branch in onActivityResult.
      startIntentSenderForResult(
          intentSender, 10, null, 0, 0, 0);
    } catch (IntentSender.SendIntentException e) {
      Log.w(TAG, "Unable to send intent", e);
    }
  }

  /**
   * Disconnects the API client.
   */
  @Override
  protected void onDestroy() {
    disconnect();
    super.onDestroy();
  }

  private void checkGooglePlayServicesAvailability() {
    final GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
    final int status = availability.isGooglePlayServicesAvailable(DriveAuthenticateActivity.this);
    if (status == ConnectionResult.SUCCESS) {
      // Calls onActivityResult directly with request 8 and null data, so an immediate success and
      // a success after the error dialog share one path.
      onActivityResult(8, Activity.RESULT_OK, null);
    } else if (availability.isUserResolvableError(status)) {
      // Closing the resolution dialog reports back to onActivityResult with request code 8.
      availability.showErrorDialogFragment(DriveAuthenticateActivity.this, status, 8);
    }
  }

  private void refresh() {
    mAccount.setText(mAccountName);
    // The folder label shows the encoded DriveId, not the folder name.
    mFolder.setText(mFolderId);
    mChangeAccount.setEnabled(mGooglePlayServiceAvailable);
    mUnlinkAccount.setEnabled(mGooglePlayServiceAvailable && mAccountName != null);
    // Picking a folder needs a live connection, not just a known account.
    mPickFolder.setEnabled(isConnected() && mAccountName != null);
    mUpdatePlayServices.setEnabled(!mGooglePlayServiceAvailable);
  }

  private void accountPicker() {
    // Limits the picker to Google accounts, with no preselected account; the result arrives as
    // request 7.
    Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[] { "com.google" }, false, null, null, null, null);
    startActivityForResult(intent, 7);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case 7:
        if (resultCode == RESULT_OK) {
          // A new account clears the old folder and tears down the client. disconnect nulls the
          // client, so connect builds a fresh one for the new name.
          forgetData();
          disconnect();
          mSelectedAccountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
          connect();
        }
        break;
      case 10:
        if (resultCode == RESULT_OK) {
          DriveId driveId = (DriveId) data.getParcelableExtra(OpenFileActivityBuilder.EXTRA_RESPONSE_DRIVE_ID);
          System.out.println(">>> mFolderId = " + driveId.encodeToString());
          System.out.println(">>> resourceId = " + driveId.getResourceId());
          // A null resource id means the folder is not yet on the server. Its id is then neither
          // kept nor stored, and a dialog tells the user.
          if (driveId.getResourceId() != null) {
            mFolderId = driveId.encodeToString();
            // Stores mAccountName, the confirmed account, together with the folder.
            DriveApiFacade.storeAuthentication(this, mAccountName);
            DriveApiFacade.storeBackupFolderId(this, mFolderId);
            refresh();
          } else {
            mFolderId = null;
            BasicDialogFragment.newInstance
                    (this.getString(R.string.folder_not_yet_uploaded),
                            this.getString(R.string.folder_synchronization_required),
                            false,
                            getString(R.string.action_close),
                            null).show(getFragmentManager(), TAG);
          }
        }
        break;
      case 9:
        if (resultCode != RESULT_OK) {
          // The resolution was declined; drop the selected account so onResume does not retry it.
          mSelectedAccountName = null;
          disconnect();
        }
        break;
      case 8:
        if (resultCode == RESULT_OK) {
          mGooglePlayServiceAvailable = true;
          refresh();
          connect();
        }
        break;
    }
  }

  @Override
  public void onBackPressed() {
    // Without a non-blank account and folder id, no result is set, so the caller gets the default
    // result.
    if (StringUtils.isNotBlank(mAccountName) && StringUtils.isNotBlank(mFolderId)) {
      Intent intent = getIntent();
      intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, mAccountName);
      setResult(RESULT_OK, intent);
    }
    super.onBackPressed();
  }

  private void connect() {
    // A client is only built once an account name exists; with none, nothing connects and the pick
    // button stays disabled.
    if (mGoogleApiClient == null) {
      // create the API client and bind it to an instance variable.
      // we use this instance as the callback for connection and connection
      // failures.
      if (mSelectedAccountName != null) {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
            .addApi(Drive.API)
            .addScope(Drive.SCOPE_FILE)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .setAccountName(mSelectedAccountName).build();
      }
    }
    // Connect the client.
    if (mGoogleApiClient != null && !mGoogleApiClient.isConnected()) {
      // Connecting is asynchronous; the outcome arrives in onConnected or onConnectionFailed.
      mGoogleApiClient.connect();
    }
  }

  private void disconnect() {
    if (mGoogleApiClient != null) {
      mGoogleApiClient.disconnect();
      // Nulling the client makes the next connect build a new one, so a changed account name takes
      // effect.
      mGoogleApiClient = null;
    }
    refresh();
  }

  private boolean isConnected() {
    return mGoogleApiClient != null && mGoogleApiClient.isConnected();
  }

  @Override
  public void dialogCancelled(int requestCode) {}

  @Override
  public void dialogNegativeClick(int requestCode) {}

  @Override
  public void dialogPositiveClick(int requestCode) {}

  @Override
  public void onConnectionFailed(ConnectionResult result) {
    // Called whenever the API client fails to connect.
    Log.i(TAG, "GoogleApiClient connection failed: " + result.toString());
    // With no resolution, the error dialog is shown and nothing more is attempted.
    if (!result.hasResolution()) {
      // show the localized error dialog.
      GoogleApiAvailability.getInstance().getErrorDialog(this, result.getErrorCode(), 0).show();
      return;
    }
    // The failure has a resolution. Resolve it.
    // Called typically when the app is not yet authorized, and an
    // authorization
    // dialog is displayed to the user.
    try {
      // Starts the resolution activity with request code 9, for example an authorization prompt.
      result.startResolutionForResult(this, 9);
    } catch (IntentSender.SendIntentException e) {
      Log.e(TAG, "Exception while starting resolution activity", e);
    }
  }

  @Override
  public void onConnected(Bundle connectionHint) {
    Log.i(TAG, "API client connected");
    // Only here does the selected account become the linked one, which enables unlink and folder
    // picking in refresh.
    mAccountName = mSelectedAccountName;
    refresh();
  }

  @Override
  public void onConnectionSuspended(int cause) {
    Log.i(TAG, "GoogleApiClient connection suspended");
    // While suspended, isConnected is false, so refresh disables folder picking.
    refresh();
  }

}
