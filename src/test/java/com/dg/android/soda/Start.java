package com.dg.android.soda;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start on its host: Robolectric creates the Application, then starts the launcher activity
 * (or the one named by -Dactivity, relative to com.dg.android.soda or fully qualified, with an optional
 * -Daction and -Dextras=key=value,...), lets it settle and writes a picture of its window to
 * target/screens/<Activity>.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
	@Test
	public void start() throws Exception
	{
		String name = System.getProperty("activity", "ui.MainActivity");
		if (name.startsWith("."))
			name = name.substring(1);
		if (!name.contains(".soda."))
			name = "com.dg.android.soda." + name;
		Intent intent = new Intent(System.getProperty("action", Intent.ACTION_MAIN));
		intent.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), name));
		String extras = System.getProperty("extras", "");
		for (String pair : extras.split(","))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
				intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
		}
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
		ShadowLooper.idleMainLooper();
		ShadowLooper.idleMainLooper(7, java.util.concurrent.TimeUnit.SECONDS);
		Activity activity = controller.get();
		View root = activity.getWindow().getDecorView();
		int width = root.getWidth() > 0 ? root.getWidth() : 480;
		int height = root.getHeight() > 0 ? root.getHeight() : 800;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		File png = new File(dir, type.getSimpleName() + ".png");
		try (FileOutputStream out = new FileOutputStream(png))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Started " + name + (activity.isFinishing() ? " (finished itself)" : "") + "; screen: " + png.getAbsolutePath());
	}
}
