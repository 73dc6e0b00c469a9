/*
 * Shows one task list column's settings under an on/off switch in the action bar. The "key"
 * argument does two jobs: it picks which of nine XMLs to inflate, and it names the boolean
 * preference behind the switch. SwitchPreferenceEnabler keeps that switch and the stored boolean
 * in sync. updateSettings enables or disables every top-level row on the screen to match the
 * stored value. The enabler is created with the fragment, detached in onPause and reattached in
 * onResume. onDestroy resets the activity's action bar, which outlives this fragment.
 */
package com.dg.android.soda.ui.fragment.preference;

import android.app.ActionBar;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.view.Gravity;
import android.widget.Switch;

import com.dg.android.soda.R;

/**
 * This preference fragment can be used to on/off the preferences below.
 */
public class SwitchPreferencesFragment extends AbstractSettingsFragment
{
    // ********************************************************************************************
    //
    // properties
    //
    // ********************************************************************************************

    /** The switch preference enabler. */
    private SwitchPreferenceEnabler mSwitchPreferenceEnabler;

    // ********************************************************************************************
    //
    // callback methods
    //
    // ********************************************************************************************

    @Override
    public void onCreateSettingsFragment( Bundle savedInstanceState )
    {
        // The arguments bundle and its "key" must be present: key is the receiver of equals below,
        // so a null key throws. A key that matches no branch inflates nothing, but the switch is
        // still added.
        final String key = getArguments().getString( "key" );

        // start date
        if ( key.equals( getString( R.string.key_pref_tasklist_show_start_date ) ) )
        {
            addPreferencesFromResource( R.xml.prefs_task_list_start_date );
        }

        // due date
        else if ( key.equals( getString( R.string.key_pref_tasklist_show_due_date ) ) )
        {
            addPreferencesFromResource( R.xml.prefs_task_list_due_date );
        }

        // eisenhower prio
        else if ( key.equals( getString( R.string.key_pref_tasklist_show_eisenhower ) ) )
        {
            addPreferencesFromResource( R.xml.prefs_task_list_eisenhower );
        }

        // energy
        else if ( key.equals( getString( R.string.key_pref_tasklist_show_energy ) ) )
        {
            addPreferencesFromResource( R.xml.prefs_task_list_energy );
        }

        // status
        else if ( key.equals( getString( R.string.key_pref_tasklist_show_status ) ) )
        {
            addPreferencesFromResource( R.xml.prefs_task_list_status );
        }

        // folder
        else if ( key.equals( getString( R.string.key_pref_tasklist_show_folder ) ) )
        {
            addPreferencesFromResource( R.xml.prefs_task_list_folder );
        }

        // context
        else if ( key.equals( getString( R.string.key_pref_tasklist_show_context ) ) )
        {
            addPreferencesFromResource( R.xml.prefs_task_list_context );
        }

        // tag
        else if ( key.equals( getString( R.string.key_pref_tasklist_show_tag ) ) )
        {
            addPreferencesFromResource( R.xml.prefs_task_list_tag );
        }

        // goal
        else if ( key.equals( getString( R.string.key_pref_tasklist_show_goal ) ) )
        {
            addPreferencesFromResource( R.xml.prefs_task_list_goal );
        }

        // activate the enable header switch in the action bar
        final Activity activity = getActivity();
        // Uses the framework action bar, so the host activity must provide one or the next calls
        // throw.
        final ActionBar actionBar = activity.getActionBar();
        final Switch enableSwitch = new Switch( activity );
        // The mask limits the change to the custom-view flag, so title and home display keep their
        // current settings.
        actionBar.setDisplayOptions( ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM );
        // Places the switch at the right end of the bar, vertically centered, at its natural size.
        actionBar.setCustomView( enableSwitch, new ActionBar.LayoutParams( ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL ) );
        // The enabler's constructor reads the stored boolean into the switch and starts listening,
        // so the switch is correct before the fragment becomes visible.
        mSwitchPreferenceEnabler = new SwitchPreferenceEnabler( getActivity(), enableSwitch, key );
        // Applies the enabled state at once, so the rows never appear enabled while the switch is
        // off.
        updateSettings();
    }

    @Override
    public void onDestroy()
    {
        // The action bar belongs to the activity, so the custom switch must be hidden and the
        // title and home display turned back on. Otherwise the next screen would inherit the
        // switch.
        final ActionBar actionBar = getActivity().getActionBar();
        actionBar.setDisplayShowCustomEnabled( false );
        actionBar.setDisplayShowTitleEnabled( true );
        actionBar.setDisplayShowHomeEnabled( true );

        // The action bar is reset before super.onDestroy(), while getActivity() still returns the
        // host.
        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Reattaches the listener and reloads the switch from preferences, catching changes made
        // while paused.
        mSwitchPreferenceEnabler.resume();

        // Runs again after resume because the stored value may have changed while the fragment was
        // paused.
        updateSettings();
    }

    @Override
    public void onPause()
    {
        // Detaching the listener first means switch changes during the pause are not saved.
        mSwitchPreferenceEnabler.pause();
        super.onPause();
    }

    protected void updateSettings()
    {
        // Reads the stored preference, not the switch widget, so the rows follow the saved value.
        final boolean enable = mSwitchPreferenceEnabler.isSwitchOn();
        final int preferenceCount = getPreferenceScreen().getPreferenceCount();
        // Only the direct children of the screen are toggled.
        for ( int i = 0; i < preferenceCount; ++i )
        {
            Preference preference = getPreferenceScreen().getPreference( i );
            preference.setEnabled( enable );
        }
    }

    @Override
    public void onSharedPreferenceChanged( SharedPreferences sharedPreferences, String key )
    {
        // Runs on every key change, not just the switch key, before the base class handles it.
        updateSettings();
        super.onSharedPreferenceChanged( sharedPreferences, key );
    }

}
