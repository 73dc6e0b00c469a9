/*
 * Tests drive the backup settings screen through picking a cloud service, build the activity that
 * the pick started, act in it, and hand its result back to the settings activity. They then check
 * the stored service name, the tokens and the preference summary. Each linking step keeps one
 * order: pick, pause and stop settings, build the child from a copy of the request intent, act,
 * press back, deliver the result with receiveResult, then restart and resume settings and idle the
 * main looper. AsyncTasks run inline in every test, and the static Dropbox sign-in reply is
 * cleared after each test.
 */
package com.dg.android.soda.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dg.android.soda.R;
import com.dg.android.soda.backup.drive.DriveAuthenticateActivity;
import com.dg.android.soda.backup.dropbox.UserActivity;
import com.dg.android.soda.ui.ToolsSettingsActivity;
import com.dg.cloud.backup.drive.DriveApiFacade;
import com.dg.cloud.backup.dropbox.DropboxApiFacade;
import com.dg.soda.data.accessor.provider.FreshDatabase;
import com.dg.soda.data.accessor.util.PrefsHelper;
import com.dropbox.core.android.AuthActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.UUID;

import local.drive.FolderPickerActivity;

/**
 * Linking a cloud service from the backup settings: Dropbox through its sign-in, Drive through an account and a
 * backup folder; leaving the Drive screen without both keeps the old choice.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudLinkJobsTest {
	@Rule
	public final FreshDatabase freshDatabase = new FreshDatabase();

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void runTasksInline() {
		// Background work of AsyncTasks runs at once on the calling thread, so idling the main
		// looper afterwards is enough for their results to reach the screen.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void forgetSignIn() {
		// Puts back the default AsyncTask executor that runTasksInline changed.
		ShadowPausedAsyncTask.reset();
		// The sign-in reply is static; clearing it keeps one test's token from being read by the
		// next test's sign-in.
		AuthActivity.result = null;
	}

	private String cloudService() {
		// Null when no cloud service has been stored yet.
		return PrefsHelper.getSettings(app).getString(app.getString(R.string.key_pref_backup_cloud_service), null);
	}

	private static Preference cloudServicePreference(ToolsSettingsActivity settings) {
		// Commits the pending fragment transaction so the PreferenceFragment is attached to
		// android.R.id.content before it is looked up.
		settings.getFragmentManager().executePendingTransactions();
		PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
		return fragment.findPreference(settings.getString(R.string.key_pref_backup_cloud_service));
	}

	/** Backup settings -> cloud service -> picks the entry; returns the request the picker started. */
	private static ShadowActivity.IntentForResult pickCloudService(ToolsSettingsActivity settings, int position) {
		Preference preference = cloudServicePreference(settings);
		// Calls the preference's click listener directly, then idles the looper so the picker
		// dialog fragment is shown and can be found by its tag.
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
		ShadowLooper.idleMainLooper();
		DialogFragment picker = (DialogFragment) settings.getFragmentManager().findFragmentByTag(CloudServiceNamePickerDialogFragment.TAG);
		ListView list = picker.getDialog().findViewById(android.R.id.list);
		// Position 1 is the Dropbox entry and 2 the Drive entry, as the two tests use them.
		list.performItemClick(list.getChildAt(position), position, position);
		ShadowLooper.idleMainLooper();
		// The returned request carries the intent that later matches the result back through
		// receiveResult.
		return shadowOf(settings).getNextStartedActivityForResult();
	}

	/** The activity the implicit intent resolves to, as the system would pick it from the manifest. */
	private String resolve(Intent intent) {
		ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
		// The action is the failure message, so an unresolved intent names the action that had no
		// activity.
		assertNotNull(intent.getAction(), info);
		return info.activityInfo.name;
	}

	@Test
	public void dropboxIsLinkedThroughItsSignIn() {
		ActivityController<ToolsSettingsActivity> settingsController = Robolectric.buildActivity(ToolsSettingsActivity.class).setup();
		ToolsSettingsActivity settings = settingsController.get();
		ShadowActivity.IntentForResult request = pickCloudService(settings, 1);
		assertEquals(UserActivity.class.getName(), resolve(request.intent));
		// Settings goes to the background while the sign-in activity runs; restart().resume()
		// later brings it back to read the result.
		settingsController.pause().stop();

		// The child gets a copy of the request intent, so extras it changes do not touch the
		// intent kept in request.
		ActivityController<UserActivity> controller = Robolectric.buildActivity(UserActivity.class, new Intent(request.intent)).setup();
		UserActivity user = controller.get();
		user.findViewById(R.id.login_button).performClick();
		Intent signIn = shadowOf(user).getNextStartedActivity();
		assertEquals(AuthActivity.class.getName(), signIn.getComponent().getClassName());
		String token = "token-" + UUID.randomUUID();
		// The reply is set before UserActivity resumes; pausing and resuming it makes it read the
		// reply, and idling lets the account name lookup finish.
		signIn(token);
		controller.pause().resume();
		ShadowLooper.idleMainLooper();
		String accountName = DropboxApiFacade.getAccountName(app);
		assertNotNull(accountName);
		assertEquals(accountName, ((TextView) user.findViewById(R.id.name_text)).getText().toString());

		user.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(user).getResultCode());
		// Passes the original request intent so the result matches the settings screen's request,
		// together with the result intent UserActivity set on back.
		shadowOf(settings).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(user).getResultIntent());
		settingsController.restart().resume();
		ShadowLooper.idleMainLooper();

		assertEquals("Dropbox", cloudService());
		// The stored token is the value signIn put into the secret extra, not the value of the
		// access token extra.
		assertEquals(token, DropboxApiFacade.getToken(app));
		assertEquals(accountName, cloudServicePreference(settings).getSummary().toString());

		// a new sign-in is the one kept; after Unlink the app stays unlinked until the next one
		controller = Robolectric.buildActivity(UserActivity.class).setup();
		signIn("token-2");
		controller.pause().resume();
		assertEquals("token-2", DropboxApiFacade.getToken(app));
		controller.get().findViewById(R.id.unlink_button).performClick();
		controller.pause().resume();
		// Unlink removes the token and shows the login button again.
		assertNull(DropboxApiFacade.getToken(app));
		assertEquals(View.VISIBLE, controller.get().findViewById(R.id.login_button).getVisibility());
	}

	/** The sign-in page answers with the account's token. */
	private static void signIn(String token) {
		// The access token extra holds only the oauth2: marker; the token itself goes in the
		// secret extra, with a fixed uid.
		AuthActivity.result = new Intent()
				.putExtra(AuthActivity.EXTRA_ACCESS_TOKEN, "oauth2:")
				.putExtra(AuthActivity.EXTRA_ACCESS_SECRET, token)
				.putExtra(AuthActivity.EXTRA_UID, "12345");
	}

	@Test
	public void driveIsLinkedWithAnAccountAndABackupFolderAndLeavingWithoutKeepsTheOldChoice() {
		// Dropbox starts out linked, so the test can show that leaving Drive keeps it and that
		// linking Drive removes its token.
		DropboxApiFacade.storeToken(app, "token-" + UUID.randomUUID());
		PrefsHelper.getSettings(app).edit().putString(app.getString(R.string.key_pref_backup_cloud_service), "Dropbox").commit();
		ActivityController<ToolsSettingsActivity> controller = Robolectric.buildActivity(ToolsSettingsActivity.class).setup();
		ToolsSettingsActivity settings = controller.get();
		ShadowActivity.IntentForResult request = pickCloudService(settings, 2);
		assertEquals(DriveAuthenticateActivity.class.getName(), resolve(request.intent));

		// leaving at once: no result, Dropbox stays linked
		controller.pause().stop();
		DriveAuthenticateActivity drive = Robolectric.buildActivity(DriveAuthenticateActivity.class, new Intent(request.intent)).setup().get();
		drive.onBackPressed();
		// Whatever result code the Drive screen set on a bare back press is forwarded as is; the
		// asserts show that Dropbox stays chosen.
		shadowOf(settings).receiveResult(request.intent, shadowOf(drive).getResultCode(), shadowOf(drive).getResultIntent());
		controller.restart().resume();
		ShadowLooper.idleMainLooper();
		assertEquals("Dropbox", cloudService());
		assertNotNull(DropboxApiFacade.getToken(app));

		request = pickCloudService(settings, 2);
		controller.pause().stop();
		drive = Robolectric.buildActivity(DriveAuthenticateActivity.class, new Intent(request.intent)).setup().get();
		drive.findViewById(R.id.change_account).performClick();
		// The account comes back through the account picker's result with the account name extra;
		// idling lets the screen enable the folder button.
		Intent accountPicker = shadowOf(drive).getNextStartedActivityForResult().intent;
		shadowOf(drive).receiveResult(accountPicker, Activity.RESULT_OK,
				new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "me@example.com"));
		ShadowLooper.idleMainLooper();
		assertTrue(drive.findViewById(R.id.pick_folder).isEnabled());

		drive.findViewById(R.id.pick_folder).performClick();
		Intent folderPicker = shadowOf(drive).getNextStartedActivityForResult().intent;
		FolderPickerActivity picker = Robolectric.buildActivity(FolderPickerActivity.class, new Intent(folderPicker)).setup().get();
		// The folder list is reached by layout position: the second child of the first child under
		// the picker's content view.
		ListView folders = (ListView) ((ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
		folders.performItemClick(folders.getChildAt(0), 0, 0);
		// The picker's own result, set by the item click, is forwarded to the Drive screen as the
		// folder pick result.
		shadowOf(drive).receiveResult(folderPicker, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		ShadowLooper.idleMainLooper();

		drive.onBackPressed();
		// With both an account and a folder chosen, back now returns RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(drive).getResultCode());
		shadowOf(settings).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(drive).getResultIntent());
		controller.restart().resume();
		ShadowLooper.idleMainLooper();

		assertEquals("Drive", cloudService());
		assertEquals("me@example.com", DriveApiFacade.getAccountName(app));
		assertNotNull(DriveApiFacade.getFolderId(app));
		// Linking Drive clears the Dropbox token set at the start.
		assertEquals(null, DropboxApiFacade.getToken(app));
		assertEquals("me@example.com", cloudServicePreference(settings).getSummary().toString());
	}
}
