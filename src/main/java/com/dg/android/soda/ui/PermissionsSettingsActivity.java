/*
 * Shows the permission settings as a single fragment filling the content area, with no preference
 * header list. The action bar is titled for permissions and has no up arrow.
 */
package com.dg.android.soda.ui;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.Log;

import com.dg.android.soda.R;
import com.dg.android.soda.ui.fragment.preference.PermissionsSettingsFragment;
import com.dg.android.soda.util.UIUtils;

import java.util.List;

public class PermissionsSettingsActivity extends PreferenceActivity {

	static final String TAG = "PermissionsSettingsActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(UIUtils.getTheme(this));
		super.onCreate(savedInstanceState);

	    invalidateHeaders();  // only for v3.0 or later

		getActionBar().setDisplayHomeAsUpEnabled(false);
		getActionBar().setTitle(R.string.action_permissions);

	    // The fragment is added directly to the content view instead of being opened through a
	    // header.
	    if (savedInstanceState == null) {
	    	getFragmentManager().beginTransaction().add(android.R.id.content, 
	    			new PermissionsSettingsFragment()).commit();
	    }
	}
	
	/**
	 * Left empty so no headers are listed.
	 */
	@Override
	public void onBuildHeaders(List<Header> target) {
	}

	@Override
	protected boolean isValidFragment(String fragmentName) {
		// Every fragment name the framework asks about is logged before it is checked.
		Log.d(TAG, String.format("isValidFragment:%s", fragmentName));

		// Only the fragment shown by this activity may be loaded
		return PermissionsSettingsFragment.class.getName().equals(fragmentName);
	}
}
