/*
 * A WeakEntity whose getTableName reports its "context" table.
 */
package com.dg.soda.entity.task;

public class SodaContext extends WeakEntity {
	private static final long serialVersionUID = 1L;
	public static final String TABLE = "context";
	@Override
	public String getTableName() {
		return TABLE;
	}
}
