/*
 * Holds one task row: its scheduling, rating and repeat fields, plus the assignees, folders,
 * contexts, tags, goals, reminders and notes loaded with it. Identity and the shared row fields
 * come from Model, so equals ignores everything declared here. Fields marked transient, such as
 * level, parent and count, are skipped by Java serialization and come back at their type defaults.
 * After deserialization count is therefore null, not a fresh TaskCount.
 */
package com.dg.soda.entity.task;

import com.dg.soda.model.TaskCount;

import java.util.ArrayList;
import java.util.List;

public class Task extends Model {
	private static final long serialVersionUID = 1L;
	public static final String TABLE = "task";
	private long completed; // default 0, completion time otherwise
	private boolean starred;
	private int type; // TaskType
	private long status; // status _id, default 0
	private int priority;
	private int urgency;
	private int importance;
	private int duration; // minutes
	private int energy;
	private String timeZone = ""; // "" when the task has no time zone of its own
	private long startDate;
	private int startDateMod; // DateModifier
	private boolean startTimeSet;
	private long dueDate;
	private int dueDateMod; // DateModifier
	private boolean dueTimeSet;
	private String repeatPattern; // RRULE
	private int repeatFrom; // RepeatFrom
	/**
	 * Both flags are stored values set by callers; nothing here derives them from reminderList, so
	 * they hold whatever was last set.
	 */
	private boolean hasActiveReminders;
	private boolean hasActiveLocations;
	private int retentionPolicy; // -1 app default, 0 never purge, >0 days
	/**
	 * Every list starts empty rather than null, but the setters store whatever list they get, null
	 * included, and the getters return that list itself, so edits through a getter change this
	 * task.
	 */
	private List<Assignee> assigneeList = new ArrayList<>();
	private List<Folder> folderList = new ArrayList<>();
	private List<SodaContext> contextList = new ArrayList<>();
	private List<Tag> tagList = new ArrayList<>();
	private List<Goal> goalList = new ArrayList<>();
	private List<Reminder> reminderList = new ArrayList<>();
	private List<Note> noteList = new ArrayList<>();

	// UI only, not part of the persisted/serialized state
	public transient boolean fullLoaded;
	/**
	 * level and the public fields around it are transient, so a deserialized task has level 0,
	 * fullLoaded false and a null parent, breadcrumbPath and count.
	 */
	private transient int level; // depth below the root of a recursive query
	public transient String breadcrumbPath;
	public transient Task parent;
	public transient TaskCount count = new TaskCount();

	public Task() {
		// the editor saves an empty title or note as "", so an untouched new task equals its old copy
		setTitle("");
		// Java deserialization does not run this constructor, so a deserialized task keeps the
		// title and note that were written, null included.
		setNote("");
	}

	public long getCompleted() {
		return completed;
	}

	public void setCompleted(long completed) {
		this.completed = completed;
	}

	public boolean isStarred() {
		return starred;
	}

	public void setStarred(boolean starred) {
		this.starred = starred;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public long getStatus() {
		return status;
	}

	public void setStatus(long status) {
		this.status = status;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public int getUrgency() {
		return urgency;
	}

	public void setUrgency(int urgency) {
		this.urgency = urgency;
	}

	public int getImportance() {
		return importance;
	}

	public void setImportance(int importance) {
		this.importance = importance;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public int getEnergy() {
		return energy;
	}

	public void setEnergy(int energy) {
		this.energy = energy;
	}

	public String getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	public long getStartDate() {
		return startDate;
	}

	public void setStartDate(long startDate) {
		this.startDate = startDate;
	}

	public int getStartDateMod() {
		return startDateMod;
	}

	public void setStartDateMod(int startDateMod) {
		this.startDateMod = startDateMod;
	}

	public boolean isStartTimeSet() {
		return startTimeSet;
	}

	public void setStartTimeSet(boolean startTimeSet) {
		this.startTimeSet = startTimeSet;
	}

	public long getDueDate() {
		return dueDate;
	}

	public void setDueDate(long dueDate) {
		this.dueDate = dueDate;
	}

	public int getDueDateMod() {
		return dueDateMod;
	}

	public void setDueDateMod(int dueDateMod) {
		this.dueDateMod = dueDateMod;
	}

	public boolean isDueTimeSet() {
		return dueTimeSet;
	}

	public void setDueTimeSet(boolean dueTimeSet) {
		this.dueTimeSet = dueTimeSet;
	}

	public String getRepeatPattern() {
		return repeatPattern;
	}

	public void setRepeatPattern(String repeatPattern) {
		this.repeatPattern = repeatPattern;
	}

	public int getRepeatFrom() {
		return repeatFrom;
	}

	public void setRepeatFrom(int repeatFrom) {
		this.repeatFrom = repeatFrom;
	}

	/**
	 * Returns the stored flag only; it does not look at reminderList.
	 */
	public boolean hasActiveReminders() {
		return hasActiveReminders;
	}

	public void setHasActiveReminders(boolean hasActiveReminders) {
		this.hasActiveReminders = hasActiveReminders;
	}

	public boolean hasActiveLocations() {
		return hasActiveLocations;
	}

	public void setHasActiveLocations(boolean hasActiveLocations) {
		this.hasActiveLocations = hasActiveLocations;
	}

	public int getRetentionPolicy() {
		return retentionPolicy;
	}

	public void setRetentionPolicy(int retentionPolicy) {
		this.retentionPolicy = retentionPolicy;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public List<Assignee> getAssigneeList() {
		return assigneeList;
	}

	public void setAssigneeList(List<Assignee> assigneeList) {
		this.assigneeList = assigneeList;
	}

	public List<Folder> getFolderList() {
		return folderList;
	}

	public void setFolderList(List<Folder> folderList) {
		this.folderList = folderList;
	}

	public List<SodaContext> getContextList() {
		return contextList;
	}

	public void setContextList(List<SodaContext> contextList) {
		this.contextList = contextList;
	}

	public List<Tag> getTagList() {
		return tagList;
	}

	public void setTagList(List<Tag> tagList) {
		this.tagList = tagList;
	}

	public List<Goal> getGoalList() {
		return goalList;
	}

	public void setGoalList(List<Goal> goalList) {
		this.goalList = goalList;
	}

	public List<Reminder> getReminderList() {
		return reminderList;
	}

	public void setReminderList(List<Reminder> reminderList) {
		this.reminderList = reminderList;
	}

	public List<Note> getNoteList() {
		return noteList;
	}

	public void setNoteList(List<Note> noteList) {
		this.noteList = noteList;
	}

	@Override
	public String toString() {
		// Adds the task's own completion, type, status, date and repeat fields to Model's text;
		// ratings, time zone and the related lists are not printed.
		return super.toString() + ", "
				+ String.format("completed:%s, type:%s, status:%s, startDate:%s, dueDate:%s, repeatPattern:%s",
						completed, type, status, startDate, dueDate, repeatPattern);
	}

	@Override
	public String getTableName() {
		return TABLE;
	}
}
