package com.dg.android.soda.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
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
import android.database.Cursor;
import android.net.Uri;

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
 * J53, J54: the command provider other apps call, the dashboard provider and the tasks that the
 * main provider serves.
 */
@RunWith(RobolectricTestRunner.class)
public class ProviderJobsTest
{
	@Rule
	public final FreshDatabase freshDatabase = new FreshDatabase();

	private static final Uri COMMAND = Uri.parse("content://com.dg.soda.ExternalCommand");
	private static final Uri LISTS = Uri.parse("content://com.dg.soda.Dashboard/boardListCriteria");

	private final Context context = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = context.getContentResolver();

	@Test
	public void pulledTaskIsCreatedThenUpdatedByUuid()
	{
		Task pulled = new Task();
		pulled.setId(77);
		pulled.setUuid("3f1c-pulled");
		pulled.setTitle("Send invoice");
		pulled.setNote("to ACME");
		pulled.setModified(1000L);
		Uri created = resolver.insert(command("pull.task"), task(pulled));
		long id = ContentUris.parseId(created);
		assertTrue(id != 77);
		assertEquals("Send invoice|to ACME|0", row(pulled.getUuid()));

		// newer copy: title, note and completion are taken over
		pulled.setTitle("Send the invoice");
		pulled.setNote("to ACME, by mail");
		pulled.setCompleted(5000L);
		pulled.setModified(2000L);
		assertEquals(id, ContentUris.parseId(resolver.insert(command("pull.task"), task(pulled))));
		assertEquals("Send the invoice|to ACME, by mail|5000", row(pulled.getUuid()));

		// the modified time the app keeps (the save's own) sent back unchanged: nothing changes
		Cursor stored = resolver.query(Uri.parse("content://com.dg.soda/task"), new String[] {"modified"}, "_id = " + id, null, null);
		stored.moveToFirst();
		pulled.setModified(stored.getLong(0));
		stored.close();
		pulled.setTitle("Ignored");
		assertEquals(id, ContentUris.parseId(resolver.insert(command("pull.task"), task(pulled))));
		assertEquals("Send the invoice|to ACME, by mail|5000", row(pulled.getUuid()));
	}

	@Test
	public void versionCheckAsksForTheViewerAppVersion()
	{
		assertEquals(-1, resolver.update(command("check.version"), new ContentValues(), null, null));
		ResolveInfo handler = new ResolveInfo();
		handler.activityInfo = new ActivityInfo();
		handler.activityInfo.packageName = "com.example.viewer";
		handler.activityInfo.name = "com.example.viewer.Main";
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent("com.dg.soda.vp.MAIN"), handler);
		install(21);
		assertEquals(-1, resolver.update(command("check.version"), new ContentValues(), null, null));
		install(22);
		assertEquals(0, resolver.update(command("check.version"), new ContentValues(), null, null));
	}

	@Test
	public void cleanupClearsNotificationsNavigationAndData()
	{
		Task pulled = new Task();
		pulled.setUuid("a1-cleanup");
		pulled.setTitle("Old task");
		resolver.insert(command("pull.task"), task(pulled));
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(1, new Notification.Builder(context, "com.dg.soda.SILENT_CHANNEL_ID").setContentTitle("x").build());
		PrefsHelper.getNavigation(context).edit().putBoolean(PrefKeys.is_menu_open.name(), true).commit();

		assertEquals(0, resolver.update(command("db.cleanup"), new ContentValues(), null, null));
		assertEquals(0, shadowOf(manager).getAllNotifications().size());
		assertFalse(PrefsHelper.getNavigation(context).contains(PrefKeys.is_menu_open.name()));
		assertEquals(0, count(Uri.parse("content://com.dg.soda/task"), null));
		assertTrue(count(Uri.parse("content://com.dg.soda/board"), null) > 0);
	}

	@Test
	public void resetPositionsRenumbersTasks()
	{
		for (String title : new String[] {"first", "second", "third"})
		{
			Task pulled = new Task();
			pulled.setUuid("pos-" + title);
			pulled.setTitle(title);
			resolver.insert(command("pull.task"), task(pulled));
		}
		ContentValues same = new ContentValues();
		same.put("position", 5);
		resolver.update(Uri.parse("content://com.dg.soda/task"), same, null, null);

		assertEquals(0, resolver.update(command("db.reset_positions"), new ContentValues(), null, null));
		Cursor cursor = resolver.query(Uri.parse("content://com.dg.soda/task"), new String[] {"position"}, null, null, "position");
		int previous = Integer.MIN_VALUE;
		while (cursor.moveToNext())
		{
			assertTrue(cursor.getInt(0) > previous);
			previous = cursor.getInt(0);
		}
		assertEquals(3, cursor.getCount());
		cursor.close();
	}

	@Test
	public void otherCommandsAreRefused()
	{
		try
		{
			resolver.query(command("pull.task"), null, null, null, null);
			fail();
		}
		catch (UnsupportedOperationException expected)
		{
		}
		try
		{
			resolver.insert(command("check.version"), new ContentValues());
			fail();
		}
		catch (UnsupportedOperationException expected)
		{
		}
		try
		{
			resolver.update(command("db.drop"), new ContentValues(), null, null);
			fail();
		}
		catch (UnsupportedOperationException expected)
		{
		}
	}

	@Test
	public void boardListIsImportedAndSelected()
	{
		Cursor boards = resolver.query(Uri.parse("content://com.dg.soda/board"), new String[] {"_id"}, null, null, "_id");
		boards.moveToFirst();
		long boardId = boards.getLong(0);
		boards.close();
		int before = count(Uri.parse("content://com.dg.soda/board_list"), "board_id = " + boardId);

		ContentValues list = new ContentValues();
		list.put("uuid", "imported-list");
		list.put("board_id", boardId);
		list.put("created", 1000L);
		list.put("modified", 1000L);
		list.put("title", "Errands");
		list.put("reference_entity", "folder");
		list.put("metadata", "{}");
		long listId = ContentUris.parseId(resolver.insert(LISTS, list));
		assertEquals(before + 1, count(Uri.parse("content://com.dg.soda/board_list"), "board_id = " + boardId));
		Cursor row = resolver.query(Uri.parse("content://com.dg.soda/board_list"), null, "_id = " + listId, null, null);
		assertTrue(row.moveToFirst());
		assertEquals("Errands", row.getString(row.getColumnIndexOrThrow("title")));
		assertTrue(row.getString(row.getColumnIndexOrThrow("sql_query")).contains("folder"));
		row.close();

		ContentValues select = new ContentValues();
		select.put("selected", 1);
		resolver.update(LISTS, select, "_id = ?", new String[] {Long.toString(listId)});
		assertEquals(1, count(Uri.parse("content://com.dg.soda/board_list"), "selected = 1"));
		assertEquals(1, count(Uri.parse("content://com.dg.soda/board_list"), "selected = 1 AND _id = " + listId));
	}

	private void install(int versionCode)
	{
		PackageInfo viewer = new PackageInfo();
		viewer.packageName = "com.example.viewer";
		viewer.versionCode = versionCode;
		shadowOf(context.getPackageManager()).installPackage(viewer);
	}

	private static Uri command(String name)
	{
		return COMMAND.buildUpon().appendPath(name).build();
	}

	private static ContentValues task(Task task)
	{
		ContentValues values = new ContentValues();
		values.put("task", new Gson().toJson(task));
		return values;
	}

	/** The task with that uuid as the main provider serves it: title|note|completed. */
	private String row(String uuid)
	{
		Cursor cursor = resolver.query(Uri.parse("content://com.dg.soda/task"), new String[] {"title", "note", "completed"}, "uuid = ?", new String[] {uuid}, null);
		assertNotNull(cursor);
		assertEquals(1, cursor.getCount());
		cursor.moveToFirst();
		String row = cursor.getString(0) + "|" + cursor.getString(1) + "|" + cursor.getLong(2);
		cursor.close();
		return row;
	}

	private int count(Uri uri, String selection)
	{
		Cursor cursor = resolver.query(uri, null, selection, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}
}
