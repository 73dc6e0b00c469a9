/*
 * Forwards debug messages to Android's Log.d under the caller's tag.
 */
package com.dg.soda.android.commons;

import android.util.Log;

public class Logger {

	private Logger() {
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
}
