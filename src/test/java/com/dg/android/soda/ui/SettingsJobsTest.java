/*
 * Walks the settings screen. Opened from the main menu, it lists a set of headers, and each header
 * shows its own screen. An intent extra picks a task-only set, which refuses fragments outside it.
 * Other tests change single settings through the real screens and read the result from
 * PrefsHelper's settings. They cover the theme change and its restart notice, a task list column
 * turned off from its switch screen, and the lowest allowed maximum urgency. Header clicks go
 * through onHeaderClick and row clicks through the preference list. The current screen is taken as
 * the last fragment once pending transactions have run.
 */
package com.dg.android.soda.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceActivity.Header;
import android.preference.PreferenceFragment;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Switch;

import com.dg.android.soda.R;
import com.dg.android.soda.provider.UiNotifyChangeProvider;
import com.dg.android.soda.ui.fragment.preference.AboutSettingsFragment;
import com.dg.android.soda.ui.fragment.preference.GenericSettingsFragment;
import com.dg.android.soda.ui.fragment.preference.SwitchPreferencesFragment;
import com.dg.android.soda.ui.fragment.preference.TaskSettingsFragment;
import com.dg.android.soda.ui.fragment.preference.TasklistSettingsFragment;
import com.dg.android.soda.ui.view.MyPreference;
import com.dg.android.soda.util.UIUtils;
import com.dg.soda.data.accessor.provider.FreshDatabase;
import com.dg.soda.data.accessor.util.PrefsHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The settings screen opened from the main menu, its header sets and the screens behind them,
 * written into the settings file the app reads.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * Fresh database per test.
     */
    @Rule
    public final FreshDatabase freshDatabase = new FreshDatabase();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void mainMenuOpensSettingsAndEveryHeaderShowsItsScreen() throws Exception {
        // The main menu only starts an intent; the settings screen is then built from it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        List<Header> headers = headers(settings);
        // The main set has twelve headers.
        assertEquals(12, headers.size());
        for (int i = 0; i < headers.size(); i++) {
            Header header = headers.get(i);
            // Each header is clicked in turn and must show the fragment class it names.
            Fragment fragment = click(settings, header, i);
            assertEquals(header.fragment, fragment.getClass().getName());
            if (fragment instanceof PreferenceFragment) {
                // Preference screens must not be empty; the fragment name serves as the failure
                // message, so a failure says which header it was.
                assertTrue(header.fragment, ((PreferenceFragment) fragment).getPreferenceScreen().getPreferenceCount() > 0);
            }
            if (fragment instanceof AboutSettingsFragment) {
                // the page comes from the app's assets
                String fileName = header.fragmentArguments.getString(AboutSettingsFragment.FILE_NAME);
                WebView page = fragment.getView().findViewById(R.id.changelog);
                assertEquals("file:///android_asset/" + fileName, shadowOf(page).getLastLoadedUrl());
                try (InputStream in = context.getAssets().open(fileName)) {
                    // read() returns -1 at the end of the stream, so a value above 0 shows that
                    // the asset opens and its first byte is not zero.
                    assertTrue(in.read() > 0);
                }
            }
        }
    }

    @Test
    public void taskSetKeepsOnlyTaskHeadersAndRefusesOtherFragments() {
        Intent intent = new Intent(context, SettingsActivity.class)
                .putExtra(SettingsActivity.SETTING_TYPE_KEY, SettingsActivity.SETTING_TYPE_TASK);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        List<Header> headers = headers(settings);
        // The task set has five headers, and the first is titled task.
        assertEquals(5, headers.size());
        assertEquals(R.string.task, headers.get(0).titleRes);
        // Header 3 shows a generic settings screen that holds the template list option.
        Fragment fragment = click(settings, headers.get(3), 3);
        assertTrue(fragment instanceof GenericSettingsFragment);
        assertNotNull(((PreferenceFragment) fragment).findPreference(context.getString(R.string.key_pref_task_template_list_expanded)));

        // a screen of the main set, asked for by name, is refused in the task set
        Intent other = new Intent(intent)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, "com.dg.android.soda.ui.fragment.preference.AppearanceSettingsFragment");
        try {
            // Asking for a main-set fragment by name through EXTRA_SHOW_FRAGMENT must throw
            // IllegalArgumentException during setup; reaching fail means the fragment was shown.
            Robolectric.buildActivity(SettingsActivity.class, other).setup();
            fail("fragment outside the headers was shown");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void themeChoiceIsSavedAndRestartsTheScreens() {
        // A one-element array, so the anonymous observer can write the flag.
        final boolean[] restart = new boolean[1];
        // Registered on the restart URI before the screen opens. Its Handler is on the main
        // looper, so onChange runs when that looper idles.
        context.getContentResolver().registerContentObserver(UiNotifyChangeProvider.getRestartMainActivityUri(), false,
                new ContentObserver(new Handler(Looper.getMainLooper())) {
                    @Override
                    public void onChange(boolean selfChange) {
                        restart[0] = true;
                    }
                });
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Header 0 is the appearance screen, which holds the theme list.
        PreferenceFragment appearance = (PreferenceFragment) click(settings, headers(settings).get(0), 0);
        ListPreference theme = (ListPreference) appearance.findPreference(context.getString(R.string.key_pref_theme));
        // Light is the theme before any change.
        assertEquals(R.style.SodaThemeLight, UIUtils.getTheme(context));

        theme.setValue("theme_dark");
        // Idling runs the posted work, including delivery of the restart notice to the observer.
        shadowOf(Looper.getMainLooper()).idle();

        // The value is stored under "theme" in the settings file, and UIUtils now picks the dark
        // style.
        assertEquals("theme_dark", PrefsHelper.getSettings(context).getString("theme", null));
        assertEquals(R.style.SodaThemeDark, UIUtils.getTheme(context));
        assertTrue(restart[0]);
    }

    @Test
    public void tasklistRowOpensItsSwitchScreenWhichTurnsTheColumnOff() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Header 2 is the task list screen; the due date column is on before any change.
        TasklistSettingsFragment tasklist = (TasklistSettingsFragment) click(settings, headers(settings).get(2), 2);
        String key = context.getString(R.string.key_pref_tasklist_show_due_date);
        MyPreference row = (MyPreference) tasklist.findPreference(key);
        assertTrue(PrefsHelper.getSettings(context).getBoolean(key, false));

        // the row click opens the column's own screen, switched from the action bar
        clickRow(tasklist, row);
        // The row click replaced the list with the column's SwitchPreferencesFragment.
        Fragment shown = current(settings);
        assertTrue(shown instanceof SwitchPreferencesFragment);
        // The switch lives in the action bar's custom view and starts checked.
        Switch enable = (Switch) settings.getActionBar().getCustomView();
        assertTrue(enable.isChecked());
        enable.setChecked(false);
        shadowOf(Looper.getMainLooper()).idle();

        // getBoolean with a default of true returns false, which shows that false was stored.
        assertFalse(PrefsHelper.getSettings(context).getBoolean(key, true));
        // With the column off, the first preference of the switch screen is disabled.
        assertFalse(((PreferenceFragment) shown).getPreferenceScreen().getPreference(0).isEnabled());

        // back (popping the switch screen) on the list, the row shows the column off
        settings.getFragmentManager().popBackStackImmediate();
        // Idle after popping, so the list screen is current again before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(current(settings) instanceof TasklistSettingsFragment);
        // getView builds a new row view from the preference, so the switch shows the state after
        // the change, not a view drawn before it.
        android.view.View rowView = row.getView(null, (ListView) tasklist.getView().findViewById(android.R.id.list));
        // The row's state switch is the first child of its widget frame.
        Switch state = (Switch) ((android.view.ViewGroup) rowView.findViewById(android.R.id.widget_frame)).getChildAt(0);
        assertFalse(state.isChecked());
    }

    @Test
    public void maximumUrgencyCannotGoBelowOne() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Header 1 is the task screen; clicking the urgency row opens a dialog with a number
        // picker.
        TaskSettingsFragment task = (TaskSettingsFragment) click(settings, headers(settings).get(1), 1);
        String key = context.getString(R.string.key_pref_task_max_urgency);
        Preference urgency = task.findPreference(key);
        clickRow(task, urgency);
        shadowOf(Looper.getMainLooper()).idle();

        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The picker is found by walking the dialog's view tree.
        NumberPicker picker = findPicker(dialog.getWindow().getDecorView());
        // turned below its lowest value, the picker stays at 1
        picker.setValue(-3);
        // The positive button stores the picker's value and updates the row summary.
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        SharedPreferences prefs = PrefsHelper.getSettings(context);
        // Read with a default of 0, so a stored 1 differs from a missing key.
        assertEquals(1, prefs.getInt(key, 0));
        assertEquals("1", urgency.getSummary().toString());
    }

    // ---------------------------------------------------------------------------------------------

    private static List<Header> headers(SettingsActivity settings) {
        // The Header objects are the items of the settings list adapter, collected in list order.
        List<Header> headers = new ArrayList<Header>();
        for (int i = 0; i < settings.getListAdapter().getCount(); i++) {
            headers.add((Header) settings.getListAdapter().getItem(i));
        }
        return headers;
    }

    /** Clicks the header as the list does and returns the screen it shows. */
    private static Fragment click(SettingsActivity settings, Header header, int position) {
        // Calls onHeaderClick directly with the header's position, then idles and returns the
        // fragment now shown.
        settings.onHeaderClick(header, position);
        shadowOf(Looper.getMainLooper()).idle();
        return current(settings);
    }

    /** Clicks the preference's row in the screen's list. */
    private static void clickRow(PreferenceFragment fragment, Preference preference) {
        // Same row lookup as in the permissions tests: match the preference by identity, click its
        // position, then idle.
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                list.performItemClick(null, i, adapter.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no row for " + preference.getKey());
    }

    private static Fragment current(SettingsActivity settings) {
        // Pending transactions run first so that a just-committed screen is in the list; the last
        // fragment is taken as the one shown.
        settings.getFragmentManager().executePendingTransactions();
        List<Fragment> fragments = settings.getFragmentManager().getFragments();
        return fragments.get(fragments.size() - 1);
    }

    private static NumberPicker findPicker(android.view.View view) {
        // Depth-first search of the view tree that returns the first NumberPicker found, or null
        // when there is none.
        if (view instanceof NumberPicker) {
            return (NumberPicker) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                NumberPicker picker = findPicker(group.getChildAt(i));
                // A match deep inside one child ends the search before any later siblings are
                // visited.
                if (picker != null) {
                    return picker;
                }
            }
        }
        return null;
    }
}
