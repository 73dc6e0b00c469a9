/*
 * Runs the tools screen and its settings screen through Robolectric and checks what they show and
 * which activities and dialogs they start. Without storage permission the tools screen starts the
 * permission screen on its own, shows a dash for each backup setting and hides backup and restore.
 * With permission granted and preferences written first, it shows the chosen cloud service and
 * schedule and enables backup and restore. The encryption tests tick the settings checkbox and
 * answer the disclaimer, then either fill the password dialog or decline, and check the stored
 * preferences. The last test follows the send-log chooser to a cache-provider URI and reads the
 * log back through the content resolver.
 */
package com.dg.android.soda.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dg.android.soda.R;
import com.dg.android.soda.backup.SqliteBackupRestoreManager;
import com.dg.soda.data.accessor.provider.FreshDatabase;
import com.dg.soda.data.accessor.util.PrefsHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * The tools screen and its backup settings, sending the log.
 */
@RunWith(RobolectricTestRunner.class)
public class ToolsJobsTest {

    /**
     * Each test starts on a fresh database.
     */
    @Rule
    public final FreshDatabase freshDatabase = new FreshDatabase();

    /**
     * Typed as Application so shadowOf gives the application shadow whose grantPermissions the
     * second test uses.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void mainMenuOpensToolsWhichOffersOnlyPermissionWithoutStorageAccess() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The menu item must start ToolsActivity; the recorded intent is then used to build that
        // activity.
        shadowOf(main).clickMenuItem(R.id.action_tools);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ToolsActivity.class.getName(), intent.getComponent().getClassName());

        ToolsActivity tools = Robolectric.buildActivity(ToolsActivity.class, intent).setup().get();
        // the screen asks for the storage permission on its own
        assertEquals(PermissionsSettingsActivity.class.getName(),
                shadowOf(tools).getNextStartedActivity().getComponent().getClassName());
        // Without permission the screen still shows the backup storage path, while each backup
        // setting reads a dash and backup and restore are GONE.
        assertEquals(SqliteBackupRestoreManager.getAbsoluteStoragePath(), text(tools, R.id.storage_path));
        assertEquals("-", text(tools, R.id.cloud_service));
        assertEquals("-", text(tools, R.id.scheduled_backup));
        assertEquals("-", text(tools, R.id.encrypted_backup));
        assertEquals(View.GONE, tools.findViewById(R.id.action_backup).getVisibility());
        assertEquals(View.GONE, tools.findViewById(R.id.action_restore).getVisibility());

        // The permission button must open the system application-details page, with a package: URI
        // naming this app.
        tools.findViewById(R.id.action_request_backup_permission).performClick();
        Intent appInfo = shadowOf(tools).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appInfo.getAction());
        assertEquals("package:" + context.getPackageName(), appInfo.getDataString());
    }

    @Test
    public void withStorageAccessToolsShowsTheBackupSetupAndEncryptionIsTurnedOnWithAPassword() {
        // Write permission and a mounted external storage state are both set before the activity
        // is built, because the assertions right after setup depend on them.
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The preferences are committed before the screen is built; the schedule check only looks
        // for the minutes, 30, in the text shown.
        PrefsHelper.getSettings(context).edit()
                .putString(context.getString(R.string.key_pref_backup_cloud_service), "Dropbox")
                .putBoolean(context.getString(R.string.key_pref_automatic_backup), true)
                .putString(context.getString(R.string.key_pref_schedule_time), "07:30")
                .commit();
        ToolsActivity tools = Robolectric.buildActivity(ToolsActivity.class).setup().get();
        assertEquals(context.getString(R.string.cloud_dropbox), text(tools, R.id.cloud_service));
        assertTrue(text(tools, R.id.scheduled_backup).contains("30"));
        assertTrue(tools.findViewById(R.id.action_backup).isEnabled());
        assertTrue(tools.findViewById(R.id.action_restore).isEnabled());
        // With permission granted, the request-permission button stays on screen but is disabled.
        assertFalse(tools.findViewById(R.id.action_request_backup_permission).isEnabled());

        tools.findViewById(R.id.action_backup_settings).performClick();
        Intent intent = shadowOf(tools).getNextStartedActivity();
        assertEquals(ToolsSettingsActivity.class.getName(), intent.getComponent().getClassName());
        ToolsSettingsActivity settings = Robolectric.buildActivity(ToolsSettingsActivity.class, intent).setup().get();
        // The checkbox is taken from the preference fragment of the settings screen so that
        // ticking it runs the same listener a tap would.
        CheckBoxPreference encryption = encryption(settings);

        // turning encryption on shows the disclaimer, then asks for the password
        encryption.setChecked(true);
        // Idling the main looper lets the dialog show; the latest dialog is then the disclaimer,
        // whose message must contain the app name.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog disclaimer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(disclaimer).getMessage().toString().contains(context.getString(R.string.app_name)));
        disclaimer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The password dialog's fields are reached through its decor view, since they are not part
        // of the activity's layout.
        View password = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) password.findViewById(R.id.password)).setText("s3cret");
        ((EditText) password.findViewById(R.id.confirm_password)).setText("s3cret");
        password.findViewById(R.id.agreement).performClick();
        Button done = password.findViewById(R.id.done_button);
        // The assertion only checks that done is enabled once both matching passwords are typed
        // and the agreement box is ticked.
        assertTrue(done.isEnabled());
        done.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The stored password must exist and differ from the typed one, so it is not kept as
        // typed.
        String stored = PrefsHelper.getSettings(context).getString(context.getString(R.string.key_pref_encrypted_password), null);
        assertNotNull(stored);
        assertNotEquals("s3cret", stored);
        assertTrue(PrefsHelper.getSettings(context).getBoolean(context.getString(R.string.key_pref_encryption), false));

        // A new tools screen reads the encryption preference and shows the encrypted label.
        tools = Robolectric.buildActivity(ToolsActivity.class).setup().get();
        assertEquals(context.getString(R.string.encrypted), text(tools, R.id.encrypted_backup));
    }

    @Test
    public void encryptionDeclinedAtTheDisclaimerIsTurnedOffAgain() {
        // Built without storage permission; this test only needs the settings fragment.
        ToolsSettingsActivity settings = Robolectric.buildActivity(ToolsSettingsActivity.class).setup().get();
        CheckBoxPreference encryption = encryption(settings);
        encryption.setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The negative button must untick the box and leave the preference false; the default true
        // passed to getBoolean makes a missing key fail this check as well.
        assertFalse(encryption.isChecked());
        assertFalse(PrefsHelper.getSettings(context).getBoolean(context.getString(R.string.key_pref_encryption), true));
    }

    @Test
    public void sendLogSharesTheLogFileThroughTheCacheProvider() throws Exception {
        ToolsActivity tools = Robolectric.buildActivity(ToolsActivity.class).setup().get();
        // Clears the permission screen the tools screen may start on its own, so the next started
        // activity is the chooser.
        shadowOf(tools).clearNextStartedActivities();

        tools.findViewById(R.id.action_send_log).performClick();

        Intent chooser = shadowOf(tools).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent in its EXTRA_INTENT extra.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/zip", send.getType());
        assertEquals(context.getString(R.string.dev_email), send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Uri log = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The log is handed over as a content URI of the cache authority, so a receiving app reads
        // it through the provider rather than by path.
        assertEquals("content://com.dg.soda.cache/soda.log", log.toString());

        // the receiving app reads the log through the provider
        try (Cursor cursor = context.getContentResolver().query(log, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("soda.log", cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
        }
        // Polls up to 50 times, 100 ms apart, about five seconds in all, until the file yields a
        // first line.
        String firstLine = null;
        for (int i = 0; i < 50 && firstLine == null; i++) {
            // logcat writes the file after the click returns
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getContentResolver().openInputStream(log)))) {
                firstLine = reader.readLine();
            }
            if (firstLine == null) {
                Thread.sleep(100);
            }
        }
        assertNotNull(firstLine);
    }

    // ---------------------------------------------------------------------------------------------

    private static String text(ToolsActivity tools, int id) {
        // Reads a TextView's text by id; the cast fails if the view with that id is not a
        // TextView.
        return ((TextView) tools.findViewById(id)).getText().toString();
    }

    private CheckBoxPreference encryption(ToolsSettingsActivity settings) {
        // Runs pending fragment transactions first, because a fragment whose add is still pending
        // is not found by findFragmentById.
        settings.getFragmentManager().executePendingTransactions();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        // The checkbox is found by the same preference key the tests later read back from the
        // settings.
        return (CheckBoxPreference) fragment.findPreference(context.getString(R.string.key_pref_encryption));
    }
}
