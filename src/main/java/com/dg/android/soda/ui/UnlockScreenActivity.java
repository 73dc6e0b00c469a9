package com.dg.android.soda.ui;

import android.app.Activity;
import android.os.Bundle;

import com.dg.android.soda.util.UIUtils;

/**
 * The screen shown over the app while it is locked. Its running instance is kept so that other
 * screens (the alarm dialogs) can close it.
 */
public class UnlockScreenActivity extends Activity {

	public static UnlockScreenActivity sUnlockScreenActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(UIUtils.getTheme(this));
		super.onCreate(savedInstanceState);
		sUnlockScreenActivity = this;
	}

	@Override
	protected void onDestroy() {
		if (sUnlockScreenActivity == this) {
			sUnlockScreenActivity = null;
		}
		super.onDestroy();
	}
}
