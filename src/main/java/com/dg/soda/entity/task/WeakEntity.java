/*
 * Shared base for the small lookup entities, adding a visible flag and an EntityState to the
 * inherited Model fields; each subclass shown overrides getTableName with its own table.
 */
package com.dg.soda.entity.task;

import com.dg.soda.model.enums.WeakEntityEnum;

public abstract class WeakEntity extends Model {
	private static final long serialVersionUID = 1L;
	private boolean visible; // default 0
	private WeakEntityEnum.EntityState state;
	
	public boolean isVisible() {
		return visible;
	}
	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	public WeakEntityEnum.EntityState getState() {
		return state;
	}
	public void setState(WeakEntityEnum.EntityState state) {
		this.state = state;
	}

	@Override
	public String toString() {
		// indentation is not declared in this class, so it is read from the superclass.
		return super.toString() + ", "
				+ String.format("indentation:%s, state:%s, visible:%s", indentation, state, visible);
	}	
}
