package com.dg.android.soda.ui.fragment.preference;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.dg.soda.data.accessor.util.Prefs;

/**
 * Base of the settings fragments: binds them to the settings preference file, lets the subclass
 * add its preferences and forwards the preference changes while the fragment is resumed.
 */
public abstract class AbstractSettingsFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener
{
    protected final String TAG = getClass().getSimpleName();

    /** Set by subclasses when the task lists must be redrawn. */
    protected boolean dirtyFlag;

    /** Set by subclasses when the main screen must be restarted. */
    protected boolean restartFlag;

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        getPreferenceManager().setSharedPreferencesName( Prefs.Settings.fileName );

        onCreateSettingsFragment( savedInstanceState );
    }

    /**
     * Called from onCreate once the settings preference file is bound: adds the preferences.
     */
    public abstract void onCreateSettingsFragment( Bundle savedInstanceState );

    @Override
    public void onResume()
    {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener( this );
    }

    @Override
    public void onPause()
    {
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener( this );
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged( SharedPreferences sharedPreferences, String key )
    {
    }
}
