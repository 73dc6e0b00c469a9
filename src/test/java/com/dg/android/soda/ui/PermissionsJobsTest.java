/*
 * Checks the permissions settings screen, which the tools screen forwards to. A denied
 * permission's row either sends the user to the system app-info page or, when the system says a
 * rationale is due, shows a rationale dialog and then requests the permission. A granted
 * permission's row is shown as allowed and is disabled. Rows are found in the preference fragment
 * that sits in android.R.id.content. Clicks go through its list, so the screen's own click
 * handling runs.
 */
package com.dg.android.soda.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dg.android.soda.R;
import com.dg.soda.data.accessor.provider.FreshDatabase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Granting the app's permissions from the permissions screen that the tools screen opens.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionsJobsTest {

    /**
     * Fresh database per test, as in the other screen tests.
     */
    @Rule
    public final FreshDatabase freshDatabase = new FreshDatabase();

    /**
     * Used to read the expected strings and the package name, and to grant permissions through its
     * shadow.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void firstAskSendsTheUserToTheAppInfoScreenAndThePolicyOpensInABrowser() {
        ToolsActivity tools = Robolectric.buildActivity(ToolsActivity.class).setup().get();
        // Setting up the tools screen starts the permissions screen by itself, without any click.
        Intent intent = shadowOf(tools).getNextStartedActivity();
        assertEquals(PermissionsSettingsActivity.class.getName(), intent.getComponent().getClassName());
        PermissionsSettingsActivity permissions = Robolectric.buildActivity(PermissionsSettingsActivity.class, intent).setup().get();
        Preference storage = preference(permissions, R.string.key_pref_permission_storage);
        // No permission is granted at first, so the storage row is enabled and its summary begins
        // with the deny text.
        assertTrue(storage.isEnabled());
        assertTrue(storage.getSummary().toString().startsWith(context.getString(R.string.pref_deny_summary)));

        click(permissions, storage);
        // With no rationale flagged, the click opens the app details settings for this package
        // instead of asking.
        Intent appInfo = shadowOf(permissions).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appInfo.getAction());
        assertEquals("package:" + context.getPackageName(), appInfo.getDataString());

        click(permissions, preference(permissions, R.string.key_pref_privacy_policy));
        Intent browser = shadowOf(permissions).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The policy opens as a web link through ACTION_VIEW.
        assertTrue(browser.getDataString().startsWith("http"));
    }

    @Test
    public void afterADenialTheRowAsksTheSystemAndAGrantedPermissionIsShownAllowed() {
        ActivityController<PermissionsSettingsActivity> controller = Robolectric.buildActivity(PermissionsSettingsActivity.class).setup();
        PermissionsSettingsActivity permissions = controller.get();
        // Flags the location permission as one the system wants a rationale for, which sends the
        // row down the dialog path.
        shadowOf(permissions.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);

        click(permissions, preference(permissions, R.string.key_pref_permission_location));
        // The dialog's message is the location row's summary text.
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.pref_permission_location_summary), shadowOf(rationale).getMessage().toString());
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the request that follows the positive click be made.
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
                shadowOf(permissions).getLastRequestedPermission().requestedPermissions);

        // the system grants it; back on the screen the row shows it allowed and needs no more clicks
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Pausing and resuming makes the screen read the permission state again, as returning from
        // the system dialog would.
        controller.pause().resume();
        Preference location = preference(permissions, R.string.key_pref_permission_location);
        // A granted row is disabled, so further clicks do nothing.
        assertFalse(location.isEnabled());
        assertTrue(location.getSummary().toString().startsWith(context.getString(R.string.pref_allow_summary)));
    }

    // ---------------------------------------------------------------------------------------------

    private Preference preference(PermissionsSettingsActivity permissions, int keyId) {
        // Runs pending fragment transactions, so the preference fragment exists before it is
        // looked up.
        permissions.getFragmentManager().executePendingTransactions();
        PreferenceFragment fragment = (PreferenceFragment) permissions.getFragmentManager().findFragmentById(android.R.id.content);
        // Keys are string resources, so the key id is turned into its text first.
        return fragment.findPreference(context.getString(keyId));
    }

    /** Clicks the preference's row in the screen's list. */
    private static void click(PermissionsSettingsActivity permissions, Preference preference) {
        // Scans the adapter for the identical Preference object and clicks its position, then
        // idles the looper so posted work runs.
        PreferenceFragment fragment = (PreferenceFragment) permissions.getFragmentManager().findFragmentById(android.R.id.content);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                list.performItemClick(null, i, adapter.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Fails the test when no row of the list holds this preference.
        fail("no row for " + preference.getKey());
    }
}
