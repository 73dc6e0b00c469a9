/*
 * Collects string constants shared across the app: intent action names under the com.dg.soda
 * namespace and plain key names. As interface fields they are implicitly public, static and final.
 */
package com.dg.soda.android.commons;

/*
 * Interface to enclose common intents
 */
public interface SodaIntents {
	String ACTION_ALARM = "com.dg.soda.intent.action.ALARM";

	String ACTION_EDIT = "com.dg.soda.intent.action.EDIT";

	String ACTION_DONE = "com.dg.soda.intent.action.DONE";

	String ACTION_SKIP = "com.dg.soda.intent.action.SKIP";

	String ACTION_SNOOZE = "com.dg.soda.intent.action.SNOOZE";

	String ACTION_SODA_FINISH = "com.dg.soda.intent.action.FINISH";

	/**
	 * Unlike most actions here, these two use the com.dg.soda.vp prefix.
	 */
	String ACTION_SODA_VP = "com.dg.soda.vp.MAIN";
	String ACTION_SODA_VP_SEND_TASK = "com.dg.soda.vp.SEND_TASK";

	String ACTION_SODA_NOTIFICATION_DIALOG = "com.dg.soda.intent.action.SODA_NOTIFICATION_DIALOG";

	String ACTION_DISMISS = "com.dg.soda.intent.action.DISMISS";


	String ACTION_FLOATING_CHECK = "com.dg.soda.intent.action.FLOATING_CHECK";

	/**
	 * This action and ACTION_SODA_SHORTCUT leave out the .action segment that most other actions
	 * use.
	 */
	String ACTION_QUICK_ADD_NOTIF = "com.dg.soda.intent.QUICK_ADD_NOTIF_ACTION";

	String ACTION_WAKEUP = "com.dg.soda.intent.action.ACTION_WAKEUP";

	String ACTION_SODA_SHORTCUT = "com.dg.soda.intent.SHORTCUT";

	/**
	 * Each key constant holds its own name as its value, with no package prefix.
	 */
	String KEY_SHORTCUT_ITEM_TYPE = "KEY_SHORTCUT_ITEM_TYPE";
	String KEY_SHORTCUT_ITEM_ID = "KEY_SHORTCUT_ITEM_ID";
	String KEY_SHORTCUT_START_APP = "KEY_SHORTCUT_START_APP";

	String KEY_MOVEMENT = "KEY_MOVEMENT";

	String ACTION_AUTOMATIC_BACKUP = "com.dg.soda.intent.action.ACTION_AUTOMATIC_BACKUP";

	String ACTION_BACKUP_DROPBOX_ACCESS_TOKEN = "com.dg.soda.intent.action.ACTION_BACKUP_DROPBOX_ACCESS_TOKEN";

	String ACTION_BACKUP_DRIVE_ACCOUNT_PICKER = "com.dg.soda.intent.action.BACKUP_DRIVE_ACCOUNT_PICKER";
}
