/*
 * Opens "soda.sqlite" through a single SQLiteOpenHelper shared by the process, creates its schema
 * from '#'-separated SQL held in string resources and inserts the default rows. onCreate,
 * onUpgrade and initDb each run createSchema and then addDefaults, and each step commits in its
 * own transaction. onUpgrade also clears a stored navigation preference before rebuilding.
 */
package com.dg.soda.data.accessor.provider;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dg.soda.android.commons.Logger;
import com.dg.soda.data.accessor.R;
import com.dg.soda.data.accessor.util.PositionUtil;

/**
 * SQLite helper that creates the soda database schema and fills in its 
 * default records.
 */
public class SodaDatabase extends SQLiteOpenHelper {
	private static final String TAG = "SodaDatabase";

	private static final String DATABASE_NAME = "soda.sqlite";
	/**
	 * Raising DATABASE_VERSION makes onUpgrade rerun createSchema and addDefaults on the existing
	 * file, so the resource SQL and the default inserts must succeed against tables and rows that
	 * already exist.
	 */
	private static final int VER_LAUNCH = 43;
	private static final int DATABASE_VERSION = VER_LAUNCH;

	private final Context mContext;

	/** Singleton instance of SodaDatabase. */
	private static SodaDatabase mOpenHelper;

	/**
	 * Returns an instance of the SodaDatabase singleton.
	 * 
	 * @param context The context to create the instance of the SodaDatabase 
	 * 	singleton.
	 * 
	 * @return The SodaDatabase singleton instance.
	 */
	public synchronized static SodaDatabase getHelper(Context context) {
		if (mOpenHelper == null) {
			// The application context is kept so the singleton holds no reference to a
			// shorter-lived context such as an Activity.
			mOpenHelper = new SodaDatabase(context.getApplicationContext());
		}
		return mOpenHelper;
	}

	private SodaDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createSchema(db);
		addDefaults(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Logger.d(TAG, "onUpgrade() from " + oldVersion + " to " + newVersion);
		// Reset the stored menu open state.
		mContext.getSharedPreferences("soda_navigation",
				Context.MODE_PRIVATE)
				.edit().remove("is_menu_open")
				.commit();

		createSchema(db);
		addDefaults(db);
	}

	public void initDb() {
		// Opening the writable database can itself run onCreate or onUpgrade, so the schema and
		// defaults may be applied twice in one call.
		SQLiteDatabase db = getWritableDatabase();
		createSchema(db);
		addDefaults(db);
		// Closes the helper's shared database; a later getReadableDatabase or getWritableDatabase
		// call opens it again.
		db.close();
	}

	public void createSchema(SQLiteDatabase db) {
		final String[] taskSortSQL;
		final String[] sort_criteria;
		final String[] templateSQL;
		final String[] triggersSQL;
		final String[] dashboardsSQL;

		// Each resource holds several statements split on '#', so no single statement may contain
		// that character.
		dashboardsSQL = mContext.getString(
				R.string.Database_onCreate_Dashboard)
				.split("#");
		sort_criteria = mContext
				.getString(R.string.Database_onCreate_Sort)
				.split("#");
		templateSQL = mContext.getString(
				R.string.Database_onCreate_TaskTemplate)
				.split("#");
		taskSortSQL = mContext.getString(R.string.Database_onCreate_Task)
				.split("#");
		triggersSQL = mContext.getString(
				R.string.Database_onCreate_Triggers)
				.split("#");

		// One transaction covers all five groups, so either the whole schema commits or none of
		// it; triggers run last so the tables they are defined on already exist.
		db.beginTransaction();
		try {
			// Create tables and triggers
			execMultipleSQL(db, dashboardsSQL);
			execMultipleSQL(db, sort_criteria);
			execMultipleSQL(db, templateSQL);
			execMultipleSQL(db, taskSortSQL);
			execMultipleSQL(db, triggersSQL);
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			Log.e(TAG, "Error creating tables and debug data", e);
			// endTransaction in finally rolls back the uncommitted work before the exception
			// reaches the caller.
			throw e;
		} finally {
			db.endTransaction();
		}
	}

	private void updateSchema(SQLiteDatabase db) {
		final String[] sqlStmts;

		// Update statements, separated by '#'
		sqlStmts = mContext.getString(R.string.Database_onUpdate).split("#");

		db.beginTransaction();
		try {
			// Update tables
			execMultipleSQL(db, sqlStmts);
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			Log.e(TAG, "Error updating tables and debug data", e);
			throw e;
		} finally {
			db.endTransaction();
		}
	}

	/* Add Default Records */
	private void addDefaults(SQLiteDatabase db) {

		db.beginTransaction();
		try {
			// A single timestamp is taken so every default row gets the same time.
			final long now = System.currentTimeMillis();

			// Main
			int folderId = 14;
			int position = 1;
			SodaTableInit.initMain(db, PositionUtil.getPosition(folderId, position), now);
			position++;
			// Start Date
			SodaTableInit.initStartDate(db, PositionUtil.getPosition(folderId, position), now);
			position++;
			// Due Date
			SodaTableInit.initDueDate(db, PositionUtil.getPosition(folderId, position), now);
			position++;
			// Calendar
			SodaTableInit.initCalendar(db, PositionUtil.getPosition(folderId, position), now);
			position++;
			// Priority
			SodaTableInit.initPriority(db, PositionUtil.getPosition(folderId, position), now);
			position++;
			// Urgent/Important
			SodaTableInit.initUrgentImportant(db, PositionUtil.getPosition(folderId, position), now);
			position++;
			// Folders
			SodaTableInit.initFolder(db, PositionUtil.getPosition(folderId, position), now);
			position++;
			// Contexts
			SodaTableInit.initContext(db, PositionUtil.getPosition(folderId, position), now);
			position++;
			// Tags
			SodaTableInit.initTag(db, PositionUtil.getPosition(folderId, position), now);
			position++;
			// Goals
			SodaTableInit.initGoal(db, PositionUtil.getPosition(folderId, position), now);
			position++;
			// Status
			SodaTableInit.initStatus(mContext, db, PositionUtil.getPosition(folderId, position), now);
			position++;
			// Assignee
			SodaTableInit.initAssignee(db, PositionUtil.getPosition(folderId, position), now);
			position++;
			// Custom
			SodaTableInit.initCustom(db, PositionUtil.getPosition(folderId, position), now);

			// Sort criteria
			SodaTableInit.initSort(mContext, db);
			// Task template
			SodaTableInit.initTaskTemplate(mContext, db);

			db.setTransactionSuccessful();
		} catch (SQLException e) {
			Log.e(TAG, "Error inserting defaults", e);
			throw e;
		} finally {
			db.endTransaction();
		}
	}

	protected void execMultipleSQL(SQLiteDatabase db, String[] sql) {
		for (String s : sql) {
			// Blank pieces, such as the empty string after a trailing '#', are skipped, since
			// execSQL is not given empty statements.
			if (s.trim().length() > 0) {
				db.execSQL(s);
			}
		}
	}
}
