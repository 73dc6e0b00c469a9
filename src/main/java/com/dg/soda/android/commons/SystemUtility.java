/*
 * Static helpers around Android system services that read the app's own version, check whether an
 * installed app handles an intent or exists at all, show or hide the soft keyboard, open the app's
 * settings page and load a raw resource as text. The helpers keep no state and take what they need
 * from the Context or Activity passed in. Failed package or resource lookups are logged and turned
 * into a default result rather than thrown.
 */
package com.dg.soda.android.commons;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public class SystemUtility {
	private static final String TAG = SystemUtility.class.getSimpleName();

	private SystemUtility() {
	}

	public static int getOsVersionSdk() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * @return the version code of the running app, 0 if it cannot be read
	 */
	public static int getCurrentVersion(Context context) {
		try {
			// Flag 0 requests no optional sections; versionCode and versionName are part of the
			// basic PackageInfo.
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Package not found", e);
			return 0;
		}
	}

	/**
	 * @return the version name of the running app, "" if it cannot be read
	 */
	public static String getCurrentVersionName(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Package not found", e);
			return "";
		}
	}

	/**
	 * @return whether an app handling the intent is installed with at least the given version code
	 */
	public static boolean isRequiredVersion(Context context, Intent intent, int minVersionCode) {
		PackageManager pm = context.getPackageManager();
		// If no installed activity takes the intent, the list is empty, the loop is skipped and
		// the result is false.
		List<ResolveInfo> handlers = pm.queryIntentActivities(intent, 0);
		for (ResolveInfo handler : handlers) {
			try {
				PackageInfo info = pm.getPackageInfo(handler.activityInfo.packageName, 0);
				// One handler at or above the minimum is enough: with handlers at version codes 10
				// and 25 and a minimum of 20, the second one makes the result true.
				if (info.versionCode >= minVersionCode) {
					return true;
				}
			} catch (PackageManager.NameNotFoundException e) {
				// A handler whose package lookup fails is logged and skipped, and the loop goes on
				// to the next handler.
				Log.e(TAG, "Package not found", e);
			}
		}
		return false;
	}

	public static boolean isAppInstalledOrNot(Context context, String packageName) {
		try {
			// The PackageInfo is discarded; only whether the lookup throws decides the answer.
			context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static void hideKeyboard(Activity activity, IBinder windowToken) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(windowToken, 0);
	}

	public static void showKeyboard(Activity activity, View view) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// SHOW_IMPLICIT marks the request as not directly asked for by the user, so the system may
		// decline to show the keyboard.
		imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * Opens the system settings page of this app.
	 */
	public static void showAppInfo(Activity activity) {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		// The settings screen picks the app from a package: URI, which is package: followed by
		// this app's package name.
		intent.setData(Uri.parse("package:" + activity.getPackageName()));
		activity.startActivity(intent);
	}

	/**
	 * @return the text of the raw resource with the given name, "" if it cannot be read
	 */
	public static String getRawData(Context context, String rawResName) {
		// getIdentifier returns 0 when no raw resource has this name, and that case is handled
		// next.
		int resId = context.getResources().getIdentifier(rawResName, "raw", context.getPackageName());
		if (resId == 0) {
			Log.e(TAG, "Raw resource not found " + rawResName);
			return "";
		}
		StringBuilder builder = new StringBuilder();
		try {
			InputStream in = context.getResources().openRawResource(resId);
			// Text is decoded as UTF-8 whatever the device's default charset is.
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			try {
				String line = reader.readLine();
				while (line != null) {
					builder.append(line);
					// readLine strips line endings, so each line gets a "\n" back, the last one
					// included: a resource holding "a\r\nb" comes out as "a\nb\n".
					builder.append("\n");
					line = reader.readLine();
				}
			} finally {
				// Closing the reader also closes the resource stream beneath it, and the finally
				// block does this even when reading fails.
				reader.close();
			}
		} catch (IOException e) {
			// After a read error the text read so far is returned, so the result may be cut short
			// rather than empty.
			Log.e(TAG, "Error reading raw resource " + rawResName, e);
		}
		return builder.toString();
	}
}
