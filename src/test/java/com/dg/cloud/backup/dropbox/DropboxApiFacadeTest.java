package com.dg.cloud.backup.dropbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.dg.cloud.backup.DownloadFileCallback;
import com.dg.cloud.backup.FileMetadata;
import com.dg.cloud.backup.RetrieveFileListCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A backup handed to DropboxApiFacade is listed and downloads with the same bytes.
 */
@RunWith(RobolectricTestRunner.class)
public class DropboxApiFacadeTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void backupIsListedAndDownloadsWithTheSameBytes() throws Exception {
        DropboxApiFacade.storeToken(context, "token-" + UUID.randomUUID());
        byte[] content = new byte[5000];
        new Random(7).nextBytes(content);
        File backup = new File(context.getCacheDir(), "SODA_20300301_0930.json.gz");
        Files.write(backup.toPath(), content);

        DropboxApiFacade.backup(context, backup.getPath());

        FileMetadata stored = find(listFiles(), backup.getName());
        assertNotNull(stored);
        File downloaded = download(new File(context.getCacheDir(), "download").getPath(), stored);
        assertArrayEquals(content, Files.readAllBytes(downloaded.toPath()));
    }

    private List<FileMetadata> listFiles() throws InterruptedException {
        final AtomicReference<Object> result = new AtomicReference<>();
        DropboxApiFacade.retrieveFileList(context, new RetrieveFileListCallback() {
            @Override
            public void onDataLoaded(String[] fileNames) {
            }

            @Override
            public void onDataLoaded(List<FileMetadata> fileMetadata) {
                result.set(fileMetadata);
            }

            @Override
            public void onError(Exception e) {
                result.set(new AssertionError("listing failed", e));
            }
        });
        return await(result);
    }

    private File download(String folder, FileMetadata fileMetadata) throws InterruptedException {
        final AtomicReference<Object> result = new AtomicReference<>();
        DropboxApiFacade.getFile(context, folder, fileMetadata, new DownloadFileCallback() {
            @Override
            public void onDownloadComplete(File file) {
                result.set(file);
            }

            @Override
            public void onError(Exception e) {
                result.set(new AssertionError("download failed", e));
            }
        });
        return await(result);
    }

    private static FileMetadata find(List<FileMetadata> files, String title) {
        for (FileMetadata file : files) {
            if (file.getTitle().equals(title)) {
                return file;
            }
        }
        return null;
    }

    /** Runs the main looper until a callback has delivered a result. */
    @SuppressWarnings("unchecked")
    private static <T> T await(AtomicReference<Object> result) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (result.get() == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        if (result.get() instanceof AssertionError) {
            throw (AssertionError) result.get();
        }
        assertNotNull("no callback", result.get());
        return (T) result.get();
    }
}
