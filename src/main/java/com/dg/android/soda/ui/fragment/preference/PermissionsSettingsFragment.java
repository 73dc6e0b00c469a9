/*
 * Shows the app's runtime permissions and lets the user request each of them, open the system app
 * info screen, or view the privacy policy in a browser. onCreateSettingsFragment inflates the XML
 * and attaches a click listener to each of the six rows by key. onResume then checks four
 * permissions with ContextCompat on every resume. It rewrites each row's summary and enabled
 * state, so a permission granted or revoked elsewhere is shown when the user comes back. A row
 * stays clickable only while its permission is denied. getSummary builds the text from a status
 * line plus an explanation for that permission.
 */
package com.dg.android.soda.ui.fragment.preference;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;

import androidx.core.content.ContextCompat;

import com.dg.android.soda.R;
import com.dg.android.soda.util.ApplUtility;
import com.dg.android.soda.util.ApplUtility.PermissionInfo;
import com.dg.soda.android.commons.SystemUtility;

/**
 * Shows all permissions settings regarding the device settings.
 */
public class PermissionsSettingsFragment extends AbstractSettingsFragment
{

    // ********************************************************************************************
    //
    // callback methods - settings fragment
    //
    // ********************************************************************************************

    @Override
    public void onCreateSettingsFragment( Bundle savedInstanceState )
    {
        // Must come before the findPreference calls below, which look up keys defined in this XML;
        // a key missing from it yields null and the following setOnPreferenceClickListener call
        // throws.
        addPreferencesFromResource( R.xml.prefs_permissions );

        final SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();

        // The accounts key backs the row held in contactsPreference; the same key is looked up
        // again in showContactsSummary.
        final Preference contactsPreference = findPreference( getString( R.string.key_pref_permission_accounts ) );
        contactsPreference.setOnPreferenceClickListener( new OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick( Preference preference )
            {
                // The row stays disabled once the permission is granted (see showContactsSummary),
                // so this request only runs while the permission is denied.
                ApplUtility.requestPermission( getActivity(), PermissionInfo.GET_ACCOUNTS, 0, false );
                // Returning true marks the click as handled, so no default preference action
                // follows.
                return true;
            }
        } );

        final Preference locationPreference = findPreference( getString( R.string.key_pref_permission_location ) );
        locationPreference.setOnPreferenceClickListener( new OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick( Preference preference )
            {
                ApplUtility.requestPermission( getActivity(), PermissionInfo.ACCESS_FINE_LOCATION, 0, false );
                return true;
            }
        } );

        final Preference phonePreference = findPreference( getString( R.string.key_pref_permission_phone ) );
        phonePreference.setOnPreferenceClickListener( new OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick( Preference preference )
            {
                ApplUtility.requestPermission( getActivity(), PermissionInfo.READ_PHONE_STATE, 0, false );
                return true;
            }
        } );

        final Preference storagePreference = findPreference( getString( R.string.key_pref_permission_storage ) );
        storagePreference.setOnPreferenceClickListener( new OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick( Preference preference )
            {
                ApplUtility.requestPermission( getActivity(), PermissionInfo.WRITE_EXTERNAL_STORAGE, 0, false );
                return true;
            }
        } );

        final Preference appInfoPreference = findPreference( getString( R.string.key_pref_start_app_info ) );
        appInfoPreference.setOnPreferenceClickListener( new OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick( Preference preference )
            {
                // Uses the host activity, so this runs only while the fragment is attached.
                SystemUtility.showAppInfo( getActivity() );
                return true;
            }
        } );

        final Preference privacyPolicyPreference = findPreference( getString( R.string.key_pref_privacy_policy ) );
        privacyPolicyPreference.setOnPreferenceClickListener( new OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick( Preference preference )
            {
                // start in browser
                Intent intent = new Intent();
                // ACTION_VIEW with an http URI lets the system pick an app that handles web links.
                intent.setAction( Intent.ACTION_VIEW );
                intent.setData( Uri.parse( "http://www.vendor.example/public/soda/privacy-policy.html" ) );
                startActivity( intent );
                return true;
            }
        } );
    }

    @Override
    public void onResume()
    {
        // Summaries are refreshed here rather than in onCreateSettingsFragment, because the result
        // of a permission request or an app info visit only becomes visible when the fragment
        // resumes.
        super.onResume();

        final SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();
        showContactsSummary( sharedPreferences );
        showLocationSummary( sharedPreferences );
        showPhoneSummary( sharedPreferences );
        showStorageSummary( sharedPreferences );
    }

    @Override
    public void onSharedPreferenceChanged( SharedPreferences sharedPreferences, String key )
    {
        // Only delegates; permission state is not stored in shared preferences, so key changes
        // trigger no summary update here.
        super.onSharedPreferenceChanged( sharedPreferences, key );
    }

    private void showContactsSummary( SharedPreferences sharedPreferences )
    {
        // checkSelfPermission returns either PERMISSION_GRANTED or PERMISSION_DENIED for the
        // current app.
        int permissionCheck = ContextCompat.checkSelfPermission( getActivity(), Manifest.permission.GET_ACCOUNTS );
        Preference preference = findPreference( getString( R.string.key_pref_permission_accounts ) );
        preference.setSummary( getSummary( Manifest.permission.GET_ACCOUNTS, permissionCheck ) );
        // Disabled once granted, so the row cannot request a permission the app already holds.
        preference.setEnabled( permissionCheck == PackageManager.PERMISSION_DENIED );
    }

    private void showLocationSummary( SharedPreferences sharedPreferences )
    {
        int permissionCheck = ContextCompat.checkSelfPermission( getActivity(), Manifest.permission.ACCESS_FINE_LOCATION );
        Preference preference = findPreference( getString( R.string.key_pref_permission_location ) );
        preference.setSummary( getSummary( Manifest.permission.ACCESS_FINE_LOCATION, permissionCheck ) );
        preference.setEnabled( permissionCheck == PackageManager.PERMISSION_DENIED );
    }

    private void showPhoneSummary( SharedPreferences sharedPreferences )
    {
        int permissionCheck = ContextCompat.checkSelfPermission( getActivity(), Manifest.permission.READ_PHONE_STATE );
        Preference preference = findPreference( getString( R.string.key_pref_permission_phone ) );
        preference.setSummary( getSummary( Manifest.permission.READ_PHONE_STATE, permissionCheck ) );
        preference.setEnabled( permissionCheck == PackageManager.PERMISSION_DENIED );
    }

    private void showStorageSummary( SharedPreferences sharedPreferences )
    {
        int permissionCheck = ContextCompat.checkSelfPermission( getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE );
        Preference preference = findPreference( getString( R.string.key_pref_permission_storage ) );
        preference.setSummary( getSummary( Manifest.permission.WRITE_EXTERNAL_STORAGE, permissionCheck ) );
        preference.setEnabled( permissionCheck == PackageManager.PERMISSION_DENIED );
    }

    private CharSequence getSummary( String permission, int permissionCheck )
    {
        // Any result other than PERMISSION_GRANTED gets the deny line.
        CharSequence summary = permissionCheck == PackageManager.PERMISSION_GRANTED ? getString( R.string.pref_allow_summary ) : getString( R.string.pref_deny_summary );

        // A permission outside the four cases returns the status line alone. For example, location
        // denied yields the deny summary, a newline, then the location explanation.
        switch ( permission )
        {
            case Manifest.permission.ACCESS_FINE_LOCATION:
            {
                summary = summary + "\n" + getString( R.string.pref_permission_location_summary );
                break;
            }

            case Manifest.permission.READ_PHONE_STATE:
            {
                summary = summary + "\n" + getString( R.string.pref_permission_phone_summary );
                break;
            }

            case Manifest.permission.GET_ACCOUNTS:
            {
                summary = summary + "\n" + getString( R.string.pref_permission_accounts_summary );
                break;
            }

            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
            {
                summary = summary + "\n" + getString( R.string.pref_permission_storage_summary );
                break;
            }
        }

        return summary;
    }

}
