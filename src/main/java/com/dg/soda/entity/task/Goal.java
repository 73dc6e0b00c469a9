/*
 * A WeakEntity whose getTableName reports its "goal" table.
 */
package com.dg.soda.entity.task;

public class Goal extends WeakEntity {
	private static final long serialVersionUID = 1L;
	public static final String TABLE = "goal";
	@Override
	public String getTableName() {
		return TABLE;
	}
}
