package com.dg.cloud.backup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.dg.cloud.backup.dropbox.DropboxApiFacade;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

/**
 * CloudBackupWorker given cloudService and fileName uploads that file.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudBackupWorkerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void workerUploadsTheNamedFileToTheNamedService() throws Exception {
        DropboxApiFacade.storeToken(context, "token-" + UUID.randomUUID());
        byte[] content = new byte[3000];
        new Random(3).nextBytes(content);
        File backup = new File(context.getCacheDir(), "SODA_20300302_0800.json.gz");
        Files.write(backup.toPath(), content);

        Data input = new Data.Builder()
                .putString(CloudBackupWorker.CLOUD_SERVICE_KEY, CloudServiceEnum.Dropbox.name())
                .putString(CloudBackupWorker.FILE_NAME_KEY, backup.getPath())
                .build();
        Executor direct = new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        };
        WorkerParameters parameters = new WorkerParameters(UUID.randomUUID(), input, Collections.<String>emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, direct, null, null, null, null);

        ListenableWorker.Result result = new CloudBackupWorker(context, parameters).doWork();

        assertEquals(ListenableWorker.Result.success(), result);
        FileMetadata stored = null;
        for (FileMetadata file : listDropboxFiles()) {
            if (file.getTitle().equals(backup.getName())) {
                stored = file;
            }
        }
        assertNotNull(stored);
        final AtomicReference<Object> downloaded = new AtomicReference<>();
        DropboxApiFacade.getFile(context, new File(context.getCacheDir(), "download").getPath(), stored,
                new DownloadFileCallback() {
                    @Override
                    public void onDownloadComplete(File file) {
                        downloaded.set(file);
                    }

                    @Override
                    public void onError(Exception e) {
                        downloaded.set(e);
                    }
                });
        await(downloaded);
        assertArrayEquals(content, Files.readAllBytes(((File) downloaded.get()).toPath()));
    }

    @SuppressWarnings("unchecked")
    private List<FileMetadata> listDropboxFiles() throws InterruptedException {
        final AtomicReference<Object> files = new AtomicReference<>();
        DropboxApiFacade.retrieveFileList(context, new RetrieveFileListCallback() {
            @Override
            public void onDataLoaded(String[] fileNames) {
            }

            @Override
            public void onDataLoaded(List<FileMetadata> fileMetadata) {
                files.set(fileMetadata);
            }

            @Override
            public void onError(Exception e) {
                files.set(e);
            }
        });
        await(files);
        return (List<FileMetadata>) files.get();
    }

    /** Runs the main looper until a callback has delivered a result; fails on an exception. */
    private static void await(AtomicReference<Object> result) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (result.get() == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        if (result.get() instanceof Exception) {
            throw new AssertionError((Exception) result.get());
        }
        assertNotNull("no callback", result.get());
    }
}
