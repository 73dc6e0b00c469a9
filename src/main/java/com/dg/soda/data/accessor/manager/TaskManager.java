/*
 * Keeps a tree of tasks in a local SQLite database, with each task's parent id, integer position
 * and indentation level, and handles saving, completing, indenting, moving, cloning and deleting
 * them. Most public entry points open a write transaction, pass one shared database handle and one
 * timestamp to private helpers, commit, and then notify content observers on the account's task
 * URI. Some also post reminder or geofence events on the bus. Completing a task cascades to its
 * children and can insert the next occurrence of a repeating task, copying "FREQ=PARENT" children
 * along with it; reopening a task reopens its completed ancestors. The private helpers do not open
 * transactions of their own and expect to run inside the caller's.
 */
package com.dg.soda.data.accessor.manager;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;

import com.dg.soda.android.commons.Logger;
import com.dg.soda.commons.util.StringUtils;
import com.dg.soda.data.accessor.binding.TaskBinding;
import com.dg.soda.data.accessor.dao.AbstractDao;
import com.dg.soda.data.accessor.dao.task.TaskDao;
import com.dg.soda.data.accessor.provider.ProviderContract;
import com.dg.soda.data.accessor.provider.SodaDatabase;
import com.dg.soda.data.accessor.util.CalendarHelper;
import com.dg.soda.data.accessor.util.Converter;
import com.dg.soda.data.accessor.util.PositionUtil;
import com.dg.soda.datastore.TableColumn;
import com.dg.soda.entity.task.Assignee;
import com.dg.soda.entity.task.Reminder;
import com.dg.soda.entity.task.Task;
import com.dg.soda.event.BusProvider;
import com.dg.soda.event.NotifyReminders;
import com.dg.soda.event.SetupGeofenceMonitoring;
import com.dg.soda.model.TaskCount;
import com.dg.soda.model.enums.DateModifier;
import com.dg.soda.model.enums.ReminderStatusEnum;
import com.dg.soda.model.enums.ReminderTypeEnum;
import com.dg.soda.model.enums.TaskType;
import com.dg.soda.model.enums.WeakEntityEnum;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.dmfs.rfc5545.DateTime;
import org.dmfs.rfc5545.recur.InvalidRecurrenceRuleException;
import org.dmfs.rfc5545.recur.RecurrenceRule;

/**
 * A holder of static methods only; the private constructor below stops it from being instantiated.
 */
@SuppressWarnings("Duplicates")
public final class TaskManager {
    /**
     * Log tag used by both Logger and android.util.Log calls in this class.
     */
    static final String TAG = "TaskManager";

    private TaskManager() {
    }

    /**
     * Compared with Task.getRepeatFrom() in createNextOccurrence: when the value is 0, the next
     * occurrence is computed from the current due date instead of from the current time.
     */
    private static final int FROM_DUE_DATE = 0;

    /**
     * Saves one task and its weak entities in a single transaction. oldTask must not be null,
     * because the private save reads its completed and parent values; callers pass new Task() for
     * a task not yet stored. After the commit it notifies observers and posts two events:
     * NotifyReminders, carrying the notification ids gathered during the save, and
     * SetupGeofenceMonitoring, carrying the shared timestamp.
     */
    public static void save(Context context, String accountName, Task task, Task oldTask, boolean resetRepeatPattern, boolean resetTaskStatus, long[] taskListIds) {
        // Both checks must pass to skip the write. A task that is equal to oldTask but differs in
        // any serialized field is still saved, because the Gson JSON comparison catches the
        // difference.
        if (task.equals(oldTask) && new Gson().toJson(task).equals(new Gson().toJson(oldTask))) {
            Logger.d(TAG, "Nothing to save");
            return;
        }
        long timestamp = System.currentTimeMillis();
        List<Integer> notificationsToBeDismissed = new ArrayList<>();
        SQLiteDatabase db = SodaDatabase.getHelper(context).getWritableDatabase();
        // If the helper throws, endTransaction runs without setTransactionSuccessful, so the whole
        // save rolls back. The exception then propagates, and neither the change notification nor
        // the bus events are sent.
        db.beginTransaction();
        try {
            save(context, accountName, db, task, oldTask, timestamp, notificationsToBeDismissed, resetRepeatPattern, resetTaskStatus, taskListIds);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // The notification comes after endTransaction, so observers that re-query see the
        // committed rows.
        context.getContentResolver().notifyChange(ProviderContract.Task.getContentUri(accountName), null);
        BusProvider.getInstance().post(new NotifyReminders(Converter.toIntArray(notificationsToBeDismissed), true));
        BusProvider.getInstance().post(new SetupGeofenceMonitoring(timestamp));
    }

    /**
     * The work depends on the completion transition between oldTask and task. Going from open to
     * completed dismisses reminders, may insert the next occurrence and completes the children.
     * Going from completed to open reopens the parent chain. The next occurrence is built before
     * the task row is updated, from the row as it is stored.
     */
    private static void save(Context context, String accountName, SQLiteDatabase db, Task task, Task oldTask, long timestamp, List<Integer> notificationsToBeDismissed, boolean resetRepeatPattern, boolean resetTaskStatus, long[] taskListIds) {
        if (task.getCompleted() > 0 && oldTask.getCompleted() == 0) {
            // Adds the ids of this task's reminders to notificationsToBeDismissed; the public save
            // posts that list after the commit.
            ReminderManager.dismissTaskReminders(task, notificationsToBeDismissed);

            // "FREQ=PARENT" tasks do not spawn an occurrence when they are completed themselves.
            // They are only copied by createNextOccurrenceOnCascade when their parent's next
            // occurrence is made.
            if (!StringUtils.contains(task.getRepeatPattern(), "FREQ=PARENT")) {
                Task createdOccurrence = createNextOccurrence(context, accountName, timestamp, task, false);
                if (createdOccurrence != null) {
                    // new Task() is the old state, and the occurrence has id 0, so saveImpl
                    // inserts it as a new row.
                    saveImpl(context, accountName, db, createdOccurrence, new Task(), timestamp, resetTaskStatus, notificationsToBeDismissed);
                    // The children of the completed task that repeat with "FREQ=PARENT" are copied
                    // under the newly inserted occurrence. That needs createdOccurrence to already
                    // have its row id, which the previous line set.
                    createNextOccurrenceOnCascade(context, accountName, db, task, createdOccurrence, timestamp, resetTaskStatus);
                }
            }
            // Completes the open children of the task, and their descendants, with the same
            // timestamp. For a task with id 0, completeOnCascade returns at once.
            completeOnCascade(context, accountName, db, task.getId(), timestamp, notificationsToBeDismissed, resetRepeatPattern, resetTaskStatus);
        } else if (task.getCompleted() == 0 && oldTask.getCompleted() > 0) {
            // reactivateParent saves the parent through this same method as a completed-to-open
            // change, so the whole chain of completed ancestors above a reopened task is reopened
            // too.
            if (task.getParentId() > 0) {
                reactivateParent(context, accountName, db, task.getParentId(), timestamp);
            }
        }
        // The repeat pattern is cleared only after createNextOccurrence has copied it. The
        // completed original stops repeating while the new occurrence keeps the rule.
        if (task.getCompleted() > 0 && oldTask.getCompleted() == 0 && resetRepeatPattern && !StringUtils.contains(task.getRepeatPattern(), "FREQ=PARENT")) {
            task.setRepeatPattern("");
        }
        saveImpl(context, accountName, db, task, oldTask, timestamp, resetTaskStatus, notificationsToBeDismissed);
        // Runs after saveImpl, so for a new task getId() already holds the inserted row id and can
        // serve as the new parent id.
        if (taskListIds != null && taskListIds.length > 0) {
            moveToParentFromTaskList(context, accountName, db, timestamp, taskListIds, task.getId());
        }
    }

    /**
     * Writes one task row and then its weak entities. Only one positioning branch runs: a new task
     * gets a free position; a task leaving its parent for the root is moved out; a task whose
     * parent id changed in any other way is moved under the new parent. The root case must be
     * tested before the general inequality, or it would go to moveToParent with parent id 0.
     */
    private static void saveImpl(Context context, String accountName, SQLiteDatabase db, Task task, Task oldTask, long timestamp, boolean resetTaskStatus, List<Integer> notificationsToBeDismissed) {
        // An id of 0 marks a task that has no row yet.
        if (task.getId() == 0) {
            setTaskPosition(context, accountName, task);
        } else if (task.getParentId() == 0 && oldTask.getParentId() > 0) {
            moveOutOfParent(context, accountName, db, timestamp, task, oldTask.getParentId());
        } else if (task.getParentId() != oldTask.getParentId()) {
            moveToParent(context, accountName, db, timestamp, task);
        }

        // A task without a UUID gets a fresh random one; cloneTask clears the UUID so that every
        // clone receives a new one here.
        if (StringUtils.isEmpty(task.getUuid())) {
            task.setUuid(UUID.randomUUID().toString());
        }
        // The status resets only on the change from open to completed, and only when the caller
        // asks for it.
        if (task.getCompleted() > 0 && oldTask.getCompleted() == 0 && resetTaskStatus) {
            task.setStatus(0L);
        }
        task.setModified(timestamp);
        if (task.getId() == 0) {
            // The id that insert returns becomes the task's id, so the weak entities written below
            // can refer to the new row.
            long newId = db.insert("task", null, TaskBinding.toValues(task));
            task.setId(newId);
        } else {
            // Updates recompute hasActiveReminders and hasActiveLocations from the current
            // reminder list before the row is written.
            resetActiveReminderFlag(task);
            db.update("task", TaskBinding.toValues(task), "_id = ?", Converter.selectionArgs(task.getId()));
        }
        // Runs after the insert or update, so the weak entities are stored against the task's
        // final id, and notification ids to dismiss are added to the shared list.
        WeakEntityManager.saveInTransaction(context, db, task, notificationsToBeDismissed);

        Logger.d(TAG, "Task saved");
    }

    /**
     * For a root task the search for a free position starts from Integer.MIN_VALUE. For a child it
     * starts at the parent's position, and the child's indentation is set one deeper than the
     * parent's. Example: a parent at indentation 1 gives the new child indentation 2. The parent
     * row must exist, since its fields are read without a null check.
     */
    private static void setTaskPosition(Context context, String accountName, Task task) {
        int iStartPos = Integer.MIN_VALUE;
        if (task.getParentId() > 0) {
            Task parent = findById(context, accountName, task.getParentId(), false, false);
            task.setIndentation(parent.getIndentation() + 1);
            iStartPos = parent.getPosition();
        }
        int position = AbstractDao.getNextFreePosition(context, ProviderContract.Task.getContentUri(accountName), iStartPos);

        task.setPosition(position);
    }

    /**
     * Returns whatever TaskDao returns, which may be null; weak entities are loaded only for a
     * task that was found.
     */
    public static Task findById(Context context, String accountName, long id, boolean fetchWeakEntities, boolean includeDeleted) {
        Task task = TaskDao.findById(context, accountName, id);
        if (task != null && fetchWeakEntities) {
            fetchWeakEntity(context, task, includeDeleted);
        }
        return task;
    }

    /**
     * Same lookup as findById, keyed by UUID instead of row id.
     */
    public static Task findByUuid(Context context, String accountName, String taskUuid, boolean fetchWeakEntities, boolean includeDeleted) {
        Task task = TaskDao.findByUuid(context, accountName, taskUuid);
        if (task != null && fetchWeakEntities) {
            fetchWeakEntity(context, task, includeDeleted);
        }
        return task;
    }

    /**
     * Loads only the weak-entity lists whose flags are set, each without deleted entries; lists
     * that are not requested stay as they were on the task.
     */
    public static void fetchWeakEntity(Context context, Task task, boolean includeAssignee, boolean includeFolder, boolean includeContext, boolean includeTag, boolean includeGoal, boolean includeReminder, boolean includeNote) {
        if (includeAssignee) {
            task.setAssigneeList(AssigneeManager.findByTaskId(context, task.getId(), false));
        }
        if (includeFolder) {
            task.setFolderList(FolderManager.findByTaskId(context, task.getId(), false));
        }
        if (includeContext) {
            task.setContextList(ContextManager.findByTaskId(context, task.getId(), false));
        }
        if (includeTag) {
            task.setTagList(TagManager.findByTaskId(context, task.getId(), false));
        }
        if (includeGoal) {
            task.setGoalList(GoalManager.findByTaskId(context, task.getId(), false));
        }
        if (includeReminder) {
            task.setReminderList(ReminderManager.findByTaskId(context, task.getId(), false));
        }
        if (includeNote) {
            task.setNoteList(NoteManager.findByTaskId(context, task.getId(), false));
        }
    }

    /**
     * Replaces all seven weak-entity lists on the task; includeDeleted decides whether rows marked
     * deleted are included.
     */
    public static void fetchWeakEntity(Context context, Task task, boolean includeDeleted) {
        task.setAssigneeList(AssigneeManager.findByTaskId(context, task.getId(), includeDeleted));
        task.setFolderList(FolderManager.findByTaskId(context, task.getId(), includeDeleted));
        task.setContextList(ContextManager.findByTaskId(context, task.getId(), includeDeleted));
        task.setTagList(TagManager.findByTaskId(context, task.getId(), includeDeleted));
        task.setGoalList(GoalManager.findByTaskId(context, task.getId(), includeDeleted));
        task.setReminderList(ReminderManager.findByTaskId(context, task.getId(), includeDeleted));
        task.setNoteList(NoteManager.findByTaskId(context, task.getId(), includeDeleted));
    }

    /**
     * Indents the selected rows of a cursor that lists tasks in display order. Each selected row
     * becomes the last child of its nearest previous sibling at the same indentation, and its
     * descendants shift one level deeper. updatedTasks holds the indentation already changed in
     * this pass. Example: root rows A, B and C with B and C selected: B goes under A at
     * indentation 1. Scanning up from C then reads B's updated value of 1, steps past it to A at
     * 0, and C also goes under A, beside B.
     */
    public static void indent(Context context, String accountName, Cursor data, SparseBooleanArray selected) {
        int count = data.getCount();

        Map<Long, Task> updatedTasks = new HashMap<>();
        for (int iPos = 0; iPos < count; iPos++) {
            if (selected.get(iPos)) {
                // The first row has no row above it to become its parent, so it is left unchanged.
                if (iPos > 0) {
                    data.moveToPosition(iPos);
                    long taskId = data.getLong(data.getColumnIndexOrThrow(TableColumn.TaskColumns._id.name()));
                    int indentation = data.getInt(data.getColumnIndexOrThrow(TableColumn.TaskColumns.indentation.name()));
                    int prevSiblingIndentation;
                    do {
                        data.moveToPrevious();
                        Task task = updatedTasks.get(data.getLong(data.getColumnIndexOrThrow(TableColumn.TaskColumns._id.name())));
                        if (task != null) {
                            prevSiblingIndentation = task.getIndentation();
                        } else {
                            prevSiblingIndentation = data.getInt(data.getColumnIndexOrThrow(TableColumn.TaskColumns.indentation.name()));
                        }
                    } while ((data.getPosition() > 0) && (prevSiblingIndentation > indentation));
                    // If the scan reaches a shallower row first, the task is the first child of
                    // that row and has no sibling to go under, so nothing changes for it.
                    if (prevSiblingIndentation == indentation) {
                        Task indentTask = new Task();
                        indentTask.setId(taskId);
                        indentTask.setParentId(data.getLong(data.getColumnIndexOrThrow(TableColumn.TaskColumns._id.name())));
                        indentTask.setIndentation(indentation + 1);
                        updatedTasks.put(indentTask.getId(), indentTask);
                        data.moveToPosition(iPos);
                        // The following rows that are deeper than the selected row are its
                        // descendants. Each moves one level deeper and keeps its own parent id,
                        // since only the depth of the subtree changes.
                        while (data.moveToNext() && (data.getInt(data.getColumnIndexOrThrow(TableColumn.TaskColumns.indentation.name())) > indentation)) {
                            indentTask = new Task();
                            indentTask.setId(data.getLong(data.getColumnIndexOrThrow(TableColumn.TaskColumns._id.name())));
                            indentTask.setParentId(data.getLong(data.getColumnIndexOrThrow(TableColumn.TaskColumns.parent_id.name())));
                            indentTask.setIndentation(data.getInt(data.getColumnIndexOrThrow(TableColumn.TaskColumns.indentation.name())) + 1);
                            updatedTasks.put(indentTask.getId(), indentTask);
                        }
                    }
                }
            }
        }
        if (!updatedTasks.isEmpty()) {
            // The map's values are written in one transaction; a task touched twice in the pass
            // appears once, with its last values.
            indent(context, accountName, updatedTasks.values());
        }
    }

    /**
     * Writes the partial Task objects, which hold only id, parent id and indentation, through
     * TaskDao.indent with one timestamp. For each entry whose completed value reads 0 and that has
     * a parent, the parent is reopened if it was completed.
     */
    private static void indent(Context context, String accountName, Collection<Task> updatedTasks) {
        SQLiteDatabase db = SodaDatabase.getHelper(context).getWritableDatabase();
        db.beginTransaction();
        try {
            long timestamp = System.currentTimeMillis();
            TaskDao.indent(context, accountName, db, timestamp, updatedTasks);
            for (Task task : updatedTasks) {
                if (task.getCompleted() == 0) {
                    if (task.getParentId() > 0) {
                        reactivateParent(context, accountName, db, task.getParentId(), timestamp);
                    }
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        context.getContentResolver().notifyChange(ProviderContract.Task.getContentUri(accountName), null);
    }

    /**
     * Unindents the selected rows without a fallback parent id.
     */
    public static void unindent(Context context, String accountName, Cursor data, SparseBooleanArray selected) {
        unindent(context, accountName, data, selected, null);
    }

    /**
     * Moves each selected row with indentation above 0 up one level. Its descendants also rise one
     * level. Later rows at its old depth under the same parent become its children. Example: root
     * G, P under G at 1, and A, B, C under P at 2, with B selected. The scan from B passes A (2)
     * and P (1) and stops at G (0). B gets indentation 1 and parent G, and C becomes B's child at
     * indentation 2.
     */
    public static void unindent(Context context, String accountName, Cursor data, SparseBooleanArray selected, Long newParentId) {
        int count = data.getCount();

        Map<Long, Task> updatedTasks = new HashMap<>();
        for (int iPos = 0; iPos < count; iPos++) {
            // The inner scans move the cursor, so every pass first puts it back on row iPos before
            // reading that row.
            data.moveToPosition(iPos);
            int indentation = data.getInt(data.getColumnIndexOrThrow(TableColumn.TaskColumns.indentation.name()));
            if (selected.get(iPos)) {
                if ((iPos > 0) && (indentation > 0)) {
                    long taskId = data.getLong(data.getColumnIndexOrThrow(TableColumn.TaskColumns._id.name()));
                    int prevSiblingIndentation;
                    do {
                        data.moveToPrevious();
                        Task prevTask = updatedTasks.get(data.getLong(data.getColumnIndexOrThrow(TableColumn.TaskColumns._id.name())));
                        if (prevTask != null) {
                            prevSiblingIndentation = prevTask.getIndentation();
                        } else {
                            prevSiblingIndentation = data.getInt(data.getColumnIndexOrThrow(TableColumn.TaskColumns.indentation.name()));
                        }
                    } while ((data.getPosition() > 0) && (prevSiblingIndentation >= (indentation - 1)));
                    if (prevSiblingIndentation < indentation) {
                        Task indentTask = new Task();
                        indentTask.setId(taskId);
                        indentTask.setIndentation(indentation - 1);
                        // When the stop row is shallower than the new level, it is the new parent.
                        // When the scan ended on the top row at the new level, newParentId is used
                        // if given; otherwise the parent id stays as a fresh Task holds it.
                        if (prevSiblingIndentation < indentTask.getIndentation()) {
                            indentTask.setParentId(data.getLong(data.getColumnIndexOrThrow(TableColumn.TaskColumns._id.name())));
                        } else if (newParentId != null) {
                            indentTask.setParentId(newParentId);
                        }
                        updatedTasks.put(indentTask.getId(), indentTask);
                        data.moveToPosition(iPos);
                        // Descendants rise one level and keep their parent ids.
                        while (data.moveToNext() && (data.getInt(data.getColumnIndexOrThrow(TableColumn.TaskColumns.indentation.name())) > indentation)) {
                            indentTask = new Task();
                            indentTask.setId(data.getLong(data.getColumnIndexOrThrow(TableColumn.TaskColumns._id.name())));
                            indentTask.setParentId(data.getLong(data.getColumnIndexOrThrow(TableColumn.TaskColumns.parent_id.name())));
                            indentTask.setIndentation(data.getInt(data.getColumnIndexOrThrow(TableColumn.TaskColumns.indentation.name())) - 1);
                            updatedTasks.put(indentTask.getId(), indentTask);
                        }
                        // A second pass from the same row: later siblings at the old depth are
                        // placed under the unindented task, at unchanged indentation, so they keep
                        // their place in the displayed order. Deeper rows met on the way were
                        // already handled above and are skipped.
                        data.moveToPosition(iPos);
                        while (data.moveToNext() && (data.getInt(data.getColumnIndexOrThrow(TableColumn.TaskColumns.indentation.name())) >= indentation)) {
                            int j = data.getInt(data.getColumnIndexOrThrow(TableColumn.TaskColumns.indentation.name()));
                            if (j == indentation) {
                                indentTask = new Task();
                                indentTask.setId(data.getLong(data.getColumnIndexOrThrow(TableColumn.TaskColumns._id.name())));
                                indentTask.setParentId(taskId);
                                indentTask.setIndentation(data.getInt(data.getColumnIndexOrThrow(TableColumn.TaskColumns.indentation.name())));
                                updatedTasks.put(indentTask.getId(), indentTask);
                            }
                        }
                    }
                }
            }
        }
        if (!updatedTasks.isEmpty()) {
            indent(context, accountName, updatedTasks.values());
        }
    }

    /**
     * Moves a task and its ordered subtasks from a parent to the root level. Positions are derived
     * from the position of the old parent's root ancestor and the value AbstractDao.getMinPosition
     * returns for it. Indentation shifts by minus the task's own indentation, so the task lands at
     * 0 and its subtree keeps relative depth. Example: a task at 2 with a child at 3 ends at 0 and
     * 1.
     */
    private static void moveOutOfParent(Context context, String accountName, SQLiteDatabase db, long timestamp, Task task, long oldParentId) {
        Task oldParentTask = findRootParent(context, accountName, oldParentId);
        int iPos = oldParentTask.getPosition();

        iPos = AbstractDao.getMinPosition(context, ProviderContract.Task.getContentUri(accountName), iPos);
        List<Task> taskList = new ArrayList<>();
        taskList.add(task);
        TaskDao.findSubtaskOrdered(context, db, taskList, task.getId());
        setNewPosition(taskList, iPos, oldParentTask.getPosition(), -task.getIndentation());
        TaskDao.move(context, accountName, db, timestamp, taskList);
    }

    /**
     * Moves a task and its ordered subtasks under the parent named by task.getParentId(). The
     * indentation shift puts the task one level below the parent, and the subtree keeps relative
     * depth. Example: parent at 1 and task at 0 with a child at 1 give a shift of 1 - 0 + 1 = 2,
     * so the task ends at 2 and its child at 3.
     */
    private static void moveToParent(Context context, String accountName, SQLiteDatabase db, long timestamp, Task task) {
        Task parent = findById(context, accountName, task.getParentId(), false, false);
        int iPos = parent.getPosition();
        // Despite its name, iOldPos here holds the next free position from the parent's position
        // onward. It is passed to setNewPosition as the starting value that each step of
        // PositionUtil.getNextPositionUpward builds on.
        int iOldPos = AbstractDao.getNextFreePosition(context, ProviderContract.Task.getContentUri(accountName), iPos);

        List<Task> taskList = new ArrayList<>();
        taskList.add(task);
        TaskDao.findSubtaskOrdered(context, db, taskList, task.getId());
        setNewPosition(taskList, iPos, iOldPos, parent.getIndentation() - task.getIndentation() + 1);
        TaskDao.move(context, accountName, db, timestamp, taskList);
        // An open task placed under a completed parent reopens that parent and, through save, its
        // completed ancestors.
        if (task.getCompleted() == 0) {
            if (task.getParentId() > 0) {
                reactivateParent(context, accountName, db, task.getParentId(), timestamp);
            }
        }
    }

    /**
     * Applies a drag-and-drop: the dragged task and its ordered subtasks get new positions and an
     * indentation shift. The subtasks are read before the transaction starts; the writes, the
     * re-spacing of siblings under the parent and the reopening of completed parents all run
     * inside it.
     */
    public static void move(Context context, String accountName, Task draggedTask, int iOldPos, int iNewPos, int iIndentation) {
        List<Task> taskList = new ArrayList<>();
        taskList.add(draggedTask);

        SQLiteDatabase db = SodaDatabase.getHelper(context).getWritableDatabase();
        TaskDao.findSubtaskOrdered(context, db, taskList, draggedTask.getId());
        setNewPosition(taskList, iOldPos, iNewPos, iIndentation);
        db.beginTransaction();
        try {
            long timestamp = System.currentTimeMillis();
            TaskDao.move(context, accountName, db, timestamp, taskList);
            if (draggedTask.getParentId() > 0) {
                // Re-spaces the positions of the dragged task's siblings under its parent after
                // the move.
                TaskDao.spaceSiblingsEvenlyAcross(context, accountName, db, draggedTask.getParentId());
            }
            for (Task task : taskList) {
                if (task.getCompleted() == 0) {
                    if (task.getParentId() > 0) {
                        reactivateParent(context, accountName, db, task.getParentId(), timestamp);
                    }
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        context.getContentResolver().notifyChange(ProviderContract.Task.getContentUri(accountName), null);
    }

    /**
     * Walks the list from last to first. Each step passes iOldPos and the previous result to
     * PositionUtil.getNextPositionUpward, so the deepest trailing subtask is placed first and each
     * earlier entry gets the next value returned. Every entry receives the same indentation shift.
     */
    private static void setNewPosition(List<Task> taskList, int iOldPos, int iNewPos, int iIndentation) {
        for (int i = taskList.size() - 1; i >= 0; i--) {
            iNewPos = PositionUtil.getNextPositionUpward(iOldPos, iNewPos);
            Task task = taskList.get(i);
            task.setPosition(iNewPos);
            task.setIndentation(task.getIndentation() + iIndentation);
        }
    }

    /**
     * Deletes each task row and all of its descendants in one transaction; uri is used to query
     * child ids, while the delete itself targets the task table.
     */
    public static void delete(Context context, Uri uri, long[] taskIds) {
        deleteOnCascade(context, uri, taskIds);
    }

    /**
     * Collects the UUID hash codes of the reminders of every deleted task. After the commit it
     * notifies observers on uri and posts them in NotifyReminders.
     */
    private static void deleteOnCascade(Context context, Uri uri, long[] taskIds) {
        List<Integer> remindersToBeCancelled = new ArrayList<>();
        SQLiteDatabase db = SodaDatabase.getHelper(context).getWritableDatabase();
        db.beginTransaction();
        try {
            for (long taskId : taskIds) {
                deleteOnCascadeImpl(context, db, uri, taskId, remindersToBeCancelled);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        context.getContentResolver().notifyChange(uri, null);
        BusProvider.getInstance().post(new NotifyReminders(Converter.toIntArray(remindersToBeCancelled), true));
    }

    /**
     * Depth first: reminders are collected and children deleted before the row itself is removed,
     * so a whole subtree is gone once the top call returns. Reminders that are already deleted are
     * not gathered, since includeDeleted is false.
     */
    private static void deleteOnCascadeImpl(Context context, SQLiteDatabase db, Uri uri, long taskId, List<Integer> remindersToBeCancelled) {
        List<Reminder> reminderList = ReminderManager.findByTaskId(context, taskId, false);
        for (Reminder reminder : reminderList) {
            // The hash code of the reminder's UUID is the id posted in NotifyReminders; every
            // reminder needs a non-null UUID here.
            remindersToBeCancelled.add(reminder.getUuid().hashCode());
        }

        // Child ids are read through the ContentResolver with uri and a parent_id selection, and
        // each child is deleted by a recursive call.
        Cursor childRecords = context.getContentResolver().query(uri, new String[]{"_id"}, "parent_id=?", Converter.selectionArgs(taskId), null);
        if (childRecords != null) {
            while (childRecords.moveToNext()) {
                long childId = childRecords.getLong(childRecords.getColumnIndexOrThrow("_id"));

                deleteOnCascadeImpl(context, db, uri, childId, remindersToBeCancelled);
            }
            childRecords.close();
        }

        db.delete("task", "_id=?", Converter.selectionArgs(taskId));
    }

    /**
     * Loads the task with its weak entities before toggling; the task must exist, since the result
     * is used without a null check.
     */
    public static void toggleCompleted(Context context, String accountName, long taskId, boolean completed, boolean resetRepeatPanttern, boolean resetTaskStatus) {
        toggleCompleted(context, accountName, findById(context, accountName, taskId, true, false), completed, resetRepeatPanttern, resetTaskStatus);
    }

    /**
     * Runs one completion change in its own transaction, then notifies observers and posts the
     * collected reminder ids. Unlike the public save, it does not post SetupGeofenceMonitoring.
     */
    private static void toggleCompleted(Context context, String accountName, Task task, boolean completed, boolean resetRepeatPattern, boolean resetTaskStatus) {
        long timestamp = System.currentTimeMillis();
        List<Integer> remindersToBeCancelled = new ArrayList<>();
        SQLiteDatabase db = SodaDatabase.getHelper(context).getWritableDatabase();
        db.beginTransaction();
        try {
            toggleCompletedImpl(context, accountName, db, timestamp, task, completed, remindersToBeCancelled, resetRepeatPattern, resetTaskStatus);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        context.getContentResolver().notifyChange(ProviderContract.Task.getContentUri(accountName), null);
        BusProvider.getInstance().post(new NotifyReminders(Converter.toIntArray(remindersToBeCancelled), true));
    }

    /**
     * Re-reads the stored row as oldTask, so save sees the real transition between stored and new
     * completed values. The completed value written is the shared timestamp, or 0 to reopen.
     */
    private static void toggleCompletedImpl(Context context, String accountName, SQLiteDatabase db, long timestamp, Task task, boolean completed, List<Integer> remindersToBeCancelled, boolean resetRepeatPattern, boolean resetTaskStatus) {
        Task oldTask = findById(context, accountName, task.getId(), true, false);
        if (completed) {
            task.setCompleted(timestamp);
        } else {
            task.setCompleted(0L);
        }
        save(context, accountName, db, task, oldTask, timestamp, remindersToBeCancelled, resetRepeatPattern, resetTaskStatus, null);
    }

    /**
     * Delegates straight to TaskDao, with no transaction or change notification here.
     */
    public static void toggleStarred(Context context, String accountName, long taskId, boolean starred) {
        TaskDao.toggleStarred(context, accountName, taskId, starred);
    }

    /**
     * Updates the time zone of the account's tasks inside one transaction, then notifies
     * observers.
     */
    public static void updateTimeZone(Context context, String accountName, int iTimeZone) {
        Log.d(TAG, "updateTimeZone");
        SQLiteDatabase db = SodaDatabase.getHelper(context).getWritableDatabase();
        db.beginTransaction();
        try {
            TaskDao.updateTimeZone(context, accountName, db, iTimeZone);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        context.getContentResolver().notifyChange(ProviderContract.Task.getContentUri(accountName), null);
    }

    /**
     * Sets breadcrumbPath to the ancestor titles, from the root down to the direct parent, joined
     * by " > ". Example: a task under B, which is under A, gets "A > B". Root tasks end with null.
     */
    public static void buildBreadcrumb(Context context, String accountName, Task task) {
        task.breadcrumbPath = null;
        if (task.getParentId() <= 0) {
            return;
        }
        StringBuilder pathBuilder = new StringBuilder();
        buildBreadcrumb(context, accountName, pathBuilder, task.getParentId(), false);

        task.breadcrumbPath = pathBuilder.toString();
    }

    public static void buildBreadcrumb(Context context, String accountName, StringBuilder pathBuilder, long taskId, boolean html) {
        buildBreadcrumb(context, accountName, pathBuilder, taskId, new HashSet<Long>(), html);
    }

    /**
     * Builds the path by prepending: the separator goes in front of what is already built, then
     * the ancestor's title in front of that. parentsId stops the walk when an id repeats, so a
     * parent loop ends instead of recursing forever. An ancestor that cannot be found becomes
     * "???" and ends the walk.
     */
    private static void buildBreadcrumb(Context context, String accountName, StringBuilder pathBuilder, long taskId, Set<Long> parentsId, boolean html) {
        if (taskId <= 0 || parentsId.contains(taskId)) {
            return;
        }

        if (pathBuilder.length() > 0) {
            pathBuilder.insert(0, html ? " &gt; " : " > ");
        }

        Task parent = findById(context, accountName, taskId, false, false);
        if (parent != null) {
            pathBuilder.insert(0, html ? buildHtmlContent(parent) : parent.getTitle());

            if (parent.getParentId() > 0) {
                parentsId.add(taskId);
                buildBreadcrumb(context, accountName, pathBuilder, parent.getParentId(), parentsId, html);
            }
        } else {
            pathBuilder.insert(0, "???");
        }
    }

    /**
     * Formats the task as an HTML link that carries the task id, with the title HTML-encoded so
     * markup in titles is shown as text.
     */
    private static String buildHtmlContent(Task task) {
        String url = "soda-activity://taskDetail?_id=%s";
        return String.format("<a href=\"" + url + "\">%s</a>", task.getId(), TextUtils.htmlEncode(task.getTitle()));
    }

    /**
     * Builds the occurrence without parent context, so "FREQ=PARENT" dates are copied unchanged.
     */
    private static Task createNextOccurrence(Context context, String accountName, long timestamp, Task task, boolean skipCurrent) {
        return createNextOccurrence(context, accountName, timestamp, task, null, null, skipCurrent);
    }

    /**
     * Returns a copy of the stored task, with weak entities including deleted ones, reset so that
     * saveImpl will insert it: id 0, a new UUID, and created, modified and completed all 0. It
     * returns null when there is no repeat pattern or the rule allows no further occurrence. For
     * "FREQ=PARENT" the dates follow the parent's new dates; otherwise they come from the rule.
     * The copy's reminders and position are then recomputed.
     */
    private static Task createNextOccurrence(Context context, String accountName, long timestamp, Task currentTask, Task newParent, Task oldParent, boolean skipCurrent) {
        if (StringUtils.isNotEmpty(currentTask.getRepeatPattern())) {
            Task task = findById(context, accountName, currentTask.getId(), true, true);
            if (isNextOccurrenceRequired(task)) {
                task.setId(0);
                task.setUuid(UUID.randomUUID().toString());
                task.setCreated(0L);
                task.setModified(0L);
                task.setCompleted(0L);
                if (StringUtils.contains(task.getRepeatPattern(), "FREQ=PARENT")) {
                    if (task.getDueDate() > 0) {
                        // When the new parent is later than the old one, the child's date shifts
                        // by the same amount. Example: a parent due date moved forward by 3 days
                        // moves the child's due date forward by 3 days. Otherwise the child takes
                        // the new parent's date with its own time of day. newParent and oldParent
                        // are passed together by createNextOccurrenceOnCascade.
                        if ((newParent != null) && (oldParent.getDueDate() > 0) && (newParent.getDueDate() > oldParent.getDueDate())) {
                            long timeShift = newParent.getDueDate() - oldParent.getDueDate();
                            task.setDueDate(task.getDueDate() + timeShift);
                        } else if ((newParent != null) && (newParent.getDueDate() > 0)) {
                            long timeInDay = currentTask.getDueDate();
                            task.setDueDate(CalendarHelper.replaceTime(newParent.getDueDate(), timeInDay));
                        }
                    }
                    if (task.getStartDate() > 0) {
                        if ((newParent != null) && (oldParent.getStartDate() > 0) && (newParent.getStartDate() > oldParent.getStartDate())) {
                            long timeShift = newParent.getStartDate() - oldParent.getStartDate();
                            task.setStartDate(task.getStartDate() + timeShift);
                        } else if ((newParent != null) && (newParent.getStartDate() > 0)) {
                            long timeInDay = currentTask.getStartDate();
                            task.setStartDate(CalendarHelper.replaceTime(newParent.getStartDate(), timeInDay));
                        }
                    }
                } else {
                    // A task without a due date gets its next occurrence counted from now. Hourly
                    // and minutely rules keep the exact time and mark the time as set; other rules
                    // keep only the date.
                    if (currentTask.getDueDate() == 0) {
                        long nextOccurrence = CalendarHelper.getNextOccurrence(currentTask.getRepeatPattern(), System.currentTimeMillis(), currentTask.getTimeZone()).toMillis(false);
                        if (StringUtils.contains(currentTask.getRepeatPattern(), "HOURLY", "MINUTELY")) {
                            task.setDueDate(nextOccurrence);
                            task.setDueTimeSet(true);
                        } else {
                            task.setDueDate(CalendarHelper.removeTime(nextOccurrence));
                        }
                    } else {
                        // The rule is stepped from the current due date when repeating from the
                        // due date, or when skipping, so a skip advances exactly one step from the
                        // scheduled date. Otherwise it steps from now, which repeats from the
                        // moment of completion.
                        long baseTime = ((currentTask.getRepeatFrom() == FROM_DUE_DATE) || skipCurrent) ? currentTask.getDueDate() : System.currentTimeMillis();
                        long nextOccurrence = CalendarHelper.getNextOccurrence(currentTask.getRepeatPattern(), baseTime, currentTask.getTimeZone()).toMillis(false);
                        if (StringUtils.contains(currentTask.getRepeatPattern(), "HOURLY", "MINUTELY")) {
                            task.setDueDate(nextOccurrence);
                            task.setDueTimeSet(true);
                        } else {
                            // Keeps the time of day of the current due date on the new date.
                            task.setDueDate(CalendarHelper.replaceTime(nextOccurrence, currentTask.getDueDate()));
                        }
                    }

                    // The copy carries one occurrence fewer: a COUNT of 3 gives a copy with COUNT
                    // 2, and a COUNT of 1 gives a copy with no repeat pattern, so that copy does
                    // not repeat when completed. The check is a plain substring test on the rule
                    // text.
                    if (currentTask.getRepeatPattern().contains("COUNT")) {
                        try {
                            RecurrenceRule rrule = new RecurrenceRule(currentTask.getRepeatPattern(), RecurrenceRule.RfcMode.RFC5545_STRICT);
                            int count = rrule.getCount();
                            if (count > 1) {
                                count--;
                                rrule.setCount(count);
                                task.setRepeatPattern(rrule.toString());
                            } else {
                                task.setRepeatPattern("");
                            }
                        } catch (InvalidRecurrenceRuleException e) {
                            // an unparsable rule keeps the copied repeat pattern
                        }
                    }
                    // The due-date shift is applied to the start date and to absolute custom
                    // date-time reminders. Example: a due date one week later gives a delta of
                    // 604800000 ms, added to each.
                    if (currentTask.getDueDate() > 0) {
                        long deltaTime = task.getDueDate() - currentTask.getDueDate();
                        if (currentTask.getStartDate() > 0) {
                            task.setStartDate(currentTask.getStartDate() + deltaTime);
                        }
                        setCustomDateRemindersWithDelta(task, deltaTime);
                    }
                }
                // Alarms are recomputed only after the dates are final, and the copy gets a free
                // position under its parent or at the root.
                setRemindersAlarmTime(task);
                setTaskPosition(context, accountName, task);
                return task;
            }
        }
        return null;
    }

    /**
     * COUNT rules continue while the count is above 0. For UNTIL rules, a due date on or after the
     * UNTIL day ends the series, since a comparison result below 1 means UNTIL is not later.
     * Otherwise the series continues while the formatted UNTIL date compares as a string not below
     * today's. Rules with neither part continue, and rules that fail strict parsing stop.
     */
    private static boolean isNextOccurrenceRequired(Task task) {
        try {
            String rrule = task.getRepeatPattern();
            if (rrule.contains("COUNT")) {
                RecurrenceRule rrule1 = new RecurrenceRule(rrule, RecurrenceRule.RfcMode.RFC5545_STRICT);
                int count = rrule1.getCount();
                return count > 0;
            }
            if (rrule.contains("UNTIL")) {
                RecurrenceRule rrule1 = new RecurrenceRule(rrule, RecurrenceRule.RfcMode.RFC5545_STRICT);
                DateTime until = rrule1.getUntil();
                if (task.getDueDate() > 0) {
                    GregorianCalendar calendar = new GregorianCalendar();
                    calendar.set(Calendar.YEAR, until.getYear());
                    calendar.set(Calendar.MONTH, until.getMonth());
                    calendar.set(Calendar.DATE, until.getDayOfMonth());
                    GregorianCalendar dueDate = new GregorianCalendar();
                    dueDate.setTimeInMillis(task.getDueDate());
                    if (CalendarHelper.compareWithoutTime(calendar, dueDate) < 1) {
                        return false;
                    }
                }
                String currentDate = TaskBinding.getFormattedDate(System.currentTimeMillis(), false);
                String untilDate = TaskBinding.getFormattedDate(until.getTimestamp(), false);
                return untilDate.compareTo(currentDate) >= 0;
            }
            return true;
        } catch (InvalidRecurrenceRuleException e) {
            return false;
        }
    }

    /**
     * For each child of the completed parent that repeats with "FREQ=PARENT", inserts the next
     * occurrence under the parent's new occurrence and recurses, so nested "FREQ=PARENT" subtrees
     * are copied level by level. A fresh list is passed, so notification ids from these inserts
     * are not collected.
     */
    private static void createNextOccurrenceOnCascade(Context context, String accountName, SQLiteDatabase db, Task oldParent, Task newParent, long timestamp, boolean resetTaskStatus) {
        List<Long> childList = TaskDao.findAnyChildrenByParentId(context, accountName, db, oldParent.getId());
        for (Long childId : childList) {
            Task child = findById(context, accountName, childId, true, false);
            if (StringUtils.contains(child.getRepeatPattern(), "FREQ=PARENT")) {
                Task createdOccurrence = createNextOccurrence(context, accountName, timestamp, child, newParent, oldParent, false);
                if (createdOccurrence != null) {
                    createdOccurrence.setParentId(newParent.getId());
                    saveImpl(context, accountName, db, createdOccurrence, new Task(), timestamp, resetTaskStatus, new ArrayList<>());
                    createNextOccurrenceOnCascade(context, accountName, db, child, createdOccurrence, timestamp, resetTaskStatus);
                }
            }
        }
    }

    /**
     * Every reminder is set active. Only absolute custom date-time reminders are moved by the
     * shift; relative reminders get their alarms from setRemindersAlarmTime afterwards.
     */
    private static void setCustomDateRemindersWithDelta(Task task, long timeShift) {
        List<Reminder> reminderList = task.getReminderList();
        for (Reminder reminder : reminderList) {
            reminder.setStatus(ReminderStatusEnum.Active.value());
            if (reminder.getType() == ReminderTypeEnum.CustomDateTime.value()) {
                reminder.setReminder(reminder.getReminder() + timeShift);
                reminder.setAlarm(reminder.getReminder());
            }
        }
    }

    /**
     * Recomputes the alarm of every reminder, then the active-reminder flags, from the task's
     * current dates.
     */
    public static void setRemindersAlarmTime(Task task) {
        List<Reminder> reminders = task.getReminderList();
        for (Reminder reminder : reminders) {
            setReminderAlarmTime(task, reminder, false);
        }
        resetActiveReminderFlag(task);
    }

    /**
     * Same as setRemindersAlarmTime, but a snoozed reminder whose snooze alarm is later than the
     * recomputed time keeps its snooze.
     */
    public static void setRemindersAlarmTimeByMovingFloating(Task task) {
        List<Reminder> reminders = task.getReminderList();
        for (Reminder reminder : reminders) {
            setReminderAlarmTime(task, reminder, true);
        }
        resetActiveReminderFlag(task);
    }

    /**
     * Recomputes one reminder's status and alarm; reminders marked deleted are left alone. The
     * status becomes active for an open task and dismissed for a completed one. Relative reminders
     * with no date set, or with no time set on their base date, become MissingDate with alarm 0.
     * Geofence reminders get no alarm.
     */
    public static void setReminderAlarmTime(Task task, Reminder reminder, boolean movingFloating) {
        if (reminder.getState() == WeakEntityEnum.EntityState.Deleted) {
            return;
        }

        // The status before it is overwritten below; only the snooze check further down uses it.
        ReminderStatusEnum status = ReminderStatusEnum.valueOf(reminder.getStatus());
        ReminderTypeEnum type = ReminderTypeEnum.valueOf(reminder.getType());
        if (task.getCompleted() == 0) {
            reminder.setStatus(ReminderStatusEnum.Active.value());
        } else {
            reminder.setStatus(ReminderStatusEnum.Dismissed.value());
        }
        // basedOn: 0 = due date, 1 = start date
        switch (type) {
            case CustomReminder:
            case Predefined:
                // Predefined and CustomReminder offsets need a time of day on their base date; a
                // date without a set time counts as a missing date.
                if ((reminder.getBasedOn() == 0 && !task.isDueTimeSet())
                        || (reminder.getBasedOn() == 1 && !task.isStartTimeSet())) {
                    reminder.setStatus(ReminderStatusEnum.MissingDate.value());
                    reminder.setAlarm(0);
                }
        }
        switch (type) {
            case CustomReminder:
            case Predefined:
            case CustomTime:
                // CustomTime reminders need only the date, so they fall into the missing-date
                // check here and not into the time check above.
                if ((reminder.getBasedOn() == 0 && task.getDueDate() == 0)
                        || (reminder.getBasedOn() == 1 && task.getStartDate() == 0)) {
                    reminder.setStatus(ReminderStatusEnum.MissingDate.value());
                    reminder.setAlarm(0);
                }
        }
        if (type != ReminderTypeEnum.Geofence && reminder.getStatus() != ReminderStatusEnum.MissingDate.value()) {
            long alarmTime;
            switch (type) {
                case Predefined:
                case CustomReminder:
                    // The reminder value is an offset in minutes before the base date. Example: a
                    // due time of 09:00 with a reminder of 15 gives an alarm at 08:45.
                    long baseTime = reminder.getBasedOn() == 0 ? task.getDueDate() : task.getStartDate();
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(baseTime);
                    calendar.add(Calendar.MINUTE, ((int) reminder.getReminder()) * -1);
                    alarmTime = calendar.getTimeInMillis();
                    break;
                case CustomTime:
                    long date = reminder.getBasedOn() == 0 ? task.getDueDate() : task.getStartDate();
                    // The date of the base field combined with the time of day held in the
                    // reminder.
                    alarmTime = CalendarHelper.replaceTime(date, reminder.getReminder());
                    break;
                case CustomDateTime:
                    alarmTime = reminder.getReminder();
                    break;
                case Geofence:
                default:
                    throw new IllegalStateException();
            }
            // With movingFloating, a snoozed reminder whose alarm is not earlier than the new time
            // keeps its alarm and its Snoozed status, and the method returns before the state is
            // marked.
            if (movingFloating && (status == ReminderStatusEnum.Snoozed)) {
                if (reminder.getAlarm() >= alarmTime) {
                    reminder.setStatus(status.value());
                    return;
                } else {
                    reminder.setAlarm(alarmTime);
                }
            } else {
                reminder.setAlarm(alarmTime);
            }
        }

        // A reminder with no state is marked Changed, so WeakEntityManager writes the new alarm
        // and status.
        if (reminder.getState() == null) {
            reminder.setState(WeakEntityEnum.EntityState.Changed);
        }
    }

    /**
     * Clears both flags; a completed task keeps them false. A geofence reminder that is not
     * deleted sets hasActiveLocations. Any other reminder that is not deleted sets
     * hasActiveReminders when ReminderManager.canBeSnoozed accepts it.
     */
    public static void resetActiveReminderFlag(Task task) {
        task.setHasActiveReminders(false);
        task.setHasActiveLocations(false);
        if (task.getCompleted() > 0) {
            return;
        }

        final List<Reminder> reminders = task.getReminderList();
        for (Reminder reminder : reminders) {
            if (reminder.getState() != WeakEntityEnum.EntityState.Deleted) {
                if (reminder.getType() == ReminderTypeEnum.Geofence.value()) {
                    task.setHasActiveLocations(true);
                } else {
                    if (ReminderManager.canBeSnoozed(reminder)) {
                        task.setHasActiveReminders(true);
                    }
                }
            }
        }
    }

    /**
     * Moves the task itself to the next occurrence's start and due dates instead of inserting the
     * occurrence, then recomputes alarms and saves. When the rule yields no further occurrence,
     * the task is completed instead.
     */
    public static void skipRecurrence(Context context, String accountName, Task task, boolean resetRepeatPattern, boolean resetTaskStatus) {
        Task occurrence = createNextOccurrence(context, accountName, System.currentTimeMillis(), task, true);
        if (occurrence != null) {
            task.setStartDate(occurrence.getStartDate());
            task.setDueDate(occurrence.getDueDate());
            setRemindersAlarmTime(task);
            // new Task() is the old state, so the Gson check in save does not skip the write.
            save(context, accountName, task, new Task(), resetRepeatPattern, resetTaskStatus, null);
        } else {
            toggleCompleted(context, accountName, task, true, resetRepeatPattern, resetTaskStatus);//No next occurrence: the task gets completed.
        }
    }

    /**
     * Sends the task as JSON, its assignee titles and its UUID as one insert to another package's
     * outbox content provider. Any exception is logged and not rethrown, so callers get no sign of
     * failure.
     */
    public static void collabAction(Context context, Task task, String accountName) {
        Log.d(TAG, "Calling the Collab service");
        try {
            Gson gson = new Gson();
            Uri outbox = Uri.parse("content://com.dg.soda.vp.pushtask.provider/outbox");
            ContentValues values = new ContentValues();
            values.put("task", gson.toJson(task));
            values.put("assignee", gson.toJson(assigneeToStringList(task.getAssigneeList())));
            values.put(TableColumn.TaskColumns.uuid.name(), task.getUuid());

            ContentResolver cr = context.getContentResolver();
            Uri uri = cr.insert(outbox, values);
            Log.d(TAG, "Calling done with result " + uri);
        } catch (Exception e) {
            Log.e(TAG, "Error by calling Collab service", e);
        }
    }

    /**
     * Assignees marked deleted are left out, so only current assignee titles are sent.
     */
    private static List<String> assigneeToStringList(List<Assignee> assigneeList) {
        List<String> assigneeString = new ArrayList<>(assigneeList.size());
        for (Assignee assignee : assigneeList) {
            if (assignee.getState() == WeakEntityEnum.EntityState.Deleted) {
                continue;
            }
            assigneeString.add(assignee.getTitle());
        }
        return assigneeString;
    }

    public static boolean hasActiveChildren(Context context, String accountName, long taskId) {
        return TaskDao.getActiveChildrenCount(context, accountName, taskId) > 0;
    }

    /**
     * A task id of 0 has no stored row and so no children; it returns false without a query.
     */
    public static boolean hasAnyChildren(Context context, String accountName, long taskId) {
        if (taskId == 0) {
            return false;
        }
        return TaskDao.getAnyChildrenCount(context, accountName, taskId) > 0;
    }

    public static int findLastChildPositionLegacy(Context context, String accountName, int parentId, int parentIndentation) {
        return TaskDao.findLastChildPositionLegacy(context, accountName, parentId, parentIndentation).getLastPosition();
    }

    public static int findPositionAfterLastChild(Context context, String accountName, int parentId) {
        return TaskDao.findPositionAfterLastChild(context, accountName, parentId);
    }

    /**
     * Follows parent ids upward until it reaches a task with no parent and returns that task. Each
     * ancestor must exist, since findById's result is used without a null check.
     */
    public static Task findRootParent(Context context, String accountName, long taskId) {
        Task task = findById(context, accountName, taskId, false, false);
        if (task.getParentId() > 0) {
            return findRootParent(context, accountName, task.getParentId());
        }
        return task;
    }

    /**
     * Resets the counters and counts descendants only for projects and checklists; other task
     * types keep zero counts.
     */
    public static void countDeepChildrenTasks(Context context, String accountName, Task task) {
        task.count.init();
        if ((task.getType() == TaskType.Project.value()) || (task.getType() == TaskType.Checklist.value())) {
            countDeepChildrenTasks(context, accountName, task, task.count);
        }
    }

    /**
     * Adds to the counters for each task the DAO returns for this id, then repeats the count for
     * each of them. A task with a set due time is overdue once that time has passed; a date-only
     * task is overdue only before the start of today. Example: a date-only task due today is not
     * overdue, while one due at 08:00 today is overdue at 10:00.
     */
    private static void countDeepChildrenTasks(Context context, String accountName, Task task, TaskCount taskCount) {
        final long currentTime = System.currentTimeMillis();
        final long todayBod = CalendarHelper.getTodayBod().getTimeInMillis();

        List<Task> childrenWithOpenSubtasks = new ArrayList<>();

        List<Task> deepChildList = TaskDao.findDeepActiveChildrenForCount(context, accountName, task.getId());
        for (Task childTask : deepChildList) {
            childrenWithOpenSubtasks.add(childTask);

            long dueDate = childTask.getDueDate();
            if (dueDate > 0) {
                if (childTask.isDueTimeSet()) {
                    if (dueDate < currentTime) {
                        taskCount.overdueCount++;
                    }
                } else {
                    if (dueDate < todayBod) {
                        taskCount.overdueCount++;
                    }
                }
            }
            taskCount.totalCount++;
        }

        for (Task childWithOpenSubtask : childrenWithOpenSubtasks) {
            countDeepChildrenTasks(context, accountName, childWithOpenSubtask, taskCount);
        }
    }

    public static List<Long> findChildrenToExcludeFromParentCandidate(Context context, long taskId) {
        return TaskDao.findChildrenToExcludeFromParentCandidate(context, taskId);
    }

    /**
     * Resets positions in the task, note and notebook tables, but notifies observers only on the
     * account's task URI.
     */
    public static void adminResetPositions(Context context, String accountName) {
        AbstractDao.adminResetPositions(context, "task");
        AbstractDao.adminResetPositions(context, "note");
        AbstractDao.adminResetPositions(context, "notebook");

        context.getContentResolver().notifyChange(ProviderContract.Task.getContentUri(accountName), null);
    }

    /**
     * A parentId of 0 moves each tagged task to the root level; any other value moves each one
     * under that parent, all in one transaction.
     */
    public static void setParentFromTaskList(Context context, String accountName, long[] taggedTaskIds, long parentId) {
        SQLiteDatabase db = SodaDatabase.getHelper(context).getWritableDatabase();
        db.beginTransaction();
        try {
            long timestamp = System.currentTimeMillis();
            if (parentId == 0) {
                moveOutOfParentFromTaskList(context, accountName, db, timestamp, taggedTaskIds);
            } else {
                moveToParentFromTaskList(context, accountName, db, timestamp, taggedTaskIds, parentId);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        context.getContentResolver().notifyChange(ProviderContract.Task.getContentUri(accountName), null);
    }

    /**
     * Tasks already at the root are skipped. The parent id is cleared before moveOutOfParent so
     * that TaskDao.move writes the root parent.
     */
    private static void moveOutOfParentFromTaskList(Context context, String accountName, SQLiteDatabase db, long timestamp, long[] taggedTaskIds) {
        for (long taskId : taggedTaskIds) {
            Task task = findById(context, accountName, taskId, false, false);
            if (task.getParentId() > 0) {
                long oldParentId = task.getParentId();
                task.setParentId(0);
                moveOutOfParent(context, accountName, db, timestamp, task, oldParentId);
            }
        }
    }

    /**
     * Walks the ids from last to first and skips tasks already under this parent; each other task
     * is moved together with its subtree.
     */
    private static void moveToParentFromTaskList(Context context, String accountName, SQLiteDatabase db, long timestamp, long[] taggedTaskIds, long parentId) {
        for (int iPos = taggedTaskIds.length - 1; iPos >= 0; iPos--) {
            Task task = findById(context, accountName, taggedTaskIds[iPos], false, false);
            if ((parentId != task.getParentId())) {
                task.setParentId(parentId);
                moveToParent(context, accountName, db, timestamp, task);
            }
        }
    }

    /**
     * Each child is completed with completedTime if it is open. A completed child is rewritten
     * only when resetRepeatPattern is set and it has its own repeat pattern other than
     * "FREQ=PARENT", which is then cleared. The recursion goes on into every child, whether or not
     * it was rewritten, so open grandchildren under completed children are completed too. No next
     * occurrences are made for children here.
     */
    private static void completeOnCascade(Context context, String accountName, SQLiteDatabase db, long taskId, long completedTime, List<Integer> remindersToBeCancelled, boolean resetRepeatPattern, boolean resetTaskStatus) {
        if (taskId == 0) {
            return;
        }

        for (Task childToUpdate : TaskDao.findChildrenByParentIdLazy(context, accountName, db, taskId)) {
            boolean toUpdate = (childToUpdate.getCompleted() == 0)
                    || (resetRepeatPattern
                    && StringUtils.isNotBlank(childToUpdate.getRepeatPattern())
                    && !StringUtils.contains(childToUpdate.getRepeatPattern(), "FREQ=PARENT"));
            if (toUpdate) {
                // Loading the row twice gives saveImpl separate new and old objects, so it sees
                // the completed change and can reset the status.
                Task task = findById(context, accountName, childToUpdate.getId(), true, false);
                Task oldTask = findById(context, accountName, childToUpdate.getId(), true, false);
                if (childToUpdate.getCompleted() == 0) {
                    task.setCompleted(completedTime);
                }
                if (resetRepeatPattern) {
                    task.setRepeatPattern("");
                }
                saveImpl(context, accountName, db, task, oldTask, completedTime, resetTaskStatus, remindersToBeCancelled);
            }
            completeOnCascade(context, accountName, db, childToUpdate.getId(), completedTime, remindersToBeCancelled, resetRepeatPattern, resetTaskStatus);
        }
    }

    /**
     * Reopening goes through toggleCompletedImpl and save, so that parent's own completed parent
     * is reopened as well, up the chain. The parent must exist. A fresh list is passed, and repeat
     * pattern and status are left untouched.
     */
    private static void reactivateParent(Context context, String accountName, SQLiteDatabase db, long parentId, long timestamp) {
        Task parent = findById(context, accountName, parentId, true, false);
        if (parent.getCompleted() > 0) {
            toggleCompletedImpl(context, accountName, db, timestamp, parent, false, new ArrayList<>(), false, false);
        }
    }

    /**
     * Moves past start and due dates marked Floating to today, keeping their time of day. Example:
     * a floating due date of yesterday at 14:00 becomes today at 14:00. Dates from today onward
     * are unchanged. When no task qualifies, the early return ends the transaction without a
     * commit and without a notification.
     */
    public static void moveFloatingDateForwards(Context context, String accountName) {
        Log.d(TAG, "moveFloatingDateForwards");
        SQLiteDatabase db = SodaDatabase.getHelper(context).getWritableDatabase();
        db.beginTransaction();
        try {
            List<Long> overdueId = TaskDao.findOverdueFloatingTaskId(context, accountName, db);
            if (overdueId.isEmpty()) {
                return;
            }
            long todayBod = CalendarHelper.getTodayBod().getTimeInMillis();
            long currentTimestamp = System.currentTimeMillis();
            for (Long taskId : overdueId) {
                final Task task = findById(context, accountName, taskId, true, false);
                final Task oldTask = findById(context, accountName, taskId, true, false);

                if (task.getStartDateMod() == DateModifier.Floating.value()) {
                    if ((task.getStartDate() > 0) && (task.getStartDate() < todayBod)) {
                        task.setStartDate(CalendarHelper.replaceTime(currentTimestamp, task.getStartDate()));
                    }
                }
                if (task.getDueDateMod() == DateModifier.Floating.value()) {
                    if ((task.getDueDate() > 0) && (task.getDueDate() < todayBod)) {
                        task.setDueDate(CalendarHelper.replaceTime(currentTimestamp, task.getDueDate()));
                    }
                }

                // Snoozed reminders whose snooze is later than the moved date keep their snooze.
                setRemindersAlarmTimeByMovingFloating(task);
                saveImpl(context, accountName, db, task, oldTask, System.currentTimeMillis(), false, new ArrayList<>());
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        context.getContentResolver().notifyChange(ProviderContract.Task.getContentUri(accountName), null);
    }

    /**
     * Delegates the purge to TaskDao inside one transaction, then notifies observers.
     */
    public static void doAutomaticPurge(Context context, String accountName, boolean isOnlyCompleted, int purgePerDays) {
        SQLiteDatabase db = SodaDatabase.getHelper(context).getWritableDatabase();
        db.beginTransaction();
        try {
            TaskDao.doAutomaticPurge(db, isOnlyCompleted, purgePerDays);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        context.getContentResolver().notifyChange(ProviderContract.Task.getContentUri(accountName), null);
    }

    public static void patchReminder(Context context, String accountName, Task task) {
        TaskDao.patchReminder(context, accountName, task);
    }

    public static int getNextTaskPosition(Context context, String accountName, int iPos, int parentId) {
        return TaskDao.getNextTaskPosition(context, accountName, iPos, parentId);
    }

    public static int getPrevTaskPosition(Context context, String accountName, int iPos, int parentId) {
        return TaskDao.getPrevTaskPosition(context, accountName, iPos, parentId);
    }

    /**
     * Writes the tasks without posting reminder events.
     */
    public static void bulkUpdate(Context context, List<Task> list, String accountName) {
        bulkUpdate(context, list, accountName, false);
    }

    /**
     * Each task is passed as both new and old state, so no completion cascade, status reset or
     * parent move happens. Tasks with id 0 are still inserted and positioned. The reminder ids
     * gathered are posted only when useBus is set.
     */
    public static void bulkUpdate(Context context, List<Task> list, String accountName, boolean useBus) {
        List<Integer> remindersToBeCancelled = new ArrayList<>();
        SQLiteDatabase db = SodaDatabase.getHelper(context).getWritableDatabase();
        db.beginTransaction();
        try {
            for (Task task : list) {
                saveImpl(context, accountName, db, task, task, System.currentTimeMillis(), false, remindersToBeCancelled);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        context.getContentResolver().notifyChange(ProviderContract.Task.getContentUri(accountName), null);

        if (useBus) {
            BusProvider.getInstance().post(new NotifyReminders(Converter.toIntArray(remindersToBeCancelled), true));
        }
    }

    /**
     * Clones one task and its whole subtree in a single transaction and returns the new root
     * clone's id.
     */
    public static long cloneTask(Context context, long taskId, String accountName, boolean subtasks) {
        SQLiteDatabase db = SodaDatabase.getHelper(context).getWritableDatabase();
        db.beginTransaction();
        long newTaskId = 0;
        try {
            long timestamp = System.currentTimeMillis();
            newTaskId = cloneImpl(context, taskId, accountName, db, timestamp, subtasks);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        context.getContentResolver().notifyChange(ProviderContract.Task.getContentUri(accountName), null);
        return newTaskId;
    }

    /**
     * Clones each listed task and its subtree, all within one transaction.
     */
    public static void cloneTask(Context context, long[] tags, String accountName, boolean subtasks) {
        SQLiteDatabase db = SodaDatabase.getHelper(context).getWritableDatabase();
        db.beginTransaction();
        try {
            long timestamp = System.currentTimeMillis();
            for (long taskId : tags) {
                cloneImpl(context, taskId, accountName, db, timestamp, subtasks);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        context.getContentResolver().notifyChange(ProviderContract.Task.getContentUri(accountName), null);
    }


    /**
     * The original is loaded only for its id, used to find its children. The clone is saved first,
     * so its new row id can serve as the parent id of the cloned children.
     */
    private static long cloneImpl(Context context, long taskId, String accountName, SQLiteDatabase db, long timestamp, boolean subtasks) {
        Task originalTask = findById(context, accountName, taskId, false, false);
        Task clone = cloneTask(context, taskId, accountName);
        saveImpl(context, accountName, db, clone, new Task(), timestamp, false, new ArrayList<>());
        cloneOnCascade(context, accountName, db, originalTask, clone, timestamp, subtasks);
        return clone.getId();
    }

    /**
     * A copy of the stored task with every weak entity, including deleted ones. Id 0 makes
     * saveImpl insert and position it, and the null UUID makes saveImpl assign a new one. The
     * parent id is kept, so the clone lands beside the original.
     */
    private static Task cloneTask(Context context, long taskId, String accountName) {
        Task clone = findById(context, accountName, taskId, true, true);
        clone.setId(0);
        clone.setUuid(null);
        clone.setCreated(0L);
        clone.setModified(0L);
        return clone;
    }

    /**
     * Clones every child of the original under the new clone and recurses, so the copied tree
     * matches the original's shape.
     */
    private static void cloneOnCascade(Context context, String accountName, SQLiteDatabase db, Task task, Task newTask, long timestamp, boolean subtasks) {
        List<Long> childList = TaskDao.findAnyChildrenByParentId(context, accountName, db, task.getId());
        for (Long childId : childList) {
            Task child = findById(context, accountName, childId, false, false);
            Task clone = cloneTask(context, childId, accountName);
            clone.setParentId(newTask.getId());
            saveImpl(context, accountName, db, clone, new Task(), timestamp, false, new ArrayList<>());
            cloneOnCascade(context, accountName, db, child, clone, timestamp, subtasks);
        }
    }

    public static boolean areThereAnyChildren(Context context, String accountName, long[] ids) {
        return TaskDao.areThereAnyChildren(context, accountName, ids);
    }
}
