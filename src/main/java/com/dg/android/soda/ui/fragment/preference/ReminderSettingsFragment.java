/*
 * Manages the reminder settings. It inflates the reminders XML and disables the dialog option on
 * systems below Android 4.1. It shows readable summaries for the based-on, sound and vibrate
 * choices, first at creation and then again whenever the matching key changes. Any change to the
 * reminders-enabled key checks the phone state permission and, if it is missing, shows a dialog
 * asking for it. Summaries always come from a fresh read of the shared preferences.
 */
package com.dg.android.soda.ui.fragment.preference;

import android.content.SharedPreferences;
import android.media.Ringtone;
import android.os.Bundle;
import android.preference.Preference;

import com.dg.android.soda.R;
import com.dg.android.soda.ui.helper.NotificationHelper;
import com.dg.android.soda.util.ApplUtility;
import com.dg.android.soda.util.ApplUtility.PermissionInfo;
import com.dg.soda.android.commons.SystemUtility;
import com.dg.soda.data.accessor.util.ResourceHelper;

public class ReminderSettingsFragment extends AbstractSettingsFragment
{

    @Override
    public void onCreateSettingsFragment( Bundle savedInstanceState )
    {
        addPreferencesFromResource( R.xml.prefs_reminders );

        // disable the dialog option below android 4.1
        if ( SystemUtility.getOsVersionSdk() < android.os.Build.VERSION_CODES.JELLY_BEAN )
        {
            Preference preference = findPreference( getString( R.string.key_pref_reminders_dialog ) );
            preference.setEnabled( false );
        }

        // Sets the initial summaries once; later updates come only through
        // onSharedPreferenceChanged.
        setBasedOnSummary( getPreferenceScreen().getSharedPreferences() );
        setSoundSummary( getPreferenceScreen().getSharedPreferences() );
        setVibrateSummary(getPreferenceScreen().getSharedPreferences());
    }

    @Override
    public void onSharedPreferenceChanged( SharedPreferences sharedPreferences, String key )
    {
        super.onSharedPreferenceChanged( sharedPreferences, key );

        // Fires on any change of this key, including turning reminders off, so the permission
        // check can also run when reminders are switched off.
        if ( key.equals( getString( R.string.key_pref_reminders_enabled ) ) )
        {
            // check if the android phone permission is granted
            if ( ApplUtility.isPermissionGranted( getActivity(), PermissionInfo.READ_PHONE_STATE ) == false )
            {
                // request permission
                ApplUtility.requestPermissionDialog( getActivity(), PermissionInfo.READ_PHONE_STATE, true );
            }
        }
        else if ( key.equals( getString( R.string.key_pref_reminders_based_on ) ) )
        {
            setBasedOnSummary( getPreferenceScreen().getSharedPreferences() );
        }
        else if ( key.equals( getString( R.string.key_pref_reminders_sound ) ) )
        {
            setSoundSummary( getPreferenceScreen().getSharedPreferences() );
        }
        else if ( key.equals( getString( R.string.key_pref_reminders_vibrate ) ) )
        {
            setVibrateSummary( getPreferenceScreen().getSharedPreferences() );
        }
    }

    private void setBasedOnSummary( SharedPreferences sharedPreferences )
    {
        // The stored value is a string resource key name rather than display text; ResourceHelper
        // turns it into the label. The default resource is used when nothing has been stored yet.
        final String filterRef = sharedPreferences.getString( getString( R.string.key_pref_reminders_based_on ), getString( R.string.pref_reminders_based_on_default ) );
        final String filterLabel = ResourceHelper.getStringFromKey( getActivity(), filterRef );
        findPreference( getString( R.string.key_pref_reminders_based_on ) ).setSummary( filterLabel );
    }

    private void setSoundSummary( SharedPreferences sharedPreferences )
    {
        // Passes null when no sound has been stored yet.
        String ringtoneUriString = sharedPreferences.getString( getString( R.string.key_pref_reminders_sound ), null );
        Ringtone ringtone = NotificationHelper.getRingtone( getActivity(), ringtoneUriString );
        // If NotificationHelper resolves no ringtone, the summary shows the silent label instead
        // of a title.
        String summary = ringtone != null ? ringtone.getTitle( getActivity() ) : getString( R.string.ringtone_silent );
        findPreference( getString( R.string.key_pref_reminders_sound ) ).setSummary( summary );
    }

    private void setVibrateSummary( SharedPreferences sharedPreferences )
    {
        // Works like setBasedOnSummary: the stored pattern is a resource key name that is turned
        // into a label, with a resource default.
        String pattern = sharedPreferences.getString( getString( R.string.key_pref_reminders_vibrate ), getString( R.string.pref_reminders_vibrate_default ) );
        String label = ResourceHelper.getStringFromKey( getActivity(), pattern );
        findPreference( getString( R.string.key_pref_reminders_vibrate ) ).setSummary( label );
    }

}
