/*
 * Runs a cloud backup as a WorkManager job. It reads the service name and the file path from its
 * input data and hands them to the matching facade's backup method. It returns success once that
 * call returns, and the Drive backup only starts its connection and upload before returning.
 * Success therefore does not mean that the file has reached the cloud.
 */
package com.dg.cloud.backup;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.dg.cloud.backup.drive.DriveApiFacade;
import com.dg.cloud.backup.dropbox.DropboxApiFacade;

/**
 * Worker for performing cloud backup
 */
public class CloudBackupWorker extends Worker {

    /**
     * Input data keys: the value stored under CLOUD_SERVICE_KEY must be an exact CloudServiceEnum
     * constant name, and the value under FILE_NAME_KEY is the local file path passed on to the
     * facade.
     */
    public static final String CLOUD_SERVICE_KEY = "cloudService";
    public static final String FILE_NAME_KEY = "fileName";

    public CloudBackupWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {

        Data data = getInputData();

        String cloudService = data.getString(CLOUD_SERVICE_KEY);
        String fileName = data.getString(FILE_NAME_KEY);

        // valueOf is case-sensitive: "Drive" works, while "drive" throws IllegalArgumentException
        // and a missing key gives null, which throws NullPointerException, so the job fails in
        // either case.
        CloudServiceEnum cse = CloudServiceEnum.valueOf(cloudService);
        switch (cse) {
            case Dropbox:
                DropboxApiFacade.backup(getApplicationContext(), fileName);
                break;
            case Drive:
                DriveApiFacade.backup(getApplicationContext(), fileName);
                break;
            default:
                throw new IllegalStateException();
        }

        return ListenableWorker.Result.success();
    }
}
