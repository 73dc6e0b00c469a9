package com.dg.android.soda;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.backup.BackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.pm.ApplicationInfo;

import com.dg.soda.android.commons.AppDataHelper;
import com.dg.soda.data.accessor.util.PrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

/**
 * The system backup of the app: the manifest names the agent, whose helper backs up the settings file. (The
 * helper's file copy is native code that Robolectric does not run, so the test stops at the file it is given.)
 */
@RunWith(RobolectricTestRunner.class)
public class MyPrefsBackupAgentTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void systemBackupCoversTheSettingsFile() throws Exception {
		ApplicationInfo info = app.getPackageManager().getApplicationInfo(app.getPackageName(), 0);
		assertEquals(MyPrefsBackupAgent.class.getName(), info.backupAgentName);
		assertTrue((info.flags & ApplicationInfo.FLAG_ALLOW_BACKUP) != 0);

		MyPrefsBackupAgent agent = Robolectric.setupBackupAgent(MyPrefsBackupAgent.class);

		Field helpers = agent.getDispatcher().getClass().getDeclaredField("mHelpers");
		helpers.setAccessible(true);
		BackupHelper helper = ((Map<String, BackupHelper>) helpers.get(agent.getDispatcher())).get("soda_settings");
		Field groups = SharedPreferencesBackupHelper.class.getDeclaredField("mPrefGroups");
		groups.setAccessible(true);
		assertArrayEquals(new String[] { "soda_settings" }, (String[]) groups.get(helper));
		// the group names the file the settings are kept in
		PrefsHelper.getSettings(app).edit().putString(app.getString(R.string.key_pref_schedule_time), "05:45").commit();
		assertTrue(new String(Files.readAllBytes(AppDataHelper.getSharedPreferencesFile(app, "soda_settings").toPath()), "UTF-8")
				.contains("05:45"));
	}
}
