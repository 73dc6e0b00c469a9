/*
 * Configures one quick-add home screen widget, identified by the app widget id from saved state or
 * the launch intent. Each choice is stored in the home widget shared preferences under a key built
 * from the preference name and that id. Views are looked up and listeners attached in onStart,
 * then filled from preferences in onResume, and every change is committed immediately. Theme and
 * template choices come back through dialog callbacks, which save the value and rebind the
 * matching summary. Leaving by Back or Up updates the widget and returns RESULT_OK with the same
 * id.
 */
package com.dg.android.soda.ui;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.dg.android.soda.R;
import com.dg.android.soda.provider.widget.QuickAddHomeWidgetProvider;
import com.dg.android.soda.provider.widget.QuickAddHomeWidgetProvider.WidgetPrefKeys;
import com.dg.android.soda.ui.fragment.dialog.SimpleDialogFragment;
import com.dg.android.soda.ui.fragment.dialog.SimpleDialogFragment.SimpleDialogListener;
import com.dg.android.soda.ui.fragment.dialog.TaskTemplatePickerDialogFragment;
import com.dg.android.soda.ui.fragment.dialog.TaskTemplatePickerDialogFragment.OnDialogClickListener;
import com.dg.android.soda.util.UIUtils;
import com.dg.soda.data.accessor.dao.TaskTemplateDao;
import com.dg.soda.data.accessor.util.PrefsHelper;
import com.dg.soda.entity.template.TaskTemplate;

/**
 * 
 * The configuration screen for the {@link QuickAddHomeWidgetProvider QuickAddHomeWidget} widget.
 */
public class HomeWidgetConfigurationActivity extends Activity 
implements SimpleDialogListener, OnDialogClickListener {

	/**
	 * The SeekBar position used when this widget has no stored opacity.
	 */
	public static final int DEFAULT_OPACITY = 180;
	/**
	 * The request code the theme dialog reports back to onSimpleDialogPositiveClick.
	 */
	private static final int REQ_THEME = 1;
	/**
	 * Stays INVALID_APPWIDGET_ID until it is read from state or the intent; every preference key
	 * includes it, so settings stay separate per widget.
	 */
	private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	private ViewGroup mThemeBtn;
	private Switch mAppLauncher;
	private Switch mQuickAdd;
	private Switch mAdd;
	private TextView mThemeSummary;
	private SharedPreferences mPrefs;
	private SeekBar mOpacity;
	private ViewGroup mTemplateContainer;
	private ViewGroup mTemplateBtn;
	private TextView mTemplateSummary;
	private Switch mConfigureWidget;
	private ImageButton mConfigureTemplate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so that the inflated layout uses it.
		super.setTheme(UIUtils.getTheme(this));
		super.onCreate(savedInstanceState);

		// check if widget id present in intent only then legal to continue or else
		// finish directly
		if (savedInstanceState != null){
			mAppWidgetId = savedInstanceState.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		} else {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				mAppWidgetId = extras.getInt(
						AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			}
		}
		// If they gave us an intent without the widget id, just bail.
		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			// Finishing inside onCreate skips onStart and onResume, so their view lookups never
			// run without the layout.
			finish();
			return;
		} 

		setContentView(R.layout.activity_configure_widget);
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Bundle extras = intent.getExtras();
		if (extras != null) {
			mAppWidgetId = extras.getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		// If they gave us an intent without the widget id, just bail.
		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
			return;
		} 
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The lookups are repeated on every start and rely on the layout set in onCreate.
		mThemeSummary = (TextView) findViewById(R.id.theme_summary);
		mThemeBtn = (ViewGroup) findViewById(R.id.theme_btn);
		mOpacity = (SeekBar) findViewById(R.id.opacity);
		mAppLauncher = (Switch) findViewById(R.id.app_launcher);
		mQuickAdd = (Switch) findViewById(R.id.quick_add);
		mAdd = (Switch) findViewById(R.id.add);
		mTemplateContainer = (ViewGroup) findViewById(R.id.template_container);
		mTemplateBtn = (ViewGroup) findViewById(R.id.template_btn);
		mTemplateSummary = (TextView) findViewById(R.id.template_summary);
		mConfigureTemplate = (ImageButton) findViewById(R.id.configure_template);
		mConfigureWidget = (Switch) findViewById(R.id.configure_widget);
		mPrefs = PrefsHelper.getHomeWidget(this);
		// Listeners are attached before bindViews runs in onResume, so its setChecked calls can
		// fire them and write back the same values.
		setListeners();
	}

	@Override
	protected void onResume() {
		super.onResume();
		bindViews();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Keeps the id across recreation; onCreate reads it back from here.
		outState.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case android.R.id.home:
			onBackPressed();
			break;
		default:
			// Unhandled items return false so that default menu processing continues.
			return false;
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		// at this point launcher has probably created the widget so let's update it
		QuickAddHomeWidgetProvider.updateAppWidget(this, 
				AppWidgetManager.getInstance(this), 
				mAppWidgetId);

		// Make sure we pass back the original appWidgetId
		Intent resultValue = new Intent();
		// The launcher expects the same id back with RESULT_OK.
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		setResult(RESULT_OK, resultValue);
		finish();
	}

	/**
	 * Set up listeners
	 */
	private void setListeners() {
		// Computed once and captured by the theme listener as its default index.
		final int darkThemeIdx = QuickAddHomeWidgetProvider.getDarkThemeIdx(this);
		
		mThemeBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// get pref value by reading shared prefs
				int selectedVal = mPrefs.getInt(QuickAddHomeWidgetProvider.getPrefKey(WidgetPrefKeys.theme.name(), mAppWidgetId), darkThemeIdx);
				SimpleDialogFragment dlgFrag = SimpleDialogFragment.newInstance(
						getResources().getStringArray(R.array.pref_theme_entries), 
						selectedVal, 
						null);
				// no target fragment, only the request code is set
				dlgFrag.setTargetFragment(null, REQ_THEME);
				dlgFrag.show(getFragmentManager(), "SimpleDialogFragment" );
			}
		});
		mOpacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// update the value
				mPrefs.edit().putInt(QuickAddHomeWidgetProvider.getPrefKey(WidgetPrefKeys.opacity.name(), mAppWidgetId), seekBar.getProgress()).commit();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// donothing
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// the value is only stored once the thumb is released
			}
		});

		mAppLauncher.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// update shared pref accordingly
				mPrefs.edit().putBoolean(QuickAddHomeWidgetProvider.getPrefKey(WidgetPrefKeys.showAppLauncherBtn.name(), mAppWidgetId), isChecked).commit();
			}
		});

		mQuickAdd.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				mPrefs.edit().putBoolean(QuickAddHomeWidgetProvider.getPrefKey(WidgetPrefKeys.showQuickAddBtn.name(), mAppWidgetId), isChecked).commit();
			}
		});
		mAdd.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// show or hide the template options
				mTemplateContainer.setVisibility(isChecked ? View.VISIBLE : View.GONE);
				// The container visibility and the preference are updated together, so they never
				// disagree.
				mPrefs.edit().putBoolean(QuickAddHomeWidgetProvider.getPrefKey(WidgetPrefKeys.showAddBtn.name(), mAppWidgetId), isChecked).commit();
			}
		});
		mConfigureTemplate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the template editor; changes made there appear when onResume rebinds the
				// template summary on return.
				Intent  i = new Intent(HomeWidgetConfigurationActivity.this, TaskTemplateActivity.class);
				startActivity(i);
			}
		});
		mTemplateBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Request code 0 is enough, because onClick ignores the code.
				int reqCode = 0;
				long currentId = mPrefs.getLong(QuickAddHomeWidgetProvider.getPrefKey(WidgetPrefKeys.template.name(), mAppWidgetId), TaskTemplatePickerDialogFragment.INBOX_ID);
				TaskTemplatePickerDialogFragment.newInstance(reqCode, currentId, true, false)
						.show(getFragmentManager(), null);
			}
		});
		
		mConfigureWidget.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				mPrefs.edit().putBoolean(QuickAddHomeWidgetProvider.getPrefKey(WidgetPrefKeys.showConfigureWidgetBtn.name(), mAppWidgetId), isChecked).commit();
			}
		});
	}

	/**
	 * Each binder reads one preference with its own default; every switch defaults to true.
	 */
	private void bindViews() {
		bindThemeSummary();
		bindOpacity();
		bindAppLauncher();
		bindQuickAdd();
		bindAdd();
		bindTemplate();
		bindConfigureWidget();
	}

	/**
	 * Shows the name of the selected widget theme.
	 */
	private void bindThemeSummary() {
		int darkThemeIdx = QuickAddHomeWidgetProvider.getDarkThemeIdx(this);
		int selectedVal = mPrefs.getInt(QuickAddHomeWidgetProvider.getPrefKey(WidgetPrefKeys.theme.name(), mAppWidgetId), darkThemeIdx);
		String summary = null;
		// Any stored index other than the dark one is shown as light, e.g. a dark index of 0 with
		// a stored 1 shows the light label.
		if (selectedVal == darkThemeIdx){
			summary = getString(R.string.theme_dark);
		} else {
			summary = getString(R.string.theme_light);
		}
		mThemeSummary.setText(summary);
	}

	private void bindOpacity(){
		// With nothing stored, the bar shows DEFAULT_OPACITY.
		int opacity = mPrefs.getInt(QuickAddHomeWidgetProvider.getPrefKey(WidgetPrefKeys.opacity.name(), mAppWidgetId), DEFAULT_OPACITY);
		mOpacity.setProgress(opacity);
	}

	private void bindAppLauncher(){
		boolean show = mPrefs.getBoolean(QuickAddHomeWidgetProvider.getPrefKey(WidgetPrefKeys.showAppLauncherBtn.name(), mAppWidgetId), true);
		mAppLauncher.setChecked(show);
	}

	private void bindQuickAdd(){
		boolean show = mPrefs.getBoolean(QuickAddHomeWidgetProvider.getPrefKey(WidgetPrefKeys.showQuickAddBtn.name(), mAppWidgetId), true);
		mQuickAdd.setChecked(show);
	}

	private void bindAdd(){
		boolean show = mPrefs.getBoolean(QuickAddHomeWidgetProvider.getPrefKey(WidgetPrefKeys.showAddBtn.name(), mAppWidgetId), true);
		mAdd.setChecked(show);
		// The template options are visible only while the add button is enabled.
		mTemplateContainer.setVisibility(mAdd.isChecked() ? View.VISIBLE : View.GONE);
	}
	
	private void bindConfigureWidget(){
		boolean show = mPrefs.getBoolean(QuickAddHomeWidgetProvider.getPrefKey(WidgetPrefKeys.showConfigureWidgetBtn.name(), mAppWidgetId), true);
		mConfigureWidget.setChecked(show);
	}

	private void bindTemplate(){
		long currentId = mPrefs.getLong(QuickAddHomeWidgetProvider.getPrefKey(WidgetPrefKeys.template.name(), mAppWidgetId), TaskTemplatePickerDialogFragment.INBOX_ID);
		// PICKER_ID shows the picker label, a template found by TaskTemplateDao shows its title,
		// and any id it cannot find shows Inbox.
		if (currentId == TaskTemplatePickerDialogFragment.PICKER_ID){
			mTemplateSummary.setText(R.string.pref_task_template_picker);
		} else {
			TaskTemplate tMinimal = TaskTemplateDao.findById(this, currentId, "com.dg.soda");
			if (tMinimal == null){
				mTemplateSummary.setText(R.string.Inbox);
			} else {
				mTemplateSummary.setText(tMinimal.getTitle());
			}
		}
	}

	@Override
	public void onSimpleDialogPositiveClick(int reqCode, int buttonText, String otherMoreInfo, long[] args) {
		switch(reqCode){
		case REQ_THEME:
			// update the theme by resetting
			mPrefs.edit().putInt(QuickAddHomeWidgetProvider.getPrefKey(WidgetPrefKeys.theme.name(), mAppWidgetId), buttonText).commit();
			bindThemeSummary();
			break;
		default:
			// This activity only shows REQ_THEME dialogs, so any other code is treated as a
			// programming error.
			throw new IllegalStateException(); // just make sure that nothing wrong should happen
		}
	}

	@Override
	public void onSimpleDialogNegativeClick(int reqCode) {
		// donothing for now
	}

	@Override
	public void onClick(int reqCode, long templateId) {
		// The request code is ignored; the chosen id is saved and the summary re-read from
		// preferences.
		mPrefs.edit().putLong(QuickAddHomeWidgetProvider.getPrefKey(WidgetPrefKeys.template.name(), mAppWidgetId), templateId).commit();
		bindTemplate();
	}

	@Override
	public void onCancel(int reqCode) {
		// do nothing
	}
}
