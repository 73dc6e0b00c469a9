/*
 * Drives NoteActivity under Robolectric on a task and its notes saved straight through TaskManager
 * and NoteManager, opening it with the same intent the task editor sends. After each action,
 * NotebookJobsTest.settle() runs before the stored notes are read from the provider's note table
 * in position order. One test also starts MainActivity to see the note count on the task row.
 */
package com.dg.android.soda.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dg.android.soda.R;
import com.dg.soda.data.accessor.manager.NoteManager;
import com.dg.soda.data.accessor.manager.TaskManager;
import com.dg.soda.data.accessor.provider.FreshDatabase;
import com.dg.soda.entity.task.Note;
import com.dg.soda.entity.task.Task;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain notes of one task, opened from the task editor's notes button.
 */
@RunWith(RobolectricTestRunner.class)
public class NoteJobsTest
{
	@Rule
	public final FreshDatabase freshDatabase = new FreshDatabase();

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void noteIsAddedWithTimestampAndCountedOnTheTaskRow()
	{
		long taskId = saveTask("Call mom");
		NoteActivity activity = open(taskId);

		// Adding shows the editor; the cursor is moved to the end so that the timestamp is
		// inserted after the typed text.
		shadowOf(activity).clickMenuItem(R.id.action_add);
		EditText text = activity.findViewById(R.id.note);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.note_editor_container).getVisibility());
		text.setText("Bring cake");
		text.setSelection(text.length());
		shadowOf(activity).clickMenuItem(R.id.action_timestamp);
		shadowOf(activity).clickMenuItem(R.id.action_done);
		NotebookJobsTest.settle();

		List<String> notes = notes(taskId);
		assertEquals(1, notes.size());
		// The note must be the text directly followed by today's date and a space; what follows
		// the space is not checked.
		assertTrue(notes.get(0), notes.get(0).startsWith("Bring cake" + DateFormat.format("yyyy-MM-dd", System.currentTimeMillis()) + " "));
		assertEquals(1, ((ListView) activity.findViewById(android.R.id.list)).getAdapter().getCount());

		// A separate MainActivity is built to check that the task row's badge counts the one note.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		NotebookJobsTest.settle();
		TextView badge = main.findViewById(R.id.additionalNotesCountBadge);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("1", badge.getText().toString());
	}

	@Test
	public void switchingNotesSavesTheEditedOneLeavesUnchangedOnesAndDeletes()
	{
		long taskId = saveTask("Garden");
		Note first = saveNote(taskId, "Seeds");
		Note second = saveNote(taskId, "Hose");
		NoteActivity activity = open(taskId);
		ListView list = activity.findViewById(android.R.id.list);

		shadowOf(list).performItemClick(row(list, first));
		((EditText) activity.findViewById(R.id.note)).setText("Seeds and soil");
		// Moving to another note is expected to save the one being edited.
		shadowOf(list).performItemClick(row(list, second));
		assertEquals("Seeds and soil", NoteManager.findById(context, "com.dg.soda", first.getId()).getNote());

		shadowOf(activity).clickMenuItem(R.id.action_done);
		// Done on an unchanged note must not rewrite its modified time.
		assertEquals(second.getModified(), NoteManager.findById(context, "com.dg.soda", second.getId()).getModified());

		shadowOf(list).performItemClick(row(list, second));
		shadowOf(activity).clickMenuItem(R.id.action_delete);
		NotebookJobsTest.settle();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		NotebookJobsTest.settle();
		assertEquals("[Seeds and soil]", notes(taskId).toString());
		assertFalse(activity.findViewById(R.id.note_editor_container).getVisibility() == View.VISIBLE);
	}

	private static int row(ListView list, Note note)
	{
		// Returns the adapter position whose item id is the note's id, so the click hits that
		// note.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItemId(i) == note.getId())
				return i;
		throw new AssertionError("not listed: " + note);
	}

	/** Opens the notes of a task with the intent that the task editor's notes button sends. */
	private NoteActivity open(long taskId)
	{
		Intent intent = new Intent(context, NoteActivity.class);
		// The task id travels in the "_id" extra.
		intent.putExtra("_id", taskId);
		NoteActivity activity = Robolectric.buildActivity(NoteActivity.class, intent).setup().get();
		NotebookJobsTest.settle();
		return activity;
	}

	private long saveTask(String title)
	{
		Task task = new Task();
		task.setTitle(title);
		TaskManager.save(context, "com.dg.soda", task, new Task(), false, false, null);
		// The id is read back from the task after it has been saved.
		return task.getId();
	}

	private Note saveNote(long taskId, String text)
	{
		Note note = new Note();
		note.setTaskId(taskId);
		note.setNote(text);
		NoteManager.save(context, "com.dg.soda", note, new Note());
		// The note is read back from the store so that its modified time can later be compared
		// with the stored one.
		return NoteManager.findById(context, "com.dg.soda", note.getId());
	}

	private List<String> notes(long taskId)
	{
		List<String> notes = new ArrayList<>();
		// Only the note column is read; the task id is bound as an argument and the rows are
		// ordered by position.
		Cursor cursor = context.getContentResolver().query(Uri.parse("content://com.dg.soda/note"), new String[] {"note"},
				"task_id = ?", new String[] {Long.toString(taskId)}, "position");
		while (cursor.moveToNext())
			notes.add(cursor.getString(0));
		cursor.close();
		return notes;
	}
}
