/*
 * Runs a SQLite backup or restore off the main thread, showing a progress dialog before the work
 * and dismissing it afterwards. A null file selects backup and a non-null file selects restore.
 * That one test picks the dialog message, the manager call made in doInBackground and the
 * follow-up in onPostExecute. Any Throwable from the work becomes a false result. After a
 * successful restore, notifications and alarms are reset and observers of the main-activity
 * restart URI are notified.
 */
package com.dg.android.soda.backup;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.AsyncTask;
import android.widget.Toast;

import com.dg.android.soda.R;
import com.dg.android.soda.provider.UiNotifyChangeProvider;
import com.dg.android.soda.ui.helper.NotificationHelper;
import com.dg.soda.android.commons.SystemUtility;

import java.io.File;

public class BackupRestoreThread extends AsyncTask<Void, Void, Boolean> {

	private ProgressDialog mProgressDialog;
	private Context mContext;
	private File mFile;

	public BackupRestoreThread(Context context, File file) {
		// The application context is kept for work that outlives the caller. The dialog is built
		// on the passed context instead, so it can attach to that context's window.
		this.mContext = context.getApplicationContext();
		mProgressDialog = new ProgressDialog(context);
		mFile = file;
	}

	@Override
	public void onPreExecute() {
		// Unwraps the dialog's context one level to reach the context it was built on. The dialog
		// is shown only when that is an Activity that is still alive.
		Context context = ((ContextWrapper) mProgressDialog.getContext())
				.getBaseContext();
		if (context instanceof Activity && isActivityAlive((Activity) context))
			showDialog();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			if (isBackup()) {
				SqliteBackupRestoreManager.performBackup(mContext);
			} else {
				SqliteBackupRestoreManager.performRestore(mContext, mFile);
			}
		} catch (Throwable th) {
			// Catching Throwable turns any failure, errors included, into false, so onPostExecute
			// can react to it.
			return false;
		}
		return true;

	}

	@Override
	protected void onProgressUpdate(Void... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		hideProgress();
		if (!result && isBackup()) {
			// a failed restore posts its own notification
			Toast.makeText(mContext, R.string.msg_backup_failure, Toast.LENGTH_LONG).show();
		}
		if (result && isRestore()) {
			// Existing notifications and alarms are cleared before the next alarm is set, so none
			// are left over from before the restore.
			NotificationHelper.cancelAllNotificationAndAlarms(mContext);

			NotificationHelper.setNextAlarm(mContext);
			mContext.getContentResolver().notifyChange(UiNotifyChangeProvider.getRestartMainActivityUri(), null);

		}
	}

	private void showDialog() {

		mProgressDialog.setTitle(mContext.getString(R.string.msg_please_wait));
		if (isBackup()) {
			mProgressDialog.setMessage(mContext
					.getString(R.string.msg_backup_running));
		} else {
			mProgressDialog.setMessage(mContext
					.getString(R.string.msg_restore_running));
		}
		mProgressDialog.show();
	}

	/**
	 * Dismisses only a showing dialog, and only while its Activity is alive when the base context
	 * is an Activity. The field is then nulled, so later calls do nothing.
	 */
	public void hideProgress() {
		if (mProgressDialog != null) {

			if (mProgressDialog.isShowing()) {
				Context context = ((ContextWrapper) mProgressDialog.getContext())
						.getBaseContext();
				if (context instanceof Activity) {
					if (isActivityAlive((Activity) context))
						mProgressDialog.dismiss();
				} else
					mProgressDialog.dismiss();
			}
			mProgressDialog = null;
		}
	}

	private boolean isBackup() {
		return mFile == null;
	}

	private boolean isRestore() {
		return !isBackup();
	}
	
	/**
	 * isDestroyed exists only from API 17, so the version check short-circuits before it is called
	 * on older systems.
	 */
	public boolean isActivityAlive(Activity activity){
    	if(activity.isFinishing() || activity.isChangingConfigurations() || (SystemUtility.getOsVersionSdk() >= 17 && activity.isDestroyed()))
    		return false;
    	else
    		return true;
    }
}
