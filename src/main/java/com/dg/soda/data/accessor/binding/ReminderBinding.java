/*
 * Maps reminder rows to Reminder objects and back. The place and preference sub-objects are stored
 * as JSON text through one shared Gson instance. toModel fills a Reminder the caller supplies
 * rather than creating one, and it leaves id and uuid alone when that model is in the New state.
 * toValues stamps created and modified on a reminder whose id is 0 and then copies the fields into
 * ContentValues. It never puts the _id column.
 */
package com.dg.soda.data.accessor.binding;

import android.content.ContentValues;
import android.database.Cursor;

import com.dg.soda.commons.util.StringUtils;
import com.dg.soda.datastore.TableColumn;
import com.dg.soda.entity.task.Reminder;
import com.dg.soda.entity.task.ReminderPreference;
import com.dg.soda.entity.task.SodaPlace;
import com.dg.soda.model.enums.WeakEntityEnum;
import com.google.gson.Gson;

public class ReminderBinding {
    /**
     * This single Gson instance serves every JSON conversion in both toModel and toValues.
     */
    private static final Gson GSON = new Gson();

    /**
     * The private constructor prevents instances; only the static methods are used.
     */
    private ReminderBinding() {
    }

    /**
     * Writes into the given model and returns that same instance. getColumnIndex returns -1 for a
     * column that is not in the projection instead of throwing, so these reads rely on the query
     * selecting every column listed.
     */
    public static Reminder toModel(Cursor cursor, Reminder model) {
        // A model in the New state keeps its own id and uuid, so the row's values never replace
        // them. Every other field is still copied from the row.
        if (model.getState() != WeakEntityEnum.EntityState.New) {
            model.setId(cursor.getLong(cursor.getColumnIndex(TableColumn.WeakEntityColumns._id.name())));
            model.setUuid(cursor.getString(cursor.getColumnIndex(TableColumn.WeakEntityColumns.uuid.name())));
        }

        model.setTaskId(cursor.getLong(cursor.getColumnIndex(TableColumn.ReminderColumns.task_id.name())));
        model.setCreated(cursor.getLong(cursor.getColumnIndex(TableColumn.WeakEntityColumns.created.name())));
        model.setModified(cursor.getLong(cursor.getColumnIndex(TableColumn.WeakEntityColumns.modified.name())));
        model.setDeleted(cursor.getLong(cursor.getColumnIndex(TableColumn.WeakEntityColumns.deleted.name())));
        model.setType(cursor.getInt(cursor.getColumnIndex(TableColumn.ReminderColumns.type.name())));
        model.setBasedOn(cursor.getInt(cursor.getColumnIndex(TableColumn.ReminderColumns.based_on.name())));
        model.setReminder(cursor.getLong(cursor.getColumnIndex(TableColumn.ReminderColumns.reminder.name())));
        model.setStatus(cursor.getInt(cursor.getColumnIndex(TableColumn.ReminderColumns.status.name())));
        model.setAlarm(cursor.getLong(cursor.getColumnIndex(TableColumn.ReminderColumns.alarm.name())));

        // Only a non-empty place string is parsed into a SodaPlace. Otherwise the model's existing
        // place is left unchanged.
        String place = cursor.getString(cursor.getColumnIndex(TableColumn.ReminderColumns.place.name()));
        if (StringUtils.isNotEmpty(place)) {
            model.setPlace(GSON.fromJson(place, SodaPlace.class));
        }

        // The preference column follows the same rule: only non-empty text is parsed, into a
        // ReminderPreference.
        String preference = cursor.getString(cursor.getColumnIndex(TableColumn.ReminderColumns.preference.name()));
        if (StringUtils.isNotEmpty(preference)) {
            model.setPreference(GSON.fromJson(preference, ReminderPreference.class));
        }

        model.setNote(cursor.getString(cursor.getColumnIndex(TableColumn.WeakEntityColumns.note.name())));
        return model;
    }

    public static ContentValues toValues(Reminder model) {
        final ContentValues values = new ContentValues();

        // Only a reminder with id 0 gets its times filled in. modified defaults to now, and
        // created then copies modified; for example, both 0 become the same current millis. A
        // nonzero id leaves both as they are.
        if (model.getId() == 0) {
            if (model.getModified() == 0) {
                model.setModified(System.currentTimeMillis());
            }
            if (model.getCreated() == 0) {
                model.setCreated(model.getModified());
            }
        }

        values.put(TableColumn.ReminderColumns.task_id.name(), model.getTaskId());
        values.put(TableColumn.WeakEntityColumns.uuid.name(), model.getUuid());
        values.put(TableColumn.WeakEntityColumns.created.name(), model.getCreated());
        values.put(TableColumn.WeakEntityColumns.modified.name(), model.getModified());
        values.put(TableColumn.WeakEntityColumns.deleted.name(), model.getDeleted());
        values.put(TableColumn.ReminderColumns.type.name(), model.getType());
        values.put(TableColumn.ReminderColumns.based_on.name(), model.getBasedOn());
        values.put(TableColumn.ReminderColumns.reminder.name(), model.getReminder());
        values.put(TableColumn.ReminderColumns.status.name(), model.getStatus());
        values.put(TableColumn.ReminderColumns.alarm.name(), model.getAlarm());
        // When there is no place, an empty string is stored. toModel reads that empty string back
        // as no place and leaves the model's place untouched.
        values.put(TableColumn.ReminderColumns.place.name(), model.getPlace() != null ? GSON.toJson(model.getPlace()) : "");
        values.put(TableColumn.ReminderColumns.preference.name(), GSON.toJson(model.getPreference()));
        values.put(TableColumn.WeakEntityColumns.note.name(), model.getNote());
        return values;
    }
}
