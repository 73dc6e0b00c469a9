/*
 * Runs the tools settings screen: backup schedule time, automatic backup alarm, backup encryption,
 * and the cloud service and network used for backups. Click listeners open dialogs, and the dialog
 * callbacks write their results back into SharedPreferences. The change handler then updates
 * summaries, alarms and dependent items. Encryption goes through a disclaimer dialog and then a
 * password dialog, both tagged REQ_ENCRYPTION_PWD. The encrypted password is stored on success; if
 * the user backs out with no stored password, the checkbox is cleared. onResume recomputes every
 * summary and enables the network and charging items only when a cloud service is chosen.
 */
package com.dg.android.soda.ui.fragment.preference;

import android.app.DialogFragment;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import com.dg.android.soda.R;
import com.dg.android.soda.backup.CloudBackupManager;
import com.dg.android.soda.backup.CloudServiceNamePickerDialogFragment;
import com.dg.android.soda.backup.SqliteBackupRestoreManager;
import com.dg.android.soda.ui.fragment.dialog.BasicDialogFragment;
import com.dg.android.soda.ui.fragment.dialog.PasswordDialogFragment;
import com.dg.android.soda.ui.fragment.dialog.TimePickerDialogFragment;
import com.dg.android.soda.util.ApplUtility;
import com.dg.android.soda.util.DateHelper;
import com.dg.soda.android.commons.Crypto;
import com.dg.soda.android.commons.SystemUtility;
import com.dg.soda.commons.util.StringUtils;
import com.doomonafireball.betterpickers.radialtimepicker.RadialTimePickerDialog;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class ToolsSettingsFragment extends AbstractSettingsFragment implements BasicDialogFragment.Callbacks,
		PasswordDialogFragment.Callbacks, TimePickerDialogFragment.Callbacks, RadialTimePickerDialog.OnTimeSetListener,
		com.doomonafireball.betterpickers.timepicker.TimePickerDialogFragment.TimePickerDialogHandler,
		CloudServiceNamePickerDialogFragment.OnDialogClickListener {

	/**
	 * This request code is shared by the disclaimer and password dialogs; the dialog callbacks
	 * throw IllegalStateException for any other id.
	 */
	private static final int REQ_ENCRYPTION_PWD = 1;
	
	@Override
	public void onCreateSettingsFragment(Bundle savedInstanceState) {

		addPreferencesFromResource(R.xml.prefs_tools);

		final SharedPreferences sharedPreferences = getPreferenceScreen()
				.getSharedPreferences();

		// Opens the picker at the currently stored backup time; the chosen time returns through
		// one of the onTimeSet callbacks this fragment implements.
		Preference schedulePref = findPreference(getString(R.string.key_pref_schedule_time));
		schedulePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Calendar time = SqliteBackupRestoreManager.getBackupTimeFromPreference(getActivity(), sharedPreferences);
				DateHelper.showTimePicker(ToolsSettingsFragment.this, time.getTimeInMillis(), null, 0, TAG);
				return true;
			}
		});

		Preference passwordPref = findPreference(getString(R.string.key_pref_change_password));
		passwordPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Passing a null password makes the dialog appear whenever encryption is on, so an
				// existing password can be replaced.
				checkEncryptionPassword(sharedPreferences, null);
				return true;
			}
		});
		
		Preference cloudService = findPreference(getString(R.string.key_pref_backup_cloud_service));
		cloudService.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// An empty string stands for "no cloud service chosen".
				String code = sharedPreferences.getString(getString(R.string.key_pref_backup_cloud_service), "");
				DialogFragment fragment = CloudServiceNamePickerDialogFragment
						.newInstance(getString(R.string.pref_backup_cloud_service), code);

				// The picker targets this fragment, so its selection is delivered to
				// onClick(String) below.
				fragment.setTargetFragment(ToolsSettingsFragment.this, 0);
				fragment.show(getFragmentManager(), CloudServiceNamePickerDialogFragment.TAG);
				return true;
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		final SharedPreferences sharedPreferences = getPreferenceScreen()
				.getSharedPreferences();
		// Summaries are recomputed each time the screen resumes, not only when a key changes.
		showTimeSummary(sharedPreferences);

		String kValue = sharedPreferences.getString(getString(R.string.key_pref_backup_cloud_service), "");
		showCloudSummary(sharedPreferences, kValue);
		showNetworkSummary(sharedPreferences, sharedPreferences.getString(getString(R.string.key_pref_backup_cloud_network), getString(R.string.pref_backup_cloud_network_default)));
		
		// cloud service dependant items
		checkDependOnCloudService(kValue);
	}

	/**
	 * Both dependent items are enabled only when the service code is non-blank; an empty or
	 * whitespace-only code disables them.
	 */
	private void checkDependOnCloudService(final String kCloudService) {
		
		System.out.println("cloudService = [" + kCloudService + "]");
		boolean enable = StringUtils.isNotBlank(kCloudService);
		findPreference(getString(R.string.key_pref_backup_cloud_network)).setEnabled(enable);
		findPreference(getString(R.string.key_pref_backup_while_charging)).setEnabled(enable);
	}

	@Override
	public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, String key) {
		super.onSharedPreferenceChanged(sharedPreferences, key);

		if (key.equals(getString(R.string.key_pref_automatic_backup))) {
			manageAutomaticBackupAlarm(sharedPreferences);

		} else if (key.equals(getString(R.string.key_pref_schedule_time))) {
			showTimeSummary(sharedPreferences);
			// A new time updates the summary and re-runs the alarm logic, which reschedules only
			// if automatic backup is on.
			manageAutomaticBackupAlarm(sharedPreferences);
		
		} else if (key.equals(getString(R.string.key_pref_encryption))) {
			// The dialog opens only when encryption was just switched on and no encrypted password
			// is stored yet; switching it off does nothing here.
			String password = sharedPreferences.getString(getString(R.string.key_pref_encrypted_password), null);
			checkEncryptionPassword(sharedPreferences, password);
		
		} else if (key.equals(getString(R.string.key_pref_backup_cloud_service))) {
			String kValue = sharedPreferences.getString(key, "");
			showCloudSummary(sharedPreferences, kValue);
			
			// depending partners
			checkDependOnCloudService(kValue);
			
		} else if (key.equals(getString(R.string.key_pref_backup_cloud_network))) {
			String kValue = sharedPreferences.getString(key, "");
			showNetworkSummary(sharedPreferences, kValue);
			
		}
	}

	private void showTimeSummary(final SharedPreferences sharedPreferences) {

		Calendar time = SqliteBackupRestoreManager.getBackupTimeFromPreference(getActivity(), sharedPreferences);
		CharSequence timeAsString = DateHelper.formatTimeOrEmpty(getActivity(), time.getTimeInMillis(),
					time.getTimeZone().getID(), DateHelper.getTimeFormatPattern(getActivity()));

		Preference preference = findPreference(getString(R.string.key_pref_schedule_time));
		preference.setSummary(timeAsString);
	}

    /**
     * Finds the code's position in the values array and uses that same position in the entries
     * array for the title. Position 0 gets no summary; any other position shows that service's
     * account name. For example, a code at position 2 sets the title to entries[2] and the summary
     * to the account name.
     */
    private void showCloudSummary(SharedPreferences sharedPreferences, final String kValue) {
        Resources res = getResources();
        List<String> codeList = Arrays.asList(res.getStringArray(R.array.backup_cloud_service_values));
        int index = codeList.indexOf(kValue);

        Preference preference = findPreference(getString(R.string.key_pref_backup_cloud_service));
        preference.setTitle(res.getStringArray(R.array.backup_cloud_service_entries)[index]);

        // Clearing first means that switching back to the first entry removes a previously shown
        // account name.
        preference.setSummary(null);
        if (index > 0)
            preference.setSummary(CloudBackupManager.getAccountName(getActivity(), kValue));
    }

	/**
	 * Uses the same values-to-entries position mapping as the cloud service, but writes the entry
	 * as the summary.
	 */
	private void showNetworkSummary(final SharedPreferences sharedPreferences, final String kValue) {
		
		Resources res = getResources();
		List<String> codeList = Arrays.asList(res.getStringArray(R.array.pref_backup_cloud_network_values));
		int index = codeList.indexOf(kValue);

		Preference preference = findPreference(getString(R.string.key_pref_backup_cloud_network));
		preference.setSummary(res.getStringArray(R.array.pref_backup_cloud_network_entries)[index]);
	}

	// ----------------- Time Picker: Callbacks -----------------------

	@Override
	public void onDialogTimeSet(int fieldCodeId, int hourOfDay, int minute) {
		// Both picker adapters funnel into the int-based onTimeSet so there is a single place that
		// stores the time.
		onTimeSet(fieldCodeId, hourOfDay, minute);
	}

	@Override
	public void onTimeSet(RadialTimePickerDialog dialog, int hourOfDay, int minute) {
		onTimeSet(dialog.getTargetRequestCode(), hourOfDay, minute);
	}

	@Override
	public void onTimeSet(int fieldCodeId, int hourOfDay, int minute) {
		// Only hour and minute are taken from the picker; the date part comes from "now". The
		// formatted string, not a timestamp, is stored, and that write reaches
		// onSharedPreferenceChanged for the schedule-time key.
		Calendar now = DateHelper.getNowNoSecIfNotSet(0L, null);
		now.set(Calendar.HOUR_OF_DAY, hourOfDay);
		now.set(Calendar.MINUTE, minute);

		CharSequence timeAsString = DateHelper
				.formatTimeOrEmpty(getActivity(), now.getTimeInMillis(), null, "kk:mm");

		SharedPreferences sharedPreferences = getPreferenceScreen()
				.getSharedPreferences();
		sharedPreferences.edit()
				.putString(getString(R.string.key_pref_schedule_time), timeAsString.toString())
				.apply();
	}

	// ------------ Password dialg Callbacks --------------

	private void checkEncryptionPassword(final SharedPreferences sharedPreferences, final String password) {
		
		// Encryption counts as off when the key has never been stored.
		boolean activate = sharedPreferences.getBoolean(getString(R.string.key_pref_encryption), false);
		// password dialog
		if (activate && StringUtils.isEmpty(password)) {
			DialogFragment fragment = BasicDialogFragment.newInstance(
					getString(R.string.pref_encryption),
					getDisclaimer(), true, getString(R.string.action_continue_operation), getString(R.string.action_cancel_operation));

			// The request code lets dialogPositiveClick and the cancel callbacks recognise this
			// disclaimer.
			fragment.setTargetFragment(this, REQ_ENCRYPTION_PWD);
			fragment.show(getFragmentManager(), null);

		}
	}

	private String getDisclaimer() {
		// The raw disclaimer text is used as a format string with the app name as its only
		// argument.
		String disclaimer = String.format(SystemUtility.getRawData(getActivity(), "encryption_disclaimer"), getString(R.string.app_name));
		return disclaimer;
	}

	@Override
	public void dialogPositiveClick(int id) {
		// Accepting the disclaimer opens the password dialog under the same request code, so
		// passwordChanged and the cancel paths stay tied to the encryption flow.
		if (id == REQ_ENCRYPTION_PWD) {
			DialogFragment fragment = PasswordDialogFragment.newInstance(
					getString(R.string.pref_encryption));
			fragment.setTargetFragment(this, REQ_ENCRYPTION_PWD);
			fragment.show(getFragmentManager(), null);

		} else {
			throw new IllegalStateException();
		}
	}

	@Override
	public void dialogNegativeClick(int id) {

		if (id == REQ_ENCRYPTION_PWD) {
			// Declining and cancelling both reconcile the checkbox with whether a password exists.
			verifyEncryptionCheboxStatus();
		} else {
			throw new IllegalStateException();
		}
	}
	
	@Override
	public void dialogCancelled(int id) {
		
		if (id == REQ_ENCRYPTION_PWD) {
			verifyEncryptionCheboxStatus();

		} else {
			throw new IllegalStateException();
		}
	}
	
	private void verifyEncryptionCheboxStatus() {
		
		final SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();
		String password = sharedPreferences.getString(getString(R.string.key_pref_encrypted_password), null);
		
		// Unchecking happens only when no password is stored. The resulting change event re-enters
		// checkEncryptionPassword with encryption off, so no dialog reopens.
		if (StringUtils.isEmpty(password)) {
			CheckBoxPreference checkbox = (CheckBoxPreference) findPreference(getString(R.string.key_pref_encryption));
			checkbox.setChecked(false);
		}
	}

	@Override
	public void passwordChanged(int id, String password) {

		// Only the Crypto.encryptPwd result is written; the plain password passed in is not
		// stored.
		final SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();

		// encrypt password on storage
		sharedPreferences.edit()
				.putString(getString(R.string.key_pref_encrypted_password), Crypto.encryptPwd(password))
				.apply();
	}

	// ----------------- automatic backup ---------------------------

	private void manageAutomaticBackupAlarm(final SharedPreferences sharedPreferences) {

		// When automatic backup is on, the alarm is scheduled first and storage permission is
		// requested only if it is not yet granted; otherwise the alarm is cancelled.
		if (sharedPreferences.getBoolean(getString(R.string.key_pref_automatic_backup), false)) {

			SqliteBackupRestoreManager.scheduleAutomaticBackup(getActivity());
			if (!ApplUtility.isPermissionGranted(getActivity(), ApplUtility.PermissionInfo.WRITE_EXTERNAL_STORAGE)) {
				ApplUtility.requestPermissionDialog(getActivity(), ApplUtility.PermissionInfo.WRITE_EXTERNAL_STORAGE, true);
			}

		} else {
			SqliteBackupRestoreManager.cancelAutomaticBackupAlarm(getActivity());
		}
	}

	@Override
	public void onClick(String kCode) {

		final SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();
		// Storing the code fires the change handler, which also refreshes dependent items; the
		// summary is additionally updated directly here.
		sharedPreferences.edit()
				.putString(getString(R.string.key_pref_backup_cloud_service), kCode)
				.apply();
		
		showCloudSummary(sharedPreferences, kCode);
	}

}
