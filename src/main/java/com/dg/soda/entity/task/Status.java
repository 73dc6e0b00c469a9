/*
 * A WeakEntity whose getTableName reports its "status" table.
 */
package com.dg.soda.entity.task;

public class Status extends WeakEntity {
	private static final long serialVersionUID = 1L;
	public static final String TABLE = "status";
	@Override
	public String getTableName() {
		return TABLE;
	}
}
