/*
 * Reads weak entities such as folders, tags and reminders, and persists the links between them and
 * a task or notebook. Lookups build a raw SELECT over an id list against the table named by the
 * URI's first path segment, and bind each row into a fresh instance from newEntityInstance. The
 * saveInTransaction methods take a database handle from the caller and act on each entity's
 * EntityState, running deletions before inserts. For tasks they also write reminder and note rows
 * and add reminder uuid hashes to the caller's cancellation list.
 */
package com.dg.soda.data.accessor.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.dg.soda.commons.util.CollectionUtil;
import com.dg.soda.data.accessor.binding.NoteMapper;
import com.dg.soda.data.accessor.binding.ReminderBinding;
import com.dg.soda.data.accessor.binding.WeakEntityBinding;
import com.dg.soda.data.accessor.dao.task.WeakEntityDao;
import com.dg.soda.data.accessor.provider.SodaDatabase;
import com.dg.soda.data.accessor.util.Converter;
import com.dg.soda.datastore.TableColumn.AssociationEntityColumns;
import com.dg.soda.entity.notebook.Notebook;
import com.dg.soda.entity.task.Assignee;
import com.dg.soda.entity.task.Folder;
import com.dg.soda.entity.task.Goal;
import com.dg.soda.entity.task.Note;
import com.dg.soda.entity.task.Reminder;
import com.dg.soda.entity.task.SodaContext;
import com.dg.soda.entity.task.Tag;
import com.dg.soda.entity.task.Task;
import com.dg.soda.entity.task.WeakEntity;
import com.dg.soda.model.enums.ReminderStatusEnum;
import com.dg.soda.model.enums.WeakEntityEnum.EntityState;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class WeakEntityManager {
	
	private WeakEntityManager() {
	}
	
	public static <T extends WeakEntity> T findById(Context context, Class<T> clazz,
			String accountName, long entityId) {
		return WeakEntityDao.findById(context, clazz, accountName, entityId);
	}
	
	public static <T extends WeakEntity> List<T> findByIds(Context context, Class<T> clazz,
			String accountName, List<Long> entityIds, boolean fullLoad) {
		// Resolves the table URI for the class and account, then delegates to the URI-based
		// overload.
		return findByIds(context, clazz, WeakEntityDao.getUri(clazz, accountName), 
				entityIds, fullLoad);
	}
	
	public static <T extends WeakEntity> List<T> findByIds(Context context, Class<T> clazz, 
			Uri uri, List<Long> entityIds, boolean fullLoad) {
		List<T> entities = new ArrayList<T>();
		// An empty id list returns an empty list without touching the database.
		if (CollectionUtil.isEmpty(entityIds)) {
			return entities;
		}
		
		// Ids are joined with commas and inlined into the IN clause; for example, [3, 7, 12] gives
		// "3,7,12".
		StringBuilder sb = new StringBuilder();
		for (Long entityId : entityIds) {
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(entityId);
		}
		
		String sql = "SELECT * FROM entity_name WHERE _id IN (?)";
		// The first path segment of the URI is used as the table name.
		sql = sql.replace("entity_name", uri.getPathSegments().get(0));
		// String.replace swaps every '?', and the template holds just one, so the ids go directly
		// into the SQL and rawQuery gets no bind arguments.
		sql = sql.replace("?", sb.toString());
		Cursor c = SodaDatabase.getHelper(context).getReadableDatabase().rawQuery(sql, null);
		if (c != null) {
			while (c.moveToNext()) {
				// Each row gets a new instance, which with fullLoad starts as New with a random
				// uuid, before WeakEntityBinding fills it from the cursor.
				T entity = newEntityInstance(clazz, fullLoad);
				entity = WeakEntityBinding.toModel(c, entity);
				entities.add(entity);
			}
			c.close();
		}
		
		return entities;
	}
	
	public static void saveInTransaction(Context context, SQLiteDatabase db, Task task, List<Integer> uuidsToCancel) {
		// The same two-placeholder clause, strong id then weak id, serves every association table
		// below.
		StringBuilder where = new StringBuilder();
		where.append(AssociationEntityColumns.strong_entity_id.name());
		where.append(" = ? AND ");
		where.append(AssociationEntityColumns.weak_entity_id.name());
		where.append(" = ?");
		
		// Deleted links are removed first, each matched on the task id and the weak entity's id.
		for (Assignee assignee : task.getAssigneeList()) {
			if (assignee.getState() == EntityState.Deleted ) {
				db.delete("task_assignee", where.toString(), 
						Converter.selectionArgs(task.getId(), assignee.getId()));
			}
		}
		for (Folder folder : task.getFolderList()) {
			if (folder.getState() == EntityState.Deleted ) {
				db.delete("task_folder", where.toString(), 
						Converter.selectionArgs(task.getId(), folder.getId()));
			}
		}
		for (SodaContext context1 : task.getContextList()) {
			if (context1.getState() == EntityState.Deleted ) {
				db.delete("task_context", where.toString(), 
						Converter.selectionArgs(task.getId(), context1.getId()));
			}
		}
		for (Tag tag : task.getTagList()) {
			if (tag.getState() == EntityState.Deleted ) {
				db.delete("task_tag", where.toString(), 
						Converter.selectionArgs(task.getId(), tag.getId()));
			}
		}
		for (Goal goal : task.getGoalList()) {
			if (goal.getState() == EntityState.Deleted ) {
				db.delete("task_goal", where.toString(), 
						Converter.selectionArgs(task.getId(), goal.getId()));
			}
		}
		// Deleted reminders are removed by their own _id rather than through an association row,
		// and their uuid hash is added for cancellation.
		for (Reminder reminder : task.getReminderList()) {
			if (reminder.getState() == EntityState.Deleted) {
				uuidsToCancel.add(reminder.getUuid().hashCode());
				db.delete("reminder", "_id = ?", Converter.selectionArgs(reminder.getId()));
			}
		}
	
		// One ContentValues is reused across inserts; each insert puts the same three keys, so
		// every put overwrites the previous entity's values.
		ContentValues values = new ContentValues();
		for (Assignee assignee : task.getAssigneeList()) {
			if (assignee.getState() == EntityState.New) {
				values.put(AssociationEntityColumns.strong_entity_id.name(), task.getId());
				values.put(AssociationEntityColumns.weak_entity_id.name(), assignee.getId());
				// The link's creation time is the task's modified time, not the current clock.
				values.put(AssociationEntityColumns.created.name(), task.getModified());
				db.insert("task_assignee", null, values);
			}
		}
		for (Folder folder : task.getFolderList()) {
			if (folder.getState() == EntityState.New) {
				values.put(AssociationEntityColumns.strong_entity_id.name(), task.getId());
				values.put(AssociationEntityColumns.weak_entity_id.name(), folder.getId());
				values.put(AssociationEntityColumns.created.name(), task.getModified());
				db.insert("task_folder", null, values);
			}
		}
		for (SodaContext context1 : task.getContextList()) {
			if (context1.getState() == EntityState.New) {
				values.put(AssociationEntityColumns.strong_entity_id.name(), task.getId());
				values.put(AssociationEntityColumns.weak_entity_id.name(), context1.getId());
				values.put(AssociationEntityColumns.created.name(), task.getModified());
				db.insert("task_context", null, values);
			}
		}
		for (Tag tag : task.getTagList()) {
			if (tag.getState() == EntityState.New) {
				values.put(AssociationEntityColumns.strong_entity_id.name(), task.getId());
				values.put(AssociationEntityColumns.weak_entity_id.name(), tag.getId());
				values.put(AssociationEntityColumns.created.name(), task.getModified());
				db.insert("task_tag", null, values);
			}
		}
		for (Goal goal : task.getGoalList()) {
			if (goal.getState() == EntityState.New) {
				values.put(AssociationEntityColumns.strong_entity_id.name(), task.getId());
				values.put(AssociationEntityColumns.weak_entity_id.name(), goal.getId());
				values.put(AssociationEntityColumns.created.name(), task.getModified());
				db.insert("task_goal", null, values);
			}
		}
		for (Reminder reminder : task.getReminderList()) {
			if (reminder.getState() != EntityState.Deleted) {
				// On a completed task, Active or Snoozed reminders are dismissed; a null state
				// becomes Changed so the update branch below writes the row, while a New reminder
				// is inserted already dismissed.
				if (task.getCompleted() > 0 && ReminderManager.canBeSnoozed(reminder)) {
					reminder.setStatus(ReminderStatusEnum.Dismissed.value());
					if (reminder.getState() == null) {
						reminder.setState(EntityState.Changed);
					}
				}
			}
			// New reminders are linked to the task id before the insert; Changed ones are updated
			// by _id, stamped with the task's modified time and added to the cancellation list.
			if (reminder.getState() == EntityState.New) {
				reminder.setTaskId(task.getId());
				db.insert("reminder", null, ReminderBinding.toValues(reminder));
			} else if (reminder.getState() == EntityState.Changed) {
				uuidsToCancel.add(reminder.getUuid().hashCode());
				reminder.setModified(task.getModified());
				db.update("reminder", ReminderBinding.toValues(reminder), "_id = ?",
						Converter.selectionArgs(reminder.getId()));
			}
		}
		// Only New notes are written; changed and deleted notes are not handled in this method.
		for (Note note : task.getNoteList()) {
			if (note.getState() == EntityState.New) {
				note.setTaskId(task.getId());
				db.insert("note", null, NoteMapper.toValues(note));
			}
		}
	}
	
	public static void saveInTransaction(Context context, SQLiteDatabase db, Notebook notebook) {
		StringBuilder where = new StringBuilder();
		where.append(AssociationEntityColumns.strong_entity_id.name());
		where.append(" = ? AND ");
		where.append(AssociationEntityColumns.weak_entity_id.name());
		where.append(" = ?");
		
		// Only folder links are synced for a notebook, with the same delete-then-insert order on
		// notebook_folder.
		for (Folder folder : notebook.getFolderList()) {
			if (folder.getState() == EntityState.Deleted ) {
				db.delete("notebook_folder", where.toString(), 
						Converter.selectionArgs(notebook.getId(), folder.getId()));
			}
		}
		
		ContentValues values = new ContentValues();
		for (Folder folder : notebook.getFolderList()) {
			if (folder.getState() == EntityState.New) {
				values.put(AssociationEntityColumns.strong_entity_id.name(), notebook.getId());
				values.put(AssociationEntityColumns.weak_entity_id.name(), folder.getId());
				values.put(AssociationEntityColumns.created.name(), notebook.getModified());
				db.insert("notebook_folder", null, values);
			}
		}
	}
	
	/**
	 * Requires an accessible no-argument constructor, and reflection failures are rethrown as
	 * IllegalArgumentException without the cause.
	 */
	public static <T extends WeakEntity> T newEntityInstance(Class<T> clazz, boolean fullLoad) {
		try {
			WeakEntity entity = clazz.newInstance();
			if (fullLoad) {
				// With fullLoad the instance starts as New with a fresh random UUID; otherwise its
				// state and uuid stay at the class defaults.
				entity.setState(EntityState.New);
				entity.setUuid(UUID.randomUUID().toString());
			}
			return (T) entity;
		} catch (InstantiationException e) {
			throw new IllegalArgumentException();
		} catch (IllegalAccessException e) {
			throw new IllegalArgumentException();
		}
	}
}
