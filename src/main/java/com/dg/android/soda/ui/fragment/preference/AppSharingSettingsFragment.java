/*
 * Settings page for choosing which task template is used for shared content and for notes to self,
 * each with a fallback template for when no title matches. Each of the four preferences opens a
 * TaskTemplatePickerDialogFragment with this fragment as its target and the preference key's
 * string resource id as the dialog id. onClick routes on that id, stores the chosen id as a long
 * under the matching key, and then refreshes titles and enabled states through
 * setAppSharingSummary. Stored values default to INBOX_ID and may hold a special id such as
 * MATCH_TITLE_ID instead of a real template.
 */
package com.dg.android.soda.ui.fragment.preference;

import android.app.DialogFragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;

import com.dg.android.soda.R;
import com.dg.android.soda.ui.fragment.dialog.TaskTemplatePickerDialogFragment;
import com.dg.soda.data.accessor.dao.TaskTemplateDao;
import com.dg.soda.entity.template.TaskTemplate;

public class AppSharingSettingsFragment extends AbstractSettingsFragment implements TaskTemplatePickerDialogFragment.OnDialogClickListener {

   @Override
   public void onCreateSettingsFragment(Bundle savedInstanceState) {
      // Only the app sharing header loads these preferences; for any other header the screen stays
      // empty and no listeners are registered.
      String headerKey = getArguments().getString("header_key");
      if(getString(R.string.key_pref_app_sharing).equals(headerKey)) {
         addPreferencesFromResource(R.xml.prefs_app_sharing);
         setAppSharingSummary();
         registerListeners();
      }
   }

   private void registerListeners() {
      // The click handlers capture prefs, so each picker opens with the value stored at the time
      // of the click.
      final SharedPreferences prefs = getPreferenceScreen().getSharedPreferences();

      Preference pref = findPreference(getString(R.string.key_pref_task_template_for_app_sharing));
      pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

         @Override
         public boolean onPreferenceClick(Preference preference) {
            // The main pickers offer both the picker row and the title-matching row.
            DialogFragment dialog = TaskTemplatePickerDialogFragment
                  .newInstance(R.string.key_pref_task_template_for_app_sharing, prefs.getLong(
                        getString(R.string.key_pref_task_template_for_app_sharing), TaskTemplatePickerDialogFragment.INBOX_ID), true, true);
            dialog.setTargetFragment(AppSharingSettingsFragment.this, 0);
            dialog.show(AppSharingSettingsFragment.this.getFragmentManager(), null);
            return true;
         }
      });

      pref = findPreference(getString(R.string.key_pref_task_template_for_app_sharing_no_matches));
      pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

         @Override
         public boolean onPreferenceClick(Preference preference) {
            // The no-match pickers leave out the title-matching row, so a fallback cannot itself
            // be set to title matching.
            DialogFragment dialog = TaskTemplatePickerDialogFragment.newInstance(
                  R.string.key_pref_task_template_for_app_sharing_no_matches, prefs.getLong(
                        getString(R.string.key_pref_task_template_for_app_sharing_no_matches), TaskTemplatePickerDialogFragment.INBOX_ID), true, false);
            dialog.setTargetFragment(AppSharingSettingsFragment.this, 0);
            dialog.show(AppSharingSettingsFragment.this.getFragmentManager(), null);
            return true;
         }
      });

      pref = findPreference(getString(R.string.key_pref_task_template_for_note_to_self));
      pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

         @Override
         public boolean onPreferenceClick(Preference preference) {
            DialogFragment dialog = TaskTemplatePickerDialogFragment.newInstance(
                  R.string.key_pref_task_template_for_note_to_self, prefs.getLong(
                        getString(R.string.key_pref_task_template_for_note_to_self), TaskTemplatePickerDialogFragment.INBOX_ID), true, true);
            dialog.setTargetFragment(AppSharingSettingsFragment.this, 0);
            dialog.show(AppSharingSettingsFragment.this.getFragmentManager(), null);
            return true;
         }
      });

      pref = findPreference(getString(R.string.key_pref_task_template_for_note_to_self_no_matches));
      pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

         @Override
         public boolean onPreferenceClick(Preference preference) {
            DialogFragment dialog = TaskTemplatePickerDialogFragment.newInstance(
                  R.string.key_pref_task_template_for_note_to_self_no_matches, prefs.getLong(
                        getString(R.string.key_pref_task_template_for_note_to_self_no_matches), TaskTemplatePickerDialogFragment.INBOX_ID), true, false);
            dialog.setTargetFragment(AppSharingSettingsFragment.this, 0);
            dialog.show(AppSharingSettingsFragment.this.getFragmentManager(), null);
            return true;
         }
      });
   }

   /**
    * The main choices are refreshed here and the no-match choices inside hideIfNotNeeded, so all
    * four preference titles are updated.
    */
   private void setAppSharingSummary() {

      hideIfNotNeeded(R.string.key_pref_task_template_for_app_sharing, R.string.key_pref_task_template_for_app_sharing_no_matches,
            R.string.key_pref_task_template_for_app_sharing_remove_keyword);

      hideIfNotNeeded(R.string.key_pref_task_template_for_note_to_self, R.string.key_pref_task_template_for_note_to_self_no_matches,
            R.string.key_pref_task_template_for_note_to_self_remove_keyword);

      setTemplateSummary(getString(R.string.key_pref_task_template_for_app_sharing));
      setTemplateSummary(getString(R.string.key_pref_task_template_for_note_to_self));
   }

   /**
    * Enables the no-match and remove-keyword preferences only when the main choice is
    * MATCH_TITLE_ID and disables them otherwise; the preferences stay on screen in both cases.
    */
   private void hideIfNotNeeded(int preferenceKeyId, int noMatchPreferenceKeyId, int removeKeywordPreferenceId) {
      long templateId = getPreferenceScreen().getSharedPreferences().getLong(getString(preferenceKeyId), TaskTemplatePickerDialogFragment.INBOX_ID);
      Preference pref = findPreference(getString(noMatchPreferenceKeyId));
      Preference pref2 = findPreference(getString(removeKeywordPreferenceId));
      pref.setEnabled(templateId == TaskTemplatePickerDialogFragment.MATCH_TITLE_ID);
      pref2.setEnabled(templateId == TaskTemplatePickerDialogFragment.MATCH_TITLE_ID);
      setTemplateSummary(getString(noMatchPreferenceKeyId));
   }

   /**
    * Writes the choice into the preference title rather than the summary. Special ids map to fixed
    * strings: for example, -2 shows the match-title string with no database lookup. Any other id
    * is looked up as a template, and when the lookup returns null the Inbox title is shown.
    */
   private void setTemplateSummary(String key) {
      long id = getPreferenceScreen().getSharedPreferences().getLong(key, TaskTemplatePickerDialogFragment.INBOX_ID);
      if(id == TaskTemplatePickerDialogFragment.PICKER_ID) {
         findPreference(key).setTitle(R.string.pref_task_template_picker);
      } else if(id == TaskTemplatePickerDialogFragment.MATCH_TITLE_ID) {
         findPreference(key).setTitle(R.string.pref_task_template_match_title);
      } else {
         TaskTemplate template = TaskTemplateDao.findById(getActivity(), id, "com.dg.soda");
         if(template == null) {
            findPreference(key).setTitle(R.string.Inbox);
         } else {
            findPreference(key).setTitle(template.getTitle());
         }
      }
   }

   @Override
   public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
      super.onSharedPreferenceChanged(sharedPreferences, key);
   }

   @Override
   public void onClick(int dialogId, long templateId) {
      // The dialog ids are the same string resource ids used for the preference keys, so each case
      // writes to the key its picker was opened for. An unknown id writes nothing but still
      // triggers the refresh below.
      switch(dialogId){
         case R.string.key_pref_task_template_for_app_sharing:
            // commit returns only after the value is written, so the refresh below sees the new
            // choice.
            getPreferenceScreen().getSharedPreferences().edit()
                  .putLong(getString(R.string.key_pref_task_template_for_app_sharing), templateId).commit();
            break;
         case R.string.key_pref_task_template_for_app_sharing_no_matches:
            getPreferenceScreen().getSharedPreferences().edit()
                  .putLong(getString(R.string.key_pref_task_template_for_app_sharing_no_matches), templateId).commit();
            break;
         case R.string.key_pref_task_template_for_note_to_self:
            getPreferenceScreen().getSharedPreferences().edit()
                  .putLong(getString(R.string.key_pref_task_template_for_note_to_self), templateId).commit();
            break;
         case R.string.key_pref_task_template_for_note_to_self_no_matches:
            getPreferenceScreen().getSharedPreferences().edit()
                  .putLong(getString(R.string.key_pref_task_template_for_note_to_self_no_matches), templateId).commit();
            break;
      }
      setAppSharingSummary();
   }

   /**
    * Cancelling leaves the stored value unchanged.
    */
   @Override
   public void onCancel(int dialogId) {}
}
