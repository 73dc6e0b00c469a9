/*
 * Tests restore a backup through the Tools screen's restore dialog, either from its local tab or
 * from the linked Dropbox on its cloud tab. They then check the tasks, the settings file on disk
 * and the notifications. Each test first makes a backup holding one task and one setting, then
 * changes both. A successful restore therefore shows as the old task and setting returning, and a
 * failed one as the changed values staying. Storage is mounted, storage permissions are granted
 * and AsyncTasks run inline before every test, and the default executor is put back after it.
 */
package com.dg.android.soda.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;

import com.dg.android.soda.R;
import com.dg.android.soda.provider.UiNotifyChangeProvider;
import com.dg.android.soda.ui.ToolsActivity;
import com.dg.cloud.backup.dropbox.DropboxApiFacade;
import com.dg.cloud.backup.dropbox.v2.DropboxClientFactory;
import com.dg.soda.android.commons.AppDataHelper;
import com.dg.soda.android.commons.Crypto;
import com.dg.soda.data.accessor.provider.FreshDatabase;
import com.dg.soda.data.accessor.util.PrefsHelper;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.v2.DbxClientV2;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.UUID;

/**
 * Restoring from the Tools screen: a local file or one downloaded from the linked cloud replaces the
 * database and the settings; a bad or undecryptable file, or a network failure, leaves the data as it was.
 */
@RunWith(RobolectricTestRunner.class)
public class RestoreJobsTest {
	@Rule
	public final FreshDatabase freshDatabase = new FreshDatabase();

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void mountStorageAndRunTasksInline() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Read and write permissions let the backup directory be listed and written.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	@After
	public void restoreExecutor() {
		ShadowPausedAsyncTask.reset();
	}

	private String settingsFile() throws IOException {
		// Reads the stored settings file itself, as UTF-8 text, so the check sees what a restore
		// wrote to disk.
		return new String(Files.readAllBytes(AppDataHelper.getSharedPreferencesFile(app, "soda_settings").toPath()), "UTF-8");
	}

	private void linkDropbox(String token) {
		// A linked Dropbox needs both a stored token and Dropbox as the chosen cloud service.
		DropboxApiFacade.storeToken(app, token);
		PrefsHelper.getSettings(app).edit().putString(app.getString(R.string.key_pref_backup_cloud_service), "Dropbox").commit();
	}

	/** A backup holding the task "Before" and the setting "06:30", then the task "After" and the setting "22:15". */
	private File backupThenChange() throws Throwable {
		BackupJobsTest.saveTask(app, "Before");
		PrefsHelper.getSettings(app).edit().putString(app.getString(R.string.key_pref_schedule_time), "06:30").commit();
		// The backup is taken between the two changes, so it holds only the first task and 06:30.
		SqliteBackupRestoreManager.performBackup(app);
		BackupJobsTest.saveTask(app, "After");
		PrefsHelper.getSettings(app).edit().putString(app.getString(R.string.key_pref_schedule_time), "22:15").commit();
		// Takes the first name that backupFiles lists in the backup directory.
		return new File(BackupJobsTest.backupDir(), BackupJobsTest.backupFiles()[0]);
	}

	private static <T extends View> T find(View root, Class<T> type) {
		// Depth-first: returns the root if it has the type, else the first match found among the
		// children in order, else null; a View that is not a ViewGroup ends the search there.
		if (type.isInstance(root))
			return type.cast(root);
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
			if (find(((ViewGroup) root).getChildAt(i), type) != null)
				return find(((ViewGroup) root).getChildAt(i), type);
		return null;
	}

	private interface Step {
		/**
		 * Lets a caller run code that throws checked exceptions between finding the row and
		 * clicking it.
		 */
		void run() throws Exception;
	}

	/** Tools -> Restore, picks the tab, (runs beforePick,) clicks the row with the file name and confirms. */
	private void restoreFromTools(String tab, String fileName, Step beforePick) throws Exception {
		ToolsActivity tools = Robolectric.buildActivity(ToolsActivity.class).setup().get();
		tools.findViewById(R.id.action_restore).performClick();
		ShadowLooper.idleMainLooper();
		// The restore dialog is the DialogFragment tagged ToolsFragment; its TabHost is found by
		// type inside the dialog window.
		Dialog dialog = ((DialogFragment) tools.getFragmentManager().findFragmentByTag("ToolsFragment")).getDialog();
		TabHost tabHost = find(dialog.getWindow().getDecorView(), TabHost.class);
		tabHost.setCurrentTabByTag(tab);
		ShadowLooper.idleMainLooper();
		ListView list = find(tabHost.getCurrentView(), ListView.class);
		int position = -1;
		// Rows match by their item's toString, and if several match, the last one wins; position
		// stays -1 when none does, which fails the assert.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (fileName.equals(list.getAdapter().getItem(i).toString()))
				position = i;
		assertTrue(fileName + " listed", position >= 0);
		if (beforePick != null)
			beforePick.run();
		// The list itself is passed as the clicked view; position and id identify the row.
		list.performItemClick(list, position, position);
		ShadowLooper.idleMainLooper();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void restoreFromLocalFileReplacesDataAndSettings() throws Throwable {
		File backup = backupThenChange();

		restoreFromTools("local", backup.getName(), null);

		assertTrue(BackupJobsTest.hasTask(app, "Before"));
		assertFalse(BackupJobsTest.hasTask(app, "After"));
		// the settings file is replaced; the app reads it when the main screen starts again
		assertTrue(settingsFile().contains("06:30"));
		// The restart-main-activity uri must have been notified at least once.
		assertTrue(shadowOf(app.getContentResolver()).getNotifiedUris().stream()
				.anyMatch(notified -> UiNotifyChangeProvider.getRestartMainActivityUri().equals(notified.uri)));
	}

	@Test
	public void badOrUndecryptableFileNotifiesAndLeavesDataUnchanged() throws Throwable {
		File backup = backupThenChange();
		// Named in the backup file pattern so the restore tab lists it, but holding plain text.
		File bad = new File(BackupJobsTest.backupDir(), "SODA_20200101_000000-000.json.gz");
		Files.write(bad.toPath(), "not a backup".getBytes("UTF-8"));
		File undecryptable = new File(BackupJobsTest.backupDir(), backup.getName() + ".enc");
		// The good backup, renamed with .enc and paired with a stored password of wrong, is the
		// file that cannot be decrypted.
		assertTrue(backup.renameTo(undecryptable));
		PrefsHelper.getSettings(app).edit()
				.putString(app.getString(R.string.key_pref_encrypted_password), Crypto.encryptPwd("wrong")).commit();

		// Each file is tried in turn; notifications are cancelled at the end of each round so the
		// next round's failure notice is its own.
		for (File file : new File[] { bad, undecryptable }) {
			restoreFromTools("local", file.getName(), null);

			assertNotNull(BackupJobsTest.notificationTitled(app, R.string.msg_restore_failed));
			assertTrue(BackupJobsTest.hasTask(app, "Before"));
			assertTrue(BackupJobsTest.hasTask(app, "After"));
			// The settings file keeps the changed value, 22:15.
			assertTrue(settingsFile().contains("22:15"));
			((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		}
	}

	@Test
	public void restoreFromDropboxDownloadsTheFileAndRestoresIt() throws Throwable {
		File backup = backupThenChange();
		// Dropbox is linked and holds the backup (uploaded as a backup is); the local copy is gone
		linkDropbox("token-" + UUID.randomUUID());
		DropboxApiFacade.backup(app, backup.getPath());
		// With the local copy deleted the restore has to download it; backup.exists() afterwards
		// shows the download landed under the same name.
		assertTrue(backup.delete());

		restoreFromTools("cloud", backup.getName(), null);

		assertTrue(backup.exists());
		assertTrue(BackupJobsTest.hasTask(app, "Before"));
		assertFalse(BackupJobsTest.hasTask(app, "After"));
	}

	@Test
	public void networkFailureWhileDownloadingOffersRetry() throws Throwable {
		String token = "token-" + UUID.randomUUID();
		File backup = backupThenChange();
		linkDropbox(token);
		DropboxApiFacade.backup(app, backup.getPath());
		assertTrue(backup.delete());
		// A client whose every GET, POST and PUT fails with IOException.
		final DbxClientV2 offline = new DbxClientV2(DbxRequestConfig.newBuilder("com.dg.soda").withHttpRequestor(new HttpRequestor() {
			@Override public Response doGet(String url, Iterable<Header> headers) throws IOException { throw new IOException("Network is unreachable"); }
			@Override public Uploader startPost(String url, Iterable<Header> headers) throws IOException { throw new IOException("Network is unreachable"); }
			@Override public Uploader startPut(String url, Iterable<Header> headers) throws IOException { throw new IOException("Network is unreachable"); }
		}).build(), token);
		// The Dropbox client is held in a static field; it is swapped by reflection, and the saved
		// one is put back in finally so later tests get the working client.
		final Field client = DropboxClientFactory.class.getDeclaredField("sDbxClient");
		client.setAccessible(true);
		Object online = client.get(null);
		// The offline client is swapped in through beforePick, after the file list was loaded with
		// the working client, so only the download fails.
		try {
			// the network goes down after the list was shown
			restoreFromTools("cloud", backup.getName(), () -> client.set(null, offline));
		} finally {
			client.set(null, online);
		}

		// The latest dialog is now the retry offer, titled with network_problems; the task After
		// still being present shows nothing was restored.
		AlertDialog retry = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(app.getString(R.string.network_problems), shadowOf(retry).getTitle().toString());
		assertTrue(BackupJobsTest.hasTask(app, "After"));
	}
}
