/*
 * Holds a notebook's stored fields and the folders listed under it. Identity rests on id alone:
 * equals and hashCode ignore every other field. Two notebooks with different titles but the same
 * id are therefore equal, and all unsaved notebooks that still hold id 0 equal one another.
 */
package com.dg.soda.entity.notebook;

import com.dg.soda.entity.task.Folder;

import java.util.ArrayList;
import java.util.List;

public class Notebook {
	private long id;
	private String uuid;
	private long created;
	private long modified;
	private boolean visible; // default 0
	private int position; // default 0
	/**
	 * Title and note start as empty strings, so they read back non-null until a setter stores
	 * null.
	 */
	private String title = "";
	private String note = "";
	private String metadata;
	private List<Folder> folderList = new ArrayList<>();

	/**
	 * Folds the two 32-bit halves of the id together the way Long.hashCode does, then adds the 37
	 * from the start value: id 5 gives 37 + 5 = 42.
	 */
	@Override
	public int hashCode() {
		int prime = 37;
		int result = 1;
		result = prime * result + (int)(id ^ (id >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// The getClass comparison means an instance of a subclass never equals a plain Notebook,
		// even when the ids match.
		if (null == obj || getClass() != obj.getClass()) {
			return false;
		}
		Notebook other = (Notebook)obj;
		return id == other.id;
	}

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
	 * Returns the stored list itself, so folders added by a caller change this notebook.
	 */
	public List<Folder> getFolderList() {
		return folderList;
	}

	public void setFolderList(List<Folder> folderList) {
		this.folderList = folderList;
	}
}
