/*
 * Loads, lists, saves and deletes task templates through the content resolver, using
 * account-scoped URIs from ProviderContract.TaskTemplate, and maps between cursor rows and
 * TaskTemplate objects itself. findAll can restrict results to templates flagged for the action
 * bar or quick add, ordered by a column the caller picks. save chooses insert or update from the
 * id. toValues fills in timestamps and a new uuid for unsaved templates, changing the object it is
 * given. The template's fields are written separately by TaskTemplateFieldDao.save, not here.
 */
package com.dg.soda.data.accessor.dao;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.dg.soda.data.accessor.provider.ProviderContract;
import com.dg.soda.data.accessor.util.Converter;
import com.dg.soda.datastore.TableColumn;
import com.dg.soda.entity.template.TaskTemplate;
import com.dg.soda.model.enums.TemplateEnum;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public abstract class TaskTemplateDao {

    /**
     * The template id is part of the entity URI rather than a selection, so no selection arguments
     * are passed. templateId must be non-null because toString is called on it. Returns the first
     * row, or null when there is no row or no cursor.
     */
    public static TaskTemplate findById(Context context, Long templateId, String accountId) {
        TaskTemplate taskTemplate = null;
        Uri uri = ProviderContract.TaskTemplate.buildEntityUri(templateId.toString(), accountId);
        Cursor query = context.getContentResolver().query(uri, null, null, null, TableColumn.TemplateColumns.position.name());
        if (query != null) {
            if (query.moveToNext()) {
                taskTemplate = toModel(query);
            }
            query.close();
        }
        return taskTemplate;
    }

    /**
     * consumer chooses a flag column that must equal 1: ACTION_BAR filters on action_bar and
     * QUICK_ADD on quick_add. Any other value, including null, leaves selection null, so every
     * template of the account is returned. sortColumn's name becomes the sort order, so it must be
     * non-null.
     */
    public static List<TaskTemplate> findAll(Context context, String accountId, TableColumn.TemplateColumns sortColumn, TemplateEnum.TemplateMenuConsumer consumer) {

        String selection = null;
        if (consumer == TemplateEnum.TemplateMenuConsumer.ACTION_BAR) {
            selection = new StringBuilder()
                    .append(TableColumn.TemplateColumns.action_bar.name())
                    .append(" = 1")
                    .toString();
        } else if (consumer == TemplateEnum.TemplateMenuConsumer.QUICK_ADD) {
            selection = new StringBuilder()
                    .append(TableColumn.TemplateColumns.quick_add.name())
                    .append(" = 1")
                    .toString();
        }

        List<TaskTemplate> items = new ArrayList<>();
        Uri uri = ProviderContract.TaskTemplate.getContentUri(accountId);
        Cursor query = context.getContentResolver().query(uri, null, selection, null, sortColumn.name());
        if (query != null) {
            while (query.moveToNext()) {
                items.add(toModel(query));
            }
            query.close();
        }
        return items;

    }

    public static void save(Context context, TaskTemplate taskTemplate, String accountId) {
        Uri uri = ProviderContract.TaskTemplate.getContentUri(accountId);
        // Id 0 means new. The template first gets a position from AbstractDao.getNextFreePosition.
        // toValues then stamps created and modified and a fresh uuid before the insert. The row id
        // parsed from the returned URI is written back, so later saves take the update branch.
        if (taskTemplate.getId() == 0) {
            taskTemplate.setPosition(AbstractDao.getNextFreePosition(context, uri, Integer.MIN_VALUE));
            ContentValues values = toValues(taskTemplate);
            Uri uriValue = context.getContentResolver().insert(uri, values);
            taskTemplate.setId(ContentUris.parseId(uriValue));
        } else {
            // For an existing template, toValues adds _id and leaves uuid and timestamps
            // untouched, so modified is written exactly as the object holds it.
            ContentValues values = toValues(taskTemplate);
            context.getContentResolver().update(uri, values, "_id = ?", Converter.selectionArgs(taskTemplate.getId()));
        }
    }

    public static void delete(Context context, TaskTemplate taskTemplate, String accountId) {
        Uri uri = ProviderContract.TaskTemplate.getContentUri(accountId);
        context.getContentResolver().delete(uri, "_id = ?", Converter.selectionArgs(taskTemplate.getId()));
    }

    /**
     * Expects a cursor positioned on a row containing every template column. action_bar and
     * quick_add become true only when the stored integer is exactly 1.
     */
    public static TaskTemplate toModel(Cursor cursor) {
        TaskTemplate template = new TaskTemplate();
        template.setId(cursor.getLong(cursor.getColumnIndex(TableColumn.TemplateColumns._id.name())));
        template.setUuid(cursor.getString(cursor.getColumnIndex(TableColumn.TemplateColumns.uuid.name())));
        template.setCreated(cursor.getLong(cursor.getColumnIndex(TableColumn.TemplateColumns.created.name())));
        template.setModified(cursor.getLong(cursor.getColumnIndex(TableColumn.TemplateColumns.modified.name())));
        template.setPosition(cursor.getInt(cursor.getColumnIndex(TableColumn.TemplateColumns.position.name())));
        template.setTitle(cursor.getString(cursor.getColumnIndex(TableColumn.TemplateColumns.title.name())));
        template.setActionBar(cursor.getInt(cursor.getColumnIndex(TableColumn.TemplateColumns.action_bar.name())) == 1);
        template.setQuickAdd(cursor.getInt(cursor.getColumnIndex(TableColumn.TemplateColumns.quick_add.name())) == 1);
        template.setIconResKey(cursor.getString(cursor.getColumnIndex(TableColumn.TemplateColumns.icon_res_key.name())));
        template.setIconTint(cursor.getString(cursor.getColumnIndex(TableColumn.TemplateColumns.icon_tint.name())));
        template.setAccountId(cursor.getLong(cursor.getColumnIndex(TableColumn.TemplateColumns.account_id.name())));
        return template;
    }


    /**
     * A template with a positive id gets _id put and is otherwise left unchanged. Any other
     * template has modified set to the current time if it was 0, and created copies modified if it
     * was 0. Its uuid is always replaced with a new random one, so two calls on an unsaved
     * template yield different uuids. Example: a new template with both timestamps 0, mapped at
     * time T, ends with created = modified = T.
     */
    public static ContentValues toValues(TaskTemplate template) {
        ContentValues newValues = new ContentValues();

        if (template.getId() > 0) {
            newValues.put(TableColumn.TemplateColumns._id.name(), template.getId());
        } else {
            if (template.getModified() == 0) {
                template.setModified(System.currentTimeMillis());
            }
            if (template.getCreated() == 0) {
                template.setCreated(template.getModified());
            }
            template.setUuid(UUID.randomUUID().toString());
        }

        newValues.put(TableColumn.TemplateColumns.uuid.name(), template.getUuid());
        newValues.put(TableColumn.TemplateColumns.account_id.name(), template.getAccountId());
        newValues.put(TableColumn.TemplateColumns.created.name(), template.getCreated());
        newValues.put(TableColumn.TemplateColumns.modified.name(), template.getModified());
        newValues.put(TableColumn.TemplateColumns.position.name(), template.getPosition());
        newValues.put(TableColumn.TemplateColumns.title.name(), template.getTitle());
        // Flags are stored through Converter.booleanToInt; toModel reads them back as true only
        // for the value 1.
        newValues.put(TableColumn.TemplateColumns.action_bar.name(), Converter.booleanToInt(template.isActionBar()));
        newValues.put(TableColumn.TemplateColumns.quick_add.name(), Converter.booleanToInt(template.isQuickAdd()));
        newValues.put(TableColumn.TemplateColumns.icon_res_key.name(), template.getIconResKey());
        newValues.put(TableColumn.TemplateColumns.icon_tint.name(), template.getIconTint());
        return newValues;
    }


}
