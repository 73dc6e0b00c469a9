/*
 * Exercises the quick-add home widget from placement to use. The configuration screen stores
 * theme, opacity, the launcher button and the template choice for each widget id, and it hands the
 * id back as its result. The widget's views then start the template picker or the quick-add
 * dialog. The dialog turns a title into a task, choosing a template by a word of the title, and
 * keeps its settings per widget id for the next opening. A launcher shortcut built by
 * ShortcutCreator leads to the same dialog.
 */
package com.dg.android.soda.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.dg.android.soda.R;
import com.dg.android.soda.provider.widget.QuickAddHomeWidgetProvider;
import com.dg.android.soda.ui.phone.TaskDetailActivity;
import com.dg.soda.data.accessor.provider.FreshDatabase;
import com.dg.soda.model.enums.TaskType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The quick-add home widget, its configuration screen, its quick-add dialog and the
 * legacy launcher shortcut.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickAddJobsTest
{
	/**
	 * Fresh database per test, so task counts start at zero.
	 */
	@Rule
	public final FreshDatabase freshDatabase = new FreshDatabase();

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void placedWidgetIsConfiguredAndUpdatedOnBack() throws Exception
	{
		// The shadow widget manager creates a widget bound to the provider and its layout, and
		// later returns the widget's rendered view.
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
		int widgetId = widgets.createWidget(QuickAddHomeWidgetProvider.class, R.layout.widget_quick_add);
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		// Built from the configure intent, as the launcher starts it when a widget is placed.
		HomeWidgetConfigurationActivity activity = Robolectric.buildActivity(HomeWidgetConfigurationActivity.class, configure).setup().get();

		// theme: light
		activity.findViewById(R.id.theme_btn).performClick();
		// Idle so the theme dialog is showing before its first item, light, is clicked.
		ShadowLooper.idleMainLooper();
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
		assertEquals(context.getString(R.string.theme_light), ((TextView) activity.findViewById(R.id.theme_summary)).getText().toString());
		// opacity dragged from the default to 100
		SeekBar opacity = activity.findViewById(R.id.opacity);
		// The bar starts at the default opacity.
		assertEquals(HomeWidgetConfigurationActivity.DEFAULT_OPACITY, opacity.getProgress());
		opacity.setProgress(100);
		// setProgress does not fire onStopTrackingTouch, so the stop callback is invoked directly,
		// as a finished drag would do.
		shadowOf(opacity).getOnSeekBarChangeListener().onStopTrackingTouch(opacity);
		// no app launcher button
		((Switch) activity.findViewById(R.id.app_launcher)).performClick();
		// add button asks for the template each time
		activity.findViewById(R.id.template_btn).performClick();
		ShadowLooper.idleMainLooper();
		// Row 0 of the template picker is the ask-each-time option, as the summary check below
		// shows.
		pick(0);
		assertEquals(context.getString(R.string.pref_task_template_picker), ((TextView) activity.findViewById(R.id.template_summary)).getText().toString());

		// Back ends configuration: the screen finishes with RESULT_OK and the widget id, which the
		// launcher needs in order to keep the widget.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(widgetId, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		// The widget was redrawn on Back, so its view now reflects the choices made.
		View widget = widgets.getViewFor(widgetId);
		assertEquals(View.GONE, widget.findViewById(R.id.widget_app_launcher).getVisibility());
		// Opacity 100 becomes alpha 100 of 255 over white, matching the light theme that was
		// chosen.
		assertEquals(Color.argb(100, 255, 255, 255), ((ColorDrawable) widget.findViewById(R.id.widget_background).getBackground()).getColor());
		widget.findViewById(R.id.widget_add).performClick();
		// Widget clicks start activities from the application, so the intent is read from the
		// application's shadow.
		Intent add = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(TaskTemplateDialogPickerActivity.class.getName(), add.getComponent().getClassName());
		// With ask-each-time chosen, the add button opens the template picker with ACTION_EDIT.
		assertEquals(Intent.ACTION_EDIT, add.getAction());
		widget.findViewById(R.id.widget_quick_add).performClick();
		Intent quickAdd = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(QuickAddActivity.class.getName(), quickAdd.getComponent().getClassName());
		// The quick-add button passes the widget id, so the dialog can load this widget's
		// settings.
		assertEquals(widgetId, quickAdd.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
	}

	@Test
	public void openScreenTakesTheWidgetOfANewConfigureIntent()
	{
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
		int first = widgets.createWidget(QuickAddHomeWidgetProvider.class, R.layout.widget_quick_add);
		int second = widgets.createWidget(QuickAddHomeWidgetProvider.class, R.layout.widget_quick_add);
		ActivityController<HomeWidgetConfigurationActivity> controller = Robolectric.buildActivity(HomeWidgetConfigurationActivity.class,
				new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, first)).setup();
		// A second configure intent arrives while the screen is open.
		controller.newIntent(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, second));

		controller.get().onBackPressed();
		// Back returns the id from the newer intent, not the one the screen was created with.
		assertEquals(second, shadowOf(controller.get()).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
	}

	@Test
	public void noWidgetIdOrBlankTitleMakesNothing()
	{
		// finishing in onCreate, the system goes straight on to onDestroy
		assertTrue(Robolectric.buildActivity(HomeWidgetConfigurationActivity.class).create().get().isFinishing());
		assertTrue(Robolectric.buildActivity(QuickAddActivity.class).create().get().isFinishing());

		QuickAddActivity activity = quickAdd(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 3));
		((TextView) activity.findViewById(R.id.quick_add_title)).setText("   ");
		// A title of only spaces counts as blank: the dialog closes, no task row is written and no
		// toast appears.
		activity.findViewById(R.id.add).performClick();
		assertTrue(activity.isFinishing());
		assertEquals(0, tasks(null));
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void quickAddPicksTemplateByTitleWordOrFallsBack()
	{
		QuickAddActivity activity = quickAdd(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 5));
		// template: match the title (first row when the picker option is off)
		activity.findViewById(R.id.template).performClick();
		// Idle so the template picker dialog is showing before its row is tapped.
		ShadowLooper.idleMainLooper();
		pick(0);
		CheckBox removeKeyword = activity.findViewById(R.id.removeKeyword);
		// Choosing match-the-title makes the remove-keyword box visible.
		assertEquals(View.VISIBLE, removeKeyword.getVisibility());
		// Checking remove-keyword strips the matched word from the new task's title.
		removeKeyword.performClick();

		TextView title = activity.findViewById(R.id.quick_add_title);
		title.setText("Call mom");
		activity.findViewById(R.id.add).performClick();
		ShadowLooper.idleMainLooper();
		// "Call" matched a template title, so the task is of type Call and is titled with the rest
		// of the text, "mom".
		assertEquals(1, tasks("title = 'mom' AND type = " + TaskType.Call.value()));
		assertEquals(context.getString(R.string.msg_task_saved), ShadowToast.getTextOfLatestToast());
		// After a save the field is cleared and the dialog stays open for another entry.
		assertEquals("", title.getText().toString());
		assertFalse(activity.isFinishing());

		// Enter on the keyboard
		title.setText("Email Bob");
		// IME_ACTION_DONE saves just as the add button does; "Email" picks the Email template and
		// leaves "Bob".
		title.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(1, tasks("title = 'Bob' AND type = " + TaskType.Email.value()));

		// no template title in the text: the alternative template (Inbox)
		title.setText("Pay the rent");
		activity.findViewById(R.id.add).performClick();
		// No word matched, so the task keeps the whole text and the plain Task type.
		assertEquals(1, tasks("title = 'Pay the rent' AND type = " + TaskType.Task.value()));

		// the settings stay for the next opening of this widget's dialog
		QuickAddActivity again = quickAdd(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 5));
		assertEquals(context.getString(R.string.pref_task_template_match_title), ((TextView) again.findViewById(R.id.template)).getText().toString());
		assertTrue(((CheckBox) again.findViewById(R.id.removeKeyword)).isChecked());

		// long press: the full editor with the title
		((TextView) again.findViewById(R.id.quick_add_title)).setText("Plan the trip");
		// A long press opens the task editor and passes the typed text as EXTRA_SUBJECT.
		again.findViewById(R.id.add).performLongClick();
		Intent editor = shadowOf(again).getNextStartedActivity();
		assertEquals(TaskDetailActivity.class.getName(), editor.getComponent().getClassName());
		assertEquals("Plan the trip", editor.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void launcherShortcutOpensQuickAdd()
	{
		// ShortcutCreator answers ACTION_CREATE_SHORTCUT by finishing at once, with RESULT_OK and
		// the shortcut in its result.
		Activity creator = Robolectric.buildActivity(ShortcutCreator.class, new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
		assertTrue(creator.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(creator).getResultCode());
		Intent result = shadowOf(creator).getResultIntent();
		assertEquals(context.getString(R.string.widget_quick_add_name), result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		// The shortcut's target is the quick-add dialog.
		assertEquals(QuickAddActivity.class.getName(), shortcut.getComponent().getClassName());

		// the shortcut opens the dialog of widget 0
		QuickAddActivity activity = quickAdd(shortcut);
		// Unlike a bare start with no widget id, the shortcut's intent keeps the dialog open.
		assertFalse(activity.isFinishing());
	}

	private QuickAddActivity quickAdd(Intent intent)
	{
		// setClass makes any given intent, including the shortcut's, start QuickAddActivity in
		// this app.
		intent.setClass(context, QuickAddActivity.class);
		QuickAddActivity activity = Robolectric.buildActivity(QuickAddActivity.class, intent).setup().get();
		// Idle so that work the dialog posts during setup has run before the test touches it.
		ShadowLooper.idleMainLooper();
		return activity;
	}

	/** Taps a row of the template picker dialog that is showing. */
	static void pick(int position)
	{
		// Taps the row in the latest dialog's list through the list's shadow, then idles so the
		// choice is applied.
		shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list)).performItemClick(position);
		ShadowLooper.idleMainLooper();
	}

	private static int tasks(String selection)
	{
		// Counts rows of the task table through ExternalEntryJobsTest.count; the tests pass null
		// where every task is to be counted.
		return ExternalEntryJobsTest.count("task", selection);
	}
}
