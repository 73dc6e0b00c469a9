/*
 * Persists the fields of a task template as one row per value and rebuilds the grouped form on
 * read. save deletes all rows of the template and reinserts them in one transaction on the SQLite
 * helper's writable database. A field that references an entity is expanded into one row per id
 * taken from its JSON array. Because that write goes past the content resolver, save then calls
 * notifyChange on the account's field URI itself. findByTemplateId reads rows ordered by created,
 * and addField folds rows that share a reference entity back into one field whose value is a JSON
 * array of ids.
 */
package com.dg.soda.data.accessor.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.dg.soda.commons.util.CollectionUtil;
import com.dg.soda.commons.util.StringUtils;
import com.dg.soda.data.accessor.provider.ProviderContract;
import com.dg.soda.data.accessor.provider.SodaDatabase;
import com.dg.soda.data.accessor.util.Converter;
import com.dg.soda.datastore.TableColumn;
import com.dg.soda.entity.template.TaskTemplate;
import com.dg.soda.entity.template.TaskTemplateField;
import com.google.gson.Gson;

import java.util.LinkedList;
import java.util.List;

public abstract class TaskTemplateFieldDao {

    /**
     * Returns a new list, empty when there are no rows or no cursor. Rows pass through addField
     * one at a time, so the order by created also decides the order of ids in a merged array.
     */
    public static List<TaskTemplateField> findByTemplateId(Context context, Long templateId, String accountId) {
        List<TaskTemplateField> items = new LinkedList<>();
        Uri uri = ProviderContract.TaskTemplateField.getContentUri(accountId);
        String selection = new StringBuilder()
                .append(TableColumn.TemplateFieldColumns.template_id.name())
                .append("=?")
                .toString();
        String[] selectionArgs = Converter.selectionArgs(templateId);
        String sortOrder = TableColumn.TemplateFieldColumns.created.name();
        Cursor cursor = context.getContentResolver().query(uri, null, selection, selectionArgs, sortOrder);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                addField(items, toModel(cursor));
            }
            cursor.close();
        }
        return items;
    }

    // Rows referencing the same entity are merged into one field holding a JSON array of ids
    private static void addField(List<TaskTemplateField> list, TaskTemplateField field) {
        TaskTemplateField reduced = null;
        // Looks for a field already in the list with the same non-empty reference entity. Its
        // value is already a JSON array, so it is parsed, the new row's value is appended as a
        // Long and the list is serialised again. Example: existing "[3]" plus a row valued "7"
        // becomes "[3,7]". A null or non-numeric incoming value makes Long.valueOf throw.
        for (TaskTemplateField templateField : list) {
            if (StringUtils.isNotEmpty(templateField.getReferenceEntity()) && templateField.getReferenceEntity().equals(field.getReferenceEntity())) {
                List<Long> long1 = Converter.toObjectList(new Gson().fromJson(templateField.getValue(), long[].class));
                long1.add(Long.valueOf(field.getValue()));
                templateField.setValue(new Gson().toJson(long1.toArray()));
                reduced = templateField;
                break;
            }
        }
        // With no match the field is added as a new entry. A referencing field with a non-empty
        // value is first wrapped into a one-element array, so "5" becomes "[5]", and later merges
        // and save both see the array form. Fields without a reference entity keep their raw
        // value.
        if (reduced == null) {
            if (StringUtils.isNotEmpty(field.getReferenceEntity()) && StringUtils.isNotEmpty(field.getValue())) {
                field.setValue(new Gson().toJson(new long[]{Long.valueOf(field.getValue())}));
            }
            list.add(field);
        }
    }

    public static void save(Context context, TaskTemplate taskTemplate, String accountId) {
        // The old rows are deleted and all inserts are made in one transaction, so they commit
        // together or not at all. If any step throws, endTransaction rolls back because
        // setTransactionSuccessful was never reached, and the notification below is skipped.
        SQLiteDatabase database = SodaDatabase.getHelper(context).getWritableDatabase();
        database.beginTransaction();
        try {
            String whereClause = new StringBuilder()
                    .append(TableColumn.TemplateFieldColumns.template_id.name())
                    .append("=?")
                    .toString();
            String[] selectionArgs = Converter.selectionArgs(taskTemplate.getId());
            // Every existing row of the template is removed first, so a field missing from the
            // list disappears. The template's id must already be assigned, for example by
            // TaskTemplateDao.save.
            database.delete("template_field", whereClause, selectionArgs);

            if (CollectionUtil.isNotEmpty(taskTemplate.getFields())) {
                for (TaskTemplateField field : taskTemplate.getFields()) {
                    // Each field takes the template's id and modified time; toValues then copies
                    // modified into created as well.
                    field.setTemplateId(taskTemplate.getId());
                    field.setModified(taskTemplate.getModified());
                    if (StringUtils.isNotEmpty(field.getReferenceEntity())) {
                        // A referencing field holds a JSON array of ids. Each id is written as its
                        // own row by setting the value to that single id for a moment. The array
                        // string is then restored, so the caller's object ends as it began. A null
                        // parse result, as with a null value, still produces one row when the
                        // field is marked as inherited.
                        String oldValue = field.getValue();
                        long[] value = new Gson().fromJson(field.getValue(), long[].class);
                        if (value != null) {
                            for (long l : value) {
                                field.setValue(Long.toString(l));
                                database.insert("template_field", null, toValues(field));
                            }
                        } else if (field.isInheritance()) {
                            database.insert("template_field", null, toValues(field));
                        }
                        field.setValue(oldValue);
                    } else {
                        // A plain field is stored only when it has a value or is inherited; any
                        // other field is just dropped by the earlier delete.
                        if (field.getValue() != null || field.isInheritance()) {
                            database.insert("template_field", null, toValues(field));
                        }
                    }
                }
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        Uri uri = ProviderContract.TaskTemplateField.getContentUri(accountId);
        context.getContentResolver().notifyChange(uri, null);
    }

    /**
     * Reads one positioned row. For a reference row the value is still a single raw id string
     * until addField wraps it or merges it.
     */
    public static TaskTemplateField toModel(Cursor cursor) {
        TaskTemplateField field = new TaskTemplateField();
        field.setId(cursor.getLong(cursor.getColumnIndex(TableColumn.TemplateFieldColumns._id.name())));
        field.setCreated(cursor.getLong(cursor.getColumnIndex(TableColumn.TemplateFieldColumns.created.name())));
        field.setModified(cursor.getLong(cursor.getColumnIndex(TableColumn.TemplateFieldColumns.modified.name())));
        field.setTaskColumnName(cursor.getString(cursor.getColumnIndex(TableColumn.TemplateFieldColumns.task_column_name.name())));
        field.setInheritance(cursor.getInt(cursor.getColumnIndex(TableColumn.TemplateFieldColumns.inheritance.name())) == 1);
        field.setFloating(cursor.getInt(cursor.getColumnIndex(TableColumn.TemplateFieldColumns.floating.name())) == 1);
        field.setValue(cursor.getString(cursor.getColumnIndex(TableColumn.TemplateFieldColumns.value.name())));
        field.setReferenceEntity(cursor.getString(cursor.getColumnIndex(TableColumn.TemplateFieldColumns.reference_entity.name())));
        field.setTemplateId(cursor.getLong(cursor.getColumnIndex(TableColumn.TemplateFieldColumns.template_id.name())));
        return field;
    }

    /**
     * created is overwritten with modified on every call, so every reinserted row carries the
     * template's modified time as created, which also sets the read order in findByTemplateId. No
     * _id is put, so each insert gets a new row id.
     */
    public static ContentValues toValues(TaskTemplateField field) {
        ContentValues values = new ContentValues();
        field.setCreated(field.getModified());
        values.put(TableColumn.TemplateFieldColumns.created.name(), field.getCreated());
        values.put(TableColumn.TemplateFieldColumns.modified.name(), field.getModified());
        values.put(TableColumn.TemplateFieldColumns.template_id.name(), field.getTemplateId());
        values.put(TableColumn.TemplateFieldColumns.task_column_name.name(), field.getTaskColumnName());
        values.put(TableColumn.TemplateFieldColumns.inheritance.name(), field.isInheritance() ? 1 : 0);
        values.put(TableColumn.TemplateFieldColumns.floating.name(), field.isFloating() ? 1 : 0);
        values.put(TableColumn.TemplateFieldColumns.value.name(), field.getValue());
        values.put(TableColumn.TemplateFieldColumns.reference_entity.name(), field.getReferenceEntity());
        return values;
    }

}
