/*
 * Drives the notebook screens end to end under Robolectric, with a fresh database for each test. A
 * notebook is written through the web editor's page and its JavaScript bridge, then filed,
 * filtered by folder, searched and deleted, and it is saved only when something changed. Fixtures
 * are made directly through NotebookManager and BoardManager. Results are read back from the
 * content provider, so each check looks at stored rows and not only at the screen. The list fills
 * through a loader on another thread, so settle runs after every step whose effect reaches the
 * list or the database.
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
import android.view.Menu;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.dg.android.soda.R;
import com.dg.android.soda.provider.SodaProvider;
import com.dg.android.soda.ui.fragment.NotebookDetailFragment;
import com.dg.android.soda.ui.fragment.dialog.QuickFilterBoardListPickerDialogFragment;
import com.dg.soda.data.accessor.dao.BoardDao;
import com.dg.soda.data.accessor.manager.BoardManager;
import com.dg.soda.data.accessor.manager.NotebookManager;
import com.dg.soda.data.accessor.provider.FreshDatabase;
import com.dg.soda.entity.board.BoardListCriteria;
import com.dg.soda.entity.notebook.Notebook;
import com.dg.soda.model.enums.BoardEnum;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Notebooks kept from the main menu's notebook screen, edited in the page of the web editor.
 */
@RunWith(RobolectricTestRunner.class)
public class NotebookJobsTest
{
	/**
	 * Rule that gives each test an empty database, so id counts and row counts start from zero.
	 */
	@Rule
	public final FreshDatabase freshDatabase = new FreshDatabase();

	/**
	 * Application context used for the managers and for the content resolver queries.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void notebookIsAddedFiledSearchedAndDeleted()
	{
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.action_notebook);
		// The menu item only starts an intent; the notebook screen is then built from that same
		// intent, so it opens as the main screen would open it.
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(NotebookActivity.class.getName(), started.getComponent().getClassName());
		NotebookActivity activity = Robolectric.buildActivity(NotebookActivity.class, started).setup().get();
		// The folder is created after the screen is set up, and it is referenced later by its id
		// when the notebook is filed.
		long kitchen = newFolder("Kitchen");

		shadowOf(activity).clickMenuItem(R.id.action_add);
		WebView web = activity.findViewById(R.id.web_editor);
		ShadowWebView page = shadowOf(web);
		// The editor page is loaded with loadDataWithBaseURL, so its HTML is read back from the
		// shadow and not from a URL.
		String html = page.getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("id=\"editor\""));
		// Neither marker may survive in the loaded page, which shows that the template was filled
		// in before loading.
		assertFalse(html.contains("#ink#") || html.contains("#dateformat#"));
		// the page has loaded: its content is filled in and it shows itself
		page.getWebViewClient().onPageFinished(web, "file:///android_asset/");
		// After onPageFinished, the last URL loaded is the script call that reveals the page's
		// container.
		assertEquals("javascript:showWebViewContainer();", page.getLastLoadedUrl());

		((EditText) detail(activity).getView().findViewById(R.id.title)).setText("Groceries");
		// Hands the folder picker's result straight to the detail fragment, as if one folder with
		// this id had been chosen.
		detail(activity).onEntityItemSet(R.id.folder_picker, new long[] {kitchen});
		activity.findViewById(R.id.edit_button).performClick();
		shadowOf(activity).clickMenuItem(R.id.action_done);
		// Done does not save at once. It asks the page to run its preSave script, and the save
		// happens when the page answers through the bridge.
		assertEquals("javascript:preSave();", page.getLastLoadedUrl());
		// the page hands back its content as its script does
		NotebookDetailFragment.WebAppInterface bridge = (NotebookDetailFragment.WebAppInterface) page.getJavascriptInterface("Android");
		// The bridge is the object registered on the WebView under the name "Android". Calling
		// preSave delivers the content as the page's script would, and settle lets the save and
		// the list reload finish.
		bridge.preSave("<p>milk</p>\n<p>eggs</p>");
		settle();

		// With a fresh database, exactly one notebook row must exist after the save.
		List<Long> ids = ids(null, null);
		assertEquals(1, ids.size());
		Notebook saved = NotebookManager.findById(context, "com.dg.soda", ids.get(0));
		assertEquals("Groceries", saved.getTitle());
		// The stored note has lost the newline that separated the two paragraphs given to preSave.
		assertEquals("<p>milk</p><p>eggs</p>", saved.getNote());
		// The chosen folder is the first folder linked to the notebook.
		assertEquals(kitchen, saved.getFolderList().get(0).getId());
		ListView list = activity.findViewById(android.R.id.list);
		assertEquals(1, list.getAdapter().getCount());

		// searched for a word of the note
		Menu menu = shadowOf(activity).getOptionsMenu();
		((android.widget.SearchView) menu.findItem(R.id.action_search).getActionView()).setQuery("eggs", false);
		// "eggs" appears only in the note and not in the title, so one match shows that the search
		// looks inside the note.
		settle();
		assertEquals(1, list.getAdapter().getCount());
		((android.widget.SearchView) menu.findItem(R.id.action_search).getActionView()).setQuery("bread", false);
		settle();
		// A word found nowhere empties the list.
		assertEquals(0, list.getAdapter().getCount());
		((android.widget.SearchView) menu.findItem(R.id.action_search).getActionView()).setQuery("", false);
		// The query is cleared so that the list holds the notebook again before it is opened at
		// position 0.
		settle();

		// opened from the list and deleted after the confirmation
		shadowOf(list).performItemClick(0);
		// Delete only raises a confirmation dialog; settle lets it show before its positive button
		// is pressed.
		shadowOf(activity).clickMenuItem(R.id.action_delete);
		settle();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(0, ids(null, null).size());
		// The link rows between notebooks and folders are gone too, not only the notebook row.
		assertEquals(0, count(Uri.parse("content://com.dg.soda/notebook_folder")));
	}

	@Test
	public void filterByFolderShowsOnlyItsNotebooks()
	{
		long kitchen = newFolder("Kitchen");
		saveNotebook("Soups", kitchen);
		// A folder id of 0 skips the folder lookup in saveNotebook, so this notebook has no
		// folder.
		saveNotebook("Diary", 0);
		NotebookActivity activity = Robolectric.buildActivity(NotebookActivity.class).setup().get();
		ListView list = activity.findViewById(android.R.id.list);
		// Both notebooks show while no filter is set.
		assertEquals(2, list.getAdapter().getCount());

		activity.findViewById(R.id.btn_filter).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// Picks the folder entry of the filter popup by its board code, which brings up the folder
		// list picker as a dialog fragment.
		popup.getMenu().performIdentifierAction(BoardEnum.BoardName.Folder.code, 0);
		settle();
		// The picker is found among the activity's fragments by its type.
		QuickFilterBoardListPickerDialogFragment picker = (QuickFilterBoardListPickerDialogFragment) activity.getFragmentManager().getFragments().stream()
				.filter(f -> f instanceof QuickFilterBoardListPickerDialogFragment).findFirst().get();
		ListView folders = picker.getDialog().findViewById(android.R.id.list);
		// Row 0 is checked and Done applies the filter; only Soups, the notebook filed in Kitchen,
		// remains afterwards.
		folders.setItemChecked(0, true);
		((Button) picker.getDialog().findViewById(R.id.done)).performClick();
		settle();

		assertEquals(1, list.getAdapter().getCount());
		// The adapter's items are cursor rows, so the title is read from the title column.
		Cursor row = (Cursor) list.getAdapter().getItem(0);
		assertEquals("Soups", row.getString(row.getColumnIndexOrThrow("title")));
	}

	@Test
	public void notebookIsSavedOnlyWhenChangedAndUpSavesBeforeLeaving()
	{
		long id = saveNotebook("Ideas", 0);
		// The modified time is recorded before the notebook is opened, to compare with it after
		// closing.
		long modified = NotebookManager.findById(context, "com.dg.soda", id).getModified();
		NotebookActivity activity = Robolectric.buildActivity(NotebookActivity.class).setup().get();

		// an existing notebook opened and closed again
		shadowOf((ListView) activity.findViewById(android.R.id.list)).performItemClick(0);
		shadowOf(activity).clickMenuItem(R.id.action_done);
		// An unchanged modified time shows that Done without edits wrote nothing.
		assertEquals(modified, NotebookManager.findById(context, "com.dg.soda", id).getModified());

		// a new notebook left empty
		shadowOf(activity).clickMenuItem(R.id.action_add);
		shadowOf(activity).clickMenuItem(R.id.action_done);
		settle();
		// Still a single row: the new notebook with nothing entered was not stored.
		assertEquals(1, ids(null, null).size());
		// Done also leaves edit mode when nothing was saved.
		assertFalse(detail(activity).isEditing());

		// Up while editing saves the change, then leaves
		shadowOf((ListView) activity.findViewById(android.R.id.list)).performItemClick(0);
		((EditText) detail(activity).getView().findViewById(R.id.title)).setText("Ideas 2");
		shadowOf(activity).clickMenuItem(android.R.id.home);
		// Read with no settle in between: the save on Up is expected to be complete when the click
		// returns, with the screen already finishing.
		assertEquals("Ideas 2", NotebookManager.findById(context, "com.dg.soda", id).getTitle());
		assertTrue(activity.isFinishing());
	}

	/** Lets the main looper run, and the list's loader finish on its own thread. */
	static void settle()
	{
		// Twenty rounds of idling and a 25 ms sleep give the loader thread about 500 ms to
		// deliver. A final idle then runs whatever it posted last.
		for (int i = 0; i < 20; i++)
		{
			ShadowLooper.idleMainLooper();
			try
			{
				Thread.sleep(25);
			}
			catch (InterruptedException e)
			{
				// An interrupt fails the test instead of being swallowed.
				throw new AssertionError(e);
			}
		}
		ShadowLooper.idleMainLooper();
	}

	private NotebookDetailFragment detail(NotebookActivity activity)
	{
		// Returns the fragment held in the item_detail_fragment container, or null if none is
		// there.
		return (NotebookDetailFragment) activity.getFragmentManager().findFragmentById(R.id.item_detail_fragment);
	}

	private long saveNotebook(String title, long folderId)
	{
		Notebook notebook = new Notebook();
		notebook.setTitle(title);
		// Only a positive id attaches a folder; the folder entity is loaded by its id and added to
		// the notebook's folder list.
		if (folderId > 0)
			notebook.getFolderList().addAll(com.dg.soda.data.accessor.manager.WeakEntityManager.findByIds(context,
					com.dg.soda.entity.task.Folder.class, "com.dg.soda", java.util.Collections.singletonList(folderId), true));
		// The second argument is a blank Notebook. After the call the passed notebook carries its
		// new id, which is returned.
		NotebookManager.save(context, "com.dg.soda", notebook, new Notebook());
		return notebook.getId();
	}

	private long newFolder(String title)
	{
		// A new list of the board whose id is looked up under "folder".
		BoardListCriteria list = BoardManager.newBoardListInstance(context, "com.dg.soda",
				BoardDao.getBoardId(context, SodaProvider.getBoardUri(), "folder"));
		list.setTitle(title);
		// As with notebooks, the list is saved against a blank instance and its id is read back
		// afterwards.
		BoardManager.save(context, "com.dg.soda", list, new BoardListCriteria());
		return list.getId();
	}

	private List<Long> ids(String selection, String[] args)
	{
		List<Long> ids = new ArrayList<>();
		// Queries only the _id column of the notebook URI; a null selection and null args return
		// every row.
		Cursor cursor = context.getContentResolver().query(Uri.parse("content://com.dg.soda/notebook"), new String[] {"_id"}, selection, args, null);
		while (cursor.moveToNext())
			ids.add(cursor.getLong(0));
		cursor.close();
		return ids;
	}

	private int count(Uri uri)
	{
		// A null projection asks for all columns; only the row count is used.
		Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}
}
