/*
 * One list entry on a board, stored in the board_list table, adding display options, hide flags,
 * an SQL string, a reference entity and a Query to the shared board fields, and linking to its
 * parent board through boardId.
 */
package com.dg.soda.entity.board;

import com.dg.soda.datastore.Query;

/**
 * Inherits equals and hashCode unchanged, so two entries with the same id, title, note and
 * metadata are equal whatever their hide flags, query, selection or parent board.
 */
public class BoardListCriteria extends AbstractBoard {
	public static final String TABLE = "board_list";
	private int indentation; // default 0
	private int markerType; // default 0
	private boolean hideSubtasks; // default 0
	private boolean hideUntil; // default 0
	private boolean hideCompleted; // default 0
	private String sqlQuery;
	private String referenceEntity;
	private long boardId; // parent board
	
	private boolean selected; // for Board selection.
	/**
	 * Each entry starts with its own Query built over "task", so getQuery returns non-null unless
	 * setQuery is given null.
	 */
	private Query query = new Query("task", true);

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public int getIndentation() {
		return indentation;
	}

	public void setIndentation(int indentation) {
		this.indentation = indentation;
	}

	public int getMarkerType() {
		return markerType;
	}

	public void setMarkerType(int markerType) {
		this.markerType = markerType;
	}

	public boolean isHideSubtasks() {
		return hideSubtasks;
	}

	public void setHideSubtasks(boolean hideSubtasks) {
		this.hideSubtasks = hideSubtasks;
	}

	public boolean isHideUntil() {
		return hideUntil;
	}

	public void setHideUntil(boolean hideUntil) {
		this.hideUntil = hideUntil;
	}

	public boolean isHideCompleted() {
		return hideCompleted;
	}

	public void setHideCompleted(boolean hideCompleted) {
		this.hideCompleted = hideCompleted;
	}

	public String getSqlQuery() {
		return sqlQuery;
	}

	public void setSqlQuery(String sqlQuery) {
		this.sqlQuery = sqlQuery;
	}

	public Query getQuery() {
		return query;
	}

	public void setQuery(Query query) {
		this.query = query;
	}

	public String getReferenceEntity() {
		return referenceEntity;
	}

	public void setReferenceEntity(String reference) {
		this.referenceEntity = reference;
	}

	public long getBoardId() {
		return boardId;
	}

	public void setBoardId(long boardId) {
		this.boardId = boardId;
	}
}
