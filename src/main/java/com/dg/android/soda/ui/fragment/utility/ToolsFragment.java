/*
 * Shows the tools screen for local and cloud backup and restore of the app's SQLite data, plus
 * sending the log. onViewCreated wires the views and, on Android M and later, requests
 * external-storage permission. onResume reloads preferences and then enables and fills the views.
 * mPrefs is therefore set only after the first resume, and every preference reader needs it.
 * Restoring takes two dialogs. RestoreDialogFragment reports the chosen file to
 * onRestoreItemClick, which keeps it and opens a confirmation. A positive answer starts
 * BackupRestoreThread with a local or downloaded file, and a negative answer or cancel drops the
 * selection.
 */
package com.dg.android.soda.ui.fragment.utility;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dg.android.soda.R;
import com.dg.android.soda.backup.BackupRestoreThread;
import com.dg.android.soda.backup.CloudBackupManager;
import com.dg.android.soda.backup.SqliteBackupRestoreManager;
import com.dg.android.soda.ui.ToolsSettingsActivity;
import com.dg.android.soda.ui.fragment.dialog.ConfirmDialogFragment;
import com.dg.android.soda.ui.fragment.dialog.RestoreDialogFragment;
import com.dg.android.soda.util.ApplUtility;
import com.dg.android.soda.util.DateHelper;
import com.dg.android.soda.util.RemoteLogger;
import com.dg.android.soda.util.UIUtils;
import com.dg.cloud.backup.DownloadFileCallback;
import com.dg.cloud.backup.FileMetadata;
import com.dg.soda.android.commons.SdCardHelper;
import com.dg.soda.android.commons.SystemUtility;
import com.dg.soda.commons.util.StringUtils;
import com.dg.soda.data.accessor.util.PrefsHelper;
import com.dropbox.core.NetworkIOException;
import com.dropbox.core.RetryException;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@SuppressWarnings("deprecation")
public class ToolsFragment extends Fragment implements View.OnClickListener, ConfirmDialogFragment.Callbacks, RestoreDialogFragment.Callbacks {
	
	private static final String TAG = ToolsFragment.class.getSimpleName();
	
	/**
	 * dialogPositiveClick switches on these ids. The type from onRestoreItemClick becomes the
	 * confirmation dialog's id, so the restore dialog must report one of these two values.
	 */
	private static final int ID_RESTORE_FROM_LOCAL = 121;
	private static final int ID_RESTORE_FROM_CLOUD = 122;
	
	private TextView mCloudService;
	private TextView mScheduledBackup;
	private TextView mEncryptedBackup;
	private TextView mStoragePath;
	
	private View mBackupBtn;
	private ImageButton mBackupSettingsBtn;
	private View mRestoreBtn;
	private View mSendLogBtn;
	private Button mRequestBackupPermission;
	private Button mRequestRestorePermission;
	
	private SharedPreferences mPrefs;
	
	/**
	 * Carries the chosen file from onRestoreItemClick to the confirmation callbacks, and is
	 * cleared on negative or cancel.
	 */
	private FileMetadata mRestoreFileName;
	
	public static ToolsFragment newInstance() {
		return new ToolsFragment();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_tools, container, false);
		return v;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {		
		mStoragePath = (TextView) view.findViewById(R.id.storage_path);
		mCloudService = (TextView) view.findViewById(R.id.cloud_service);
		mScheduledBackup = (TextView) view.findViewById(R.id.scheduled_backup);
		mEncryptedBackup = (TextView) view.findViewById(R.id.encrypted_backup);
		mBackupBtn = view.findViewById(R.id.action_backup);
		mBackupSettingsBtn = (ImageButton) view.findViewById(R.id.action_backup_settings);
		mCloudService = (TextView) view.findViewById(R.id.cloud_service);
		mRestoreBtn = view.findViewById(R.id.action_restore);
		mSendLogBtn = view.findViewById(R.id.action_send_log);
		mRequestBackupPermission = (Button) view.findViewById(R.id.action_request_backup_permission);
		mRequestRestorePermission = (Button) view.findViewById(R.id.action_request_restore_permission);
		
		mBackupBtn.setOnClickListener(this);
		mBackupSettingsBtn.setOnClickListener(this);
		mRestoreBtn.setOnClickListener(this);
		mSendLogBtn.setOnClickListener(this);
		mRequestBackupPermission.setOnClickListener(this);
		mRequestRestorePermission.setOnClickListener(this);
		// Runtime permissions exist only from M, and older versions grant them at install.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!ApplUtility.isPermissionGranted(getActivity(), ApplUtility.PermissionInfo.WRITE_EXTERNAL_STORAGE)) {
				ApplUtility.requestPermission(getActivity(), ApplUtility.PermissionInfo.WRITE_EXTERNAL_STORAGE, 0, true);
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Loaded here, before enableViews and bindData, because both read preferences through
		// mPrefs.
		mPrefs = PrefsHelper.getSettings(getActivity());
		enableViews();
		bindData();
	}
	
	private void enableViews() {
		// Below M, permission is treated as granted.
		boolean hasAllPermissions = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? ApplUtility.isPermissionGranted(getActivity(), ApplUtility.PermissionInfo.WRITE_EXTERNAL_STORAGE) : true;
		// Without permission the backup and restore buttons are hidden and the request buttons
		// enabled. With permission, backup and restore still depend on the storage state.
		mBackupBtn.setEnabled(hasAllPermissions && SdCardHelper.isExternalStorageWritable());
		mBackupBtn.setVisibility(hasAllPermissions ? View.VISIBLE : View.GONE);
		mRestoreBtn.setEnabled(hasAllPermissions && SdCardHelper.isExternalStorageReadable());
		mRestoreBtn.setVisibility(hasAllPermissions ? View.VISIBLE : View.GONE);
		mRequestBackupPermission.setEnabled(!hasAllPermissions);
		mRequestRestorePermission.setEnabled(!hasAllPermissions);
		mCloudService.setEnabled(isCloudBackupEnabled());
		mScheduledBackup.setEnabled(isScheduledBackupEnabled());
		mEncryptedBackup.setEnabled(isEncryptionBackupEnabled());
	}
	
	private void bindData() {
		mStoragePath.setText(SqliteBackupRestoreManager.getAbsoluteStoragePath());
		// A hyphen stands in the UI for any setting that is turned off.
		mCloudService.setText(isCloudBackupEnabled() ? cloudServiceUi() : getString(R.string.hyphen));
		mScheduledBackup.setText(isScheduledBackupEnabled() ? scheduledBackup() : getString(R.string.hyphen));
		mEncryptedBackup.setText(isEncryptionBackupEnabled() ? getString(R.string.encrypted) : getString(R.string.hyphen));
	}
	
	@Override
	public void onClick(View view) {
		switch(view.getId()) {
			case R.id.action_backup:
				// Storage state is checked again on click because it can change after enableViews
				// ran. BackupRestoreThread is given a null file for backup and a file for restore.
				if (SdCardHelper.isExternalStorageWritable()) {
					new BackupRestoreThread(getActivity(), null).execute();
				}
				break;
			case R.id.action_backup_settings:
				startActivity(new Intent(getActivity(), ToolsSettingsActivity.class));
				break;
			// Both permission buttons open the app info screen, where the user grants the
			// permission by hand.
			case R.id.action_request_backup_permission:
			case R.id.action_request_restore_permission:
				SystemUtility.showAppInfo(getActivity());
				break;
			case R.id.action_restore:
				if (SdCardHelper.isExternalStorageReadable()) {
					retrieveBackupFileList();
				}
				break;
			case R.id.action_send_log:
				RemoteLogger.sendLog(getActivity());
				break;
		}
	}

	private void retrieveBackupFileList() {
		RestoreDialogFragment fragment = RestoreDialogFragment.newInstance();
		// The target lets the restore dialog call onRestoreItemClick on this fragment.
		fragment.setTargetFragment(this, 0);
		fragment.show(getFragmentManager(), TAG);
	}
	
	
	@Override
	public void dialogPositiveClick(int id, long[] arrayId) {
		switch (id) {
			case ID_RESTORE_FROM_LOCAL: {
				// A local restore resolves the file by its title inside the backup storage path.
				// mRestoreFileName must have been set by onRestoreItemClick.
				File file = new File(SqliteBackupRestoreManager.getAbsoluteStoragePath(), mRestoreFileName.getTitle());
				new BackupRestoreThread(getActivity(), file).execute();
				break;
			}
			case ID_RESTORE_FROM_CLOUD: {
				// The dialog cannot be cancelled, so it blocks the screen until the download
				// callback dismisses it.
				final ProgressDialog progressDialog = new ProgressDialog(getActivity());
				progressDialog.setTitle(R.string.msg_please_wait);
				progressDialog.setMessage(getActivity().getString(R.string.msg_receiving_data_from_cloud));
				progressDialog.setCancelable(false);
				progressDialog.show();
				CloudBackupManager.getFile(getActivity(), cloudService(), mRestoreFileName, new DownloadFileCallback() {
					
					@Override
					public void onDownloadComplete(File file) {
						// The restore is started from the downloaded file before the progress
						// dialog closes.
						new BackupRestoreThread(getActivity(), file).execute();
						progressDialog.dismiss();
					}
					
					@Override
					public void onError(Exception e) {
						progressDialog.dismiss();
						// Network and retry failures show a retry message, and any other failure
						// is rethrown as IllegalStateException.
						if (e instanceof NetworkIOException || e instanceof RetryException) {
							UIUtils.showDialog(getActivity(), R.string.network_problems, R.string.retry);
						} else {
							throw new IllegalStateException(e);
						}
					}
				});
				break;
			}
		}
		
	}

	@Override
	public void dialogNegativeClick(int id, long[] arrayId) {
		if (id == ID_RESTORE_FROM_LOCAL || id == ID_RESTORE_FROM_CLOUD) {
			mRestoreFileName = null;
		}
	}

	@Override
	public void dialogCancelled(int id, long[] arrayId) {
		if (id == ID_RESTORE_FROM_LOCAL || id == ID_RESTORE_FROM_CLOUD) {
			mRestoreFileName = null;
		}
	}
	
	public boolean isCloudBackupEnabled() {
		// A missing or blank service value counts as cloud backup being off.
		return StringUtils.isNotBlank(mPrefs.getString(getString(R.string.key_pref_backup_cloud_service), null));
	}
	
	public boolean isScheduledBackupEnabled() {
		// The default comes from a string resource, and Boolean.valueOf returns true only for
		// "true", ignoring case.
		return mPrefs.getBoolean(getString(R.string.key_pref_automatic_backup), Boolean.valueOf(getString(R.string.pref_automatic_backup_default)));
	}
	
	public boolean isEncryptionBackupEnabled() {
		return mPrefs.getBoolean(getString(R.string.key_pref_encryption), false);
	}
	
	private String cloudService() {
		return mPrefs.getString(getString(R.string.key_pref_backup_cloud_service), "");
	}
	
	private String cloudServiceUi() {
		String service = cloudService();
		List<String> cloudServicesValueList = Arrays.asList(getResources().getStringArray(R.array.backup_cloud_service_values));
		// The values and entries arrays are parallel, so the stored value's index picks its
		// display label. The stored value must appear in the values array.
		int index = cloudServicesValueList.indexOf(service);
		return getResources().getStringArray(R.array.backup_cloud_service_entries)[index];		
	}
	
	private CharSequence scheduledBackup() {
		// The time is formatted in the calendar's own time zone.
		Calendar backupTime = SqliteBackupRestoreManager.getBackupTimeFromPreference(getActivity(), mPrefs);
		return DateHelper.formatTimeOrEmpty(getActivity(), backupTime.getTimeInMillis(), backupTime.getTimeZone().getID(),
				DateHelper.getTimeFormatPattern(getActivity()));
	}

	@Override
	public void onRestoreItemClick(int type, FileMetadata fileMetadata) {
		mRestoreFileName = fileMetadata;
		// The message text depends on whether the file is local or in the cloud, and the type is
		// also the dialog id.
		ConfirmDialogFragment fragment = ConfirmDialogFragment.newInstance(
				type, null, null,
				type == ID_RESTORE_FROM_LOCAL ? String.format(getString(R.string.msg_restore), fileMetadata.getTitle()) :
					String.format(getString(R.string.msg_restore_from_cloud), fileMetadata.getTitle()),
				getString(R.string.action_restore), getString(R.string.action_cancel_operation));
		
		// The request code equals the type, matching the dialog id handled in the callbacks.
		fragment.setTargetFragment(this, type);
		fragment.show(getFragmentManager(), "TAG_CONFIRM_DIALOG");
	}

}
