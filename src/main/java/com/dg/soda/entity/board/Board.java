/*
 * Adds an expanded flag, false until set, to the inherited board fields.
 */
package com.dg.soda.entity.board;

public class Board extends AbstractBoard {
	private boolean expanded; // default 0

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}
}
