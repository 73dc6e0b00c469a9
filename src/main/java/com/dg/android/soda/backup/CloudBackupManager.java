/*
 * Routes cloud-backup operations by a service name string, parsed with CloudServiceEnum.valueOf,
 * to the Dropbox or Drive facade; an unknown name makes valueOf throw IllegalArgumentException.
 * Authentication starts an activity for result from a fragment, with request code 5 for Dropbox
 * and 6 for Drive; the picker dialog's onActivityResult switches on these codes. Uploads are not
 * run here: backup enqueues a WorkManager job for CloudBackupWorker, keyed by the backup file's
 * name. Downloads are handed the fixed external folder returned by getAbsoluteStoragePath.
 */
package com.dg.android.soda.backup;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.dg.cloud.backup.CloudBackupWorker;
import com.dg.cloud.backup.CloudServiceEnum;
import com.dg.cloud.backup.DownloadFileCallback;
import com.dg.cloud.backup.FileMetadata;
import com.dg.cloud.backup.RetrieveFileListCallback;
import com.dg.cloud.backup.drive.DriveApiFacade;
import com.dg.cloud.backup.dropbox.DropboxApiFacade;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class CloudBackupManager {
	
	/**
	 * Clears both the Dropbox token and the Drive account name, so no service keeps credentials;
	 * cancelId below makes the same two calls.
	 */
	public static void cancelServiceId(Activity activity) {
		DropboxApiFacade.cancelToken(activity);
		DriveApiFacade.cancelAccountName(activity);
	}
	
	public static void cancelId(Activity activity) {
		DropboxApiFacade.cancelToken(activity);
		DriveApiFacade.cancelAccountName(activity);
	}

	/**
	 * Enum values without a case here start nothing; the result arrives in the fragment's
	 * onActivityResult with code 5 or 6.
	 */
	public static void authenticate(Fragment fragment, String cloudService) {
		CloudServiceEnum service = CloudServiceEnum.valueOf(cloudService);
		switch (service) {
		case Dropbox:
			fragment.startActivityForResult(new Intent(
					"com.dg.soda.intent.action.ACTION_BACKUP_DROPBOX_ACCESS_TOKEN"), 5);
			break;
		case Drive:
			fragment.startActivityForResult(new Intent(
					"com.dg.soda.intent.action.BACKUP_DRIVE_ACCOUNT_PICKER"), 6);
			break;
		}

	}
	
	/**
	 * Returns the same name that was passed in when the matching facade reports an id, otherwise
	 * an empty string. For example, "Drive" with an account set returns "Drive". Callers test the
	 * result for blankness.
	 */
	public static String checkAuthentication(Context context, String cloudService) {
		CloudServiceEnum service = CloudServiceEnum.valueOf(cloudService);
		switch (service) {
		case Dropbox:
			String id = DropboxApiFacade.checkAuthentication(context);
			if (id != null) {

				return cloudService;
			}
			break;
		case Drive:
			id = DriveApiFacade.checkAuthentication(context);
			if (id != null) {
				return cloudService;
			}
		}
		return "";
	}
	
	/**
	 * Only Dropbox is checked; every other service returns false.
	 */
	public static boolean hasToken(Context context, String cloudService) {
		CloudServiceEnum service = CloudServiceEnum.valueOf(cloudService);
		switch (service) {
		case Dropbox:
			return DropboxApiFacade.hasToken(context);
		}
		return false;
	}

	/**
	 * The job needs any connected network, tightened to an unmetered one when isWifiOnly is set,
	 * and needs charging when isPowerOnly is set. It waits at least one second before it can run.
	 */
	public static void backup(Context context, String cloudService, String backupFile, boolean isWifiOnly, boolean isPowerOnly) {
		CloudServiceEnum service = CloudServiceEnum.valueOf(cloudService);
		File file = new File(backupFile);
		
		// The worker reads the enum name under "cloudService" and the full path under "fileName".
		Data data = new Data.Builder().putString("cloudService", service.name()).putString("fileName", backupFile).build();
		 
		Constraints.Builder builder = new Constraints.Builder()
				.setRequiredNetworkType(NetworkType.CONNECTED)
				.setRequiresCharging(isPowerOnly);
		 
		 if(isWifiOnly) {
			 builder.setRequiredNetworkType(NetworkType.UNMETERED);
		 }
		 
		 OneTimeWorkRequest worker = new OneTimeWorkRequest.Builder(CloudBackupWorker.class)
					.setInputData(data)
				 	.setInitialDelay(1, TimeUnit.SECONDS)
	 				.setConstraints(builder.build())
	 				.build();
		 
		 // Unique work named after the file, with REPLACE, means a new request for the same file
		 // name cancels any unfinished job of that name. Two quick calls for /x/a.json therefore
		 // leave one job.
		 WorkManager.getInstance(context).enqueueUniqueWork(file.getName(),
		            ExistingWorkPolicy.REPLACE,
		            worker);
	}

	public static void retrieveFileList(Context context, String cloudService,
			RetrieveFileListCallback callback) {
		CloudServiceEnum service = CloudServiceEnum.valueOf(cloudService);
		switch (service) {
		case Dropbox:
			DropboxApiFacade.retrieveFileList(context, callback);
			break;
		case Drive:
			DriveApiFacade.retrieveFileList(context, callback);
			break;
		default:
			// Reached only for enum values that have no facade here.
			throw new IllegalStateException();
		}
	}

	public static void getFile(Context context, String cloudService,
			FileMetadata metadata, DownloadFileCallback callback) {
		CloudServiceEnum service = CloudServiceEnum.valueOf(cloudService);
		switch (service) {
		case Dropbox:
			DropboxApiFacade.getFile(context, getAbsoluteStoragePath(), metadata,
					callback);
			break;
		case Drive:
			DriveApiFacade.getFile(context, getAbsoluteStoragePath(), metadata,
					callback);
			break;
		default:
			throw new IllegalStateException();
		}
	}

	/**
	 * The result ends in a slash, so a file name can be appended directly.
	 */
	public static String getAbsoluteStoragePath() {
		return Environment.getExternalStorageDirectory().getPath()
				+ "/DGT/SODA/backup/";
	}

	public static String getAccountName(Context context, String cloudService) {
		CloudServiceEnum service = CloudServiceEnum.valueOf(cloudService);
		switch (service) {
		case Dropbox:
			return DropboxApiFacade.getAccountName(context);
		case Drive:
			return DriveApiFacade.getAccountName(context);
		default:
			throw new IllegalStateException();
		}
	}
	
}
