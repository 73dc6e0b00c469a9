/*
 * Appearance settings page that shows the current theme, board tab and drag grip choices as
 * summaries and notifies other screens when a setting changes. onCreateSettingsFragment loads the
 * preferences and, for the appearance header, removes one option when isTablet is false and fills
 * in the summaries. onSharedPreferenceChanged then updates the matching summary and posts a
 * content resolver change notification on the URI for the affected screen.
 */
package com.dg.android.soda.ui.fragment.preference;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceCategory;

import com.dg.android.soda.R;
import com.dg.android.soda.provider.UiNotifyChangeProvider;

public class AppearanceSettingsFragment extends AbstractSettingsFragment {

   @Override
   public void onCreateSettingsFragment(Bundle savedInstanceState) {
      String headerKey = getArguments().getString("header_key");
      // Both branches load the same preferences, but only the appearance header gets the tablet
      // check and the initial summaries.
      if(getString(R.string.key_pref_appearance).equals(headerKey)) {
         addPreferencesFromResource(R.xml.prefs_appearance);
         disableUnwantedOptions();
         setThemeSummary(getPreferenceScreen().getSharedPreferences());
         setBoardTabSummary(getPreferenceScreen().getSharedPreferences());
         setDragGripSummary(getPreferenceScreen().getSharedPreferences());
      } else {
         addPreferencesFromResource(R.xml.prefs_appearance);
      }
   }

   private void disableUnwantedOptions() {
      // When isTablet is false, the board pin drawer preference is removed from the dashboard
      // category. This needs the preferences loaded first, so it runs after
      // addPreferencesFromResource.
      if(getResources().getBoolean(R.bool.isTablet) == false) {
         PreferenceCategory prefDashboard = (PreferenceCategory) findPreference(getString(R.string.key_pref_dashboard));
         prefDashboard.removePreference(findPreference(getString(R.string.key_pref_board_pin_drawer)));
      }
   }

   @Override
   public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
      super.onSharedPreferenceChanged(sharedPreferences, key);

      // A theme change notifies both restart URIs and then recreates the hosting activity.
      if(key.equals(getString(R.string.key_pref_theme))) {
         setThemeSummary(sharedPreferences);
         getActivity().getContentResolver().notifyChange(UiNotifyChangeProvider.getRestartMainActivityUri(), null);
         getActivity().getContentResolver().notifyChange(UiNotifyChangeProvider.getRestartTaskDetailUri(), null);
         getActivity().recreate();
      } else if(key.equals(getString(R.string.key_pref_board_tab))) {
         setBoardTabSummary(getPreferenceScreen().getSharedPreferences());
         getActivity().getContentResolver().notifyChange(UiNotifyChangeProvider.getRefreshTabbedDashboardUri(), null);
      } else if(key.equals(getString(R.string.key_pref_board_item_show_icon))) {
         getActivity().getContentResolver().notifyChange(UiNotifyChangeProvider.getBoardListItemRedraw(), null);
      } else if(key.equals(getString(R.string.key_pref_board_item_indentation))) {
         getActivity().getContentResolver().notifyChange(UiNotifyChangeProvider.getBoardListItemRedraw(), null);
      } else if(key.equals(getString(R.string.key_pref_tab_scroll_boards))) {
         getActivity().getContentResolver().notifyChange(UiNotifyChangeProvider.getRefreshTabbedDashboardUri(), null);
      } else if(key.equals(getString(R.string.key_pref_tab_scroll_tasklist))) {
         getActivity().getContentResolver().notifyChange(UiNotifyChangeProvider.getRestartMainActivityUri(), null);
      } else if(key.equals(getString(R.string.key_pref_drag_grip))) {
         setDragGripSummary(sharedPreferences);
         getActivity().getContentResolver().notifyChange(UiNotifyChangeProvider.getRestartMainActivityUri(), null);
      }
   }

   private void setThemeSummary(SharedPreferences sharedPreferences) {
      // The stored value is used as the name of a string resource, and the string with that name
      // becomes the summary; a stored value such as name resolves to the string resource called
      // name. The board tab and drag grip summaries use the same lookup.
      String themeKey = sharedPreferences.getString(getString(R.string.key_pref_theme), getString(R.string.pref_theme_default));
      int summary = getResources().getIdentifier(themeKey, "string", getActivity().getPackageName());
      findPreference(getString(R.string.key_pref_theme)).setSummary(summary);
   }

   private void setBoardTabSummary(SharedPreferences sharedPreferences) {
      String taskspinnerKey = sharedPreferences.getString(getString(R.string.key_pref_board_tab), getString(R.string.pref_board_tab_default));
      int summary = getResources().getIdentifier(taskspinnerKey, "string", getActivity().getPackageName());
      findPreference(getString(R.string.key_pref_board_tab)).setSummary(summary);
   }

   private void setDragGripSummary(SharedPreferences sharedPreferences) {
      String dragGripKey = sharedPreferences.getString(getString(R.string.key_pref_drag_grip), getString(R.string.pref_drag_grip_default));
      int summary = getResources().getIdentifier(dragGripKey, "string", getActivity().getPackageName());
      findPreference(getString(R.string.key_pref_drag_grip)).setSummary(summary);
   }
}
