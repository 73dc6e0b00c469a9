/*
 * Gathers the database table names as string constants, grouped into nested interfaces by purpose.
 */
package com.dg.soda.datastore;

public final class TableName {

	private TableName() {
	}

	/**
	 * Interface fields are implicitly public static final, so each name is a compile-time
	 * constant.
	 */
	public interface TaskTables {
		String TASK = "task";
		String STATUS = "status";
		String CONTEXT = "context";
		String FOLDER = "folder";
		String GOAL = "goal";
		String LOCATION = "location";
		String ASSIGNEE = "assignee";
		String TAG = "tag";
		String REMINDER = "reminder";
		String NOTEBOOK = "notebook";
		String NOTE = "note";
	}

	/**
	 * Names of the tables that pair a task or notebook with a related entity; TASK_TASK holds the
	 * value "task_dependency".
	 */
	public interface AssociationTables {
		String TASK_TAG = "task_tag";
		String TASK_CONTEXT = "task_context";
		String TASK_ASSIGNEE = "task_assignee";
		String TASK_FOLDER = "task_folder";
		String TASK_GOAL = "task_goal";
		String TASK_TASK = "task_dependency";
		String NOTEBOOK_FOLDER = "notebook_folder";
	}

	public interface TaskTemplateTables {
		String TEMPLATE = "template";
		String FIELD = "template_field";
	}

	public interface NavigationTables {
		String BOARD = "board";
		String BOARD_LIST = "board_list";
	}

	public interface SortTables {
		String SORT = "sort_criteria";
	}
}
