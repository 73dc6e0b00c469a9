/*
 * Builds the task-list settings screen from an XML resource and keeps the summaries of the minimum
 * item height and vertical space entries in line with their stored values. Each changed key is
 * sorted into one of two inherited flags: restartFlag for layout keys and dirtyFlag for
 * display-only keys. Keys that match no branch leave both flags as they were. onStop reads the
 * flags and sends at most one content-resolver notification. A restart takes precedence over a
 * plain task-list refresh.
 */
package com.dg.android.soda.ui.fragment.preference;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;

import com.dg.android.soda.R;
import com.dg.android.soda.provider.SodaProvider;
import com.dg.android.soda.provider.UiNotifyChangeProvider;
import com.dg.android.soda.ui.helper.TasklistDecorator;
import com.dg.android.soda.ui.view.MyPreference;
import com.dg.soda.data.accessor.util.ResourceHelper;

public class TasklistSettingsFragment extends AbstractSettingsFragment {

	@Override
	public void onCreateSettingsFragment(Bundle savedInstanceState) {

		// The preference tree must be loaded before the summary helpers below call findPreference,
		// which would otherwise return null.
		addPreferencesFromResource(R.xml.prefs_task_list);

		// Set summary to be the user-description for the selected value
		SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();

		// Summaries are set once at creation; after that they are refreshed only when one of their
		// two keys changes.
		setItemMinHeightSummary(sharedPreferences);
		setVerticalSpaceSummary(sharedPreferences);
	}

	@Override
	public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, String key) {
		super.onSharedPreferenceChanged(sharedPreferences, key);

		// The decorator is re-initialised with the activity on every change, whatever the key,
		// before the key is classified.
		TasklistDecorator.init(getActivity());

		// Keys are matched against string resources, so renaming a key in the resources keeps this
		// working, but a new key must be added to one of these branches or it has no effect on
		// onStop.
		if (key.equals(getString(R.string.key_pref_tasklist_show_start_date))
				|| key.equals(getString(R.string.key_pref_tasklist_show_due_date))
				|| key.equals(getString(R.string.key_pref_tasklist_show_eisenhower))
				|| key.equals(getString(R.string.key_pref_tasklist_show_energy))
				|| key.equals(getString(R.string.key_pref_tasklist_show_status))
				|| key.equals(getString(R.string.key_pref_tasklist_show_folder))
				|| key.equals(getString(R.string.key_pref_tasklist_show_context))
				|| key.equals(getString(R.string.key_pref_tasklist_show_tag))
				|| key.equals(getString(R.string.key_pref_tasklist_show_goal))) {

			// The cast holds only while these keys are declared as MyPreference in the task-list
			// XML; updateState lets the preference reflect the newly stored value.
			MyPreference preference = (MyPreference) findPreference(key);
			preference.updateState();
			dirtyFlag = true;

		} else if (key.equals(getString(R.string.key_pref_tasklist_divider_height))
				|| key.equals(getString(R.string.key_pref_tasklist_title_lines))
				|| key.equals(getString(R.string.key_pref_tasklist_note_lines))) {
			// Divider height and line counts change the list layout, so they ask for a
			// main-activity restart rather than a list refresh.
			restartFlag = true;

		} else if (key.equals(getString(R.string.key_pref_tasklist_min_item_height))
				|| key.equals(getString(R.string.key_pref_tasklist_vertical_space))) {

			// Both summaries are rebuilt whichever of the two keys changed; each call reads its
			// own key, so the other one is simply set to the same text again.
			setItemMinHeightSummary(sharedPreferences);
			setVerticalSpaceSummary(sharedPreferences);
			restartFlag = true;

		} else if (key.equals(getString(R.string.key_pref_tasklist_strike_out))
				|| key.equals(getString(R.string.key_pref_tasklist_edit_starred))
				|| key.equals(getString(R.string.key_pref_tasklist_show_start_date_icon))
				|| key.equals(getString(R.string.key_pref_tasklist_show_due_date_icon))
				|| key.equals(getString(R.string.key_pref_tasklist_show_duration))
				|| key.equals(getString(R.string.key_pref_tasklist_show_eisenhower_icon))
				|| key.equals(getString(R.string.key_pref_tasklist_show_energy_icon))
				|| key.equals(getString(R.string.key_pref_tasklist_show_type_icon))
				|| key.equals(getString(R.string.key_pref_tasklist_show_breadcrumb_path))
				|| key.equals(getString(R.string.key_pref_tasklist_show_note_icon))
				|| key.equals(getString(R.string.key_pref_tasklist_show_additional_notes_count_badge))
				|| key.equals(getString(R.string.key_pref_use_startdate_started_color))
				|| key.equals(getString(R.string.key_pref_use_startdate_today_color))
				|| key.equals(getString(R.string.key_pref_use_startdate_tomorrow_color))
				|| key.equals(getString(R.string.key_pref_use_startdate_next_7_color))
				|| key.equals(getString(R.string.key_pref_use_startdate_7_14_color))
				|| key.equals(getString(R.string.key_pref_use_startdate_next_30_color))
				|| key.equals(getString(R.string.key_pref_use_startdate_over_30_color))
				|| key.equals(getString(R.string.key_pref_use_duedate_overdue_color))
				|| key.equals(getString(R.string.key_pref_use_duedate_today_color))
				|| key.equals(getString(R.string.key_pref_use_duedate_tomorrow_color))
				|| key.equals(getString(R.string.key_pref_use_duedate_next_7_color))
				|| key.equals(getString(R.string.key_pref_use_duedate_7_14_color))
				|| key.equals(getString(R.string.key_pref_use_duedate_next_30_color))
				|| key.equals(getString(R.string.key_pref_use_duedate_over_30_color))
				|| key.equals(getString(R.string.key_pref_startdate_started_color))
				|| key.equals(getString(R.string.key_pref_startdate_today_color))
				|| key.equals(getString(R.string.key_pref_startdate_tomorrow_color))
				|| key.equals(getString(R.string.key_pref_startdate_next_7_color))
				|| key.equals(getString(R.string.key_pref_startdate_7_14_color))
				|| key.equals(getString(R.string.key_pref_startdate_next_30_color))
				|| key.equals(getString(R.string.key_pref_startdate_over_30_color))
				|| key.equals(getString(R.string.key_pref_duedate_overdue_color))
				|| key.equals(getString(R.string.key_pref_duedate_today_color))
				|| key.equals(getString(R.string.key_pref_duedate_tomorrow_color))
				|| key.equals(getString(R.string.key_pref_duedate_next_7_color))
				|| key.equals(getString(R.string.key_pref_duedate_7_14_color))
				|| key.equals(getString(R.string.key_pref_duedate_next_30_color))
				|| key.equals(getString(R.string.key_pref_duedate_over_30_color))) {
			// Icon, strike-out and date-colour keys only mark the list dirty, which makes onStop
			// notify the task URI.
			dirtyFlag = true;

		} else if (key.equals(getString(R.string.key_pref_tasklist_status_use_custom_color))
				|| key.equals(getString(R.string.key_pref_tasklist_folder_use_custom_color))
				|| key.equals(getString(R.string.key_pref_tasklist_context_use_custom_color))
				|| key.equals(getString(R.string.key_pref_tasklist_tag_use_custom_color))
				|| key.equals(getString(R.string.key_pref_tasklist_goal_use_custom_color))
				|| key.equals(getString(R.string.key_pref_tasklist_status_custom_color))
				|| key.equals(getString(R.string.key_pref_tasklist_folder_custom_color))
				|| key.equals(getString(R.string.key_pref_tasklist_context_custom_color))
				|| key.equals(getString(R.string.key_pref_tasklist_tag_custom_color))
				|| key.equals(getString(R.string.key_pref_tasklist_goal_custom_color))
				|| key.equals(getString(R.string.key_pref_tasklist_show_status_icon))
				|| key.equals(getString(R.string.key_pref_tasklist_show_folder_icon))
				|| key.equals(getString(R.string.key_pref_tasklist_show_context_icon))
				|| key.equals(getString(R.string.key_pref_tasklist_show_tag_icon))
				|| key.equals(getString(R.string.key_pref_tasklist_show_goal_icon))) {
			// Per-category custom colour and icon toggles have the same effect: a list refresh on
			// stop.
			dirtyFlag = true;

		} else if (key.equals(getString(R.string.key_pref_tasklist_folder_icon_one_for_all))
				|| key.equals(getString(R.string.key_pref_tasklist_context_icon_one_for_all))
				|| key.equals(getString(R.string.key_pref_tasklist_tag_icon_one_for_all))
				|| key.equals(getString(R.string.key_pref_tasklist_goal_icon_one_for_all))) {
			// The one-for-all icon switches also only request a refresh.
			dirtyFlag = true;

		} else if (key.equals(getString(R.string.key_pref_tasklist_status_decoration))
				|| key.equals(getString(R.string.key_pref_tasklist_folder_decoration))
				|| key.equals(getString(R.string.key_pref_tasklist_context_decoration))
				|| key.equals(getString(R.string.key_pref_tasklist_tag_decoration))
				|| key.equals(getString(R.string.key_pref_tasklist_goal_decoration))) {
			// Decoration choices for each category likewise only request a refresh.
			dirtyFlag = true;

		}
	}

	/**
	 * The stored value is itself a resource key name; ResourceHelper turns it into display text
	 * for the summary. If nothing is stored, the default key from the string resources is resolved
	 * instead, so the summary is never left unset.
	 */
	private void setItemMinHeightSummary(SharedPreferences sharedPreferences) {

		String DEFAULT_VALUE = getString(R.string.pref_tasklist_min_item_height_default);
		String itemMinHeightKey = sharedPreferences.getString(getString(R.string.key_pref_tasklist_min_item_height), DEFAULT_VALUE);

		String headerDateFormat = ResourceHelper.getStringFromKey(getActivity(), itemMinHeightKey);

		Preference preference = findPreference(getString(R.string.key_pref_tasklist_min_item_height));
		preference.setSummary(headerDateFormat);
	}

	/**
	 * Same lookup as the minimum-height summary, applied to the vertical-space value and its
	 * default.
	 */
	private void setVerticalSpaceSummary(SharedPreferences sharedPreferences) {

		String DEFAULT_VALUE = getString(R.string.pref_tasklist_vertical_space_default);
		String verticalSpaceKey = sharedPreferences.getString(getString(R.string.key_pref_tasklist_vertical_space),
				DEFAULT_VALUE);

		String itemMinHeight = ResourceHelper.getStringFromKey(getActivity(), verticalSpaceKey);

		Preference preference = findPreference(getString(R.string.key_pref_tasklist_vertical_space));
		preference.setSummary(itemMinHeight);
	}

	/**
	 * If both flags are set, only the restart notification is sent, because the branches are
	 * exclusive. super.onStop runs after the notification.
	 */
	@Override
	public void onStop() {

		if (restartFlag) {
			// A null observer in notifyChange means no single observer is left out of the
			// notification.
			Uri uri = UiNotifyChangeProvider.getRestartMainActivityUri();
			getActivity().getContentResolver().notifyChange(uri, null);

		} else if (dirtyFlag) {
			getActivity().getContentResolver().notifyChange(SodaProvider.getTaskUri(), null);
		}

		super.onStop();
	}
}
