/*
 * Shows the tools preferences as a single ToolsSettingsFragment that fills the content area, with
 * no header list. isValidFragment accepts only that fragment's class name, and onBuildHeaders adds
 * nothing, so no other preference screen can be opened here. Pressing Up finishes the activity.
 */
package com.dg.android.soda.ui;

import android.app.ActionBar;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.MenuItem;

import com.dg.android.soda.R;
import com.dg.android.soda.ui.fragment.preference.ToolsSettingsFragment;
import com.dg.android.soda.util.UIUtils;
import com.dg.soda.android.commons.Logger;

import java.util.List;

public class ToolsSettingsActivity extends PreferenceActivity {

	static final String TAG = "ToolsSettingsActivity";

	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.setTheme(UIUtils.getTheme(this));
		super.onCreate(savedInstanceState);

		invalidateHeaders();

		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		// The title is set explicitly because no header supplies one.
		actionBar.setTitle(R.string.action_tools);

		// The fragment is added on the first onCreate only; after recreation the restored one is kept.
		// android.R.id.content is the activity's root content view.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().add(android.R.id.content, new ToolsSettingsFragment()).commit();
		}
	}

	@Override
	protected boolean isValidFragment(String fragmentName) {
		Log.d(TAG, String.format("isValidFragment:%s", fragmentName));
		// The comparison is by full class name; any other fragment name returns false.
		return ToolsSettingsFragment.class.getName().equals(fragmentName);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Logger.d(TAG, "onOptionsItemSelected");
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			return true;
		default:
			return true;
		}
	}

	@Override
	public void onBuildHeaders(List<Header> target) {
		// No headers: the content is shown by ToolsSettingsFragment
	}
	
}
