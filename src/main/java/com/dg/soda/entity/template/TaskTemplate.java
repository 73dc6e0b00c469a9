/*
 * Holds one task template as a plain mutable bean: its ids and owning account, the created and
 * modified values, its position, title, icon key and tint, the action bar and quick add flags, and
 * its list of fields. Every accessor reads or writes its field directly, with no checks, copies or
 * defaults beyond the field initializers.
 */
package com.dg.soda.entity.template;

import java.util.ArrayList;
import java.util.List;

public class TaskTemplate {
	private long id;
	private long accountId;
	private String uuid;
	private long created;
	private long modified;
	private int position; // default 0
	private String title;
	private boolean actionBar; // default 0
	private boolean quickAdd; // default 0
	private String iconResKey; // icon resource key
	private String iconTint;
	/**
	 * Starts as an empty list, so fields can be added without a null check; getFields returns this
	 * same list, so adding to it changes the template, while setFields swaps the reference and can
	 * leave it null.
	 */
	private List<TaskTemplateField> fields = new ArrayList<>();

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

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isActionBar() {
		return actionBar;
	}

	public void setActionBar(boolean actionBar) {
		this.actionBar = actionBar;
	}

	public boolean isQuickAdd() {
		return quickAdd;
	}

	public void setQuickAdd(boolean quickAdd) {
		this.quickAdd = quickAdd;
	}

	public String getIconResKey() {
		return iconResKey;
	}

	public void setIconResKey(String iconResKey) {
		this.iconResKey = iconResKey;
	}

	public String getIconTint() {
		return iconTint;
	}

	public void setIconTint(String iconTint) {
		this.iconTint = iconTint;
	}

	public List<TaskTemplateField> getFields() {
		return fields;
	}

	public void setFields(List<TaskTemplateField> fields) {
		this.fields = fields;
	}
}
