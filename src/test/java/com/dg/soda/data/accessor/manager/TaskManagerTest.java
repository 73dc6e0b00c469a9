/*
 * Saves tasks through TaskManager against the FreshDatabase rule's database and reads them back
 * through the content provider's URIs, covering fields, link tables, reminders, list membership,
 * change detection, repetition, subtasks and deletion. Folders and tags are made as the entity
 * picker makes them, and lists and statuses already in the fresh database are found by uuid. The
 * static saveTask is shared with other test classes; the private helpers build tasks and reminders
 * and turn a cursor column into a list of ids.
 */
package com.dg.soda.data.accessor.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.dg.android.soda.provider.SodaProvider;
import com.dg.soda.data.accessor.dao.BoardDao;
import com.dg.soda.data.accessor.provider.FreshDatabase;
import com.dg.soda.data.accessor.provider.ProviderContract;
import com.dg.soda.data.accessor.util.CalendarHelper;
import com.dg.soda.entity.board.BoardListCriteria;
import com.dg.soda.entity.task.Folder;
import com.dg.soda.entity.task.Note;
import com.dg.soda.entity.task.Reminder;
import com.dg.soda.entity.task.Tag;
import com.dg.soda.entity.task.Task;
import com.dg.soda.model.enums.ReminderTypeEnum;
import com.dg.soda.model.enums.WeakEntityEnum.EntityState;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Tasks saved through TaskManager, read back through the provider's URIs.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskManagerTest {
    private static final String AUTHORITY = "com.dg.soda";

    @Rule
    public final FreshDatabase freshDatabase = new FreshDatabase();

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    @Test
    public void savedTaskComesBackWithItsFieldsLinksAndReminder() {
        long folderId = newList("folder", "Work");
        long tagId = newList("tag", "Phone");
        // The Waiting status already in the fresh database, found by its uuid.
        long statusId = listId(SodaProvider.getStatusUri(), "init-Status-Waiting");
        Task task = newTask("Send the report");
        // GregorianCalendar months start at 0, so 2 is March: 1 March 2030 at 09:30 local time.
        task.setStartDate(new GregorianCalendar(2030, 2, 1, 9, 30).getTimeInMillis());
        task.setStartTimeSet(true);
        task.setDueDate(new GregorianCalendar(2030, 2, 5).getTimeInMillis());
        task.setStatus(statusId);
        task.setFolderList(WeakEntityManager.findByIds(context, Folder.class, AUTHORITY, Collections.singletonList(folderId), true));
        task.setTagList(WeakEntityManager.findByIds(context, Tag.class, AUTHORITY, Collections.singletonList(tagId), true));
        task.getReminderList().add(newReminder(15));
        // Parent id 0, as for a top-level task.
        save(task, 0);

        Cursor row = resolver.query(ProviderContract.Task.buildEntityUri(Long.toString(task.getId()), AUTHORITY), null, null, null, null);
        row.moveToFirst();
        assertEquals("Send the report", row.getString(row.getColumnIndexOrThrow("title")));
        assertEquals(task.getUuid(), row.getString(row.getColumnIndexOrThrow("uuid")));
        // With the time flag set, start_date_utc holds date and time; "2030-03-01 09:30" is the
        // March date set above.
        assertEquals("2030-03-01 09:30", row.getString(row.getColumnIndexOrThrow("start_date_utc")));
        assertEquals(1, row.getInt(row.getColumnIndexOrThrow("start_time_set")));
        assertEquals(task.getDueDate(), row.getLong(row.getColumnIndexOrThrow("due_date")));
        // The due date has no time flag, so due_date_utc holds the date alone.
        assertEquals("2030-03-05", row.getString(row.getColumnIndexOrThrow("due_date_utc")));
        assertEquals(statusId, row.getLong(row.getColumnIndexOrThrow("status")));
        assertEquals(0, row.getLong(row.getColumnIndexOrThrow("completed")));
        row.close();

        String[] byTask = {Long.toString(task.getId())};
        // Link rows key the task as strong entity and the list as weak entity.
        assertEquals(Collections.singletonList(folderId), ids(Uri.parse("content://com.dg.soda/task_folder"), "weak_entity_id", "strong_entity_id = ?", byTask));
        assertEquals(Collections.singletonList(tagId), ids(Uri.parse("content://com.dg.soda/task_tag"), "weak_entity_id", "strong_entity_id = ?", byTask));
        List<Reminder> reminders = ReminderManager.findByTaskId(context, task.getId(), false);
        assertEquals(1, reminders.size());
        assertEquals(15, reminders.get(0).getReminder());
        // The stored reminder keeps the uuid it was given before the save.
        assertEquals(task.getReminderList().get(0).getUuid(), reminders.get(0).getUuid());
    }

    @Test
    public void taskAppearsInTheListsWhoseCriteriaSelectIt() {
        long folderId = newList("folder", "Home");
        long nextActionId = listId(SodaProvider.getStatusUri(), "init-Status-NextAction");
        Task filed = newTask("Fix the tap");
        filed.setStatus(nextActionId);
        // Due today, with the time stripped.
        filed.setDueDate(CalendarHelper.removeTime(System.currentTimeMillis()));
        filed.setFolderList(WeakEntityManager.findByIds(context, Folder.class, AUTHORITY, Collections.singletonList(folderId), true));
        save(filed, 0);
        // loose has no folder, status or due date.
        Task loose = save(newTask("Call back"), 0);

        assertEquals(Collections.singletonList(filed.getId()), tasksIn(folderId));
        assertEquals(Collections.singletonList(filed.getId()), tasksIn(nextActionId));
        // Inbox holds loose but not filed, while Hotlist and Today hold filed but not loose.
        assertEquals(Collections.singletonList(loose.getId()), tasksIn(listId(SodaProvider.getBoardListUri(), "init-Main-Inbox")));
        assertEquals(Collections.singletonList(filed.getId()), tasksIn(listId(SodaProvider.getBoardListUri(), "init-Main-Hotlist")));
        assertEquals(Collections.singletonList(filed.getId()), tasksIn(listId(SodaProvider.getBoardListUri(), "init-DueDate-Today")));
        // Tomorrow stays empty, since filed is due today.
        assertEquals(0, tasksIn(listId(SodaProvider.getBoardListUri(), "init-DueDate-Tomorrow")).size());
    }

    @Test
    public void unchangedTaskIsNotWrittenAgainWhileAChangedOneIs() throws InterruptedException {
        Task task = save(newTask("Water the plants"), 0);
        Task loaded = TaskManager.findById(context, AUTHORITY, task.getId(), true, false);
        long modified = loaded.getModified();

        // The pause lets any rewrite give a later modified value.
        Thread.sleep(5);
        // loaded and a fresh read of the same row are equal, so nothing is written and modified
        // stays.
        TaskManager.save(context, AUTHORITY, loaded, TaskManager.findById(context, AUTHORITY, task.getId(), true, false), false, false, null);
        assertEquals(modified, TaskManager.findById(context, AUTHORITY, task.getId(), false, false).getModified());

        // old is read before the title changes, so the save sees the difference.
        Task old = TaskManager.findById(context, AUTHORITY, task.getId(), true, false);
        loaded.setTitle("Water the garden");
        TaskManager.save(context, AUTHORITY, loaded, old, false, false, null);
        Task saved = TaskManager.findById(context, AUTHORITY, task.getId(), false, false);
        assertEquals("Water the garden", saved.getTitle());
        assertTrue(saved.getModified() > modified);
    }

    @Test
    public void completingARepeatingTaskOpensItsNextOccurrenceWithTheReminder() {
        Task task = newTask("Pay the rent");
        // Month 5 is June: due 5 June 2030 at noon UTC.
        task.setDueDate(noonUtc(2030, 5, 5));
        task.setRepeatPattern("FREQ=WEEKLY;COUNT=3");
        task.getReminderList().add(newReminder(60));
        save(task, 0);

        // Completes the task; its repeat pattern makes the save open the next occurrence.
        TaskManager.toggleCompleted(context, AUTHORITY, task.getId(), true, false, false);

        assertTrue(TaskManager.findById(context, AUTHORITY, task.getId(), false, false).getCompleted() > 0);
        // The original is now completed, so the only open task is the new occurrence.
        List<Long> open = ids(SodaProvider.getTaskUri(), "_id", "completed = 0", null);
        assertEquals(1, open.size());
        Task next = TaskManager.findById(context, AUTHORITY, open.get(0), true, false);
        assertEquals("Pay the rent", next.getTitle());
        // One week after 5 June is 12 June, still at noon UTC.
        assertEquals(noonUtc(2030, 5, 12), next.getDueDate());
        // COUNT drops from 3 to 2 on the new occurrence.
        assertEquals("FREQ=WEEKLY;COUNT=2", next.getRepeatPattern());
        // The reminder is carried over with its value of 60.
        assertEquals(60, next.getReminderList().get(0).getReminder());
    }

    @Test
    public void subtasksAreListedUnderTheirParentInDisplayOrder() {
        // Move house has Pack and Hand over the keys as children; Pack has Pack the books.
        Task parent = save(newTask("Move house"), 0);
        Task packing = save(newTask("Pack"), parent.getId());
        Task books = save(newTask("Pack the books"), packing.getId());
        Task keys = save(newTask("Hand over the keys"), parent.getId());

        // Direct children only, with keys before packing although keys was saved last.
        assertEquals(Arrays.asList(keys.getId(), packing.getId()), ids(SodaProvider.getTaskUriForChildrenList(parent.getId()), "_id", null, null));
        assertEquals(Arrays.asList(keys.getId(), packing.getId(), books.getId()),
                ids(SodaProvider.getTaskUriForRecursiveChildrenList(parent.getId()), "_id", null, null));
        // Levels count from the parent's children: keys and packing are 0, books under packing is
        // 1.
        assertEquals(Arrays.asList(0L, 0L, 1L), ids(SodaProvider.getTaskUriForRecursiveChildrenList(parent.getId()), "level", null, null));
        // Indentation counts from the top-level task, so books, a grandchild, is 2.
        assertEquals(2, TaskManager.findById(context, AUTHORITY, books.getId(), false, false).getIndentation());
    }

    @Test
    public void deletingATaskRemovesItsSubtasksLinksRemindersAndNotes() {
        long folderId = newList("folder", "Garage");
        Task parent = newTask("Clear the garage");
        parent.setFolderList(WeakEntityManager.findByIds(context, Folder.class, AUTHORITY, Collections.singletonList(folderId), true));
        parent.getReminderList().add(newReminder(30));
        Note note = new Note();
        note.setState(EntityState.New);
        note.setNote("Bring gloves");
        parent.getNoteList().add(note);
        save(parent, 0);
        // A subtask under the parent, which the delete must take along.
        save(newTask("Sort the boxes"), parent.getId());

        // Only the parent's id is given.
        TaskManager.delete(context, SodaProvider.getTaskUri(), new long[] {parent.getId()});

        // No task is left, so the subtask went with its parent.
        assertEquals(0, ids(SodaProvider.getTaskUri(), "_id", null, null).size());
        assertEquals(0, ids(Uri.parse("content://com.dg.soda/task_folder"), "weak_entity_id", null, null).size());
        assertEquals(0, ids(Uri.parse("content://com.dg.soda/reminder"), "_id", null, null).size());
        assertEquals(0, ids(SodaProvider.getNoteUri(), "_id", null, null).size());
    }

    /** Saves a new task through TaskManager, as the editor does; the screens' tests use it too. */
    public static long saveTask(String title, Consumer<Task> setup) {
        Task task = new Task();
        task.setTitle(title);
        // setup may be null when the title alone is enough.
        if (setup != null) {
            setup.accept(task);
        }
        // An empty Task is the previous state; the save sets the id on task, which is returned.
        TaskManager.save(RuntimeEnvironment.getApplication(), AUTHORITY, task, new Task(), false, false, null);
        return task.getId();
    }

    private Task save(Task task, long parentId) {
        // Callers pass 0 for a top-level task.
        task.setParentId(parentId);
        TaskManager.save(context, AUTHORITY, task, new Task(), false, false, null);
        return task;
    }

    private Task newTask(String title) {
        Task task = new Task();
        task.setTitle(title);
        return task;
    }

    private static long noonUtc(int year, int month, int day) {
        GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        // clear() zeroes every field first, so seconds and milliseconds are 0; months start at 0.
        calendar.clear();
        calendar.set(year, month, day, 12, 0);
        return calendar.getTimeInMillis();
    }

    private Reminder newReminder(long minutes) {
        Reminder reminder = new Reminder();
        reminder.setState(EntityState.New);
        reminder.setUuid(UUID.randomUUID().toString());
        reminder.setType(ReminderTypeEnum.Predefined.value());
        // The value is stored as given and read back through getReminder.
        reminder.setReminder(minutes);
        return reminder;
    }

    /** A new folder, tag, ... list, made as the entity picker makes it. */
    private long newList(String referenceEntity, String title) {
        // The board is found by its reference name, such as "folder" or "tag".
        long boardId = BoardDao.getBoardId(context, SodaProvider.getBoardUri(), referenceEntity);
        BoardListCriteria list = BoardManager.newBoardListInstance(context, AUTHORITY, boardId);
        list.setTitle(title);
        BoardManager.save(context, AUTHORITY, list, new BoardListCriteria());
        return list.getId();
    }

    private long listId(Uri uri, String uuid) {
        // The first row's id; a uuid with no row throws.
        return ids(uri, "_id", "uuid = ?", new String[] {uuid}).get(0);
    }

    private List<Long> tasksIn(long boardListId) {
        // The provider's URI for the tasks a board list's criteria select.
        return ids(SodaProvider.getTaskUriForBoardList(boardListId), "_id", null, null);
    }

    private List<Long> ids(Uri uri, String column, String selection, String[] args) {
        List<Long> ids = new ArrayList<>();
        // Only the one column is asked for and read back by name, in the provider's order.
        Cursor cursor = resolver.query(uri, new String[] {column}, selection, args, null);
        while (cursor.moveToNext()) {
            ids.add(cursor.getLong(cursor.getColumnIndexOrThrow(column)));
        }
        cursor.close();
        return ids;
    }
}
