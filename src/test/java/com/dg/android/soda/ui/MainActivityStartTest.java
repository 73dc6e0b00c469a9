package com.dg.android.soda.ui;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dg.soda.data.accessor.manager.TaskManager;
import com.dg.soda.data.accessor.provider.FreshDatabase;
import com.dg.soda.entity.task.Task;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start: the launcher activity comes up with the default boards in its dashboard and lists a task saved
 * before the start.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest
{
	@Rule
	public final FreshDatabase freshDatabase = new FreshDatabase();

	@Test
	public void startShowsDefaultBoardsAndSavedTask()
	{
		Task task = new Task();
		task.setTitle("Buy milk");
		TaskManager.save(RuntimeEnvironment.getApplication(), "com.dg.soda", task, new Task(), false, false, null);

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowLooper.idleMainLooper();

		View root = activity.getWindow().getDecorView();
		assertTrue(showsText(root, "Buy milk"));
		assertTrue(showsText(root, activity.getString(com.dg.android.soda.R.string.Inbox)));
	}

	private static boolean showsText(View view, String text)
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
