/*
 * Runs without a UI to hand a home screen shortcut back to whoever started it. onCreate builds the
 * shortcut result and finishes at once.
 */
package com.dg.android.soda.ui;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dg.android.soda.R;
import com.dg.android.soda.util.IntentManager;

/**
 * Entry point to create a home screen shortcut that launches the Quick Add activity.
 */

public class ShortcutCreator extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		createQuickAddShortcut();

		finish();
	}

	/**
	 * Creates a shortcut starting the Quick Add activity.
	 */
	private void createQuickAddShortcut() {
		// Built through IntentManager from the Quick Add intent, with the quick add icon and
		// label; it is the result returned to the caller.
		Context applicationContext = getApplicationContext();

		Intent shortcutIntent = new Intent(this, QuickAddActivity.class);
		shortcutIntent.setAction("");
		// Widget id 0 is placed in the shortcut intent, so QuickAddActivity gets a fixed id when
		// it is opened this way.
		shortcutIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
		shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		Intent intent = IntentManager.createShortcutIntent(applicationContext, R.drawable.ic_quick_add_launcher,
				shortcutIntent, getString(R.string.widget_quick_add_name));

		// The result is set before onCreate calls finish(), so the caller gets it with RESULT_OK.
		setResult(Activity.RESULT_OK, intent);
	}
}
