package com.dg.cloud.backup.drive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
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
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import local.drive.LocalDriveStore;

/**
 * A backup handed to DriveApiFacade is listed and downloads with the same bytes; each operation hears of
 * the connection it waits for once, and a backup's failed connection is notified.
 */
@RunWith(RobolectricTestRunner.class)
public class DriveApiFacadeTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void backupIsListedAndDownloadsWithTheSameBytes() throws Exception {
        // what DriveAuthenticateActivity stores after an account and a folder were picked
        DriveApiFacade.storeAuthentication(context, "backup.user@example.com");
        DriveApiFacade.storeBackupFolderId(context, "DriveId:Backups");
        byte[] content = new byte[5000];
        new Random(11).nextBytes(content);
        File backup = new File(context.getCacheDir(), "SODA_20300301_0930.json.gz");
        Files.write(backup.toPath(), content);

        DriveApiFacade.backup(context, backup.getPath());
        ShadowLooper.idleMainLooper();

        FileMetadata stored = awaitListed(backup.getName());
        File downloaded = download(new File(context.getCacheDir(), "download").getPath(), stored);
        assertArrayEquals(content, Files.readAllBytes(downloaded.toPath()));

        // another account linked: the next backup lands in that account's folder
        DriveApiFacade.storeAuthentication(context, "second.user@example.com");
        DriveApiFacade.storeBackupFolderId(context, "DriveId:Archive");
        DriveApiFacade.backup(context, backup.getPath());
        ShadowLooper.idleMainLooper();
        awaitListed(backup.getName());
        assertTrue(new File(LocalDriveStore.accountFolder(context, "second.user@example.com"), "Archive/" + backup.getName()).exists());
    }

    @Test
    public void operationsWaitingForAConnectionEachGetItsResultOnce() throws Exception {
        DriveApiFacade.storeAuthentication(context, "lister@example.com");
        DriveApiFacade.storeBackupFolderId(context, "DriveId:Lists");
        // two listings started before the client has connected
        AtomicInteger first = new AtomicInteger();
        AtomicInteger second = new AtomicInteger();
        DriveApiFacade.retrieveFileList(context, counting(first));
        DriveApiFacade.retrieveFileList(context, counting(second));
        awaitCount(second);
        assertEquals(1, first.get());

        // an account that can't sign in: each listing hears of its own failed connection alone
        DriveApiFacade.storeAuthentication(context, "");
        AtomicInteger third = new AtomicInteger();
        AtomicInteger fourth = new AtomicInteger();
        DriveApiFacade.retrieveFileList(context, counting(third));
        awaitCount(third);
        DriveApiFacade.retrieveFileList(context, counting(fourth));
        awaitCount(fourth);
        assertEquals(1, third.get());
    }

    @Test
    public void failedConnectionDuringABackupIsNotified() {
        DriveApiFacade.storeAuthentication(context, "");
        DriveApiFacade.storeBackupFolderId(context, "DriveId:Backups");
        DriveApiFacade.backup(context, new File(context.getCacheDir(), "SODA_20300301_0930.json.gz").getPath());
        ShadowLooper.idleMainLooper();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notificationManager).getNotification(99));
    }

    /** Counts the results a listing gets, failed or not. */
    private static RetrieveFileListCallback counting(final AtomicInteger results) {
        return new RetrieveFileListCallback() {
            @Override
            public void onDataLoaded(String[] fileNames) {
                results.incrementAndGet();
            }

            @Override
            public void onDataLoaded(List<FileMetadata> fileMetadata) {
                results.incrementAndGet();
            }

            @Override
            public void onError(Exception e) {
                results.incrementAndGet();
            }
        };
    }

    /** Runs the main looper until the operation has had one result, then checks that it had no more. */
    private static void awaitCount(AtomicInteger results) throws InterruptedException {
        idleUntil(() -> results.get() > 0);
        assertEquals(1, results.get());
    }

    /** The upload runs in the background: lists until it shows up. */
    private FileMetadata awaitListed(String name) throws InterruptedException {
        FileMetadata stored = null;
        long end = System.currentTimeMillis() + 10000;
        while (stored == null && System.currentTimeMillis() < end) {
            stored = find(listFiles(), name);
        }
        assertNotNull(stored);
        return stored;
    }

    /** The listed files, or null when listing failed (the folder does not exist before the first upload). */
    @SuppressWarnings("unchecked")
    private List<FileMetadata> listFiles() throws InterruptedException {
        final AtomicReference<Object> result = new AtomicReference<>();
        DriveApiFacade.retrieveFileList(context, new RetrieveFileListCallback() {
            @Override
            public void onDataLoaded(String[] fileNames) {
            }

            @Override
            public void onDataLoaded(List<FileMetadata> fileMetadata) {
                result.set(fileMetadata);
            }

            @Override
            public void onError(Exception e) {
                result.set(Boolean.FALSE);
            }
        });
        Object list = await(result);
        return list instanceof List ? (List<FileMetadata>) list : null;
    }

    private File download(String folder, FileMetadata fileMetadata) throws InterruptedException {
        final AtomicReference<Object> result = new AtomicReference<>();
        DriveApiFacade.getFile(context, folder, fileMetadata, new DownloadFileCallback() {
            @Override
            public void onDownloadComplete(File file) {
                result.set(file);
            }

            @Override
            public void onError(Exception e) {
                result.set(new AssertionError("download failed", e));
            }
        });
        Object file = await(result);
        if (file instanceof AssertionError) {
            throw (AssertionError) file;
        }
        return (File) file;
    }

    private static FileMetadata find(List<FileMetadata> files, String title) {
        if (files != null) {
            for (FileMetadata file : files) {
                if (file.getTitle().equals(title)) {
                    return file;
                }
            }
        }
        return null;
    }

    /** Runs the main looper until a callback has delivered a result. */
    private static Object await(AtomicReference<Object> result) throws InterruptedException {
        idleUntil(() -> result.get() != null);
        assertNotNull("no callback", result.get());
        return result.get();
    }

    /** Runs the main looper until done, for at most ten seconds. */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }
}
