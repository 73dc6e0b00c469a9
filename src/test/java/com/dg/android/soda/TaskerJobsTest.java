package com.dg.android.soda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.dg.android.soda.provider.UiNotifyChangeProvider;
import com.dg.android.soda.service.ShortcutReceiverService;
import com.dg.soda.data.accessor.provider.FreshDatabase;
import com.dg.soda.data.accessor.util.PrefKeys;
import com.dg.soda.data.accessor.util.PrefsHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;

/**
 * J52: the Tasker / Locale plug-in setting fired by the automation app.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskerJobsTest
{
	@Rule
	public final FreshDatabase freshDatabase = new FreshDatabase();

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void openBoardListSelectsItAndExpandsItsBoard() throws Exception
	{
		Cursor lists = app.getContentResolver().query(Uri.parse("content://com.dg.soda/board_list"), new String[] {"_id", "board_id"}, "selected = 0", null, "_id DESC");
		lists.moveToFirst();
		long listId = lists.getLong(0), boardId = lists.getLong(1);
		lists.close();
		clearStartedServices();

		fire(0, listId);
		assertTrue(shadowOf(app.getContentResolver()).getNotifiedUris().stream()
				.anyMatch(n -> n.uri.equals(UiNotifyChangeProvider.getRestartMainActivityUri())));
		Intent shortcut = shadowOf(app).getNextStartedService();
		assertEquals(ShortcutReceiverService.class.getName(), shortcut.getComponent().getClassName());
		ShortcutReceiverService service = Robolectric.buildService(ShortcutReceiverService.class, shortcut).create().get();
		Method handle = ShortcutReceiverService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		handle.invoke(service, shortcut);

		assertEquals(1, count("board_list", "selected = 1"));
		assertEquals(1, count("board_list", "selected = 1 AND _id = " + listId));
		assertEquals(1, count("board", "expanded = 1"));
		assertEquals(1, count("board", "expanded = 1 AND _id = " + boardId));
	}

	@Test
	public void quickAddTemplateIsSetFromTheSetting()
	{
		Cursor templates = app.getContentResolver().query(Uri.parse("content://com.dg.soda/template"), new String[] {"_id"}, "title = 'Email'", null, null);
		templates.moveToFirst();
		long email = templates.getLong(0);
		templates.close();

		fire(1, email);
		assertEquals(email, PrefsHelper.getNavigation(app).getLong(PrefKeys.quick_add_template_id.name(), -9));
	}

	@Test
	public void unknownActionListOrTemplateIsIgnored()
	{
		long before = PrefsHelper.getNavigation(app).getLong(PrefKeys.quick_add_template_id.name(), -9);
		clearStartedServices();
		fire(0, 98765);
		fire(1, 98765);
		fire(4, 1);
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(before, PrefsHelper.getNavigation(app).getLong(PrefKeys.quick_add_template_id.name(), -9));
	}

	/** The broadcast the automation app sends when the plug-in setting fires. */
	private void fire(int action, long item)
	{
		Intent intent = new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING");
		intent.setPackage(app.getPackageName());
		intent.putExtra("com.dg.soda.locale.plugin.extra.INT_SELECTED_ACTION", action);
		intent.putExtra("com.dg.soda.locale.plugin.extra.LONG_SELECTED_ITEM", item);
		app.sendBroadcast(intent);
		ShadowLooper.idleMainLooper();
	}

	/** Forgets the services the app's own start launched. */
	private void clearStartedServices()
	{
		count("task", null);
		ShadowLooper.idleMainLooper();
		while (shadowOf(app).getNextStartedService() != null)
		{
		}
	}

	private int count(String table, String selection)
	{
		Cursor cursor = app.getContentResolver().query(Uri.parse("content://com.dg.soda/" + table), null, selection, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}
}
