/*
 * A WeakEntity kept in the reminder table that ties an alarm to a task through taskId, with its
 * timing values, type, status, a place that stays null until set, and per-reminder notification
 * settings. toString extends the inherited text with these fields, listed in alphabetical order of
 * their labels.
 */
package com.dg.soda.entity.task;

public class Reminder extends WeakEntity {
	public static final String TABLE = "reminder";
	private int basedOn;
	private long taskId;
	private long alarm;
	private int type;
	private long reminder;
	private int status;
	private SodaPlace place;
	/**
	 * Starts as an empty ReminderPreference, whose isOverriding is false until some field is set.
	 */
	private ReminderPreference reminderPreference = new ReminderPreference();
	
	public int getBasedOn() {
		return basedOn;
	}

	public void setBasedOn(int basedOn) {
		this.basedOn = basedOn;
	}

	public long getTaskId() {
		return taskId;
	}

	public void setTaskId(long taskId) {
		this.taskId = taskId;
	}

	public long getAlarm() {
		return alarm;
	}

	public void setAlarm(long alarm) {
		this.alarm = alarm;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public long getReminder() {
		return reminder;
	}

	public void setReminder(long reminder) {
		this.reminder = reminder;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public SodaPlace getPlace() {
		return place;
	}

	public void setPlace(SodaPlace place) {
		this.place = place;
	}

	public ReminderPreference getPreference() {
		return reminderPreference;
	}

	public void setPreference(ReminderPreference preference) {
		this.reminderPreference = preference;
	}

	@Override
	public String toString() {
		// Appends to the inherited WeakEntity text; a null place or preference prints as "null"
		// through %s.
		return super.toString() + ", " + 
				String.format(
						"alarm:%s, basedOn:%s, place:%s, reminder:%s, reminderPreference:%s, status:%s, taskId:%s, type:%s", 
						alarm, basedOn, place, reminder, reminderPreference, status, taskId, type);
	}
	
	@Override
	public String getTableName() {
		return TABLE;
	}
}
