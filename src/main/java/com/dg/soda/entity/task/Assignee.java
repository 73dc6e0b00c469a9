/*
 * A WeakEntity whose getTableName reports its "assignee" table.
 */
package com.dg.soda.entity.task;

public class Assignee extends WeakEntity {
	private static final long serialVersionUID = 1L;
	public static final String TABLE = "assignee";
	@Override
	public String getTableName() {
		return TABLE;
	}
}
