/*
 * A WeakEntity whose getTableName reports its "tag" table.
 */
package com.dg.soda.entity.task;

public class Tag extends WeakEntity {
	private static final long serialVersionUID = 1L;
	public static final String TABLE = "tag";
	@Override
	public String getTableName() {
		return TABLE;
	}
}
