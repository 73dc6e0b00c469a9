/*
 * Names each SharedPreferences file the app opens and gives each file a backup flag; PrefsHelper
 * opens every file through its fileName.
 */
package com.dg.soda.data.accessor.util;

public enum Prefs
{
  Admin("soda_admin", true),
  Version("soda_version", true),

  Settings("soda_settings", true),

  Navigation("soda_navigation", true),
  HomeWidget("soda_home_widget", false),
  NavCalendar("soda_nav_calendar", true),
  QuickFilters("soda_quick_filters", true),
  QuickActionFilters("soda_quick_action_filters", true),
  TaskSortCriteria("soda_task_sort_criteria", true),
  NotebookFilters("soda_notebook_filters", true),
  NotebookSortCriteria("soda_notebook_sort_criteria", true),
  NoteSortCriteria("soda_note_sort_criteria", true),

  TimeZone("soda_timezone", false),
  PhoneCallStatus("soda_phone_call_status", false),

  CloudService("soda_cloud", false),

  TransientPrefs("soda_transient_prefs", false);

  /**
   * Passed to Context.getSharedPreferences, so changing it opens an empty file and leaves the old
   * values behind.
   */
  public final String fileName;
  /**
   * True for most files; HomeWidget, TimeZone, PhoneCallStatus, CloudService and TransientPrefs
   * are false.
   */
  public final boolean backup;

  Prefs(String n, boolean backup)
  {
    this.fileName = n;
    this.backup = backup;
  }
  
}
