/*
 * Maps task rows to Task objects and back, and derives text dates for the start and due times.
 * toModel reads every task column, sets fullLoaded, and on Lollipop or later also reads an
 * optional level column. toValues stamps created and modified on a task without a positive id.
 * Next to each stored start and due millis value, it writes a formatted text copy into the
 * matching *_utc column, built by getFormattedDate. That method reuses the two static
 * SimpleDateFormat fields and resets their time zone on every call.
 */
package com.dg.soda.data.accessor.binding;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Build;

import com.dg.soda.data.accessor.util.Converter;
import com.dg.soda.datastore.TableColumn;
import com.dg.soda.entity.task.Task;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class TaskBinding {

    /**
     * Minute-precision pattern used when a time of day is set. getFormattedDate sets its time zone
     * before each use.
     */
    public final static SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    /**
     * Day-only pattern used when no time of day is set.
     */
    public final static SimpleDateFormat DATE_ONLY_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Reads the cursor's current row into a new Task. getColumnIndexOrThrow makes any missing
     * column throw, so the projection must include every column read here. The optional level
     * column is the one exception.
     */
    public static Task toModel(Cursor cursor) {
        final Task task = new Task();
        // fullLoaded is set to true on every Task built here.
        task.fullLoaded = true;
        task.setId(cursor.getLong(cursor.getColumnIndexOrThrow(TableColumn.TaskColumns._id.name())));
        task.setUuid(cursor.getString(cursor.getColumnIndexOrThrow(TableColumn.TaskColumns.uuid.name())));
        task.setParentId(cursor.getLong(cursor.getColumnIndexOrThrow(TableColumn.TaskColumns.parent_id.name())));
        task.setPosition(cursor.getInt(cursor.getColumnIndexOrThrow(TableColumn.TaskColumns.position.name())));
        task.setIndentation(cursor.getInt(cursor.getColumnIndexOrThrow(TableColumn.TaskColumns.indentation.name())));
        task.setCreated(cursor.getLong(cursor.getColumnIndexOrThrow(TableColumn.TaskColumns.created.name())));
        task.setModified(cursor.getLong(cursor.getColumnIndexOrThrow(TableColumn.TaskColumns.modified.name())));
        task.setCompleted(cursor.getLong(cursor.getColumnIndexOrThrow(TableColumn.TaskColumns.completed.name())));
        task.setMetadata(cursor.getString(cursor.getColumnIndexOrThrow(TableColumn.TaskColumns.metadata.name())));
        task.setTitle(cursor.getString(cursor.getColumnIndexOrThrow(TableColumn.TaskColumns.title.name())));
        task.setNote(cursor.getString(cursor.getColumnIndexOrThrow(TableColumn.TaskColumns.note.name())));
        task.setStarred(Converter.intToBoolean(cursor.getInt(cursor.getColumnIndexOrThrow(TableColumn.TaskColumns.starred.name()))));
        task.setType(cursor.getInt(cursor.getColumnIndexOrThrow(TableColumn.TaskColumns.type.name())));
        task.setStatus(cursor.getLong(cursor.getColumnIndexOrThrow(TableColumn.TaskColumns.status.name())));
        task.setDuration(cursor.getInt(cursor.getColumnIndexOrThrow(TableColumn.TaskColumns.duration.name())));
        task.setPriority(cursor.getInt(cursor.getColumnIndexOrThrow(TableColumn.TaskColumns.priority.name())));
        task.setUrgency(cursor.getInt(cursor.getColumnIndexOrThrow(TableColumn.TaskColumns.urgency.name())));
        task.setImportance(cursor.getInt(cursor.getColumnIndexOrThrow(TableColumn.TaskColumns.importance.name())));
        task.setEnergy(cursor.getInt(cursor.getColumnIndexOrThrow(TableColumn.TaskColumns.energy.name())));
        task.setTimeZone(cursor.getString(cursor.getColumnIndexOrThrow(TableColumn.TaskColumns.timezone.name())));
        task.setStartDate(cursor.getLong(cursor.getColumnIndexOrThrow(TableColumn.TaskColumns.start_date.name())));
        task.setStartDateMod(cursor.getInt(cursor.getColumnIndexOrThrow(TableColumn.TaskColumns.start_date_mod.name())));
        task.setStartTimeSet(Converter.intToBoolean(cursor.getInt(cursor.getColumnIndexOrThrow(TableColumn.TaskColumns.start_time_set.name()))));
        task.setDueDate(cursor.getLong(cursor.getColumnIndexOrThrow(TableColumn.TaskColumns.due_date.name())));
        task.setDueDateMod(cursor.getInt(cursor.getColumnIndexOrThrow(TableColumn.TaskColumns.due_date_mod.name())));
        task.setDueTimeSet(Converter.intToBoolean(cursor.getInt(cursor.getColumnIndexOrThrow(TableColumn.TaskColumns.due_time_set.name()))));
        task.setRepeatPattern(cursor.getString(cursor.getColumnIndexOrThrow(TableColumn.TaskColumns.repeat_pattern.name())));
        task.setRepeatFrom(cursor.getInt(cursor.getColumnIndexOrThrow(TableColumn.TaskColumns.repeat_from.name())));
        task.setHasActiveReminders(Converter.intToBoolean(cursor.getInt(cursor.getColumnIndexOrThrow(TableColumn.TaskColumns.has_active_reminders.name()))));
        task.setHasActiveLocations(Converter.intToBoolean(cursor.getInt(cursor.getColumnIndexOrThrow(TableColumn.TaskColumns.has_active_locations.name()))));
        task.setRetentionPolicy(cursor.getInt(cursor.getColumnIndexOrThrow(TableColumn.TaskColumns.retention_policy.name())));

        // level is read only on Lollipop or later. On older versions the task keeps its default
        // level, even when the cursor has that column.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // "level" is only present in some queries
            final int levelColumn = cursor.getColumnIndex("level");
            // getColumnIndex returns -1 when the query did not select level. In that case the task
            // keeps its default instead of the read throwing.
            if (levelColumn > -1) {
                task.setLevel(cursor.getInt(levelColumn));
            }
        }

        return task;
    }

    /**
     * Builds ContentValues for every task column and adds the two derived *_utc text columns. No
     * visibility default is applied here.
     */
    public static ContentValues toValues(Task model) {
        final ContentValues values = new ContentValues();

        // A positive id is written as the key. Otherwise the times are stamped on the model the
        // caller passed in.
        if (model.getId() > 0) {
            values.put(TableColumn.TaskColumns._id.name(), model.getId());
        } else {
            // created copies modified, so both end up equal when both start at 0. For example,
            // with modified 0 and created 0, both become the current millis. A nonzero created is
            // kept.
            if (model.getModified() == 0) {
                model.setModified(System.currentTimeMillis());
            }
            if (model.getCreated() == 0) {
                model.setCreated(model.getModified());
            }

        }

        values.put(TableColumn.TaskColumns.uuid.name(), model.getUuid());
        values.put(TableColumn.TaskColumns.created.name(), model.getCreated());
        values.put(TableColumn.TaskColumns.modified.name(), model.getModified());
        values.put(TableColumn.TaskColumns.completed.name(), model.getCompleted());
        values.put(TableColumn.TaskColumns.parent_id.name(), model.getParentId());
        values.put(TableColumn.TaskColumns.position.name(), model.getPosition());
        values.put(TableColumn.TaskColumns.indentation.name(), model.getIndentation());
        values.put(TableColumn.TaskColumns.metadata.name(), model.getMetadata());
        values.put(TableColumn.TaskColumns.title.name(), model.getTitle());
        values.put(TableColumn.TaskColumns.note.name(), model.getNote());
        values.put(TableColumn.TaskColumns.starred.name(), Converter.booleanToInt(model.isStarred()));
        values.put(TableColumn.TaskColumns.type.name(), model.getType());
        values.put(TableColumn.TaskColumns.status.name(), model.getStatus());
        values.put(TableColumn.TaskColumns.duration.name(), model.getDuration());
        values.put(TableColumn.TaskColumns.priority.name(), model.getPriority());
        values.put(TableColumn.TaskColumns.urgency.name(), model.getUrgency());
        values.put(TableColumn.TaskColumns.importance.name(), model.getImportance());
        values.put(TableColumn.TaskColumns.energy.name(), model.getEnergy());
        values.put(TableColumn.TaskColumns.timezone.name(), model.getTimeZone());
        values.put(TableColumn.TaskColumns.start_date.name(), model.getStartDate());
        // The start date's text copy uses date and minutes when a start time is set and the date
        // alone when it is not. A start date of 0 is stored as an empty string.
        values.put(TableColumn.TaskColumns.start_date_utc.name(), getFormattedDate(model.getStartDate(), model.isStartTimeSet()));
        values.put(TableColumn.TaskColumns.start_date_mod.name(), model.getStartDateMod());
        values.put(TableColumn.TaskColumns.start_time_set.name(), Converter.booleanToInt(model.isStartTimeSet()));
        values.put(TableColumn.TaskColumns.due_date.name(), model.getDueDate());
        // The due date gets the same treatment, keyed on whether a due time is set.
        values.put(TableColumn.TaskColumns.due_date_utc.name(), getFormattedDate(model.getDueDate(), model.isDueTimeSet()));
        values.put(TableColumn.TaskColumns.due_date_mod.name(), model.getDueDateMod());
        values.put(TableColumn.TaskColumns.due_time_set.name(), Converter.booleanToInt(model.isDueTimeSet()));
        values.put(TableColumn.TaskColumns.repeat_pattern.name(), model.getRepeatPattern());
        values.put(TableColumn.TaskColumns.repeat_from.name(), model.getRepeatFrom());
        values.put(TableColumn.TaskColumns.has_active_reminders.name(), Converter.booleanToInt(model.hasActiveReminders()));
        values.put(TableColumn.TaskColumns.has_active_locations.name(), Converter.booleanToInt(model.hasActiveLocations()));
        values.put(TableColumn.TaskColumns.retention_policy.name(), model.getRetentionPolicy());
        return values;
    }

    /**
     * Returns "" when time is 0. Otherwise it formats the instant as "yyyy-MM-dd HH:mm" when
     * hasTime is true, or as "yyyy-MM-dd" when it is false.
     */
    public static String getFormattedDate(long time, boolean hasTime) {
        if (time == 0) return "";
        final SimpleDateFormat dateFormat = DATE_TIME_FORMAT;
        // Both static formatters are reset to the current default zone on every call, so the text
        // follows the device's zone at the time of writing. The change persists on the shared
        // instances.
        dateFormat.setTimeZone(TimeZone.getDefault());
        final SimpleDateFormat dateOnlyFormat = DATE_ONLY_FORMAT;
        dateOnlyFormat.setTimeZone(TimeZone.getDefault());
        // The Calendar only turns the millis into a Date. The formatter's zone, not the
        // Calendar's, decides the text.
        final Calendar cal = GregorianCalendar.getInstance();
        cal.setTimeInMillis(time);
        final Date date = cal.getTime();
        return hasTime ? dateFormat.format(date) : dateOnlyFormat.format(date);
    }
}
