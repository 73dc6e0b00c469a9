/*
 * A WeakEntity tied to a task through taskId and stored in the "note" table; toString appends the
 * taskId to the inherited description.
 */
package com.dg.soda.entity.task;

public class Note extends WeakEntity {
	private static final long serialVersionUID = 1L;
	public static final String TABLE = "note";
	private long taskId;

	public long getTaskId() {
		return taskId;
	}

	public void setTaskId(long taskId) {
		this.taskId = taskId;
	}

	@Override
	public String toString() {
		return super.toString() + ", " + String.format("taskId:%s", taskId);
	}

	@Override
	public String getTableName() {
		return TABLE;
	}
}
