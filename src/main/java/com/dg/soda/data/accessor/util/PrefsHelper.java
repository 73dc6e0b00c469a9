/*
 * Opens the app's private SharedPreferences files, with one getter per Prefs entry, all through
 * getPrefs in MODE_PRIVATE. It also answers whether the stored quick-action filters affect the
 * hierarchy and seeds the task sort preference when it is missing. Nothing is cached here; each
 * getter goes back to Context.
 */
package com.dg.soda.data.accessor.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.dg.soda.commons.constant.GlobalEnum;

import java.util.Map;

public final class PrefsHelper
{
  private PrefsHelper()
  {
  }

  public static final String FILTER_OP = "_op";

  public static SharedPreferences getAdmin(Context ctx)
  {
    return getPrefs(ctx, Prefs.Admin.fileName);
  }

  public static SharedPreferences getVersion(Context ctx)
  {
    return getPrefs(ctx, Prefs.Version.fileName);
  }

  public static SharedPreferences getSettings(Context ctx)
  {
    return getPrefs(ctx, Prefs.Settings.fileName);
  }

  public static SharedPreferences getNavigation(Context ctx)
  {
    return getPrefs(ctx, Prefs.Navigation.fileName);
  }

  public static SharedPreferences getHomeWidget(Context ctx)
  {
    return getPrefs(ctx, Prefs.HomeWidget.fileName);
  }

  public static SharedPreferences getNavCalendar(Context ctx)
  {
    return getPrefs(ctx, Prefs.NavCalendar.fileName);
  }

  public static SharedPreferences getQuickFilters(Context ctx)
  {
    return getPrefs(ctx, Prefs.QuickFilters.fileName);
  }

  public static SharedPreferences getQuickActionFilters(Context ctx)
  {
    return getPrefs(ctx, Prefs.QuickActionFilters.fileName);
  }
  
  /**
   * An empty filter file gives false, and more than one stored entry gives true. With exactly one
   * entry, any key other than quick_filter_hide_completed_option gives true; that key gives true
   * only when its value is neither the DONT_HIDE nor the HIDE code. The value must be stored as an
   * int, or the cast throws ClassCastException.
   */
  public static boolean isQuickActionFilterAffectingHierarchy(Context ctx)
  {
    boolean result = false;
    
    SharedPreferences sp = getQuickActionFilters(ctx);
    Map<String, ?> prefs = sp.getAll();
    
    if (prefs.isEmpty())
     {}
    else if (prefs.size() > 1)
      result = true;
    else
    {
      Object filCompleted = prefs.get(PrefKeys.quick_filter_hide_completed_option.name());
      
      if (filCompleted == null)
        result = true;
      else
      {
        int completedFil = ((Integer) filCompleted).intValue();
        result =   GlobalEnum.CompletedTaskFilterEnum.DONT_HIDE.code() != completedFil 
                && GlobalEnum.CompletedTaskFilterEnum.HIDE.code()       != completedFil;
      }
    }
    
    return result;
  }

  public static SharedPreferences getTaskSortCriteria(Context ctx)
  {
    return getPrefs(ctx, Prefs.TaskSortCriteria.fileName);
  }

  public static SharedPreferences getNotebookFilters(Context ctx)
  {
    return getPrefs(ctx, Prefs.NotebookFilters.fileName);
  }

  public static SharedPreferences getNotebookSortCriteria(Context ctx)
  {
    return getPrefs(ctx, Prefs.NotebookSortCriteria.fileName);
  }

  public static SharedPreferences getNoteSortCriteria(Context ctx)
  {
    return getPrefs(ctx, Prefs.NoteSortCriteria.fileName);
  }

  public static SharedPreferences getTimeZone(Context ctx)
  {
    return getPrefs(ctx, Prefs.TimeZone.fileName);
  }

  public static SharedPreferences getPhoneCallStatus(Context ctx)
  {
    return getPrefs(ctx, Prefs.PhoneCallStatus.fileName);
  }

  public static SharedPreferences getTransientPreferences(Context ctx)
  {
    return getPrefs(ctx, Prefs.TransientPrefs.fileName);
  }

  public static SharedPreferences getCloudPreferences(Context ctx)
  {
    return getPrefs(ctx, Prefs.CloudService.fileName);
  }

  /**
   * MODE_PRIVATE keeps the file to this app; Android returns the same SharedPreferences instance
   * for a given name within the process.
   */
  private static SharedPreferences getPrefs(Context ctx, String name)
  {
    SharedPreferences prefs = ctx.getSharedPreferences(name, Context.MODE_PRIVATE);
    return prefs;
  }

  /**
   * Writes 0 only when no value is stored yet, so an existing choice survives repeated calls;
   * commit writes synchronously, so the value is saved when the method returns.
   */
  public static void initTaskPrefs(Context ctx)
  {
    SharedPreferences taskSortCriteria = getTaskSortCriteria(ctx);
    // Long.MAX_VALUE marks a missing entry
    if (taskSortCriteria.getLong(PrefKeys.sort_criteria_id_enabled.name(), Long.MAX_VALUE) == Long.MAX_VALUE)
      taskSortCriteria.edit().putLong(PrefKeys.sort_criteria_id_enabled.name(), 0L).commit();
  }

}
