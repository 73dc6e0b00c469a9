/*
 * Finds, reads and overwrites the XML file behind a named SharedPreferences store, treating the
 * parent of getFilesDir() as the app's data directory. writeSharedPreferenceStringToFile finds its
 * target through getSharedPreferencesFile, and none of the methods keeps state.
 */
package com.dg.soda.android.commons;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class AppDataHelper {
	private static final String TAG = AppDataHelper.class.getSimpleName();

	private AppDataHelper() {
	}

	public static File getSharedPreferencesFile(Context context, String sharedPreferenceName) {
		File baseDir = context.getFilesDir();
		File projectDir = baseDir.getParentFile();
		// Builds <parent of files dir>/shared_prefs/<name>.xml, so the name "settings" gives a
		// path ending in shared_prefs/settings.xml.
		return new File(projectDir
				+ System.getProperty("file.separator")
				+ "shared_prefs"
				+ System.getProperty("file.separator")
				+ sharedPreferenceName + ".xml");
	}

	public static String readFile(File file) throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader(file));
		try {
			StringBuilder stringBuilder = new StringBuilder();
			String line = reader.readLine();
			while (line != null) {
				stringBuilder.append(line);
				// Every line, including the last, gets a newline, so text without a final newline
				// comes back with one added, and an empty file returns an empty string.
				stringBuilder.append("\n");
				line = reader.readLine();
			}
			return stringBuilder.toString();
		} finally {
			reader.close();
		}
	}

	public static void writeSharedPreferenceStringToFile(Context context, String sharedPreferenceName, String sharedPreferenceString) {
		try {
			File fileName = getSharedPreferencesFile(context, sharedPreferenceName);
			// If the file is missing, delete just returns false, and FileWriter then creates it.
			fileName.delete();
            FileWriter fileWriter = new FileWriter(fileName);
            try {
                fileWriter.write(sharedPreferenceString);
                fileWriter.flush();
            } finally {
                fileWriter.close();
            }
		} catch (IOException e) {
			Log.e(TAG, "Error restoring Shared Preferences", e);
		}
	}

}
