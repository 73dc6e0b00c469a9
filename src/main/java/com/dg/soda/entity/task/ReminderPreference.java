/*
 * Optional notification settings for a reminder, held in boxed Integer and String fields so that
 * null means not set. isOverriding reports whether any setting besides visibility has been given.
 */
package com.dg.soda.entity.task;

public class ReminderPreference {
	/**
	 * All fields start null; a 0 here is a real value, not the absence of one.
	 */
	private Integer permanent;
	private Integer insistent;
	private Integer nagging;
	private Integer priority;
	private String sound;
	private String vibrate;
	private String ledColor;
	private Integer wakeup;
	private Integer visibility;
	
	public Integer getVisibility() {
		return visibility;
	}

	public void setVisibility(Integer visibility) {
		this.visibility = visibility;
	}

	public Integer getPriority() {
		return priority;
	}

	public void setPriority(Integer priority) {
		this.priority = priority;
	}

	public Integer getNagging() {
		return nagging;
	}

	public void setNagging(Integer nagging) {
		this.nagging = nagging;
	}

	public Integer getPermanent() {
		return permanent;
	}

	public void setPermanent(Integer permanent) {
		this.permanent = permanent;
	}

	public Integer getInsistent() {
		return insistent;
	}

	public void setInsistent(Integer insistent) {
		this.insistent = insistent;
	}

	public Integer getWakeup() {
		return wakeup;
	}

	public void setWakeup(Integer wakeup) {
		this.wakeup = wakeup;
	}

	public String getSound() {
		return sound;
	}

	public void setSound(String sound) {
		this.sound = sound;
	}

	public String getVibrate() {
		return vibrate;
	}

	public void setVibrate(String vibrate) {
		this.vibrate = vibrate;
	}

	public String getLedColor() {
		return ledColor;
	}

	public void setLedColor(String ledColor) {
		this.ledColor = ledColor;
	}

	/**
	 * 
	 * @return whether any preference other than visibility is set in this object
	 */
	public boolean isOverriding() {
		// Visibility is not checked: with only visibility set this returns false, while a lone
		// sound, or priority set to 0, returns true.
		return permanent != null ||
				insistent != null ||
				nagging != null ||
				priority != null ||
				sound != null ||
				vibrate != null ||
				ledColor != null ||
				wakeup != null;
	}

}
