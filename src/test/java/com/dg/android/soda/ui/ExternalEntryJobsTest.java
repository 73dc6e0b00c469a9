/*
 * Robolectric tests feed outside input to the app's entry points: ReceiveSharedContentActivity for
 * ACTION_SEND and the AUTO_SEND note action, EvernoteIntentActivity for note links, and
 * MainActivity for the finish action and the start extra. Each test launches the activity through
 * start(), which creates it and drains the main looper. It then reads the next activity or service
 * the shadows record, and checks the provider's rows with count() and first(). The settings
 * written through PrefsHelper before a launch choose which template path a share takes.
 */
package com.dg.android.soda.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.widget.TextView;

import com.dg.android.soda.R;
import com.dg.android.soda.service.AlarmReceiverService;
import com.dg.android.soda.ui.fragment.dialog.TaskTemplatePickerDialogFragment;
import com.dg.android.soda.ui.phone.TaskDetailActivity;
import com.dg.soda.data.accessor.provider.FreshDatabase;
import com.dg.soda.data.accessor.util.PrefKeys;
import com.dg.soda.data.accessor.util.PrefsHelper;
import com.dg.soda.model.enums.TaskType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;

/**
 * What other apps send in: shared text, Google's "note to self", Evernote
 * links and the "finish" action of the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ExternalEntryJobsTest
{
	@Rule
	public final FreshDatabase freshDatabase = new FreshDatabase();

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void sharedTextOpensEditorWithSubjectCutFromText()
	{
		// The subject is null, so the receiver builds it from the text, cutting at the first dot
		// and appending "...": "Buy milk. Then eggs" gives "Buy milk...".
		Activity receiver = start(ReceiveSharedContentActivity.class, share(null, "Buy milk. Then eggs"));
		assertTrue(receiver.isFinishing());
		Intent editor = shadowOf(receiver).getNextStartedActivity();
		assertEquals(TaskDetailActivity.class.getName(), editor.getComponent().getClassName());
		// The default of -9 makes a missing extra fail the assertion instead of matching by
		// chance.
		assertEquals(TaskTemplatePickerDialogFragment.INBOX_ID.longValue(), editor.getLongExtra("template_id", -9));
		TaskDetailActivity detail = Robolectric.buildActivity(TaskDetailActivity.class, editor).setup().get();
		// Drains work the editor posted during setup, so the title field is filled before it is
		// read.
		ShadowLooper.idleMainLooper();
		assertEquals("Buy milk...", ((TextView) detail.findViewById(R.id.title)).getText().toString());

		// no dot nor newline: the first 30 characters
		editor = shadowOf(start(ReceiveSharedContentActivity.class, share(null, "Remember to renew the passport before summer"))).getNextStartedActivity();
		// "Remember to renew the passport" is exactly 30 characters, and "..." is appended after
		// the cut.
		assertEquals("Remember to renew the passport...", editor.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void sharedTextWithPickerSettingAsksForTheTemplate()
	{
		// Storing PICKER_ID under the sharing-template key makes the receiver open the picker
		// dialog instead of the editor.
		PrefsHelper.getSettings(context).edit().putLong(context.getString(R.string.key_pref_task_template_for_app_sharing),
				TaskTemplatePickerDialogFragment.PICKER_ID).commit();
		Intent picker = shadowOf(start(ReceiveSharedContentActivity.class, share("Quarterly report", "Numbers attached"))).getNextStartedActivity();
		assertEquals(TaskTemplateDialogPickerActivity.class.getName(), picker.getComponent().getClassName());
		assertEquals(Intent.ACTION_EDIT, picker.getAction());

		Activity dialog = Robolectric.buildActivity(TaskTemplateDialogPickerActivity.class, picker).setup().get();
		ShadowLooper.idleMainLooper();
		// rows: Inbox, then the templates by title (Call first)
		QuickAddJobsTest.pick(1);
		Intent editor = shadowOf(dialog).getNextStartedActivity();
		assertEquals("Quarterly report", editor.getStringExtra(Intent.EXTRA_SUBJECT));
		// Looks up the Call template's id in the provider, because the test does not know which id
		// it was given.
		assertEquals(first("template", "_id", "title = 'Call'"), editor.getLongExtra("template_id", -9));
		assertTrue(dialog.isFinishing());
	}

	@Test
	public void emptyShareAndImagesAreIgnored()
	{
		// An empty subject with null text gives the receiver nothing to use, so it finishes
		// without starting anything.
		Activity receiver = start(ReceiveSharedContentActivity.class, share("", null));
		assertTrue(receiver.isFinishing());
		assertNull(shadowOf(receiver).getNextStartedActivity());
		Intent image = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media/1"));
		assertNull(shadowOf(start(ReceiveSharedContentActivity.class, image)).getNextStartedActivity());
		// Neither the empty share nor the image created a task row.
		assertEquals(0, count("task", null));
	}

	@Test
	public void noteToSelfIsSavedAndItsNotificationMarksItDone() throws Exception
	{
		// MATCH_TITLE_ID matches the text's first word against template titles, and remove_keyword
		// strips that word from the title: "Call the bank" picks the Call template and saves "the
		// bank" with the Call type.
		PrefsHelper.getSettings(context).edit()
				.putLong(context.getString(R.string.key_pref_task_template_for_note_to_self), TaskTemplatePickerDialogFragment.MATCH_TITLE_ID)
				.putBoolean(context.getString(R.string.key_pref_task_template_for_note_to_self_remove_keyword), true)
				.commit();
		Intent note = new Intent("com.google.android.gm.action.AUTO_SEND").setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Call the bank");
		Activity receiver = start(ReceiveSharedContentActivity.class, note);
		assertTrue(receiver.isFinishing());
		// The note is saved directly, with no editor step, so the row exists as soon as the
		// receiver has been created.
		assertEquals(1, count("task", "title = 'the bank' AND type = " + TaskType.Call.value()));
		// a text over more lines finds its template too
		assertNotEquals(Long.MIN_VALUE, ReceiveSharedContentActivity.findTemplateByTitle(context, new StringBuilder("Call the bank\nabout the loan"), false));

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(manager).getAllNotifications().size());
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("the bank", shadowOf(notification).getContentTitle().toString());
		assertEquals(context.getString(R.string.msg_task_created_by_template_matcher, "Call"), shadowOf(notification).getContentText().toString());
		assertEquals(context.getString(R.string.action_done), notification.actions[0].title.toString());

		// Sending the Done action's PendingIntent queues a service start rather than running it.
		notification.actions[0].actionIntent.send();
		ShadowLooper.idleMainLooper();
		Intent done = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Skips any other services started along the way until AlarmReceiverService is found; if
		// the queue runs out, done becomes null and the test fails.
		while (!AlarmReceiverService.class.getName().equals(done.getComponent().getClassName()))
			done = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		AlarmReceiverService service = Robolectric.buildService(AlarmReceiverService.class, done).create().get();
		// onHandleIntent is not public, so reflection runs it synchronously on the test thread
		// instead of waiting for the service's worker.
		Method handle = AlarmReceiverService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		handle.invoke(service, done);
		ShadowLooper.idleMainLooper();
		// The completed column is set above zero, and the following assertion shows the
		// notification was cancelled.
		assertEquals(1, count("task", "title = 'the bank' AND completed > 0"));
		assertEquals(0, shadowOf(manager).getAllNotifications().size());
	}

	@Test
	public void evernoteLinkOpensTheNoteOrABrowser()
	{
		// The "4ae1-note-guid" path segment is the value later expected in the NOTE_GUID extra.
		Uri link = Uri.parse("https://www.evernote.com/shard/s1/sh/4ae1-note-guid/9f3c");
		// without Evernote: a browser chooser
		Intent chooser = shadowOf(start(EvernoteIntentActivity.class, new Intent(Intent.ACTION_VIEW, link))).getNextStartedActivity();
		// With no Evernote installed, the https link is wrapped in a chooser whose EXTRA_INTENT
		// carries the original URI.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent browse = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(link, browse.getData());
		// an evernote: link without Evernote goes nowhere
		Activity dropped = start(EvernoteIntentActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("evernote:///view/12/s1/4ae1-note-guid/4ae1-note-guid/")));
		assertTrue(dropped.isFinishing());
		assertNull(shadowOf(dropped).getNextStartedActivity());

		// Registering a package named com.evernote makes the package manager report Evernote, so
		// the same link becomes a VIEW_NOTE intent.
		PackageInfo evernote = new PackageInfo();
		evernote.packageName = "com.evernote";
		shadowOf(context.getPackageManager()).installPackage(evernote);
		Intent view = shadowOf(start(EvernoteIntentActivity.class, new Intent(Intent.ACTION_VIEW, link))).getNextStartedActivity();
		assertEquals("com.evernote.action.VIEW_NOTE", view.getAction());
		assertEquals("4ae1-note-guid", view.getStringExtra("NOTE_GUID"));
	}

	@Test
	public void finishActionClosesDrawerAndCollapsesBoards()
	{
		// Relies on the fresh database already holding default boards; otherwise the collapse
		// check below would pass trivially.
		assertTrue(count("board", null) > 0);
		ContentValues expanded = new ContentValues();
		expanded.put("expanded", 1);
		// A null selection updates every board row.
		context.getContentResolver().update(Uri.parse("content://com.dg.soda/board"), expanded, null, null);
		PrefsHelper.getNavigation(context).edit().putBoolean(PrefKeys.is_menu_open.name(), true).commit();

		// finishing in onCreate, the system goes straight on to onDestroy
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent("com.dg.soda.intent.action.FINISH")).create().get();
		assertTrue(main.isFinishing());
		assertFalse(PrefsHelper.getNavigation(context).getBoolean(PrefKeys.is_menu_open.name(), true));
		// The finish path reset both the drawer flag and every board's expanded column.
		assertEquals(0, count("board", "expanded = 1"));

		// the start extra finishes on start
		Intent start = new Intent(context, MainActivity.class).putExtra("com.dg.soda.vp.gtd.START", true);
		// The start extra is checked through setup(), so it finishes in a later lifecycle step
		// than create().
		assertTrue(Robolectric.buildActivity(MainActivity.class, start).setup().get().isFinishing());
	}

	private Intent share(String subject, String text)
	{
		// Null subject or text are still put as extras, so the receiver sees the keys with null
		// values.
		return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, subject).putExtra(Intent.EXTRA_TEXT, text);
	}

	private <T extends Activity> T start(Class<T> type, Intent intent)
	{
		// Only onCreate runs, since the receivers under test finish there; idling the looper then
		// runs anything they posted.
		T activity = Robolectric.buildActivity(type, intent).create().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	/** The first value of a column of the main provider's rows. */
	public static long first(String table, String column, String selection)
	{
		// Rows are sorted by _id, so first means the lowest id, and a selection with no rows fails
		// on moveToFirst.
		Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse("content://com.dg.soda/" + table), new String[] {column}, selection, null, "_id");
		assertTrue(cursor.moveToFirst());
		long value = cursor.getLong(0);
		cursor.close();
		return value;
	}

	/** Rows of a table of the main provider. */
	public static int count(String table, String selection)
	{
		// With a null selection every row of the table is counted.
		Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse("content://com.dg.soda/" + table), null, selection, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}
}
