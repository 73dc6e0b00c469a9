/*
 * Base of the stored task entities: it carries the shared row fields and defines identity for
 * every subclass. An object counts as saved once its id is non-zero. equals and hashCode compare
 * ids in that case and fall back to uuid only while the id is 0. Both also require the exact same
 * runtime class, so a Task and a Note with equal ids differ.
 */
package com.dg.soda.entity.task;

import java.io.Serializable;

public abstract class Model implements Serializable {
	private static final long serialVersionUID = 1L;
	private long id;
	private String uuid;
	private long parentId; // default 0
	private long created;
	private long modified;
	private long deleted; // default 0
	private int position; // default 0
	/**
	 * Protected, so subclasses can write indentation without going through the setter.
	 */
	protected int indentation; // default 0
	private String title;
	private String note;
	private String metadata;

	/**
	 * Each concrete entity names its table; Note, for example, returns "note".
	 */
	public abstract String getTableName();

	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getUuid() {
		return uuid;
	}
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	public long getParentId() {
		return parentId;
	}
	public void setParentId(long parentId) {
		this.parentId = parentId;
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
	public long getDeleted() {
		return deleted;
	}
	public void setDeleted(long deleted) {
		this.deleted = deleted;
	}
	public int getPosition() {
		return position;
	}
	public void setPosition(int position) {
		this.position = position;
	}
	public int getIndentation() {
		return indentation;
	}
	public void setIndentation(int indentation) {
		this.indentation = indentation;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getNote() {
		return note;
	}
	public void setNote(String note) {
		this.note = note;
	}
	public String getMetadata() {
		return metadata;
	}
	public void setMetadata(String metadata) {
		this.metadata = metadata;
	}

	/**
	 * Two instances of the same class are the same row when they share the id. Unsaved instances
	 * (id 0) are told apart by their uuid.
	 */
	@Override
	public int hashCode() {
		// The hash switches from uuid-based to id-based when an id is assigned, so an object
		// should not sit in a hash set or serve as a map key while it is being saved.
		int prime = 37;
		int result = 1;
		result = prime * result + getClass().getName().hashCode();
		if (id != 0) {
			result = prime * result + (int)(id ^ (id >>> 32));
		} else {
			result = prime * result + ((uuid == null) ? 0 : uuid.hashCode());
		}
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (null == obj || getClass() != obj.getClass()) {
			return false;
		}
		Model other = (Model)obj;
		// If either id is non-zero the ids decide, so a saved row never equals an unsaved copy
		// with the same uuid; two null uuids count as equal.
		if (id != 0 || other.id != 0) {
			return id == other.id;
		}
		return (null == uuid) ? null == other.uuid : uuid.equals(other.uuid);
	}

	@Override
	public String toString() {
		// Note, metadata, deleted and indentation are left out of this text.
		return String.format("%s id:%s, uuid:%s, parentId:%s, position:%s, title:%s, created:%s, modified:%s",
				getClass().getSimpleName(), id, uuid, parentId, position, title, created, modified);
	}
}
