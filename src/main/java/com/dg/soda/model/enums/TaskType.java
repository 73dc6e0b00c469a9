/*
 * Task kinds with integer codes 0 to 8 and optional icon resource keys. Lookups by code or by icon
 * key return Task when nothing matches. The static predicates classify a type either directly or
 * after resolving an int through getTaskType, so an unknown int behaves like Task.
 */
package com.dg.soda.model.enums;

public enum TaskType implements BaseEnum {
    Task(0, "ic_task_type_normal"),
    Project(1, "ic_task_type_project"),
    Checklist(2, "ic_task_type_checklist"),
    ChecklistItem(3, null),
    Call(4, "ic_task_type_call"),
    ReturnCall(5, "ic_task_type_call"),
    Email(6, "ic_task_type_email"),
    Sms(7, "ic_task_type_sms"),
    Location(8, "ic_task_type_location");

    @Override
    public int value() {
        return this.mValue;
    }

    /**
     * Gets the name of the task type icon if any.
     *
     * @return resource name e.g: "ic_task_type_project", "ic_task_type_call"
     */
    public String getIconResKey() {
        return mIconResKey;
    }

    /**
     * Null for ChecklistItem, which has no icon.
     */
    private String mIconResKey;

    TaskType(int value, String iconResKey) {
        this.mValue = value;
        this.mIconResKey = iconResKey;
    }

    public static TaskType getTaskType(int value) {
        TaskType res = TaskType.Task;
        for (TaskType tt : TaskType.values()) {
            if (tt.value() == value) {
                res = tt;
                break;
            }
        }

        return res;
    }

    /**
     * Call and ReturnCall share "ic_task_type_call", and the loop stops at the first match in
     * declaration order, so that key always yields Call; a null or unknown key gives Task.
     */
    public static TaskType getTaskType(String iconResKey) {
        TaskType res = TaskType.Task;
        for (TaskType tt : TaskType.values()) {
            if (tt.getIconResKey() != null && tt.getIconResKey().equals(iconResKey)) {
                res = tt;
                break;
            }
        }

        return res;
    }

    public static boolean isSimple(TaskType type) {
        return type == Task
                || type == ChecklistItem;
    }

    public static boolean isSimple(int value) {
        TaskType type = getTaskType(value);
        return isSimple(type);
    }

    /**
     * Every type except ChecklistItem counts as featured.
     */
    public static boolean isFeatured(TaskType type) {
        return type != ChecklistItem;
    }

    public static boolean isFeatured(int value) {
        TaskType type = getTaskType(value);
        return isFeatured(type);
    }

    public static boolean hasHierarchyFeature(TaskType type) {
        return type == Project
                || type == Checklist;
    }

    public static boolean hasHierarchyFeature(int value) {
        TaskType type = getTaskType(value);
        return hasHierarchyFeature(type);
    }

    /**
     * Compares raw codes, so only the four contact codes 4 to 7 match and no lookup default
     * applies.
     */
    public static boolean isContact(int type) {
        return type == Call.value()
                || type == ReturnCall.value()
                || type == Email.value()
                || type == Sms.value();
    }

    /**
     * Same as isContact but without ReturnCall, so code 5 returns false.
     */
    public static boolean isKnownContact(int type) {
        return type == Call.value()
                || type == Email.value()
                || type == Sms.value();
    }

    private int mValue;
}
