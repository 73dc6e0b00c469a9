/*
 * Content provider through which other apps send commands. insert on pull.task imports or
 * refreshes a task given as JSON, and update runs one of three commands chosen by the URI path.
 * query and delete always throw, and getType returns null. The shared matcher is built once in
 * onCreate, which must run before insert or update.
 */
package com.dg.android.soda.provider;

import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.dg.android.soda.R;
import com.dg.soda.android.commons.SystemUtility;
import com.dg.soda.data.accessor.manager.TaskManager;
import com.dg.soda.data.accessor.provider.SodaDatabase;
import com.dg.soda.data.accessor.util.PrefsHelper;
import com.dg.soda.entity.task.Task;
import com.google.gson.Gson;

//
// Provider che espone Task da inserire in Soda che vengono da altre app installate.
//
public class ExternalCommandProvider extends ContentProvider
{
	
	/**
	 * Also used as the lock object in onCreate.
	 */
	private static final String TAG = ExternalCommandProvider.class.getSimpleName();
	
	private static final int CHECK_VERSION = 1;
	private static final int DB_CLEANUP = 2;
	private static final int DB_RESET_POSITIONS = 3;
	private static final int PULL_TASK = 10;
	
	private static UriMatcher sUriMatcher;

	@Override
	public boolean onCreate()
	{
		// Locking on the TAG string makes concurrent onCreate calls build the static matcher at
		// most once.
		synchronized (TAG) 
		{
			if (sUriMatcher == null) {
				sUriMatcher = buildUriMatcher();
			}
			return true;
		}
	}

	private UriMatcher buildUriMatcher()
	{
 	    final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

		// All commands share one authority and are told apart by their literal path.
		matcher.addURI("com.dg.soda.ExternalCommand", "check.version", CHECK_VERSION);
		matcher.addURI("com.dg.soda.ExternalCommand", "db.cleanup", DB_CLEANUP);
		matcher.addURI("com.dg.soda.ExternalCommand", "db.reset_positions", DB_RESET_POSITIONS);

        matcher.addURI("com.dg.soda.ExternalCommand", "pull.task", PULL_TASK);

		return matcher;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		throw new UnsupportedOperationException("Unsupported URI: " + uri);
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
	    // Only pull.task is accepted here; every other URI throws, including the paths that update
	    // handles.
	    switch (sUriMatcher.match(uri)) {
	    case PULL_TASK:
	      break;
	    default:
	      throw new UnsupportedOperationException("Unsupported URI: " + uri);
	    }
	    // The "task" value holds a Task serialized as JSON.
	    String task = values.getAsString("task");
	    Gson gson = new Gson();
	    Task t1 = gson.fromJson(task, Task.class);
	    // Looks up a stored task with the same uuid to decide between creating and updating.
	    Task t2 = TaskManager.findByUuid(getContext(), "com.dg.soda", t1.getUuid(), false,  false);
	    if (t2 == null) {
	      // For a new task, the id, parent, indentation and status are reset and all related lists
	      // are cleared, so the import creates a top-level task with no carried-over relations.
	      t1.setId(0L);
	      t1.setParentId(0L);
	      t1.setIndentation(0);
	      t1.setStatus(0L);
	      t1.getReminderList().clear();
	      t1.getFolderList().clear();
	      t1.getContextList().clear();
	      t1.getTagList().clear();
	      t1.getGoalList().clear();
	      t1.getAssigneeList().clear();
	      boolean disableRecurrence = false;
	      boolean removeStatus = false;
	      // An empty Task is passed as the previous state because there is none, and both flags
	      // are fixed to false.
	      TaskManager.save(getContext(), "com.dg.soda", t1, new Task(), disableRecurrence, removeStatus, null);
	    } else {
	      // A save happens only when the modified values differ; otherwise the stored task is
	      // returned unchanged.
	      if (t2.getModified() != t1.getModified()) {
	    	// Looked up again before t2 is changed, for use as the prior state passed to save.
	    	Task previousState = TaskManager.findByUuid(getContext(), "com.dg.soda", t1.getUuid(), false,  false);
	        // Only title, note, modified and completed are taken from the incoming task.
	        t2.setTitle(t1.getTitle());
	        t2.setNote(t1.getNote());
	        t2.setModified(t1.getModified());
	        t2.setCompleted(t1.getCompleted());
	        SharedPreferences prefs = PrefsHelper.getSettings(getContext());
	        // Unlike the new-task path, both flags come from user settings, with defaults read
	        // from string resources and parsed as booleans.
	        boolean disableRecurrence = 
	            prefs.getBoolean(getContext().getString(R.string.key_pref_task_disable_recurrence),
	                              Boolean.valueOf(getContext().getString(R.string.pref_task_disable_recurrence_default)));
	        boolean removeStatus =
	            prefs.getBoolean(getContext().getString(R.string.key_pref_events_remove_status), 
	                             Boolean.valueOf(getContext().getString(R.string.pref_events_remove_status_default)));
	        TaskManager.save(getContext(), "com.dg.soda", t2, previousState, disableRecurrence, removeStatus, null);
	      }
	      // Makes the returned URI carry the stored task's id.
	      t1 = t2;
	    }
	    // For example, .../pull.task with id 12 gives .../pull.task/12.
	    return uri.buildUpon().appendPath(Long.toString(t1.getId())).build();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		throw new UnsupportedOperationException("Unsupported URI: " + uri);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
	    // Returns -1 only when the version check fails and 0 for every other handled command;
	    // unknown URIs throw.
	    switch (sUriMatcher.match(uri))
	    {
	    // Verifica minVersion for the current app
	    case CHECK_VERSION :
	      Intent intent = new Intent ("com.dg.soda.vp.MAIN");
	      // Passes 22 as the required version to SystemUtility.isRequiredVersion for this intent
	      // action.
	      if (!SystemUtility.isRequiredVersion(getContext(), intent, 22)) {
	        return -1;
	      }
		  break;
	    // COMMAND : db cleanup
	    case DB_CLEANUP:
	      // invoco tutto ma staccato dalla preference
	      NotificationManager nm = (NotificationManager) getContext().getSystemService (Context.NOTIFICATION_SERVICE);
	      // Cancels all notifications this app has posted.
	      nm.cancelAll();
	      // delete Navigation prefs
  	      final SharedPreferences preferences = PrefsHelper.getNavigation(getContext());
    	  // commit writes synchronously, so the preference files are empty before initTaskPrefs
    	  // and the database reset run.
    	  preferences.edit().clear().commit();
	      // delete Notebook Sort preferences
    	  PrefsHelper.getNotebookSortCriteria(getContext()).edit().clear().commit();
    	  PrefsHelper.getQuickFilters(getContext()).edit().clear().commit();
      	  final SharedPreferences lastSortPreferences = PrefsHelper.getTaskSortCriteria(getContext());
	      lastSortPreferences.edit().clear().commit();
	      // Rebuilds the task preferences after the task sort criteria were cleared above.
	      PrefsHelper.initTaskPrefs(getContext());
	      // DB Reset
		  SodaDatabase helper = SodaDatabase.getHelper(getContext());
		  // Reinitializes the database through the shared helper.
		  helper.initDb();       
		  break;
	    // COMMAND : db reset positions
	    case DB_RESET_POSITIONS:
	      TaskManager.adminResetPositions(getContext(), "com.dg.soda");
	      break;
	    default:
	    	throw new UnsupportedOperationException("Unsupported URI: " + uri);
	    }
	    return 0;
	}

}
