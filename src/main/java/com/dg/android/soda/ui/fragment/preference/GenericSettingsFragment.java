/*
 * Picks one preference XML to show from the "header_key" argument, and announces changes to the
 * task list bottom bar options on the app's event bus. onCreateSettingsFragment compares the
 * argument against four string-resource keys and inflates the matching XML; if none matches,
 * nothing is inflated. onSharedPreferenceChanged first lets the base class handle the change. It
 * then posts a single event if the changed key is one of five task list action bar keys.
 */
package com.dg.android.soda.ui.fragment.preference;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.dg.android.soda.R;
import com.dg.soda.event.BusProvider;
import com.dg.soda.event.OnBottomNavigationBarOptionsChanged;

public class GenericSettingsFragment extends AbstractSettingsFragment
{
    // ********************************************************************************************
    //
    // callback methods
    //
    // ********************************************************************************************

    @Override
    public void onCreateSettingsFragment( Bundle savedInstanceState )
    {
        // The fragment must be created with an arguments bundle, or getArguments() returns null
        // and this line throws.
        final String headerKey = getArguments().getString( "header_key" );
        // The resource string is the receiver of equals, so a missing "header_key" value (null)
        // matches no branch and simply leaves the screen empty.
        if ( getString( R.string.key_pref_task_template ).equals( headerKey ) )
        {
            addPreferencesFromResource( R.xml.prefs_task_template );
        }
        else if ( getString( R.string.key_pref_tasklist_action_bar ).equals( headerKey ) )
        {
            addPreferencesFromResource( R.xml.prefs_task_list_action_bar );
        }
        else if ( getString( R.string.key_pref_task ).equals( headerKey ) )
        {
            addPreferencesFromResource( R.xml.prefs_task );
        }
        else if ( getString( R.string.key_pref_confirmations ).equals( headerKey ) )
        {
            addPreferencesFromResource( R.xml.prefs_confirmations );
        }
    }

    @Override
    public void onSharedPreferenceChanged( SharedPreferences sharedPreferences, String key )
    {
        super.onSharedPreferenceChanged( sharedPreferences, key );

        // bottom navigation bar options
        if ( key.equals( getString( R.string.key_pref_tasklist_ab_sort ) )
                || key.equals( getString( R.string.key_pref_tasklist_ab_filter ) )
                || key.equals( getString( R.string.key_pref_tasklist_ab_hide_completed ) )
                || key.equals( getString( R.string.key_pref_tasklist_ab_hide_projects ) )
                || key.equals( getString( R.string.key_pref_tasklist_ab_hide_subtasks ) ) )
        {
            // The event is built with no arguments, so receivers learn only that one of the five
            // keys changed, not which one or its new value.
            BusProvider.getInstance().post( new OnBottomNavigationBarOptionsChanged() );
        }
    }

}
