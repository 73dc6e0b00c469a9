/*
 * Robolectric tests for backups. The Tools screen and the manager's performBackup write a gzip
 * JSON file into the backup folder and purge files beyond the kept count. The automatic backup
 * alarm runs the backup through StartupService, and a linked Dropbox queues a WorkManager upload.
 * Encryption set up in the backup settings yields an .enc file that performRestore reads back. The
 * package-visible static helpers read the backup folder, the database and the posted
 * notifications; each test starts with inline AsyncTasks and mounted external storage.
 */
package com.dg.android.soda.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerInitializer;

import com.dg.android.soda.R;
import com.dg.android.soda.service.StartupService;
import com.dg.android.soda.ui.ToolsActivity;
import com.dg.android.soda.ui.ToolsSettingsActivity;
import com.dg.cloud.backup.dropbox.DropboxApiFacade;
import com.dg.cloud.backup.dropbox.v2.DropboxClientFactory;
import com.dg.soda.data.accessor.manager.TaskManager;
import com.dg.soda.data.accessor.provider.FreshDatabase;
import com.dg.soda.data.accessor.provider.SodaDatabase;
import com.dg.soda.data.accessor.util.PrefsHelper;
import com.dg.soda.entity.task.Task;
import com.dropbox.core.v2.files.Metadata;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

/**
 * Backing up from the Tools screen, on schedule, encrypted and uploaded to the linked cloud:
 * the file written under the backup folder, the purge of old files, the storage-permission and password
 * guards.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupJobsTest {
	@Rule
	public final FreshDatabase freshDatabase = new FreshDatabase();

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void mountStorageAndRunTasksInline() {
		// Runs each AsyncTask's work on the calling thread, so a backup's background work runs
		// during the call that starts it.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void restoreExecutor() {
		// Puts the default executor back so the override does not carry into other tests.
		ShadowPausedAsyncTask.reset();
	}

	/**
	 * Android creates the providers of the manifest, WorkManager's initializer among them, before the app starts;
	 * Robolectric creates a provider only when it is first used, and keeps WorkManager's instance from the
	 * previous test: forget that one and create the initializer as the start would.
	 */
	static void startWorkManager() throws ReflectiveOperationException {
		// Clears the static default instance and the delegate so getInstance cannot return the
		// previous test's WorkManager.
		Field defaultInstance = WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
		defaultInstance.setAccessible(true);
		defaultInstance.set(null, null);
		WorkManagerImpl.setDelegate(null);
		Robolectric.setupContentProvider(WorkManagerInitializer.class, "com.dg.android.soda.workmanager-init");
	}

	static File backupDir() {
		return new File(SqliteBackupRestoreManager.getAbsoluteStoragePath());
	}

	static String[] backupFiles() {
		// list returns null when the folder is missing or unreadable, which becomes an empty
		// array; sorting by name puts names of the SODA_date_time form in time order.
		String[] names = backupDir().list(SqliteBackupRestoreManager.getFileFilter());
		if (names == null)
			return new String[0];
		Arrays.sort(names);
		return names;
	}

	static void saveTask(Context context, String title) {
		Task task = new Task();
		task.setTitle(title);
		TaskManager.save(context, "com.dg.soda", task, new Task(), false, false, null);
	}

	static boolean hasTask(Context context, String title) {
		try (Cursor cursor = SodaDatabase.getHelper(context).getReadableDatabase()
				.rawQuery("SELECT _id FROM task WHERE deleted = 0 AND title = ?", new String[] { title })) {
			return cursor.moveToFirst();
		}
	}

	static String readGzip(File file) throws IOException {
		try (InputStream in = new GZIPInputStream(new FileInputStream(file))) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	static Notification notificationTitled(Context context, int titleId) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Returns the first posted notification whose title is the given string, or null when none
		// has it.
		for (Notification notification : shadowOf(manager).getAllNotifications())
			if (context.getString(titleId).equals(notification.extras.getString(Notification.EXTRA_TITLE)))
				return notification;
		return null;
	}

	@Test
	public void backupFromToolsWritesTheFileAndPurgesTheOldest() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		saveTask(app, "Buy milk");
		// Keeps 2 files: with the two 2020 files present the new backup makes three, so the purge
		// removes the oldest, 20200101, and leaves 20200102 first in sorted order.
		PrefsHelper.getSettings(app).edit().putInt(app.getString(R.string.key_pref_backup_files_count), 2).commit();
		backupDir().mkdirs();
		assertTrue(new File(backupDir(), "SODA_20200101_000000-000.json.gz").createNewFile());
		assertTrue(new File(backupDir(), "SODA_20200102_000000-000.json.gz").createNewFile());

		ToolsActivity tools = Robolectric.buildActivity(ToolsActivity.class).setup().get();
		tools.findViewById(R.id.action_backup).performClick();
		ShadowLooper.idleMainLooper();

		String[] files = backupFiles();
		assertEquals(2, files.length);
		assertEquals("SODA_20200102_000000-000.json.gz", files[0]);
		// The new name holds 8, 6 and 3 digits, and it sorts after the 2020 file as long as the
		// current date is later.
		assertTrue(files[1], files[1].matches("SODA_\\d{8}_\\d{6}-\\d{3}\\.json\\.gz"));
		String json = readGzip(new File(backupDir(), files[1]));
		// The JSON carries the format version, the saved task and the name of the settings file.
		assertTrue(json.contains("\"version\": 11"));
		assertTrue(json.contains("Buy milk"));
		assertTrue(json.contains("soda_settings"));
	}

	@Test
	public void backupWithoutStoragePermissionNotifiesAndWritesNothing() throws Throwable {
		shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

		SqliteBackupRestoreManager.performBackup(app);

		assertEquals(0, backupFiles().length);
		Notification error = notificationTitled(app, R.string.msg_backup_failure);
		assertNotNull(error);
		// Tapping the failure notification opens the Tools screen.
		assertEquals(ToolsActivity.class.getName(),
				shadowOf(error.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void scheduledBackupAlarmWritesTheDailyFileAndSchedulesTheNext() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		saveTask(app, "Water plants");
		// Tools -> backup settings: turn on automatic backup
		ToolsActivity tools = Robolectric.buildActivity(ToolsActivity.class).setup().get();
		tools.findViewById(R.id.action_backup_settings).performClick();
		// The settings screen is built from the intent the Tools button started.
		Intent settingsIntent = shadowOf(tools).getNextStartedActivity();
		Robolectric.buildActivity(ToolsSettingsActivity.class, settingsIntent).setup();
		// The schedule time is committed before automatic backup is switched on, and the looper is
		// idled so the app's reaction to the change has run before the alarm is read.
		PrefsHelper.getSettings(app).edit().putString(app.getString(R.string.key_pref_schedule_time), "23:59").commit();
		PrefsHelper.getSettings(app).edit().putBoolean(app.getString(R.string.key_pref_automatic_backup), true).commit();
		ShadowLooper.idleMainLooper();

		AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// getNextScheduledAlarm removes the alarm from the shadow's list, so a non-null result at
		// the end means a further alarm was set.
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).getNextScheduledAlarm();
		assertNotNull(alarm);
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		assertEquals("com.dg.soda.intent.action.ACTION_AUTOMATIC_BACKUP", fired.getAction());

		// the alarm goes off: broadcast -> receiver -> StartupService
		app.sendBroadcast(fired);
		ShadowLooper.idleMainLooper();
		Intent service;
		// Skips services started for other reasons until it reaches the one carrying the backup
		// action.
		do
			service = shadowOf(app).getNextStartedService();
		while (!fired.getAction().equals(service.getAction()));
		assertEquals(StartupService.class.getName(), service.getComponent().getClassName());
		// handleIntent runs the service's work synchronously on this thread.
		Robolectric.buildIntentService(StartupService.class, service).create().handleIntent();

		// Checks for exactly one file, holding the task saved before the alarm fired.
		assertEquals(1, backupFiles().length);
		assertTrue(readGzip(new File(backupDir(), backupFiles()[0])).contains("Water plants"));
		assertNotNull(shadowOf(alarmManager).getNextScheduledAlarm());
	}

	@Test
	public void backupWithLinkedDropboxQueuesTheUploadThatStoresTheFile() throws Exception {
		// WorkManager has to exist before the backup enqueues its upload.
		startWorkManager();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Stores a token for the Dropbox facade and selects Dropbox, with backup only while
		// charging.
		DropboxApiFacade.storeToken(app, "token-" + UUID.randomUUID());
		PrefsHelper.getSettings(app).edit().putString(app.getString(R.string.key_pref_backup_cloud_service), "Dropbox")
				.putBoolean(app.getString(R.string.key_pref_backup_while_charging), true).commit();

		ToolsActivity tools = Robolectric.buildActivity(ToolsActivity.class).setup().get();
		tools.findViewById(R.id.action_backup).performClick();
		ShadowLooper.idleMainLooper();

		String name = backupFiles()[0];
		// The upload is queued as unique work named after the backup file.
		List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get();
		assertEquals(1, work.size());
		assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
		// by default only on Wi-Fi (an unmetered network), and only while charging as asked
		Constraints constraints = Executors.newSingleThreadExecutor().submit(() -> WorkManagerImpl.getInstance(app)
				.getWorkDatabase().workSpecDao().getWorkSpec(work.get(0).getId().toString()).constraints).get();
		assertEquals(NetworkType.UNMETERED, constraints.getRequiredNetworkType());
		assertTrue(constraints.requiresCharging());
		// the job scheduler starts the work once its constraints (a network) are met
		WorkManagerImpl.getInstance(app).startWork(work.get(0).getId().toString());
		WorkInfo.State state;
		// Polls every 20 ms for up to 10 seconds until the work is finished; a timeout leaves a
		// non-final state and the next assertion fails.
		for (long end = System.currentTimeMillis() + 10000; !(state = WorkManager.getInstance(app)
				.getWorkInfoById(work.get(0).getId()).get().getState()).isFinished() && System.currentTimeMillis() < end; Thread.sleep(20))
			ShadowLooper.idleMainLooper(); // the worker starts on the main thread
		assertEquals(WorkInfo.State.SUCCEEDED, state);

		List<String> cloudFiles = new ArrayList<>();
		// Lists the root folder of the account the stored token opens and expects the uploaded
		// file's name there.
		DropboxClientFactory.init(DropboxApiFacade.getToken(app));
		for (Metadata file : DropboxClientFactory.getClient().files().listFolder("").getEntries())
			cloudFiles.add(file.getName());
		assertTrue(cloudFiles.toString(), cloudFiles.contains(name));
	}

	/** Ticks encryption in the backup settings and continues past the disclaimer; returns the password dialog's view. */
	static View tickEncryptionAndContinue(ToolsSettingsActivity settings) {
		// Runs pending fragment transactions so the preference fragment can be found.
		settings.getFragmentManager().executePendingTransactions();
		PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
		((CheckBoxPreference) fragment.findPreference(settings.getString(R.string.key_pref_encryption))).setChecked(true);
		// Ticking encryption opens a disclaimer; its positive button continues, and the latest
		// dialog is then the password dialog.
		ShadowLooper.idleMainLooper();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	@Test
	public void encryptedBackupNeedsMatchingPasswordsAndTheAgreementAndRestoresWithThePassword() throws Throwable {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		saveTask(app, "Secret plan");
		ToolsSettingsActivity settings = Robolectric.buildActivity(ToolsSettingsActivity.class).setup().get();
		View dialog = tickEncryptionAndContinue(settings);
		EditText password = dialog.findViewById(R.id.password);
		EditText confirm = dialog.findViewById(R.id.confirm_password);
		View agreement = dialog.findViewById(R.id.agreement);
		Button done = dialog.findViewById(R.id.done_button);

		password.setText("s3cret");
		// The confirmation differs only in case, so done stays disabled even with the agreement
		// ticked.
		confirm.setText("s3creT");
		agreement.performClick();
		assertFalse(done.isEnabled());
		confirm.setText("s3cret");
		assertTrue(done.isEnabled());
		// Each click toggles the agreement: unticking disables done again, and the next click
		// ticks it before done is pressed.
		agreement.performClick();
		assertFalse(done.isEnabled());
		agreement.performClick();
		done.performClick();
		ShadowLooper.idleMainLooper();

		// The backup runs with the password just set and gets the encrypted .enc suffix.
		SqliteBackupRestoreManager.performBackup(app);
		File backup = new File(backupDir(), backupFiles()[0]);
		assertTrue(backup.getName(), backup.getName().endsWith(".json.gz.enc"));
		// A task saved after the backup is gone once the backup is restored, while the earlier one
		// remains, so the restore replaced the data.
		saveTask(app, "Later plan");
		SqliteBackupRestoreManager.performRestore(app, backup);
		assertTrue(hasTask(app, "Secret plan"));
		assertFalse(hasTask(app, "Later plan"));
	}
}
