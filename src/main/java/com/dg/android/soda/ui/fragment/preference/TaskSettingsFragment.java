/*
 * Lets the user set the maximum urgency, importance and energy values for tasks. Each value is
 * entered in a number picker dialog rather than a standard preference editor. setListeenrs makes
 * each of the three rows open a picker. Each picker targets this fragment and carries the row
 * key's string resource ID as its reference. onDialogNumberSet maps that reference back to the
 * key, commits the number as an int and refreshes that row's summary. onResume redraws all three
 * summaries from stored ints, or from integer resource defaults when nothing is stored. The
 * BasicDialogFragment callbacks throw IllegalStateException if they are ever invoked.
 */
package com.dg.android.soda.ui.fragment.preference;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;

import com.dg.android.soda.R;
import com.dg.android.soda.backup.SqliteBackupRestoreManager;
import com.dg.android.soda.ui.fragment.dialog.BasicDialogFragment;
import com.dg.android.soda.util.DateHelper;
import com.dg.android.soda.util.UIUtils;
import com.doomonafireball.betterpickers.numberpicker.NumberPickerBuilder;
import com.doomonafireball.betterpickers.numberpicker.NumberPickerDialogFragment;

import java.util.Calendar;

/**
 * This displays the maximum urgency, importance and energy values for tasks.
 */
public class TaskSettingsFragment extends AbstractSettingsFragment implements BasicDialogFragment.Callbacks, NumberPickerDialogFragment.NumberPickerDialogHandler
{
    // ********************************************************************************************
    //
    // callback methods
    //
    // ********************************************************************************************

    @Override
    public void onCreateSettingsFragment( Bundle savedInstanceState )
    {
        addPreferencesFromResource( R.xml.prefs_task );
        // Must follow inflation, because the listeners are attached to rows looked up by key in
        // that XML.
        setListeenrs( getPreferenceScreen().getSharedPreferences() );
    }

    /**
     * Sets the click listeners opening the number pickers for the maximum values.
     *
     * @param sharedPreferences The shared preferences.
     */
    private void setListeenrs( SharedPreferences sharedPreferences )
    {
        // The target fragment routes the chosen number back to onDialogNumberSet. The reference
        // (the key's resource ID) tells that method which value was edited, and setMinNumber(1)
        // sets the picker's lower bound to 1.
        findPreference( getString( R.string.key_pref_task_max_urgency ) ).setOnPreferenceClickListener( new OnPreferenceClickListener()
        {
            public boolean onPreferenceClick( Preference preference )
            {
                new NumberPickerBuilder().setFragmentManager( getFragmentManager() ).setStyleResId( UIUtils.getThemeResourceId( getActivity(), R.attr.SodaBetterPickersDialogFragment ) ).setTargetFragment( TaskSettingsFragment.this )
                        .setReference( R.string.key_pref_task_max_urgency ).setMinNumber( 1 ).show();
                return true;
            }

            ;
        } );

        // Same picker setup as the urgency row; only the reference differs, and it selects the
        // importance case in onDialogNumberSet.
        findPreference( getString( R.string.key_pref_task_max_importance ) ).setOnPreferenceClickListener( new OnPreferenceClickListener()
        {
            public boolean onPreferenceClick( Preference preference )
            {
                new NumberPickerBuilder().setFragmentManager( getFragmentManager() ).setStyleResId( UIUtils.getThemeResourceId( getActivity(), R.attr.SodaBetterPickersDialogFragment ) ).setTargetFragment( TaskSettingsFragment.this )
                        .setReference( R.string.key_pref_task_max_importance ).setMinNumber( 1 ).show();
                return true;
            }

            ;
        } );

        // Same picker setup again, with the energy key as reference.
        findPreference( getString( R.string.key_pref_task_max_energy ) ).setOnPreferenceClickListener( new OnPreferenceClickListener()
        {
            public boolean onPreferenceClick( Preference preference )
            {
                new NumberPickerBuilder().setFragmentManager( getFragmentManager() ).setStyleResId( UIUtils.getThemeResourceId( getActivity(), R.attr.SodaBetterPickersDialogFragment ) ).setTargetFragment( TaskSettingsFragment.this )
                        .setReference( R.string.key_pref_task_max_energy ).setMinNumber( 1 ).show();
                return true;
            }

            ;
        } );
    }

    @SuppressWarnings( "deprecation" )
    @Override
    public void onResume()
    {
        // All three summaries are redrawn on resume, so values changed while paused are shown.
        super.onResume();

        final SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();
        showUrgencySummary( sharedPreferences );
        showImportanceSummary( sharedPreferences );
        showEnergySummary( sharedPreferences );
    }

    private void showUrgencySummary( SharedPreferences sharedPreferences )
    {
        int value = getUrgencyValue( sharedPreferences );
        findPreference( getString( R.string.key_pref_task_max_urgency ) ).setSummary( Integer.toString( value ) );
    }

    private int getUrgencyValue( SharedPreferences sharedPreferences )
    {
        // getInt falls back to the integer resource default when the key is absent; if the key
        // ever held a non-int value, getInt would throw ClassCastException.
        return sharedPreferences.getInt( getString( R.string.key_pref_task_max_urgency ), getResources().getInteger( R.integer.pref_task_max_urgency_default ) );
    }

    private void showImportanceSummary( SharedPreferences sharedPreferences )
    {
        int value = getImportanceValue( sharedPreferences );
        findPreference( getString( R.string.key_pref_task_max_importance ) ).setSummary( Integer.toString( value ) );
    }

    private int getImportanceValue( SharedPreferences sharedPreferences )
    {
        return sharedPreferences.getInt( getString( R.string.key_pref_task_max_importance ), getResources().getInteger( R.integer.pref_task_max_importance_default ) );
    }

    private void showEnergySummary( SharedPreferences sharedPreferences )
    {
        int value = getEnergyValue( sharedPreferences );
        findPreference( getString( R.string.key_pref_task_max_energy ) ).setSummary( Integer.toString( value ) );
    }

    private int getEnergyValue( SharedPreferences sharedPreferences )
    {
        return sharedPreferences.getInt( getString( R.string.key_pref_task_max_energy ), getResources().getInteger( R.integer.pref_task_max_energy_default ) );
    }

    @SuppressWarnings( "deprecation" )
    @Override
    public void onSharedPreferenceChanged( SharedPreferences sharedPreferences, String key )
    {
        // Only the base class handles changes here; the summaries are refreshed directly in
        // onDialogNumberSet instead.
        super.onSharedPreferenceChanged( sharedPreferences, key );

        if ( key.equals( getString( R.string.key_pref_task_max_urgency ) ) )
        {

        }

        else if ( key.equals( getString( R.string.key_pref_task_max_importance ) ) )
        {

        }

        else if ( key.equals( getString( R.string.key_pref_task_max_energy ) ) )
        {

        }

    }

    /**
     * Shows the scheduled backup time as summary.
     *
     * @param sharedPreferences The shared preferences.
     */
    private void showTimeSummary( SharedPreferences sharedPreferences )
    {
        // get the backup time
        Calendar backupTime = SqliteBackupRestoreManager.getBackupTimeFromPreference( getActivity(), sharedPreferences );

        // show the backup time
        CharSequence backupTimeString = DateHelper.formatTimeOrEmpty( getActivity(), backupTime.getTimeInMillis(), backupTime.getTimeZone().getID(), DateHelper.getTimeFormatPattern( getActivity() ) );
        // The backup time is formatted in the calendar's own time zone with the device's time
        // pattern.
        findPreference( getString( R.string.key_pref_schedule_time ) ).setSummary( backupTimeString );
    }

    @Override
    public void dialogPositiveClick( int requestCode )
    {
        // Throws IllegalStateException, so any basic dialog result routed here stops with an
        // exception rather than being ignored.
        throw new IllegalStateException();
    }

    @Override
    public void dialogNegativeClick( int requestCode )
    {
        throw new IllegalStateException();
    }

    @Override
    public void dialogCancelled( int requestCode )
    {
        throw new IllegalStateException();
    }

    @Override
    public void onDialogNumberSet( int reference, int number, double decimal, boolean isNegative, double fullNumber )
    {
        // Edits go to the preference screen's shared preferences, the same instance the summary
        // methods read.
        final SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();
        final SharedPreferences.Editor editor = sharedPreferences.edit();

        // Switches on the reference set in setListeenrs, which is the key's string resource ID,
        // not the key text.
        switch ( reference )
        {
            case (R.string.key_pref_task_max_energy):
                // commit() stores the value before it returns, so the summary call that follows
                // reads the new number. For example, picking 7 for energy stores 7 under the
                // energy key and shows "7".
                editor.putInt( getString( R.string.key_pref_task_max_energy ), number ).commit();
                showEnergySummary( sharedPreferences );
                break;

            case (R.string.key_pref_task_max_importance):
                editor.putInt( getString( R.string.key_pref_task_max_importance ), number ).commit();
                showImportanceSummary( sharedPreferences );
                break;

            case (R.string.key_pref_task_max_urgency):
                editor.putInt( getString( R.string.key_pref_task_max_urgency ), number ).commit();
                showUrgencySummary( sharedPreferences );
                break;

            default:
                // An unknown reference throws before anything has been written.
                throw new IllegalStateException();
        }

    }

}
