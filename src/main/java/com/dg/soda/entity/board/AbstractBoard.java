/*
 * Base state shared by board groups and the list entries inside them: identity, timestamps,
 * visibility, position, title, note and display metadata. The BoardEntityType enum maps a concrete
 * class to Group or Child, and newEntity turns that type back into a new Board or
 * BoardListCriteria. equals and hashCode combine id, title, note and metadata.
 */
package com.dg.soda.entity.board;

import com.dg.soda.model.BoardMetadata;

public abstract class AbstractBoard {
	public enum BoardEntityType {
		Group,
		Child;
		
		/**
		 * Compares class names rather than class objects, so only Board yields Group and every
		 * other class, BoardListCriteria included, yields Child.
		 */
		public static BoardEntityType getEntityType(Class<AbstractBoard> boardKlass) {
			if (Board.class.getName().equals(boardKlass.getName())) {
				return BoardEntityType.Group;
			} else {
				return BoardEntityType.Child;
			}
		}
	}
	private long id;
	private String uuid;
	private long created;
	private long modified;
	private boolean visible; // default 0
	private int position; // default 0
	private String title = "";
	private String titleResKey; // title resource key
	private String note = "";
	/**
	 * Starts as a fresh BoardMetadata, so resetDefaults, equals and hashCode work on a new board
	 * without any setup.
	 */
	private BoardMetadata metadata = new BoardMetadata();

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

	public String getTitleResKey() {
		return titleResKey;
	}

	public void setTitleResKey(String titleResKey) {
		this.titleResKey = titleResKey;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public BoardMetadata getMetadata() {
		return metadata;
	}

	public void setMetadata(BoardMetadata metadata) {
		this.metadata = metadata;
	}

	// Reset colors
	public void resetDefaults() {
		// Copies each default color over the current one (foreground, background and stroke),
		// leaving the rest of the metadata as it is.
		metadata.setFgColor(metadata.getDefaultFgColor());
		metadata.setBgColor(metadata.getDefaultBgColor());
		metadata.setStrokeColor(metadata.getDefaultStrokeColor());
	}

	@Override
	public int hashCode() {
		int prime = 37;
		int result = 1;
		// Folds the 64-bit id into 32 bits: for id 0x100000005 the high word 1 XOR the low word 5
		// gives 4.
		result = prime * result + (int)(id ^ (id >>> 32));
		result = prime * result + ((title == null) ? 0 : title.hashCode());
		result = prime * result + ((note == null) ? 0 : note.hashCode());
		result = prime * result + metadata.hashCode();
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof AbstractBoard)) {
			return false;
		}
		AbstractBoard other = (AbstractBoard)obj;
		if (id != other.id) {
			return false;
		}
		// Titles are compared only when at least one side has non-blank text, so null, empty or
		// whitespace-only titles on both sides count as equal, while a blank title against "x"
		// fails.
		if ((null != title && 0 != title.trim().length())
				|| (null != other.title && 0 != other.title.trim().length())) {
			if (null == title || !title.equals(other.title)) {
				return false;
			}
		}
		if ((null != note && 0 != note.trim().length())
				|| (null != other.note && 0 != other.note.trim().length())) {
			if (null == note || !note.equals(other.note)) {
				return false;
			}
		}
		if (!metadata.equals(other.metadata)) {
			return false;
		}

		return true;
	}

	/**
	 * Any type other than Group, null included, produces a BoardListCriteria.
	 */
	public static AbstractBoard newEntity(BoardEntityType type) {
		if (BoardEntityType.Group == type) {
			return new Board();
		}
		return new BoardListCriteria();
	}
}
