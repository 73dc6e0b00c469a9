/*
 * Declares database column names as enum constants, one enum per table shape. columnNames turns
 * any such enum into a String array of its constant names in declaration order, so the declaration
 * order of the constants defines the column order in the array.
 */
package com.dg.soda.datastore;

import java.util.ArrayList;
import java.util.List;

public final class TableColumn {

	private TableColumn() {
	}

	/**
	 * For example, columnNames(SortColumns.class) returns {"_id", "account_id", ...,
	 * "sort_predicate"} in declaration order.
	 */
	public static String[] columnNames(Class<? extends Enum<?>> enumClass) {
		List<String> list = new ArrayList<String>();

		for (Enum<?> entry : enumClass.getEnumConstants()) {
			list.add(entry.name());
		}

		return list.toArray(new String[0]);
	}

	/**
	 * Constant names are used verbatim as column names through name(), so renaming or reordering a
	 * constant changes the column names or their order.
	 */
	public enum BoardBaseColumns {
		_id, uuid, created, modified, visible, position, title, title_res_key, note,
		metadata
	}

	public enum BoardColumns {
		_id, account_id, uuid, created, modified, expanded, visible, position, title, title_res_key, note,
		metadata,
		sort_order
	}

	public enum BoardListColumns {
		_id, uuid, created, modified, selected, visible, position, indentation, title, title_res_key, note,
		hide_subtasks,
		hide_until,
		hide_completed, sql_query, sql_query_json,
		metadata, reference_entity, board_id
	}

	public enum SortColumns {
		_id, account_id, uuid, created, modified, visible, position, type, title, sort_predicate
	}

	public enum TemplateColumns {
		_id, uuid, created, modified, position, title, action_bar, quick_add, icon_res_key, icon_tint, account_id
	}

	public enum TemplateFieldColumns {
		_id, created, modified, task_column_name, inheritance, floating, value, reference_entity, template_id
	}

	public enum TaskColumns {
		_id, account_id, parent_id, position, indentation, uuid, created, modified, deleted, title, note,
		metadata, completed, type, starred, status, priority, urgency, importance, duration, energy, timezone, start_date,
		start_date_utc, start_date_mod, start_time_set, due_date, due_date_utc, due_date_mod, due_time_set, repeat_from,
		repeat_pattern, has_active_reminders, has_active_locations, retention_policy
	}

	public enum NoteColumns {
		_id, task_id, uuid, created, modified, deleted, visible, position, note
	}

	public enum NotebookColumns {
		_id, uuid, created, modified, deleted, visible, position, title, note,
		metadata
	}

	public enum WeakEntityColumns {
		_id, parent_id, uuid, created, modified, deleted, visible, position, indentation, title, note,
		metadata
	}

	/**
	 * Unlike the other shapes, this one and the association shape have no _id constant.
	 */
	public enum ReminderColumns {
		task_id, type, based_on, reminder, status, alarm, preference, place
	}

	public enum AssociationEntityColumns {
		strong_entity_id, weak_entity_id, created, deleted
	}

	/**
	 * Columns named title_ascii and note_ascii, listed here for the search shape.
	 */
	public enum SearchColumns {
		title_ascii, note_ascii
	}
}
