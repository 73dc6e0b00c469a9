/*
 * Home screen widget provider that draws each widget instance from its own settings. onUpdate goes
 * through updateAppWidgets, which calls updateAppWidget once per id. That method reads the home
 * widget preferences with keys from getPrefKey, sets the theme, opacity and icons, and wires four
 * buttons through bindButton before pushing the views to the AppWidgetManager. A setting missing
 * for a widget falls back to a default: the dark theme, DEFAULT_OPACITY, the inbox template and
 * visible buttons.
 */
package com.dg.android.soda.provider.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;

import com.dg.android.soda.R;
import com.dg.android.soda.ui.HomeWidgetConfigurationActivity;
import com.dg.android.soda.ui.MainActivity;
import com.dg.android.soda.ui.QuickAddActivity;
import com.dg.android.soda.ui.TaskTemplateDialogPickerActivity;
import com.dg.android.soda.ui.fragment.dialog.TaskTemplatePickerDialogFragment;
import com.dg.android.soda.ui.phone.TaskDetailActivity;
import com.dg.soda.data.accessor.util.PrefsHelper;

import java.util.Arrays;

/**
 * The quick-add home screen widget: a bar with the app launcher, quick-add, add and configure
 * buttons. Every setting is kept per widget in the home widget preferences, under a key built from
 * the preference name and the widget id.
 */
public class QuickAddHomeWidgetProvider extends AppWidgetProvider {

	/**
	 * The names of the per-widget preferences.
	 */
	public enum WidgetPrefKeys {
		/**
		 * The constant names are used as key prefixes through name(), so renaming one leaves
		 * values already stored under the old name unread.
		 */
		theme, opacity, showAppLauncherBtn, showQuickAddBtn, showAddBtn, template, showConfigureWidgetBtn,
		quickAddTemplate, quickAddAlternativeTemplate, notify, instantAdd, removeKeyword
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		updateAppWidgets(context, appWidgetManager, appWidgetIds);
	}

	/**
	 * Key of one widget's setting, e.g. the opacity of widget 42 is stored as "opacity_42".
	 */
	public static String getPrefKey(String name, int appWidgetId) {
		return name + "_" + appWidgetId;
	}

	/**
	 * @return the index of the dark theme in the theme preference values
	 */
	public static int getDarkThemeIdx(Context context) {
		// Gives -1 if the values array has no "theme_dark" entry; a widget with no stored theme
		// then still compares equal and counts as dark.
		return Arrays.asList(context.getResources().getStringArray(R.array.pref_theme_values)).indexOf("theme_dark");
	}

	public static void updateAppWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		for (int appWidgetId : appWidgetIds) {
			updateAppWidget(context, appWidgetManager, appWidgetId);
		}
	}

	public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
		SharedPreferences prefs = PrefsHelper.getHomeWidget(context);
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_quick_add);

		// theme and opacity of the background
		int darkThemeIdx = getDarkThemeIdx(context);
		// The theme is stored as an index into the theme values; a missing entry defaults to the
		// dark index, so new widgets are dark.
		boolean dark = prefs.getInt(getPrefKey(WidgetPrefKeys.theme.name(), appWidgetId), darkThemeIdx) == darkThemeIdx;
		int opacity = prefs.getInt(getPrefKey(WidgetPrefKeys.opacity.name(), appWidgetId), HomeWidgetConfigurationActivity.DEFAULT_OPACITY);
		// Opacity is used as the alpha of a black or white background, e.g. 128 in the dark theme
		// gives half-transparent black.
		int background = dark ? Color.argb(opacity, 0, 0, 0) : Color.argb(opacity, 255, 255, 255);
		views.setInt(R.id.widget_background, "setBackgroundColor", background);
		views.setImageViewResource(R.id.widget_quick_add, dark ? R.drawable.ic_quick_add_dark : R.drawable.ic_quick_add_light);
		views.setImageViewResource(R.id.widget_add, dark ? R.drawable.ic_action_add_dark : R.drawable.ic_action_add_light);
		views.setImageViewResource(R.id.widget_configure, dark ? R.drawable.ic_action_configure_dark : R.drawable.ic_action_configure_light);

		// app launcher
		Intent launcher = new Intent(context, MainActivity.class);
		launcher.setAction(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		bindButton(context, views, appWidgetId, R.id.widget_app_launcher, launcher, prefs, WidgetPrefKeys.showAppLauncherBtn);

		// quick add dialog
		Intent quickAdd = new Intent(context, QuickAddActivity.class);
		quickAdd.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// NEW_TASK lets the activity start from outside an activity context; CLEAR_TASK clears the
		// task the activity would join before it starts.
		quickAdd.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		bindButton(context, views, appWidgetId, R.id.widget_quick_add, quickAdd, prefs, WidgetPrefKeys.showQuickAddBtn);

		// add: the task editor with the widget's template, or the template picker first
		long templateId = prefs.getLong(getPrefKey(WidgetPrefKeys.template.name(), appWidgetId), TaskTemplatePickerDialogFragment.INBOX_ID);
		Intent add;
		// PICKER_ID means the user picks a template on every tap; any other id, the inbox by
		// default, opens the task editor with that template.
		if (templateId == TaskTemplatePickerDialogFragment.PICKER_ID) {
			add = new Intent(context, TaskTemplateDialogPickerActivity.class);
			add.setAction(Intent.ACTION_EDIT);
		} else {
			add = new Intent(context, TaskDetailActivity.class);
			add.putExtra("template_id", templateId);
		}
		add.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		bindButton(context, views, appWidgetId, R.id.widget_add, add, prefs, WidgetPrefKeys.showAddBtn);

		// configuration of this widget
		Intent configure = new Intent(context, HomeWidgetConfigurationActivity.class);
		configure.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		configure.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		bindButton(context, views, appWidgetId, R.id.widget_configure, configure, prefs, WidgetPrefKeys.showConfigureWidgetBtn);

		// Replaces the whole view set of this widget, so every setting is applied again on each
		// update.
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}

	/**
	 * Makes the button start the intent, and shows it unless its show preference is off.
	 */
	private static void bindButton(Context context, RemoteViews views, int appWidgetId, int viewId, Intent intent,
			SharedPreferences prefs, WidgetPrefKeys showKey) {
		// All buttons of a widget use the widget id as request code; their intents name different
		// components, so each still gets its own PendingIntent, and FLAG_UPDATE_CURRENT refreshes
		// extras such as the template id.
		views.setOnClickPendingIntent(viewId,
				PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		// A button stays visible unless its show setting is stored as false.
		boolean show = prefs.getBoolean(getPrefKey(showKey.name(), appWidgetId), true);
		views.setViewVisibility(viewId, show ? View.VISIBLE : View.GONE);
	}
}
