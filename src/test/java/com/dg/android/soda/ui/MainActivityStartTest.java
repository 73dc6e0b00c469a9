package com.dg.android.soda.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dg.android.soda.service.StartupService;
import com.dg.android.soda.ui.fragment.ExpandableDashboardFragment;
import com.dg.soda.data.accessor.manager.TaskManager;
import com.dg.soda.data.accessor.provider.FreshDatabase;
import com.dg.soda.data.accessor.util.PrefKeys;
import com.dg.soda.data.accessor.util.PrefsHelper;
import com.dg.soda.entity.task.Task;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.TimeZone;

/**
 * The app's start: the launcher activity comes up with the default boards in its dashboard and lists a task saved
 * before the start; the first run asks for the permissions, and the application has made its notification channels,
 * stored the time zone and, after its delay, started StartupService.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest
{
	@Rule
	public final FreshDatabase freshDatabase = new FreshDatabase();

	@Test
	public void startShowsDefaultBoardsAndSavedTask() throws Exception
	{
		long started = System.currentTimeMillis();
		Task task = new Task();
		task.setTitle("Buy milk");
		TaskManager.save(RuntimeEnvironment.getApplication(), "com.dg.soda", task, new Task(), false, false, null);

		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		ShadowLooper.idleMainLooper();

		View root = activity.getWindow().getDecorView();
		assertTrue(showsText(root, "Buy milk"));
		assertTrue(showsText(root, activity.getString(com.dg.android.soda.R.string.Inbox)));
		assertTrue(activity.getFragmentManager().findFragmentByTag(MainActivity.FRAG_MENU) instanceof ExpandableDashboardFragment);
		assertEquals(4, shadowOf(activity).getLastRequestedPermission().requestCode);
		assertEquals(5, activity.getSystemService(NotificationManager.class).getNotificationChannels().size());
		assertEquals(TimeZone.getDefault().getID(), PrefsHelper.getTimeZone(activity).getString(PrefKeys.timezone_id.name(), null));

		// StartupService comes after the application's 6 s delay
		Intent service = null;
		while (service == null && System.currentTimeMillis() < started + 9000)
		{
			Thread.sleep(100);
			service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		}
		assertEquals(StartupService.class.getName(), service.getComponent().getClassName());
		// unregisters it from the bus singleton, which outlives the test
		controller.pause().stop().destroy();
	}

	static boolean showsText(View view, String text)
	{
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			return true;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (showsText(((ViewGroup) view).getChildAt(i), text))
					return true;
		return false;
	}
}
