/*
 * Saves notes, notebooks, sort criteria and task templates through their managers against the
 * FreshDatabase rule's database, then reads them back through managers, DAOs and the content
 * provider. Each test creates one entity, reads it, changes it where that applies and deletes it,
 * then checks the rows and preferences left behind. Folders are saved with BoardManager and turned
 * into Folder entities with WeakEntityManager.findByIds before being attached.
 */
package com.dg.soda.data.accessor.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.dg.android.soda.provider.SodaProvider;
import com.dg.soda.data.accessor.dao.BoardDao;
import com.dg.soda.data.accessor.dao.NotebookDao;
import com.dg.soda.data.accessor.dao.SortDao;
import com.dg.soda.data.accessor.provider.FreshDatabase;
import com.dg.soda.data.accessor.util.PrefKeys;
import com.dg.soda.data.accessor.util.PrefsHelper;
import com.dg.soda.entity.board.BoardListCriteria;
import com.dg.soda.entity.notebook.Notebook;
import com.dg.soda.entity.sort.SortCriteria;
import com.dg.soda.entity.task.Folder;
import com.dg.soda.entity.task.Note;
import com.dg.soda.entity.task.Task;
import com.dg.soda.entity.template.TaskTemplate;
import com.dg.soda.model.enums.Priority;
import com.dg.soda.model.enums.SortEntityTypeEnum;
import com.dg.soda.model.enums.ui.TaskTemplateFields;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Notes, notebooks, sort criteria and task templates saved and read back through their managers.
 */
@RunWith(RobolectricTestRunner.class)
public class EntityManagersTest {
    private static final String AUTHORITY = "com.dg.soda";

    @Rule
    public final FreshDatabase freshDatabase = new FreshDatabase();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void noteIsSavedEditedAndDeleted() {
        Note note = new Note();
        note.setTaskId(7);
        note.setNote("  Ask for the invoice  ");
        // An empty Note is the previous state for a first save; the later save passes the version
        // read back instead.
        NoteManager.save(context, AUTHORITY, note, new Note());

        Note saved = NoteManager.findById(context, AUTHORITY, note.getId());
        // The surrounding spaces are trimmed on save.
        assertEquals("Ask for the invoice", saved.getNote());
        // Task id 7 is stored as given; no such task is created.
        assertEquals(7, saved.getTaskId());
        assertEquals(note.getUuid(), saved.getUuid());

        Note edited = NoteManager.findById(context, AUTHORITY, note.getId());
        edited.setNote("Invoice received");
        NoteManager.save(context, AUTHORITY, edited, saved);
        assertEquals("Invoice received", NoteManager.findById(context, AUTHORITY, note.getId()).getNote());

        NoteManager.delete(context, AUTHORITY, edited);
        assertNull(NoteManager.findById(context, AUTHORITY, note.getId()));
    }

    @Test
    public void notebookKeepsItsFoldersUntilDeleted() {
        Notebook notebook = new Notebook();
        notebook.setTitle("Recipes");
        notebook.setVisible(true);
        // The two folder lists are saved first and loaded as Folder entities, so the notebook can
        // link to them.
        notebook.getFolderList().addAll(WeakEntityManager.findByIds(context, Folder.class, AUTHORITY,
                Arrays.asList(newFolder("Kitchen"), newFolder("Garden")), true));
        NotebookManager.save(context, AUTHORITY, notebook, new Notebook());

        Notebook saved = NotebookManager.findById(context, AUTHORITY, notebook.getId());
        assertEquals("Recipes", saved.getTitle());
        // Compared as sets, so the order in which the folders come back does not matter.
        assertEquals(new HashSet<>(notebook.getFolderList()), new HashSet<>(saved.getFolderList()));

        NotebookManager.delete(context, AUTHORITY, saved);
        assertNull(NotebookDao.findById(context, AUTHORITY, notebook.getId()));
        // The whole notebook_folder table is counted, so no link may remain for any notebook.
        assertEquals(0, count(Uri.parse("content://com.dg.soda/notebook_folder")));
    }

    @Test
    public void sortCriteriaIsListedForItsTypeAndDeletingTheEnabledOneClearsTheChoice() {
        SortCriteria criteria = new SortCriteria(SortEntityTypeEnum.Note);
        criteria.setTitle("Newest first");
        criteria.setVisible(true);
        criteria.setSortPredicate("modified DESC,created DESC");
        SortManager.save(context, AUTHORITY, criteria);

        SortCriteria saved = SortDao.findById(context, AUTHORITY, criteria.getId());
        assertEquals("Newest first", saved.getTitle());
        assertEquals("modified DESC,created DESC", saved.getSortPredicate());
        // One Note criterion on the menu shows that the fresh database holds none of its own for
        // notes, while the five for tasks are already there and untouched by this one.
        assertEquals(1, SortDao.getSortCriteriaForMenu(context, AUTHORITY, SortEntityTypeEnum.Note).size());
        assertEquals(5, SortDao.getSortCriteriaForMenu(context, AUTHORITY, SortEntityTypeEnum.Task).size());

        // Marks the criterion as the enabled note sort, the choice its deletion must clear.
        PrefsHelper.getNoteSortCriteria(context).edit().putLong(PrefKeys.sort_criteria_id_enabled.name(), criteria.getId()).commit();
        SortManager.delete(context, AUTHORITY, saved);
        assertNull(SortDao.findById(context, AUTHORITY, criteria.getId()));
        assertFalse(PrefsHelper.getNoteSortCriteria(context).contains(PrefKeys.sort_criteria_id_enabled.name()));
    }

    @Test
    public void taskSavedAsTemplateGivesItsFieldsToNewTasksUntilDeleted() {
        Task task = new Task();
        task.setPriority(Priority.High.value());
        task.setFolderList(WeakEntityManager.findByIds(context, Folder.class, AUTHORITY,
                Arrays.asList(newFolder("Office"), newFolder("Travel")), true));
        // Only priority and folder are named as fields the template keeps.
        TaskTemplateManager.saveAsTemplate(context, AUTHORITY, task, "Trip",
                Arrays.asList(TaskTemplateFields.priority, TaskTemplateFields.folder));

        List<TaskTemplate> templates = TaskTemplateManager.findAllSortedByPosition(context, AUTHORITY);
        // Takes the first template by position, which the test expects to be the new one.
        TaskTemplate template = TaskTemplateManager.findById(context, AUTHORITY, templates.get(0).getId());
        assertEquals("Trip", template.getTitle());
        // The new template plus eight already in the fresh database.
        assertEquals(9, templates.size());

        Task created = TaskTemplateManager.createTaskFromTemplate(context, AUTHORITY, template.getId());
        assertEquals(Priority.High.value(), created.getPriority());
        // The new task gets the template's priority and the same folders as the source task.
        assertEquals(task.getFolderList(), created.getFolderList());

        Uri fields = Uri.parse("content://com.dg.soda/template_field");
        int before = count(fields);
        TaskTemplateManager.delete(context, template, AUTHORITY);
        assertNull(TaskTemplateManager.findById(context, AUTHORITY, template.getId()));
        // Deleting the template removes exactly four template_field rows.
        assertEquals(before - 4, count(fields));
    }

    private long newFolder(String title) {
        // Looks up the folder board through the provider's board URI and saves a new list on it;
        // the save sets the id returned.
        BoardListCriteria list = BoardManager.newBoardListInstance(context, AUTHORITY,
                BoardDao.getBoardId(context, SodaProvider.getBoardUri(), "folder"));
        list.setTitle(title);
        BoardManager.save(context, AUTHORITY, list, new BoardListCriteria());
        return list.getId();
    }

    private int count(Uri uri) {
        // Counts through the content resolver, so the provider serves the rows.
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }
}
