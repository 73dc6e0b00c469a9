/*
 * Shows the app's preference headers as a PreferenceActivity. The intent extra SETTING_TYPE_KEY
 * picks the main or the task header set, and the default is the main set. onBuildHeaders loads
 * that set, drops the permissions header below API 23, and gives each known header an icon from
 * the current theme. isValidFragment rebuilds the same headers, so only fragments named in them
 * can be opened. The theme is read in onCreate and checked again in onResume, so a theme change
 * made while away restarts the screen.
 */
package com.dg.android.soda.ui;

import android.app.ActionBar;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.MenuItem;

import com.dg.android.soda.R;
import com.dg.android.soda.util.UIUtils;
import com.dg.soda.android.commons.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SettingsActivity extends PreferenceActivity {

	public final static String SETTING_TYPE_KEY = "SETTING_TYPE_KEY";

	public final static int SETTING_TYPE_MAIN = 0;
	public final static int SETTING_TYPE_TASK = 1;

	static final String TAG = "SettingsActivity";

	/**
	 * Set from the intent on each onBuildHeaders call; an int that is neither type loads no
	 * headers.
	 */
	private int mSettingType = 0;

	/**
	 * Theme applied in onCreate, kept so onResume can tell if the user's theme has changed.
	 */
	private int mTheme;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate so the views and the header icons resolved
		// later use it.
		mTheme = UIUtils.getTheme(this);
		super.setTheme(mTheme);
		super.onCreate(savedInstanceState);

		invalidateHeaders();

		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();
		/*
		 * Si cambio el tema, reiniciamos el activity
		 */
		if (mTheme != UIUtils.getTheme(this)) {
			// Relaunching with the same intent keeps the setting type; with no transition and
			// finish() the swap looks like a redraw.
			startActivity(getIntent());
			overridePendingTransition(0, 0);
			this.finish();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return false;
		}
	}

	@Override
	public void onBuildHeaders(List<Header> target) {
		Log.d(TAG, "onBuildHeaders");

		mSettingType = getIntent().getIntExtra(SETTING_TYPE_KEY, SETTING_TYPE_MAIN);

		switch (mSettingType) {
		case SETTING_TYPE_MAIN:
			loadHeadersFromResource(R.xml.prefs_headers_main, target);
			break;
		case SETTING_TYPE_TASK:
			loadHeadersFromResource(R.xml.prefs_headers_task, target);
			break;
		}

		// Indices into this array are the positions below: for example index 13 is ic_shield and
		// index 0 is ic_task_type_normal; reordering the array changes every icon chosen further
		// down.
		TypedArray ta = getTheme().obtainStyledAttributes(
				new int[] { R.attr.ic_task_type_normal, R.attr.ic_alarms, R.attr.ic_brightness, R.attr.ic_locked,
						R.attr.ic_changelog, R.attr.ic_about, R.attr.ic_share, R.attr.ic_font_size, R.attr.ic_calendar,
						R.attr.ic_document, R.attr.ic_warning, R.attr.ic_tools, R.attr.ic_tap, R.attr.ic_shield });

		/* remove permisions item according to SDK version */
		List<Header> currentList = new ArrayList<Header>(target);

		Iterator<Header> iterator = currentList.iterator();
		while (iterator.hasNext()) {
			Header currentHeader = iterator.next();
			// Runtime permissions exist only from API 23, so on older devices the permissions
			// header is removed from the copy.
			if ((currentHeader.titleRes == R.string.action_permissions) && Build.VERSION.SDK_INT < 23) {
				iterator.remove();
			}
		}

		// target is refilled from the filtered copy, so the caller's list object is kept but holds
		// only the remaining headers.
		target.clear();
		target.addAll(currentList);

		// getResourceId returns 0 when the theme lacks the attribute, which leaves the header
		// without an icon; titles not listed keep the icon from the XML.
		for (Header header : target) {
			switch (header.titleRes) {
			case R.string.action_permissions:
				header.iconRes = ta.getResourceId(13, 0);
				break;
			case R.string.action_tools:
				header.iconRes = ta.getResourceId(11, 0);
				break;
			case R.string.pref_about:
				header.iconRes = ta.getResourceId(5, 0);
				break;
			case R.string.pref_app_sharing:
				header.iconRes = ta.getResourceId(6, 0);
				break;
			case R.string.pref_appearance:
				header.iconRes = ta.getResourceId(2, 0);
				break;
			case R.string.pref_changelog:
				header.iconRes = ta.getResourceId(9, 0);
				break;
			case R.string.pref_confirmations:
				header.iconRes = ta.getResourceId(10, 0);
				break;
			case R.string.pref_date_time:
				header.iconRes = ta.getResourceId(8, 0);
				break;
			case R.string.pref_events:
				header.iconRes = ta.getResourceId(12, 0);
				break;
			case R.string.pref_fonts:
				header.iconRes = ta.getResourceId(7, 0);
				break;
			case R.string.pref_password:
				header.iconRes = ta.getResourceId(3, 0);
				break;
			case R.string.pref_reminders:
				header.iconRes = ta.getResourceId(1, 0);
				break;
			case R.string.pref_task:
			case R.string.task:
				header.iconRes = ta.getResourceId(0, 0);
				break;
			case R.string.pref_task_list:
			case R.string.pref_task_list_action_bar:
				header.iconRes = ta.getResourceId(4, 0);
				break;
			}
		}

		// The TypedArray must be recycled once all lookups are done.
		ta.recycle();
	}

	@Override
	protected boolean isValidFragment(String fragmentName) {
		Logger.d(TAG, String.format("isValidFragment:%s", fragmentName));
		List<Header> headers = new ArrayList<Header>();
		// Reuses onBuildHeaders, so validity follows the same intent extra and SDK filtering as
		// the shown list.
		onBuildHeaders(headers);
		for (Header header : headers) {
			if (header.fragment != null && header.fragment.equals(fragmentName)) {
				return true;
			}
		}
		return false;
	}
}
