/*
 * A WeakEntity whose getTableName reports its "folder" table.
 */
package com.dg.soda.entity.task;

public class Folder extends WeakEntity {
	private static final long serialVersionUID = 1L;
	public static final String TABLE = "folder";
	@Override
	public String getTableName() {
		return TABLE;
	}
}
