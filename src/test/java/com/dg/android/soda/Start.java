/*
 * Starts one activity of the app under Robolectric to take a picture of its screen. It resolves
 * the activity name from system properties and first saves any tasks named by -Dtasks. It then
 * builds the launching intent with typed extras, runs the activity through setup and lets the main
 * looper idle. Last, it draws the window, with any showing dialog over it, into a PNG.
 */
package com.dg.android.soda;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.dg.soda.data.accessor.manager.TaskManager;
import com.dg.soda.entity.task.Task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start on its host: Robolectric creates the Application, then starts the launcher activity
 * (or the one named by -Dactivity, relative to com.dg.android.soda or fully qualified, with an optional
 * -Daction and -Dextras=key=value,... where a value may be typed as long:5, int:5 or bool:true), lets it settle
 * and writes a picture of its window, and of a dialog it shows, to target/screens/<Activity>.png.
 * -Dtasks=title,... first saves those tasks through TaskManager, as the app's quick add would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
	@Test
	public void start() throws Exception
	{
		// Either form of the name reaches the full class name: .ui.MainActivity loses its dot and
		// becomes com.dg.android.soda.ui.MainActivity, while a name already containing .soda. is
		// kept.
		String name = System.getProperty("activity", "ui.MainActivity");
		if (name.startsWith("."))
			name = name.substring(1);
		if (!name.contains(".soda."))
			name = "com.dg.android.soda." + name;
		// An unset property splits into one empty string, which the blank check skips.
		for (String title : System.getProperty("tasks", "").split(","))
		{
			if (title.trim().isEmpty())
				continue;
			Task task = new Task();
			task.setTitle(title.trim());
			TaskManager.save(RuntimeEnvironment.getApplication(), "com.dg.soda", task, new Task(), false, false, null);
			System.out.println("Saved task " + task.getId() + ": " + task.getTitle());
		}
		Intent intent = new Intent(System.getProperty("action", Intent.ACTION_MAIN));
		intent.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), name));
		String extras = System.getProperty("extras", "");
		for (String pair : extras.split(","))
		{
			int eq = pair.indexOf('=');
			// Skips pairs without = or with an empty key; the first = splits, so a=b=c gives key a
			// and value b=c.
			if (eq <= 0)
				continue;
			String key = pair.substring(0, eq), value = pair.substring(eq + 1);
			// A typed prefix picks the extra's type, so id=long:5 puts a long 5; a bad number
			// throws and fails the run.
			if (value.startsWith("long:"))
				intent.putExtra(key, Long.parseLong(value.substring(5)));
			else if (value.startsWith("int:"))
				intent.putExtra(key, Integer.parseInt(value.substring(4)));
			else if (value.startsWith("bool:"))
				intent.putExtra(key, Boolean.parseBoolean(value.substring(5)));
			else
				intent.putExtra(key, value);
		}
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
		ShadowLooper.idleMainLooper();
		// Advances the main looper by 7 seconds so delayed posts of the start also run before the
		// picture is taken.
		ShadowLooper.idleMainLooper(7, java.util.concurrent.TimeUnit.SECONDS);
		Activity activity = controller.get();
		View root = activity.getWindow().getDecorView();
		int width = activity.getResources().getDisplayMetrics().widthPixels;
		int height = activity.getResources().getDisplayMetrics().heightPixels;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(0xffffffff);
		canvas.save();
		// Centers the window when it is smaller than the display, and Math.max keeps the offset at
		// 0 when it is larger: a 1080 wide display and a 1000 wide window give 40.
		canvas.translate(Math.max(0, (width - root.getWidth()) / 2), Math.max(0, (height - root.getHeight()) / 2));
		root.draw(canvas);
		canvas.restore();
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing())
		{
			View window = dialog.getWindow().getDecorView();
			// Dims the whole picture with translucent black before the dialog is drawn centered
			// over it.
			canvas.drawColor(0x99000000);
			canvas.translate(Math.max(0, (width - window.getWidth()) / 2), Math.max(0, (height - window.getHeight()) / 2));
			window.draw(canvas);
		}
		File dir = new File("target/screens");
		dir.mkdirs();
		// Named by the activity's simple name, so a later run overwrites it.
		File png = new File(dir, type.getSimpleName() + ".png");
		try (FileOutputStream out = new FileOutputStream(png))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Started " + name + (activity.isFinishing() ? " (finished itself)" : "") + "; screen: " + png.getAbsolutePath());
	}
}
