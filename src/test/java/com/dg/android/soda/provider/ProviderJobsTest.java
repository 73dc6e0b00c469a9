/*
 * Tests call the command provider with pull.task, check.version, db.cleanup and
 * db.reset_positions, each added as a path segment under one command uri. They read the outcome
 * straight from the database tables through ExternalEntryJobsTest's count and first helpers. Tasks
 * travel as a Gson JSON string under the key task, and a pulled task is matched by its uuid, not
 * by the id it carries. The dashboard provider is checked for importing a board list and for
 * leaving exactly one list selected.
 */
package com.dg.android.soda.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.dg.android.soda.ui.ExternalEntryJobsTest;
import com.dg.soda.data.accessor.provider.FreshDatabase;
import com.dg.soda.data.accessor.util.PrefKeys;
import com.dg.soda.data.accessor.util.PrefsHelper;
import com.dg.soda.entity.task.Task;
import com.google.gson.Gson;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The command provider other apps call, the dashboard provider and the tasks that the
 * main provider serves.
 */
@RunWith(RobolectricTestRunner.class)
public class ProviderJobsTest
{
	@Rule
	public final FreshDatabase freshDatabase = new FreshDatabase();

	/**
	 * Commands are appended to this uri as a path segment by command().
	 */
	private static final Uri COMMAND = Uri.parse("content://com.dg.soda.ExternalCommand");
	private static final Uri LISTS = Uri.parse("content://com.dg.soda.Dashboard/boardListCriteria");

	private final Context context = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = context.getContentResolver();

	@Test
	public void pulledTaskIsCreatedThenUpdatedByUuid()
	{
		Task pulled = newTask("3f1c-pulled", "Send invoice");
		pulled.setId(77);
		pulled.setNote("to ACME");
		pulled.setModified(1000L);
		long id = ContentUris.parseId(resolver.insert(command("pull.task"), task(pulled)));
		// The id inside the payload is not used as the row id.
		assertTrue(id != 77);
		// A new task starts uncompleted, with completed stored as 0.
		assertTrue(served("3f1c-pulled", "Send invoice", "to ACME", 0));

		// newer copy: title, note and completion are taken over
		pulled.setTitle("Send the invoice");
		pulled.setNote("to ACME, by mail");
		pulled.setCompleted(5000L);
		pulled.setModified(2000L);
		// The same row id comes back because the pull matches by uuid.
		assertEquals(id, ContentUris.parseId(resolver.insert(command("pull.task"), task(pulled))));
		assertTrue(served("3f1c-pulled", "Send the invoice", "to ACME, by mail", 5000));

		// the modified time the app keeps (the save's own) sent back unchanged: nothing changes
		pulled.setModified(ExternalEntryJobsTest.first("task", "modified", "_id = " + id));
		pulled.setTitle("Ignored");
		assertEquals(id, ContentUris.parseId(resolver.insert(command("pull.task"), task(pulled))));
		assertTrue(served("3f1c-pulled", "Send the invoice", "to ACME, by mail", 5000));
	}

	@Test
	public void versionCheckAsksForTheViewerAppVersion()
	{
		// With no activity for the viewer action, the check returns -1.
		assertEquals(-1, resolver.update(command("check.version"), new ContentValues(), null, null));
		ResolveInfo handler = new ResolveInfo();
		handler.activityInfo = new ActivityInfo();
		handler.activityInfo.packageName = "com.example.viewer";
		handler.activityInfo.name = "com.example.viewer.Main";
		// A viewer package handles the action com.dg.soda.vp.MAIN; only its installed versionCode
		// changes between checks.
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent("com.dg.soda.vp.MAIN"), handler);
		PackageInfo viewer = new PackageInfo();
		viewer.packageName = "com.example.viewer";
		viewer.versionCode = 21;
		shadowOf(context.getPackageManager()).installPackage(viewer);
		// versionCode 21 is still refused with -1, while 22 below returns 0.
		assertEquals(-1, resolver.update(command("check.version"), new ContentValues(), null, null));
		viewer.versionCode = 22;
		shadowOf(context.getPackageManager()).installPackage(viewer);
		assertEquals(0, resolver.update(command("check.version"), new ContentValues(), null, null));
	}

	@Test
	public void cleanupClearsNotificationsNavigationAndData()
	{
		resolver.insert(command("pull.task"), task(newTask("a1-cleanup", "Old task")));
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// One posted notification and the menu-open flag in the navigation preferences give
		// cleanup something to clear.
		manager.notify(1, new Notification.Builder(context, "com.dg.soda.SILENT_CHANNEL_ID").setContentTitle("x").build());
		PrefsHelper.getNavigation(context).edit().putBoolean(PrefKeys.is_menu_open.name(), true).commit();

		assertEquals(0, resolver.update(command("db.cleanup"), new ContentValues(), null, null));
		assertEquals(0, shadowOf(manager).getAllNotifications().size());
		assertFalse(PrefsHelper.getNavigation(context).contains(PrefKeys.is_menu_open.name()));
		assertEquals(0, ExternalEntryJobsTest.count("task", null));
		// Boards remain after cleanup while all tasks are gone.
		assertTrue(ExternalEntryJobsTest.count("board", null) > 0);
	}

	@Test
	public void resetPositionsRenumbersTasks()
	{
		for (String title : new String[] {"first", "second", "third"})
			resolver.insert(command("pull.task"), task(newTask("pos-" + title, title)));
		ContentValues same = new ContentValues();
		same.put("position", 5);
		// Every task gets position 5 through the main provider, so before the reset all three
		// share one position.
		resolver.update(Uri.parse("content://com.dg.soda/task"), same, null, null);

		assertEquals(0, resolver.update(command("db.reset_positions"), new ContentValues(), null, null));
		assertEquals(3, ExternalEntryJobsTest.count("task", null));
		// After the reset the three tasks have three distinct positions.
		assertEquals(3, ExternalEntryJobsTest.first("task", "COUNT(DISTINCT position)", null));
	}

	@Test
	public void otherCommandsAreRefused()
	{
		// A known command used with the wrong operation, or an unknown command, throws
		// UnsupportedOperationException.
		assertThrows(UnsupportedOperationException.class, () -> resolver.query(command("pull.task"), null, null, null, null));
		assertThrows(UnsupportedOperationException.class, () -> resolver.insert(command("check.version"), new ContentValues()));
		assertThrows(UnsupportedOperationException.class, () -> resolver.update(command("db.drop"), new ContentValues(), null, null));
	}

	@Test
	public void boardListIsImportedAndSelected()
	{
		// the import is there for other apps
		assertTrue(context.getPackageManager().resolveContentProvider("com.dg.soda.Dashboard", 0).exported);
		// Uses the first board in the table and counts its lists before the import.
		long boardId = ExternalEntryJobsTest.first("board", "_id", null);
		int before = ExternalEntryJobsTest.count("board_list", "board_id = " + boardId);

		ContentValues list = new ContentValues();
		list.put("uuid", "imported-list");
		list.put("board_id", boardId);
		list.put("created", 1000L);
		list.put("modified", 1000L);
		list.put("title", "Errands");
		list.put("reference_entity", "folder");
		list.put("metadata", "{}");
		long listId = ContentUris.parseId(resolver.insert(LISTS, list));
		assertEquals(before + 1, ExternalEntryJobsTest.count("board_list", "board_id = " + boardId));
		// The reference_entity value folder shows up in the stored sql_query.
		assertEquals(1, ExternalEntryJobsTest.count("board_list", "_id = " + listId + " AND title = 'Errands' AND sql_query LIKE '%folder%'"));

		ContentValues select = new ContentValues();
		select.put("selected", 1);
		// Selecting by a where clause on _id leaves exactly one selected list in the whole table.
		resolver.update(LISTS, select, "_id = ?", new String[] {Long.toString(listId)});
		assertEquals(1, ExternalEntryJobsTest.count("board_list", "selected = 1"));
		assertEquals(1, ExternalEntryJobsTest.count("board_list", "selected = 1 AND _id = " + listId));

		// through the list's own uri
		resolver.update(ContentUris.withAppendedId(LISTS, listId), select, null, null);
		assertEquals(1, ExternalEntryJobsTest.count("board_list", "selected = 1"));
	}

	private static Task newTask(String uuid, String title)
	{
		Task task = new Task();
		task.setUuid(uuid);
		task.setTitle(title);
		return task;
	}

	private static Uri command(String name)
	{
		return COMMAND.buildUpon().appendPath(name).build();
	}

	private static ContentValues task(Task task)
	{
		ContentValues values = new ContentValues();
		// The whole task is sent as Gson JSON under the single key task.
		values.put("task", new Gson().toJson(task));
		return values;
	}

	/** Whether the main provider serves the task with that uuid, title, note and completion time. */
	private static boolean served(String uuid, String title, String note, long completed)
	{
		// True when exactly one task row matches all four values; the strings are joined into the
		// where clause as SQL literals.
		return ExternalEntryJobsTest.count("task", "uuid = '" + uuid + "' AND title = '" + title + "' AND note = '" + note + "' AND completed = " + completed) == 1;
	}
}
