/*
 * Holds one stored sort setting: the kind of entity it applies to, kept as the int value of a
 * SortEntityTypeEnum, a title, and a predicate made of comma-separated column and direction terms.
 * It is a plain holder with no checks. The typed constructor stores only type.value(), and the
 * no-argument one leaves type at 0 for a reader to fill in.
 */
package com.dg.soda.entity.sort;

import com.dg.soda.model.enums.SortEntityTypeEnum;

public class SortCriteria {
	private long id;
	private long accountId;
	private String uuid;
	private long created;
	private long modified;
	private boolean visible; // default 0
	private int position; // default 0
	private int type; // SortEntityTypeEnum
	private String title;
	private String sortPredicate; // e.g. "folder ASC,due_date ASC"

	public SortCriteria() {
	}

	/**
	 * A null type throws NullPointerException here, because value() is called on it.
	 */
	public SortCriteria(SortEntityTypeEnum type) {
		this.type = type.value();
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getAccountId() {
		return accountId;
	}

	public void setAccountId(long accountId) {
		this.accountId = accountId;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public long getCreated() {
		return created;
	}

	public void setCreated(long created) {
		this.created = created;
	}

	public long getModified() {
		return modified;
	}

	public void setModified(long modified) {
		this.modified = modified;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSortPredicate() {
		return sortPredicate;
	}

	public void setSortPredicate(String sortPredicate) {
		this.sortPredicate = sortPredicate;
	}
}
