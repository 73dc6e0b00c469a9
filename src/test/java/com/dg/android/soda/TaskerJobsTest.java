/*
 * Robolectric tests that send the plug-in's fire broadcast with an action code and an item id,
 * then check the result. Code 0 with a board list id leads to ShortcutReceiverService, which
 * selects that list and expands its board. Code 1 stores the quick add template. Unknown ids and
 * an unknown code start nothing and keep the stored template. Database lookups go through
 * ExternalEntryJobsTest's helpers.
 */
package com.dg.android.soda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.dg.android.soda.provider.UiNotifyChangeProvider;
import com.dg.android.soda.service.ShortcutReceiverService;
import com.dg.android.soda.ui.ExternalEntryJobsTest;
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
 * The Tasker / Locale plug-in setting fired by the automation app.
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
		// Picks a list not yet selected, so the selection made by the fire can be told apart.
		long listId = ExternalEntryJobsTest.first("board_list", "_id", "selected = 0");
		long boardId = ExternalEntryJobsTest.first("board_list", "board_id", "_id = " + listId);
		clearStartedServices();

		fire(0, listId);
		assertTrue(shadowOf(app.getContentResolver()).getNotifiedUris().stream()
				.anyMatch(n -> n.uri.equals(UiNotifyChangeProvider.getRestartMainActivityUri())));
		Intent shortcut = nextShortcutService();
		assertNotNull(shortcut);
		// onHandleIntent is not public, so it is called by reflection on a created service to run
		// the intent at once.
		ShortcutReceiverService service = Robolectric.buildService(ShortcutReceiverService.class, shortcut).create().get();
		Method handle = ShortcutReceiverService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		handle.invoke(service, shortcut);

		// Exactly one list ends selected and it is the target; the same holds for the expanded
		// board.
		assertEquals(1, ExternalEntryJobsTest.count("board_list", "selected = 1"));
		assertEquals(1, ExternalEntryJobsTest.count("board_list", "selected = 1 AND _id = " + listId));
		assertEquals(1, ExternalEntryJobsTest.count("board", "expanded = 1"));
		assertEquals(1, ExternalEntryJobsTest.count("board", "expanded = 1 AND _id = " + boardId));
	}

	@Test
	public void quickAddTemplateIsSetAndUnknownsAreIgnored()
	{
		long email = ExternalEntryJobsTest.first("template", "_id", "title = 'Email'");
		fire(1, email);
		// -9 is the default when the key is missing, so the assertion fails if nothing was stored.
		assertEquals(email, PrefsHelper.getNavigation(app).getLong(PrefKeys.quick_add_template_id.name(), -9));

		clearStartedServices();
		// An unknown list id, an unknown template id and an unknown action code.
		fire(0, 98765);
		fire(1, 98765);
		fire(4, 1);
		assertNull(nextShortcutService());
		assertEquals(email, PrefsHelper.getNavigation(app).getLong(PrefKeys.quick_add_template_id.name(), -9));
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

	/** The next start of ShortcutReceiverService; the delayed StartupService of an app's start may come between. */
	private Intent nextShortcutService()
	{
		Intent intent;
		// Discards other started services until it finds the shortcut service's intent or none are
		// left, and returns null in the latter case.
		while ((intent = shadowOf(app).getNextStartedService()) != null
				&& !ShortcutReceiverService.class.getName().equals(intent.getComponent().getClassName()))
		{
		}
		return intent;
	}

	/** Forgets the services the app's own start launched. */
	private void clearStartedServices()
	{
		// The query and the idle come first so that services started by that work are queued and
		// then drained by the loop too.
		ExternalEntryJobsTest.count("task", null);
		ShadowLooper.idleMainLooper();
		while (shadowOf(app).getNextStartedService() != null)
		{
		}
	}
}
