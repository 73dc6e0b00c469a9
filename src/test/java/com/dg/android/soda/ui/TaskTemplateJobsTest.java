/*
 * Drives the task-template screens through Robolectric against a fresh database, then checks the
 * results by querying the app's content provider. One test goes from the main screen's template
 * popup to the template list and a new template's detail editor. It adds a due-date field with a
 * day count and a time, then checks both the stored JSON field and a quick-add home widget's add
 * button. The other test reorders templates by dragging, reopens one without edits to confirm its
 * modified stamp stays, and deletes it. The private helpers hold the provider queries both tests
 * share.
 */
package com.dg.android.soda.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dg.android.soda.R;
import com.dg.android.soda.provider.widget.QuickAddHomeWidgetProvider;
import com.dg.android.soda.ui.fragment.template.TaskTemplateDetailFragment;
import com.dg.android.soda.ui.phone.TaskTemplateDetailActivity;
import com.dg.soda.data.accessor.provider.FreshDatabase;
import com.dg.soda.data.accessor.util.PrefsHelper;
import com.dg.soda.data.accessor.util.ResourceHelper;
import com.dg.soda.datastore.TableColumn;
import com.dg.soda.model.TimeDelay;
import com.google.gson.Gson;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;

/**
 * Task templates edited from the template menu's "edit templates" item.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskTemplateJobsTest
{
	/**
	 * The second test relies on the starting set of templates this rule leaves, whose titles it
	 * asserts in position order.
	 */
	@Rule
	public final FreshDatabase freshDatabase = new FreshDatabase();

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void templateWithRelativeDueDateIsAddedAndWidgetsRefreshed()
	{
		// A quick-add widget is registered with its add button switched off through its per-widget
		// preference key. The last assertion of the test expects that widget's add view to be
		// GONE, matching the false written here.
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
		int widgetId = widgets.createWidget(QuickAddHomeWidgetProvider.class, R.layout.widget_quick_add);
		PrefsHelper.getHomeWidget(context).edit().putBoolean(QuickAddHomeWidgetProvider.getPrefKey("showAddBtn", widgetId), false).commit();

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.action_choose_template).performClick();
		// The popup item performed here must start TaskTemplateActivity, as the next assertion
		// checks; its intent is then fed to a new controller because Robolectric only records
		// started activities.
		ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(-1, 0);
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(TaskTemplateActivity.class.getName(), started.getComponent().getClassName());
		TaskTemplateActivity templates = Robolectric.buildActivity(TaskTemplateActivity.class, started).setup().get();

		shadowOf(templates).clickMenuItem(R.id.action_add);
		Intent detailIntent = shadowOf(templates).getNextStartedActivity();
		// A new template is opened with item_id 0; the -1 default would only come back if the
		// extra were missing.
		assertEquals(0L, detailIntent.getLongExtra("item_id", -1));
		TaskTemplateDetailActivity detail = Robolectric.buildActivity(TaskTemplateDetailActivity.class, detailIntent).setup().get();
		NotebookJobsTest.settle();

		((EditText) detail.findViewById(R.id.title)).setText("  Weekly review ");
		// Add opens a dialog listing field labels, and the loop below finds the due-date label's
		// position by its resource string rather than by a fixed index.
		detail.findViewById(R.id.btn_add).performClick();
		NotebookJobsTest.settle();
		AlertDialog fields = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		String dueDate = ResourceHelper.getStringFromKey(context, "due_date");
		ListAdapter labels = fields.getListView().getAdapter();
		int index = 0;
		while (!dueDate.equals(labels.getItem(index)))
			index++;
		shadowOf(fields).clickOnItem(index);
		NotebookJobsTest.settle();
		((EditText) detail.findViewById(R.id.days)).setText("7");
		// the time picker hands back 9:30
		fragment(detail).onTimeSet(TableColumn.TaskColumns.due_date.ordinal(), 9, 30);
		// Done saves the template together with the field, the day count from the days box and the
		// time passed to onTimeSet.
		shadowOf(detail).clickMenuItem(R.id.action_done);
		NotebookJobsTest.settle();

		// The query matches the trimmed title, so a single row here shows that the spaces typed
		// around the title were stripped on save.
		Cursor template = query("template", "title = ?", "Weekly review");
		assertEquals(1, template.getCount());
		template.moveToFirst();
		long templateId = template.getLong(template.getColumnIndexOrThrow("_id"));
		template.close();
		// Exactly one field row is expected, because only the due date was added.
		Cursor field = query("template_field", "template_id = ?", Long.toString(templateId));
		assertEquals(1, field.getCount());
		field.moveToFirst();
		assertEquals("due_date", field.getString(field.getColumnIndexOrThrow("task_column_name")));
		// The field's value column holds the delay as JSON; Gson maps it back to TimeDelay so the
		// 7 days and the 9:30 can be checked separately.
		TimeDelay delay = new Gson().fromJson(field.getString(field.getColumnIndexOrThrow("value")), TimeDelay.class);
		field.close();
		assertEquals(7, delay.getDays().intValue());
		assertEquals(TimeDelay.DelayType.GivenTime, delay.getType());
		assertEquals(9, delay.getHours());
		assertEquals(30, delay.getMinutes());
		assertEquals(View.GONE, widgets.getViewFor(widgetId).findViewById(R.id.widget_add).getVisibility());
	}

	@Test
	public void templatesAreReorderedLeftUnchangedAndDeleted()
	{
		// Built without an intent, the template list opens directly on the templates the fresh
		// database holds.
		TaskTemplateActivity templates = Robolectric.buildActivity(TaskTemplateActivity.class).setup().get();
		NotebookJobsTest.settle();
		DragSortListView list = templates.findViewById(android.R.id.list);
		// titles() sorts by the position column, so this string is the stored order, not only the
		// order drawn on screen.
		assertEquals("[Task, Project, Checklist, Call, Return call, Email, SMS, Location]", titles().toString());

		// "Task" dragged below "Checklist"
		View target = list.getChildAt(2);
		// Row 0 is picked up, and the ACTION_UP 10 pixels inside the third visible row drops it
		// there: [Task, Project, Checklist, ...] becomes [Project, Checklist, Task, ...] in the
		// position column.
		list.startDrag(0, 10, 10);
		long now = SystemClock.uptimeMillis();
		MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 20, target.getTop() + 10, 0);
		list.onTouchEvent(up);
		NotebookJobsTest.settle();
		assertEquals("[Project, Checklist, Task, Call, Return call, Email, SMS, Location]", titles().toString());

		// opened and closed again without a change
		long callId = list.getAdapter().getItemId(3);
		// The stamp is read before opening, so an equal value after Done shows the row was not
		// rewritten.
		long modified = modified(callId);
		shadowOf(list).performItemClick(3);
		Intent intent = shadowOf(templates).getNextStartedActivity();
		TaskTemplateDetailActivity detail = Robolectric.buildActivity(TaskTemplateDetailActivity.class, intent).setup().get();
		shadowOf(detail).clickMenuItem(R.id.action_done);
		assertEquals(modified, modified(callId));

		// The same intent reopens the Call template for the delete step.
		detail = Robolectric.buildActivity(TaskTemplateDetailActivity.class, intent).setup().get();
		shadowOf(detail).clickMenuItem(R.id.action_delete);
		NotebookJobsTest.settle();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// After the confirm dialog's positive button, the template must be gone from the list, its
		// field rows gone too, and the detail screen finishing.
		NotebookJobsTest.settle();
		assertFalse(titles().contains("Call"));
		assertEquals(0, query("template_field", "template_id = ?", Long.toString(callId)).getCount());
		assertEquals(true, detail.isFinishing());
	}

	/**
	 * Looks the editor fragment up by its tag so the test can call onTimeSet directly instead of
	 * driving the time picker dialog.
	 */
	private TaskTemplateDetailFragment fragment(TaskTemplateDetailActivity activity)
	{
		return (TaskTemplateDetailFragment) activity.getFragmentManager().findFragmentByTag("FRAG_TEMPLATE_RIGHT");
	}

	/**
	 * Reads the modified column of one template row by id; the row is expected to exist.
	 */
	private long modified(long templateId)
	{
		Cursor cursor = query("template", "_id = ?", Long.toString(templateId));
		cursor.moveToFirst();
		long modified = cursor.getLong(cursor.getColumnIndexOrThrow("modified"));
		cursor.close();
		return modified;
	}

	private List<String> titles()
	{
		List<String> titles = new ArrayList<>();
		// Sorted by position, so the list reflects the order a drag saved.
		Cursor cursor = context.getContentResolver().query(Uri.parse("content://com.dg.soda/template"), new String[] {"title"}, null, null, "position");
		while (cursor.moveToNext())
			titles.add(cursor.getString(0));
		cursor.close();
		return titles;
	}

	/**
	 * Any table name other than template is routed to the template-field URI, so only these two
	 * tables can be queried here.
	 */
	private Cursor query(String table, String selection, String arg)
	{
		Uri uri = "template".equals(table) ? Uri.parse("content://com.dg.soda/template")
				: com.dg.soda.data.accessor.provider.ProviderContract.TaskTemplateField.getContentUri("com.dg.soda");
		return context.getContentResolver().query(uri, null, selection, new String[] {arg}, null);
	}
}
