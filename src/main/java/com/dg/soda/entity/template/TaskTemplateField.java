/*
 * One field of a task template, stored in template_field, naming a task column with a value,
 * inheritance and floating flags and a reference entity; templateId links it to its template.
 * equals and hashCode rest only on taskColumnName, so id, uuid and value never affect equality.
 */
package com.dg.soda.entity.template;

public class TaskTemplateField {
	public static final String TABLE = "template_field";
	private long id;
	private String uuid;
	private long created;
	private long modified;
	private long templateId;
	private String taskColumnName;
	private boolean inheritance; // default(0)
	private boolean floating; // default(0)
	private String value;
	private String referenceEntity;

	@Override
	public int hashCode() {
		// A null column name hashes to 37 * 1 + 0 = 37.
		int result = 1;
		int prime = 37;
		result = prime * result + ((taskColumnName == null) ? 0 : taskColumnName.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		TaskTemplateField other = (TaskTemplateField) obj;
		// A null argument casts without error above and is rejected here.
		if (null == obj) {
			return false;
		}
		// Two fields whose column names are both null, empty or whitespace-only count as equal.
		if ((null == taskColumnName || 0 == taskColumnName.trim().length())
				&& (null == other.taskColumnName || 0 == other.taskColumnName.trim().length())) {
			return true;
		}
		// Otherwise the names must match exactly, case and spaces included: "due" equals "due" but
		// not "Due" or " due".
		if (null == taskColumnName || !taskColumnName.equals(other.taskColumnName)) {
			return false;
		}
		return true;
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

	public String getTaskColumnName() {
		return taskColumnName;
	}

	public void setTaskColumnName(String taskColumnName) {
		this.taskColumnName = taskColumnName;
	}

	public boolean isInheritance() {
		return inheritance;
	}

	public void setInheritance(boolean inheritance) {
		this.inheritance = inheritance;
	}

	public boolean isFloating() {
		return floating;
	}

	public void setFloating(boolean floating) {
		this.floating = floating;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getReferenceEntity() {
		return referenceEntity;
	}

	public void setReferenceEntity(String referenceEntity) {
		this.referenceEntity = referenceEntity;
	}

	public long getTemplateId() {
		return templateId;
	}

	public void setTemplateId(long formId) {
		this.templateId = formId;
	}
}
