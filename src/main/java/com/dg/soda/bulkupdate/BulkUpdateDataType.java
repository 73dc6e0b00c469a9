/*
 * Lists the fields a bulk update can change, and BulkUpdateFactory maps each one to a worker.
 */
package com.dg.soda.bulkupdate;

public enum BulkUpdateDataType {
	Starred,
	Folder,
	Context,
	Tag,
	Goal,
	Status,
	Assignee,
	TimeZone,

	StartDate,
	StartTime,
	DueDate,
	DueTime,
	Floating,
	Reminder,
	Repetition,
	Urgency,
	Importance,
	Energy,
	Priority,
	Duration,
	RetentionPolicy
}
